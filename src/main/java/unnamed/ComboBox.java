/*
 * A drop-down widget built from a button sprite that shows the current choice and a ScrollMenu
 * that lists the options under it. Choices go through the menu, and the menu's text and selected
 * index are copied back into the button and into this widget's own text and selected fields. When
 * drawn, the expanded flag decides which part is shown, and colors are copied in. The button,
 * arrow image and optional row icon are drawn inside a clip, then the clip is restored and the
 * open menu is drawn last. The images array needs at least four entries: 0 and 1 become menu rows,
 * and 2 and 3 are the arrow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 自定义下拉列表 */
public final class ComboBox extends AnchoredWidget
{
	//控件中左侧显示的按钮
	private AnimatedSprite button;
	//图层列表选择
	private ScrollMenu picker;
	//控件图像
	private Image[] images;
	//该下拉菜单是否展开中
	public boolean expanded = false;
	
	public ComboBox( Image[] images , String[] texts )
	{
		this.images = images;
		//下拉列表所用图像
		Image[] rowImages = { images[0] , images[1] };
		//创建一个附带文本下拉菜单
		this.picker = new ScrollMenu( rowImages , null , texts );
		this.picker.visible3 = false;
		//对齐
		this.picker.setAnchor( 20 );
		//列偏移
		this.picker.setColumnOffsets( new int[]{ 10 } );
		//确定按钮文字显示内容
		if ( texts.length > 0 )
		{
			// The first label comes from the menu's own initial selection. With no texts the
			// button keeps the inherited text.
			this.text = texts[ picker.getSelected() ];
		}
		//创建按钮
		this.button = new AnimatedSprite( this.images , this.text );
		//文字左对齐
		this.button.centered = false;
		//对齐
		this.button.setAnchor( 20 );
		//更新坐标
		this.button.updateLayout();
	}
	
	//设置向导键按键颜色
	public final void setRowColors( int[] rowColors )
	{
		// When the menu's row colors are in use, paint takes the button's text color from the
		// selected row's entry.
		this.picker.setRowColors( rowColors );
	}
	
	//设置展开键
	public final void setRowIcons( int[] iconIds )
	{
		// Icons sit one unit in, and the same column offset of 10 used by the constructor is set
		// again alongside them.
		this.picker.iconInset = 1;
		this.picker.setColumnOffsets( new int[]{ 10 } );
		this.picker.setRowIcons( iconIds );
	}
	
	//获取选中
	public final int getSelectedIndex()
	{
		return this.picker.getSelected();
	}
	
	//设置选项
	public final void setOptions( String[] options )
	{
		this.picker.setItems( options );
		//同步按钮文字
		this.button.setText( this.picker.text );
		// The widget's text is read back from the button, so both always hold the same string
		// after a change of options.
		this.text = this.button.text;
	}
	
	public final int getType()
	{
		return 8;
	}
	
	//设置可见状态
	public final void setVisible( boolean visible )
	{
		this.visible = visible;
		this.button.setVisible( visible );
		this.picker.setVisible( visible );
	}
	
	//选中信号并设置文字
	public final void setSelectedIndex( int index )
	{
		this.picker.moveSelection( index );
		this.button.setText( this.picker.text );
		this.text = this.button.text;
		// selected must be mirrored here because paint indexes picker.rowIcons with this widget's
		// selected field, not the menu's.
		this.selected = this.picker.selected;
	}
	
	//父UI坐标重置自身坐标
	public final void setPosition( int left , int top )
	{
		this.originX = left;
		this.originY = top;
		this.button.setPosition( this.originX , this.originY );
		//展开坐标
		this.picker.setPosition( this.originX , this.originY + this.images[0].getHeight() - 2 );
		this.updateLayout();
	}

	//绘制具体事件
	public final void paint( Graphics graphics )
	{
		if ( this.visible )
		{
			if ( this.expanded )
			{
				this.button.visible = false;
				this.picker.visible = true;
				this.picker.colors[1] = this.colors[1];
			}
			else
			{
				this.button.visible = true;
				this.button.colors[0] = this.colors[0];
				this.picker.colors[0] = this.colors[0];
			}
		}
		// With row colors on, the button text color is copied from the selected row only if that
		// index is inside the array. Otherwise the button keeps its last color.
		if ( this.picker.useRowColors && this.picker.rowColors != null )
		{
			if ( this.picker.selected < this.picker.rowColors.length )
			{
				this.button.colors[1] = this.picker.rowColors[ this.picker.selected ];
			}
		}
		else
		{
			this.button.colors[1] = this.colors[1];
		}
		//获取之前的UI区域
		int origin_x = graphics.getClipX();
		int origin_y = graphics.getClipY();
		int origin_w = graphics.getClipWidth();
		int origin_h = graphics.getClipHeight();
		//限定绘制区域
		graphics.setClip( this.button.left , this.button.top , this.button.width , this.button.height + this.picker.height );
		//绘制按钮
		this.button.paint( graphics );
		//绘制下拉图标
		graphics.drawImage( images[ visible ? 3 : 2 ] , button.left + button.width , button.top , 24 );
		//如果该下拉列表存在列表图标的话
		if ( picker.rowIcons != null && picker.rowIcons.length > 0 )
		{
			//文字右移，让出图标位置
			button.textOffset = 25;
			//在直接的区域绘制图片
			UiBuilder.drawIconButton( graphics , picker.rowIcons[ selected ] , this.left + 2 , this.top , 20 , false , false );
		}
		//复原原裁剪区域
		graphics.setClip( origin_x , origin_y , origin_w , origin_h );
		//如果是主动状态，绘制展开区域
		if ( this.expanded )
		{
			// The menu is painted after the clip is restored, so it is not cut by the button's
			// clip rectangle.
			this.picker.paint( graphics );
		}
	}
}
