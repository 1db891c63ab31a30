/*
 * Left/right selector that shows the current item as an AnimatedSprite label, with arrow images on
 * each side bobbing outward. Position, anchor, visibility and frames are passed through to the
 * label, which also does the layout. moveSelection cycles through the items and copies the chosen
 * string into the label. paint needs at least four frames, because it draws frames[2] and
 * frames[3] as the arrows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSelector extends AnchoredWidget {

   private AnimatedSprite label;
   private String[] items;


   /**
    * A non-null items array must have at least one entry, because items[0] is read. A null array
    * leaves the text empty.
    */
   public ImageSelector(Image[] images, String[] items) {
      this.items = items;
      if(this.items != null) {
         this.text = items[0];
      }

      this.label = new AnimatedSprite(images, this.text);
      this.label.setVisible(this.visible);
      this.updateLayout();
   }

   public final void setActive(boolean active) {
      this.label.setFramesEnabled(active);
   }

   public final void setImages(Image[] images) {
      this.label.setFrames(images);
      this.updateLayout();
   }

   public final void setPosition(int x, int y) {
      this.label.setPosition(x, y);
   }

   public final void setAnchor(int anchor) {
      this.label.setAnchor(anchor);
   }

   /**
    * Resets the selection to the first item. An empty array shows blank text, and a null array
    * keeps the previous text.
    */
   public final void setItems(String[] items) {
      this.selected = 0;
      this.items = items;
      if(this.items != null) {
         if(this.items.length > 0) {
            this.text = this.items[0];
         } else {
            this.text = "";
         }
      }

      this.label.setText(this.text);
      this.updateLayout();
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
      this.label.setVisible(visible);
   }

   public final void paint(Graphics g) {
      if(this.label.frames != null) {
         g.setFont(this.font);
         ++this.frame;
         if(this.frame > this.offsets.length * 2 - 1) {
            this.frame = 0;
         }

         this.label.colors[0] = this.colors[0];
         this.label.colors[1] = this.colors[1];
         this.label.paint(g);
         // Anchor 10 puts the left arrow's right edge, and anchor 6 the right arrow's left edge,
         // at the label's vertical middle, three pixels out plus the bob offset.
         g.drawImage(this.label.frames[2], this.label.left - 3 - this.offsets[this.frame / 2], this.label.top + (this.label.height >> 1), 10);
         g.drawImage(this.label.frames[3], this.label.left + this.label.width + 3 + this.offsets[this.frame / 2], this.label.top + (this.label.height >> 1), 6);
      }

   }

   public final int getSelected() {
      return this.selected;
   }

   /**
    * Wraps at both ends: stepping back from 0 lands on the last item, and stepping past the end
    * returns to 0. An empty or null list leaves the selection unchanged.
    */
   public final void moveSelection(int step) {
      if(this.items != null && this.items.length > 0) {
         this.selected += step;
         if(this.selected < 0) {
            this.selected = this.items.length - 1;
         }

         if(this.selected >= this.items.length) {
            this.selected = 0;
         }

         this.label.text = this.items[this.selected];
         this.text = this.items[this.selected];
      }

   }

   /**
    * Out-of-range indexes wrap the same way: a negative index becomes the last item and one past
    * the end becomes 0.
    */
   public final void setSelected(int index) {
      if(this.items != null) {
         this.selected = index;
         if(this.selected < 0) {
            this.selected = this.items.length - 1;
         }

         if(this.selected >= this.items.length) {
            this.selected = 0;
         }

         if(this.items.length > 0) {
            this.label.text = this.items[this.selected];
         }
      }

   }

   public final int getType() {
      return 1;
   }
}
