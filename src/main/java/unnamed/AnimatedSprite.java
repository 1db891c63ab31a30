/*
 * A Label whose icon and text colour follow its visible flag, using index 1 of frames and colors
 * when visible and index 0 when not. flashUnselected starts a three-paint countdown. During it,
 * paint forces index 0, and when it ends setVisible reapplies the stored visible state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Label {

   public Image[] frames;
   private boolean useFrames= true;
   
    private boolean playing= false;
	 private int frameCounter;

    /**
     * images must hold at least one element, since element 0 becomes the starting icon.
     */
    public AnimatedSprite(Image [] images, String label) {
        super(images[0],label);
        this.frames= images;
        this.text= label;
        updateLayout();
    }
    
    public final void paint(Graphics out) {
       if( this.playing ) {
          this.textColor= colors[0];
          if(this.frames!=null&&this.useFrames){
             setIcon(this.frames[0]);
          }
          // Counts down once per paint while playing. From the 3 set by flashUnselected it reaches
          // 0 on the third paint, which ends the flash.
          this.frameCounter --;
          if( this.frameCounter==0 ) {
             this.playing=false;
             setVisible(this.visible);
          }
       }
       super.paint(out);
    }
    
    public final void setFramesEnabled( boolean enabled ) {
       if( !enabled ){
          useFrames= false;
          this.icon=null;
          return;
       }
       useFrames= true;
       // Re-enabling needs a non-null frames array, because frame 0 is restored as the icon at
       // once.
       this.icon=this.frames[0];
    }
    
    public final void setFrames( Image[] images ) {
       this.frames= images;
       updateLayout();
    }
    
    // 短暂显示未选中状态，3帧后恢复
    public final void flashUnselected(){
       playing= true;
       frameCounter= 3;
    }
    
    public final void setVisible( boolean visible ) {
       this.visible= visible;
       this.textColor= colors[visible? 1:0];
       if( frames!=null&&useFrames ){
          // A visible sprite reads frames[1], so frames needs two entries whenever frames are
          // enabled.
          setIcon(this.frames[this.visible? 1:0]);
       }
    }

    public AnimatedSprite(String label) {
        super(label);
        this.text = label;
        updateLayout();
    }

    public final void setName(String label) {
        this.text = label;
        updateLayout();
    }

    public final int getType() {
        return 0;
    }
}
