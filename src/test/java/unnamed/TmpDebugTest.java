package unnamed;
import com.dorrenix.minifc.miniawt.*;
import javax.microedition.lcdui.*;
import org.junit.*;
public class TmpDebugTest {
	@Test public void dump() {
		Harness.start();
		GameCanvas page = Harness.page();
		Sprite b = page.findGameSprite("btnStartGame");
		System.out.println("state=" + b.state + " alt=" + Integer.toHexString(b.textColorAlt) + " text=" + b.getText() + " font=" + Sprite.fonts[0]);
		Image shot = Image.createImage(240, 320);
		Harness.onBackground(() -> {
			PixelImage target = Application.desktop.backBuffer;
			synchronized (Application.desktop) {
				Graphics screen = target.graphics;
				target.graphics = shot.getGraphics();
				try { page.onDrawPaused(); } finally { target.graphics = screen; }
			}
		});
		int x = b.scene.getX() + b.x, y = b.scene.getY() + b.y;
		java.util.Map<Integer,Integer> counts = new java.util.TreeMap<>();
		int[] p = new int[b.width*b.height];
		shot.getRGB(p, 0, b.width, x, y, b.width, b.height);
		for (int v : p) counts.merge(v & 0xFFFFFF, 1, Integer::sum);
		counts.forEach((k,v) -> System.out.println(Integer.toHexString(k) + " " + v));
		for (int r = 0; r < b.height; r++) { StringBuilder sb = new StringBuilder(); for (int c = 0; c < b.width; c++) { int v = p[r*b.width+c]&0xFFFFFF; sb.append(v==0x204080?'.':v==0xFFFFFF?'#':v==0xFFFF00?'Y':'?'); } System.out.println(sb); }
	}
}
