/*
 * Screen that shows player rankings (state 60), a battlefield view (state 61) and guild details
 * (state 62), chosen by the canvas state code. onShow builds the widgets once per state entry,
 * update turns the pending key into actions, and paint draws the current state. Key actions send
 * requests through game.sendString, and the replies come back through handlePacket, which splits
 * '|'-separated fields into entries or guildInfo. The handlers fetch widgets by position, so the
 * build order of title or tab bar at 0, list at 1 and option list at 2 must be kept.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RankingPanel
  extends BaseScreen
{
  /**
   * Index of the selected ranking tab. Left and right keys cycle it through 0 to 2, and it picks
   * the request code, column titles and row layout.
   */
  private byte currentTab = 0;
  private boolean messagePending;
  private String pendingMessage;
  /**
   * Flat field list from the last ranking reply. Row n of the list is built from elements 2n and
   * 2n+1, so key handlers look up names by doubling the selected row.
   */
  private Vector entries = new Vector();
  /**
   * Picks the battlefield title in buildBattlefield and starts at 0.
   */
  private int battlefieldIndex;
  private String[] battlefieldNames;
  /**
   * Set by buildRankings so that the "connecting" dialog is shown once per rebuild, then cleared.
   */
  public boolean resetPending;
  /**
   * Slot 0 holds the guild name, set before the request. Slots 1 to 4 come from the reply fields,
   * and slot 6 holds the leader's name. paintGuildInfo never draws slot 5.
   */
  public String[] guildInfo;
  /**
   * Five colors passed to GameUtils.drawFrame for the outer frame of the rankings and guild
   * screens.
   */
  public int[] frameColors;
  
  public RankingPanel(GameCanvas paramGameCanvas)
  {
    String[] menuOptions = {"查看信息", "加为好友", "公会邀请", "公会信息", "加入公会", "进入" };
    this.battlefieldNames = new String[] { "战场1", "战场2", "战场3" };
    this.guildInfo = new String[7];
    this.frameColors = new int[] { 8202246, 11757853, 15963186, 16166734, 16504453 };
    this.game = paramGameCanvas;
    // Widgets live in the canvas's shared assets container, so every build method clears it before
    // adding its own.
    this.display = this.game.assets;
  }
  
  public final void resetKey()
  {
    // Marks that no key is waiting. update calls this after each dispatch so that a press is acted
    // on only once.
    this.key = -100;
  }
  
  public final void setKey(int paramInt)
  {
    this.key = paramInt;
  }
  
  /**
   * Decodes the body as UTF-8 and routes it by packet type. Every branch drops the first six
   * characters. Any exception, such as a body too short for substring, is caught and printed, so a
   * malformed reply only aborts that one parse.
   */
  public final void handlePacket(Packet paramPacket)
  {
    try
    {
      String str = new String(paramPacket.body, "UTF-8");
      switch (paramPacket.type)
      {
      case 291: 
        // A reply with nothing after the six-character prefix, such as exactly "abcdef", only
        // resets the dialog selection and leaves the previous entries in place.
        if (str.length() > 6) {
          parseRanking(str.substring(6));
        } else {
          this.game.dialog.resetSelection(1);
        }
        break;
      case 162: 
        handleJoinResult(str.substring(6));
        break;
      case 174: 
        parseGuildInfo(str.substring(6));
        break;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * An exact "1" means success and sets guildRank to 1, which handleMenuAction treats as an
   * application in progress. Otherwise only the text after the first character matters: "x1" shows
   * the in-progress message and "x2" the already-in-a-guild message. Any other reply shows
   * nothing.
   */
  public final void handleJoinResult(String paramString)
  {
    if (paramString.equals("1"))
    {
      showMessage("申请成功");
      this.game.mainScreen.player.guildRank = 1;
    }
    else if (paramString.length() > 1)
    {
      if (paramString.substring(1).equals("1")) {
        showMessage("正在申请公会");
      } else if (paramString.substring(1).equals("2")) {
        showMessage("已有公会");
      }
    }
  }
  
  // The first six characters are the leader's name, followed by '|'-separated guild fields
  public final void parseGuildInfo(String paramString)
  {
    this.guildInfo[6] = paramString.substring(0, 6);
    // Skips the separator at index 6 that follows the leader's name.
    String str1 = paramString.substring(7);
    String str2 = null;
    int i = 1;
    // Each pass consumes one field up to the next '|'. Two '|' in a row store an empty string, and
    // any text after the last '|' is ignored. For example "100|3|12|30|" fills slots 1 to 4 with
    // "100", "3", "12" and "30".
    while (str1.indexOf("|") != -1) {
      if (str1.indexOf("|") != 0)
      {
        int i2 = str1.indexOf("|");
        str2 = str1.substring(0, i2);
        this.guildInfo[i] = str2;
        str1 = str1.substring(i2 + 1);
        i++;
      }
      else
      {
        this.guildInfo[i] = "";
        str1 = str1.substring(1);
        i++;
      }
    }
    this.game.dialog.resetSelection(0);
    // Moves to state 62 so that onShow builds the guild screen and paint draws the parsed values.
    this.game.setStateCode(62);
  }
  
  /**
   * Splits the reply the same way as parseGuildInfo, then pairs the fields into rows. "A|5|B|3|"
   * gives entries [A, 5, B, 3] and rows {A, 5} and {B, 3}. An odd final field is dropped by the
   * division by 2.
   */
  public final void parseRanking(String paramString)
  {
    this.entries.removeAllElements();
    int i = 0;
    while (paramString.indexOf("|") != -1) {
      if (paramString.indexOf("|") != 0)
      {
        i = paramString.indexOf("|");
        String str = paramString.substring(0, i);
        this.entries.addElement(str);
        paramString = paramString.substring(i + 1);
      }
      else
      {
        this.entries.addElement("");
        paramString = paramString.substring(1);
      }
    }
    // Index 1 is the list that buildRankings added second.
    ScrollMenu localScrollMenu = (ScrollMenu)this.display.get(1);
    String[][] arrayOfString;
    switch (this.currentTab)
    {
    case 0: 
    case 1: 
      arrayOfString = new String[this.entries.size() / 2][2];
      for (int n = 0; n < this.entries.size() / 2; n++)
      {
        arrayOfString[n][0] = GameUtils.stripSuffix((String)this.entries.elementAt(2 * n));
        arrayOfString[n][1] = ((String)this.entries.elementAt(2 * n + 1));
      }
      localScrollMenu.setRows(arrayOfString);
      break;
    case 2: 
      arrayOfString = new String[this.entries.size() / 2][2];
      // On tab 2 each row's first column is a fixed category label, row i takes the i-th label,
      // and the pair's first field is shown as the name.
      String[] arrayOfString2 = {"杀人最快", "称号最多", "死亡最多", "杀敌最多", "金钱最多", "消费最多", "成就最多" };
      for (int i1 = 0; i1 < this.entries.size() / 2; i1++)
      {
        arrayOfString[i1][0] = arrayOfString2[i1];
        arrayOfString[i1][1] = GameUtils.stripSuffix((String)this.entries.elementAt(2 * i1));
      }
      localScrollMenu.setRows(arrayOfString);
    }
    // Reapplies the column offsets for the current tab after replacing the rows.
    localScrollMenu.setColumnOffsets(getColumnOffsets(this.currentTab));
    this.game.dialog.resetSelection(1);
  }
  
  public final void paint(Graphics paramGraphics)
  {
    switch (this.game.stateCode)
    {
    case 60: 
      paintRankings(paramGraphics);
      break;
    case 61: 
      paintBattlefield(paramGraphics);
      break;
    case 62: 
      paintGuildInfo(paramGraphics);
      break;
    }
  }
  
  public final void paintGuildInfo(Graphics paramGraphics)
  {
    this.game.dialog.drawBackground(paramGraphics, false);
    // Anchor 40 is BOTTOM|RIGHT, so the image's bottom-right corner sits at the screen corner.
    paramGraphics.drawImage(this.game.dialog.backgroundImages[4], GameConfig.screenWidth, GameConfig.screenHeight, 40);
    GameUtils.drawFrame(paramGraphics, 12, 37, 217, 254, this.frameColors, true, true);
    drawFrame(paramGraphics, 19, 61, 202, 202);
    this.game.dialog.drawLevelIndicators(paramGraphics, 0, 1, false);
    paramGraphics.drawImage(this.game.dialog.headerImages[1], 91, 69, 0);
    paramGraphics.drawImage(this.game.dialog.headerImages[1], 91, 108, 0);
    paramGraphics.drawImage(this.game.dialog.headerImages[1], 91, 140, 0);
    paramGraphics.drawImage(this.game.dialog.headerImages[1], 91, 172, 0);
    paramGraphics.drawImage(this.game.dialog.headerImages[1], 91, 207, 0);
    paramGraphics.setColor(10035712);
    paramGraphics.drawString("公会名称", 25, 74, 20);
    paramGraphics.drawString("会长昵称", 25, 113, 20);
    paramGraphics.drawString("公会积分", 25, 145, 20);
    paramGraphics.drawString("公会等级", 25, 176, 20);
    paramGraphics.drawString("公会人数", 25, 211, 20);
    // Values are centered at x 154 (anchor 17 is TOP|HCENTER). The leader name goes through
    // stripSuffix, and the member line reads "slot 3 / slot 4", for example "12/30".
    paramGraphics.drawString(this.guildInfo[0], 154, 74, 17);
    paramGraphics.drawString(GameUtils.stripSuffix(this.guildInfo[6]), 154, 113, 17);
    paramGraphics.drawString(this.guildInfo[1], 154, 145, 17);
    paramGraphics.drawString(this.guildInfo[2], 154, 176, 17);
    paramGraphics.drawString(this.guildInfo[3] + "/" + this.guildInfo[4], 154, 211, 17);
    this.display.drawAll(paramGraphics);
  }
  
  public final void paintRankings(Graphics paramGraphics)
  {
    this.game.dialog.drawBackground(paramGraphics, false);
    GameUtils.drawFrame(paramGraphics, 10, 33, 220, 247, this.frameColors, true, true);
    GameUtils.drawPanel(paramGraphics, 27, 180, 185, 72);
    // Tab index 3 selects indicator set 2. Every other tab uses set 0.
    if (this.currentTab == 3)
    {
      this.game.dialog.drawLevelIndicators(paramGraphics, 2, 1, false);
    }
    else
    {
      this.game.dialog.drawLevelIndicators(paramGraphics, 0, 1, false);
    }
    paramGraphics.setColor(11757097);
    paramGraphics.drawString("按左键进入战场查看", 47, 195, 0);
    paramGraphics.drawString("战场排行信息", 47, 220, 0);
    this.display.drawAll(paramGraphics);
    // A message queued by showMessage appears only here, once, and is then cleared. A message
    // queued while in state 61 or 62 waits until the rankings screen is painted.
    if (this.messagePending)
    {
      this.game.dialog.showMessage(this.pendingMessage, true);
      this.messagePending = false;
    }
  }
  
  // The message is shown on the next paint
  public final void showMessage(String paramString)
  {
    this.pendingMessage = paramString;
    this.messagePending = true;
  }
  
  public final void paintBattlefield(Graphics paramGraphics)
  {
    this.game.dialog.drawBackground(paramGraphics, true);
    this.display.drawAll(paramGraphics);
  }
  
  /**
   * Runs only while this panel is current and the canvas has not yet marked the state as handled.
   * Setting stateChanged makes the build happen once per state entry, and it also lets update
   * start handling keys.
   */
  public final void onShow()
  {
    if ((this.game.currentScreen != this) || (this.game.stateChanged)) {
      return;
    }
    this.game.stateChanged = true;
    switch (this.game.stateCode)
    {
    case 60: 
      buildRankings();
      break;
    case 61: 
      buildBattlefield();
      break;
    case 62: 
      buildGuildInfo();
      break;
    }
  }
  
  /**
   * Only the title is a widget here. paintGuildInfo draws the guild values directly.
   */
  public final void buildGuildInfo()
  {
    this.display.clear();
    Label localLabel = this.game.dialog.newLabel("公会信息", GameConfig.screenWidth >> 1, 13, 17, 0);
    localLabel.frameHeight = 0;
    this.display.add(localLabel);
  }
  
  public final void buildBattlefield()
  {
    this.display.clear();
    Label localLabel = this.game.dialog.newLabel(this.battlefieldNames[this.battlefieldIndex], GameConfig.screenWidth >> 1, 13, 17, 0);
    ScrollMenu localScrollMenu = new ScrollMenu(this.game.dialog.selectorImages, new String[] { "排名", "昵称", "积分" }, new String[0][], new int[] { 2, 3, 1 });
    localScrollMenu.setPosition(GameConfig.screenWidth >> 1, 42);
    localScrollMenu.setAnchor(17);
    localScrollMenu.setVisibleRows(5);
    // The option list starts empty and disabled. The right soft key enables it and moves focus to
    // index 2.
    AnchoredWidget localAnchoredWidget = this.game.dialog.newOptionList(getEmptyRows(0), "", 0, GameConfig.screenHeight, 36, true);
    ((ScrollMenu)localAnchoredWidget).setVisibleRows(getEmptyRows(0).length);
    localAnchoredWidget.enabled = false;
    this.display.add(localLabel);
    this.display.add(localScrollMenu);
    this.display.add(localAnchoredWidget);
    // Gives focus to the ranking list at index 1, which the key handlers check first.
    this.display.select(1);
  }
  
  public final void buildRankings()
  {
    this.display.clear();
    if (this.currentTab != 5) {
      this.resetPending = true;
    }
    String[] arrayOfString = new String[3];
    arrayOfString[0] = "玩家击杀";
    arrayOfString[1] = "被击杀";
    arrayOfString[2] = "奇门";
    TabBar localTabBar = this.game.dialog.newTabBar(arrayOfString, 17, 10, 0);
    localTabBar.selected = this.currentTab;
    localTabBar.badgeHeight = 0;
    ScrollMenu localScrollMenu;
    // A tab index of 5 shows a three-row battlefield chooser instead of the ranking table and
    // skips the connecting dialog.
    if (this.currentTab == 5)
    {
      localScrollMenu = this.game.dialog.newOptionList(new String[] { "战场1", "战场2", "战场3" }, "", GameConfig.screenWidth >> 1, 47, 17, false);
      localScrollMenu.visible3 = false;
      localScrollMenu.setVisibleRows(3);
    }
    else
    {
      localScrollMenu = new ScrollMenu(this.game.dialog.selectorImages, getColumnTitles(this.currentTab), new String[0][], getColumnOffsets(this.currentTab));
      localScrollMenu.setPosition(GameConfig.screenWidth >> 1, 37);
      localScrollMenu.setAnchor(17);
      localScrollMenu.setVisibleRows(8);
    }
    AnchoredWidget localAnchoredWidget = this.game.dialog.newOptionList(getEmptyRows(this.currentTab), "", 0, GameConfig.screenHeight, 36, true);
    ((ScrollMenu)localAnchoredWidget).setVisibleRows(getEmptyRows(this.currentTab).length);
    localAnchoredWidget.enabled = false;
    this.display.add(localTabBar);
    this.display.add(localScrollMenu);
    this.display.add(localAnchoredWidget);
    this.display.select(1);
    if ((this.currentTab != 5) && (this.resetPending))
    {
      this.game.dialog.showConnecting();
      this.resetPending = false;
    }
    // Request code sent with packet 291: tab 2 sends "5", and tabs 0 and 1 send their index plus 2
    // ("2" or "3"). The reply returns as type 291 and goes to parseRanking.
    if (this.currentTab == 2) {
      this.game.sendString(291, "5");
    } else {
      this.game.sendString(291, Integer.toString(this.currentTab + 2));
    }
  }
  
  /**
   * X offsets of the two columns. Tab 2 uses a first column that ends at 100 rather than 140. The
   * value is read from currentTab.
   */
  public final int[] getColumnOffsets(int paramInt)
  {
    switch (this.currentTab)
    {
    case 0: 
    case 1: 
      return new int[] { 30, 140 };
    case 2: 
      return new int[] { 30, 100 };
    }
    return new int[] { 30, 140 };
  }
  
  public final String[] getColumnTitles(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      return new String[] { "昵称", "杀人数" };
    case 1: 
      return new String[] { "昵称", "被杀数" };
    case 2: 
      return new String[] { "名称", "昵称" };
    }
    return new String[] { "" };
  }
  
  // Always yields an empty array
  public final String[] getEmptyRows(int paramInt)
  {
    Vector localVector = new Vector();
    String[] arrayOfString = new String[localVector.size()];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = ((String)localVector.elementAt(i));
    }
    return arrayOfString;
  }
  
  /**
   * Does nothing until onShow has built the current state, which keeps key handling from reaching
   * widgets that do not exist yet.
   */
  public final void update()
  {
    if (!this.game.stateChanged) {
      return;
    }
    switch (this.game.stateCode)
    {
    case 60: 
      handleRankingsKey();
      break;
    case 61: 
      handleBattlefieldKey();
      break;
    case 62: 
      handleGuildInfoKey();
      break;
    }
    resetKey();
  }
  
  public final void handleGuildInfoKey()
  {
    if (this.game.isLeftSoftKey(this.key))
    {
      // Requests code "6" with packet 291 and returns to the rankings state. The reply is parsed
      // for whatever tab is current.
      this.game.sendString(291, "6");
      this.game.setStateCode(60);
    }
  }
  
  public final void handleBattlefieldKey()
  {
    ScrollMenu localScrollMenu1 = (ScrollMenu)this.display.get(1);
    ScrollMenu localScrollMenu2 = (ScrollMenu)this.display.get(2);
    // With focus on the list, up and down move through rows, the right soft key opens the options
    // and the left soft key goes back to the rankings. With focus on the options, up and down move
    // through them, the right soft key runs the chosen action and the left soft key closes them.
    if (this.display.selectedIndex == 1)
    {
      if (this.game.isUpKey(this.key))
      {
        localScrollMenu1.moveSelection(-1);
        return;
      }
      if (this.game.isDownKey(this.key))
      {
        localScrollMenu1.moveSelection(1);
        return;
      }
      if (this.game.isRightSoftKey(this.key))
      {
        localScrollMenu2.enabled = true;
        this.display.select(2);
        return;
      }
      if (this.game.isLeftSoftKey(this.key)) {
        this.game.setStateCode(60);
      }
    }
    else if (this.display.selectedIndex == 2)
    {
      if ((this.game.isUpKey(this.key)) || (this.game.isDownKey(this.key)))
      {
        localScrollMenu2.moveSelection(this.game.isUpKey(this.key) ? -1 : 1);
        return;
      }
      if (this.game.isRightSoftKey(this.key))
      {
        handleMenuAction(localScrollMenu1, localScrollMenu2);
        return;
      }
      if (this.game.isLeftSoftKey(this.key))
      {
        localScrollMenu2.enabled = false;
        this.display.select(1);
      }
    }
  }
  
  /**
   * Ignores its argument and rebuilds from currentTab, which the caller has already updated.
   */
  public final void switchTab(int paramInt)
  {
    buildRankings();
  }
  
  public final void handleRankingsKey()
  {
    // When a popup is on top, select or the right soft key removes it and refocuses the list,
    // unless the popup's kind is 3.
    if (this.display.hasHero)
    {
      Object localObject = (OptionPopup)this.display.current();
      if (((OptionPopup)localObject).kind != 3) {
        if ((this.game.isSelectKey(this.key)) || (this.game.isRightSoftKey(this.key)))
        {
          this.display.removeAt(this.display.selectedIndex);
          this.display.select(1);
        }
      }
    }
    else
    {
      Object localObject = (TabBar)this.display.get(0);
      ScrollMenu localScrollMenu1 = (ScrollMenu)this.display.get(1);
      ScrollMenu localScrollMenu2 = (ScrollMenu)this.display.get(2);
      if (this.display.selectedIndex == 1)
      {
        if ((this.game.isLeftKey(this.key)) || (this.game.isRightKey(this.key)))
        {
          ((TabBar)localObject).moveSelection(this.game.isLeftKey(this.key) ? -1 : 1);
          // Wraps around: left from 0 goes to 2, and right from 2 goes to 0. For example, tab 1
          // plus right gives 2.
          this.currentTab = ((byte)(this.game.isLeftKey(this.key) ? this.currentTab == 0 ? 2 : this.currentTab - 1 : this.currentTab == 2 ? 0 : this.currentTab + 1));
          switchTab(this.currentTab);
          return;
        }
        if (this.game.isUpKey(this.key))
        {
          localScrollMenu1.moveSelection(-1);
          return;
        }
        if (this.game.isDownKey(this.key))
        {
          localScrollMenu1.moveSelection(1);
          return;
        }
        // Either of these two key codes opens the selected player's info, and only on tabs 0 and
        // 1, with the name taken from entries[2n].
        if ((this.key == 53) || (this.key == -5))
        {
          if ((this.currentTab <= 1) && (localScrollMenu1.getCount() > 0))
          {
            this.game.sendString(144, GameUtils.normalizeKey((String)this.entries.elementAt(2 * localScrollMenu1.getSelected())));
            this.game.dialog.showConnecting();
            // Resets to the first tab so that the next rankings build starts there.
            this.currentTab = 0;
            return;
          }
        }
        else if (this.game.isRightSoftKey(this.key)) {
          // On tab 2 the name is the second field of the pair (2n+1), because the first column
          // shows the category label.
          if (this.currentTab == 2)
          {
            if (localScrollMenu1.getCount() > 0)
            {
              this.game.sendString(144, GameUtils.normalizeKey((String)this.entries.elementAt(localScrollMenu1.getSelected() * 2 + 1)));
              this.game.dialog.showConnecting();
              this.currentTab = 0;
              return;
            }
          }
          else if (localScrollMenu1.getCount() > 0)
          {
            this.game.sendString(144, GameUtils.normalizeKey((String)this.entries.elementAt(2 * localScrollMenu1.getSelected())));
            this.game.dialog.showConnecting();
            this.currentTab = 0;
            return;
          }
        } else if (this.game.isLeftSoftKey(this.key))
        {
          // Leaving to the city resets the tab so that the next visit starts on the first tab.
          this.currentTab = 0;
          this.game.cityScene.returnToCity();
        }
      }
      else if (this.display.selectedIndex == 2)
      {
        if ((this.game.isUpKey(this.key)) || (this.game.isDownKey(this.key)))
        {
          localScrollMenu2.moveSelection(this.game.isUpKey(this.key) ? -1 : 1);
          return;
        }
        if (this.game.isRightSoftKey(this.key))
        {
          handleMenuAction(localScrollMenu1, localScrollMenu2);
          return;
        }
        if (this.game.isLeftSoftKey(this.key))
        {
          localScrollMenu2.enabled = false;
          this.display.select(1);
        }
      }
    }
  }
  
  /**
   * Chooses the action by the text of the selected option. The target is always the first field of
   * the selected row's pair, entries[2n].
   */
  public final void handleMenuAction(ScrollMenu paramScrollMenu1, ScrollMenu paramScrollMenu2)
  {
    Object localObject;
    if (paramScrollMenu2.text.equals("查看信息"))
    {
      if (paramScrollMenu1.getCount() > 0)
      {
        this.game.sendString(144, GameUtils.normalizeKey((String)this.entries.elementAt(2 * paramScrollMenu1.getSelected())));
        this.game.dialog.showConnecting();
        this.currentTab = 0;
      }
    }
    else if (paramScrollMenu2.text.equals("加为好友"))
    {
      // Sends the friend request only when the raw entry differs from the player's own name. The
      // options close either way.
      if (!this.game.mainScreen.player.name.equals((String)this.entries.elementAt(2 * paramScrollMenu1.getSelected()))) {
        this.game.sendString(312, (String)this.entries.elementAt(2 * paramScrollMenu1.getSelected()));
      }
      paramScrollMenu2.enabled = false;
      this.display.select(1);
    }
    else if (paramScrollMenu2.text.equals("公会邀请"))
    {
      this.game.sendString(168, (String)this.entries.elementAt(2 * paramScrollMenu1.getSelected()));
    }
    else if (paramScrollMenu2.text.equals("公会信息"))
    {
      // Stores the guild name in slot 0 before the request, because the type 174 reply fills only
      // the other slots.
      localObject = (String)this.entries.elementAt(2 * paramScrollMenu1.getSelected());
      this.guildInfo[0] = ((String)localObject);
      paramScrollMenu2.enabled = false;
      this.display.select(1);
      this.game.dialog.showConnecting();
      this.game.sendString(174, (String)localObject);
    }
    else if (paramScrollMenu2.text.equals("加入公会"))
    {
      // guildRank 0 sends a join request. Rank 1 means an application is already in progress and
      // rank 2 or above means already in a guild, and both of those only show a message.
      if (this.game.mainScreen.player.guildRank == 0)
      {
        this.game.sendString(162, (String)this.entries.elementAt(2 * paramScrollMenu1.getSelected()));
        paramScrollMenu2.enabled = false;
        this.display.select(1);
      }
      else if (this.game.mainScreen.player.guildRank == 1)
      {
        paramScrollMenu2.enabled = false;
        this.display.select(1);
        showMessage("正在申请公会");
      }
      else if (this.game.mainScreen.player.guildRank >= 2)
      {
        paramScrollMenu2.enabled = false;
        this.display.select(1);
        showMessage("已有公会");
      }
    }
  }
  
  /**
   * Draws two outlines in different colors, the second 2 pixels smaller, then fills the interior
   * inset by one pixel. The fill comes last, so it covers any part of the outlines it overlaps.
   */
  public final void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.setColor(16768946);
    paramGraphics.drawRoundRect(paramInt1, paramInt2, paramInt3, paramInt4, 3, 3);
    paramGraphics.setColor(16167505);
    paramGraphics.drawRoundRect(paramInt1, paramInt2, paramInt3 - 2, paramInt4 - 2, 3, 3);
    paramGraphics.setColor(16500608);
    paramGraphics.fillRoundRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2, paramInt4 - 2, 3, 3);
  }
}
