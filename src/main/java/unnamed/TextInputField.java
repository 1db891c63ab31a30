/*
 * A one-line text field widget with a label, a blinking cursor and three input modes chosen by
 * inputMode. Mode 0 opens a separate InputTextBox editor, mode 1 builds characters by multi-tap
 * from the keyChars rows, and mode 2 appends digits directly. onKey updates selectedKey, the
 * cursor and the candidate index. paint draws the label and text, advances the blink counter and
 * counts down the multi-tap timer each frame, and commits the candidate when the timer reaches
 * zero. Text length is capped at maxLength, and the cursor is kept between 0 and the text length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 自定义文本输入框 */
public final class TextInputField extends AnchoredWidget
{
	//键当前输入方式
	public byte inputMode = 0;
	//最近的键
	private int lastKey = -1;
	/** 当前光标输入位置 */
	private int cursor = 0;
	/** 当前输入键 */
	private int selectedKey = 0;
	/** 计时器，记录每个数字是否等待组成 */
	private byte multiTapTimer = 0;
	/** 编写数字输入所需的字母 */
	private char[][] keyChars = { { 0x30 } , { 0x31 } , { 0x61 , 0x62 , 0x63 , 0x32 } , { 0x64 , 0x65 , 0x66 , 0x33 } , { 0x67 , 0x68 , 0x69 , 0x34 } , { 0x6a , 0x6b , 0x6c , 0x35 } , { 0x6d , 0x6e , 0x6f , 0x36 } , { 0x70 , 0x71 , 0x72 , 0x73 , 0x37 } , { 0x74 , 0x75 , 0x76 , 0x38 } , { 0x77 , 0x78 , 0x79 , 0x7a , 0x39 } };
	/** 当前候选字符的序号，-1 表示无 */
	private int charIndex = -1;
	//标题文字
	public String label = "";
	/** 闪烁计数 */
	private int blinkCounter = 0;
	/** 输入框最多字数 */
	public int maxLength = 6;
	/**
	 * Used only to show the separate editor in mode 0.
	 */
	private GameCanvas owner;
	//候选框宽度
	public int fieldWidth = 100;
	//文本框标题宽度
	public int labelWidth = 90;
	//( 0 未激活 1 激活 )
	public Image[] icons;
	
	//构造函数
	public TextInputField( GameCanvas owner , Image[] icons , String label , String defaultText , int textLength )
	{
		// The label width is set to 70 and the width to fieldWidth + 50, which is 150 by default.
		this.icons = icons;
		//标题宽度
		labelWidth = 70;
		//宽度
		width = fieldWidth + 50;
		//高度
		height = 26;
		//主父类
		this.owner = owner;
		//此行文本最多显示几个字符
		maxLength = textLength;
		//在框上方字显示
		this.label = label;
		//编辑框内文字
		this.text = defaultText;
		// The cursor starts after the default text, so defaultText must not be null.
		cursor = text.length();
	}
	
	//组件绘制内容，基本类UI方法
	public final void paint( Graphics graphics )
	{
		//绘制输入框背景
		graphics.drawImage( this.icons[ this.visible ? 1 : 0 ] , this.left + this.labelWidth + 3 , this.top + 1 , 0x14 );
		//容器对应的文字颜色
		graphics.setColor( this.colors[ 1 ] );
		//绘制标题文字
		GameUtils.drawShadowText( graphics , this.label , ( this.left + labelWidth / 2 ) , ( this.top + ( this.height / 2 - charHeight / 2 ) + 0 ) , 0x11 , 0xffffff , 0x2e4c , true );
		// visible acts as the active flag here: colors[1] is used when active and colors[0] when
		// not.
		graphics.setColor( colors[ this.visible ? 1 : 0 ] );
		//激活状态
		if ( this.visible )
		{
			//文字超过6个字符时
			if ( this.text.length() > 6 )
			{
				//显示前六位
				graphics.drawString( this.text.substring( 0 , 6 ) + "..." + ( this.visible && blinkCounter > 2 ? "|" : " " ) ,
							left + 7 + labelWidth , top + ( this.height >> 1 ) - ( charHeight >> 1 ) + ( 0 ) , 20 );
			}
			else
			{
				//this.text.substring( 0 , this.cursor ) 截取游标之前的字符
				//闪烁的| ( this.visible && blinkCounter > 2 ? "|" : " " ) 字符
				//this.text.substring( this.cursor ) 截取游标之后的字符
				graphics.drawString( this.text.substring( 0 , this.cursor ) + ( this.visible && blinkCounter > 2 ? "|" : " " ) + this.text.substring( this.cursor ),
							left + 7 + labelWidth , top + ( this.height >> 1 ) - ( charHeight >> 1 ) + ( 0 ) , 20 );
			}
		}
		else
		{
			//无效，则显示文本
			if ( this.text.length() > 6 )
			{
				//显示前六位
				graphics.drawString( this.text.substring( 0 , 6 ) + "..." , left + 7 + labelWidth , top + ( this.height >> 1 ) - ( charHeight >> 1 ) + ( 0 ) , 20 );
			}
			else
			{
				// An inactive field shows its text with no cursor.
				graphics.drawString( this.text , left + 7 + labelWidth ,
							top + ( this.height >> 1 ) - ( charHeight >> 1 ) + ( 0 ) , 20 );
			}
		}
		//如果是有效组件
		if ( this.visible )
		{
			// The counter cycles from 0 to 8, and the cursor bar shows while it is above 2, which
			// is 6 of every 9 frames.
			this.blinkCounter += 1;
			if ( this.blinkCounter > 8 )
			{
				this.blinkCounter = 0;
			}
			// While a multi-tap candidate is pending, a strip under the field lists the current
			// key's characters.
			if ( this.charIndex != -1 )
			{
				graphics.setColor( 0x290302 );
				graphics.fillRect( this.left + 3 + labelWidth , this.top + 1 + this.height , this.fieldWidth , charHeight );
				graphics.setColor( this.visible ? 0xe7d49f : 0xb3b19e );
				graphics.drawRect( this.left + 3 + labelWidth , this.top + 1 + this.height , this.fieldWidth , charHeight );
				for ( int index = 0; index < this.keyChars[ this.selectedKey ].length; index++ )
				{
					graphics.setColor( this.charIndex == index ? 0xff0000 : 0xffffff );
					// Candidates are 14 pixels apart, and the current one is drawn in red.
					graphics.drawString( String.valueOf( this.keyChars[ this.selectedKey ][ index ] ) , this.left + 10 + index * 14 + labelWidth , ( this.top + 2 + this.height ) , 20 );
				}
				// onKey sets the timer to 10, so the candidate commits about 10 painted frames
				// after the last press.
				this.multiTapTimer = ((byte)(this.multiTapTimer - 1));
				if ( this.multiTapTimer == 0 )
				{
					commitMultiTap( this.selectedKey );
					// If the text is already full, commitMultiTap adds nothing, and this line
					// drops the candidate.
					this.charIndex = -1;
				}
			}
		}
	}
	
	//编辑框聚焦
	public final void openEditor()
	{
		// The editor gets the label, the current text and maxLength, and is shown through the
		// owner.
		InputTextBox whatIsThis = new InputTextBox( this.owner , this , this.label , this.text , this.maxLength , 0);
		this.owner.showDisplayable( whatIsThis );
	}
	
	//把按键提交到对应文本框
	private void commitMultiTap( int selectedKey )
	{
		//文本框活动和输出没有达到设定上线字符
		if ( this.charIndex != -1 && this.text.length() < this.maxLength )
		{
			// The character goes in at the cursor, which then moves past it.
			insertText( String.valueOf( keyChars[ selectedKey ][ this.charIndex ] ) );
			this.cursor += 1;
			this.charIndex = -1;
		}
	}
	
	//输入内容时按键动作
	public final void onKey( int key )
	{
		// The previous key is kept so that a pending candidate from it commits with its own row
		// when a different digit is pressed.
		int old = this.selectedKey;
		switch ( key )
		{
			//按下删除键
			case -8:
			//# , *
			case 35:
			case 42:
				//当字符串不为空，且游标大于0
				if ( text.length() > 0 && this.cursor > 0 )
				{
					// -8, # and * delete the character before the cursor. With "abc" and the
					// cursor at 2, the text becomes "ac" with the cursor at 1.
					String str = this.text.substring( 0 , this.cursor - 1 ) + this.text.substring( this.cursor );
					this.cursor -= 1;
					if ( this.cursor < 0 )
					{
						this.cursor = 0;
					}
					this.text = str;
				}
				break;
			//输入的是光标左移右方向键
			case -3:
				// -3 and -4 move the cursor one place, clamped to the range 0 to text length.
				this.cursor -= 1;
				if ( this.cursor < 0 )
				{
					this.cursor = 0;
				}
				break;
			case -4:
				this.cursor += 1;
				if ( this.cursor > this.text.length() )
				{
					this.cursor = this.text.length();
				}
				break;
			//如果输入的是数字键
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// Codes 48 to 57 are the digit keys 0 to 9, and the digit picks the row of
				// keyChars.
				this.selectedKey = (key - 48);
				break;
		}
		//数字获取
		if ( key >= 48 && key <= 57 )
		{
			//使用Multi-Tap输入 (模拟手机键盘输出)
			if ( this.inputMode == 1 )
			{
				//如果上次输入的文字不是当前按到的文字
				if ( this.lastKey != key )
				{
					// A different digit commits the old key's candidate and starts at the first
					// entry of the new row. When the text is full, nothing new starts.
					if ( this.text.length() < this.maxLength )
					{
						commitMultiTap( old );
						this.charIndex = 0;
						this.lastKey = key;
					}
				}
				else
				{
					// Repeating the same digit steps through its row and wraps. A row of 4 entries
					// cycles through indexes 0, 1, 2, 3 and back to 0.
					this.charIndex += 1;
					if ( this.charIndex > this.keyChars[ this.selectedKey ].length - 1 )
					{
						this.charIndex = 0;
					}
				}
				// Every digit press in multi-tap mode restarts the 10-frame commit countdown.
				this.multiTapTimer = 10;
			}
			else if ( this.inputMode == 2 )
			{
				if ( this.text.length() < this.maxLength )
				{
					// In digit mode the number is appended at the end of the text, and the cursor
					// moves forward by one.
					this.text += this.selectedKey;
					this.cursor += 1;
				}
			}
			else if ( this.inputMode == 0 )
			{
				openEditor();
			}
		}
	}
	
	//设置文字
	public final void setText( String text )
	{
		// null and "" both end up as an empty text, with the cursor placed after the last
		// character.
		if ( text != null && !text.equals( "" ) )
		{
			this.text = text;
		}
		else
		{
			this.text = "";
		}
		this.cursor = this.text.length();
	}
	
	//在光标处插入文字
	public final void insertText( String newText )
	{
		// The cursor must lie between 0 and the text length, or substring throws.
		this.text = this.text.substring( 0 , this.cursor ) + newText + this.text.substring( this.cursor );
	}
	
	//获取文字
	public final String getText()
	{
		return this.text;
	}
	
	public final int getType()
	{
		return 4;
	}
}
