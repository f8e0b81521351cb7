package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Draws the score chart: the sprite itself, then a header row of the group labels and one row per
 * kept record, in columns as wide as the group weights. The board is reloaded from the store
 * whenever a score was submitted.
 */
public final class ScoreSession implements WidgetListener {

	public void handle(Sprite s, Object target, boolean isOffScreen, int x, int y, float dt, boolean flash) {
		// Reloads before drawing, so the rows show the latest submitted score.
		if (ScoreBoard.dirty) {
			reload();
		}
		s.draw(target, isOffScreen, x, y, dt, flash);

		Graphics g = target instanceof PixelImage ? ((PixelImage) target).graphics : (Graphics) target;
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int keep = ScoreBoard.getKeepCount();
		int rows = Math.min(ScoreBoard.board.count, keep);
		// One header row plus one per kept record; e.g. height 110 and keep 10 give rows of 10.
		int rowHeight = s.height / (keep + 1);
		g.setFont(Sprite.fonts[0]);

		int cx = x;
		for (int i = 0; i < ScoreBoard.groupCount; i++) {
			int w = ScoreBoard.groupWeights[i];
			// Each column is clipped to its width, then intersected with the caller's clip so that
			// it stays inside it.
			g.setClip(cx, y, w, s.height);
			g.clipRect(clipX, clipY, clipW, clipH);
			g.setColor(s.textColorAlt);
			g.drawString(ScoreBoard.groupLabels[i], cx + 2, y + 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(s.textColor);
			for (int r = 0; r < rows; r++) {
				LocalizedText field = ScoreBoard.getField2((LocalizedText) ScoreBoard.board.elementAt(r),
						ScoreBoard.groupNames[i]);
				g.drawString(field.toString(), cx + 2, y + 2 + (r + 1) * rowHeight, Graphics.TOP | Graphics.LEFT);
				// The field is a pooled text, released once drawn.
				field.release();
			}
			cx += w;
		}
		// Restores the caller's clip.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void reload() {
		if (ScoreBoard.board == null) {
			ScoreBoard.board = new NamedMemoryBlock(10, 50, "ScoreBoard.board");
		}
		ScoreBoard.clearBoard();
		try {
			RecordStore store = RecordStore.openRecordStore(ScoreBoard.getStoreName2(), false);
			ScoreBoard.loadRecords2(store, "", ScoreBoard.board);
			store.closeRecordStore();
			ScoreBoard.sortScores2(ScoreBoard.board);
		} catch (RecordStoreException e) {
			// no store yet: the board stays empty
		}
		// Cleared even without a store, so a missing store is not retried on every draw.
		ScoreBoard.dirty = false;
	}
}
