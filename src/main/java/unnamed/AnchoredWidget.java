/*
 * Base for positioned widgets. Each one stores an origin and a Graphics anchor and works out its
 * top-left corner from them and its size. updateLayout does that conversion and runs again
 * whenever the position or anchor changes. Subclasses override paint and getType and share the
 * colours, font, selection and bobbing-frame fields.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AnchoredWidget {

   public int originX;
   public int originY;
   public int[] colors = new int[]{12434877, 16711679};
   /**
    * Adds up to 17, horizontal centre with top edge, one of the anchors updateLayout handles.
    */
   public int anchor = 0 | 1 | 16;
   public Font font = Font.getFont(0, 0, 8);
   public String text = "";
   /**
    * Width of one Han character in the small plain system font. It is computed once and shared by
    * every widget.
    */
   public static int charWidth = GameUtils.hanWidth(Font.getFont(0, 0, 8));
   /**
    * Line height of the same small system font.
    */
   public static int charHeight = GameUtils.fontHeight(Font.getFont(0, 0, 8));
   public boolean visible;
   public int selected;
   public int left;
   public int top;
   public int width;
   public int height;
   public static int[] borderColors = new int[]{1251840, 15989732, 1251840, 1605785, 2263464, 9094328};
   public boolean enabled;
   /**
    * Bobbing pattern for subclasses. ImageSelector steps frame through twice the pattern length
    * and indexes it with frame / 2.
    */
   public int[] offsets;
   public int frame;


   public AnchoredWidget() {
      this.visible = false;
      this.selected = 0;
      this.left = 0;
      this.top = 0;
      this.width = 0;
      this.height = 0;
      this.enabled = true;
      this.offsets = new int[]{0, 1, 2, 3, 2, 1};
      this.frame = 0;
   }

   public void paint(Graphics g) {
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * The corner is recomputed at once from the current width and height, so the size must be set
    * before the position for the result to be right.
    */
   public void setPosition(int x, int y) {
      this.originX = x;
      this.originY = y;
      this.updateLayout();
   }

   public void setAnchor(int anchor) {
      this.anchor = anchor;
      this.updateLayout();
   }

   public int getType() {
      return -1;
   }

   public final void setColors(int first, int second) {
      this.colors[0] = first;
      this.colors[1] = second;
   }

   /**
    * Example: origin (120, 50), width 40 and anchor 17 give left 100 and top 50. Anchors not
    * listed here leave left and top as they were.
    */
   public void updateLayout() {
      switch(this.anchor) {
      case 17:
         this.left = this.originX - (this.width >> 1);
         this.top = this.originY;
         return;
      case 20:
         this.left = this.originX;
         this.top = this.originY;
         return;
      case 24:
         this.left = this.originX - this.width;
         this.top = this.originY;
         return;
      case 33:
         this.left = this.originX - (this.width >> 1);
         this.top = this.originY - this.height;
         return;
      case 36:
         this.left = this.originX;
         this.top = this.originY - this.height;
         return;
      case 40:
         this.left = this.originX - this.width;
         this.top = this.originY - this.height;
         break;
      default:
         break;
      }
   }
}
