package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base widget whose paint and tick do nothing. Subclasses override the ones they use.
 */
public class Widget {

    public boolean enabled = true;
    public String caption = "";
    public byte kind = 0;
    public int anchorX, anchorY;

    public void paint(Graphics g, int[] palette, int[] altPalette, boolean inv) {
    }

    public void tick(Vector walkAreas) {
    }
}
