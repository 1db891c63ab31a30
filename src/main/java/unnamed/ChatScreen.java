/*
 * Shows the chat history and the private-message form, and turns chat packets into coloured,
 * wrapped lines. Incoming text goes through onMessage or addSystemMessage to appendLines, which
 * stores lines in a capped buffer and moves the scroll thumb. tick drives the screen on each
 * frame: onShow builds the widgets once per state change, update handles the pending key, and
 * updateCooldown refreshes the world-chat timer. State code 40 is the history view and 41 the
 * private-message form; paint and update both switch on that same code.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen extends BaseScreen{
	private GameCanvas game;

	public String[] channelNames = {"[本地]","[工会]","[组队]","[私聊]","[世界]","[系统]"};
	/**
	 * Channel of the message being handled, used to index both channelNames and channelColors. A
	 * packet type that matches no case keeps the previous value.
	 */
	private byte channelIndex;
	
	private Vector messages;
	/**
	 * Matches the row count that paintMessages fits: 256 / 18 = 14.
	 */
	private int visibleLines = 14;
	public int scrollOffset;
	public boolean atBottom;
	public static final int[] channelColors = {0xFFE982, 0xBBE69F, 0xAFD1EC, 0xFEF9DE, 0xF0AFFA, 0x7BEFFF};
	/**
	 * Follows messages.size() until it reaches maxMessages, then stays there while the oldest
	 * lines are dropped.
	 */
	private int messageCount;
	private int maxMessages = 300;
	
	public Image[] images = null;
	
	public String targetName = "";
	private String pendingText;
	
	public boolean localChatDisabled = false;

	/**
	 * Thumb geometry in pixels on a track that runs from y 14 to 290; thumbRemainder is the free
	 * space below the thumb (290 - thumbTop - thumbHeight).
	 */
	public int thumbHeight;
	public int thumbTop;
	public int thumbRemainder;
	
	public boolean inCooldown;
	public long cooldownStart;

	public ChatScreen(GameCanvas game) {
		this.game = game;
		this.display = game.assets;
		messages = new Vector();
		images = GameUtils.loadImages("/img/ui/combodark", 2);
	}

	public final void handlePacket(Packet packet) {
		try {
			// The body is decoded as UTF-8 before the type is checked; type 321 carries the bag
			// contents and replaces the player's bag items.
			String text = new String(packet.body, "UTF-8");
			switch (packet.type) {
			case 321:
				ItemTemplate[] items = game.inventoryScreen.parseItems(text,
						(byte) 2);
				game.mainScreen.player.bagItems = items;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void addSystemMessage(String text) {
		channelIndex = 5;
		// The first six characters are dropped both from the city chat line and from the stored
		// history line.
		game.cityScene.addChatLine(channelIndex, text.substring(6), true);
		appendLines(channelNames[channelIndex] + text.substring(6), channelIndex);
	}

	public final void onMessage(int type, String text) {
		switch (type) {
		case 301:
			channelIndex = 4;
			break;
		case 302:
			channelIndex = 0;
			break;
		case 303:
			channelIndex = 1;
			break;
		case 304:
			channelIndex = 2;
			break;
		case 305:
			channelIndex = 3;
			break;
		}
		// The first six characters of text are the sender field. For private messages the seventh
		// character "2" marks an incoming message. "SYSTEM1" confirms the player's own send, whose
		// text is kept in pendingText by handleInputScreen. "SYSTEM01" and "SYSTEM02" report
		// failures.
		if (type == 305) {
			if (!text.substring(0, 6).equals("SYSTEM")
					&& text.substring(6, 7).equals("2")) {
				// Remembers the sender so that the private-message form opens with that name
				// filled in.
				targetName = GameUtils
						.stripSuffix(text.substring(0, 6));
				game.cityScene.addChatLine(channelIndex,
						text.substring(0, 6) + text.substring(7), false);
				String line = GameUtils
						.stripSuffix(text.substring(0, 6))
						+ ":" + text.substring(7);
				appendLines(channelNames[channelIndex] + line, channelIndex);
			} else if (text.substring(0, 6).equals("SYSTEM")
					&& text.substring(6).equals("1")) {
				game.cityScene.addChatLine(channelIndex,
						GameUtils.normalizeKey(game.mainScreen.player.name) + pendingText,
						false);
				pendingText = channelNames[channelIndex]
						+ GameUtils.stripSuffix(game.mainScreen.player.name)
						+ ":" + pendingText;
				appendLines(pendingText, channelIndex);
				// Cleared so that a second confirmation cannot repeat the same text.
				pendingText = "";
			} else if (text.substring(0, 6).equals("SYSTEM")
					&& text.substring(6).equals("01")) {
				appendLines("发送失败或对方不在线", channelIndex);
			} else if (text.substring(0, 6).equals("SYSTEM")
					&& text.substring(6).equals("02")) {
				appendLines("在对方黑名单", channelIndex);
			}
		} else if (type == 303) {
			// For guild messages a "SYSTEM" prefix means the sender field comes after those six
			// characters; the line is shown without a channel tag.
			if (text.substring(0, 6).equals("SYSTEM")) {
				String line = text.substring(6);
				String formatted = GameUtils
						.stripSuffix(line.substring(0, 6))
						+ line.substring(6);
				game.cityScene.addChatLine(channelIndex, formatted, true);
				appendLines(formatted, channelIndex);
			} else {
				game.cityScene.addChatLine(channelIndex, text, false);
				appendLines(channelNames[channelIndex]
						+ GameUtils
								.stripSuffix(text.substring(0, 6))
						+ ":" + text.substring(6), channelIndex);
			}
		} else {
			game.cityScene.addChatLine(channelIndex, text, false);
			appendLines(channelNames[channelIndex]
					+ GameUtils
							.stripSuffix(text.substring(0, 6))
					+ ":" + text.substring(6), channelIndex);
		}
	}

	// Wraps the text into lines, drops the oldest lines past the limit and updates the scroll thumb
	public final void appendLines(String text, byte mode) {
		String[] lines = UiBuilder.wrapText(text, 215, true, mode);
		for (int index = 0; index < lines.length; index++) {
			// Below the cap each line is appended. At the cap the oldest line is dropped, so every
			// index shifts down by one and scrollOffset is reduced to keep the same lines in view.
			if (messageCount < maxMessages) {
				messages.addElement(lines[index]);
				messageCount++;
			} else {
				messages.removeElementAt(0);
				messages.addElement(lines[index]);
				if (scrollOffset == 0) {
					atBottom = true;
				} else {
					scrollOffset = Math.max(scrollOffset - 1, 0);
				}
			}
		}
		// Thumb size is in proportion to the visible share. 50 lines gives 277*14/50 = 77 px; 200
		// lines gives 19, which is raised to the 35 px minimum.
		thumbHeight = Math.max(35, 277 * visibleLines / messageCount);
		if (messages.size() == visibleLines) {
			atBottom = true;
		}
		if (atBottom) {
			scrollOffset = messages.size() - visibleLines;
			// Pinned to the bottom of the track, e.g. 291 - 77 = 214.
			thumbTop = 291 - thumbHeight;
		} else if (thumbHeight == 35) {
			// The divisor is 286 - messageCount. With messageCount 250 and thumbRemainder 0, the
			// thumb moves up (277-35-0)/36 = 6 px and stops at 14.
			if (maxMessages - visibleLines - messageCount == 0) {
				thumbTop = 14;
				thumbRemainder = 277 - thumbHeight;
			} else {
				thumbTop = Math.max(
						14,
						thumbTop
								- (277 - thumbHeight - thumbRemainder)
								/ (maxMessages - visibleLines - messageCount));
				thumbRemainder = 290 - thumbTop - thumbHeight;
			}
		}
	}

	public final void paint(Graphics graphics) {
		switch (game.stateCode) {
		case 40:
			paintChat(graphics);
			break;
		case 41:
			paintInput(graphics);
			break;
		}
	}

	public final void onShow() {
		// Runs only for the active screen, and only once per state change; stateChanged also
		// unlocks update.
		if (game.currentScreen != this || game.stateChanged) {
			return;
		}
		game.stateChanged = true;
		switch (game.stateCode) {
		case 40:
			openHistoryPanel();
			break;
		case 41:
			openInputDialog();
			break;
		}
	}

	public final void paintInput(Graphics graphics) {
		game.dialog.drawBackground(graphics, false);
		drawRoundedBox(graphics, 11, 14, 218, 98,
				AnchoredWidget.borderColors, true, false);
		drawRoundedBox(graphics, 11, 114, 218, 140,
				AnchoredWidget.borderColors, true, false);
		game.dialog.drawLevelIndicators(graphics, 0, 1, true);
		graphics.drawImage(images[1], GameConfig.screenWidth >> 1, 35, 17);
		graphics.drawImage(images[1], GameConfig.screenWidth >> 1, 125, 17);
		graphics.setColor(5439481);
		graphics.drawString("输入私聊对象昵称", 49, 39, 20);
		graphics.drawString("输入内容", 49, 129, 20);
		graphics.drawImage(game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 260, 17);
		graphics.drawString("每次内容最多输入30个字",
				GameConfig.screenWidth >> 1, 263, 17);
		display.drawAll(graphics);
	}

	public final void openInputDialog() {
		display.clear();
		AnchoredWidget nameInput;
		(nameInput = new TextInputItem(game, images, "输入聊天对象昵称",
				targetName, 6, 35, 61, 210, 20, false, false))
				.setAnchor(20);
		display.add(nameInput);
		TextInputItem contentInput;
		(contentInput = new TextInputItem(game, images, "输入内容",
				"", 30, 11, 160, 218, 98, true, false)).setAnchor(20);
		display.add(contentInput);
		// Focus goes to the content field when a target name is already known.
		if (nameInput.text.equals("")) {
			display.select(0);
		} else {
			display.select(1);
		}
	}

	public final void paintChat(Graphics graphics) {
		game.dialog.drawBackground(graphics, false);
		game.dialog.drawLevelIndicators(graphics, 2, 1, true);
		drawScrollbar(graphics);
		paintMessages(graphics, 21, 24, 197, 256);
		display.drawAll(graphics);
	}

	public final void drawScrollbar(Graphics graphics) {
		graphics.setColor(0);
		graphics.drawRect(223, 14, 5, 276);
		// When every line fits, only the light track is drawn; otherwise a dark track is drawn
		// with the light thumb on top of it.
		if (messageCount <= visibleLines) {
			graphics.setColor(9094328);
			graphics.fillRect(224, 15, 3, 274);
		} else {
			graphics.setColor(1600379);
			graphics.fillRect(224, 15, 3, 274);
			graphics.setColor(9094328);
			graphics.fillRect(224, thumbTop + 1, 3, thumbHeight - 4);
		}
	}

	// Each stored line starts with a one-digit channel index that selects its colour
	public final void paintMessages(Graphics graphics, int x, int y, int width,
			int height) {
		// Here this is a row count, not a pixel height: rows are drawn 18 px apart.
		int rowHeight = height / 18;
		graphics.setClip(x, y, width, height);
		int row = 0;
		int end = Math.min(scrollOffset + rowHeight, messages.size());
		for (int index = scrollOffset; index < end; index++) {
			graphics.setColor(channelColors[Integer
					.parseInt(((String) messages.elementAt(index)).substring(0, 1))]);
			graphics.drawString(((String) messages.elementAt(index)).substring(1),
					x, y + row * 18, 0);
			row++;
		}
		graphics.setClip(0, 0, GameConfig.screenWidth,
				GameConfig.screenHeight);
	}

	public final void openHistoryPanel() {
		display.clear();
		ScrollMenu menu;
		(menu = game.dialog.newOptionList(new String[] { "" }, null, 0, GameConfig.screenHeight,
				36, true)).enabled = false;
		display.add(menu);
		display.select(0);
		// Opening the history jumps to the newest lines when there are more than fit.
		if (messageCount > visibleLines) {
			scrollOffset = messages.size() - visibleLines;
			thumbTop = 291 - thumbHeight;
			atBottom = true;
		}
	}

	/**
	 * startChat matches these labels by exact string, so the two must change together.
	 */
	public final String[] channelList() {
		Vector vector = new Vector();
		if (!localChatDisabled) {
			vector.addElement("本地聊天");
		}
		vector.addElement("世界聊天");
		if (!game.mainScreen.player.guildName.equals("")) {
			vector.addElement("公会聊天");
		}
		if (game.mainScreen.player.teamMembers.size() != 0) {
			vector.addElement("组队聊天");
		}
		vector.addElement("私聊");
		String[] names = new String[vector.size()];
		for (int index = 0; index < names.length; index++) {
			names[index] = (String) vector.elementAt(index);
		}
		return names;
	}

	public final void resetKey() {
		// Reset after each update so a key press is handled only once.
		key = -100;
	}

	public final void update() {
		if (!game.stateChanged) {
			return;
		}
		switch (game.stateCode) {
		case 40:
			// When hasHero is set, select or the right soft key removes the selected widget
			// instead of scrolling.
			if (display.hasHero) {
				if (game.isSelectKey(key) || game.isRightSoftKey(key)) {
					display.removeAt(display.selectedIndex);
				}
			} else {
				handleListInput();
			}
			break;
		case 41:
			handleInputScreen();
			break;
		}
		resetKey();
	}

	public final void handleInputScreen() {
		TextInputItem nameEdit = (TextInputItem) display.get(0);
		TextInputItem textEdit = (TextInputItem) display.get(1);
		// Up and down move focus between the name field and the content field. Key -5 opens the
		// editor of the focused text field.
		if (game.isUpKey(key) || game.isDownKey(key)) {
			display.moveSelection(game.isUpKey(key) ? -1
					: 1);
		} else if (key == -5) {
			AnchoredWidget widget;
			if ((widget = display.current()).getType() == 4) {
				TextInputItem input = (TextInputItem) widget;
				game.setState(4);
				input.openEditor(0);
			}
		} else if (game.isRightSoftKey(key)) {
			// Sends only when both fields are filled and the target is not the player. Either way
			// the screen returns to the history view.
			if (!textEdit.getText().equals("")
					&& !nameEdit.getText().equals("")
					&& !nameEdit.getText().equals(
							game.mainScreen.player.name)) {
				// Held until the server echo "SYSTEM1" arrives in onMessage, which then writes it
				// into the history.
				pendingText = textEdit.getText();
				game.sendString(
						305,
						GameUtils
								.normalizeKey(nameEdit.getText())
								+ textEdit.getText());
			}
			game.setStateCode(40);
		} else if (game.isLeftSoftKey(key)) {
			game.setStateCode(40);
		}
	}

	public final void handleListInput() {
		ScrollMenu menu;
		if (!(menu = (ScrollMenu) display.get(0)).enabled) {
			// When the menu is disabled, up and down scroll the history. When it is enabled, they
			// move the menu selection.
			if (game.isUpKey(key)) {
				scrollOffset = Math.max(scrollOffset - 1, 0);
				if (scrollOffset == 0) {
					thumbTop = 14;
					thumbRemainder = 277 - thumbHeight;
				} else {
					// 277 - thumbHeight - thumbRemainder is the space above the thumb, spread over
					// the lines still to scroll. For example, thumbTop 100, height 77 and
					// remainder 113 give 87/10 = 8, so thumbTop becomes 92 and the remainder 121.
					thumbTop = Math.max(14, thumbTop
							- (277 - thumbHeight - thumbRemainder)
							/ scrollOffset);
					thumbRemainder = 290 - thumbTop
							- thumbHeight;
				}
				if (scrollOffset < messages.size() - visibleLines) {
					atBottom = false;
				}
			} else if (game.isDownKey(key)) {
				if (messages.size() > visibleLines) {
					scrollOffset = Math.min(scrollOffset + 1,
							messages.size() - visibleLines);
				}
				if (scrollOffset == messages.size() - visibleLines) {
					atBottom = true;
				}
				// This is zero when the view reaches the end (count - offset = 14), so it is
				// checked before it is used as a divisor.
				if (messageCount - scrollOffset - visibleLines == 0) {
					thumbTop = 291 - thumbHeight;
					thumbRemainder = 0;
				} else {
					// The space below the thumb is spread over the lines left. With 40 px and 5
					// lines the thumb moves 8 px, capped one pixel above the bottom position.
					thumbTop = Math
							.min(291
									- thumbHeight
									- 1,
									thumbTop
											+ thumbRemainder
											/ (messageCount - scrollOffset - visibleLines));
					thumbRemainder = 290 - thumbTop
							- thumbHeight;
				}
			} else if (game.isRightSoftKey(key)) {
				menu.setItems(channelList());
				menu.setVisibleRows(channelList().length);
				menu.enabled = true;
				display.select(0);
			} else if (game.isLeftSoftKey(key) || key == 51) {
				if (localChatDisabled) {
					game.fightScreen.restartBattle();
				} else {
					game.cityScene.returnToCity();
				}
			}
		} else if (game.isUpKey(key) || game.isDownKey(key)) {
			menu.moveSelection(game.isUpKey(key) ? -1 : 1);
		} else if (game.isRightSoftKey(key) || game.isSelectKey(key)) {
			menu.enabled = false;
			startChat(menu);
		} else if (game.isLeftSoftKey(key)) {
			menu.enabled = false;
		}
	}

	// Uses up one item of the given type; tells the server when the stack runs out
	public final boolean consumeNotice(int itemType) {
		ItemTemplate[] items = game.mainScreen.player.bagItems;
		for (int index = 0; index < items.length; index++) {
			if (items[index].type == itemType) {
				// Only the first entry of that type is decremented. The method returns false when
				// the bag has no such entry.
				items[index].stackSize--;
				game.mainScreen.player.bagItems = items;
				if (items[index].stackSize == 0) {
					game.sendString(321, "2");
				}
				return true;
			}
		}
		return false;
	}

	public final void startChat(ScrollMenu menu) {
		if (menu.text.equals("私聊")) {
			game.setStateCode(41);
			return;
		}
		// These channel numbers passed to ActionItem are numbered differently from channelIndex.
		int channel = 0;
		if (menu.text.equals("世界聊天")) {
			// World chat is checked for the cooldown before an item is used, so a refused message
			// consumes nothing.
			if (inCooldown) {
				game.dialog.showMessage("发言间隔15秒",
						true);
				return;
			}
			if (!consumeNotice(29)) {
				game.dialog.showMessage("缺少号角",
						true);
				return;
			}
			channel = 0;
		} else if (menu.text.equals("本地聊天")) {
			channel = 1;
		} else if (menu.text.equals("公会聊天")) {
			channel = 2;
		} else if (menu.text.equals("组队聊天")) {
			channel = 3;
		}
		ActionItem action = new ActionItem(game, "内容", "", 30,
				true, channel);
		game.setState(4);
		action.openDialog(0);
	}

	public final void setKey(int key) {
		this.key = key;
	}

	public final void tick() {
		// In state 2 the widgets are built before the key is handled in the same tick.
		if (game.state == 2) {
			onShow();
		}
		update();
		updateCooldown();
	}

	public final void drawRoundedBox(Graphics g, int x, int y, int width,
			int height, int[] colors, boolean fill, boolean useFillRect) {
		// Draws one ring per colour, each inset by one more pixel. The last colour is filled with
		// a smaller corner arc when fill is set.
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			if (i == colors.length - 1) {
				if (fill) {
					g.fillRoundRect(x + i, y + i,
							width - i * 2 + 1,
							height - i * 2 + 1, 3, 3);
				} else {
					g.drawRoundRect(x + i, y + i,
							width - i * 2, height - i
									* 2, 3, 3);
				}
			} else {
				g.drawRoundRect(x + i, y + i, width - i * 2,
						height - i * 2, 7, 7);
			}
		}
	}
	
	// World chat may be used at most once every 15 seconds
	public final void updateCooldown() {
		// If cooldownStart is 0, the elapsed time is the whole clock value, so inCooldown stays
		// false until a recent start time is stored.
		long delta = (System.currentTimeMillis() - cooldownStart) / 1000L;
		if (delta >= 15L) {
			inCooldown = false;
			cooldownStart = 0L;
		} else {
			inCooldown = true;
		}
	}
}
