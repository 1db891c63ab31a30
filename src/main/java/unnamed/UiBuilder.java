/*
 * Builds menu screens from binary layout records into the game's shared WidgetList, sends key
 * presses to the focused widget, and shows, drives and dismisses modal popups on that same list.
 * It also draws the shared screen background, soft-key captions and bouncing arrows, and offers
 * string and number helpers such as splitting, padding and greedy line wrapping into a static
 * buffer. Its second half loads character sprite data from length-prefixed .cwa resources and
 * caches it per kind and variant. It then hands the cached arrays and the shared npcImages array
 * to PlayerCharacter objects by reference. The image fields must be assigned before the widget
 * factories that read them are called, and iconSheet must be set before drawIconButton runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds public image arrays that callers fill in, plus lazily built caches of character data that
 * later load calls reuse.
 */
public final class UiBuilder {
	public Image[] tabImages;
	public Image[] rowImages;
	public Image[] backgroundImages;
	public Image[] textureImages;
	public Image[] selectorImages;
	public Image[] spinnerImages;
	public Image[] pullImages;
	public Image[] pullHandleImages;
	public Image buttonFrameImage;
	public Image[] sliderImages;
	public Image[] toggleImages;
	public Image[] headerImages;
	public Image[] scrollImages;
	public Image cursorImage;
	public Image selectedImage;
	public Image[] listImages;
	public Image avatarImage;
	public Image panelImage;
	public Image numberImage;
	public Image titleImage;
	public Image dividerImage;
	public Image arrowImage;
	public Image softKeyImage;
	public Image[] slotImages;
	public Image closeImage;
	public Image buffNoneImage;
	public Image[] sheetImages;
	public static Image iconSheet;
	public static Image iconButtonImage;
	public Image headImage;
	public Image iconImage;
	public Image frameImage;
	public Image[] stripImages;
	public Image[] goldImages;
	public Image[] explainImages;
	public Image buffIconImage;
	public Image buffUpImage;
	public Image buffDownImage;
	public Image mailImage;
	public Image numImage;
	/**
	 * The game this builder reads keys, state and game.dialog from.
	 */
	private GameCanvas game;
	/**
	 * The game's widget list, taken from game.assets. Every layout load, popup and key dispatch
	 * here works on this one list.
	 */
	private WidgetList screen;
	/**
	 * Scroll lines for the connecting popup, each one dot longer than the last.
	 */
	private String[] connectingDots = {
		"等待中.", "等待中..", "等待中...", "等待中....",
		"等待中.....", "等待中......"
	};
	/**
	 * Pixel offsets for the arrow bounce: out to 3 and back, so the arrows pulse outward and
	 * return.
	 */
	private int[] frameOffsets = { 0, 1, 2, 3, 2, 1 };
	/**
	 * Counts 0 to 11. Each entry of frameOffsets is shown for two consecutive calls.
	 */
	private int animFrame = 0;
	/**
	 * Shared output buffer of wrapTextInto. wrapText copies it and then empties it, so direct
	 * callers of wrapTextInto must clear it themselves.
	 */
	public static Vector wrappedLines = new Vector();
	/**
	 * The system face, plain style, small size. wrapTextInto measures characters with it.
	 */
	private static Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * Sheet images indexed by the image id that frame data refers to. The array is created with
	 * 123 slots by the load methods and shared by reference with every loaded character.
	 */
	public Image[] npcImages;
	/**
	 * Action tables indexed by [kind][variant or grade], with 49 kinds and 6 variants.
	 */
	private byte[][][][] actionData;
	/**
	 * Move tables indexed by kind. Only kinds 1 to 18 are ever loaded.
	 */
	private byte[][][] moveData;
	/**
	 * Waist frame tables per [kind][gender], as built by loadSpriteTables, paired with
	 * waistActions per [kind][variant][armorLevel].
	 */
	private Hashtable[][][] waistFrames;
	private byte[][][][][] waistActions;
	/**
	 * Chest counterparts of the waist caches, with the same indexing.
	 */
	private Hashtable[][][] chestFrames;
	private byte[][][][][] chestActions;
	/**
	 * Frame tables per NPC kind, filled by loadNpcSprites and cleared by clearNpcData and
	 * clearEnemyData.
	 */
	private Hashtable[][] typeFrames;
	/**
	 * Weapon offset tables for the four kind and gender slots chosen in loadPersonAppearance.
	 */
	private byte[][][] weaponData;
	/**
	 * Weapon frame tables per [kind][gender][weaponLevel], keyed by the unsigned first byte of
	 * each row.
	 */
	private Hashtable[][][] weaponFrames;
	/**
	 * Body frame tables per [kind][variant], used for player kinds 1 to 3.
	 */
	private Hashtable[][][] bodyFrames;

	public UiBuilder(GameCanvas game) {
		this.game = game;
		this.screen = game.assets;
	}

	/**
	 * Finds the record for layoutId in /dom/ui.cwa, rebuilds the screen list from its entries, and
	 * focuses the first widget that can take keys. Each entry is kind, text index, 16-bit x,
	 * 16-bit y, anchor and extra, 8 bytes in all. Text indexes refer to lines of /dom/ui.txt. Any
	 * exception is logged together with the current stage number, which shows how far loading got.
	 */
	public final void loadLayout(int layoutId) {
		int[][] entries = null;
		int stage = 0;

		try {
			InputStream stream = this.getClass().getResourceAsStream("/dom/ui.cwa");
			stage = 1;
			boolean done = false;

			// Each layout record: id byte, entry count byte, then 8 bytes per entry
			while(!done) {
				// A read of -1 means end of stream. Count stays 0, so the code after this neither
				// allocates nor skips.
				int id = stream.read();
				int count = 0;
				if (id != -1) {
					count = stream.read();
				} else {
					done = true;
				}

				stage = 1;
				// Only the first record with a matching id is used, because done then stops the
				// scan.
				if (layoutId == id) {
					entries = new int[count][6];

					for(int row = 0; row < count; ++row) {
						entries[row][0] = stream.read();
						entries[row][1] = stream.read();
						// x and y are big-endian 16-bit values. For example, bytes 0x01 0x2C give
						// 300.
						entries[row][2] = stream.read() << 8 | stream.read();
						entries[row][3] = stream.read() << 8 | stream.read();
						entries[row][4] = stream.read();
						entries[row][5] = stream.read();
					}

					done = true;
					stage = 3;
				} else {
					// Skips the 8-byte entries of a record that does not match.
					stream.skip((long)(count * 8));
					stage = 4;
				}
			}

			stream.close();
			stage = 5;
			String[] texts = ResourceLoader.getInstance().readLines("/dom/ui.txt");
			stage = 6;
			// The old widgets are removed only after the file has been read. A read failure before
			// this point leaves the previous screen in place.
			this.screen.clear();

			// Entry kinds match the getType codes that the casts in this class rely on: 0 button,
			// 1 spinner, 2 label, 3 option list, 4 edit field, 6 text box, 8 combo box, 9 tab bar,
			// 10 slider. Kinds 5 and 7 add nothing, so later widgets sit at lower list indexes
			// than their entry indexes.
			for(int i = 0; i < entries.length; ++i) {
				switch(entries[i][0]) {
				case 0:
					stage = 7;
					this.screen.add(this.game.dialog.newButton(
							texts[entries[i][1]],
							entries[i][2], entries[i][3],
							entries[i][4]));
					break;
				case 1:
					stage = 8;
					this.screen.add(this.game.dialog.newSpinner(
							(String[])null,
							entries[i][2], entries[i][3],
							entries[i][4], entries[i][5]));
					break;
				case 2:
					stage = 9;
					this.screen.add(this.game.dialog.newLabel(
							texts[entries[i][1]],
							entries[i][2], entries[i][3],
							entries[i][4], entries[i][5]));
					break;
				case 3:
					stage = 10;
					// The title is taken only when the text index is below texts.length - 1;
					// otherwise it is null. An entry whose extra byte is 1 becomes an inline list.
					this.screen.add(this.newOptionList(
							null,
							entries[i][1] < texts.length - 1 ? texts[entries[i][1]] : null,
							entries[i][2], entries[i][3],
							entries[i][4], entries[i][5] == 1));
					break;
				case 4:
					stage = 11;
					// The anchor byte is ignored here. 6 is passed in its place, and the extra
					// byte becomes the input mode.
					this.screen.add(this.game.dialog.newEditField(
							texts[entries[i][1]],
							entries[i][2], entries[i][3],
							6, entries[i][5]));
					break;
				case 5:
					stage = 12;
					break;
				case 6:
					stage = 13;
					this.screen.add(this.newTextBox("",
							entries[i][2], entries[i][3],
							entries[i][4], true));
					break;
				case 7:
					stage = 14;
					break;
				case 8:
					stage = 15;
					this.screen.add(this.newComboBox(
							entries[i][2], entries[i][3]));
					break;
				case 9:
					this.screen.add(this.newTabBar(
							new String[0],
							entries[i][2], entries[i][3],
							entries[i][4]));
					break;
				case 10:
					// The slider takes no position from the entry. It keeps its default position
					// and the TOP|LEFT anchor.
					this.screen.add(this.newSlider());
				}
			}

			stage = 16;

			// Focus the first widget that is not a label, popup or typewriter text
			AnchoredWidget widget;
			// Types 2, 11 and 6 (label, popup and typewriter text) are skipped. If every widget is
			// one of these, the selection is left unchanged.
			for(int i = 0; i < this.screen.size(); ++i) {
				if ((widget = this.screen.get(i)).getType() != 2
						&& widget.getType() != 11
						&& widget.getType() != 6) {
					this.screen.select(i);
					break;
				}
			}
		} catch (Exception e) {
			GameUtils.logMessage(new StringBuffer("UI error:").append(e.getMessage()).append(" ").append(stage).toString());
			e.printStackTrace();
			return;
		}

		stage = 17;
	}

	/**
	 * Returns the field at index among fields that a '|' closes. For example, "a|b|c" with index 1
	 * gives "b", while index 2 gives "" because no bar follows "c".
	 */
	public static final String pickPipeField(String text, int index) {
		int field = 0;
		int start = 0;

		for(int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '|') {
				if (field == index) {
					return text.substring(start, i);
				}

				++field;
				start = i + 1;
			}
		}

		return "";
	}

	/**
	 * Uses the textured sprite when textureImages has been set, and the plain text sprite
	 * otherwise.
	 */
	public final AnimatedSprite newButton(String text, int x, int y, int anchor) {
		AnimatedSprite button;
		if (this.textureImages != null) {
			button = new AnimatedSprite(this.textureImages, text);
		} else {
			button = new AnimatedSprite(text);
		}

		button.setAnchor(anchor);
		button.setPosition(x, y);
		return button;
	}

	/**
	 * kind 0 is framed text with its colors[1] overridden, kind 1 is text only, and kind 2 is the
	 * frame image alone. Any other kind leaves label null, so kind must be 0, 1 or 2.
	 */
	public final Label newLabel(String text, int x, int y, int anchor, int kind) {
		Label label = null;
		if (kind == 0) {
			label = new Label(this.buttonFrameImage, text);
			label.colors[1] = 10101760;
		} else if (kind == 1) {
			label = new Label(text);
		} else if (kind == 2) {
			label = new Label(this.buttonFrameImage);
		}

		label.setPosition(x, y);
		label.setAnchor(anchor);
		return label;
	}

	public final TypewriterText newTextBox(String text, int x, int y, int anchor, boolean divider) {
		TypewriterText box = new TypewriterText(text, divider);
		box.setAnchor(anchor);
		box.setPosition(x, y);
		return box;
	}

	/**
	 * The images are a selector pair followed by slider arrows 2 and 3, the same up and down
	 * arrows drawArrowsAnimated uses. Inline lists swap in toggleImages in reverse order and get
	 * fixed colors. Only non-inline lists with a non-empty title get a tip.
	 */
	public final ScrollMenu newOptionList(String[] items, String title, int x, int y, int anchor, boolean inline) {
		Image[] images = new Image[] {
			this.selectorImages[0], this.selectorImages[1],
			this.sliderImages[2], this.sliderImages[3]
		};
		if (inline) {
			images[0] = this.toggleImages[1];
			images[1] = this.toggleImages[0];
		}

		ScrollMenu menu = new ScrollMenu(images, "", items);
		menu.setPosition(x, y);
		menu.setInline(inline);
		menu.icons = this.game.dialog.stripImages;
		if (inline) {
			menu.setColors(15375387, 16772981);
		} else if (title != null && title.length() > 0) {
			menu.setTip(this.buttonFrameImage, title);
		}

		menu.setAnchor(anchor);
		return menu;
	}

	/**
	 * Builds a table-style menu from rows, a first column and row ids, with the same image choice
	 * as newOptionList but no tip or color override.
	 */
	public final ScrollMenu newOptionGrid(String[][] rows, String[] firstColumn, int[] ids, int x, int y, int anchor, boolean inline) {
		Image[] images = new Image[] {
			this.selectorImages[0], this.selectorImages[1],
			this.sliderImages[2], this.sliderImages[3]
		};
		if (inline) {
			images[0] = this.toggleImages[1];
			images[1] = this.toggleImages[0];
		}

		ScrollMenu menu = new ScrollMenu(images, firstColumn, rows, ids);
		menu.icons = this.game.dialog.stripImages;
		menu.setPosition(x, y);
		menu.setInline(inline);
		menu.setAnchor(anchor);
		return menu;
	}

	/**
	 * The anchor argument goes only to the TextInputField constructor. The widget itself is always
	 * anchored TOP|LEFT (20).
	 */
	public final TextInputField newEditField(String text, int x, int y, int anchor, int mode) {
		TextInputField field = new TextInputField(this.game, this.pullHandleImages, text, "", anchor);
		field.setAnchor(20);
		field.inputMode = (byte)mode;
		field.setPosition(x, y);
		return field;
	}

	/**
	 * Builds a popup whose kind decides how handleSelectKey treats it: 0 is an acknowledgement, 1
	 * is yes/no, and 3 is a wait screen. game.dialog's icon is used as the confirm icon.
	 */
	public final OptionPopup newDialog(String message, int kind, int x, int y, int anchor) {
		OptionPopup popup = new OptionPopup("", message, kind, 180);
		popup.confirmIcon = this.game.dialog.iconImage;
		popup.setPosition(x, y);
		popup.setAnchor(anchor);
		return popup;
	}

	/**
	 * Builds a QuantityPicker over 0 to 100 with both colors set to 0. It starts disabled and has
	 * no position set.
	 */
	public final QuantityPicker newSlider() {
		Image[] images = new Image[] {
			this.sliderImages[0], this.sliderImages[1]
		};
		QuantityPicker picker = new QuantityPicker(images, 0, 100);
		picker.colors[0] = 0;
		picker.colors[1] = 0;
		picker.setAnchor(20);
		picker.enabled = false;
		return picker;
	}

	/**
	 * Loads the two pull images once and then reuses them. pullHandleImages must already be set.
	 */
	public final ComboBox newComboBox(int x, int y) {
		if (this.pullImages == null) {
			this.pullImages = new Image[2];
			this.pullImages[0] = GameUtils.loadImage("/img/ui/pull00.png");
			this.pullImages[1] = GameUtils.loadImage("/img/ui/pull01.png");
		}

		Image[] images = new Image[] {
			this.pullHandleImages[0], this.pullHandleImages[1],
			this.pullImages[0], this.pullImages[1]
		};
		ComboBox box = new ComboBox(images, new String[0]);
		box.colors[0] = 11757097;
		box.colors[1] = 10035712;
		box.setPosition(x, y);
		return box;
	}

	/**
	 * A tab bar drawn with row images and the horizontal slider arrows.
	 */
	public final TabBar newTabBar(String[] labels, int x, int y, int anchor) {
		Image[] images = new Image[] {
			this.rowImages[0], this.rowImages[1],
			this.sliderImages[0], this.sliderImages[1]
		};
		TabBar bar = new TabBar(images, labels, 210);
		bar.setPosition(x, y);
		bar.setAnchor(anchor);
		return bar;
	}

	/**
	 * A selector drawn with spinner images and the horizontal slider arrows. The last parameter is
	 * not read.
	 */
	public final ImageSelector newSpinner(String[] items, int x, int y, int anchor, int unused) {
		Image[] images = new Image[] {
			this.spinnerImages[0], this.spinnerImages[1],
			this.sliderImages[0], this.sliderImages[1]
		};
		ImageSelector selector = new ImageSelector(images, items);
		selector.setAnchor(anchor);
		selector.setPosition(x, y);
		return selector;
	}

	/**
	 * Sets text on the widget at index if its type carries text (0, 2, 4 or 6). Null text and
	 * other types are ignored.
	 */
	public final void setTextAt(int index, String text) {
		if (text != null) {
			AnchoredWidget widget;
			switch((widget = this.screen.get(index)).getType()) {
			case 0:
				AnimatedSprite button;
				(button = (AnimatedSprite)widget).setText(text);
				return;
			case 2:
				Label label;
				(label = (Label)widget).setText(text);
				return;
			case 4:
				TextInputField field;
				(field = (TextInputField)widget).setText(text);
				return;
			case 6:
				TypewriterText typewriter;
				(typewriter = (TypewriterText)widget).setText(text);
			}
		}

	}

	/**
	 * Replaces the items of a selector, list, combo box or tab bar. Null items and other types are
	 * ignored.
	 */
	public final void setItemsAt(int index, String[] items) {
		if (items != null) {
			AnchoredWidget widget;
			switch((widget = this.screen.get(index)).getType()) {
			case 1:
				ImageSelector selector;
				(selector = (ImageSelector)widget).setItems(items);
				return;
			case 3:
				ScrollMenu menu;
				(menu = (ScrollMenu)widget).setItems(items);
				return;
			case 8:
				ComboBox box;
				(box = (ComboBox)widget).setOptions(items);
				return;
			case 9:
				TabBar bar;
				(bar = (TabBar)widget).setLabels(items);
			}
		}

	}

	/**
	 * Only type 3 menus take grid rows. Other types and null are ignored.
	 */
	public final void setGridAt(int index, String[][] grid) {
		if (grid != null) {
			AnchoredWidget widget;
			switch((widget = this.screen.get(index)).getType()) {
			case 3:
				ScrollMenu menu;
				(menu = (ScrollMenu)widget).setRows(grid);
			}
		}

	}

	/**
	 * Draws the frame art with caption 0 on the left and caption 1 on the right.
	 */
	public final void drawScreenFrame(Graphics g) {
		this.drawLevelIndicators(g, 0, 1, true);
	}

	/**
	 * Levels 0 to 11 are soft-key captions, drawn from softKeyImage rows 15 pixels high, so level 3 takes the
	 * 35x15 cell at y 45. A level outside that range draws nothing for its side. Without frame art
	 * the digits are lifted 7 pixels.
	 */
	public final void drawLevelIndicators(Graphics g, int leftLevel, int rightLevel, boolean showFrameArt) {
		// A vertical line down the rightmost pixel column.
		if (showFrameArt) {
			g.setColor(16367190);
			g.drawLine(GameConfig.screenWidth - 1, 0, GameConfig.screenWidth - 1, GameConfig.screenHeight);
		}

		int yOffset;
		// Captions sit 7 pixels higher when no frame art is drawn. Once either side draws frame
		// art, the offset stays 0 for the rest of the call.
		yOffset = -7;
		if (leftLevel >= 0 && leftLevel < 12) {
			if (showFrameArt) {
				yOffset = 0;
				g.drawImage(this.backgroundImages[2], 0, GameConfig.screenHeight - yOffset, 36);
			}

			GameUtils.drawImageRegion(g, this.softKeyImage, 0, leftLevel * 15, 35, 15, 0, 6, GameConfig.screenHeight - 4 + yOffset, 36);
		}

		if (rightLevel >= 0 && rightLevel < 12) {
			if (showFrameArt) {
				yOffset = 0;
				GameUtils.drawImageMirrored(g, this.backgroundImages[2], GameConfig.screenWidth, GameConfig.screenHeight, 40);
			}

			GameUtils.drawImageRegion(g, this.softKeyImage, 0, rightLevel * 15, 35, 15, 0, GameConfig.screenWidth - 6, GameConfig.screenHeight - 4 + yOffset, 40);
		}

	}

	/**
	 * Called once per frame, it advances the bounce and draws a pair of arrows that move apart by
	 * the current offset. width is the gap the arrows keep between them. For example, at animFrame
	 * 7 the offset is frameOffsets[3] = 3. Nothing is drawn, and the frame does not advance, while
	 * sliderImages is null.
	 */
	public final void drawArrowsAnimated(Graphics g, int y, int width, boolean vertical) {
		if (this.sliderImages != null) {
			++this.animFrame;
			if (this.animFrame > this.frameOffsets.length * 2 - 1) {
				this.animFrame = 0;
			}

			if (vertical) {
				// The up arrow is anchored BOTTOM|HCENTER above y and the down arrow TOP|HCENTER
				// below y + width.
				g.drawImage(this.sliderImages[2], GameConfig.screenWidth >> 1, y - this.frameOffsets[this.animFrame / 2], 33);
				g.drawImage(this.sliderImages[3], GameConfig.screenWidth >> 1, y + width + this.frameOffsets[this.animFrame / 2], 17);
			} else {
				// The left arrow is anchored TOP|RIGHT at the centre minus half the width, and the
				// right arrow TOP|LEFT at the centre plus half the width.
				g.drawImage(this.sliderImages[0], (GameConfig.screenWidth >> 1) - this.frameOffsets[this.animFrame / 2] - width / 2, y, 24);
				g.drawImage(this.sliderImages[1], (GameConfig.screenWidth >> 1) + this.frameOffsets[this.animFrame / 2] + width / 2, y, 20);
			}

		}
	}

	/**
	 * Fills the screen with a solid color. If game.dialog has background images, it tiles image 0,
	 * draws a frame in six colors, and places corner pieces, with images 3 at the top and images 1
	 * at the bottom. The right-hand corners use transform 2.
	 */
	public final void drawBackground(Graphics g, boolean drawFrame) {
		Image[] bgImages = this.game.dialog.backgroundImages;
		g.setColor(17495);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (bgImages != null) {
			int count = 0;

			// Tile the background, alternating the transform on every other row
			for(int y = 0; y < GameConfig.screenHeight; y += bgImages[0].getHeight()) {
				for(int x = 0; x < GameConfig.screenWidth; x += bgImages[0].getWidth()) {
					GameUtils.drawImageTransformed(g, bgImages[0], x, y, 20, count % 2 == 0 ? 1 : 0);
				}

				++count;
			}

			int[] colors = new int[] { 5726553, 1537, 14803406, 1537, 11776414, 1537 };
			GameUtils.drawFrame(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, colors, false, false);
			GameUtils.drawImageTransformed(g, bgImages[3], 0, 0, 20, 0);
			GameUtils.drawImageTransformed(g, bgImages[3], GameConfig.screenWidth, 0, 24, 2);
			GameUtils.drawImageTransformed(g, bgImages[1], 0, GameConfig.screenHeight - 1, 36, 0);
			GameUtils.drawImageTransformed(g, bgImages[1], GameConfig.screenWidth, GameConfig.screenHeight - 1, 40, 2);
		}

		if (drawFrame) {
			this.drawScreenFrame(g);
		}

	}

	/**
	 * Returns -100 when the key is consumed and otherwise the key itself, so the caller can still
	 * act on it. While screen.hasHero is set, every key is consumed here without reaching any
	 * widget.
	 */
	public final int handleKeyPress(int key) {
		boolean isHandled = false;
		if (this.screen.hasHero) {
			return -100;
		} else {
			AnchoredWidget widget = this.screen.current();
			TextInputField field;
			// Digit keys 0 to 9, '#', '*' and -8 go straight to a focused text field whose
			// inputMode is not 0.
			if (((key >= 48 && key <= 57) || key == -8 || key == 35 || key == 42) && widget.getType() == 4) {
				if (((TextInputField)widget).inputMode != 0) {
					field = (TextInputField)widget;
					field.onKey(key);
					return -100;
				}
			}

			// -100 is also the consumed value. Passing it resets a focused picker, and the key is
			// still returned as -100.
			if (key == -100 && widget.getType() == 10) {
				QuantityPicker picker;
				(picker = (QuantityPicker)widget).reset();
				isHandled = false;
			}

			ComboBox box;
			// Keys are checked in this order: up/down, left/right, select, and -7.
			if (!this.game.isUpKey(key) && !this.game.isDownKey(key)) {
				if (!this.game.isLeftKey(key) && !this.game.isRightKey(key)) {
					// Select toggles a combo box open or closed. On a button it calls
					// flashUnselected but is not consumed. On a text field in mode 0 it opens the
					// editor and switches the game to state 4.
					if (this.game.isSelectKey(key)) {
						if (widget.getType() == 8) {
							(box = (ComboBox)widget).expanded = !box.expanded;
							isHandled = true;
						} else if (widget.getType() == 0) {
							AnimatedSprite button;
							(button = (AnimatedSprite)widget).flashUnselected();
						} else if (widget.getType() == 4 && (field = (TextInputField)widget).inputMode == 0) {
							field.openEditor();
							isHandled = true;
							this.game.setState(4);
						}
					} else if (key == -7 && widget.getType() == 8) {
						box = (ComboBox)widget;
						if (box.expanded) {
							box.expanded = false;
							isHandled = true;
						}
					}
				} else if (widget.getType() == 1) {
					ImageSelector selector;
					(selector = (ImageSelector)widget).moveSelection(this.game.isLeftKey(key) ? -1 : 1);
					isHandled = true;
				} else if (widget.getType() == 10) {
					QuantityPicker picker;
					(picker = (QuantityPicker)widget).step(this.game.isRightKey(key));
					isHandled = false;
				} else if (widget.getType() == 4 && (field = (TextInputField)widget).inputMode != 0) {
					field.onKey(key);
					isHandled = true;
				}
			} else if (widget.getType() == 3) {
				ScrollMenu menu;
				(menu = (ScrollMenu)widget).moveSelection(this.game.isUpKey(key) ? -1 : 1);
				isHandled = true;
			} else if (widget.getType() == 8) {
				if ((box = (ComboBox)widget).expanded) {
					box.setSelectedIndex(this.game.isUpKey(key) ? -1 : 1);
					isHandled = true;
				} else {
					this.screen.moveSelection(this.game.isUpKey(key) ? -1 : 1);
					isHandled = true;
				}
			} else if (widget.getType() != 10) {
				this.screen.moveSelection(this.game.isUpKey(key) ? -1 : 1);
			}

			if (isHandled) {
				key = -100;
			}

			return key;
		}
	}

	/**
	 * If a popup is already focused, it removes it first, so there is at most one message at a
	 * time. isInfo chooses kind 0, acknowledge, and false chooses kind 1, yes/no. The popup is
	 * anchored TOP|HCENTER at y 120.
	 */
	public final void showMessage(String message, boolean isInfo) {
		if (this.screen.hasHero) {
			this.screen.removeAt(this.screen.selectedIndex);
		}

		OptionPopup popup;
		(popup = this.game.dialog.newDialog(message, isInfo ? 0 : 1, GameConfig.screenWidth >> 1, 120, 17)).confirmIcon = this.game.dialog.iconImage;
		this.screen.add(popup);
	}

	public final void showConnecting() {
		if (!this.screen.hasHero) {
			OptionPopup popup;
			(popup = this.game.dialog.newDialog("连接中......", 3, GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 15, 33)).slideOffset = 20;
			popup.setScrollLines(this.connectingDots);
			popup.scrolling = true;
			popup.awaitingServer = 1;
			this.game.waitTicks = 0;
			this.screen.add(popup);
			((Canvas)this.game).repaint();
		}
	}

	/**
	 * Returns -1 if no popup has focus. Otherwise it returns 0 for no decision or a toggle, 4 when
	 * up/down scrolled, 1 for an acknowledged kind 0, and 2 or 3 for yes or no on kind 1. When a
	 * decision closes the popup, fallbackSelection is refocused if it is a valid index.
	 */
	public final byte handleSelectKey(int fallbackSelection, int key) {
		int action = -1;
		if (this.screen.hasHero && this.screen.current().getType() == 11) {
			action = 0;
			OptionPopup popup = (OptionPopup)this.screen.current();
			// Up/down set 4, but a select or -7 press still overrides it. Since one key is checked
			// for all of these, only one ever applies.
			if (this.game.isUpKey(key)) {
				action = 4;
				popup.scroll(true);
			}

			if (this.game.isDownKey(key)) {
				action = 4;
				popup.scroll(false);
			}

			if (popup.kind == 0 || popup.kind == 1) {
				if (this.game.isSelectKey(key)) {
					if (popup.kind == 0) {
						action = 1;
					} else if (popup.kind == 1) {
						if (popup.yesSelected) {
							action = 2;
						} else {
							action = 3;
						}
					}

					this.screen.removeAt(this.screen.selectedIndex);
					if (fallbackSelection >= 0 && fallbackSelection < this.screen.size()) {
						this.screen.select(fallbackSelection);
					}

					this.game.currentScreen.clearKeyIf(true);
				} else if (key == -7) {
					if (popup.kind == 0) {
						action = 1;
					} else if (popup.kind == 1) {
						action = 3;
					}

					this.screen.removeAt(this.screen.selectedIndex);
					if (fallbackSelection >= 0 && fallbackSelection < this.screen.size()) {
						this.screen.select(fallbackSelection);
					}

					this.game.currentScreen.clearKeyIf(true);
				} else if (this.game.isLeftKey(key) || this.game.isRightKey(key)) {
					popup.yesSelected = !popup.yesSelected;
					action = 0;
					this.game.currentScreen.clearKeyIf(true);
				}
			} else if (popup.kind == 3) {
				this.game.currentScreen.clearKeyIf(true);
			}
		}

		return (byte)action;
	}

	/**
	 * An empty input gives 0. Input that does not parse is logged and also gives 0.
	 */
	public static final int parseIntSafe(String input) {
		int result = 0;
		if (input.length() == 0) {
			return 0;
		} else {
			try {
				return Integer.parseInt(input);
			} catch (Exception ignored) {
				System.out.println(new StringBuffer("转换").append(input).append("出错").toString());
				return 0;
			}
		}
	}

	/**
	 * Parses input from start up to end. Any failure, including bad bounds, gives 0. For example,
	 * "12345" with 1 and 3 gives 23.
	 */
	public static final int parseIntRange(String input, int start, int end) {
		int result = 0;
		try {
			result = Integer.parseInt(input.substring(start, end));
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * Returns the selection of a selector, menu or combo box, or 0 for other widget types.
	 */
	public final int getSelectedValue(int index) {
		int value = 0;
		AnchoredWidget widget;
		switch ((widget = this.screen.get(index)).getType()) {
		case 1:
			ImageSelector selector;
			value = (selector = (ImageSelector)widget).getSelected();
			break;
		case 3:
			ScrollMenu menu;
			value = (menu = (ScrollMenu)widget).getSelected();
			break;
		case 8:
			ComboBox box;
			value = (box = (ComboBox)widget).getSelectedIndex();
		}

		return value;
	}

	/**
	 * Returns the text of a type 4 field, or "" for any other type.
	 */
	public final String getTextAt(int index) {
		String text = "";
		if (this.screen.get(index).getType() == 4) {
			TextInputField field;
			text = (field = (TextInputField)this.screen.get(index)).getText();
		}

		return text;
	}

	/**
	 * Pads with leading zeros up to width. For example, 42 with width 5 gives "00042". Longer
	 * values come back unchanged.
	 */
	public static final String padLeft(long value, int width) {
		String text;
		if ((text = String.valueOf(value)).length() < width) {
			char[] pad = new char[width - text.length()];

			for(int i = 0; i < width - text.length(); ++i) {
				pad[i] = '0';
			}

			return new StringBuffer(String.valueOf(new String(pad))).append(text).toString();
		} else {
			return text;
		}
	}

	/**
	 * Splits on delimiter with no trailing empty field. "a,b,c" gives a, b, c, and "a,b," gives a,
	 * b. A leading delimiter yields an empty first field, and an empty string gives an empty
	 * array.
	 */
	public static final String[] splitString(String text, char delimiter) {
		int start = 0;
		Vector parts = new Vector();

		for(int i = 0; i < text.length(); ++i) {
			// The last character closes the field too: text up to the end if it is not the
			// delimiter, or text up to it if it is.
			if (text.charAt(i) == delimiter || i == text.length() - 1) {
				if (i == text.length() - 1 && text.charAt(i) != delimiter) {
					parts.addElement(text.substring(start));
				} else {
					parts.addElement(text.substring(start, i));
					start = i + 1;
				}
			}
		}

		String[] result = new String[parts.size()];

		for(int i = 0; i < result.length; ++i) {
			result[i] = (String)parts.elementAt(i);
		}

		return result;
	}

	/**
	 * Splits like splitString and parses each part with parseIntSafe, so empty or non-numeric
	 * parts become 0.
	 */
	public static final int[] splitInts(String text, char delimiter) {
		String[] parts = splitString(text, delimiter);
		int[] result = new int[parts.length];

		for(int i = 0; i < result.length; ++i) {
			result[i] = parseIntSafe(parts[i]);
		}

		return result;
	}

	/**
	 * Codes of 0 or below are ignored. Otherwise any open popup is closed without refocusing, and
	 * line errorCode of /dom/error.txt is shown as an info message.
	 */
	public final void showError(int errorCode) {
		if (errorCode > 0) {
			this.resetSelection(-1);
			String[] texts = ResourceLoader.getInstance().readLines("/dom/error.txt");
			this.game.dialog.showMessage(texts[errorCode], true);
		}
	}

	/**
	 * Removes the focused popup, if any, and refocuses fallbackSelection when it is a valid index.
	 * Passing -1 keeps no selection.
	 */
	public final void resetSelection(int fallbackSelection) {
		if (this.screen.hasHero) {
			this.screen.removeAt(this.screen.selectedIndex);
			if (fallbackSelection >= 0 && fallbackSelection < this.screen.size()) {
				this.screen.select(fallbackSelection);
			}

		}
	}

	/**
	 * Only menus respond. An inline menu flips its enabled flag, while others keep theirs. An
	 * enabled menu is focused. Returns the resulting flag, or false for other types.
	 */
	public final boolean toggleCheck(int index) {
		AnchoredWidget widget;
		if ((widget = this.screen.get(index)).getType() == 3) {
			ScrollMenu menu;
			AnchoredWidget menuWidget = menu = (ScrollMenu)widget;
			if (menu.inline) {
				menuWidget.enabled = !menuWidget.enabled;
			}

			if (menuWidget.enabled) {
				this.screen.select(index);
			}

			return menuWidget.enabled;
		} else {
			return false;
		}
	}

	/**
	 * When isSingle is true, the elements are Strings. Otherwise each element is a String[] row
	 * and column index is taken from it.
	 */
	public static final String[] vectorToStrings(Vector vector, int index, boolean isSingle) {
		String[] result = new String[vector.size()];

		for(int i = 0; i < result.length; ++i) {
			if (isSingle) {
				result[i] = (String)vector.elementAt(i);
			} else {
				result[i] = ((String[])vector.elementAt(i))[index];
			}
		}

		return result;
	}

	/**
	 * Wraps text into lines via the shared buffer and returns a copy, leaving the buffer empty for
	 * the next call.
	 */
	public static final String[] wrapText(String text, int maxWidth, boolean flag, int id) {
		wrapTextInto(text, maxWidth, flag, id);
		String[] result = new String[wrappedLines.size()];

		for(int i = 0; i < result.length; ++i) {
			result[i] = (String)wrappedLines.elementAt(i);
		}

		wrappedLines.removeAllElements();
		return result;
	}

	/**
	 * Greedily packs characters, measured in smallFont, into lines no wider than maxWidth - 15,
	 * and recurses on what is left. When flag is set, each line is prefixed with the decimal id.
	 * For example, with 10-pixel characters and maxWidth 60 the budget is 45, so "abcdefg" becomes
	 * "abcd" and "efg". Empty text adds nothing.
	 */
	public static final void wrapTextInto(String text, int maxWidth, boolean flag, int id) {
		int lineWidth = 0;
		String line = "";
		int pos = 0;

		while(true) {
			if (pos >= text.length()) {
				return;
			}

			char ch = text.charAt(pos);
			int charWidth = smallFont.charWidth(text.charAt(pos));
			// The first character that would overflow ends the line. It starts the next line in
			// the recursive call.
			if (lineWidth + charWidth > maxWidth - 15) {
				break;
			}

			line = new StringBuffer(String.valueOf(line)).append(ch).toString();
			lineWidth += charWidth;
			// When the last character fits, the whole remaining text is emitted as the final line.
			if (pos == text.length() - 1) {
				if (flag) {
					wrappedLines.addElement(new StringBuffer(String.valueOf(id)).append(text).toString());
				} else {
					wrappedLines.addElement(text);
				}
			}

			++pos;
		}

		if (flag) {
			wrappedLines.addElement(new StringBuffer(String.valueOf(id)).append(text.substring(0, pos)).toString());
		} else {
			wrappedLines.addElement(text.substring(0, pos));
		}

		String rest;
		wrapTextInto(rest = text.substring(pos), maxWidth, flag, id);
	}

	/**
	 * Maps a signed byte value to 0 to 255. For example, -1 becomes 255.
	 */
	private int toUnsignedByte(int value) {
		if (value < 0) {
			int result;
			return result = 256 + value;
		} else {
			return value;
		}
	}

	/**
	 * Reads a three-section file into three lookup tables. Section 0 rows are keyed by their
	 * signed first byte as a Byte, and sections 1 and 2 by the unsigned first byte as a decimal
	 * String. The second byte of each section 0 row is an image id. Each distinct id not yet
	 * loaded is read into npcImages, so npcImages must be allocated first.
	 */
	private Hashtable[] loadSpriteTables(String path) {
		int i = 0;
		Hashtable[] tables = new Hashtable[3];
		byte[][][] data = this.load3DData(path);
		tables[0] = new Hashtable();

		for(i = 0; i < data[0].length; ++i) {
			tables[0].put(new Byte(data[0][i][0]), data[0][i]);
		}

		tables[1] = new Hashtable();

		for(i = 0; i < data[1].length; ++i) {
			tables[1].put(String.valueOf(this.toUnsignedByte(data[1][i][0])), data[1][i]);
		}

		tables[2] = new Hashtable();

		for(i = 0; i < data[2].length; ++i) {
			tables[2].put(String.valueOf(this.toUnsignedByte(data[2][i][0])), data[2][i]);
		}

		// Collect the distinct image ids referenced by the frames
		Vector ids = new Vector();

		for(i = 0; i < data[0].length; ++i) {
			Integer id = new Integer(data[0][i][1]);
			if (!ids.contains(id)) {
				ids.addElement(id);
			}
		}

		for(i = 0; i < ids.size(); ++i) {
			Integer typeId;
			int id = (typeId = (Integer)ids.elementAt(i)).intValue();
			if (this.npcImages[id] == null) {
				switch(id) {
				// These ids all share the one person22 image, which is loaded once and stored
				// under each id.
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 53:
				case 54:
				case 118:
				case 119:
					if (this.npcImages[22] == null) {
						GameUtils.logMessage("加载图片:/img/person/person22.png");
						this.npcImages[22] = GameUtils.loadImage("/img/person/person22.png");
					}

					this.npcImages[id] = this.npcImages[22];
					break;
				default:
					GameUtils.logMessage(new StringBuffer("加载图片:/img/person/person").append(typeId.toString()).append(".png").toString());
					this.npcImages[typeId] = GameUtils.loadImage(new StringBuffer("/img/person/person").append(typeId.toString()).append(".png").toString());
				}
			}
		}

		return tables;
	}

	/**
	 * Fills in a player-like character from kind, gender and equipment levels, loading whatever
	 * data is not yet cached. variant is set to gender and kind2 to kind, so later lookups by
	 * variant use the same index as gender. Indexes must stay within the cache sizes: kind up to
	 * 3, gender 0 or 1, levels up to 4.
	 */
	public final void loadPersonAppearance(PlayerCharacter character, int kind, int gender, int armorLevel, int weaponLevel) {
		character.effectImage = this.game.dialog.numberImage;
		character.variant = (byte)gender;
		character.weaponLevel = (byte)weaponLevel;
		character.kind2 = (byte)kind;
		character.snowGrade = (byte)armorLevel;
		GameUtils.logMessage(new StringBuffer("为人物").append(character.name).append("加载资料 类型:").append(kind).append(" 装备级别:").append(armorLevel).append(" 武器级别:").append(weaponLevel).append(" 性别:").append(gender).toString());
		if (this.actionData == null) {
			this.actionData = new byte[49][6][][];
		}

		if (this.moveData == null) {
			this.moveData = new byte[49][][];
		}

		if (this.npcImages == null) {
			this.npcImages = new Image[123];
		}

		// A level of 0 or below leaves the character's weapon fields unchanged.
		if (weaponLevel > 0) {
			if (this.weaponData == null) {
				this.weaponData = new byte[4][][];
			}

			int weaponSlot = -1;
			// Gender 0 kinds 1 and 2 and gender 1 kinds 1 and 3 each have their own offset file.
			// Other pairs leave weaponOffsets as they were.
			if (character.variant == 0) {
				if (character.kind2 == 1) {
					weaponSlot = 0;
				} else if (character.kind2 == 2) {
					weaponSlot = 1;
				}
			} else if (character.variant == 1) {
				if (character.kind2 == 1) {
					weaponSlot = 2;
				} else if (character.kind2 == 3) {
					weaponSlot = 3;
				}
			}

			if (weaponSlot != -1) {
				switch(weaponSlot) {
				case 0:
					if (this.weaponData[0] == null) {
						this.weaponData[0] = this.load2DData("/person/weapon/pos10.cwa");
					}

					character.weaponOffsets = this.weaponData[0];
					break;
				case 1:
					if (this.weaponData[1] == null) {
						this.weaponData[1] = this.load2DData("/person/weapon/pos20.cwa");
					}

					character.weaponOffsets = this.weaponData[1];
					break;
				case 2:
					if (this.weaponData[2] == null) {
						this.weaponData[2] = this.load2DData("/person/weapon/pos11.cwa");
					}

					character.weaponOffsets = this.weaponData[2];
					break;
				case 3:
					if (this.weaponData[3] == null) {
						this.weaponData[3] = this.load2DData("/person/weapon/pos31.cwa");
					}

					character.weaponOffsets = this.weaponData[3];
				}
			}

			if (this.weaponFrames == null) {
				this.weaponFrames = new Hashtable[4][2][5];
			}

			// The path is built from kind, gender and level digits. For example, kind 1, gender 0,
			// level 2 gives weapon102.cwa. The file is read on every call, and its rows are put
			// into the cached table, replacing rows with the same key.
			byte[][][] weaponTable = this.load3DData(new StringBuffer("/person/weapon/weapon").append(String.valueOf(kind)).append(String.valueOf(gender)).append(String.valueOf(weaponLevel)).append(".cwa").toString());
			if (this.weaponFrames[kind][gender][weaponLevel] == null) {
				this.weaponFrames[kind][gender][weaponLevel] = new Hashtable();
			}

			for(int i = 0; i < weaponTable[0].length; ++i) {
				this.weaponFrames[kind][gender][weaponLevel].put(new Integer(this.toUnsignedByte(weaponTable[0][i][0])), weaponTable[0][i]);
			}

			// The first row's second byte names the sheet image for the whole weapon.
			if (this.npcImages[weaponTable[0][0][1]] == null) {
				this.npcImages[weaponTable[0][0][1]] = GameUtils.loadImage(new StringBuffer("/img/person/person").append(weaponTable[0][0][1]).append(".png").toString());
			}

			character.weaponTable = this.weaponFrames[kind][gender][weaponLevel];
		}

		if (armorLevel > 0) {
			if (this.chestFrames == null) {
				this.chestFrames = new Hashtable[4][2][];
			}

			if (this.chestActions == null) {
				this.chestActions = new byte[4][2][5][][];
			}

			// Chest frames are reloaded on every call, while chest actions are cached per kind,
			// variant and armor level. The waist data below follows the same pattern.
			this.chestFrames[kind][gender] = this.loadSpriteTables(new StringBuffer("/person/equip/chestframe").append(String.valueOf(kind)).append(String.valueOf(gender)).append(String.valueOf(armorLevel)).append(".cwa").toString());
			if (this.chestActions[kind][character.variant][armorLevel] == null) {
				this.chestActions[kind][character.variant][armorLevel] = this.load2DData(new StringBuffer("/person/equip/chestaction").append(String.valueOf(kind)).append(String.valueOf(character.variant)).append(String.valueOf(armorLevel)).append(".cwa").toString());
			}

			character.setWeaponSetA(this.chestFrames[kind][gender], this.chestActions[kind][character.variant][armorLevel]);
			if (this.waistFrames == null) {
				this.waistFrames = new Hashtable[4][2][];
			}

			if (this.waistActions == null) {
				this.waistActions = new byte[4][2][5][][];
			}

			this.waistFrames[kind][gender] = this.loadSpriteTables(new StringBuffer("/person/equip/waistframe").append(String.valueOf(kind)).append(String.valueOf(gender)).append(String.valueOf(armorLevel)).append(".cwa").toString());
			if (this.waistActions[kind][character.variant][armorLevel] == null) {
				this.waistActions[kind][character.variant][armorLevel] = this.load2DData(new StringBuffer("/person/equip/waistaction").append(String.valueOf(kind)).append(String.valueOf(character.variant)).append(String.valueOf(armorLevel)).append(".cwa").toString());
			}

			character.setWeaponSetB(this.waistFrames[kind][gender], this.waistActions[kind][character.variant][armorLevel]);
		}

		// Body frames are loaded only for kinds 1 to 3, once per kind and variant.
		if (character.kind2 == 1 || character.kind2 == 2 || character.kind2 == 3) {
			if (this.bodyFrames == null) {
				this.bodyFrames = new Hashtable[4][2][];
			}

			if (this.bodyFrames[character.kind2][character.variant] == null) {
				this.bodyFrames[character.kind2][character.variant] = this.loadSpriteTables(new StringBuffer("/person/frame/frame").append(GameUtils.padWithZeros(character.kind2, 2)).append(character.variant).append(".cwa").toString());
			}
		}

		if (this.actionData[character.kind2][character.variant] == null) {
			this.actionData[character.kind2][character.variant] = this.load2DData(new StringBuffer("/person/action/action").append(GameUtils.padWithZeros(character.kind2, 2)).append(String.valueOf(character.variant)).append(".cwa").toString());
		}

		// Move tables exist only for kinds 1 to 18 and are cached per kind.
		if (this.moveData[character.kind2] == null && character.kind2 < 19 && character.kind2 > 0) {
			byte[][] moveTable = this.load2DData(new StringBuffer("/person/move/move").append(GameUtils.padWithZeros(kind, 2)).append(".cwa").toString());
			this.moveData[character.kind2] = moveTable;
		}

		character.actionMoves = this.moveData[character.kind2];
		// Gender 1 kind 1 uses move00 in place of its kind's table. It is read afresh on each call
		// and is not cached.
		if (character.variant == 1 && character.kind2 == 1) {
			character.actionMoves = this.load2DData("/person/move/move00.cwa");
		}

		// Kinds 1 and 3 use move speed 5 and kind 2 speed 4. Other kinds keep their previous
		// value.
		switch(character.kind2) {
		case 1:
		case 3:
			character.baseMoveSpeed = 5;
			break;
		case 2:
			character.baseMoveSpeed = 4;
		}

		// The character gets the shared cached tables and the shared npcImages array, not copies
		// of them.
		character.loadFrameTables(this.bodyFrames[character.kind2][character.variant]);
		character.actionFrames = this.actionData[character.kind2][character.variant];
		character.images = this.npcImages;
	}

	/**
	 * Sets up an NPC or enemy from its kind and grade. It caches frames per kind, actions per kind
	 * and grade, and moves per kind, then points the character at them. grade is stored in
	 * snowGrade, which must stay below 6 to index actionData.
	 */
	public final void loadNpcSprites(PlayerCharacter character, byte kind, byte variant) {
		character.kind2 = kind;
		character.snowGrade = variant;
		character.effectImage = this.game.dialog.numberImage;
		if (this.actionData == null) {
			this.actionData = new byte[49][6][][];
		}

		if (this.moveData == null) {
			this.moveData = new byte[49][][];
		}

		if (this.typeFrames == null) {
			this.typeFrames = new Hashtable[49][];
		}

		if (this.npcImages == null) {
			this.npcImages = new Image[123];
		}

		// NPC frame files are named by kind only, with no variant digit.
		if (this.typeFrames[kind] == null) {
			this.typeFrames[kind] = this.loadSpriteTables(new StringBuffer("/person/frame/frame").append(GameUtils.padWithZeros(character.kind2, 2)).append(".cwa").toString());
		}

		if (this.actionData[character.kind2][character.snowGrade] == null) {
			this.actionData[character.kind2][character.snowGrade] = this.load2DData(new StringBuffer("/person/action/action").append(GameUtils.padWithZeros(character.kind2, 2)).append(String.valueOf(character.snowGrade)).append(".cwa").toString());
		}

		if (this.moveData[character.kind2] == null && character.kind2 < 19 && character.kind2 > 0) {
			byte[][] moveTable = this.load2DData(new StringBuffer("/person/move/move").append(GameUtils.padWithZeros(kind, 2)).append(".cwa").toString());
			this.moveData[character.kind2] = moveTable;
		}

		// Kinds not listed keep their previous baseMoveSpeed. For kinds 1 to 13, only variants 3, 4
		// and 5 set one.
		switch(character.kind2) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			if (character.snowGrade == 3 || character.snowGrade == 4) {
				character.baseMoveSpeed = 5;
			} else if (character.snowGrade == 5) {
				character.baseMoveSpeed = 7;
			}
			break;
		case 14:
		case 15:
		case 21:
		case 22:
		case 38:
			character.baseMoveSpeed = 15;
			break;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			character.baseMoveSpeed = 4;
			break;
		case 23:
		case 24:
		case 39:
		case 40:
		case 41:
			character.baseMoveSpeed = 0;
		}

		// Like loadPersonAppearance, this shares the cached arrays rather than copying them.
		// Clearing a cache slot later does not alter tables already handed out.
		character.loadFrameTables(this.typeFrames[character.kind2]);
		character.actionMoves = this.moveData[character.kind2];
		character.actionFrames = this.actionData[character.kind2][character.snowGrade];
		character.images = this.npcImages;
	}

	/**
	 * Same 0 to 255 mapping as toUnsignedByte, for byte arguments.
	 */
	private int unsignedOf(byte value) {
		if (value < 0) {
			return 256 + value;
		} else {
			return value;
		}
	}

	/**
	 * Reads a two-level table: a row count byte, then for each row a length byte and that many
	 * bytes. Counts and lengths are unsigned, so each is at most 255. An IOException is logged and
	 * whatever was built so far is returned: null if it failed before the count was read, or an
	 * array with unfilled rows after that.
	 */
	public final byte[][] load2DData(String path) {
		byte[][] result = (byte[][])null;

		try {
			GameUtils.logMessage(new StringBuffer("读取二维文件:").append(path).toString());
			// The first two bytes hold the length of the remaining data
			byte[] header = new byte[2];
			InputStream stream;
			// The resource is opened twice, first to learn the total size from the header and then
			// to read header and body in one readFully. The short is read big-endian and signed.
			new DataInputStream(stream = this.getClass().getResourceAsStream(path)).readFully(header);
			ByteArrayInputStream stream2 = new ByteArrayInputStream(header);
			DataInputStream tmpStream;
			int size = (tmpStream = new DataInputStream(stream2)).readShort() + 2;
			tmpStream.close();
			stream2.close();
			stream.close();
			byte[] body = new byte[size];
			InputStream stream1;
			new DataInputStream(stream1 = this.getClass().getResourceAsStream(path)).readFully(body);
			ByteArrayInputStream stream21 = new ByteArrayInputStream(body);
			DataInputStream tmpStream2;
			(tmpStream2 = new DataInputStream(stream21)).skip(2L);
			int count;
			int i = 0;
			// Skipping the 2-byte header leaves the stream at the row count.
			result = new byte[count = this.unsignedOf(tmpStream2.readByte())][];

			for(i = 0; i < count; ++i) {
				int length = this.unsignedOf(tmpStream2.readByte());
				result[i] = new byte[length];

				for(int j = 0; j < length; ++j) {
					result[i][j] = tmpStream2.readByte();
				}
			}

			tmpStream2.close();
			stream21.close();
			stream1.close();
			return result;
		} catch (IOException e) {
			GameUtils.logMessage(new StringBuffer("读取2D文件 ").append(path).append(" 错误:").append(e.getMessage()).toString());
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * Same format as load2DData with one more level: a section count, then per section a row
	 * count, then per row a length and its bytes. The same failure behaviour applies.
	 */
	public final byte[][][] load3DData(String path) {
		GameUtils.logMessage(new StringBuffer("读取三维文件:").append(path).toString());
		byte[][][] result = (byte[][][])null;

		try {
			// The first two bytes hold the length of the remaining data
			byte[] header = new byte[2];
			InputStream stream;
			new DataInputStream(stream = this.getClass().getResourceAsStream(path)).readFully(header);
			ByteArrayInputStream stream2 = new ByteArrayInputStream(header);
			DataInputStream tmpStream;
			int size = (tmpStream = new DataInputStream(stream2)).readShort() + 2;
			tmpStream.close();
			stream2.close();
			stream.close();
			byte[] body = new byte[size];
			InputStream stream1;
			new DataInputStream(stream1 = this.getClass().getResourceAsStream(path)).readFully(body);
			ByteArrayInputStream stream21 = new ByteArrayInputStream(body);
			DataInputStream tmpStream2;
			(tmpStream2 = new DataInputStream(stream21)).skip(2L);
			int count;
			int i = 0;
			result = new byte[count = this.unsignedOf(tmpStream2.readByte())][][];

			for(i = 0; i < count; ++i) {
				int subCount = this.unsignedOf(tmpStream2.readByte());
				result[i] = new byte[subCount][];

				for(int j = 0; j < subCount; ++j) {
					int length = this.unsignedOf(tmpStream2.readByte());
					result[i][j] = new byte[length];

					for(int k = 0; k < length; ++k) {
						result[i][j][k] = tmpStream2.readByte();
					}
				}
			}

			tmpStream2.close();
			stream21.close();
			stream1.close();
			return result;
		} catch (IOException e) {
			GameUtils.logMessage(new StringBuffer("读取3D文件 ").append(path).append(" 错误:").append(e.getMessage()).toString());
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * Draws a 20x20 icon from iconSheet, optionally over the button background. Pressing shifts
	 * both down by 2 or 3 pixels so the icon appears pushed in.
	 */
	public static final void drawIconButton(Graphics g, int iconId, int x, int y, int anchor, boolean isPressed, boolean showBackground) {
		// Maps an icon id to its cell index in the 13-column icon sheet
		int[] iconMap = new int[166];
		iconMap[0] = 8;
		iconMap[1] = 7;
		iconMap[2] = 6;
		iconMap[3] = 3;
		iconMap[4] = 2;
		iconMap[5] = 1;
		iconMap[7] = 21;
		iconMap[8] = 18;
		iconMap[9] = 17;
		iconMap[10] = 16;
		iconMap[11] = 13;
		iconMap[12] = 12;
		iconMap[13] = 11;
		iconMap[14] = 28;
		iconMap[15] = 27;
		iconMap[16] = 26;
		iconMap[17] = 25;
		iconMap[18] = 24;
		iconMap[19] = 23;
		iconMap[20] = 22;
		iconMap[21] = 35;
		iconMap[22] = 34;
		iconMap[23] = 33;
		iconMap[24] = 32;
		iconMap[25] = 31;
		iconMap[26] = 30;
		iconMap[27] = 29;
		iconMap[28] = 42;
		iconMap[29] = 41;
		iconMap[30] = 40;
		iconMap[31] = 39;
		iconMap[32] = 38;
		iconMap[33] = 37;
		iconMap[34] = 36;
		iconMap[35] = 49;
		iconMap[36] = 48;
		iconMap[37] = 43;
		iconMap[38] = 44;
		iconMap[39] = 45;
		iconMap[40] = 46;
		iconMap[41] = 47;
		iconMap[42] = 56;
		iconMap[43] = 50;
		iconMap[44] = 51;
		iconMap[45] = 52;
		iconMap[46] = 53;
		iconMap[47] = 54;
		iconMap[48] = 55;
		iconMap[49] = 63;
		iconMap[50] = 62;
		iconMap[51] = 59;
		iconMap[52] = 58;
		iconMap[53] = 57;
		iconMap[54] = 78;
		iconMap[55] = 77;
		iconMap[56] = 76;
		iconMap[57] = 67;
		iconMap[58] = 66;
		iconMap[59] = 65;
		iconMap[60] = 64;
		iconMap[61] = 93;
		iconMap[62] = 92;
		iconMap[63] = 91;
		iconMap[64] = 90;
		iconMap[65] = 81;
		iconMap[66] = 80;
		iconMap[67] = 79;
		iconMap[68] = 106;
		iconMap[69] = 105;
		iconMap[70] = 104;
		iconMap[71] = 103;
		iconMap[72] = 102;
		iconMap[73] = 95;
		iconMap[74] = 94;
		iconMap[75] = 123;
		iconMap[76] = 122;
		iconMap[77] = 121;
		iconMap[78] = 120;
		iconMap[79] = 119;
		iconMap[80] = 118;
		iconMap[81] = 109;
		iconMap[82] = 146;
		iconMap[83] = 137;
		iconMap[84] = 136;
		iconMap[85] = 135;
		iconMap[86] = 134;
		iconMap[87] = 133;
		iconMap[88] = 132;
		iconMap[89] = 161;
		iconMap[90] = 160;
		iconMap[91] = 151;
		iconMap[92] = 150;
		iconMap[93] = 149;
		iconMap[94] = 148;
		iconMap[95] = 147;
		iconMap[96] = 176;
		iconMap[97] = 175;
		iconMap[98] = 174;
		iconMap[99] = 165;
		iconMap[100] = 164;
		iconMap[101] = 163;
		iconMap[102] = 162;
		iconMap[103] = 191;
		iconMap[104] = 182;
		iconMap[105] = 181;
		iconMap[106] = 180;
		iconMap[107] = 179;
		iconMap[108] = 178;
		iconMap[109] = 177;
		iconMap[110] = 199;
		iconMap[111] = 197;
		iconMap[112] = 196;
		iconMap[113] = 194;
		iconMap[114] = 193;
		iconMap[115] = 192;
		iconMap[116] = 228;
		iconMap[117] = 213;
		iconMap[118] = 212;
		iconMap[119] = 211;
		iconMap[120] = 210;
		iconMap[121] = 198;
		iconMap[122] = 195;
		iconMap[123] = 208;
		iconMap[124] = 209;
		iconMap[125] = 227;
		iconMap[126] = 226;
		iconMap[127] = 225;
		iconMap[128] = 216;
		iconMap[129] = 215;
		iconMap[130] = 214;
		iconMap[131] = 235;
		iconMap[132] = 234;
		iconMap[133] = 233;
		iconMap[134] = 232;
		iconMap[135] = 231;
		iconMap[136] = 230;
		iconMap[137] = 229;
		iconMap[138] = 242;
		iconMap[139] = 241;
		iconMap[140] = 240;
		iconMap[141] = 239;
		iconMap[142] = 238;
		iconMap[143] = 237;
		iconMap[144] = 236;
		iconMap[145] = 243;
		iconMap[146] = 364;
		iconMap[147] = 365;
		iconMap[148] = 366;
		iconMap[149] = 367;
		iconMap[150] = 368;
		iconMap[151] = 369;
		iconMap[152] = 370;
		iconMap[153] = 371;
		iconMap[154] = 372;
		iconMap[155] = 373;
		iconMap[156] = 374;
		iconMap[157] = 375;
		iconMap[158] = 376;
		iconMap[159] = 377;
		iconMap[160] = 378;
		iconMap[161] = 379;
		iconMap[162] = 380;
		iconMap[163] = 381;
		iconMap[164] = 500;
		iconMap[165] = 501;
		int[] map = iconMap;
		// The search looks for the array position whose value equals iconId, and that position is
		// the sheet cell. For example, id 500 is at position 164. An id not in the table falls
		// back to cell 6, and so does id 0, since position 6 holds 0.
		int index = 6;

		for(int i = 0; i < map.length; ++i) {
			if (map[i] == iconId) {
				index = i;
				break;
			}
		}

		// The background image is loaded on first use and kept in a static field.
		if (showBackground) {
			if (iconButtonImage == null) {
				iconButtonImage = GameUtils.loadImage("/img/icon/iconbutton.png");
			}

			g.drawImage(iconButtonImage, x, y + (isPressed ? 3 : 0), anchor);
		}

		// Cells are 20x20 in rows of 13, so cell 164 (icon 500) is column 8, row 12, source (160,
		// 240). iconSheet must be loaded before this is called.
		GameUtils.drawImageRegion(g, iconSheet, index % 13 * 20, index / 13 * 20, 20, 20, 0, x + 2, y + (isPressed ? 5 : 3), anchor);
	}

	/**
	 * Drops NPC sheet images and NPC kind caches so the next loadNpcSprites reloads them.
	 * npcImages, typeFrames, actionData and moveData must already have been allocated. Characters
	 * keep any tables they were already given.
	 */
	public final void clearNpcData() {
		int i = 0;
		GameUtils.logMessage("清空NPC数据");
		// Image slots cleared here, and their person images are loaded again on next use.
		int[] npcIds = new int[]{35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 114, 115, 116, 117};

		for(i = 0; i < npcIds.length; ++i) {
			this.npcImages[npcIds[i]] = null;
		}

		// Kind indexes whose frames, all six action variants and moves are dropped.
		int[] typeIds = new int[]{16, 17, 18, 19, 20, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 42, 43, 44, 45};

		for(i = 0; i < typeIds.length; ++i) {
			this.typeFrames[typeIds[i]] = null;

			for(int j = 0; j < 6; ++j) {
				this.actionData[typeIds[i]][j] = null;
			}

			this.moveData[typeIds[i]] = null;
		}

	}

	/**
	 * Same as clearNpcData, but for the enemy image slots and enemy kinds.
	 */
	public final void clearEnemyData() {
		int i = 0;
		GameUtils.logMessage("清空敌人数据");
		int[] enemyIds = new int[]{2, 3, 4, 6, 9, 17, 18, 19, 20, 21, 28, 29, 30, 31, 32, 33, 34, 35};

		for(i = 0; i < enemyIds.length; ++i) {
			this.npcImages[enemyIds[i]] = null;
		}

		int[] typeIds = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 21, 22, 23, 24};

		for(i = 0; i < typeIds.length; ++i) {
			this.typeFrames[typeIds[i]] = null;

			for(int j = 0; j < 6; ++j) {
				this.actionData[typeIds[i]][j] = null;
			}

			this.moveData[typeIds[i]] = null;
		}

	}

	/**
	 * Draws head headId from a strip of 36x36 cells. For example, head 3 starts at x 108. Only ids
	 * below 16 are drawn. The first call loads the sheet and draws nothing, so the head appears
	 * from the next call on.
	 */
	public final void drawHead(Graphics g, int headId, int x, int y, int anchor, boolean mirror) {
		if (headId < 16) {
			if (this.headImage != null) {
				GameUtils.drawImageRegion(g, this.headImage, headId * 36, 0, 36, 36, mirror ? 2 : 0, x, y, anchor);
			} else {
				this.headImage = GameUtils.loadImage("/img/head/head.png");
			}
		}

	}
}
