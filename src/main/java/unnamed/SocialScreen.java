/*
 * Drives a social screen through four canvas state codes: 10 is a menu, 11 a level-and-choice
 * search form, 12 a name entry used to look up or invite a player, and 13 a paged roster. onShow
 * lays out the widgets for a state and sets the canvas stateChanged flag; update and paint act
 * only once that flag is set. Key handlers send requests through the canvas and show a connecting
 * notice. handlePacket turns the replies into searchResults, messages or a state change, and
 * setupRoster shows the stored rows when state 13 is laid out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SocialScreen extends BaseScreen {
	private GameCanvas game2;
	private WidgetList components;
	/**
	 * Rows come from 141/142 replies as [name, level label], or from a 143 reply as a single
	 * [name, level label, officialAd line] row.
	 */
	private String searchResults[][];
	private String officialAd[];
	private int pageIndex = 0;
	/**
	 * pageIndex is zero-based and is sent as the page to fetch; pageCount comes only from a 141
	 * reply.
	 */
	private int pageCount = 0;
	// set when the last page request went backwards, so an empty answer can undo it
	private boolean pagedBack = false;
	private PlayerData playerData;

	private String menu[] = new String[] { "密  聊", "加为好友", "角色信息",
			"组队邀请", "邀请入会" };
	/**
	 * With 0, a confirmed name in state 12 sends a 144 lookup; with 1, it sends a 211 invite after
	 * the team checks; any other value does nothing.
	 */
	public byte menuIndex = 0;

	public SocialScreen(GameCanvas canvas) {
		this.game2 = canvas;
		this.components = canvas.assets;
		this.officialAd = ResourceLoader.getInstance().readLines(
				"/dom/offical.txt");
		this.playerData = canvas.mainScreen.player;
	}

	public final void onShow() {
		if (this.game2.currentScreen == this && !this.game2.stateChanged) {
			this.game2.stateChanged = true;
			switch (this.game2.stateCode) {
			// The initial selection is component 2, which matches explanations[1], because
			// handleMenuInput shows the line at selectedIndex - 1.
			case 10: {
				this.game2.dialog.loadLayout(this.game2.stateCode);
				AnimatedSprite sprite;
				(sprite = (AnimatedSprite) this.components.get(2))
						.setFrames(new javax.microedition.lcdui.Image[]{this.game2.dialog.selectorImages[1], this.game2.dialog.selectorImages[0]});
				(sprite = (AnimatedSprite) this.components.get(3))
						.setFrames(new javax.microedition.lcdui.Image[]{this.game2.dialog.selectorImages[1], this.game2.dialog.selectorImages[0]});

				((Label) this.components.get(0)).frameHeight = 250;
				((TypewriterText) this.components.get(4)).setWidth(
						GameConfig.screenWidth - 50);
				this.components.get(1).enabled = false;
				String[] explanations = ResourceLoader.getInstance().readLines(
						"/dom/explain.txt");
				this.game2.dialog.setTextAt(4, explanations[1]);
				this.components.select(2);
				break;
			}
			case 11:
				this.setupSearch();
				break;
			case 12: {
				this.game2.dialog.loadLayout(this.game2.stateCode);
				this.components.get(0).setPosition(-16, 125);
				AnimatedSprite sprite = (AnimatedSprite) this.components.get(1);
				sprite.setFrames(this.game2.dialog.pullHandleImages);
				sprite.colors[0] = 7557705;
				sprite.colors[1] = 10035712;
				break;
			}
			case 13:
				this.setupRoster();
			}

		}
	}

	public final void update() {
		if (this.game2.stateChanged) {
			switch (this.game2.stateCode) {
			case 10:
				this.handleMenuInput();
				break;
			case 11:
				this.handleSearchInput();
				break;
			case 12:
				this.handleTeamInput();
				break;
			case 13:
				this.handlePageInput();
			}

		}
	}

	/**
	 * The payload starts after the 6-character prefix. If the first field is the player's own
	 * caption, autoMode is set; otherwise the stripped name and all fields go to inventoryScreen.
	 */
	public final void handleFriendQuery(String message) {
		String[] fields = UiBuilder.splitString(
				message.substring(6), '|');
		// fields[0] is compared raw with playerTag, but it is stored with its suffix stripped when
		// it names someone else.
		if (this.playerData.playerTag.equals(fields[0])) {
			this.game2.inventoryScreen.isBagView = true;
		} else {
			this.game2.inventoryScreen.selectedPlayer = GameUtils
					.stripSuffix(fields[0]);
			this.game2.inventoryScreen.playerStats = fields;
			this.game2.inventoryScreen.isBagView = false;
		}

		this.game2.setStateCode(19);
	}

	public final void handlePacket(Packet packet) {
		try {
			// Bodies carry a 6-character prefix with the status flag at index 6; a body too short
			// for these reads throws, is caught below, and the reply is dropped.
			String response = new String(packet.body, "UTF-8");
			String text;
			switch (packet.type) {
			case 141:
			case 142:
				if (response.charAt(6) == '0') {
					this.game2.dialog.showMessage("没有找到符合条件的结果", true);
					// Only a 141 request moved pageIndex, so only it is undone: a failed backward
					// step adds one back and a failed forward step subtracts one.
					if (packet.type == 141) {
						this.pageIndex = this.pagedBack ? this.pageIndex + 1
								: this.pageIndex - 1;
					}
				} else {
					String[] fields = UiBuilder
							.splitString(response.substring(6), '|');
					if (packet.type == 141) {
						// Eight names per page plus one, so a total of 17 gives 3 pages; a 142
						// search leaves pageCount as it was.
						this.pageCount = UiBuilder.parseIntSafe(fields[0]) / 8 + 1;
					}

					Vector rows = new Vector();

					// entries come in groups of three; skip duplicate names
					for (int field = 1; field < fields.length; field += 3) {
						boolean found = false;

						for (int row = 0; row < rows.size(); ++row) {
							String[] existing = (String[]) rows.elementAt(row);
							if (existing[0].equals(GameUtils
									.stripSuffix(fields[field]))) {
								found = true;
								break;
							}
						}

						if (!found) {
							rows.addElement(new String[] {
									GameUtils.stripSuffix(fields[field]),
									fields[field + 1] + "级" });
						}
					}

					this.searchResults = new String[rows.size()][2];

					for (int row = 0; row < rows.size(); ++row) {
						this.searchResults[row] = (String[]) rows.elementAt(row);
					}

					// State 13 is where onShow calls setupRoster to display these rows.
					this.game2.setStateCode(13);
				}
				break;
			case 143:
				if (response.charAt(6) == '0') {
					this.game2.dialog.showMessage("没有找到符合条件的结果", true);
				} else {
					String[] fields = UiBuilder
							.splitString(response.substring(6), '|');
					this.searchResults = new String[1][3];
					// The single row joins the name typed in component 1, the returned level and
					// the officialAd line picked by the returned index, and a 144 request for that
					// player follows at once.
					this.searchResults[0][0] = this.components.get(1).text;
					this.searchResults[0][1] = fields[0] + "级";
					this.searchResults[0][2] = this.officialAd[UiBuilder
							.parseIntSafe(fields[1])];
					this.game2.sendString(144,
							GameUtils.normalizeKey(this.searchResults[0][0]));
				}
				break;
			case 211:
				this.game2.dialog.resetSelection(1);
				break;
			case 312:
				text = "";
				AnchoredWidget target = (ScrollMenu) this.components
						.get(1);
				// A '1' at index 6 means success, and the name is added to the local friends list;
				// otherwise index 7 picks the failure message, and an unknown code shows an empty
				// one.
				if (response.charAt(6) == '1') {
					this.playerData.friends.addElement(target.text);
					text = "加" + target.text + "为好友";
				} else if (response.charAt(7) == '1') {
					text = "无此玩家";
				} else if (response.charAt(7) == '2') {
					text = target.text + "已在好友列表中";
				} else if (response.charAt(7) == '3') {
					text = "已达到好友上限";
				}

				this.game2.dialog.showMessage(text, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void paint(Graphics graphics) {
		if (this.game2.stateChanged) {
			switch (this.game2.stateCode) {
			case 10:
				this.game2.dialog.drawBackground(graphics, false);
				this.components.drawAll(graphics);
				this.game2.dialog.drawLevelIndicators(graphics, 0, 1, false);
				this.game2.dialog.drawArrowsAnimated(graphics, 84, 112, true);
				break;
			case 11:
			case 12:
				this.game2.dialog.drawBackground(graphics, false);
				GameUtils.drawPanel(graphics, 23, 94, 195, 95);
				this.components.drawAll(graphics);
				this.game2.dialog.drawLevelIndicators(graphics, 0, 1, false);
				break;
			case 13:
				this.game2.dialog.drawBackground(graphics, false);
				this.components.drawAll(graphics);
				this.game2.dialog.drawLevelIndicators(graphics, 3, 1, false);
				// An arrow appears only where another page exists: left when pageIndex is above 0,
				// right while it is below pageCount - 1, each placed 38 pixels from the centre.
				if (this.pageIndex != 0) {
					graphics.drawImage(this.game2.dialog.sliderImages[0],
							GameConfig.screenWidth / 2 - 38,
							GameConfig.screenHeight - 10, 40);
				}

				if (this.pageIndex < this.pageCount - 1) {
					graphics.drawImage(this.game2.dialog.sliderImages[1],
							GameConfig.screenWidth / 2 + 38,
							GameConfig.screenHeight - 10, 36);
				}

				// The label is anchored HCENTER|TOP (17) and shows the page number counted from 1.
				graphics.setColor(16504196);
				graphics.drawString("第 " + (this.pageIndex + 1) + "/"
						+ this.pageCount + " 页",
						GameConfig.screenWidth / 2, GameConfig.screenHeight
								- 6 - 22, 17);
			}

		}
	}

	private void handleMenuInput() {
		// When the dialog's handleSelectKey returns anything but -1, it has taken the key and
		// nothing else runs this update.
		if (this.game2.dialog.handleSelectKey(2, this.key) != -1) {
			return;
		} else {
			// handleKeyPress runs first, so the selection has already moved when up or down
			// refreshes the explanation.
			this.game2.dialog.handleKeyPress(this.key);
			if (this.game2.isSelectKey(this.key)) {
				switch (this.components.selectedIndex) {
				case 1:
					this.game2.setStateCode(11);
					break;
				case 2:
					this.game2.setStateCode(12);
					this.menuIndex = 0;
					break;
				case 3:
					this.pageIndex = 0;
					this.game2.sendInt(141, this.pageIndex);
					this.game2.dialog.showConnecting();
				}
			} else if (this.game2.isUpKey(this.key)
					|| this.game2.isDownKey(this.key)) {
				String[] explanations = ResourceLoader.getInstance().readLines(
						"/dom/explain.txt");
				this.game2.dialog.setTextAt(4,
						explanations[this.components.selectedIndex - 1]);
			} else if (this.key == -7) {
				this.game2.cityScene.returnToCity();
			}

			this.clearKeyIf(this.components.current().getType() != 10);

		}
	}

	private void handlePageInput() {
		if (this.game2.dialog.handleSelectKey(1, this.key) == -1) {
			this.game2.dialog.handleKeyPress(this.key);
			ScrollMenu actionMenu = (ScrollMenu) this.components
					.get(1);
			// The back key closes the open action menu first; only a further press returns to the
			// menu state.
			if (this.key == -7) {
				if (actionMenu.enabled) {
					actionMenu.enabled = false;
				} else {
					this.game2.setStateCode(10);
				}
			}

			if (this.game2.isLeftKey(this.key)
					|| this.game2.isRightKey(this.key)) {
				if (this.game2.isLeftKey(this.key)) {
					if (this.pageIndex > 0) {
						--this.pageIndex;
						// pagedBack is recorded before sending, so handlePacket knows which way to
						// undo the step if the page comes back empty.
						this.pagedBack = true;
						this.game2.sendInt(141, this.pageIndex);
						this.game2.dialog.showConnecting();
					}
				} else if (this.pageIndex < this.pageCount - 1) {
					++this.pageIndex;
					this.pagedBack = false;
					this.game2.sendInt(141, this.pageIndex);
					this.game2.dialog.showConnecting();
				}
			} else if (this.game2.isSelectKey(this.key)) {
				ScrollMenu resultList = (ScrollMenu) this.components
						.get(0);
				if (resultList.getCount() > 0) {
					this.game2.dialog.showConnecting();
					this.game2.sendString(144,
							GameUtils.normalizeKey(resultList.text));
				}
			}

			this.clearKeyIf(this.components.current().getType() != 10);

		}
	}

	private void handleSearchInput() {
		if (this.game2.dialog.handleSelectKey(1, this.key) == -1) {
			this.game2.dialog.handleKeyPress(this.key);
			if (this.game2.isSelectKey(this.key)) {
				if (this.components.selectedIndex == 4) {
					int level = UiBuilder
							.parseIntSafe(this.game2.dialog.getTextAt(1));
					int officialIndex = this.game2.dialog.getSelectedValue(2);
					this.game2.dialog.showConnecting();
					// The request text is level|choice|0, so a typed "25" with choice 2 sends
					// "25|2|0".
					this.game2.sendString(142, level + "|" + officialIndex + "|0");
				}
			} else if (this.key == -7) {
				this.game2.setStateCode(10);
			}

			this.clearKeyIf(this.components.current().getType() != 10);

		}
	}

	private void handleTeamInput() {
		if (this.game2.dialog.handleSelectKey(1, this.key) == -1) {
			this.game2.dialog.handleKeyPress(this.key);
			if (this.game2.isSelectKey(this.key)) {
				// Acts only when the current component is of type 0; an empty name shows error 1
				// and sends nothing.
				if (this.components.current().getType() == 0) {
					String name;
					if ((name = this.components.get(0).text).length() == 0) {
						this.game2.dialog.showError(1);
					} else if (this.menuIndex == 1) {
						if (TeamScreen.containsMember(this.playerData.teamMembers, name)) {
							this.game2.dialog.showMessage(name + "已经在队伍中了", true);
						} else if (this.playerData.teamMembers.size() >= 2) {
							this.game2.dialog.showMessage("队伍已满", true);
						} else {
							this.game2.sendString(211,
									GameUtils.normalizeKey(name));
							this.game2.dialog.showConnecting();
						}
					} else if (this.menuIndex == 0) {
						this.game2.dialog.showConnecting();
						this.game2.sendString(144,
								GameUtils.normalizeKey(name));
					}
				}
			} else if (this.key == -7) {
				this.game2.setStateCode(this.game2.prevStateCode);
			}

			this.clearKeyIf(this.components.current().getType() != 10);

		}
	}

	private void setupSearch() {
		this.game2.dialog.loadLayout(this.game2.stateCode);
		// The form starts at level 1, offers the officialAd lines as choices, and limits the level
		// field to three characters.
		this.game2.dialog.setTextAt(1, "1");
		this.game2.dialog.setItemsAt(2, this.officialAd);
		TextInputField levelField;
		(levelField = (TextInputField) this.components.get(1)).maxLength = 3;
	}

	private void setupRoster() {
		this.game2.dialog.loadLayout(this.game2.stateCode);
		// searchResults must already hold rows from a 141 or 142 reply; the grid uses columns at
		// offsets 30 and 130 with seven visible rows, and component 1 shows the menu actions.
		this.game2.dialog.setGridAt(0, this.searchResults);
		ScrollMenu list;
		(list = (ScrollMenu) this.components.get(0))
				.setColumnOffsets(new int[] { 30, 130 });
		list.title = new String[] { "昵称", "级别" };
		list.setVisibleRows(7);
		(list = (ScrollMenu) this.components.get(1))
				.setItems(this.menu);
	}
}
