/*
 * Scrolling text widget (type 5) that moves a single line and an optional icon leftward through a
 * clipped box of width pixels. paint turns the origin and anchor into a top-left corner, draws an
 * optional rounded background, draws the clipped text at scrollOffset and then advances it.
 * setText and setBoxWidth restart the scroll at the right edge. A non-empty setText clears
 * finished, and finished is set again each time the text fully leaves the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Marquee extends AnchoredWidget {

    private int textWidth;
    private int scrollOffset;
    public int scrollSpeed;
    private boolean stopAfterMaxLoops;
    public boolean showBackground;
    private int maxLoops;
    private int loopCount;
    private Image icon;
    public boolean finished;

    public Marquee(String text) {
        textWidth = 0;
        scrollOffset = 0;
        scrollSpeed = 5;
        stopAfterMaxLoops = true;
        showBackground = false;
        maxLoops = 1;
        finished = true;
        textWidth = GameUtils.stringWidth(this.text, font);
        colors[1] = 0;
        width = textWidth;
        setText(text);
    }

    public final void paint(Graphics g)
    {
        g.setFont(font);
        int orgX = 0;
        int orgY = 0;
        // Anchor values follow the Graphics flags: 17 is TOP|HCENTER, 20 TOP|LEFT (raised 5 px),
        // 24 TOP|RIGHT, and 33, 36 and 40 are the BOTTOM variants; any other value draws from
        // (0,0).
        if(anchor == 17)
        {
            orgX = originX - (width >> 1);
            orgY = originY;
        } else
        if(anchor == 20)
        {
            orgX = originX;
            orgY = originY - 5;
        } else
        if(anchor == 24)
        {
            orgX = originX - width;
            orgY = originY;
        } else
        if(anchor == 33)
        {
            orgX = originX - (width >> 1);
            orgY = originY - height;
        } else
        if(anchor == 36)
        {
            orgX = originX;
            orgY = originY - height;
        } else
        if(anchor == 40)
        {
            orgX = originX - width;
            orgY = originY - height;
        }
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        if(showBackground)
        {
            g.setColor(9094328);
            g.fillRoundRect(orgX - 5, orgY - 3, width + 10, height + 3, 8, 8);
            g.setColor(1251840);
            g.drawRoundRect(orgX - 5, orgY - 3, width + 10, height + 3, 8, 8);
        }
        // Clips to the box so the text enters from its right edge; afterwards the clip is reset to
        // a rectangle at (0,0) with the saved size.
        g.setClip(orgX - 5, orgY, width + 10, height);
        if(icon != null)
            g.drawImage(icon, (orgX + scrollOffset) - 2, orgY + 3, 24);
        g.setColor(colors[1]);
        g.drawString(text, orgX + scrollOffset, orgY, 20);
        g.setClip(0, 0, w, h);
        // Moves scrollSpeed pixels per paint. Once the text has fully left on the left side, it
        // restarts at the right edge and counts a loop. After maxLoops loops with stopAfterMaxLoops set, text
        // and icon are cleared, so later passes draw nothing.
        scrollOffset -= scrollSpeed;
        // Example: width 100, textWidth 60, speed 5: the offset runs 100, 95, and so on, and
        // reaches -60 after 32 paints, which completes one loop.
        if(scrollOffset <= -textWidth)
        {
            finished = true;
            scrollOffset = width;
            loopCount++;
            if(stopAfterMaxLoops && loopCount == maxLoops)
            {
                icon = null;
                text = "";
                loopCount = 0;
            }
        }
    }

    public final void setText(String newText)
    {
        // The icon is cleared here, which is why the two-argument setText assigns it afterwards.
        // Empty text leaves finished as it was.
        icon = null;
        if(newText.length() > 0)
            finished = false;
        text = newText;
        textWidth = GameUtils.stringWidth(text, font);
        height = 2 + GameUtils.fontHeight(font);
        scrollOffset = width;
        loopCount = 0;
    }

    public final void setText(String str, Image img)
    {
        setText(str);
        icon = img;
    }

    public final int getType()
    {
        return 5;
    }

    /**
     * Number of passes before stopAfterMaxLoops clears the text.
     */
    public final void setRepeatCount(int count)
    {
        // With a count of 0 or less, loopCount never equals it after incrementing, so the text is
        // never cleared.
        maxLoops = count;
    }

    public final void setBoxWidth(int newWidth)
    {
        width = newWidth;
        // Restarts the scroll from the new right edge.
        scrollOffset = width;
    }
}
