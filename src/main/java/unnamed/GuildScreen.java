/*
 * Runs the guild screens: creating a guild, the paged guild list, the tabbed guild view (info,
 * members, points), the apply list, announcement editing, inviting by name and the experience
 * pool. On state entry, tick calls onShow once. onShow rebuilds the widget list in display for
 * game.stateCode and sends a request. After that, update passes each key to that state's handler.
 * Replies reach handlePacket, which parses '|'-separated fields into entries, guildInfo and the
 * ScrollMenu at display index 1. paint picks a draw method by state code. mode, page and pageCount
 * are shared by the builders, handlers and painters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GuildScreen extends BaseScreen
{
	/**
	 * Selected tab of the guild main screen: 0 info, 1 members, 2 points. It also decides how
	 * handleMemberRoles lays out rows and which actions buildMemberMenu offers. Handlers that
	 * leave for the city or chat set it back to 0.
	 */
	public byte mode = 0;
	/**
	 * One-based page number. Every list request sends page - 1, so page 1 is requested as 0.
	 */
	public int page = 1;

	/**
	 * Ceiling of totalCount / pageSize, never below 1, so the "page/pageCount" label always has a
	 * valid denominator.
	 */
	private int pageCount = 1;
	/**
	 * Record count taken from the first '|' field of the list replies. Only the page count is
	 * derived from it.
	 */
	private int totalCount;
	/**
	 * Seven rows per page. This matches setVisibleRows(7) on the tables and the down-key check
	 * against row 6 when paging.
	 */
	private byte pageSize = 7;

	/**
	 * Slot 0 holds a guild name. Slots 1 to 5 are filled in order by handleGuildInfo, and slot 6
	 * holds the reply's first six characters. The painters show slot 1 as points, slot 2 as level,
	 * slots 3 and 4 as members over capacity, slot 5 as the announcement and slot 6 under the
	 * leader label.
	 */
	public String[] guildInfo = new String[7];

	/**
	 * Frame counter for the paging arrows. It runs 0..11 and is halved to index wobbleOffsets, so
	 * each offset lasts two frames.
	 */
	public int animTick = 0;

	public GuildScreen( GameCanvas midlet )
	{
		// game and display are inherited fields. display is the widget list that every open method
		// clears and refills.
		this.game = midlet;
		display = midlet.assets;
		entries = new Vector();
		// Each slot starts as "" so the painters never pass null to drawString before the first
		// info reply arrives.
		for ( int i = 0; i < guildInfo.length; ++i )
		{
			guildInfo[i] = "";
		}
		// Seeds slot 0 with the player's current guild name. drawGuildInfo shows this slot as the
		// guild name.
		guildInfo[0] = game.mainScreen.player.guildName;

	}

	// -- Panel data --------------------------------------------------------

	private Vector entries;
	/**
	 * Pixel offsets for the paging arrows. Stepping through them moves an arrow out by up to 3
	 * pixels and back.
	 */
	public int[] wobbleOffsets = { 0, 1, 2, 3, 2, 1 };
	/**
	 * Name typed on the create screen. It is kept because handleCreateResult copies it to the
	 * player on success, and the success reply does not repeat the name.
	 */
	public String inputText = "";
	/**
	 * Set by showMessage and cleared by the first painter that checks it, so each queued message
	 * is shown once.
	 */
	private boolean dialogPending;
	private String pendingMessage;

	// =========================================================================
	// Network response
	// =========================================================================

	public final void handlePacket( Packet packet )
	{
		// Any exception during parsing, such as a short payload or a non-numeric count, is printed
		// and the rest of the packet is dropped. Fields already updated keep their new values.
		try
		{
			// payload text starts after a 6-character header
			String p = new String( packet.body, "UTF-8" );

			// Each reply type has its own handler. Every handler gets the text after the
			// six-character header.
			switch ( packet.type )
			{
			case 0xA1:
				handleCreateResult( p.substring( 6 ) );
				break;
			case 0xA2:
				handleApplyResult( p.substring( 6 ) );
				break;
			case 0xA3:
				handleApplyList( p.substring( 6 ) );
				break;
			case 0xA5:

				// The reply "11" to type 0xA5 clears the local guild name and rank, resets the tab
				// and returns to the city.
				if ( p.substring( 6 ).equals( "11" ) )
				{
					game.cityScene.returnToCity();
					this.mode = 0;
					game.mainScreen.player.guildName = "";
					game.mainScreen.player.guildRank = 0;
				}
				break;
			case 0xA7:
				// The member reply is parsed only when it has content after the header. Otherwise
				// the table keeps its previous rows.
				if ( p.length() > 6 )
				{
					handleMemberRoles( p.substring( 6 ) );
				}
				break;
			case 0xA8:
				handleJoinResult( p.substring( 6 ) );
				break;
			case 0xAD:
				handleGuildList( p.substring( 6 ) );
				break;
			case 0xAE:
				handleGuildInfo( p.substring( 6 ) );
				break;
			case 0x138:
				handleFriendResult( p.substring( 6 ) );
				break;
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}

	/**
	 * A first character of "1" means success. Any other reply is matched on everything after the
	 * first character. For example, "01" gives the no-such-player text and "02" gives the
	 * already-a-friend text. If nothing matches, an empty message is still shown.
	 */
	public final void handleFriendResult( String p )
	{
		String msg = "";
		// The name comes from the text of the widget at display index 1. On the member tab that
		// widget is the member table the request was sent from.
		ScrollMenu opts = (ScrollMenu) display.get( 1 );
		if ( p.substring( 0, 1 ).equals( "1" ) )
		{
			// Only the success branch changes local state: the name is appended to the player's
			// friend list.
			game.mainScreen.player.friends.addElement( opts.text );
			msg = new StringBuffer( "加" )
					.append( ( (ScrollMenu) display.get( 1 ) ).text ).append( "为好友" )
					.toString();
		}
		else if ( p.substring( 1 ).equals( "1" ) )
		{
			msg = "无此玩家";
		}
		else if ( p.substring( 1 ).equals( "2" ) )
		{
			msg = new StringBuffer( String.valueOf( opts.text ) ).append( "已在好友列表中" ).toString();
		}
		else if ( p.substring( 1 ).equals( "3" ) )
		{
			msg = "已达到好友上限";
		}
		game.dialog.showMessage( msg, true );
	}

	/**
	 * Only the four exact two-character codes produce a message. Any other reply is ignored.
	 * updateNameInput looks for the "sent" text to go back to state 75.
	 */
	public final void handleJoinResult( String p )
	{
		if ( p.equals( "01" ) )
		{
			showMessage( "对方不在线" );
		}
		else if ( p.equals( "02" ) )
		{
			showMessage( "对方已有公会" );
		}
		else if ( p.equals( "03" ) )
		{
			showMessage( "公会人数已满" );
		}
		else if ( p.equals( "11" ) )
		{
			showMessage( "邀请已发送" );
		}
	}

	/**
	 * The reply format is "count|name|status|name|status|...|". Example: "9|amy|1|bob|0|" gives
	 * totalCount 9, pageCount 2 and entries [amy, online text, bob, offline text], which makes two
	 * table rows. Every field must be followed by '|', so trailing text without one is not read.
	 */
	public final void handleApplyList( String p )
	{
		entries.removeAllElements();
		int index = p.indexOf( "|" );
		totalCount = Integer.parseInt( p.substring( 0, index ) );
		// Ceiling division. For example, 14 records give 2 pages and 15 give 3.
		pageCount = totalCount % pageSize == 0 ? totalCount / pageSize
				: totalCount / pageSize + 1;
		// An empty list still reports one page, so the label reads 1/1 and the next-page checks
		// stay false.
		pageCount = pageCount == 0 ? 1 : pageCount;
		p = p.substring( index + 1 );
		while ( p.indexOf( "|" ) != -1 )
		{
			if ( p.indexOf( "|" ) != 0 )
			{
				index = p.indexOf( "|" );
				// A status of "0" or "1" is replaced by the offline or online label. Any other
				// value is stored as it came.
				if ( ( p.substring( 0, index ) ).equals( "0" ) )
					entries.addElement( "不在线" );
				else if ( ( p.substring( 0, index ) ).equals( "1" ) )
					entries.addElement( "在线" );
				else
					entries.addElement( p.substring( 0, index ) );
				p = p.substring( index + 1 );
			}
		}
		entries.size();
		ScrollMenu menu = (ScrollMenu) display.get( 1 );
		// Entries are read as name/status pairs. An odd leftover entry produces no row.
		String as2[][] = new String[entries.size() / 2][2];
		for ( int i2 = 0; i2 < entries.size() / 2; i2++ )
		{
			// The name is passed through stripSuffix for display only. entries keeps the raw name,
			// which updateApplyList sends back with approve or reject.
			as2[i2][0] = GameUtils.stripSuffix( ( (String) entries.elementAt( 2 * i2 ) ) );
			as2[i2][1] = (String) entries.elementAt( 2 * i2 + 1 );
		}

		menu.setRows( as2 );
		menu.setColumnOffsets( new int[]
		{ 30, 130 } );
		game.dialog.resetSelection( 1 );
	}

	/**
	 * Fields come in groups of four: name, rank code, a third value and an online flag. Example:
	 * "2|amy|4|120|1|" gives entries [amy, leader label, 120] and flags ["1"]. entries therefore
	 * holds name/rank/value triples, and the flags go to a separate vector used for row colours.
	 */
	public final void handleMemberRoles( String p )
	{
		entries.removeAllElements();
		int index = p.indexOf( "|" );
		totalCount = Integer.parseInt( p.substring( 0, index ) );
		p = p.substring( index + 1 );
		pageCount = totalCount % pageSize == 0 ? totalCount / pageSize
				: totalCount / pageSize + 1;
		pageCount = pageCount == 0 ? 1 : pageCount;
		int k = 0;
		Vector vector = new Vector();
		while ( p.indexOf( "|" ) != -1 )
		{
			if ( p.indexOf( "|" ) != 0 )
			{
				index = p.indexOf( "|" );
				if ( k == 1 )
				{
					// Rank codes 4, 3 and 2 map to the leader, officer and member labels. Any
					// other code adds no entry.
					if ( ( p.substring( 0, index ) ).equals( "4" ) )
						entries.addElement( "会长" );
					else if ( ( p.substring( 0, index ) ).equals( "3" ) )
						entries.addElement( "官员" );
					else if ( ( p.substring( 0, index ) ).equals( "2" ) )
						entries.addElement( "会员" );
				}
				else if ( k == 3 )
				{
					vector.addElement( p.substring( 0, index ) );
				}
				else
				{
					entries.addElement( p.substring( 0, index ) );
				}
				p = p.substring( index + 1 );
				// k counts 0,1,2,3,0,... to track which field of the four-field record is being
				// read.
				k = k == 3 ? 0 : k + 1;
			}
		}

		// Row colours, one per record in the same order as the rows. A flag of "1" picks 0x992200
		// and anything else picks 0xb36629.
		int[] ai = new int[vector.size()];
		for ( int i = 0; i < ai.length; i++ )
		{
			if ( ( (String) vector.elementAt( i ) ).equals( "1" ) )
				ai[i] = 0x992200;
			else
				ai[i] = 0xb36629;
		}

		if ( entries.size() > 0 )
		{
			entries.size();
			ScrollMenu menu = (ScrollMenu) display.get( 1 );
			String as2[][];
			int i1;
			// Tab 1 shows name and rank with per-row colours. Tab 2 shows name and the third value
			// under the points column. Tab 0 has no table, so nothing is filled.
			switch ( mode )
			{
			case 1:
				as2 = new String[entries.size() / 3][2];
				for ( i1 = 0; i1 < entries.size() / 3; i1++ )
				{
					as2[i1][0] = GameUtils
							.stripSuffix( ( (String) entries.elementAt( 3 * i1 ) ) );
					// The rank label gets two leading spaces. This is why buildMemberMenu trims
					// the cell before comparing it with the member label.
					as2[i1][1] = new StringBuffer( "  " ).append(
							(String) entries.elementAt( 3 * i1 + 1 ) ).toString();
				}

				menu.setRows( as2 );
				menu.setRowColors( ai );
				menu.setColumnOffsets( getColumnWidths( mode ) );
				break;

			case 2:
				as2 = new String[entries.size() / 3][2];
				for ( i1 = 0; i1 < entries.size() / 3; i1++ )
				{
					as2[i1][0] = GameUtils
							.stripSuffix( ( (String) entries.elementAt( 3 * i1 ) ) );
					as2[i1][1] = new StringBuffer( "   " ).append(
							(String) entries.elementAt( 3 * i1 + 2 ) ).toString();
				}

				menu.setRows( as2 );
				menu.setColumnOffsets( getColumnWidths( mode ) );
				break;
			}
		}
		game.dialog.resetSelection( 1 );
	}

	/**
	 * The first six characters go to slot 6 and index 6 is skipped as a separator. The remaining
	 * fields fill slots 1 upward. Example: "leader|500|3|12|30|hello|" gives slot 6 "leader" and
	 * slots 1 to 5 as 500, 3, 12, 30 and hello.
	 */
	public final void handleGuildInfo( String p )
	{
		int n = 1;
		this.guildInfo[6] = p.substring( 0, 6 );
		p = p.substring( 7 );
		while ( p.indexOf( "|" ) != -1 )
		{
			if ( p.indexOf( "|" ) != 0 )
			{
				int i = p.indexOf( "|" );
				this.guildInfo[n] = p.substring( 0, i );
				p = p.substring( i + 1 );
				n++;
			}
			else
			{
				// An empty field, such as an empty announcement, arrives as a bare '|'. It is
				// consumed and stored as "".
				this.guildInfo[n] = "";
				p = p.substring( 1 );
				n++;
			}
		}
		game.dialog.resetSelection( 0 );
	}

	/**
	 * On success the rank is set to 1. updateGuildList treats rank 1 as an application already in
	 * progress.
	 */
	public final void handleApplyResult( String p )
	{
		if ( p.equals( "1" ) )
		{
			showMessage( "申请成功" );
			game.mainScreen.player.guildRank = 1;
		}
		else if ( p.length() > 1 )
		{
			if ( p.substring( 1 ).equals( "1" ) )
				showMessage( "正在申请公会" );
			else if ( p.substring( 1 ).equals( "2" ) )
				showMessage( "已有公会" );
		}
	}

	/**
	 * The reply format is "count|name|level|...|". Pairs become rows, and the raw names stay in
	 * entries for the 0xae and 0xa2 requests sent from updateGuildList.
	 */
	public final void handleGuildList( String p )
	{
		entries.removeAllElements();
		int i = p.indexOf( "|" );
		totalCount = Integer.parseInt( p.substring( 0, i ) );
		pageCount = totalCount % pageSize == 0 ? totalCount / pageSize
				: totalCount / pageSize + 1;
		pageCount = pageCount == 0 ? 1 : pageCount;
		p = p.substring( i + 1 );
		while ( p.indexOf( "|" ) != -1 )
		{
			if ( p.indexOf( "|" ) != 0 )
			{
				int j = p.indexOf( "|" );
				entries.addElement( p.substring( 0, j ) );
				p = p.substring( j + 1 );
			}
		}
		entries.size();
		ScrollMenu menu = (ScrollMenu) display.get( 1 );
		String as2[][] = new String[entries.size() / 2][2];
		for ( int i2 = 0; i2 < entries.size() / 2; i2++ )
		{
			as2[i2][0] = GameUtils.stripSuffix( ( (String) entries.elementAt( 2 * i2 ) ) );
			// The level column is indented with three spaces inside the cell text.
			as2[i2][1] = new StringBuffer( "   " ).append(
					(String) entries.elementAt( 2 * i2 + 1 ) ).toString();
		}

		menu.setRows( as2 );
		menu.setColumnOffsets( new int[]
		{ 30, 130 } );
		game.dialog.resetSelection( 1 );
	}

	/**
	 * On success the rank is set to 4, the value buildMemberMenu treats as leader. The name comes
	 * from inputText.
	 */
	public final void handleCreateResult( String p )
	{
		if ( p.equals( "1" ) )
		{
			showMessage( "创建成功" );
			game.mainScreen.player.guildName = this.inputText;
			// 20000 is taken from energy, the same amount the create screen lists as required
			// money.
			game.mainScreen.player.energy = game.mainScreen.player.energy - 20000;
			this.guildInfo[0] = game.mainScreen.player.guildName;
			game.mainScreen.player.guildRank = 4;
		}
		else if ( p.length() > 1 )
		{
			if ( p.substring( 1 ).equals( "1" ) )
				showMessage( "名称重复" );
			else if ( p.substring( 1 ).equals( "2" ) )
				showMessage( "金钱不足" );
			else if ( p.substring( 1 ).equals( "3" ) )
				showMessage( "等级不足" );
			else if ( p.substring( 1 ).equals( "4" ) )
				showMessage( "已有公会" );
			else if ( p.substring( 1 ).equals( "5" ) )
				showMessage( "已申请公会" );
		}
	}

	// =========================================================================
	// Rendering dispatch
	// =========================================================================

	public final void paint( Graphics g )
	{
		// The stateCode values here match those in onShow and update. A state not listed draws
		// nothing.
		switch ( game.stateCode )
		{
		case 78:
			drawPager( g );
			break;
		case 71:
			drawGuildList( g );
			break;
		case 75:
			drawGuildMain( g );
			break;
		case 76:
			drawAnnounceInput( g );
			break;
		case 72:
			drawExpPool( g );
			break;
		case 74:
			drawWelfare( g );
			break;
		case 73:
			drawCopyInfo( g );
			break;
		case 70:
			drawCreateGuild( g );
			break;
		case 79:
			drawGuildInfo( g );
			break;
		case 77:
			drawNameInput( g );
			break;
		}
	}

	/**
	 * Labels are anchored at the top left (20) and values at the top centre (17) at x 154. Slot 6
	 * is passed through stripSuffix, while slot 0 is shown as stored.
	 */
	public final void drawGuildInfo( Graphics g )
	{
		game.dialog.drawBackground( g, false );
		GameUtils.drawFrame( g, 12, 37, 217, 254, AnchoredWidget.borderColors,
				true, true );
		game.dialog.drawLevelIndicators( g, 0, 1, true );
		g.drawImage( game.dialog.headerImages[1], 100, 69, 0 );
		g.drawImage( game.dialog.headerImages[1], 100, 108, 0 );
		g.drawImage( game.dialog.headerImages[1], 100, 140, 0 );
		g.drawImage( game.dialog.headerImages[1], 100, 172, 0 );
		g.drawImage( game.dialog.headerImages[1], 100, 207, 0 );
		g.setColor( 0x4457 );
		g.drawString( "公会名称", 25, 74, 20 );
		g.drawString( "会长昵称", 25, 113, 20 );
		g.drawString( "公会积分", 25, 145, 20 );
		g.drawString( "公会等级", 25, 176, 20 );
		g.drawString( "公会人数", 25, 211, 20 );
		g.setColor( 0x52fff9 );
		g.drawString( this.guildInfo[0], 154, 74, 17 );
		g.drawString( GameUtils.stripSuffix( this.guildInfo[6] ), 154, 113, 17 );
		g.drawString( this.guildInfo[1], 154, 145, 17 );
		g.drawString( this.guildInfo[2], 154, 176, 17 );
		// Member count and capacity are joined as "count/capacity", for example "12/30".
		g.drawString(
				new StringBuffer( String.valueOf( this.guildInfo[3] ) ).append( "/" )
						.append( this.guildInfo[4] ).toString(), 154, 211, 17 );

		display.drawAll( g );
	}

	/**
	 * Paints the apply list. The page label is anchored at the bottom centre (33) on the bottom
	 * screen edge, so it sits flush with the bottom.
	 */
	public final void drawPager( Graphics g )
	{
		game.dialog.drawBackground( g, false );
		game.dialog.drawLevelIndicators( g, 2, 1, true );
		g.setColor( 0xffffff );
		g.drawString( new StringBuffer( "第" ).append( this.page ).append( "/" )
				.append( this.pageCount ).append( "页" ).toString(),
				GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33 );
		display.drawAll( g );
		// animTick advances once per paint and wraps to 0 after 11. With six offsets, the index
		// animTick / 2 stays within 0..5.
		if ( this.page != 1 || this.page != this.pageCount )
		{
			this.animTick++;
			if ( this.animTick > this.wobbleOffsets.length * 2 - 1 )
			{
				this.animTick = 0;
			}
		}
		// The upper arrow appears only when an earlier page exists.
		if ( this.page != 1 )
			g.drawImage( game.dialog.sliderImages[2],
					GameConfig.screenWidth >> 1, 37
							+ this.wobbleOffsets[this.animTick / 2], 17 );
		// The lower arrow appears only when a later page exists. It is anchored bottom-centre at
		// 245 + (3 + h) * 2 minus the wobble, so with h = 10 it sits at 271 down to 268.
		// Subtracting the offset makes it move opposite to the upper arrow.
		if ( this.page != this.pageCount )
			g.drawImage( game.dialog.sliderImages[3],
					GameConfig.screenWidth >> 1, 245
							+ ( 3 + game.dialog.sliderImages[2].getHeight() ) * 2
							- this.wobbleOffsets[this.animTick / 2], 33 );
	}

	public final void drawNameInput( Graphics g )
	{
		game.dialog.drawBackground( g, false );
		GameUtils.drawFrame( g, 11, 75, 218, 140, AnchoredWidget.borderColors,
				true, true );
		game.dialog.drawLevelIndicators( g, 0, 1, true );
		g.drawImage( game.dialog.scrollImages[1], GameConfig.screenWidth >> 1, 96, 17 );
		g.setColor( 0x52fff9 );
		g.drawString( "输入对方昵称", 50, 100, 0 );
		display.drawAll( g );
		// The queued message is handed to the dialog after the widgets are drawn. The flag is
		// cleared at once, so later frames do not show it again.
		if ( this.dialogPending )
		{
			game.dialog.showMessage( pendingMessage, true );
			this.dialogPending = false;
		}
	}

	/**
	 * Paints the announcement editor. The hint below the input states a 30-character limit, and
	 * openAnnounceEdit passes 30 to its TextInputItem.
	 */
	public final void drawAnnounceInput( Graphics g )
	{
		game.dialog.drawBackground( g, false );
		GameUtils.drawFrame( g, 11, 37, 218, 68, AnchoredWidget.borderColors, true,
				true );
		GameUtils.drawFrame( g, 11, 105, 218, 128, AnchoredWidget.borderColors,
				true, true );
		game.dialog.drawLevelIndicators( g, 0, 1, true );
		g.drawImage( game.dialog.scrollImages[1], GameConfig.screenWidth >> 1, 60, 17 );
		g.setColor( 0x52fff9 );
		g.drawString( "输入公告内容", 50, 64, 0 );
		g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 245, 17 );
		g.drawString( "公告内容不超过30个字", GameConfig.screenWidth >> 1, 250, 17 );
		display.drawAll( g );
	}

	/**
	 * Tab 0 draws the info panel itself. The other tabs rely on the widgets plus the arrows and
	 * page label drawn further down.
	 */
	public final void drawGuildMain( Graphics g )
	{
		int listY = 0;
		int listExtra = 0;

		game.dialog.drawBackground( g, false );
		switch ( this.mode )
		{
		case 0:
			GameUtils.drawFrame( g, 10, 33, 220, 260, AnchoredWidget.borderColors,
					true, true );
			g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 48, 17 );
			GameUtils.drawFrame( g, 19, 74, 202, 74, AnchoredWidget.borderColors,
					true, true );
			g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 150, 17 );
			g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 176, 17 );
			g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 202, 17 );
			g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 228, 17 );
			g.drawImage( game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 254, 17 );
			// The announcement is wrapped to 195 pixels, and each line is drawn 20 pixels below
			// the previous one starting at y 80.
			String[] s6 = UiBuilder.wrapText( this.guildInfo[5], 195, false, 0 );
			g.setColor( 0x52fff9 );
			g.drawString( "公会公告", 28, 52, 20 );
			g.setColor( 0x4457 );
			for ( int i4 = 0; i4 < s6.length; i4++ )
			{
				g.drawString( s6[i4], 28, 80 + 20 * i4, 0 );
			}
			g.setColor( 0x52fff9 );
			// The guild name here comes from the player rather than guildInfo[0], which may hold
			// another guild's name after browsing the guild list.
			g.drawString( new StringBuffer( "公会名称：" )
					.append( game.mainScreen.player.guildName ).toString(), 28, 154, 0 );
			g.drawString( new StringBuffer( "公会积分：" ).append( this.guildInfo[1] )
					.toString(), 28, 180, 0 );
			g.drawString( new StringBuffer( "公会等级：" ).append( this.guildInfo[2] )
					.toString(), 28, 206, 0 );
			g.drawString( new StringBuffer( "公会人数：" ).append( this.guildInfo[3] )
					.append( "/" ).append( this.guildInfo[4] ).toString(), 28, 232, 0 );
			g.drawString(
					new StringBuffer( "我的积分：" ).append( game.mainScreen.player.guildPoints )
							.toString(), 28, 258, 0 );
			break;
		default:
			break;
		}
		game.dialog.drawLevelIndicators( g, 2, 1, true );
		display.drawAll( g );
		// Paging arrows and the page label are drawn only on the member and points tabs. The same
		// wobble timing as drawPager is used.
		if ( this.mode != 0 )
		{
			if ( this.page != 1 || this.page != this.pageCount )
			{
				this.animTick++;
				if ( this.animTick > this.wobbleOffsets.length * 2 - 1 )
				{
					this.animTick = 0;
				}
			}
			if ( this.page != 1 )
				g.drawImage( game.dialog.sliderImages[2],
						GameConfig.screenWidth >> 1, 37
								+ this.wobbleOffsets[this.animTick / 2], 17 );
			if ( this.page != this.pageCount )
				g.drawImage( game.dialog.sliderImages[3],
						GameConfig.screenWidth >> 1, 245
								+ ( 3 + game.dialog.sliderImages[2].getHeight() ) * 2
								- this.wobbleOffsets[this.animTick / 2], 33 );
			g.setColor( 0xffffff );
			g.drawString( new StringBuffer( "第" ).append( this.page ).append( "/" )
					.append( this.pageCount ).append( "页" ).toString(),
					GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33 );
		}
		// Index 2 exists only when mode is not 0, so the mode check comes first. When the action
		// list is enabled it is painted again after the arrows and label so it stays on top of
		// them.
		if ( this.mode != 0 && display.get( 2 ).enabled )
		{
			display.get( 2 ).paint( g );
		}
	}

	/**
	 * Fixed text with no widgets: this screen does not call drawAll, and onShow builds nothing for
	 * its state.
	 */
	public final void drawWelfare( Graphics g )
	{
		game.dialog.drawBackground( g, true );
		g.setColor( 0xfbf0c3 );
		g.drawString( "公会福利", 20, 20, 0 );
		g.drawString( "今天福利：0/1", 20, 60, 0 );
		g.drawString( "领取人：会长或副会长", 20, 100, 0 );
		g.drawString( "领取次数：每天一次", 20, 140, 0 );
		g.drawString( "福利作用范围：当次领取城市", 20, 180, 0 );
		g.drawString( "福利：", 20, 220, 0 );
		g.drawString( "在15分钟内，领取地的会员", 50, 240, 0 );
		g.drawString( "都可获得高额经验", 20, 260, 0 );
	}

	/**
	 * Like drawWelfare, this is fixed text only, and onShow builds no widgets for its state.
	 */
	public final void drawCopyInfo( Graphics g )
	{
		game.dialog.drawBackground( g, true );
		g.setColor( 0xfbf0c3 );
		g.drawString( "公会副本", 20, 20, 0 );
		g.drawString( "普通区域剩余BOSS数：", 20, 60, 0 );
		g.drawString( "中级区域剩余BOSS数：", 20, 100, 0 );
		g.drawString( "高级区域剩余BOSS数：", 20, 140, 0 );
		g.drawString( "副本刷新周期：一周", 20, 180, 0 );
		g.drawString( "高级区域仅有荣誉会员才可进入", GameConfig.screenWidth >> 1, 240, 17 );
	}

	/**
	 * The help text says one coin buys ten experience. updateExpPool multiplies the typed amount
	 * by 10 before sending it.
	 */
	public final void drawExpPool( Graphics g )
	{
		game.dialog.drawBackground( g, true );
		g.setColor( 0xfbf0c3 );
		g.drawString( "可购买经验：", 20, 60, 0 );
		g.drawString( "输入购买金钱：", 20, 120, 0 );
		GameUtils.drawFrame( g, 2, 213, 236, 72, new int[]
		{ 0x908e7e }, false, true );
		g.setColor( 0xfbf0c3 );
		g.drawString( "经验池所存储的经验与公会等级", GameConfig.screenWidth >> 1, 220, 17 );
		g.drawString( "有关1铜币可以购买10点经验", GameConfig.screenWidth >> 1, 240, 17 );
		g.drawString( "每位会员每周仅能购买一次", GameConfig.screenWidth >> 1, 260, 17 );
		display.drawAll( g );
	}

	/**
	 * The guild list pages sideways. The arrows sit either side of the label at y 294: the left
	 * one is anchored at its top-left corner and the right one at its top-right corner (24).
	 */
	public final void drawGuildList( Graphics g )
	{
		game.dialog.drawBackground( g, false );
		game.dialog.drawLevelIndicators( g, 2, 1, true );
		g.setColor( 0xfbd584 );
		g.drawString( new StringBuffer( "第" ).append( this.page ).append( "/" )
				.append( this.pageCount ).append( "页" ).toString(),
				GameConfig.screenWidth >> 1, 290, 17 );
		if ( this.page != 1 || this.page != this.pageCount )
		{
			this.animTick++;
			if ( this.animTick > this.wobbleOffsets.length * 2 - 1 )
			{
				this.animTick = 0;
			}
		}
		if ( this.page != 1 )
			g.drawImage( game.dialog.sliderImages[0], 70
					+ this.wobbleOffsets[this.animTick / 2], 294, 0 );
		// The right arrow uses page < pageCount, matching the right-key check in updateGuildList.
		if ( this.page < this.pageCount )
			g.drawImage( game.dialog.sliderImages[1], GameConfig.screenWidth - 70
					- this.wobbleOffsets[this.animTick / 2], 294, 24 );

		display.drawAll( g );

		if ( this.dialogPending )
		{
			game.dialog.showMessage( pendingMessage, true );
			this.dialogPending = false;
		}
	}

	/**
	 * The listed conditions (level 20, 20000 coins) are shown as text only. The server reply codes
	 * in handleCreateResult report any failure.
	 */
	public final void drawCreateGuild( Graphics g )
	{
		game.dialog.drawBackground( g, false );
		GameUtils.drawFrame( g, 12, 37, 217, 98, AnchoredWidget.borderColors, true,
				true );
		GameUtils.drawFrame( g, 12, 137, 217, 140, AnchoredWidget.borderColors,
				true, true );
		game.dialog.drawLevelIndicators( g, 0, 1, true );
		g.drawImage( game.dialog.scrollImages[1], GameConfig.screenWidth >> 1, 61, 17 );
		g.drawImage( game.dialog.scrollImages[1], GameConfig.screenWidth >> 1, 153, 17 );
		g.setColor( 0x52fff9 );
		g.drawString( "输入公会名称:", 50, 65, 0 );
		g.drawString( "需要条件:", 50, 157, 0 );
		g.setColor( 0x4457 );
		g.drawString( "1.创建者至少达到20级", 46, 190, 0 );
		g.drawString( "2.需要金钱20000铜币", 46, 210, 0 );
		g.drawString( "3.公会名称为2-6个字", 46, 230, 0 );
		display.drawAll( g );
		if ( this.dialogPending )
		{
			game.dialog.showMessage( pendingMessage, true );
			this.dialogPending = false;
		}

	}

	// =========================================================================
	// State entry
	// =========================================================================

	public final void onShow()
	{

		// A false stateChanged means the current state has not been set up yet. Setting it to true
		// here makes the open method run once, and also lets update start handling keys. When a
		// pager changes page and re-sets state 75 or 78 and this runs again, the open method sends
		// page - 1 for the new page.
		if ( game.currentScreen == this && !game.stateChanged )
		{
			game.stateChanged = true;
			switch ( game.stateCode )
			{
			case 70:
				openCreateGuild();
				break;
			case 71:
				openGuildList();
				break;
			case 72:
				openExpShop();
				break;
			case 73:
				// States 73 and 74 draw fixed text and need no widgets or requests.
				break;
			case 74:
				break;
			case 75:
				openMemberMenu();
				break;
			case 76:
				openAnnounceEdit();
				break;
			case 77:
				openFriendNameInput();
				break;
			case 78:
				openApplyList();
				break;
			case 79:
				openGuildInfo();
				break;
			case 119:
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Shows only the title. The data is requested with 0xae by updateGuildList before it switches
	 * to this state.
	 */
	public final void openGuildInfo()
	{
		display.clear();
		Label menu = game.dialog.newLabel( "公会信息", GameConfig.screenWidth >> 1, 13, 17,
				0 );
		menu.frameHeight = 0;
		display.add( menu );
	}

	/**
	 * Widget indices are fixed: 0 title, 1 table, 2 action list. updateApplyList reads them by
	 * these numbers. The table starts with one empty row until handleApplyList replaces it.
	 */
	public final void openApplyList()
	{
		display.clear();
		Label menu = game.dialog.newLabel( "申请列表", GameConfig.screenWidth >> 1, 13, 17,
				0 );
		menu.frameHeight = 250;
		display.add( menu );
		ScrollMenu table = game.dialog.newOptionGrid( new String[][]
		{
		{ "" } }, new String[]
		{ "昵称", "在线状态" }, new int[]
		{ 30, 130 }, GameConfig.screenWidth >> 1, 42, 17, false );
		table.visible3 = false;
		table.footerOffset = 10;
		table.setVisibleRows( 7 );
		display.add( table );
		String[] x = new String[]
		{ "查看资料", "批准入会", "拒绝入会" };

		ScrollMenu m = game.dialog.newOptionList( x, "", 0, GameConfig.screenHeight, 36,
				true );
		m.setVisibleRows( x.length );
		// The action list starts disabled and is enabled only when the right soft key moves focus
		// to it.
		m.enabled = false;
		display.add( m );
		display.select( 1 );
		game.sendInt( 0xa3, this.page - 1 );
		game.dialog.showConnecting();
	}

	/**
	 * Index 0 is the text input and index 1 the confirm button. updateNameInput chooses its action
	 * by which of the two is selected.
	 */
	public final void openFriendNameInput()
	{
		display.clear();

		TextInputItem textInput = new TextInputItem( game, game.dialog.scrollImages,
				"输入对方昵称", "", 6, 45, 128, 130, 20, false, false );
		textInput.setAnchor( 20 );
		display.add( textInput );
		AnimatedSprite ent = new AnimatedSprite( game.dialog.textureImages, "确定" );
		ent.setPosition( GameConfig.screenWidth >> 1, 160 );
		ent.setAnchor( 17 );
		ent.setFrames( game.dialog.textureImages );
		display.add( ent );
		display.select( 0 );
	}

	/**
	 * Nothing is selected explicitly. updateAnnounceEdit casts display.current() to TextInputItem,
	 * and the input is added first.
	 */
	public final void openAnnounceEdit()
	{
		display.clear();

		TextInputItem textInput = new TextInputItem( game, game.dialog.selectorImages,
				"输入公告内容", "", 30, 19, 107, 202, 110, true, false );
		textInput.setAnchor( 20 );

		Label menu = game.dialog.newLabel( "设置公告", GameConfig.screenWidth >> 1, 13, 17,
				0 );
		menu.frameHeight = 0;

		display.add( textInput );
		display.add( menu );
	}

	/**
	 * Rebuilds the whole tab screen for the current mode. It runs on state entry and on every tab
	 * change through onModeChanged.
	 */
	public final void openMemberMenu()
	{
		display.clear();

		String[] x =
		{ "公会信息", "公会成员", "个人积分" };

		TabBar layout = game.dialog.newTabBar( x, 17, 10, 0 );
		// The tab bar starts on the tab given by mode, so a rebuild keeps the visible tab in step
		// with mode.
		layout.selected = this.mode;
		layout.badgeHeight = 0;

		// No member table is passed yet, so member-specific actions are missing. The right soft
		// key in updateGuildMain rebuilds the list for the selected row.
		ScrollMenu actionMenu = game.dialog.newOptionList(
				buildMemberMenu( mode, null ), null, 0,
				GameConfig.screenHeight, 36, true );
		actionMenu.setVisibleRows( buildMemberMenu( mode, null ).length );
		actionMenu.enabled = false;

		display.add( layout );

		// The widget index layout differs by tab. In mode 0 the action list is index 1. In other
		// modes index 1 is the member table and index 2 is the action list. updateGuildMain and
		// drawGuildMain both depend on this.
		if ( this.mode != 0 )
		{
			ScrollMenu table = game.dialog.newOptionGrid( new String[][]
			{
			{ "" } }, getColumnTitles( mode ), getColumnWidths( mode ),
					GameConfig.screenWidth >> 1, 37, 17, false );
			table.setVisibleRows( 7 );
			table.footerOffset = 10;
			display.add( table );
			display.select( 1 );
		}
		else
		{
			display.select( 0 );
		}
		display.add( actionMenu );
		// Tab 0 requests the player's guild info by name, answered by handleGuildInfo. The other
		// tabs request a member page, answered by handleMemberRoles.
		if ( this.mode == 0 )
			game.sendString( 0xae, game.mainScreen.player.guildName );
		else
			game.sendInt( 0xa7, this.page - 1 );
		game.dialog.showConnecting();
	}

	/**
	 * Every branch returns a new {30, 130}, so all tabs share the same column offsets. The switch
	 * reads this.mode.
	 */
	public final int[] getColumnWidths( int tab )
	{
		switch ( this.mode )
		{
		case 0:
		default:
			return new int[]
			{ 30, 130 };
		case 1:
			return new int[]
			{ 30, 130 };
		case 2:
			return new int[]
			{ 30, 130 };
		}
	}

	/**
	 * Header titles per tab: tab 1 shows name and rank, tab 2 shows name and points, and tab 0 has
	 * a single blank title.
	 */
	public final String[] getColumnTitles( int tab )
	{
		switch ( tab )
		{
		case 0:
		default:
			return new String[]
			{ "" };
		case 1:
			return new String[]
			{ "昵称", "会内级别" };
		case 2:
			return new String[]
			{ "昵称", "积分" };
		}
	}

	/**
	 * Options depend on this.mode, the player's guildRank, and on tab 1 the selected row of
	 * context. Example: an officer (rank 3) who selects another member whose rank cell trims to
	 * the member label gets view profile, add friend, private chat, invite, apply list, kick and
	 * leave.
	 */
	public final String[] buildMemberMenu( byte tab, ScrollMenu context )
	{
		Vector out = new Vector();
		if ( this.mode == 0 )
		{
			// On the info tab only ranks 3 and 4 get the announcement action, so lower ranks get
			// an empty list and updateGuildMain will not open it.
			if ( game.mainScreen.player.guildRank >= 3 )
				out.addElement( "设置公告" );
		}
		else if ( this.mode == 1 )
		{
			// Actions aimed at a member are skipped when the selected name equals the player's
			// own.
			if ( context != null
					&& !context.getCell( context.getSelected(), 0 ).equals(
							game.mainScreen.player.name ) )
			{
				out.addElement( "查看资料" );
				out.addElement( "加为好友" );
				out.addElement( "发送私聊" );
			}
			if ( game.mainScreen.player.guildRank == 3 )
			{
				out.addElement( "邀请入会" );
				out.addElement( "申请列表" );
				// An officer may kick only rows whose trimmed rank is the plain member label. The
				// trim removes the two spaces added by handleMemberRoles.
				if ( context != null
						&& !context.getCell( context.getSelected(), 0 ).equals(
								game.mainScreen.player.name )
						&& context.getCell( context.getSelected(), 1 ).trim()
								.equals( "会员" ) )
					out.addElement( "踢出公会" );
			}
			if ( game.mainScreen.player.guildRank == 4 )
			{
				out.addElement( "邀请入会" );
				out.addElement( "申请列表" );
				if ( context != null
						&& !context.getCell( context.getSelected(), 0 ).equals(
								game.mainScreen.player.name ) )
				{
					out.addElement( "踢出公会" );
					System.out.println( new StringBuffer( "==" ).append(
							context.getCell( context.getSelected(), 1 ) ).toString() );
					// The leader sees promote for plain members and demote for everyone else who
					// is not the player.
					if ( context.getCell( context.getSelected(), 1 ).trim()
							.equals( "会员" ) )
						out.addElement( "提升官员" );
					else
						out.addElement( "降为会员" );
					out.addElement( "会长传位" );
				}
				out.addElement( "解散公会" );
			}
			// Everyone except the leader gets the leave action. The leader instead gets the
			// disband action.
			if ( game.mainScreen.player.guildRank != 4 )
				out.addElement( "退出公会" );
		}
		else if ( this.mode == 2 )
		{
			// The points tab pages through this menu instead of the up and down keys at the table
			// edges. The options appear only when a previous or next page exists.
			if ( this.page != 1 )
				out.addElement( "上一页" );
			if ( this.page != this.pageCount )
				out.addElement( "下一页" );
			out.addElement( "我的福利" );
		}
		// The Vector is copied into a String array, because setItems and newOptionList take
		// arrays.
		String[] res = new String[out.size()];
		for ( int i = 0; i < res.length; i++ )
			res[i] = (String) out.elementAt( i );
		return res;
	}

	/**
	 * Index 0 is the title and index 1 the amount input, which is selected. updateExpPool acts on
	 * the input when selectedIndex is 1.
	 */
	public final void openExpShop()
	{
		display.clear();

		Label label_title = game.dialog.newLabel( "公会经验池", GameConfig.screenWidth >> 1,
				0, 17, 0 );

		display.add( label_title );
		TextInputItem textInput = new TextInputItem( game, game.dialog.selectorImages,
				"输入购买金钱", "", 6, 50, 150, 100, 20, false, false );
		textInput.setAnchor( 20 );
		display.add( textInput );
		display.select( 1 );
	}

	/**
	 * Same layout as openApplyList: 0 title, 1 table, 2 disabled action list. The page is
	 * requested with 0xad.
	 */
	public final void openGuildList()
	{
		display.clear();
		Label menu = game.dialog.newLabel( "公会列表", GameConfig.screenWidth >> 1, 13, 17,
				0 );
		menu.frameHeight = 250;
		display.add( menu );

		ScrollMenu table = game.dialog.newOptionGrid( new String[][]
		{
		{ "" } }, new String[]
		{ "名称", "公会级别" }, new int[]
		{ 30, 130 }, GameConfig.screenWidth >> 1, 42, 17, false );
		table.visible3 = false;
		table.footerOffset = 20;
		table.setVisibleRows( 7 );
		display.add( table );
		String[] x = new String[]
		{ "公会信息", "申请入会" };

		ScrollMenu m = game.dialog.newOptionList( x, "", 0, GameConfig.screenHeight, 36,
				true );
		m.setVisibleRows( x.length );
		m.enabled = false;
		display.add( m );
		display.select( 1 );
		game.sendInt( 0xad, this.page - 1 );
		game.dialog.showConnecting();
	}

	/**
	 * Index 0 is the title and index 1 the name input. updateCreateGuild reads the input as
	 * display.get(1).
	 */
	public final void openCreateGuild()
	{
		display.clear();
		Label menu = game.dialog.newLabel( "创建公会", GameConfig.screenWidth >> 1, 13, 17,
				0 );
		menu.frameHeight = 0;
		display.add( menu );
		TextInputItem menuList = new TextInputItem( game, game.dialog.scrollImages,
				"输入公会名称", "", 6, 40, 87, 200, 26, false, false );
		menuList.setAnchor( 20 );
		display.add( menuList );
		display.select( 1 );
	}

	// =========================================================================
	// Input dispatch
	// =========================================================================

	public final void update()
	{
		// No key is handled until onShow has built the widgets for the new state.
		if ( !game.stateChanged )
		{
			return;
		}
		switch ( game.stateCode )
		{
		// State 78 is the apply list built by openApplyList and state 75 is the tabbed guild
		// screen built by openMemberMenu. Their keys go to updateApplyList and updateGuildMain.
		case 78:
			updateApplyList();
			break;
		case 71:
			updateGuildList();
			break;
		case 75:
			updateGuildMain();
			break;
		// State 79 is the guild info view. Its only key handling is the way back to the guild
		// list.
		case 79:
			requestGuildList();
			break;
		case 72:
			updateExpPool();
			break;
		case 74:
			break;
		case 73:
			break;
		case 70:
			updateCreateGuild();
			break;
		case 76:
			updateAnnounceEdit();
			break;
		case 77:
			updateNameInput();
			break;
		}
		// The key is cleared after every dispatch, so each press is handled once even when a
		// handler returns early.
		resetKey();
	}

	/**
	 * The left soft key goes back to the guild list and asks again for the page being viewed.
	 */
	public final void requestGuildList()
	{
		if ( game.isLeftSoftKey( key ) )
		{
			game.setStateCode( 71 );
			game.sendInt( 0xad, this.page - 1 );
		}
	}

	public final void updateApplyList()
	{
		ScrollMenu menuItem = (ScrollMenu) display.get( 1 );
		// When hasHero is set, the current widget is handled as an OptionPopup. Popups of kind 3
		// ignore the select and right soft keys here.
		if ( display.hasHero )
		{
			OptionPopup popup = (OptionPopup) display.current();
			if ( popup.kind != 3 )
				if ( game.isSelectKey( key ) || game.isRightSoftKey( key ) )
				{
					display.removeAt( display.selectedIndex );
					return;
				}
		}
		else if ( display.selectedIndex == 1 ) // overview
		{
			if ( game.isRightSoftKey( key ) )
			{
				ScrollMenu settingsMenu = (ScrollMenu) display.get( 2 );
				settingsMenu.enabled = true;
				display.select( 2 ); // settings
				return;
			}
			if ( game.isLeftSoftKey( key ) )
			{
				// Leaves for the tab screen (state 75), whose open method sends a fresh request.
				game.setStateCode( 75 ); // guild main
				game.dialog.showConnecting();
				return;
			}
			if ( game.isUpKey( key ) )
			{
				// Up on the first row moves to the previous page instead of wrapping. Down on row
				// 6, the last of the seven visible rows, moves to the next page.
				if ( menuItem.getSelected() != 0 )
					menuItem.moveSelection( -1 );
				else if ( this.page != 1 )
				{
					this.page--;
					game.setStateCode( 78 );
				}
			}
			else if ( game.isDownKey( key ) )
			{
				if ( menuItem.getSelected() != 6 )
					menuItem.moveSelection( 1 );
				else if ( this.page != this.pageCount )
				{
					this.page++;
					game.setStateCode( 78 );
				}
			}
		}
		else if ( display.selectedIndex == 2 ) // settings
		{
			ScrollMenu actionList = (ScrollMenu) display.get( 2 );
			if ( game.isUpKey( key ) || game.isDownKey( key ) )
			{
				actionList.moveSelection( game.isUpKey( key ) ? -1 : 1 );
				return;
			}
			if ( game.isRightSoftKey( key ) )
			{
				// With an empty table the actions have no target, so the right soft key just
				// closes the list.
				if ( menuItem.getCount() <= 0 )
				{
					actionList.enabled = false;
					display.select( 1 ); // overview
				}
				else
				{
					if ( actionList.text.equals( "查看资料" ) )
					{
						game.sendString( 0x90,
								GameUtils.normalizeKey( menuItem.getCell(
										menuItem.getSelected(), 0 ) ) );
						game.dialog.showConnecting();
						this.page = 1;
						this.mode = 0;
					}
					else
					{
						if ( actionList.text.equals( "批准入会" ) )
						{
							// Approve sends the raw name from entries plus "1", and reject sends
							// it plus "2". For selected row 1 the name is entries[2]. Re-entering
							// state 78 reloads the list.
							game.sendString( 0xa4,
									new StringBuffer( String.valueOf( (String) entries
											.elementAt( 2 * menuItem.getSelected() ) ) )
											.append( "1" ).toString() );
							game.setStateCode( 78 );
							return;
						}
						if ( actionList.text.equals( "拒绝入会" ) )
						{
							game.sendString( 0xa4,
									new StringBuffer( String.valueOf( (String) entries
											.elementAt( 2 * menuItem.getSelected() ) ) )
											.append( "2" ).toString() );
							game.setStateCode( 78 );
						}
					}
				}
			}
			else if ( game.isLeftSoftKey( key ) )
			{
				actionList.enabled = false;
				display.select( 1 );
			}
		}
	}

	public final void updateGuildList()
	{
		ScrollMenu menuItem = (ScrollMenu) display.get( 1 );
		if ( display.hasHero )
		{
			OptionPopup popup = (OptionPopup) display.current();
			if ( popup.kind != 3 )
				if ( game.isSelectKey( key ) || game.isRightSoftKey( key ) )
				{
					display.removeAt( display.selectedIndex );
					return;
				}
		}
		else if ( display.selectedIndex == 1 ) // overview
		{
			// Up and down move only within the page. Paging uses left and right, matching the
			// arrows drawGuildList places on either side.
			if ( game.isUpKey( key ) || game.isDownKey( key ) )
			{
				menuItem.moveSelection( game.isUpKey( key ) ? -1 : 1 );
				return;
			}
			if ( game.isLeftKey( key ) )
			{
				if ( this.page != 1 )
				{
					this.page--;
					// Moving by minus the current index puts the selection back on row 0 for the
					// new page.
					menuItem.moveSelection( -menuItem.selected );
					game.setStateCode( 71 );
				}
			}
			else if ( game.isRightKey( key ) )
			{
				if ( this.page != this.pageCount )
				{
					this.page++;
					menuItem.moveSelection( -menuItem.selected );
					game.setStateCode( 71 );
				}
			}
			else if ( game.isRightSoftKey( key ) )
			{
				ScrollMenu settingsMenu = (ScrollMenu) display.get( 2 );
				settingsMenu.enabled = true;
				display.select( 2 ); // settings
				return;
			}
			else if ( game.isLeftSoftKey( key ) )
			{
				this.page = 1;
				game.cityScene.returnToCity();
			}
		}
		else if ( display.selectedIndex == 2 ) // settings
		{
			ScrollMenu actionList = (ScrollMenu) display.get( 2 );
			if ( game.isUpKey( key ) || game.isDownKey( key ) )
			{
				actionList.moveSelection( game.isUpKey( key ) ? -1 : 1 );
				return;
			}
			if ( game.isRightSoftKey( key ) )
			{
				if ( menuItem.getCount() <= 0 )
					return;

				// Stores the raw guild name in guildInfo[0] so drawGuildInfo shows it, then
				// requests that guild's info and switches to state 79.
				if ( actionList.text.equals( "公会信息" ) )
				{
					actionList.enabled = false;
					display.select( 1 ); // overview
					guildInfo[0] = (String) entries.elementAt( 2 * menuItem.getSelected() );
					game.dialog.showConnecting();
					game.setStateCode( 79 );
					game.sendString( 0xae,
							(String) entries.elementAt( 2 * menuItem.getSelected() ) );
					return;

				}
				if ( actionList.text.equals( "申请入会" ) )
				{
					// Rank 0 means no guild, so the application is sent. Rank 1 (application
					// pending) and rank 2 or higher (already a member) get a message instead.
					if ( game.mainScreen.player.guildRank == 0 )
					{
						game.sendString( 0xa2,
								(String) entries.elementAt( 2 * menuItem.getSelected() ) );
						actionList.enabled = false;
						display.select( 1 ); // overview
						return;

					}
					if ( game.mainScreen.player.guildRank == 1 )
					{
						actionList.enabled = false;
						display.select( 1 ); // overview
						showMessage( "正在申请公会" );
						return;

					}
					if ( game.mainScreen.player.guildRank >= 2 )
					{
						actionList.enabled = false;
						display.select( 1 ); // overview
						showMessage( "已有公会" );
						return;

					}

				}
			}
			else if ( game.isLeftSoftKey( key ) )
			{
				actionList.enabled = false;
				display.select( 1 ); // overview
			}
		}
	}

	public final void updateExpPool()
	{
		if ( display.hasHero )
		{
			OptionPopup popup = (OptionPopup) display.current();
			if ( popup.kind != 3 )
				if ( game.isSelectKey( key ) || game.isRightSoftKey( key ) )
				{
					display.removeAt( display.selectedIndex );
					return;
				}
		}
		else
		{
			TextInputItem iv = (TextInputItem) display.current();
			if ( display.selectedIndex == 1 )
			{
				// On the input, key -5 switches the game to state 4 before the editor opens.
				if ( key == -5 )
				{
					game.setState( 4 );
					iv.openEditor( 2 );
				}
				// The request carries ten times the typed amount. For example, 50 is sent as
				// "500".
				if ( game.isRightSoftKey( key ) && !iv.getText().equals( "" ) )
				{
					int c = Integer.parseInt( iv.getText() );
					c *= 10;
					game.sendString( 0xab, Integer.toString( c ) );
				}
				return;
			}
			// Reached only when the input is not the selected widget. The typed amount is compared
			// with player.energy, and the money message is shown if it is larger.
			if ( game.isRightSoftKey( key ) )
			{
				int m2 = Integer.parseInt( iv.getText() );
				if ( game.mainScreen.player.energy < m2 )
				{
					showMessage( "金钱不足" );
					return;
				}
			}
			else
			{
				if ( game.isLeftSoftKey( key ) )
				{
					game.cityScene.returnToCity();
					return;
				}
			}
		}
	}

	public final void updateCreateGuild()
	{
		if ( display.hasHero )
		{
			OptionPopup popup = (OptionPopup) display.current();
			// Any popup is dismissed by select or right soft. Only the creation-success message
			// also leaves for the city, so failure messages return to the form.
			if ( game.isSelectKey( key ) || game.isRightSoftKey( key ) )
			{
				display.removeAt( display.selectedIndex );
				if ( popup.text.equals( "创建成功" ) )
				{
					game.cityScene.returnToCity();
					return;
				}
			}
		}
		else
		{
			TextInputItem nameInput = (TextInputItem) display.get( 1 );
			if ( game.isRightSoftKey( key ) )
			{
				if ( !nameInput.getText().equals( "" ) )
				{
					// The name is saved to inputText before sending so handleCreateResult can
					// apply it when the success reply arrives.
					this.inputText = nameInput.getText();
					game.sendString( 0xa1, nameInput.getText() );
					return;
				}
			}
			else
			{
				// Key 53 or -5 opens the name editor after switching the game to state 4.
				if ( key == 53 || key == -5 )
				{
					game.setState( 4 );
					nameInput.openEditor( 0 );
					return;
				}
				if ( game.isLeftSoftKey( key ) )
				{
					game.cityScene.returnToCity();
				}
			}
		}
	}

	public final void updateGuildMain()
	{
		if ( display.hasHero )
		{
			OptionPopup popup = (OptionPopup) display.current();
			// The disband confirmation is recognised by its kind and exact text, so the text here
			// must match the one passed to showMessage in handleMemberAction.
			if ( popup.kind == 1 )
			{
				if ( popup.text.equals( "是否解散公会" ) )
				{
					// Left and right toggle yesSelected. Select sends the disband request only
					// when yes is chosen, then removes the popup and focuses index 1.
					if ( game.isSelectKey( key ) )
					{
						if ( popup.kind == 1 && popup.yesSelected )
						{
							game.sendString( 0xa6, "" );
						}
						display.removeAt( display.selectedIndex );
						display.select( 1 ); // overview
					}
					else if ( game.isLeftKey( key ) || game.isRightKey( key ) )
					{
						popup.yesSelected = !popup.yesSelected;
					}
					resetKey();
					return;
				}
			}
			else if ( popup.kind != 3 )
				if ( game.isSelectKey( key ) || game.isRightSoftKey( key ) )
				{
					// After a popup closes, focus returns to the table (index 1) on the member and
					// points tabs, or to the tab bar (index 0) on the info tab.
					display.removeAt( display.selectedIndex );
					if ( this.mode != 0 )
						display.select( 1 ); // overview
					else
						display.select( 0 );
					return;
				}
		}
		else
		{
			TabBar menuList = (TabBar) display.get( 0 );
			if ( this.mode != 0 )
			{

				ScrollMenu menuItem1 = (ScrollMenu) display.get( 1 );
				if ( display.selectedIndex == 1 ) // overview
				{
					// Changing tabs resets to page 1 and rebuilds the screen through
					// onModeChanged, which also sends the request for the new tab.
					if ( game.isLeftKey( key ) )
					{
						this.page = 1;
						menuList.moveSelection( -1 );
						this.mode = (byte) menuList.selected;
						onModeChanged( this.mode );
						return;
					}
					if ( game.isRightKey( key ) )
					{
						this.page = 1;
						menuList.moveSelection( 1 );
						this.mode = (byte) menuList.selected;
						onModeChanged( this.mode );
						return;
					}
					if ( game.isRightSoftKey( key ) )
					{
						if ( this.mode == 1 || this.mode == 2 )
						{
							System.out.println( new StringBuffer( "会内级别：" ).append(
									game.mainScreen.player.guildRank ).toString() );
							ScrollMenu settingsMenu = (ScrollMenu) display.get( 2 );
							// The action list is rebuilt from the selected row each time it opens,
							// because the choices depend on who is selected.
							settingsMenu.setItems( buildMemberMenu( this.mode, menuItem1 ) );
							settingsMenu
									.setVisibleRows( buildMemberMenu( this.mode, menuItem1 ).length );
							settingsMenu.enabled = true;
							display.select( 2 ); // settings
							return;
						}

					}
					else if ( game.isUpKey( key ) )
					{
						// At the table edges the up and down keys page the data. This mirrors
						// updateApplyList but shows the connecting dialog as well.
						if ( menuItem1.getSelected() != 0 )
							menuItem1.moveSelection( -1 );
						else if ( this.page != 1 )
						{
							this.page--;
							game.dialog.showConnecting();
							game.setStateCode( 75 );
							return;
						}

					}
					else if ( game.isDownKey( key ) )
					{
						if ( menuItem1.getSelected() != 6 )
							menuItem1.moveSelection( 1 );
						else if ( this.page != this.pageCount )
						{
							this.page++;
							game.dialog.showConnecting();
							game.setStateCode( 75 );
							return;
						}

					}
					else if ( game.isLeftSoftKey( key ) )
					{
						game.cityScene.returnToCity();
						this.mode = 0;
						this.page = 1;
						return;

					}

				}
				else if ( display.selectedIndex == 2 ) // settings
				{
					ScrollMenu settingsMenu = (ScrollMenu) display.get( 2 );
					if ( game.isUpKey( key ) || game.isDownKey( key ) )
					{
						settingsMenu.moveSelection( game.isUpKey( key ) ? -1 : 1 );
						return;
					}
					if ( game.isRightSoftKey( key ) )
					{
						// The action runs before the list is disabled and focus returns to the
						// table, because handleMemberAction reads settingsMenu.text.
						handleMemberAction( menuItem1, settingsMenu );
						settingsMenu.enabled = false;
						display.select( 1 ); // overview
						return;
					}
					if ( game.isLeftSoftKey( key ) )
					{
						settingsMenu.enabled = false;
						display.select( 1 ); // overview
						return;
					}
				}
			}
			else
			{
				// On the info tab, index 1 is the action list itself, since no table is built for
				// this mode.
				ScrollMenu menuItem1 = (ScrollMenu) display.get( 1 );
				if ( display.selectedIndex == 0 )
				{
					if ( game.isLeftKey( key ) )
					{
						this.page = 1;
						menuList.moveSelection( -1 );
						this.mode = (byte) menuList.selected;
						onModeChanged( this.mode );
						return;
					}
					if ( game.isRightKey( key ) )
					{
						this.page = 1;
						menuList.moveSelection( 1 );
						this.mode = (byte) menuList.selected;
						onModeChanged( this.mode );
						return;
					}
					if ( game.isRightSoftKey( key ) )
					{
						// The action list opens only when the player's rank offers at least one
						// action.
						if ( buildMemberMenu( this.mode, null ).length > 0 )
						{
							menuItem1.setItems( buildMemberMenu( this.mode, null ) );
							menuItem1.setVisibleRows( buildMemberMenu( this.mode, null ).length );
							menuItem1.enabled = true;
							display.select( 1 );
							return;
						}

					}
					else if ( game.isLeftSoftKey( key ) )
					{
						game.cityScene.returnToCity();
						this.mode = 0;
						return;

					}

				}
				else if ( display.selectedIndex == 1 )
				{
					if ( game.isUpKey( key ) || game.isDownKey( key ) )
					{
						menuItem1.moveSelection( game.isUpKey( key ) ? -1 : 1 );
						return;
					}
					if ( game.isRightSoftKey( key ) )
					{
						// No member table is passed. The only info-tab action, setting the
						// announcement, does not read one.
						handleMemberAction( null, menuItem1 );
						menuItem1.enabled = false;
						display.select( 0 );
						return;

					}
					if ( game.isLeftSoftKey( key ) )
					{
						menuItem1.enabled = false;
						display.select( 0 );
					}
				}
			}
		}
	}

	/**
	 * Matches on the selected action text. Member actions take the raw name from entries, where
	 * each table row owns three entries, so the name of row 2 is entries[6]. Most branches disable
	 * the list and re-enter state 75 so the member page is requested again.
	 */
	public final void handleMemberAction( ScrollMenu menuItem1, ScrollMenu settingsMenu )
	{

		if ( settingsMenu.text.equals( "设置公告" ) )
		{
			game.setStateCode( 76 ); // set announcement
			return;
		}
		// This branch and the next come from the points tab, which pages through menu entries
		// instead of the table edges.
		if ( settingsMenu.text.equals( "下一页" ) )
		{
			this.page++;
			settingsMenu.enabled = false;
			game.dialog.showConnecting();
			game.setStateCode( 75 );
			return;

		}
		if ( settingsMenu.text.equals( "上一页" ) )
		{
			this.page--;

			settingsMenu.enabled = false;
			game.dialog.showConnecting();
			game.setStateCode( 75 );
			return;

		}
		else if ( settingsMenu.text.equals( "查看资料" ) )
		{
			// The profile request uses the normalized cell text. Tab and page are reset so the
			// guild screen reopens on its first tab.
			if ( menuItem1.getCount() > 0 )
			{
				game.sendString( 0x90,
						GameUtils.normalizeKey( menuItem1.getCell( menuItem1
								.getSelected(), 0 ) ) );
				game.dialog.showConnecting();
				this.page = 1;
				this.mode = 0;
				return;

			}

		}
		else if ( settingsMenu.text.equals( "加为好友" ) )
		{
			if ( menuItem1.getCount() > 0 )
				game.sendString( 0x138, (String) entries.elementAt( 3 * menuItem1
						.getSelected() ) );
			settingsMenu.enabled = false;
			return;

		}
		else if ( settingsMenu.text.equals( "发送私聊" ) )
		{
			// The chat partner is the stripped member name. The game then changes to state 2 with
			// code 41, and the tab and page are reset first.
			game.chatScreen.targetName = GameUtils
					.stripSuffix( (String) entries
							.elementAt( 3 * menuItem1.getSelected() ) );
			game.setState( 2 ); // chat
			game.setStateCode( 41 );
			this.mode = 0;
			this.page = 1;
			return;

		}
		else if ( settingsMenu.text.equals( "邀请入会" ) )
		{
			game.setStateCode( 77 ); // invite dialog
			return;

		}
		else if ( settingsMenu.text.equals( "踢出公会" ) )
		{
			game.sendString( 0xb0, (String) entries.elementAt( 3 * menuItem1.getSelected() ) );
			settingsMenu.enabled = false;
			this.page = 1;
			game.dialog.showConnecting();
			game.setStateCode( 75 );
			return;

		}
		else if ( settingsMenu.text.equals( "申请列表" ) )
		{
			this.page = 1;
			game.setStateCode( 78 );
			return;

		}
		else if ( settingsMenu.text.equals( "提升官员" ) )
		{
			// Promote and demote send the raw name plus "1" or "2" with 0xaa. Nothing is sent when
			// the row is the player.
			if ( !game.mainScreen.player.name.equals( GameUtils
					.stripSuffix( (String) entries.elementAt( 3 * menuItem1
							.getSelected() ) ) ) )
			{
				game.sendString(
						0xaa,
						new StringBuffer( String.valueOf( (String) entries
								.elementAt( 3 * menuItem1.getSelected() ) ) ).append( "1" )
								.toString() );
				settingsMenu.enabled = false;
				game.dialog.showConnecting();
				game.setStateCode( 75 );
			}
		}
		else if ( settingsMenu.text.equals( "降为会员" ) )
		{
			if ( !game.mainScreen.player.name.equals( GameUtils
					.stripSuffix( (String) entries.elementAt( 3 * menuItem1
							.getSelected() ) ) ) )
			{
				game.sendString(
						0xaa,
						new StringBuffer( String.valueOf( (String) entries
								.elementAt( 3 * menuItem1.getSelected() ) ) ).append( "2" )
								.toString() );
				settingsMenu.enabled = false;
				game.dialog.showConnecting();
				game.setStateCode( 75 );
			}
		}
		else if ( settingsMenu.text.equals( "会长传位" ) )
		{
			game.sendString( 0xb1,
					(String) entries.elementAt( 3 * menuItem1.getSelected() ) );
			settingsMenu.enabled = false;
			game.dialog.showConnecting();
			game.setStateCode( 75 );
			return;

		}
		else if ( settingsMenu.text.equals( "解散公会" ) )
		{
			// Nothing is sent yet. The confirmation popup is answered in updateGuildMain, which
			// sends 0xa6 only if yes is chosen.
			settingsMenu.enabled = false;
			game.dialog.showMessage( "是否解散公会", false );
			return;

		}
		else if ( settingsMenu.text.equals( "退出公会" ) )
		{
			// Leaving clears the guild name and rank locally as soon as the request is sent,
			// without waiting for the 0xA5 reply.
			game.sendString( 0xa5, "" );
			this.mode = 0;
			this.page = 1;
			game.mainScreen.player.guildName = "";
			game.mainScreen.player.guildRank = 0;
			game.cityScene.returnToCity();
		}
		return;
	}

	public final void updateAnnounceEdit()
	{
		AnchoredWidget current = display.current();
		TextInputItem iv = (TextInputItem) current;
		// Key -5 opens the editor only when the current widget reports type 4, after switching the
		// game to state 4.
		if ( key == -5 )
		{
			if ( current.getType() == 4 )
			{
				game.setState( 4 );
				iv.openEditor( 0 );
				return;

			}

		}
		else
		{
			if ( game.isRightSoftKey( key ) )
			{

				// An empty text sends nothing, but the screen still returns to state 75.
				if ( !iv.getText().equals( "" ) )
				{
					game.sendString( 0xaf, iv.getText() );
				}
				// guildInfo[0] may hold another guild's name from browsing the guild list, so the
				// player's own guild name is restored before the tab screen reloads.
				this.guildInfo[0] = game.mainScreen.player.guildName;
				game.setStateCode( 75 );
				game.dialog.showConnecting();
				return;

			}
			else if ( game.isLeftSoftKey( key ) )
			{
				game.setStateCode( 75 );
				return;

			}
		}
		return;
	}

	public final void updateNameInput()
	{
		if ( display.hasHero )
		{
			OptionPopup popup = (OptionPopup) display.current();
			if ( popup.kind != 3 && ( game.isSelectKey( key ) || game.isRightSoftKey( key ) ) )
			{
				// After a successful invite the screen returns to the tab screen. Other messages
				// are dismissed and the input stays open.
				if ( popup.text.equals( "邀请已发送" ) )
				{
					display.removeAt( display.selectedIndex );
					game.setStateCode( 75 ); // guild main
					game.dialog.showConnecting();
					return;
				}
				display.removeAt( display.selectedIndex );
				return;
			}
		}
		else
		{
			TextInputItem iv = (TextInputItem) display.get( 0 );
			if ( game.isUpKey( key ) || game.isDownKey( key ) )
			{
				// Up and down move focus between the input (index 0) and the confirm button (index
				// 1).
				display.moveSelection( game.isUpKey( key ) ? -1 : 1 );
				return;
			}
			if ( !game.isRightSoftKey( key ) && !game.isSelectKey( key ) )
			{
				if ( game.isLeftSoftKey( key ) )
				{
					game.setStateCode( 75 ); // guild main
					game.dialog.showConnecting();
				}
			}
			else
			{
				if ( display.selectedIndex == 0 )
				{
					game.setState( 4 );
					iv.openEditor( 0 );
					return;
				}
				if ( display.selectedIndex == 1 )
				{
					// Confirming with a name sends it normalized as 0xa8, answered by
					// handleJoinResult. Confirming with an empty input goes back to state 75.
					if ( !iv.getText().equals( "" ) )
					{
						game.sendString( 0xa8, GameUtils.normalizeKey( iv.getText() ) );
						return;
					}
					game.setStateCode( 75 ); // guild main
					game.dialog.showConnecting();
					return;
				}
			}
		}
	}

	/**
	 * The argument is not read. mode has already been set, and openMemberMenu rebuilds everything
	 * from it.
	 */
	public final void onModeChanged( int newMode )
	{
		openMemberMenu();
	}

	// =========================================================================
	// Screen control
	// =========================================================================

	public final void tick()
	{
		// Setup through onShow happens only while the game state is 9. update runs every tick but
		// waits for stateChanged.
		if ( game.state == 9 )
		{
			onShow();
		}
		update();
	}

	public final void showMessage( String message )
	{
		// The message is only queued. It is shown on the next paint by drawNameInput,
		// drawGuildList or drawCreateGuild. Other screens do not read the queue, so the message
		// waits until one of these screens paints.
		this.pendingMessage = message;
		this.dialogPending = true;
	}
}
