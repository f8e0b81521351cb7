/*
 * Shows an on-screen text pad as an overlay scene inside a SceneState, using one shared instance.
 * open builds the pad once (message label, edit box, five command buttons and a 4 by 10 grid of
 * character keys) or reuses it, then installs the instance as the scene's mouse handler and action
 * listener. Pointer releases and key events change the text through appendChar, backspace and
 * clearText, and each of these copies the text into the edit box. close restores the saved
 * listeners and modal flag, writes accepted text to the owner sprite and reports the result to
 * closeListener.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.ClickListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.PointerHandler;
import com.dorrenix.minifc.miniawt.Window;

public final class InputPad implements ClickListener, PointerHandler {

	/**
	 * Created by the first open, so scene, maxLength and allowEmpty come from that first call and
	 * later calls do not change them.
	 */
	private static InputPad instance;
	/**
	 * Called by every close, whether or not the pad scene is found.
	 */
	public static InputCallback closeListener;

	// Data
	private SceneState scene;
	private String text;
	private String title;
	private int maxLength;
	private boolean allowEmpty;
	/**
	 * Selects the upper key layout in updateKeyLabels and the case of typed characters in onKey.
	 */
	private boolean capsLock;

	/**
	 * Saved by open and restored by close; the listener fields are null while the pad is closed,
	 * which is how open tells whether it has already saved them.
	 */
	private PointerHandler prevMouseHandler;
	private ClickListener prevActionListener;
	private boolean prevModal;

	// Widgets
	private Sprite owner;
	/**
	 * Static because it is created once with the pad scene and reused by every later open.
	 */
	private static Sprite editBox;

	// Skinning
	private static String bgImageName, btnImageName, keyImageName;
	private static String resourcePath;
	private static int textColor;
	/**
	 * Index in the pad's sprite list of the first character key; the 40 keys follow it in order.
	 */
	private static int keyBase;

	// Number of character keys.
	private static int keyCount = 40;
	// Invalid characters.
	private static String invalidChars = "~!@#$%^&*()+`=[]\\{}|;':\",/<>?";

	private InputPad(SceneState scene, int maxLength, boolean allowEmpty) {
		this.scene = scene;
		this.text = "";
		this.title = null;
		// Longer limits are cut to 20, so 32 becomes 20; with zero appendChar never adds a
		// character.
		this.maxLength = Math.min(maxLength, 20);
		this.allowEmpty = allowEmpty;
		this.capsLock = false;

		this.prevMouseHandler = null;
		this.prevActionListener = null;
	}

	public static void setResources(String path,
									int textColor,
									String bgImageName,
									String btnImageName,
									String keyImageName) {
		InputPad.textColor = textColor;
		// A null path keeps the previous resource path, while a null image name clears that image
		// so the pad falls back to drawn colours; these values are read when the pad is first
		// built.
		if(path != null) {
			InputPad.resourcePath = new String(path);
		}
		if(bgImageName != null) {
			InputPad.bgImageName = new String(bgImageName);
		}
		else {
			InputPad.bgImageName = null;
		}
		if(btnImageName != null) {
			InputPad.btnImageName = new String(btnImageName);
		}
		else {
			InputPad.btnImageName = null;
		}
		if(keyImageName != null) {
			InputPad.keyImageName = new String(keyImageName);
		}
		else {
			InputPad.keyImageName = null;
		}
	}

	public static void open(SceneState scene,
							String title,
							Sprite owner,
							String text,
							String message,
							int maxLength,
							boolean allowEmpty) {

		if(instance == null) {
			instance = new InputPad(scene, maxLength, allowEmpty);
		}

		InputPad self = instance;
		self.owner = owner;
		self.title = title != null ? new String(title) : null;

		// Restore text
		if(text == null) {
			self.text = "";
		}
		else {
			// Prefilled text is cut to maxLength, so 25 characters with a limit of 20 keep the
			// first 20.
			self.text = text.substring(0, Math.min(text.length(), self.maxLength));
		}

		ResourceManager res;
		Scene host, pad;
		Sprite messageLabelSpt;

		// The pad scene is stored in the scene under this fixed key, so it is built only on the
		// first open and looked up on later ones.
		host = (Scene)self.scene.findScene("$$$_scene_OG_InputPad_$$$");
		if(host == null) {
			res = self.scene.resources;
			// Names containing a dot are loaded from resourcePath through the resource manager,
			// other names through the scene's own loader, and a null name leaves the image null.
			AnimatedImage bgImage = InputPad.bgImageName != null ? (
					InputPad.bgImageName.indexOf('.') != -1 ?
							res.loadImage(InputPad.resourcePath, InputPad.bgImageName, false) :
							self.scene.loadAnimatedImage(InputPad.bgImageName)
			) : null;
			AnimatedImage btnImage = InputPad.btnImageName != null ? (
					InputPad.btnImageName.indexOf('.') != -1 ?
							res.loadImage(InputPad.resourcePath, InputPad.btnImageName, false) :
							self.scene.loadAnimatedImage(InputPad.btnImageName)
			) : null;
			AnimatedImage keyImage = InputPad.keyImageName != null ? (
					InputPad.keyImageName.indexOf('.') != -1 ?
							res.loadImage(InputPad.resourcePath, InputPad.keyImageName, false) :
							self.scene.loadAnimatedImage(InputPad.keyImageName)
			) : null;

			// Create InputPad scene
			int width = Desktop.scaleToView(230 /* w */);
			int height = Desktop.scaleToView(160 /* h */);
			// Subtraction binds tighter than the shift, so this centres the pad: a 240-wide scene
			// and a 230-wide pad give x = 5.
			int x = self.scene.width - width >> 1;
			int y = self.scene.height - height >> 1;
			host = new Scene(x, y, width, height, -1, null, 0xFFFF00, 10, -10, 1);
			pad = host;
			self.scene.putObject("$$$_scene_OG_InputPad_$$$", pad);
            Sprite bgSpt = new Sprite(0, 0, width, height);
			pad.addSprite("sptFrame_INPUTPAD", bgSpt);
			// Without a background image the pad gets a dark fill and a white border, both
			// inverted when the text colour has brightness below 128.
			if(bgImage == null) {
                pad.fillColor = ColorUtil.rgb(0x4b, 0x4b, 0x4b);
                bgSpt.borderColor = 0xffffff;
				if(ColorUtil.brightness(InputPad.textColor) < 128) {
                    pad.fillColor = ColorUtil.invert(pad.fillColor);
                    bgSpt.borderColor = ColorUtil.invert(bgSpt.borderColor);
				}
			}
			else {
				bgSpt.setImages(bgImage, null, null);
			}
			// Create message label sprite
			height = Desktop.scaleToView(16 /* h */);
			(messageLabelSpt = new Sprite(Desktop.scaleToView(6), Desktop.scaleToView(5),
					Desktop.scaleToView(220), height)).rowHeight = height;
            messageLabelSpt.textColor = messageLabelSpt.textColorAlt = InputPad.textColor;
            messageLabelSpt.align = 1;
            messageLabelSpt.focusable = true;
            pad.addSprite("sptMessage_INPUTPAD", messageLabelSpt);
			// Create edit box sprite
			height = Desktop.scaleToView(16 /* h */);
			(InputPad.editBox = new Sprite(Desktop.scaleToView(21), Desktop.scaleToView(25),
					Desktop.scaleToView(190), height)).colorA = InputPad.textColor;
            // The edit box shows text in the inverse of the text colour and gets no tag, so
            // onPointer ignores it.
            InputPad.editBox.bgColor = ColorUtil.invert(InputPad.textColor);
            InputPad.editBox.textColor = InputPad.editBox.textColorAlt = ColorUtil.invert(InputPad.textColor);
            InputPad.editBox.rowHeight = height;
            InputPad.editBox.focusable = false;
            pad.addSprite("btnEditbox_INPUTPAD", InputPad.editBox);
			// Create template button sprite
			Sprite buttonSpt = new Sprite(0, 0,
					Desktop.scaleToView(40 /* w */),
					Desktop.scaleToView(20 /* h */));
            buttonSpt.setImages(keyImage, keyImage, null);
            buttonSpt.rowHeight = Desktop.scaleToView(16);
            buttonSpt.borderWidth = Desktop.scaleToView(1);
            buttonSpt.textColor = buttonSpt.textColorAlt = ColorUtil.invert(InputPad.textColor);
            buttonSpt.align = 1;
            buttonSpt.focusable = true;
            buttonSpt.state = 1;
			if(keyImage == null) {
				buttonSpt.colorA = ColorUtil.rgb(90, 80, 60);
                buttonSpt.colorB = ColorUtil.rgb(50, 40, 20);
                buttonSpt.bgColor = 0;
                buttonSpt.borderColor = -1;

				if(ColorUtil.brightness(buttonSpt.textColor) < 128) {
                    buttonSpt.colorA = ColorUtil.invert(buttonSpt.colorA);
                    buttonSpt.colorB = ColorUtil.invert(buttonSpt.colorB);
				}
			}
            // The template itself becomes the Caps button, and the other four are copies taken
            // before its text and state change, so they keep state 1.
            Sprite capsBtnSpt = buttonSpt;
            Sprite clearBtnSpt = buttonSpt.copy();
            Sprite backBtnSpt = buttonSpt.copy();
            Sprite cancelBtnSpt = buttonSpt.copy();
            Sprite okBtnSpt = buttonSpt.copy();

            capsBtnSpt.state = 2;
            capsBtnSpt.setText("Caps");
            clearBtnSpt.setText("Clear");
            backBtnSpt.setText("Del");
            cancelBtnSpt.setText("Canc.");
            okBtnSpt.setText("Ok");

			y = Desktop.scaleToView(128);
            capsBtnSpt.setPosition(Desktop.scaleToView(10), y);
            clearBtnSpt.setPosition(Desktop.scaleToView(51), y);
            backBtnSpt.setPosition(Desktop.scaleToView(92), y);
            okBtnSpt.setPosition(Desktop.scaleToView(140), y);
            cancelBtnSpt.setPosition(Desktop.scaleToView(181), y);
            // Each tag packs the resting position as x in the high 16 bits and y in the low 16,
            // which onPointer unpacks to undo the press offset: x = 10, y = 128 gives 655360 + 128
            // = 655488. y must lie within 0..65535 to come back unchanged.
            capsBtnSpt.tag = new Integer((capsBtnSpt.x << 16) + capsBtnSpt.y);
			clearBtnSpt.tag = new Integer((clearBtnSpt.x << 16) + clearBtnSpt.y);
			backBtnSpt.tag = new Integer((backBtnSpt.x << 16) + backBtnSpt.y);
			cancelBtnSpt.tag = new Integer((cancelBtnSpt.x << 16) + cancelBtnSpt.y);
			okBtnSpt.tag = new Integer((okBtnSpt.x << 16) + okBtnSpt.y);

			pad.addSprite("btnCaps_INPUTPAD", capsBtnSpt);
			pad.addSprite("btnClear_INPUTPAD", clearBtnSpt);
			pad.addSprite("btnDel_INPUTPAD", backBtnSpt);
			pad.addSprite("btnCancel_INPUTPAD", cancelBtnSpt);
			pad.addSprite("btnOk_INPUTPAD", okBtnSpt);

			// Keys are 2 smaller when no image is set.
			keyBase = pad.sprites.count;
			int keyWidth = Desktop.scaleToView(18 - (btnImage != null ? 0 : 2) /* w */);
			int keyHeight = keyWidth;
			int keyColor1 = -1, keyColor2 = -1, keyBgColor = -1;
			if(btnImage == null) {
				keyColor1 = ColorUtil.rgb(100, 100, 100);
				keyColor2 = ColorUtil.rgb(60, 60, 60);
				keyBgColor = 0;
				if(ColorUtil.brightness(InputPad.textColor) < 128) {
					keyColor1 = ColorUtil.invert(keyColor1);
					keyColor2 = ColorUtil.invert(keyColor2);
				}
			}
			// Create character keys.
			for(int rowIdx = 0; rowIdx < 4; rowIdx++) {
				for(int idx = 0; idx < 10; idx++) {
					// Keys sit on a 21-unit grid starting at 11, 45, so row 1, column 3 lands at
					// 74, 66 before scaling.
					int keyX = Desktop.scaleToView(11 + (idx * 21));
					int keyY = Desktop.scaleToView(45 + (rowIdx * 21));
					Sprite keySpt;
					(keySpt = new Sprite(keyX, keyY, keyWidth, keyHeight)).tag = new Integer((keyX << 16) + keyY);
					keySpt.focusable = true;
                    keySpt.rowHeight = Desktop.scaleToView(16);
                    keySpt.setImages(btnImage, btnImage, null);
                    keySpt.state = 1;
					if(btnImage == null) {
						keySpt.colorA = keyColor1;
                        keySpt.colorB = keyColor2;
                        keySpt.bgColor = keyBgColor;
					}
					// Names encode (row << 8) | column, so row 2, column 3 gives key_515;
					// onPointer only checks for the key_ prefix.
					pad.addSprite("key_" + ((rowIdx << 8) | idx) + "_INPUTPAD", keySpt);
				}
			}
			// Runs after every key exists, because it indexes the keys from keyBase.
			self.updateKeyLabels();
		}
		else {
			pad = host;
			// Put on top of the stack
			NamedMemoryBlock ls;
			// The pad is moved to the end of the children list only when it is not already last.
			if((ls = self.scene.children).indexOf(pad) < ls.count - 1) {
				ls.remove(pad);
				ls.add(pad);
			}
		}

		editBox.setText(self.text);
		// Set message
		messageLabelSpt = pad.findChart("sptMessage_INPUTPAD");
        messageLabelSpt.setText(message);
		// Focus starts on the Ok button on every open.
		pad.focusedChart = pad.findChart("btnOk_INPUTPAD");

		// Remember the previous listeners only once.
		if(self.prevMouseHandler == null) {
			// Saving only when the field is empty keeps a second open before close from saving
			// this pad as its own previous handler.
			self.prevMouseHandler = self.scene.mouseHandler;
		}
		if(self.prevActionListener == null) {
			self.prevActionListener = self.scene.actionListener;
		}
		self.scene.mouseHandler = self;
		self.scene.actionListener = self;

		// Show overlay scene
		pad.visible = true;
		if(pad.attached) {
			pad.showFaded(false, 0);
		}

		// The previous flag is kept so close can switch modal back on.
		self.prevModal = self.scene.modal;
		self.scene.modal = false;

		Window.requestDesktopRepaint();
		Application.clearAllEvents();
	}

	private void clearText() {
		text = "";
		editBox.setText(text);
	}

	private void backspace() {
		int length = text.length();
		if(length > 0) {
			text = text.substring(0, length - 1);
			editBox.setText(text);
		}
	}

	private void appendChar(LocalizedText chars) {
		// Only the first character is used, and it is dropped when the text is full or the
		// character is in invalidChars, so '@' is never appended.
		char key = chars.charAt(0);
		// Filter keys
		if(text.length() < maxLength && invalidChars.indexOf(key) == -1) {
			text = text + key;
			editBox.setText(text);
		}
	}

	/**
	 * Acts on the scene's focused sprite, not on x and y; sprites without a tag are ignored.
	 */
	public final void onPointer(Window from, int pointer, int x, int y) {
		// Only press (1) and release (0) are handled.
		if(pointer != 1 && pointer != 0) {
			return;
		}

		// Set press state
		SceneState scene = this.scene;
		Sprite spt;
		if((spt = scene.focusedSprite) == null || spt.tag == null) {
			return;
		}

		LocalizedText name = spt.name;
		int restX, restY;
		int packed = ((Integer)spt.tag).intValue();
		restX = packed >> 16;
		restY = packed & 0xffff;

		// A press shifts the sprite one scaled unit right and down; the release puts it back
		// before acting, so a button acts once per press and release.
		int offset = Desktop.scaleToView(1);
		if(pointer == 1) {
			spt.x = restX + offset;
			spt.y = restY + offset;
			return;
		}
		spt.x = restX;
		spt.y = restY;

		if(name.compare("btnCaps_INPUTPAD") == 0) {
			// Toggle caps
			capsLock = (spt.toggled == 1);
			spt.setText(capsLock ? "CAPS" : "Caps");
			updateKeyLabels();
		}
		else if(name.compare("btnClear_INPUTPAD") == 0) {
			clearText();
		}
		else if(name.compare("btnDel_INPUTPAD") == 0) {
			backspace();
		}
		else if(name.compare("btnCancel_INPUTPAD") == 0) {
			close(false);
		}
		else if(name.compare("btnOk_INPUTPAD") == 0) {
			close(true);
		}
        else if(name.indexOf("key_") != -1) {
            // Appends the label that updateKeyLabels set, so the character follows the current
            // layout.
            appendChar(spt.getText());
        }
	}

	public final void onKey(Window from, int keyEvent, int key) {
		if(keyEvent != 1) {
			return;
		}

		// Escape clears the text.
		if(key == 27) {
			clearText();
			Window.requestDesktopRepaint();
			return;
		}
		// Delete removes the last character.
		if(key == 127) {
			backspace();
			Window.requestDesktopRepaint();
			return;
		}

		// Accepts a space and codes from '0' to 'Z'; lowercase codes lie above 'Z' and are
		// dropped. Accepted letters are then set to the case caps lock selects, so 'A' becomes 'a'
		// with caps lock off.
		if((key < '0' || key > 'Z') && key != ' ') {
			return;
		}
		char[] chars = new char[1];
		chars[0] = (char)key;
		LocalizedText s = LocalizedText.of(chars, 0, 1);
		// Change case as needed
		if(capsLock) {
			s.toUpperCase();
		}
		else {
			s.toLowerCase();
		}
		// Append character to string
		appendChar(s);
		Window.requestDesktopRepaint();
	}

	private void close(boolean isAccepted) {
		boolean ok = isAccepted;
		// Ok with empty text counts as cancel unless empty input is allowed.
		if(text.length() == 0 && !allowEmpty) {
			ok = false;
		}

		// Restore listeners.
		scene.mouseHandler = prevMouseHandler;
		// Clearing the saved fields lets the next open save the scene's listeners afresh.
		prevMouseHandler = null;
		scene.actionListener = prevActionListener;
		prevActionListener = null;

		// Close scene
		Scene pad;
		if((pad = (Scene)scene.findScene("$$$_scene_OG_InputPad_$$$")) != null) {
			if(owner != null) {
				if(ok) {
					// Accepted text goes to the owner sprite and into the viewport parameters
					// under the owner's name.
					owner.setText(text);
					// Store the entered text.
					owner.scene.viewport.getParameters().put(owner.name.toString(), text);
				}
				// Notify owner
				PointerHandler handler;
				// The restored handler gets a release (pointer 0) at the owner's centre with the
				// owner focused, e.g. offsetX 5, owner x 20 and width 40 give x = 45; focus is
				// cleared afterwards.
				if((handler = scene.mouseHandler) != null) {
					int x, y;
					x = pad.offsetX + owner.x + (owner.width >> 1);
					y = pad.offsetY + owner.y + (owner.height >> 1);
					scene.focusedSprite = owner;
					handler.onPointer(scene, 0, x, y);
					scene.focusedSprite = null;
				}
			}
			pad.visible = false;
			Window.requestDesktopRepaint();
		}
		// Notify listeners
		if(closeListener != null) {
			// Also called on cancel, with ok false and the current text.
			closeListener.onClose(owner, text, ok, title);
		}
		// Modal is only switched back on; if it was off before open it stays off.
		if(prevModal) {
			scene.modal = true;
		}
		capsLock = false;
	}

	private void updateKeyLabels() {
		Scene pad;
		if((pad = (Scene)scene.findScene("$$$_scene_OG_InputPad_$$$")) == null) {
			return;
		}
		int i, base;
		for(i = base = keyBase; i < base + keyCount; i++) {
			Sprite spt = (Sprite)pad.sprites.elementAt(i);
			char key;
			if(capsLock) {
				// Position i - base picks the same slot in both 40-character layouts, so a key
				// keeps its place when caps toggles: slot 10 is 'q' or 'Q'.
				key = "!@#$%^`*()QWERTYUIOPASDFGHJKL\\ZXCVBNM_+:".charAt(i - base);
			}
			else {
				key = "1234567890qwertyuiopasdfghjkl/zxcvbnm-=.".charAt(i - base);
			}
			spt.setText(String.valueOf(key));
			spt.frameStyle = capsLock ? 2 : 3;
			// Characters appendChar would reject are greyed and set to state 0, such as '/' and
			// '=' in the lower layout and most symbols in the upper one.
			if(invalidChars.indexOf(key) != -1) {
				spt.textColorAlt = spt.textColor = 0x808080;
				spt.state = 0;
			}
			else {
				spt.textColor = spt.textColorAlt = textColor;
				spt.state = 1;
			}
		}
	}
}
