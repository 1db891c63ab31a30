/*
 * Draws a widget that is either plain text at its anchor point, or an icon with text centered
 * vertically on it, optionally over a framed box wider than the icon. Setting text or an icon
 * recomputes the layout, and setIcon also sizes the widget to the image. getBounds reports the x,
 * y and width of the frame that paint draws. paint draws nothing when enabled is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Label extends AnchoredWidget {
    public int textOffset = 5;
    public boolean centered = true;
    public int textColor;
    public Image icon = null;
    public int frameHeight = 0;
    public static byte defaultStyle = 0;

    public Label(String s) {
        this.text = s;
        this.textColor = this.colors[1];
        updateLayout();
    }

    public Label(Image image, String s) {
        setIcon(image);
        // Set after setIcon, because setIcon resets frameHeight to 0.
        this.frameHeight = 253;
        this.text = s;
        this.textColor = this.colors[1];
        updateLayout();
    }

    public Label(Image image) {
        this.setIcon(image);
        this.textColor = this.colors[1];
        updateLayout();
    }

    public final void setText(String s) {
        this.text = s;
        updateLayout();
    }

    // The label takes the size of its icon
    public final void setIcon(Image image) {
        this.frameHeight = 0;
        this.icon = image;
        // The image must not be null; a null image throws NullPointerException here.
        this.width = image.getWidth();
        this.height = image.getHeight();
        updateLayout();
    }

    public final int[] getBounds() {
        // Returns x, y and width only. The frame starts 75 px left of the icon and 3 px above the
        // icon's bottom edge, and is 150 px wider than the widget. An icon must be set.
        return new int[]{this.left - 75, this.top + this.icon.getHeight() - 3, this.width + 150};
    }

    public void paint(Graphics g) {
        if (!this.enabled) return;

        g.setFont(this.font);

        if (this.icon == null) {
            g.setColor(this.textColor);
            g.drawString(this.text, this.originX, this.originY, this.anchor);
            return;
        }

        if (this.frameHeight > 0) {
            GameUtils.drawFrame(g, this.left - 75, this.top + this.icon.getHeight() - 3, this.width + 150, this.frameHeight, AnchoredWidget.borderColors, true, false);
        }

        g.drawImage(this.icon, this.left, this.top, 20);
        g.setColor(this.textColor);

        if (this.text.length() > 0) {
            // vertically center the text on the icon
            int yOffset;
            // With a 40 px icon and a 16 px character height the offset is 12. A font taller than
            // the icon gives a negative offset, which is clamped to 0.
            if ((yOffset = (this.height - AnchoredWidget.charHeight) / 2) < 0) {
                yOffset = 0;
            }

            if (this.centered) {
                // In MIDP, anchor 17 is HCENTER|TOP and 20 is LEFT|TOP.
                GameUtils.drawShadowText(g, this.text, this.left + (this.width >> 1), this.top + yOffset, 17, 17495, this.textColor, true);
            } else {
                GameUtils.drawShadowText(g, this.text, this.left + this.textOffset, this.top + yOffset, 20, 17495, this.textColor, true);
            }
        }
    }

    public int getType() {
        return 2;
    }
}
