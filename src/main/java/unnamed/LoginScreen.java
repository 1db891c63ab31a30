/*
 * Runs everything a player sees before entering the city: splash logos, resource loading, the
 * music prompt, the title menu, server group choice, login and registration forms, the role list,
 * role creation, server notice pages and the loading checklist. The host sets game.stateCode.
 * onShow builds the page once per state change, update turns keys into actions for that state, and
 * paint draws it. handlePacket reacts to server replies by type and chains the next request:
 * version check, login or register, role selection, player data (11), task list (341), three
 * inventory replies (321), then item details (329) one by one until the city opens. itemCache
 * holds pipe-delimited item records keyed by item id and is persisted in SaveStore record 2.
 * Settings and account live in record 1, and the data version in record 3.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game, display and key members used throughout are not declared here, so they come from
 * BaseScreen.
 */
public final class LoginScreen extends BaseScreen {
   /**
    * Loaded from the last character of the saved profile and passed to game.connect. showLoginForm
    * and showRegisterForm force it to 2, and a login attempt recomputes it as serverGroup - 1.
    * showServerSelect also uses it as the list's starting offset.
    */
   public int serverId = 0; // 服务器线路id
   /**
    * 0 means the input passed validation. Any other value is handed to dialog.showError. The
    * values set here are 1 for an empty field, 2 for a bad account, 3 for a bad password, 5 for a
    * password mismatch, 8 for a bad role name and 9 for no role selected.
    */
   private int errorCode = 0; // 错误码
   /**
    * Kept without padding in memory. It goes through normalizeKey when saved or sent, and through
    * stripSuffix when read back, because loadProfile expects exactly six characters for it.
    */
   public String accountName = ""; // 账号
   public String password = ""; // 密码
   /**
    * loadNextResource increments this after every call. Starting at -1 makes the first call load
    * nothing and only move it to 0.
    */
   private byte loadStep = -1; // 读取步骤
   /**
    * Stays 0 until loading starts, and drawProgressBar draws nothing while it is 0.
    */
   private byte loadTotal = 0; // 读取总步数
   /**
    * -1 means there is nothing to report. The packet 7 reply sets it, and showLoginForm shows it
    * once, then resets it to -1.
    */
   private int onlineTime = -1; // 本次在线时间(秒)
   /**
    * Parallel to roleIds: entry i of both arrays describes the same role. It is null before any
    * login or registration reply, and empty after a successful registration.
    */
   private String[] roleNames; // 角色名称数组
   private int[] roleIds; // 角色id数组
   public int mailCount = 0; // 邮件数量
   /**
    * Takes the values 1, 2 and 3 while the three inventory replies arrive, reaches 4 after the
    * last one, and is set back to 1 once all item data is present.
    */
   private byte itemTypeIndex = 1; // 当前请求的物品栏(1-3)
   /**
    * Counted when the inventory scan finishes and lowered by one per follow-up item request. It
    * only feeds the progress text of the request popup.
    */
   private int pendingItemCount = 0; // 需要查询的物品数量
   private Image titleImage; // 标题
   public PlayerData player; // 玩家数据对象
   /**
    * Created once in initPlayer, together with itemEffects.
    */
   public PlayerCharacter weaponEffects;
   public PlayerCharacter itemEffects;
   /**
    * Keys are item ids as decimal strings, and values are whole pipe-delimited records whose field
    * 1 is the id. An empty string value marks an id seen in an inventory reply whose details have
    * not been fetched yet. The item accessors read the table through game.mainScreen.
    */
   public Hashtable itemCache = new Hashtable(); // 存放物品信息的集合
   /**
    * Both avatars exist only while the create-role page is in use. handleRoleSelect builds them
    * before switching to state 7, and they are set to null when that page is left or a role is
    * entered.
    */
   private DragSprite leftAvatar; // 页面左角色
   private DragSprite rightAvatar; // 页面右角色
   /**
    * handleMainMenu maps the selected label back to its index here, so the order decides the
    * action: 0 login, 1 help, 2 settings, 3 about, 4 exit.
    */
   private String[] menuLabels = new String[] { "登录", "帮助", "设置", "关于", "退出" }; // 主菜单标签
   /**
    * Slots 0 to 8 match the nine rows of drawLoadChecklist. The packet 11 reply sets slots 0 to 6,
    * the packet 341 reply sets slot 7, and complete item data sets slot 8. All slots are cleared
    * in showLoginForm and onDisconnect.
    */
   private boolean[] menuEnabled = new boolean[10]; // 各项数据是否已加载
   public boolean hasMail = false; // 是否有邮件
   /**
    * One array of wrapped lines per notice page. It is null when the login reply carries no
    * notice.
    */
   private String[][] bookPages = (String[][]) null; // 公告分页
   private String[] aboutLines; // 关于
   private String[] helpLines; // 帮助
   /**
    * The 1-based position of the chosen entry in GameConfig.provinceNames, and 0 until a group is
    * picked. Logging in derives serverId from it and also copies it to the connection writer.
    */
   private int serverGroup = 0; // 服务器组
   /**
    * With both values at 20, drawSplash shows logo04 on frames 0 to 19 and logo03 on frames 20 to
    * 39, then switches to loading at frame 40.
    */
   private int logoDuration = 20; // 第二个logo显示帧数(logo03)
   private int logoSwitchFrame = 20; // 切换帧(logo04显示帧数)
   private int splashFrame = 0; // 开场动画已循环次数
   /**
    * Loaded on the splash frames that first need them, and dropped to null when the splash ends.
    */
   private Image logoImage1;
   private Image logoImage2;

   /**
    * The order matters. The data version is checked first, so a stale item record is already
    * cleared when the profile is read. initPlayer then needs game.dialog, so the game must have
    * its dialog before this screen is built.
    */
   public LoginScreen(GameCanvas game) {
      this.game = game;
      this.display = game.assets;
      this.checkDataVersion(); // 检查数据版本
      this.loadProfile(1); // 读取用户信息
      this.initPlayer(); // 初始化玩家对象
   }

   // 检测数据版本
   private void checkDataVersion() {
      SaveStore store;
      String version;
      // Any stored version other than "1.3.1" clears the saved item records and the in-memory
      // table, because those records may use an older field layout.
      if (!(version = (store = new SaveStore()).readRecord(3)).equals("1.3.1")) { // 存档版本不符
         GameUtils.logMessage("清空物品数据库");
         store.writeRecord(2, ""); // 清空存档中的物品数据
         this.itemCache.clear(); // 清空物品数据表
      }

      // Written on every start, so the next start passes the check unless the version string here
      // changes.
      store.writeRecord(3, "1.3.1"); // 记录当前版本
   }

   /**
    * Loads the title image lazily. releaseResources sets it back to null, so the title is loaded
    * again the next time the menu is shown.
    */
   private void loadTitleImage() {
      if (this.titleImage == null) {
         this.titleImage = GameUtils.loadImage("/img/title/title.png"); // 加载标题
      }

   }

   // 绘制标题
   private void drawTitle(Graphics g) {
      this.loadTitleImage();
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, which pins the title to the top-left corner.
      g.drawImage(this.titleImage, 0, 0, 20);
   }

   // 显示关于
   private void drawAbout(Graphics g) {
      this.game.dialog.drawBackground(g, true);
      int left = 0;
      int top = 0;
      int spacing = 0;
      // Anchor 17 is HCENTER | TOP, so the heading is centred on half the screen width.
      GameUtils.drawShadowText(g, "关于", GameConfig.screenWidth >> 1, 20, 17, 0, 16777215, false);
      int lineY = 42;
      if (this.aboutLines != null) {
         for (int i = 0; i < this.aboutLines.length; ++i) {
            GameUtils.drawShadowText(g, this.aboutLines[i], 20, lineY, 20, 0, 16777215, false);
            lineY += 22;
         }
      }

      GameUtils.drawShadowText(g, "版本:1.3.1", 20, lineY, 20, 0, 16777215, false);
   }

   // 显示帮助
   private void drawHelp(Graphics g) {
      this.game.dialog.drawBackground(g, true);
      int left = 0;
      int top = 0;
      int spacing = 0;
      GameUtils.drawShadowText(g, "帮助", GameConfig.screenWidth >> 1, 5, 17, 0, 16777215, false);
      int lineY = 25;
      if (this.helpLines != null) {
         for (int i = 0; i < this.helpLines.length; ++i) {
            GameUtils.drawShadowText(g, this.helpLines[i], 8, lineY, 20, 0, 16777215, false);
            lineY += 20;
         }
      }

   }

   // 绘制读取条,progress 当前步骤,total 总步数,x/y 位置
   public final void drawProgressBar(Graphics g, int progress, int total, int x, int y) {
      if (total > 0) {
         // The frame image is drawn 28 pixels above the given y, and the bar sits 22 pixels in and
         // 12 pixels down inside that frame.
         y -= 28;
         int offset = 0;
         int barWidth = 16400 / total;

         // 进度条总宽164,按当前步骤计算填充宽度
         barWidth = barWidth * progress / 100;
         g.setColor(17495);
         g.fillRect(x + 22, y + 12, 164, 5); // 绘制底色
         g.setColor(7077875);
         g.fillRect(x + 22, y + 12, barWidth, 5); // 填充进度
         // The frame is drawn last so it overlays the edges of both fills.
         g.drawImage(this.game.dialog.frameImage, x, y, 20); // 绘制外框
      }
   }

   // 根据物品id获取物品名称
   public final String getItemName(int itemId) {
      String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
      String name = "";
      if (itemId != 0 && record != null) {
         name = UiBuilder.pickPipeField(record, 2);
      }

      return name;
   }

   // 根据物品id获取物品类型(第3个字段)
   public final byte getItemType(int itemId) {
      if (itemId == 0) {
         return 0;
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         byte type = (byte) UiBuilder.parseIntSafe(UiBuilder.pickPipeField(record, 3));
         return type;
      }
   }

   // 根据物品id获取物品第6个字段
   public final byte getItemQuality(int itemId) {
      if (itemId == 0) {
         return 0;
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         byte quality = (byte) UiBuilder.parseIntSafe(UiBuilder.pickPipeField(record, 6));
         return quality;
      }
   }

   // 根据物品id获取物品第5个字段
   public final byte getItemGrade(int itemId) {
      if (itemId == 0) {
         return 0;
      } else if (!this.hasItem(itemId)) { // 判断物品是否存在
         return 0;
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         byte grade = (byte) UiBuilder.parseIntSafe(UiBuilder.pickPipeField(record, 5));
         return grade;
      }
   }

   // 判断物品信息是否已缓存
   public final boolean hasItemInfo(String itemId) {
      if (this.itemCache.containsKey(itemId)) {
         String record;
         if ((record = (String) this.game.mainScreen.itemCache.get(itemId)).length() == 0) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   // 根据物品id获取物品描述
   public final String getItemDescription(int itemId) {
      // Id 0 yields the empty string. Otherwise it returns pipe field 9 of the record.
      if (itemId == 0) {
         return "";
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         return UiBuilder.pickPipeField(record, 9);
      }
   }

   // 根据物品id获取物品价格
   public final int getItemPrice(int itemId) {
      if (itemId == 0) {
         return 0;
      } else if (!this.hasItem(itemId)) {
         return 0;
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         int price = UiBuilder.parseIntSafe(UiBuilder.pickPipeField(record, 10));
         return price;
      }
   }

   // 根据物品id获取物品第7个字段
   public final int getItemValue(int itemId) {
      // Pipe field 7 parsed as an int, with id 0 giving 0.
      int result = 0;
      if (itemId == 0) {
         return 0;
      } else {
         this.itemCache.contains(String.valueOf(itemId));
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         int value = UiBuilder.parseIntSafe(UiBuilder.pickPipeField(record, 7));
         return value;
      }
   }

   // 根据物品id获取物品第12个字段
   public final int getItemBaseStat(int itemId) {
      // Pipe field 12 parsed as an int, with id 0 giving 0.
      if (itemId == 0) {
         return 0;
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         int weight = UiBuilder.parseIntSafe(UiBuilder.pickPipeField(record, 12));
         return weight;
      }
   }

   // 根据物品id获取物品信息
   public final String getItemRecord(int itemId) {
      // Returns the raw record, which is the empty string for an id still waiting for details.
      // Hashtable.get returns null for an id that has no entry.
      if (itemId == 0) {
         return "";
      } else {
         String record = (String) this.game.mainScreen.itemCache.get(String.valueOf(itemId));
         return record;
      }
   }

   // 读取存档信息: 前4位为设置,4-9位为账号,10-15位为密码,最后一位为服务器id
   public final void loadProfile(int slot) {
      SaveStore store;
      String record;
      if ((record = (store = new SaveStore()).readRecord(slot)) == null) {
         return;
      }

      if (record.length() > 0) {
         GameConfig.playerCountOption = UiBuilder.parseIntSafe(record.substring(0, 1)); // 第1位: 同屏人数选项
      }

      if (record.length() > 1) {
         GameConfig.musicEnabled = UiBuilder.parseIntSafe(record.substring(1, 2)) == 1; // 第2位: 音乐开关
      }

      if (record.length() > 2) {
         GameConfig.displayMode = UiBuilder.parseIntSafe(record.substring(2, 3)); // 第3位: 显示选项
      }

      if (record.length() > 3) {
         GameConfig.soundEnabled = UiBuilder.parseIntSafe(record.substring(3, 4)) == 1; // 第4位: 开关选项
      }

      if (record.length() >= 10) {
         this.accountName = GameUtils.stripSuffix(record.substring(4, 10)); // 4-9位为账号
         GameUtils.logMessage("账号:" + this.accountName);
      }

      if (record.length() >= 16) {
         this.password = GameUtils.stripSuffix(record.substring(10, 16)); // 10-15位为密码
         GameUtils.logMessage("密码:******");
      }

      if (record.length() >= 17) {
         this.serverId = Byte.parseByte(record.substring(record.length() - 1)); // 最后一位存服务器id
         GameUtils.logMessage("服务器:" + this.serverId);
      }

   }

   // 保存当前的游戏设置及账号信息
   public final void saveProfile() {
      (new SaveStore()).writeRecord(1, new StringBuffer(String.valueOf(GameConfig.playerCountOption)).append(GameConfig.musicEnabled ? "1" : "0").append(GameConfig.displayMode).append(GameConfig.soundEnabled ? "1" : "0").append(GameUtils.normalizeKey(this.accountName)).append(GameUtils.normalizeKey(this.password)).append(this.serverId).toString());
   }

   /**
    * Builds each page once per state change. It sets stateChanged to true before building, so
    * later ticks skip the work and update starts handling keys. State 1 is the exception:
    * loadNextResource sets the flag back to false, so onShow runs again each tick and loads one
    * step each time. State 3 falls through to the shared return, and states 44 and unlisted codes
    * build nothing.
    */
   public final void onShow() { // 进入新状态时初始化页面
      if (this.game.currentScreen == this && !this.game.stateChanged) {
         this.game.stateChanged = true;
         switch (this.game.stateCode) {
            case 1: // 加载资源
               this.loadNextResource();
               return;
            case 3:
               this.loadTitleImage();
               this.showTitleMenu(); // 展示主菜单
            default:
               return;
            case 4:
               this.showLoginForm(); // 展示账号密码登录表
               return;
            case 5:
               this.showRegisterForm(); // 展示注册账号表
               return;
            case 6:
               this.showRoleList(); // 展示角色列表
               return;
            case 7:
               this.showCreateRoleForm(); // 展示创建角色页
               return;
            case 8:
               this.requestPlayerInfo(); // 请求玩家信息
               return;
            case 44:
               return;
            case 115:
               this.showSettingsForm(); // 设置
               return;
            case 136:
               // The notice layout is loaded here. handlePacket's login branch also calls onShow
               // directly for this state, before adding the page selector.
               this.game.dialog.loadLayout(this.game.stateCode);
               return;
            case 140:
               this.showServerSelect(); // 选择服务器组
               break;
            case 141:
               this.loadAboutText(); // 展示关于
               return;
            case 142:
               this.loadHelpText(); // 展示帮助文本
         }

      }
   }

   /**
    * Nine rows 22 pixels apart starting at y 20. A row turns to the highlight colour as soon as
    * its menuEnabled slot is set, so the screen shows which login replies have arrived.
    */
   private void drawLoadChecklist(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 覆盖全屏为黑色
      int left = 0;
      int top = 0;
      g.setColor(this.menuEnabled[0] ? 14996025 : 10988686); // 已加载的项目高亮
      g.drawString("角色资料", 10, 20, 0);
      g.setColor(this.menuEnabled[1] ? 14996025 : 10988686);
      g.drawString("位置信息", 10, 42, 0);
      g.setColor(this.menuEnabled[2] ? 14996025 : 10988686);
      g.drawString("经济信息", 10, 64, 0);
      g.setColor(this.menuEnabled[3] ? 14996025 : 10988686);
      g.drawString("官职信息", 10, 86, 0);
      g.setColor(this.menuEnabled[4] ? 14996025 : 10988686);
      g.drawString("公会信息", 10, 108, 0);
      g.setColor(this.menuEnabled[5] ? 14996025 : 10988686);
      g.drawString("好友名单", 10, 130, 0);
      g.setColor(this.menuEnabled[6] ? 14996025 : 10988686);
      g.drawString("黑名单", 10, 152, 0);
      g.setColor(this.menuEnabled[7] ? 14996025 : 10988686);
      g.drawString("任务列表", 10, 174, 0);
      g.setColor(this.menuEnabled[8] ? 14996025 : 10988686);
      g.drawString("物品信息", 10, 196, 0);
      // Drawn last, so the item request popups that handlePacket adds appear above the checklist.
      this.display.drawAll(g);
   }

   /**
    * Chooses what to draw from game.stateCode. Codes without a case here, such as 44, draw nothing
    * on this screen.
    */
   public final void paint(Graphics g) {
      switch (this.game.stateCode) {
         case 0: // 开场logo
            this.drawSplash(g);
            return;
         case 1: // 加载资源
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // Progress is loadStep out of loadTotal, with the bar placed near the bottom-left
            // corner.
            this.drawProgressBar(g, this.loadStep, this.loadTotal, 10, GameConfig.screenHeight - 10);
            return;
         case 2: // 是否开启音乐
            this.drawMusicPrompt(g);
            return;
         case 3: // 展示游戏主页
            this.game.dialog.drawBackground(g, false);
            this.drawTitle(g);
            this.display.drawAll(g);
            this.game.dialog.drawLevelIndicators(g, 0, 1, false);
            g.setColor(0);
            // Anchor 33 is HCENTER | BOTTOM, so the version text sits centred 4 pixels above the
            // bottom edge.
            GameUtils.drawShadowText(g, "版本:1.3.1", GameConfig.screenWidth / 2, GameConfig.screenHeight - 4, 33, 0, 16777215, false);
            return;
         case 4: // 展示登录页面
            this.game.dialog.drawBackground(g, false);
            this.drawTitle(g);
            this.display.drawAll(g);
            this.game.dialog.drawLevelIndicators(g, 0, 1, false);
            return;
         case 5: // 展示注册页
         case 115: // 展示设置页面
         case 140: // 展示选择服务器组页面
            this.game.dialog.drawBackground(g, false);
            this.display.drawAll(g);
            this.game.dialog.drawLevelIndicators(g, 0, 1, false);
            return;
         case 6: // 展示角色列表
            this.game.dialog.drawBackground(g, false);
            this.display.drawAll(g);
            // The arrows are drawn only when display.hasHero is false and at least one role
            // exists.
            if (!this.display.hasHero && this.roleNames.length > 0) {
               this.game.dialog.drawArrowsAnimated(g, 125, 126, true); // 绘制箭头
            }

            this.game.dialog.drawLevelIndicators(g, 3, 1, false);
            return;
         case 7: // 展示创建角色页(男女角色选择)
            this.game.dialog.drawBackground(g, false);
            this.display.drawAll(g);
            g.setColor(12421659);
            // Selection 0 is the first gender item, 猛男, which is shown as the left avatar. The
            // chosen avatar gets an ellipse 60 by 22 under its anchor and action 21. The other
            // avatar is reset to action 0 at frame 0 so it stands still.
            if (this.display.get(3).selected == 0) {
               this.leftAvatar.setAction(21);
               g.fillArc(this.leftAvatar.anchorX - 30, this.leftAvatar.anchorY - 11, 60, 22, 0, 360);
               if (this.rightAvatar.action != 0) {
                  this.rightAvatar.action = 0;
                  this.rightAvatar.actionFrame = 0;
               }
            } else {
               if (this.leftAvatar.action != 0) {
                  this.leftAvatar.action = 0;
                  this.leftAvatar.actionFrame = 0;
               }

               g.fillArc(this.rightAvatar.anchorX - 30, this.rightAvatar.anchorY - 11, 60, 22, 0, 360);
               this.rightAvatar.setAction(21);
            }

            // One zeroed two-element array is passed as both offset arguments, so both avatars are
            // drawn at their own positions with no scroll shift.
            int[] offset = new int[2];
            this.leftAvatar.paint(g, offset, offset, true);
            this.rightAvatar.paint(g, offset, offset, true);
            this.game.dialog.drawLevelIndicators(g, 0, 1, false);
            // When display.hasHero is set, the current element is painted again after the avatars,
            // so it appears above them.
            if (this.display.hasHero) {
               this.display.current().paint(g);
               return;
            }
            break;
         case 8: // 信息加载列表
            this.drawLoadChecklist(g);
            return;
         case 136: // 公告
            this.game.dialog.drawBackground(g, false);
            this.display.drawAll(g);
            if (this.bookPages != null) {
               // The page shown follows the selector at display index 1, which the login branch
               // adds. Text lines are drawn 18 pixels apart from y 57 at x 25.
               int page = this.display.get(1).selected;
               int left = 0;
               int top = 0;
               g.setColor(10035712);

               for (int line = 0; line < this.bookPages[page].length; ++line) {
                  g.drawString(this.bookPages[page][line], 25, 57 + line * 18, 20);
               }
            }

            this.game.dialog.drawLevelIndicators(g, 0, 1, false);
            return;
         case 141:
            this.drawAbout(g);
            return;
         case 142:
            this.drawHelp(g);
      }

   }

   // 按允许的字符类别校验字符串: 字母、数字、非ASCII字符、符号
   private boolean isValidText(String text, boolean allowLetters, boolean allowDigits, boolean allowWide, boolean allowSymbols) {
      for (int i = 0; i < text.length(); ++i) {
         // Fresh flags are created for every character, so one character's match never carries
         // over to the next.
         boolean[] matched = new boolean[4];
         char ch = text.charAt(i);
         if (allowLetters && (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')) {
            matched[0] = true;
         }

         if (allowWide && ch > 127) {
            matched[1] = true;
         }

         if (allowDigits && ch >= '0' && ch <= '9') {
            matched[2] = true;
         }

         if (allowSymbols && (ch >= '!' && ch <= '/' || ch >= ':' && ch <= '@' || ch >= '[' && ch <= '`' || ch >= '{' && ch <= '~')) {
            matched[3] = true;
         }

         if (!matched[0] && !matched[1] && !matched[2] && !matched[3]) {
            return false;
         }
      }

      return true;
   }

   // 解析角色数据
   private void parseRoles(String data) {
      String[] parts = UiBuilder.splitString(data, '|');
      int count = 0;

      int index;
      for (index = 1; index < parts.length; ++index) {
         if (parts[index].length() == 7) {
            ++count;
         }
      }

      this.roleNames = new String[count];
      this.roleIds = new int[count];
      index = 0;

      for (int i = 1; i < parts.length; ++i) {
         if (parts[i].length() == 7) {
            this.roleNames[index] = GameUtils.stripSuffix(parts[i].substring(1)); // 后6位为名字
            this.roleIds[index] = UiBuilder.parseIntSafe(parts[i].substring(0, 1)); // 第1位为id
            GameUtils.logMessage("角色" + this.roleIds[index] + ":" + this.roleNames[index]);
            ++index;
         }
      }

   }

   // 将以\n分隔的物品记录存入物品数据缓存
   private void parseItemList(String data) {
      int start = 0;

      for (int i = 0; i < data.length(); ++i) {
         if (data.charAt(i) == '\n') {
            String line = data.substring(start, i);
            String itemId = UiBuilder.pickPipeField(line, 1); // 第1个字段为物品id
            this.itemCache.put(itemId, line);
            start = i + 1;
         }
      }

   }

   // 处理服务器数据
   public final void handlePacket(Packet packet) {
      try {
         String payload = new String(packet.body, "UTF-8");

         SaveStore store;
         switch (packet.type) {
            case 1: // 版本校验
               // A successful version check sends the request for the form that started the
               // connection: packet 4 (login) from state 4, or packet 2 (register) from state 5.
               // Each request is the normalized account followed directly by the normalized
               // password.
               if (payload.charAt(6) == '1') {
                  GameUtils.logMessage("版本正确");
                  if (this.game.stateCode == 4) {
                     this.game.sendString(4, new StringBuffer(String.valueOf(GameUtils.normalizeKey(this.accountName))).append(GameUtils.normalizeKey(this.password)).toString());
                  } else if (this.game.stateCode == 5) {
                     String account = this.game.dialog.getTextAt(1);
                     String pass = this.game.dialog.getTextAt(2);
                     this.accountName = GameUtils.normalizeKey(account);
                     this.game.sendString(2, new StringBuffer(String.valueOf(this.accountName)).append(GameUtils.normalizeKey(pass)).toString());
                  }
               } else {
                  // On a version mismatch, the stored item records are cleared and the required
                  // version, read from character 7 onward, is shown to the player.
                  store = new SaveStore();
                  store.writeRecord(2, ""); // 清空物品缓存数据
                  this.game.dialog.showMessage(new StringBuffer("版本不正确,请更新到").append(payload.substring(7)).append("版").toString(), true);
               }
               break;
            case 2: // 注册
               if (payload.charAt(6) == '1') {
                  // initPlayer runs before player is used because registration can reach here before
                  // any player object exists. It does nothing when one already exists.
                  this.initPlayer();
                  // The account is read again from input element 1 of the registration page. The
                  // empty role array makes the role list open with its create-a-role hint.
                  String enteredAccount = ((TextInputField) this.display.get(1)).getText();
                  this.player.playerTag = GameUtils.normalizeKey(enteredAccount);
                  this.roleNames = new String[0];
                  this.game.setStateCode(6);
                  this.accountName = enteredAccount; // 同步账号
                  this.saveProfile();
               } else {
                  this.game.dialog.showError(6);
               }
               break;
            case 3: // 创建角色
               // A new role is entered right away: the reply's role list is parsed, and packet 5
               // is sent with the new name as if it had been picked from the list. The failure
               // sub-codes 1 and 2 map to errors 10 and 13, and any other sub-code shows nothing.
               if (payload.charAt(6) == '1') {
                  this.game.keyHandler.showWelcome = true;
                  this.game.dialog.showMessage("创建成功", true);
                  this.parseRoles(payload);
                  this.game.dialog.showConnecting();
                  String newRoleName = this.display.get(1).text;
                  // The name is stored the same way it is sent, normalized and then stripped.
                  this.player.name = GameUtils.stripSuffix(GameUtils.normalizeKey(newRoleName));
                  this.game.sendString(5, GameUtils.normalizeKey(newRoleName));
               } else if (payload.charAt(7) == '1') {
                  this.game.dialog.showError(10);
               } else if (payload.charAt(7) == '2') {
                  this.game.dialog.showError(13);
               }
               break;
            case 4: // 登录
               if (payload.charAt(6) == '1') {
                  // These parts come from the text after the header, so parts[0] begins with the
                  // status character. parts[4] holds the notice page count, and parts[5] onward
                  // hold one text per page.
                  String[] parts = UiBuilder.splitString(payload.substring(6), '|');
                  this.initPlayer();
                  this.player.playerTag = GameUtils.normalizeKey(this.accountName);
                  this.saveProfile();
                  payload.substring(0, 6);
                  this.parseRoles(payload);
                  this.game.connection.writer.serverId = 2;
                  if (parts.length > 4) {
                     int pageCount = UiBuilder.parseIntSafe(parts[4]);
                     String[] pageLabels = new String[pageCount];
                     // Cleared before the state change, so a paint of state 136 that runs before
                     // the pages are ready draws no text.
                     this.bookPages = null;
                     if (pageCount > 0) {
                        // onShow is called right away so the notice layout is loaded before the
                        // selector below is added. paint and select(1) expect that selector at
                        // display index 1.
                        this.game.setStateCode(136);
                        this.onShow();
                        // The pages are kept only once the pager stands: the notice screen
                        // paints them from the pager's index, and a paint can come before.
                        String[][] pages = new String[pageCount][];

                        for (int i = 0; i < pageCount; ++i) {
                           // For example, with pageCount 2 the labels are "第 1/2 页" and "第 2/2 页",
                           // and pages[0] and pages[1] are wrapped from parts[5] and parts[6].
                           pageLabels[i] = new StringBuffer("第 ").append(i + 1).append("/").append(pageCount).append(" 页").toString();
                           // Lines are wrapped to 188 pixels, which fits the text column that
                           // paint starts at x 25.
                           pages[i] = GameUtils.wrapText(parts[5 + i], 188); // 按188像素宽度分行
                        }

                        Image[] buttons = new Image[]{this.game.dialog.selectorImages[0], this.game.dialog.selectorImages[1], this.game.dialog.sliderImages[0], this.game.dialog.sliderImages[1]};
                        ImageSelector pager;
                        (pager = new ImageSelector(buttons, pageLabels)).setPosition(GameConfig.screenWidth / 2, GameConfig.screenHeight - 55);
                        pager.setAnchor(17);
                        pager.setActive(false);
                        this.display.add(pager);
                        this.bookPages = pages;
                        this.display.select(1);
                        return;
                     }

                     // When there is no notice (pageCount is 0), the player goes straight to the
                     // role list.
                     this.game.setStateCode(6);
                  } else {
                     this.game.setStateCode(6);
                  }
               } else {
                  this.game.dialog.showMessage(payload.substring(7), true);
               }
               break;
            case 5: // 选择角色进入游戏
               if (payload.charAt(6) == '1') {
                  // After a role is confirmed, the saved item records are loaded into the cache,
                  // and state 8 makes onShow request the player data.
                  this.player.playerTag = GameUtils.normalizeKey(this.player.name);
                  SaveStore itemStore;
                  this.parseItemList((itemStore = new SaveStore()).readRecord(2));
                  this.game.setStateCode(8);
                  // Dropped only once state 7 no longer paints them (this reply comes on the
                  // reader thread, while the create-role page may be painting).
                  this.leftAvatar = null;
                  this.rightAvatar = null;
               } else {
                  this.game.dialog.showMessage(payload.substring(7), true);
               }
               break;
            case 6: // 删除角色
               // A successful delete rebuilds the role list from the reply and refreshes selector
               // 1 before the page is redrawn. Sub-code '1' means the role leads a guild and
               // cannot be deleted.
               if (payload.charAt(6) == '1') {
                  this.parseRoles(payload);
                  this.game.dialog.setItemsAt(1, this.roleNames); // 更新角色选择页
                  this.showRoleList();
                  this.game.dialog.showMessage("删除成功", true);
               } else if (payload.charAt(7) == '1') {
                  this.game.dialog.showMessage("会长不能删号", true);
               }
               break;
            case 7:
               // The send queue is emptied, the online seconds are read from character 6 to the
               // end, and the player returns to the login form, which shows the time once.
               this.game.connection.writer.flushQueue();
               this.onlineTime = UiBuilder.parseIntRange(payload, 6, payload.length()); // 第7个字符开始为在线时间
               this.game.setStateCode(4);
               break;
            case 11: // 玩家数据
               // Fields follow a fixed order starting at index 0. fields[2] and fields[25] are not
               // stored, and buff groups begin at index 26.
               String[] fields = UiBuilder.splitString(payload.substring(6), '|');
               this.player.currentHp = UiBuilder.parseIntSafe(fields[0]); // 血量
               this.player.baseMaxHp = UiBuilder.parseIntSafe(fields[1]);
               this.player.baseDefense = UiBuilder.parseIntSafe(fields[3]); // 防御
               this.player.level = UiBuilder.parseIntSafe(fields[4]);
               this.player.exp = UiBuilder.parseIntSafe(fields[5]); // 当前等级经验
               this.player.levelUpExp = UiBuilder.parseIntSafe(fields[6]);
               this.player.experience = UiBuilder.parseIntSafe(fields[7]); // 总经验
               this.player.purchaseLevel = UiBuilder.parseIntSafe(fields[8]);
               this.player.infamy = UiBuilder.parseIntSafe(fields[9]); // 恶名
               this.player.bankSize = UiBuilder.parseIntSafe(fields[10]);
               this.player.bagSize = UiBuilder.parseIntSafe(fields[11]); // 背包大小
               this.player.variant = (byte) UiBuilder.parseIntSafe(fields[12]); // 性别
               this.mailCount = UiBuilder.parseIntSafe(fields[13]);
               this.hasMail = this.mailCount > 0;
               this.player.mapIndex = UiBuilder.parseIntSafe(fields[14]);
               this.player.roomIndex = UiBuilder.parseIntSafe(fields[15]);
               this.player.anchorX = UiBuilder.parseIntSafe(fields[16]);
               this.player.anchorY = UiBuilder.parseIntSafe(fields[17]);
               this.player.energy = UiBuilder.parseIntSafe(fields[18]);
               this.player.goldCoins = UiBuilder.parseIntSafe(fields[19]);
               this.player.officialRank = UiBuilder.parseIntSafe(fields[20]);
               this.player.merit = UiBuilder.parseIntSafe(fields[21]);
               this.player.guildName = fields[22];
               this.player.guildPoints = UiBuilder.parseIntSafe(fields[23]);
               this.player.guildRank = UiBuilder.parseIntSafe(fields[24]);
               UiBuilder.parseIntSafe(fields[25]);

               // Each buff takes seven fields. For the first group, i = 26: the id is at 26, the
               // value at 27, the target at 30, the chance at 31 and the duration at 32. The next
               // group starts at 33. Offsets i + 2 and i + 3 are not read. The id indexes
               // player.statSlots directly.
               for (int i = 26; i < fields.length; i = i + 7) { // 每7个字段一个BUFF
                  int buffId = UiBuilder.parseIntSafe(fields[i]); // id
                  int buffValue = UiBuilder.parseIntSafe(fields[i + 1]); // 参数
                  int buffChance = UiBuilder.parseIntSafe(fields[i + 5]); // 概率
                  int buffTarget = UiBuilder.parseIntSafe(fields[i + 4]); // 目标
                  int buffDuration = UiBuilder.parseIntSafe(fields[i + 6]); // 持续时间(秒)
                  GameUtils.logMessage(new StringBuffer("BUFF:").append(buffId).append(" 参数:").append(buffValue).append(" 概率:").append(buffChance).append(" 目标:").append(buffTarget).append(" 时间:").append(buffDuration).toString());
                  this.player.statSlots[buffId].value = buffValue;
                  this.player.statSlots[buffId].chance = buffChance;
                  this.player.statSlots[buffId].target = buffTarget;
                  // Seconds are stored as milliseconds, so 30 becomes 30000.
                  this.player.statSlots[buffId].remaining = buffDuration * 1000; // 毫秒
               }

               GameUtils.logMessage(new StringBuffer("性别:").append(this.player.variant).toString());
               GameUtils.logMessage(new StringBuffer("血:").append(this.player.currentHp).append("/").append(this.player.baseMaxHp).toString());
               GameUtils.logMessage(new StringBuffer("防御:").append(this.player.baseDefense).toString());
               GameUtils.logMessage(new StringBuffer("级别:").append(this.player.level).toString());
               GameUtils.logMessage(new StringBuffer("经验:").append(this.player.exp).append("/").append(this.player.levelUpExp).toString());
               GameUtils.logMessage(new StringBuffer("总经验:").append(this.player.experience).toString());
               GameUtils.logMessage(new StringBuffer("购买:").append(this.player.purchaseLevel).toString());
               GameUtils.logMessage(new StringBuffer("恶名:").append(this.player.infamy).toString());
               GameUtils.logMessage(new StringBuffer("背包大小:").append(this.player.bagSize).toString());
               GameUtils.logMessage(new StringBuffer("银行大小:").append(this.player.bankSize).toString());
               GameUtils.logMessage(new StringBuffer("所处地图:").append(this.player.mapIndex).toString());
               GameUtils.logMessage(new StringBuffer("所在房间:").append(this.player.roomIndex).toString());
               GameUtils.logMessage(new StringBuffer("X:").append(this.player.anchorX).toString());
               GameUtils.logMessage(new StringBuffer("Y:").append(this.player.anchorY).toString());
               GameUtils.logMessage(new StringBuffer("铜币:").append(this.player.energy).toString());
               GameUtils.logMessage(new StringBuffer("金币:").append(this.player.goldCoins).toString());
               GameUtils.logMessage(new StringBuffer("信件数量:").append(this.mailCount).toString());
               this.game.dialog.resetSelection(0);
               // Slots 0 to 6 are set together because this single reply carries all of those
               // categories.
               this.menuEnabled[0] = true;
               this.menuEnabled[1] = true;
               this.menuEnabled[2] = true;
               this.menuEnabled[3] = true;
               this.menuEnabled[4] = true;
               this.menuEnabled[5] = true;
               this.menuEnabled[6] = true;
               // The task list reply (341) starts the inventory requests, so player data, tasks,
               // inventories and item details always arrive in that order.
               this.game.sendString(341, ""); // 请求任务列表
               this.display.add(this.game.dialog.newDialog("请求物品信息中", 3, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 50, 17));
               break;
            case 321: // 物品栏数据
               // itemTypeIndex says which list this reply fills: 1 is equipped items, 2 the bag
               // and 3 storage.
               ItemTemplate[] items = this.game.inventoryScreen.parseItems(payload, this.itemTypeIndex);
               switch (this.itemTypeIndex) {
                  case 1:
                     this.player.equippedItems = items;
                     break;
                  case 2:
                     this.player.bagItems = items;
                     break;
                  case 3:
                     this.player.storageItems = items;
               }

               int itemIndex = 0;

               for (itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                  // Ids not seen before get an empty record, so the scan below can find them. Type
                  // 0 is skipped, matching the accessors that treat id 0 as no item.
                  if (!this.itemCache.containsKey(String.valueOf(items[itemIndex].type)) && items[itemIndex].type != 0) {
                     this.itemCache.put(String.valueOf(items[itemIndex].type), ""); // 未缓存的物品先占位,待查询
                  }
               }

               // Asks for the next list until all three have arrived, then looks for ids that
               // still lack details.
               ++this.itemTypeIndex;
               if (this.itemTypeIndex < 4) {
                  this.game.sendString(321, String.valueOf(this.itemTypeIndex));
               } else {
                  boolean hasMissing = false;
                  Enumeration keys = this.itemCache.keys();
                  this.pendingItemCount = 0;

                  // Only one missing id is requested here. The packet 329 branch then requests the
                  // rest, one per reply. Which id comes first follows the Hashtable's enumeration
                  // order.
                  String firstMissing = "";
                  while (keys.hasMoreElements()) { // 统计信息为空的物品
                     String itemKey = (String) keys.nextElement();
                     String record;
                     if ((record = (String) this.itemCache.get(itemKey)).length() == 0) {
                        hasMissing = true;
                        ++this.pendingItemCount;
                        if (firstMissing.length() == 0) {
                           firstMissing = itemKey;
                        }
                     }
                  }

                  GameUtils.logMessage(new StringBuffer("需要查询的物品数量:").append(this.pendingItemCount).toString());
                  this.game.dialog.resetSelection(0);
                  // When nothing is missing, the city is entered at once, and the stored item
                  // records are left as they are.
                  if (!hasMissing) {
                     this.itemTypeIndex = 1;
                     this.refreshItemNames();
                     this.game.dialog.resetSelection(0);
                     this.menuEnabled[8] = true;
                     this.game.setStateCode(100);
                     this.game.cityScene.travelTo(this.player.mapIndex, this.player.roomIndex, false);
                     this.game.cityScene.reenterCity();
                  } else {
                     this.display.add(this.game.dialog.newDialog(new StringBuffer("请求物品信息中(").append(this.pendingItemCount).append(")").toString(), 3, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 50, 17));
                     this.game.sendString(329, String.valueOf(firstMissing));
                  }
               }
               break;
            case 329: // 查询物品信息
               // The record is stored under its own field 1. The scan then requests the next id
               // that has an empty record and stops after one, so every reply triggers at most one
               // new request. For example, with three missing ids the popup counts 3, then 2, then
               // 1.
               String[] itemFields = UiBuilder.splitString(payload.substring(6), '|');
               this.itemCache.put(itemFields[1], payload.substring(6)); // 第1个字段为物品id
               Enumeration cacheKeys = this.itemCache.keys();
               boolean allLoaded = true;

               while (cacheKeys.hasMoreElements()) {
                  String itemKey = (String) cacheKeys.nextElement();
                  String record;
                  if ((record = (String) this.itemCache.get(itemKey)).length() == 0) {
                     allLoaded = false;
                     --this.pendingItemCount;
                     this.game.dialog.resetSelection(0);
                     this.display.add(this.game.dialog.newDialog(new StringBuffer("请求物品信息中(").append(this.pendingItemCount).append(")").toString(), 3, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 50, 17));
                     this.game.sendString(329, String.valueOf(itemKey));
                     break;
                  }
               }

               // This branch is reached only when no empty record is left. Every record is then
               // saved with a '\n' after it, for example "a\nb\n" for two records, which is the
               // format parseItemList reads back on the next login.
               if (allLoaded) {
                  this.menuEnabled[8] = true;
                  this.itemTypeIndex = 1;
                  Enumeration saveKeys = this.itemCache.keys();

                  String allRecords;
                  for (allRecords = ""; saveKeys.hasMoreElements(); allRecords = allRecords + '\n') {
                     String itemKey = (String) saveKeys.nextElement();
                     String record = (String) this.itemCache.get(itemKey);
                     allRecords = allRecords + record;
                  }

                  (store = new SaveStore()).writeRecord(2, allRecords);
                  this.refreshItemNames();
                  // The city opens on the map and room from the player data reply.
                  this.game.setStateCode(100);
                  this.game.cityScene.travelTo(this.player.mapIndex, this.player.roomIndex, false);
                  this.game.cityScene.reenterCity();
               }
               break;
            case 341: // 任务列表
               // Slot 7 lights the task row. The inventory requests begin with itemTypeIndex,
               // which is 1 at this point.
               this.menuEnabled[7] = true;
               this.parseTaskList(payload);
               this.game.sendString(321, String.valueOf(this.itemTypeIndex)); // 物品查询
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The task list is read as triples of id, title and status, where status "2" means completed.
    * The list in player.guildMembers is emptied first, so each reply replaces it completely.
    * player.mount ends up holding the last completed task in reply order, and the tip is given the
    * task count.
    */
   public final void parseTaskList(String data) {
      String[] parts = UiBuilder.splitString(data.substring(6), '|'); // 第7个字符开始,以|分隔
      this.player.guildMembers.removeAllElements();

      for (int i = 0; i < parts.length; i += 3) {
         UnitState task;
         (task = new UnitState()).id = UiBuilder.parseIntSafe(parts[i]); // 任务编号
         task.title = parts[i + 1]; // 任务名称
         if (parts[i + 2].equals("2")) { // 是否完成
            task.completed = true;
         } else {
            task.completed = false;
         }

         this.player.guildMembers.addElement(task); // 存入任务列表
         if (task.completed) {
            this.player.mount = task;
         }

         GameUtils.logMessage(new StringBuffer("任务 编号:").append(parts[i]).append(" 名称:").append(parts[i + 1]).append(" 是否完成:").append(task.completed).toString());
      }

      this.game.keyHandler.showTaskLogTip(this.player.guildMembers.size());
   }

   private void handleMusicPrompt() { // 处理是否开启音乐的选择
      if (this.game.isSelectKey(this.key) || this.key == -7) {
         // Select means yes and -7 means no. The answer is stored in GameConfig.musicEnabled, which the
         // settings page shows as the music switch, and is then saved.
         GameConfig.musicEnabled = this.game.isSelectKey(this.key);
         // Track 0 is started after every answer. The state then moves to the title menu and the
         // choice is saved.
         this.game.musicPlayer.playTrack(0);
         this.game.setStateCode(3);
         this.saveProfile();
      }

      // The key is cleared on every tick, so a key that is neither select nor -7 is dropped rather
      // than kept.
      this.clearKeyIf(true);
   }

   /**
    * An open popup gets the key first. handleSelectKey returns -1 when no popup handled it, and 2
    * when deletion was confirmed. Confirming sends packet 6 as the role id, "|", and the
    * normalized name. Otherwise keys -3 and -4 step the role selector back or forward. The select
    * key acts on the focused button: 2 enters the game, 3 creates a role and 4 asks whether to
    * delete.
    */
   private void handleRoleSelect() { // 处理角色列表
      byte result;
      if ((result = this.game.dialog.handleSelectKey(1, this.key)) != -1) {
         if (result == 2) { // 确认删除
            String roleName = GameUtils.normalizeKey(this.display.get(1).text);
            // The selector's index matches roleIds because the selector was filled from roleNames,
            // which has the same order.
            int selected = ((ImageSelector) this.display.get(1)).getSelected();
            this.game.dialog.showConnecting();
            this.game.sendString(6, new StringBuffer(String.valueOf(this.roleIds[selected])).append("|").append(roleName).toString());
         }
      } else {
         this.key = this.game.dialog.handleKeyPress(this.key);
         if (this.key != -3 && this.key != -4) {
            if (this.game.isSelectKey(this.key)) {
               String roleName = this.display.get(1).text; // 当前选中的角色名
               this.errorCode = 0;
               // An empty selection is an error for every button except create (index 3), which
               // works without a role.
               if (roleName.equals("") && this.display.selectedIndex != 3) {
                  this.errorCode = 9; // 未选择角色
               }

               switch (this.display.selectedIndex) {
                  case 2: // 进入游戏
                     if (this.errorCode == 0) {
                        this.game.dialog.showConnecting();
                        this.player.name = roleName;
                        this.game.sendString(5, GameUtils.normalizeKey(roleName));
                     } else {
                        this.game.dialog.showError(this.errorCode);
                     }
                     break;
                  case 3: // 创建角色
                     // The page's avatars come before its state code: state 7 paints them, and a
                     // paint can come from another thread (the emulator's window) before onShow.
                     this.leftAvatar = new DragSprite();
                     this.rightAvatar = new DragSprite();
                     this.leftAvatar.setPosition(GameConfig.screenWidth / 2 - 55, 170);
                     this.rightAvatar.setPosition(GameConfig.screenWidth / 2 + 55, 170);
                     this.rightAvatar.setFacing(0);
                     this.game.dialog.loadPersonAppearance(this.leftAvatar, 2, 0, 0, 0);
                     this.game.dialog.loadPersonAppearance(this.rightAvatar, 3, 1, 0, 0);
                     this.game.setStateCode(7);
                     break;
                  case 4: // 删除
                     if (this.errorCode == 0) {
                        // The delete question opens with "no" already chosen, so pressing select
                        // right away does not delete.
                        this.game.dialog.showMessage(new StringBuffer("是否要删除角色").append(roleName).append("?").toString(), false);
                        ((OptionPopup) this.display.current()).yesSelected = false;
                     } else {
                        this.game.dialog.showError(this.errorCode);
                     }
               }
            } else if (this.key == -7) { // 返回
               try {
                  this.game.connection.writer.flushQueue();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // The login form disconnects when it is built, so backing out of the role list ends
               // the session.
               this.game.setStateCode(4); // 返回登录页
            }
         } else {
            ((ImageSelector) this.display.get(1)).moveSelection(this.key == -3 ? -1 : 1);
         }

         this.clearKeyIf(this.display.current().getType() != 10);
      }
   }

   /**
    * Any popup handles the key first. Select continues to the role list, and -7 returns to the
    * login form, which disconnects.
    */
   private void handleBookInput() { // 公告页
      byte result;
      if ((result = this.game.dialog.handleSelectKey(1, this.key)) != -1) {
         ;
      } else {
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            this.game.setStateCode(6);
         } else if (this.key == -7) {
            this.game.setStateCode(4);
         }

         this.resetKey();
      }
   }

   private void handleServerGroupSelect() { // 选择服务器组
      byte result;
      if ((result = this.game.dialog.handleSelectKey(1, this.key)) != -1) {
         ;
      } else {
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            ScrollMenu list;
            AnchoredWidget selected = list = (ScrollMenu) this.display.get(0);
            if (list.getCount() > 0) {
               // serverGroup is the 1-based position in GameConfig.provinceNames. An empty list leaves
               // both it and the state unchanged.
               this.serverGroup = GameUtils.indexOf(selected.text, GameConfig.provinceNames) + 1; // 选中项在服务器组中的位置
               GameUtils.logMessage(new StringBuffer("选择服务器组:").append(this.serverGroup).toString());
               this.game.setStateCode(4);
            }
         } else if (this.key == -7) { // 退出
            // Both avatars are set to null here as well, so nothing from the create-role page is
            // kept when going back to the title.
            this.leftAvatar = null;
            this.rightAvatar = null;
            this.game.setStateCode(3);
         }

         this.resetKey();
      }
   }

   /**
    * A role name must have 2 to 6 characters, each a letter, a digit or a non-ASCII character,
    * with symbols rejected. For example, "ab" passes, while "a" and "abc!" get error 8. A valid
    * name is sent with packet 3 as the normalized name, "|" and the gender index, where 0 is the
    * left avatar and 1 the right.
    */
   private void handleCreateRole() { // 创建角色
      byte result;
      if ((result = this.game.dialog.handleSelectKey(1, this.key)) != -1) {
         ;
      } else {
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            String roleName = ((TextInputField) this.display.get(1)).getText();
            int gender = this.display.get(3).selected; // 男女选择
            // Validation runs only when focus is on an input element (type 0), the same test the
            // registration page uses.
            if (this.display.current().getType() == 0) {
               this.errorCode = 0;
               if (roleName.length() >= 2 && roleName.length() <= 6) { // 角色名2到6个字符
                  if (!this.isValidText(roleName, true, true, true, false)) { // 英文、数字、汉字
                     this.errorCode = 8;
                  }
               } else {
                  this.errorCode = 8;
               }

               if (this.errorCode == 0) {
                  this.game.dialog.showConnecting();
                  this.game.sendString(3, new StringBuffer(String.valueOf(GameUtils.normalizeKey(roleName))).append("|").append(gender).toString());
               } else {
                  this.game.dialog.showError(8); // 名称校验错误
               }
            }
         } else if (this.key == -7) {
            // Returning to the role list drops the avatars, as the existing note at the role-entry
            // reply explains.
            this.game.setStateCode(6);
            this.leftAvatar = null;
            this.rightAvatar = null;
         }

         this.clearKeyIf(this.display.current().getType() != 10);
      }
   }

   /**
    * Popup results come first. Result 2 confirms wiping the stored and cached item data; if a
    * connection exists, this goes through onDisconnect, and otherwise the form is rebuilt with
    * element 9 selected. Result 3 also rebuilds the form. The select key on element 9 asks for
    * that confirmation. Element 10, or key -6, copies the selectors back into GameConfig. The page
    * it returns to depends on prevStateCode: 3 is the title and 100 is the city.
    */
   private void handleSettings() { // 处理设置操作
      byte result;
      if ((result = this.game.dialog.handleSelectKey(0, this.key)) != -1) {
         if (result == 2) { // 确认清除数据
            SaveStore store;
            (store = new SaveStore()).writeRecord(2, "");
            this.itemCache.clear();
            if (this.game.connection != null) {
               this.onDisconnect();
            } else {
               this.showSettingsForm();
               this.display.select(9);
            }
         } else if (result == 3) {
            this.showSettingsForm();
            this.display.select(9);
         }
      } else {
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            if (this.display.selectedIndex == 9) {
               this.game.dialog.showMessage("是否要清除存储的数据,此操作会断开网络连接,是否继续", false);
            } else if (this.display.selectedIndex == 10 || this.key == -6) {
               GameConfig.playerCountOption = this.display.get(4).selected;
               GameConfig.musicEnabled = this.display.get(5).selected == 1;
               GameConfig.displayMode = this.display.get(6).selected;
               if (this.game.prevStateCode == 3) {
                  this.game.setStateCode(3); // 返回主页
               } else if (this.game.prevStateCode == 100) {
                  // Only from the city is the sound switch sent with packet 193 and stored in
                  // GameConfig, since elements 7 and 8 are enabled only while connected.
                  this.game.sendInt(193, this.display.get(8).selected);
                  GameConfig.soundEnabled = this.display.get(8).selected == 1;
                  this.game.cityScene.returnToCity();
               }

               this.saveProfile();
            }
         } else if (this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) {
            // Left and right apply the music switch at once and restart the current track, so the
            // change is heard before it is saved.
            GameConfig.musicEnabled = this.display.get(5).selected == 1;
            this.game.musicPlayer.playTrack(this.game.musicPlayer.currentTrack);
         } else if (this.key == -7) {
            // Leaving with -7 does not copy the other selectors, but a music change made with left
            // or right is still saved.
            if (this.game.prevStateCode == 3) {
               this.game.setStateCode(3);
            } else if (this.game.prevStateCode == 100) {
               this.game.cityScene.returnToCity();
            }

            this.saveProfile();
         }

         this.resetKey();
      }
   }

   /**
    * The select key maps the focused label through menuLabels. Exit and -7 both ask for
    * confirmation, and popup result 2 stops the game.
    */
   private void handleMainMenu() { // 主菜单
      byte result;
      if ((result = this.game.dialog.handleSelectKey(0, this.key)) != -1) {
         if (result == 2) { // 确认退出
            this.game.stop();
         }
      } else {
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            int choice;
            switch (choice = GameUtils.indexOf(this.display.current().text, this.menuLabels)) {
               case 0: // 登录: 选择服务器组
                  this.game.setStateCode(140);
                  break;
               case 1: // 帮助
                  this.game.setStateCode(142);
                  break;
               case 2: // 设置
                  this.game.setStateCode(115);
                  break;
               case 3: // 关于
                  this.game.setStateCode(141);
                  break;
               case 4: // 退出
                  this.game.dialog.showMessage("是否要退出?", false);
            }
         } else if (this.key == -7) {
            this.game.dialog.showMessage("是否要退出?", false);
         }

         this.clearKeyIf(this.display.current().getType() != 10);
      }
   }

   private void handleAboutInput() {
      if (this.game.isSelectKey(this.key) || this.key == -7) { // 返回
         // The text is set to null when leaving, so the next visit reads the resource again.
         this.aboutLines = (String[]) null;
         this.game.setStateCode(3);
      }

      this.resetKey();
   }

   private void handleHelpInput() {
      if (this.game.isSelectKey(this.key) || this.key == -7) { // 返回
         this.helpLines = (String[]) null;
         this.game.setStateCode(3);
      }

      this.resetKey();
   }

   /**
    * Both fields must be non-empty and contain only ASCII letters or digits: an empty field gives
    * 1, a bad account 2 and a bad password 3. On success it connects to server serverGroup - 1 and
    * sends the version check (packet 1). The reply to that check then sends the actual login. Any
    * exception during this disconnects and shows error 4.
    */
   private void handleLoginForm() { // 处理登录页面
      byte result;
      if ((result = this.game.dialog.handleSelectKey(3, this.key)) != -1) {
         ;
      } else {
         this.key = this.game.dialog.handleKeyPress(this.key);
         if (this.key != -3 && this.key != -4) {
            if (this.game.isSelectKey(this.key)) { // 尝试登录
               AnchoredWidget focused;
               if (this.display.selectedIndex == 4) { // 注册账号
                  this.game.setStateCode(5);
               } else if ((focused = this.display.current()).getType() == 0) {
                  try {
                     String account = ((TextInputField) this.display.get(0)).getText(); // 账号
                     String pass = ((TextInputField) this.display.get(1)).getText(); // 密码
                     this.errorCode = 0;
                     this.serverId = this.game.dialog.getSelectedValue(2);
                     // For example, the first province (serverGroup 1) connects to server 0.
                     this.serverId = this.serverGroup - 1; // 根据服务器组确定服务器id
                     if (account.length() != 0 && pass.length() != 0) { // 账号密码不为空
                        if (!this.isValidText(account, true, true, false, false)) { // 字母 数字
                           this.errorCode = 2;
                        } else if (!this.isValidText(pass, true, true, false, false)) {
                           this.errorCode = 3;
                        }
                     } else {
                        this.errorCode = 1;
                     }

                     if (this.errorCode == 0) {
                        this.game.dialog.showConnecting();
                        this.accountName = account;
                        this.password = pass;
                        this.player.name = this.accountName;
                        // The tag is six zeros until the login or registration reply replaces it
                        // with the normalized account.
                        this.player.playerTag = "000000";
                        this.game.connect(this.serverId);
                        // The writer takes the chosen group number, which the login reply later
                        // replaces with 2.
                        this.game.connection.writer.serverId = this.serverGroup;
                        this.game.sendString(1, "1.3.1|1|1");
                     } else {
                        this.game.dialog.showError(this.errorCode);
                     }
                  } catch (Exception e) {
                     this.game.disconnect(); // 断开连接
                     this.game.dialog.showError(4); // 网络错误
                  }
               }
            } else if (this.key == -7) {
               this.game.setStateCode(3); // 返回主页
            }
         } else if (GameUtils.logEnabled) {
            ((ImageSelector) this.display.get(2)).moveSelection(this.key == -3 ? -1 : 1);
         }

         this.clearKeyIf(this.display.current().getType() != 10);
      }
   }

   /**
    * Registration uses input elements 1, 2 and 3 for account, password and confirmation. The
    * errors match the login form, and a password mismatch gives error 5. After a successful check
    * it connects and sends the same version check as login. The version reply sees state 5 and
    * sends the registration request.
    */
   private void handleRegisterForm() { // 处理注册页面
      byte result;
      if ((result = this.game.dialog.handleSelectKey(1, this.key)) != -1) {
         ;
      } else {
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            AnchoredWidget focused;
            if ((focused = this.display.current()).getType() == 0) { // 判断当前元素是否是输入框
               try {
                  String account = this.game.dialog.getTextAt(1);
                  String pass = this.game.dialog.getTextAt(2);
                  String confirm = this.game.dialog.getTextAt(3);
                  this.errorCode = 0;
                  this.serverId = this.game.dialog.getSelectedValue(4);
                  if (account.length() != 0 && pass.length() != 0 && confirm.length() != 0) { // 账号密码确认密码均不为空
                     if (!this.isValidText(account, true, true, false, false)) { // 字母数字
                        this.errorCode = 2;
                     } else if (this.isValidText(pass, true, true, false, false) && this.isValidText(confirm, true, true, false, false)) {
                        if (!confirm.equals(pass)) {
                           this.errorCode = 5;
                        }
                     } else {
                        this.errorCode = 3;
                     }
                  } else {
                     this.errorCode = 1;
                  }

                  if (this.errorCode == 0) {
                     OptionPopup connecting = this.game.dialog.newDialog("连接中......", 3, GameConfig.screenWidth >> 1, 100, 33);
                     this.display.add(connecting);
                     ((Canvas) this.game).repaint(); // 重绘页面
                     this.accountName = account;
                     this.password = pass;
                     this.player.name = this.accountName;
                     this.player.playerTag = "000000";
                     this.game.connect(this.serverId);
                     this.game.sendString(1, "1.3.1|1|1"); // 版本校验
                  } else {
                     this.game.dialog.showError(this.errorCode);
                  }
               } catch (ConnectionNotFoundException e) {
                  // A missing connection and any other failure end the same way. Only the general
                  // case prints a stack trace.
                  this.game.disconnect();
                  this.game.dialog.showError(4); // 网络错误
               } catch (Exception e) {
                  e.printStackTrace();
                  this.game.disconnect();
                  this.game.dialog.showError(4); // 网络错误
               }
            }
         } else if (this.key == -3 || this.key == -4) {
            ((ImageSelector) this.display.get(4)).moveSelection(this.key == -3 ? -1 : 1);
         } else if (this.key == -7) {
            this.game.setStateCode(140);
         }

         this.clearKeyIf(this.display.current().getType() != 10);
      }
   }

   /**
    * Everything from the session is cleared first: checklist flags, player and scene state, and
    * queued sends. The login form is then built directly, with stateCode assigned and
    * showLoginForm called instead of going through onShow. Exceptions are printed and stop the
    * remaining steps.
    */
   public final void onDisconnect() { // 断开连接
      try {
         for (int i = 0; i < this.menuEnabled.length; ++i) {
            this.menuEnabled[i] = false;
         }

         this.resetSession(); // 重置玩家及场景状态
         this.game.connection.writer.flushQueue(); // 清空网络发送队列
         this.game.setState(0);
         this.game.stateCode = 4;
         this.showLoginForm(); // 回到登录界面
         GameUtils.logMessage("与服务器断开连接");
         this.game.dialog.showMessage("与服务器断开连接", true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // 处理按键
   public final void update() {
      if (this.game.stateChanged) {
         switch (this.game.stateCode) {
            case 2: // 是否开启音乐
               this.handleMusicPrompt();
               return;
            case 3: // 主页
               this.handleMainMenu();
               return;
            case 4: // 账号密码登录表
               this.handleLoginForm();
               return;
            case 5: // 注册表
               this.handleRegisterForm();
               return;
            case 6: // 角色列表
               this.handleRoleSelect();
               return;
            case 7: // 创建角色
               this.handleCreateRole();
            default:
               return;
            case 44:
               return;
            case 115:
               this.handleSettings();
               return;
            case 136:
               this.handleBookInput();
               return;
            case 140:
               this.handleServerGroupSelect();
               break;
            case 141:
               this.handleAboutInput();
               return;
            case 142:
               this.handleHelpInput();
         }

      }
   }

   // 每次调用加载一批资源
   private void loadNextResource() {
      this.game.stateChanged = false;
      this.loadTotal = 8;
      if (this.loadStep == 0) {
         this.game.dialog.selectorImages = GameUtils.loadImages("/img/ui/button", 2);
         this.game.dialog.rowImages = GameUtils.loadImages("/img/ui/menubutton", 2);
      } else if (this.loadStep == 1) {
         this.game.dialog.sliderImages = GameUtils.loadImages("/img/ui/arrow", 4);
         this.game.dialog.toggleImages = GameUtils.loadImages("/img/ui/textdark", 2);
         this.game.dialog.buffIconImage = GameUtils.loadImage("/img/mission/bufficon.png");
         this.game.dialog.buffUpImage = GameUtils.loadImage("/img/mission/buffup.png");
         this.game.dialog.buffDownImage = GameUtils.loadImage("/img/mission/buffdown.png");
         this.game.dialog.buffNoneImage = GameUtils.loadImage("/img/mission/buffno.png");
      } else if (this.loadStep == 2) {
         this.game.dialog.spinnerImages = GameUtils.loadImages("/img/ui/combo", 2);
         this.game.dialog.cursorImage = GameUtils.loadImage("/img/city/sign.png");
         this.game.dialog.mailImage = GameUtils.loadImage("/img/ui/mail.png");
      } else if (this.loadStep == 3) {
         this.game.dialog.tabImages = GameUtils.loadImages("/img/ui/tab", 2);
         this.game.dialog.textureImages = GameUtils.loadImages("/img/ui/text", 2);
         this.game.dialog.explainImages = GameUtils.loadImages("/img/mission/explain", 5);
      } else if (this.loadStep == 4) {
         UiBuilder.iconSheet = GameUtils.loadImage("/img/icon/icon.png");
      } else if (this.loadStep == 5) {
         this.game.dialog.listImages = GameUtils.splitImage(GameUtils.loadImage("/img/ui/list.png"), 202, 26);
         this.game.dialog.stripImages = new Image[2];
         this.game.dialog.stripImages[0] = GameUtils.loadImage("/img/ui/listicon00.png");
         this.game.dialog.stripImages[1] = this.game.dialog.stripImages[0];
         this.game.dialog.buffUpImage = GameUtils.loadImage("/img/mission/buffup.png");
         this.game.dialog.buffDownImage = GameUtils.loadImage("/img/mission/buffdown.png");
      } else if (this.loadStep == 6) {
         this.game.dialog.headerImages = GameUtils.loadImages("/img/city/frame", 3);
         // This reuses an image loaded in step 3, so step 6 must run after step 3.
         this.game.dialog.buttonFrameImage = this.game.dialog.tabImages[1];
         this.game.dialog.pullHandleImages = GameUtils.loadImages("/img/ui/stringfiled", 2);
         this.game.dialog.goldImages = GameUtils.loadImages("/img/city/gold", 6);
         this.game.dialog.scrollImages = GameUtils.loadImages("/img/ui/combodark", 2);
      } else if (this.loadStep == 7) {
         this.game.dialog.numberImage = GameUtils.loadImage("/img/city/number.png");
         this.game.dialog.numImage = GameUtils.loadImage("/img/city/num.png");
         this.game.dialog.softKeyImage = GameUtils.loadImage("/img/city/menu.png");
         this.game.dialog.arrowImage = GameUtils.loadImage("/img/city/doorarrow.png");
         this.game.dialog.iconImage = GameUtils.loadImage("/img/icon/shadow.png");
      } else if (this.loadStep == 8) { // 加载结束,进入是否开启音乐的选择
         this.loadStep = -1;
         // stateCode is assigned directly. stateChanged is still false from the top of this
         // method, so onShow marks the page as built and update starts handling the music prompt.
         this.game.stateCode = 2;
      }

      ++this.loadStep;
   }

   // 初始化玩家对象
   public final void initPlayer() {
      if (this.player == null) {
         this.player = new PlayerData();
         this.weaponEffects = new PlayerCharacter();
         this.game.dialog.loadNpcSprites(this.weaponEffects, (byte) 0, (byte) 0);
         this.itemEffects = new PlayerCharacter();
         this.game.dialog.loadNpcSprites(this.itemEffects, (byte) 46, (byte) 0);
      }
   }

   // 账号密码登录页面及初始化数据
   private void showLoginForm() {
      this.game.dialog.loadLayout(this.game.stateCode);
      this.game.dialog.setItemsAt(2, GameConfig.serverNames); // 服务器列表
      TextInputField accountInput;
      (accountInput = (TextInputField) this.display.get(0)).icons = this.game.dialog.toggleImages;
      accountInput.inputMode = 0;
      accountInput.setText(GameUtils.stripSuffix(this.accountName));
      TextInputField passwordInput;
      (passwordInput = (TextInputField) this.display.get(1)).icons = this.game.dialog.toggleImages;
      passwordInput.inputMode = 0;
      passwordInput.setText(GameUtils.stripSuffix(this.password));
      Image[] comboImages = GameUtils.loadImages("/img/ui/combodark", 2);
      Image[] listImages = new Image[]{comboImages[0], comboImages[1], this.game.dialog.sliderImages[0], this.game.dialog.sliderImages[1]};
      ImageSelector serverList;
      (serverList = (ImageSelector) this.display.get(2)).setImages(listImages);
      serverList.setSelected(this.serverId);
      this.display.select(3); // 默认选中登录
      this.game.disconnect();
      // The session's loading checklist and its queued tips end with it.
      for (int i = 0; i < this.menuEnabled.length; ++i) {
         this.menuEnabled[i] = false;
      }
      this.game.keyHandler.clearMessages();
      serverList.enabled = false;
      this.serverId = 2;
      serverList.setSelected(this.serverId);
      if (this.onlineTime != -1) {
         this.game.dialog.showMessage(new StringBuffer("此次游戏在线时间").append(this.onlineTime).append("秒").toString(), true);
         this.onlineTime = -1;
      }

   }

   // 游戏设置页面
   private void showSettingsForm() {
      this.game.dialog.loadLayout(this.game.stateCode);
      String[] onOff = new String[]{"关闭", "打开"};
      String[] playerCounts = new String[]{"10人", "15人", "20人"};
      String[] displayModes = new String[]{"关闭", "显示NPC", "全部显示"};
      Image[] listImages = new Image[]{this.game.dialog.rowImages[0], this.game.dialog.rowImages[1], this.game.dialog.sliderImages[0], this.game.dialog.sliderImages[1]};
      ((ImageSelector) this.display.get(4)).setImages(listImages);
      ((ImageSelector) this.display.get(5)).setImages(listImages);
      ((ImageSelector) this.display.get(6)).setImages(listImages);
      this.game.dialog.setItemsAt(4, playerCounts);
      this.game.dialog.setItemsAt(5, onOff);
      this.game.dialog.setItemsAt(6, displayModes);
      ((ImageSelector) this.display.get(4)).setSelected(GameConfig.playerCountOption); // 同屏人数
      ((ImageSelector) this.display.get(5)).setSelected(GameConfig.musicEnabled ? 1 : 0); // 音乐开关
      ((ImageSelector) this.display.get(6)).setSelected(GameConfig.displayMode); // 显示选项
      boolean connected = false;
      if (this.game.connection != null) {
         connected = this.game.connection.connected;
      }

      if (connected) {
         this.game.dialog.setItemsAt(8, onOff);
         ((ImageSelector) this.display.get(8)).setSelected(GameConfig.soundEnabled ? 1 : 0);
         ((ImageSelector) this.display.get(8)).setImages(listImages);
      } else { // 未连接时隐藏该项
         this.display.get(7).enabled = false;
         this.display.get(8).enabled = false;
         this.display.get(9).setPosition(120, 180);
         this.display.get(10).setPosition(120, 220);
      }
   }

   // 注册账号页面
   private void showRegisterForm() {
      this.game.dialog.loadLayout(this.game.stateCode);
      this.game.dialog.setItemsAt(4, GameConfig.serverNames); // 服务器列表
      this.display.select(1);
      ImageSelector serverList;
      (serverList = (ImageSelector) this.display.get(4)).enabled = false; // 锁定服务器选择
      this.serverId = 2;
      serverList.setSelected(this.serverId); // 设置初始服务器

      // 6-9为提示文本
      for (int i = 6; i <= 9; ++i) {
         ((Label) this.display.get(i)).textColor = 0;
      }

      this.game.dialog.setTextAt(6, "输入的帐号与密码要求");
      this.game.dialog.setTextAt(7, "不超过6位的英文或数字");
      this.game.dialog.setTextAt(8, "上下键选择输入框,5键进入");
      this.game.dialog.setTextAt(9, "左右键选择服务器");
   }

   // 创建角色页面(男女角色)
   private void showCreateRoleForm() {
      this.game.dialog.loadLayout(this.game.stateCode);
      // Item order matters: index 0 is the left avatar and index 1 the right, matching the
      // highlight in paint and the gender sent with packet 3.
      this.game.dialog.setItemsAt(3, new String[]{"猛男", "靓女"});
   }

   private void loadAboutText() {
      this.aboutLines = ResourceLoader.getInstance().readLines("/dom/about.txt");
   }

   private void loadHelpText() {
      this.helpLines = ResourceLoader.getInstance().readLines("/dom/help.txt");
   }

   // 选择服务器组页面
   private void showServerSelect() {
      this.display.clear();
      ScrollMenu list;
      (list = this.game.dialog.newOptionList(GameConfig.provinceNames, null, GameConfig.screenWidth >> 1, 35, 17, false)).setTip(this.game.dialog.buttonFrameImage, "选择服务器");
      list.setVisibleRows(7);
      list.moveSelection(this.serverId);
      this.display.add(list);
   }

   // 角色列表页面
   private void showRoleList() {
      this.game.dialog.loadLayout(this.game.stateCode);
      ((Label) this.display.get(0)).frameHeight = 253;
      if (this.roleNames != null) {
         this.game.dialog.setItemsAt(1, this.roleNames);
         this.display.select(2);
         if (this.roleNames.length == 0) {
            this.display.get(2).enabled = false;
            this.display.get(4).enabled = false;
            this.display.get(3).setPosition(GameConfig.screenWidth / 2, 149);
            TypewriterText hint;
            (hint = this.game.dialog.newTextBox("", GameConfig.screenWidth / 2, 206, 17, true)).setWidth(193);
            hint.setLinesPerPage(2);
            hint.setText("这个帐号还没有角色,赶快创建一个新角色吧");
            this.display.add(hint);
            this.display.select(3);
         } else if (this.roleNames.length == 3) {
            this.display.get(3).enabled = false; // 角色已满,不能再创建
         }
      } else {
         this.display.get(2).enabled = false;
         this.display.get(4).enabled = false;
         this.display.select(3);
      }

   }

   // 请求玩家角色信息
   private void requestPlayerInfo() {
      this.releaseResources();
      this.display.clear();
      this.game.sendString(11, "");
      this.game.dialog.showConnecting();
   }

   // 主菜单页面
   private void showTitleMenu() {
      this.game.dialog.loadLayout(this.game.stateCode);
      this.game.dialog.setItemsAt(0, this.menuLabels);
   }

   private void drawMusicPrompt(Graphics g) {
      this.game.dialog.drawBackground(g, false);
      g.setColor(16777215);
      // Anchor 17 centres the question. Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) put 是
      // in the bottom-left corner and 否 in the bottom-right.
      g.drawString("是否在游戏中开启音乐?", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 - 8, 17);
      g.drawString("是", 15, GameConfig.screenHeight - 15, 36);
      g.drawString("否", GameConfig.screenWidth - 15, GameConfig.screenHeight - 15, 40);
   }

   /**
    * Counts one frame per paint call. Each logo is loaded on the frame where it first appears.
    */
   private void drawSplash(Graphics g) {
      if (this.splashFrame == 0) {
         this.logoImage1 = GameUtils.loadImage("/img/logo04.png");
      } else if (this.splashFrame == this.logoSwitchFrame) {
         this.logoImage2 = GameUtils.loadImage("/img/logo03.png");
      } else if (this.splashFrame == this.logoDuration + this.logoSwitchFrame) {
         this.logoImage1 = null;
         this.logoImage2 = null;
         this.game.dialog.backgroundImages = GameUtils.loadImages("/img/ui/base", 5);
         // These images are loaded before the switch to state 1 because drawProgressBar draws
         // frameImage on the very first loading paint.
         this.game.dialog.frameImage = GameUtils.loadImage("/img/ui/load.png");
         this.game.setStateCode(1); // 加载资源
         return;
      }

      g.setColor(0);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      if (this.splashFrame < this.logoSwitchFrame) {
         g.drawImage(this.logoImage1, GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 20, 17);
      } else if (this.splashFrame < this.logoDuration + this.logoSwitchFrame) {
         g.drawImage(this.logoImage2, GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 40, 17);
      }

      ++this.splashFrame;
   }

   /**
    * The equipped, bag and storage lists all need to be set, which the three inventory replies do
    * before this runs. An item gets new values only while its label is empty or its equipSlot is
    * 0. bindState is filled only if it is still 0, so a value from the inventory reply is kept.
    * Equipment bonuses are recalculated at the end.
    */
   public final void refreshItemNames() {
      GameUtils.logMessage("更新所有物品的名称和类型");

      for (int slot = 0; slot <= 2; ++slot) {
         ItemTemplate[] items = null;
         if (slot == 0) {
            items = this.player.equippedItems;
         } else if (slot == 1) {
            items = this.player.bagItems;
         } else if (slot == 2) {
            items = this.player.storageItems;
         }

         for (int i = 0; i < items.length; ++i) {
            ItemTemplate item;
            if ((item = items[i]).label.length() == 0 || item.equipSlot == 0) {
               item.label = this.getItemName(item.type);
               item.equipSlot = this.getItemType(item.type);
               item.quality = this.getItemGrade(item.type);
               if (item.bindState == 0) {
                  item.bindState = this.getItemQuality(item.type);
               }

               item.iconId = this.getItemPrice(item.type);
            }
         }
      }

      this.game.inventoryScreen.recalcEquipBonus();
   }

   // 检测物品id是否已经缓存
   public final boolean hasItem(int itemId) {
      if (this.itemCache.containsKey(String.valueOf(itemId))) {
         return true;
      } else {
         return false;
      }
   }

   // 释放标题图片
   public final void releaseResources() {
      // Only the title image is released. loadTitleImage loads it again when the menu is shown.
      this.titleImage = null;
   }

   // 重置玩家及场景状态
   public final void resetSession() {
      if (this.player != null) {
         this.player.resetState();
      }

      if (this.game.cityScene != null) {
         this.game.cityScene.gmChatOpen = false;
      }

      if (this.game.fightScreen != null) {
         this.game.fightScreen.resetState();
      }

   }
}
