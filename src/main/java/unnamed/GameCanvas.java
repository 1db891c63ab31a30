/*
 * Full-screen MIDP canvas that drives the game loop: the constructor starts a thread that, each
 * frame, ticks the key handler and the current screen, advances the server-wait counters, repaints
 * synchronously and sleeps out the rest of a cellSize-millisecond frame. setStateCode maps
 * fine-grained codes to screen states. setState then swaps currentScreen, builds most screens
 * lazily on first use and sets the writer's waiting flag. Key events go to keyHandler while it
 * waits for a reply, otherwise to currentScreen; in states 13 and 14 held movement keys are
 * stacked so that releasing one resumes the previous one. The canvas also owns the network
 * connection, and its send helpers prefix packets with the player's tag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private String platformName;
    public int state;
    public WidgetList assets;
    /**
     * State saved when state 4 is entered; returnToPrevious switches back to it.
     */
    public int lastState;
    private boolean running;
    public LoginScreen mainScreen;
    public MissionScreen fightScreen;
    public ForumPostPage forumScreen;
    public SocialScreen socialScreen;
    public InventoryScreen inventoryScreen;
    public TradeScreen tradeScreen;
    public EnhanceScreen enhanceScreen;
    public KeyHandler keyHandler;
    public ChatScreen chatScreen;
    public GmChatPanel gmChatScreen;
    public CityScene cityScene;
    public GuildScreen guildScreen;
    public RankingPanel rankingScreen;
    public FriendsPanel friendsScreen;
    public TaskScreen taskScreen;
    public MailScreen mailScreen;
    public PkBattleScreen pkScreen;
    public TeamScreen teamScreen;
    public AchievementScreen achievementScreen;
    public ShopScreen shopScreen;
    public boolean stateChanged;
    public int prevStateCode;
    /**
     * Fine-grained code set through setStateCode; state holds the screen state it maps to, and
     * prevStateCode the code before it.
     */
    public int stateCode;
    public long frameTime;
    public MusicPlayer musicPlayer;
    public NetworkConnection connection;
    public UiBuilder dialog;
    public BaseScreen currentScreen;

    /**
     * Static requests for a two-paint flash of the status light; drawStatusLight clears them, and
     * yellow takes precedence over blue.
     */
    public static boolean blueFlash;
    public static boolean yellowFlash;
    private int flashTicks;
    /**
     * Movement key codes currently held, oldest first; keyPressed fills it only in states 13 and
     * 14 and keyReleased drains it.
     */
    private Vector keyStack;
    public int waitTicks;

    public GameCanvas() {
        stateCode = -1;
        // Starting at -1 makes the first setStateCode(0) in init see a change, so setState(0) runs
        // and currentScreen is set.
        state = -1;
        lastState = 0;
        running = false;
        stateChanged = false;
        prevStateCode = 0;
        frameTime = 0L;
        flashTicks = 0;
        keyStack = new Vector();
        setFullScreenMode(true);
        // init must run before startThread, because run calls currentScreen.tick() on every frame
        // and would fail on a null screen.
        init();
        startThread();
    }

    public final void stop()
    {
        running = false;
    }

    public final void run()
    {
        try
        {
            do
            {
                if(!running)
                    break;
                long frameStart = now();
                // Per-frame order: input first, then screen logic, then the two timeout counters,
                // then a synchronous repaint, so the measured frame time includes drawing.
                keyHandler.tick();
                currentScreen.tick();
                tickTimeout();
                checkServerTimeout();
                repaint();
                serviceRepaints();
                frameTime = now() - frameStart;
                // Sleeps out the rest of the frame; e.g. with a cellSize of 50 and a 30 ms frame
                // it sleeps 20 ms, and a frame over budget starts the next one at once.
                if(frameTime < (long)GameConfig.cellSize)
                    Thread.sleep((long)GameConfig.cellSize - frameTime);
            } while(true);
            // Reached only after stop(); an exception from any tick or from the sleep ends the
            // thread in the catch below without calling destroyApp.
            GameMIDlet.getInstance().destroyApp(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void init()
    {
        // Reads the platform name from the MIDP system property and logs it, then switches logging
        // off.
        platformName = System.getProperty("microedition.platform");
        GameUtils.logMessage((new StringBuffer()).append("PLATFORM:").append(platformName).toString());
        platformName.toLowerCase().indexOf("java");
        platformName.toLowerCase().indexOf("j2me");
        GameUtils.logEnabled = false;
        assets = new WidgetList();
        assets.tileImage = GameUtils.loadImage("/img/ui/blackback.png");
        musicPlayer = new MusicPlayer();
        dialog = new UiBuilder(this);
        // These screens are built eagerly; every other screen is created by setState the first
        // time its state is entered.
        mainScreen = new LoginScreen(this);
        inventoryScreen = new InventoryScreen(this);
        keyHandler = new KeyHandler(this);
        socialScreen = new SocialScreen(this);
        friendsScreen = new FriendsPanel(this);
        guildScreen = new GuildScreen(this);
        // Code 0 maps to state 0, so the first screen shown is mainScreen.
        setStateCode(0);
    }

    /**
     * Adds cellSize per frame to the writer's wait while it is not ready to send; it does nothing
     * until a connection with a writer exists.
     */
    private void tickTimeout()
    {
        if(connection == null || connection.writer == null)
            return;
        if(!connection.writer.readyToSend)
        {
            connection.writer.waitTicks += GameConfig.cellSize;
        }
    }

    /**
     * State 4 only records the current state in lastState and leaves the display and screen as
     * they are. Every other state makes this canvas the displayed Displayable again, which is how
     * returnToPrevious brings it back after a TextBox such as NameInputBox.
     */
    public final void setState(int newState)
    {
        if(newState == 4)
            lastState = state;
        else
            GameMIDlet.getInstance().setDisplay(this);
        state = newState;
        // By default every state change puts the writer into waiting mode; only states 2, 21 and
        // 16 switch it back off below.
        if(connection != null && connection.writer != null)
            connection.writer.setWaiting(true);
        switch(state)
        {
        case 0: // '\0'
            currentScreen = mainScreen;
            break;

        case 1: // '\001'
            // State 1, and states 4 and 7, which have no case, keep the previous currentScreen.
            break;

        case 13: // '\r'
            // Entering the city also prepares both chat screens, so later switches to states 2 and
            // 21 reuse them.
            if(cityScene == null)
                cityScene = new CityScene(this);
            if(chatScreen == null)
                chatScreen = new ChatScreen(this);
            if(gmChatScreen == null)
                gmChatScreen = new GmChatPanel(this);
            // Only states 13 and 14 set inFight; every other state keeps its last value.
            keyHandler.inFight = false;
            currentScreen = cityScene;
            break;
        
        case 14: // '\016'
            if(fightScreen == null)
                fightScreen = new MissionScreen(this);
            keyHandler.inFight = true;
            currentScreen = fightScreen;
            break;

        case 2: // '\002'
            if(chatScreen == null)
                chatScreen = new ChatScreen(this);
            if(connection != null)
                connection.writer.setWaiting(false);
            currentScreen = chatScreen;
            break;

        case 21: // '\025'
            if(gmChatScreen == null)
                gmChatScreen = new GmChatPanel(this);
            if(connection != null)
                connection.writer.setWaiting(false);
            currentScreen = gmChatScreen;
            break;

        case 10: // '\n'
            if(friendsScreen == null)
                friendsScreen = new FriendsPanel(this);
            currentScreen = friendsScreen;
            break;

        case 11: // '\013'
            if(rankingScreen == null)
                rankingScreen = new RankingPanel(this);
            currentScreen = rankingScreen;
            break;

        case 9: // '\t'
            if(guildScreen == null)
                guildScreen = new GuildScreen(this);
            currentScreen = guildScreen;
            break;

        case 12: // '\f'
            if(enhanceScreen == null)
                enhanceScreen = new EnhanceScreen(this);
            currentScreen = enhanceScreen;
            break;

        case 3: // '\003'
            if(forumScreen == null)
                forumScreen = new ForumPostPage(this);
            currentScreen = forumScreen;
            break;

        // socialScreen and inventoryScreen are built in init, so these null checks matter only if the
        // fields are cleared later.
        case 6: // '\006'
            if(socialScreen == null)
                socialScreen = new SocialScreen(this);
            currentScreen = socialScreen;
            break;

        case 5: // '\005'
            if(inventoryScreen == null)
                inventoryScreen = new InventoryScreen(this);
            currentScreen = inventoryScreen;
            break;

        case 8: // '\b'
            if(tradeScreen == null)
                tradeScreen = new TradeScreen(this);
            currentScreen = tradeScreen;
            break;

        case 15: // '\017'
            if(taskScreen == null)
                taskScreen = new TaskScreen(this);
            currentScreen = taskScreen;
            break;

        case 17: // '\021'
            if(mailScreen == null)
                mailScreen = new MailScreen(this);
            currentScreen = mailScreen;
            break;

        case 16: // '\020'
            if(pkScreen == null)
                pkScreen = new PkBattleScreen(this);
            if(connection != null)
                connection.writer.setWaiting(false);
            currentScreen = pkScreen;
            break;

        case 18: // '\022'
            if(teamScreen == null)
                teamScreen = new TeamScreen(this);
            currentScreen = teamScreen;
            break;

        case 19: // '\023'
            if(achievementScreen == null)
                achievementScreen = new AchievementScreen(this);
            currentScreen = achievementScreen;
            break;

        case 20: // '\024'
            if(shopScreen == null)
                shopScreen = new ShopScreen(this);
            currentScreen = shopScreen;
            break;
        }
    }

    private void startThread()
    {
        // running is set before the thread starts, so the first check in run passes.
        running = true;
        (new Thread(this)).start();
    }

    public final long now()
    {
        return System.currentTimeMillis();
    }

    public final void showDisplayable(Displayable d)
    {
        GameMIDlet.getInstance().setDisplay(d);
    }

    public final void returnToPrevious()
    {
        // Passing through setState also puts this canvas back on the display and reselects the
        // screen for the restored state.
        state = lastState;
        setState(state);
    }

    public final void keyReleased(int keyCode)
    {
        // While keyHandler waits for a reply, a release only clears its key and bypasses both the
        // screen and the held-key stack.
        if(keyHandler.waitingReply)
        {
            keyHandler.clearKeyIf(true);
            return;
        }

        switch(keyCode)
        {
        case -4: 	
        case -3: 
        case -2: 
        case -1: 
        // 50, 52, 54 and 56 are Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8.
        case 50: 
        case 52: 
        case 54: 
        case 56: 
            for(int i = 0; i < keyStack.size(); i++)
            {
                Integer j = (Integer)keyStack.elementAt(i);
                if(j.intValue() == keyCode)
                {
                    keyStack.removeElementAt(i);
                    // Every copy of the released code is removed; i-- keeps the loop on the
                    // element that shifted into slot i.
                    i--;
                }
            }

            break;
        }
        // Re-applies the newest movement key still held. E.g. hold 52, press 50, release 50: the
        // stack is [52] and the screen gets 52 back. An empty stack clears the screen's key, and
        // this check runs after releases of any key.
        if(keyStack.size() == 0)
        {
            currentScreen.clearKeyIf(true);
        } else
        {
            Integer k = (Integer)keyStack.lastElement();
            currentScreen.setKey(k.intValue());
        }
    }

    public final void keyPressed(int i)
    {
        if(keyHandler.waitingReply)
        {
            keyHandler.setKey(i);
            return;
        }
        // Every press reaches the screen, but only states 13 and 14 push movement keys, so the
        // stack stays empty elsewhere.
        currentScreen.setKey(i);
        if(state == 13 || state == 14)
            switch(i)
            {
            case 50:
            case 52:
            case 54:
            case 56: 
            case -4: 
            case -3:
            case -2: 
            case -1: 
                keyStack.addElement(new Integer(i));
                break;

            default:
                break;
            }
    }

    /**
     * Draws a 7x7 dark square in the top-right corner with a 5x5 light inside. The light is red
     * without a connected connection; when connected it is yellow or blue while a flash is
     * requested, orange when the writer has timed out, and green otherwise.
     */
    private void drawStatusLight(Graphics g)
    {
        g.setColor(0x2a2626);
        g.fillRect(GameConfig.screenWidth - 7, 0, 7, 7);
        int color = 0xff0000;
        if(connection != null && connection.connected)
            if(yellowFlash)
            {
                color = 0xffff00;
                // A flash lasts two paints: flashTicks goes to 1, then to 2, which clears the flag
                // and resets the counter for the next flash.
                flashTicks++;
                if(flashTicks > 1)
                {
                    yellowFlash = false;
                    flashTicks = 0;
                }
            } else
            if(blueFlash)
            {
                color = 255;
                flashTicks++;
                if(flashTicks > 1)
                {
                    blueFlash = false;
                    flashTicks = 0;
                }
            } else
            if(connection.writer.timedOut)
                color = 0xff4e00;
            else
                color = 0xff00;
        g.setColor(color);
        g.fillRect(GameConfig.screenWidth - 6, 1, 5, 5);
    }

    public final void paint(Graphics g)
    {
        try
        {
            // Face 0, style 0, size 8 is the small plain system font. The status light is drawn
            // last, so it stays on top of the screen and the key handler's overlay.
            g.setFont(Font.getFont(0, 0, 8));
            currentScreen.paint(g);
            keyHandler.paint(g);
            drawStatusLight(g);
        }
        catch(Exception e)
        {
            // A failing paint is logged with stateCode, and the next frame simply paints again.
            e.printStackTrace();
            GameUtils.logMessage((new StringBuffer()).append("Paint Error state:").append(stateCode).toString());
        }
    }

    /**
     * Calls setState only when the mapped state differs, so moving between codes of one screen
     * (e.g. 10 to 13, all state 6) keeps the screen and the writer's waiting flag. Codes without a
     * case keep the current state; e.g. 72 selects state 9, which shows guildScreen.
     */
    public final void setStateCode(int s)
    {
        // The previous code is recorded and stateChanged cleared before the mapping, even when the
        // state ends up unchanged.
        stateChanged = false;
        prevStateCode = stateCode;
        stateCode = s;
        int newState = state;
        switch(stateCode)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: //'\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: //'\006'
        case 7: // '\007'
        case 8: // '\b'
        case 115:
        case 136:
        case 140:
        case 141:
       case 142:
            newState = 0;
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
            newState = 6;
            break;

        case 15: // '\017'
        case 16: //'\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: //'\023'
            newState = 5;
            break;

        case 70: //'F'
        case 71: //'G'
        case 72: // 'H'
        case 73: //'I'
        case 74: // 'J'
        case 75: // 'K'
        case 76: // 'L'
        case 77: // 'M'
        case 78: // 'N'
        case 79: // 'O'
            newState = 9;
            break;

        case 9: // '\t'
            newState = 3;
            break;

        case 40: // '('
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
            newState = 2;
            break;
            
        case 47:
        	newState = 21;
        	break;
        case 109:
        	newState = 14;
        	break;
        case 100:
        case 101:
        case 139:
        	newState = 13;
        	break;
        case 50: // '2'
        case 51: // '3'
        case 53: // '5'
            newState = 10;
            break;

        case 60: // '<'
        case 61: // '='
        case 62: // '>'
            newState = 11;
            break;

        case 91: // '['
            newState = 12;
            break;

        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
            newState = 8;
            break;

        case 20: // '\024'
            newState = 7;
            break;

        case 112: // 'p'
        case 113: // 'q'
        case 114: // 'r'
            newState = 17;
            break;

        case 137:
            newState = 19;
            break;
            
        case 106:
        	newState = 18;
        	break;
            
        case 138:
        	newState = 20;
        	break;
            
        case 110: // 'n'
        case 111: // 'o'
            newState = 15;
            break;
        case 80:
        case 81:
        	newState = 16;
        	break;
        }
        if(newState != state)
            setState(newState);
    }

    /**
     * Sends the player's tag followed by s; nothing is sent while disconnected. It reads
     * mainScreen.player, so a player must exist before any send on a live connection.
     */
    public final void sendString(int id, String s)
    {
        if(connection != null && connection.connected)
            connection.sendPacket(id, (new StringBuffer()).append(mainScreen.player.playerTag).append(s).toString());
    }

    /**
     * Works like sendString with the decimal text of s, e.g. 42 is sent as the tag followed by
     * "42".
     */
    public final void sendInt(int id, int s)
    {
        if(connection != null && connection.connected)
            connection.sendPacket(id, (new StringBuffer()).append(mainScreen.player.playerTag).append(String.valueOf(s)).toString());
    }

    /**
     * Reuses an existing connection object and reads the server URL from the application property
     * Server-URL, falling back to a built-in socket URL; failures from connecting propagate to the
     * caller.
     */
    public final void connect(int serverId)
        throws Exception
    {
        if(connection == null)
            connection = new NetworkConnection();
        String serverUrl = GameMIDlet.getInstance().getAppProperty("Server-URL");
        if(serverUrl == null)
            serverUrl = "socket://203.0.113.10:1868";
        GameUtils.logMessage((new StringBuffer()).append("CONNECTION:").append(serverUrl).toString());
        connection.connect(serverUrl);
    }

    /**
     * Clearing the field makes sends a no-op and turns the status light red until connect runs
     * again. If connection.disconnect throws, the exception is swallowed before the field is
     * cleared, so it stays set.
     */
    public final void disconnect()
    {
        try
        {
            if(connection == null)
                return;
            GameUtils.logMessage((new StringBuffer()).append("主线程").append("-下线").toString());
            connection.disconnect();
            connection = null;
        }
        catch(Exception ied) { }
    }

    public final boolean isDownKey(int j)
    {
        // 56 is KEY_NUM8; the other direction helpers likewise pair a negative device code with
        // KEY_NUM2, KEY_NUM4 or KEY_NUM6.
        if(j == -2 || j == 56)
            return true;
        else
            return false;
    }

    public final boolean isSelectKey(int j)
    {
        // 53 is KEY_NUM5. -6 also satisfies isRightSoftKey, so a caller that tests isSelectKey
        // first treats that key as select.
        if(j == -5 || j == -6 || j == 53)
            return true;
        else
            return false;
    }

    public final boolean isLeftKey(int j)
    {
        if(j == -3 || j == 52)
            return true;
        else
            return false;
    }

    public final boolean isRightKey(int j)
    {
        if(j == -4 || j == 54)
            return true;
        else
            return false;
    }

    public final boolean isUpKey(int j)
    {
        if(j == -1 || j == 50)
            return true;
        else
            return false;
    }

    public final boolean isRightSoftKey(int j)
    {
        if(j == -6)
            return true;
        else
            return false;
    }

    public final boolean isLeftSoftKey(int j)
    {
        if(j == -7)
            return true;
        else
            return false;
    }

    /**
     * Runs only while the current asset widget is an OptionPopup (type 11) with awaitingServer of 1 and
     * the state code is not 4. Each frame adds cellSize to waitTicks, and at 10000 ms (200 frames
     * at 50 ms) the writer is marked ready and a message is shown. waitTicks is not reset here, so
     * the message repeats every frame while these conditions hold.
     */
    public final void checkServerTimeout()
    {
        if(assets.hasHero && stateCode != 4)
            if(assets.current().getType() == 11)
            {
                OptionPopup p = (OptionPopup)assets.current();
                if(p.awaitingServer == 1)
                {
                    waitTicks += GameConfig.cellSize;
                    if(waitTicks >= 10000)
                    {
                        // Marking the writer ready also stops tickTimeout from adding to the
                        // writer's own wait counter.
                        connection.writer.readyToSend = true;
                        dialog.showMessage("\u670d\u52A1\u5668\u8D85\u65F6,\u8BF7\u91CD\u8BD5", true);
                    }
                }
            }
    }

    /**
     * Sends packet 8 as "map|room|x|y" after the player tag, e.g. "3|7|120|88". Nothing is
     * sent without a player, a connection, a map from 1 to 45 and a nonzero room, or while in
     * state 16. After sending, the writer is stopped and its queue flushed.
     */
    public final void sendPlayerStatus()
    {
        if(mainScreen.player == null)
            return;
        PlayerData p = mainScreen.player;
        if(connection == null || p.mapIndex <= 0 || p.roomIndex == 0)
            return;
        if(p.mapIndex > 45 || state == 16)
        {
            return;
        } else
        {
            sendString(8, (new StringBuffer()).append(p.mapIndex).append("|").append(p.roomIndex).append("|").append(p.anchorX).append("|").append(p.anchorY).toString());
            if(connection.writer != null)
            {
                connection.writer.shutdown();
                connection.writer.flushQueue();
            }
            return;
        }
    }

}
