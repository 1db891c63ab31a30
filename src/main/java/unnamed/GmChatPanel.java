/*
 * A chat panel for talking with a GM. It turns chat events into prefixed text lines, keeps them in
 * a bounded Vector of wrapped lines and draws a scrolling view with a scrollbar thumb. addMessage
 * wraps and stores lines, drops the oldest beyond 300 and recomputes the thumb. handleScrollKeys
 * moves scrollOffset and the thumb one line per key. scrollOffset, atBottom, thumbTop, thumbHeight
 * and thumbGap are shared by addMessage, openInput and the key handling, and must stay in step.
 * The scrollbar track runs from y 14 to 291, which is 277 pixels. tick calls onShow while
 * host.state is 21 and then update, which acts only once onShow has set stateChanged.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//聊天界面
public final class GmChatPanel extends BaseScreen
{
	//对父控制器类的引用
	private GameCanvas host;
	//消息频道
	private byte channel;
	//消息前缀
	public String prefix = "[求助]";
	/** 显示聊天内容 */
	private Vector messages;
	/** 显示多少行 */
	private int visibleLines = 14;
	//显示范围的起始行
	public int scrollOffset;
	/** 当显示范围在最下方 */
	public boolean atBottom;
	/**
	 * Rises with every stored line until it reaches maxMessages. Since lines are then removed and
	 * added in pairs, it equals messages.size() after addMessage.
	 */
	private int messageCount;
	/**
	 * The limit on stored wrapped lines, not on whole messages.
	 */
	private int maxMessages = 300;
	//等待发送的消息
	public String pendingMessage;
	/** GM账号 */
	public boolean isGm = false;
	/** 滚动条立方体高度 */
	public int thumbHeight;
	/** 滚动条立方体当前坐标 */
	public int thumbTop;
	/** 滚动条立方体移动距离 */
	public int thumbGap;
	
	//构造函数
	public GmChatPanel( GameCanvas host )
	{
		this.host = host;
		//界面美化
		this.display = host.assets;
		//聊天信息
		this.messages = new Vector();
		//聊天滚动条水晶
		GameUtils.loadImages( "/img/ui/combodark" , 2 );
	}
	
	//处理服务器消息包		
	public final void handlePacket( Packet packet )
	{
		//消息内容
		String gameMsg;
		try
		{
			// The body is decoded as UTF-8. Any decoding or substring failure is printed and the
			// packet is ignored.
			gameMsg = new String( packet.body , "UTF-8" );
			switch ( packet.type )
			{
				//0x72 消息包
				case 0x72:			
					// For type 0x72, the GM name is everything after the first 8 characters of the
					// body.
					host.cityScene.gmName = gameMsg.substring( 8 );
					break;
			}
		}catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	//聊天消息包事件
	public final void onChatEvent( int command , String msgContent )
	{
		String gmMsg = "";
		switch ( command )
		{
			//聊天消息
			case 0x133:
				this.channel = 0;
				//"1":玩家自己发送的聊天内容
				//"2":GM消息
				//消息从第6位数开始判断
				gmMsg = msgContent.substring( 6 , 7 );
				break;
			default:
				break;
		}
		// Flag "1" echoes the player's own pendingMessage, with the prefix and the player name,
		// then clears it so it is not shown twice.
		if ( gmMsg.equals( "1" ) )
		{
			//在消息前添加对话类型
			this.pendingMessage = new StringBuffer().append( this.prefix ).append( GameUtils.stripSuffix( host.mainScreen.player.name ) ).append( ":" ).append( this.pendingMessage ).toString();
			addMessage( this.pendingMessage , this.channel );
			this.pendingMessage = "";
		}
		else if ( gmMsg.equals( "2" ) )
		{
			// A GM reply also posts a notice to the city chat, so it is seen outside this panel.
			host.cityScene.addChatLine( 5 , "请进入GM帮助菜单与GM对话" , true );
			addMessage( new StringBuffer().append( this.prefix ).append( GameUtils.stripSuffix( msgContent.substring( 0 , 6 ) ) ).append( ":" ).append( msgContent.substring( 7 ) ).toString() , this.channel );
		}
	}
	
	public final void addMessage( String message , byte channel )
	{
		//将信息进行换行处理
		String[] lines = UiBuilder.wrapText( message , 215 , true , channel );
		for ( int i = 0; i < lines.length; i++ )
		{
			if ( this.messageCount < this.maxMessages )
			{
				this.messages.addElement( lines[i] );
				this.messageCount++;
			}
			else
			{
				// At the limit the oldest line is dropped. A view scrolled up moves one line back
				// so it keeps showing the same lines. A view at offset 0 is treated as following
				// the bottom instead.
				this.messages.removeElementAt( 0 );
				this.messages.addElement( lines[i] );
				if ( this.scrollOffset == 0 )
					this.atBottom = true;
				else
					this.scrollOffset = Math.max( this.scrollOffset - 1 , 0 );
			}
		}
		// The thumb is proportional to the visible share of the lines, with a minimum of 35
		// pixels. With 28 lines this gives 277*14/28 = 138. With 300 lines it gives 12, which is
		// raised to 35.
		this.thumbHeight = Math.max( 35 , 277 * visibleLines / this.messageCount );
		// A view exactly full counts as at the bottom, so from then on new lines keep it scrolled
		// to the end.
		if ( this.messages.size() == visibleLines )
			this.atBottom = true;
		if ( this.atBottom )
		{
			// Following the bottom shows the newest 14 lines and places the thumb at the bottom of
			// the track.
			this.scrollOffset = this.messages.size() - visibleLines;
			this.thumbTop = 291 - this.thumbHeight;
		}
		else
		{	
			// Only a minimum-size thumb is moved here. When messageCount is exactly 286, the thumb
			// resets to the top of the track.
			if ( this.thumbHeight == 35 )
			{
				if ( ( maxMessages - visibleLines - this.messageCount ) == 0 )
				{
					this.thumbTop = 14;
					this.thumbGap = 277 - this.thumbHeight;
				}
				else
				{
					// Otherwise the thumb moves up by the travel left above it, divided by the
					// steps left before the limit, and never above 14. The gap below it is then
					// recomputed.
					this.thumbTop = Math.max( 14 , this.thumbTop - ( 277 - this.thumbHeight - this.thumbGap ) / ( maxMessages - visibleLines - this.messageCount ) );
					this.thumbGap = 291 - 1 - this.thumbTop - this.thumbHeight;
				}
			}
		}				
	}

	//绘制方法		
	public final void paint( Graphics graphics )
	{
		// Drawing happens only in host state 47.
		switch ( host.stateCode )
		{
			//执行聊天群聊模式画面
			case 47:
				drawScreen( graphics );
				break;
		}
	}
	
	//显示界面时执行的方法
	public final void onShow()
	{
		// Runs once per state change: only while this panel is current and stateChanged is still
		// false, which it then sets.
		if ( host.currentScreen == this && !host.stateChanged )
		{
			host.stateChanged = true;
			switch ( host.stateCode )
			{
				//执行聊天群聊模式画面
				case 47:
					openInput();
					break;
			}
		}
	}
	
	//聊天界面各个部分的绘制
	public final void drawScreen( Graphics g )
	{
		//界面背景dialog类父类框框
		int dialog_bg_x = 0;
		int dialog_bg_y = 0;
		int dialog_bg_w = 0;
		int dialog_bg_h = 0;
		//背景
		host.dialog.drawBackground( g , false );
		//绘制标题
		host.dialog.drawLevelIndicators( g , 0x0b , 1 , true );
		//滚动条
		drawScrollbar( g );
		//绘制留言板信息
		drawMessages( g , 21 , 24 , 197 , 256 );
		//绘制快捷菜单按键
		display.drawAll( g );
	}
	
	//滚动条
	public final void drawScrollbar( Graphics g )
	{
		//边框
		g.setColor( 0x0 );
		// The frame covers the track from y 14 down to 290, at x 223.
		g.drawRect( 223 , 14 , 5 , 276 );
		//是否显示已满
		if ( this.messageCount <= visibleLines )
		{
			//水晶背面
			g.setColor( 0x8ac4b8 );
			g.fillRect( 224 , 15 , 3 , 274 );
			return;
		}
		g.setColor( 0x186b7b );
		g.fillRect( 224 , 15 , 3 , 274 );
		//水晶
		g.setColor( 0x8ac4b8 );
		// The thumb is drawn 1 pixel below thumbTop and 4 pixels shorter than thumbHeight.
		g.fillRect( 224 , this.thumbTop + 1 , 3 , this.thumbHeight - 4 );
	}
	
	//绘制聊天消息
	public final void drawMessages( Graphics g , int x , int y , int w , int h )
	{
		//显示行数
		int visibleLines = h / 18;
		//聊天信息输出范围
		g.setClip( x , y , w , h );
		// Rows are 18 pixels apart. For the call with h 256, the local row count is 256/18 = 14,
		// which matches the visibleLines field.
		int row = 0;
		// end is capped at the number of stored lines, so a short history draws fewer rows.
		int end = Math.min( this.scrollOffset + visibleLines , this.messages.size() );
		for ( int index = this.scrollOffset; index < end; index++ )
		{
			g.setColor( 0xffe982 );
			//跳过首字符
			g.drawString( ( (String) this.messages.elementAt( index ) ).substring( 1 ) , x , y + row * 18 , 0 );
			row++;
		}
		//复原绘制范围
		g.setClip( 0 , 0 , GameConfig.screenWidth , GameConfig.screenHeight );
	}
	
	//开始编辑聊天界面
	public final void openInput()
	{
		// Replaces the display contents with one disabled, single-empty-entry list at the bottom
		// of the screen, and selects it.
		display.clear();
		//创建空白菜单
		ScrollMenu scrollMenu;
		(scrollMenu = host.dialog.newOptionList( new String[]{ ""  }, null, 0, GameConfig.screenHeight , 0x24, true )).enabled = false;
		display.add( scrollMenu );
		display.select( 0 );
		//如果消息内容大于可显示内容
		if ( this.messageCount > visibleLines )
		{
			// Opening the panel with more lines than the view holds jumps to the newest lines,
			// with the thumb at the bottom.
			this.scrollOffset = this.messages.size() - visibleLines;
			this.thumbTop = 291 - this.thumbHeight;
			this.atBottom = true;
		}
	}
	
	//重置按键
	public final void resetKey()
	{
		// -100 serves as the "no key" value between frames.
		this.key = -100;
	}
	
	//消息执行动作方法
	public final void update()
	{
		// Nothing happens until onShow has marked the state change.
		if( !host.stateChanged )
		{
			return;
		}
		switch ( host.stateCode )
		{
			//執行聊天群聊模式畫面
			case 47:
				// When display.hasHero is true, the select or right soft key removes the selected
				// display item. Otherwise the keys scroll the chat.
				if ( display.hasHero )
				{
					//按下选择键或右软键
					if ( ( host.isSelectKey( key ) || host.isRightSoftKey( key ) ) )
						display.removeAt( display.selectedIndex );
				}
				else
				{
					handleScrollKeys();
				}
				break;
		}
		// The key is cleared after each update, so one press acts only once.
		resetKey();
	}
	
	//如果在聊天栏中的话
	public final void handleScrollKeys()
	{
		//如果按下上箭头
		if ( host.isUpKey( key ) )
		{
			// Up moves the view one line toward the start, not below 0.
			this.scrollOffset = Math.max( this.scrollOffset - 1 , 0 );
			//当显示范围最顶部
			if ( this.scrollOffset == 0 )
			{
				//重置水晶的起始坐标
				this.thumbTop = 14;
				//水晶可移动距离
				this.thumbGap = 291 - 14 - this.thumbHeight;
			}
			else
			{
				// The thumb moves up by the distance above it divided by the steps left. With
				// thumbTop 114, height 35 and gap 141, that distance is 101. At offset 5 the thumb
				// moves 20 pixels, to 94.
				this.thumbTop = Math.max( 14 , this.thumbTop - ( 277 - this.thumbHeight - this.thumbGap ) / this.scrollOffset );
				this.thumbGap = 290 - this.thumbTop - this.thumbHeight;
			}
			//不在最底部
			if ( this.scrollOffset < this.messages.size() - visibleLines )
			{
				this.atBottom = false;
			}
		}
		//如果按下下箭头
		else if ( host.isDownKey( key ) )
		{
			if ( this.messages.size() > visibleLines )
			{
				// Down scrolls only when lines overflow the view, and stops at the last full page.
				this.scrollOffset = Math.min( this.scrollOffset + 1 , this.messages.size() - visibleLines );
			}
			if ( this.scrollOffset == this.messages.size() - visibleLines )
			{
				this.atBottom = true;
			}
			//滚动到最底部时
			if ( ( this.messageCount - this.scrollOffset - visibleLines ) == 0 )
			{
				//水晶的坐标重置到底部
				this.thumbTop = 291 - this.thumbHeight;
				this.thumbGap = 0;
			}
			else
			{
				// The thumb moves down by the gap divided by the steps left, at most to one pixel
				// above the bottom. A gap of 100 with 4 steps left moves it 25 pixels.
				this.thumbTop = Math.min( 291 - this.thumbHeight - 1 , this.thumbTop + this.thumbGap / ( this.messageCount - this.scrollOffset - visibleLines ) );
				this.thumbGap = 290 - this.thumbTop - this.thumbHeight;
			}
		}
		else if ( host.isRightSoftKey( key ) )
		{
			// The right soft key opens a text entry dialog only while the GM chat is open, after
			// switching the host to state 4.
			if ( host.cityScene.gmChatOpen )
			{
				ActionItem act = new ActionItem( host , "内容" , "" , 30 , true , 4 );
				host.setState( 4 );
				act.openDialog( 0 );
			}
		}
		else if( host.isLeftSoftKey( key ) || key == 51 )
		{
			//返回上一界面
			if ( isGm )
			{
				// Key code 51 is the 3 key. It leaves like the left soft key: GM accounts restart
				// the battle, and others return to the city.
				host.fightScreen.restartBattle();
			}
			else
			{
				host.cityScene.returnToCity();
			}
		}
	}

	public final void setKey( int key )
	{
		this.key = key;
	}
	
	public final void tick()
	{
		// While in state 21, onShow is called every tick. Its stateChanged guard makes it act only
		// once.
		if ( host.state == 21 )
		{
			onShow();
		}
		update();
	}
}
