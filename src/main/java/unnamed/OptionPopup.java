/*
 * Popup dialog widget (type 11) that wraps its text into lines inside a box of width3 by height2;
 * updateLayout derives the box's top-left corner, anchorX and anchorY, from the origin and anchor.
 * Each paint advances the opening slide, tiles an optional background, and draws the panel, a
 * title row, the lines or one cycling scroll line, and a scroll bar when the content overflows.
 * Kind 0 adds one button label and kind 1 two labels chosen by yesSelected. Kind 2 closes itself
 * and sets finished. padding[0] holds the current vertical scroll and padding[1] the overflow that
 * scroll may reveal.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionPopup extends AnchoredWidget {

    public Image background;
    /**
     * Per-line icon ids, with -1 for none; a drawn icon shifts that line's text right by 25 px.
     * The array is empty by default.
     */
    public int itemIcons[] = new int[0];
    private String lines[];
    private String title;
    public int kind;
    public int fadeTicks;
    private int width3;
    private int height2;
    public int slideOffset;
    public boolean finished;
    private boolean opened;
    public boolean yesSelected;
    public boolean scrolling;
    private String scrollLines[] = null;
    private int scrollIndex;
    public boolean centerItems;
    private int anchorX;
    private int anchorY;
    public int itemColors[];
    public boolean useColors;
    public Image confirmIcon;
    private int padding[];
    /**
     * A value of 1 makes GameCanvas.checkServerTimeout count the wait for a server reply.
     */
    public int awaitingServer;

    public OptionPopup(String title, String text, int kind, int width) {
        this.title = "";
        this.kind = 0;
        fadeTicks = 30;
        width3 = 0;
        height2 = 0;
        slideOffset = 0;
        finished = false;
        opened = false;
        yesSelected = true;
        scrolling = false;
        scrollIndex = 0;
        centerItems = false;

        anchorX = 0;
        anchorY = 0;
        useColors = false;
        padding = new int[2];
        awaitingServer = 0;
        colors[0] = 0;
        colors[1] = 0;
        this.title = title;
        this.kind = kind;
        this.text = text;
        setText(text, width);
        int titleHeight = 0;
        if(this.title != null && !this.title.equals("") && kind != 2)
            titleHeight = GameUtils.fontHeight(font) + 2;
        // Kinds 2 and 3 get one row per line, and other kinds add a row for buttons; kind 2 also
        // gets no title row. E.g. font height 12, a title and 2 lines of kind 1 give 14 + 14*3 + 4
        // = 60.
        if(kind == 2 || kind == 3)
            height2 = titleHeight + (GameUtils.fontHeight(font) + 2) * lines.length + 4;
        else
            height2 = titleHeight + (GameUtils.fontHeight(font) + 2) * (lines.length + 1) + 4;
        updateLayout();
    }

    public final void setScrollLines(String text[])
    {
        scrollLines = text;
        scrollIndex = 0;
    }

    public final void updateLayout()
    {
        // Follows the Graphics anchor flags: 17 and 33 center horizontally, 24 and 40 right-align,
        // and 33, 36 and 40 put the origin at the bottom. Any other value leaves the previous
        // anchorX and anchorY.
        if(anchor == 17)
        {
            anchorX = originX - (width3 >> 1);
            anchorY = originY;
        } else
        if(anchor == 20)
        {
            anchorX = originX;
            anchorY = originY;
        } else
        if(anchor == 24)
        {
            anchorX = originX - width3;
            anchorY = originY;
        } else
        if(anchor == 33)
        {
            anchorX = originX - (width3 >> 1);
            anchorY = originY - height2;
        } else
        if(anchor == 36)
        {
            anchorX = originX;
            anchorY = originY - height2;
        } else
        if(anchor == 40)
        {
            anchorX = originX - width3;
            anchorY = originY - height2;
        }
    }

    public final void paint(Graphics g)
    {
        g.setFont(font);
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        if(!opened)
        {
            // Opening grows slideOffset by 3 per paint until it reaches half of height2, e.g. 10
            // paints for a height2 of 60. Kind 2 then holds for fadeTicks paints and shrinks
            // slideOffset by 3 per paint back to 0 before setting finished.
            if(slideOffset < height2 >> 1)
                slideOffset += 3;
            else
                opened = true;
        } else
        if(kind == 2)
        {
            if(fadeTicks > 0)
                fadeTicks--;
            else
            if(slideOffset > 0)
                slideOffset -= 3;
            else
                finished = true;
        }
        if(background != null)
        {
            // Tiles the background over the panel area, which is 16 px wider on each side and
            // starts 3 px above the box.
            for(int x = 0; x < width3 + 32; x += background.getWidth())
            {
                for(int y = 0; y < height2 + 6; y += background.getHeight())
                    g.drawImage(background, (anchorX - 16 + x), (anchorY - 3) + y, 20);

            }
        }
        GameUtils.drawPanel(g, anchorX - 16, anchorY - 3, width3 + 32, height2 + 8);
        // Clips to the content area, so lines shifted by padding[0] beyond height2 stay hidden.
        g.setClip(anchorX - 16, anchorY, width3 + 33, height2);
        g.setColor(colors[1]);
        int charHeight = GameUtils.fontHeight(font);
        int lineOffset = 0;
        if(title != null && !title.equals(""))
        {
            lineOffset += charHeight + 2;
            g.drawString(title, anchorX, (anchorY + 2) + padding[0], 20);
        }
        if(!scrolling)
        {
            for(int i = 0; i < lines.length; i++)
            {
                if(useColors && itemColors != null && i < itemColors.length)
                    g.setColor(itemColors[i]);
                int lineIcon = 0;
                if(itemIcons != null && i < itemIcons.length && itemIcons[i] != -1)
                {
                    lineIcon = 25;
                    UiBuilder.drawIconButton(g, itemIcons[i], anchorX, anchorY + 2 + lineOffset + i * (charHeight + 2) + padding[0],20, false, false);
                }
                if(centerItems)
                    g.drawString(lines[i], anchorX + (width3 >> 1), (anchorY + 2 + lineOffset) + i * (charHeight + 2) + padding[0], 17);
                else
                    g.drawString(lines[i], anchorX + lineIcon, (anchorY + 2 + lineOffset) + i * (charHeight + 2) + padding[0], 20);
            }

        } else
        {
            // Each scroll line stays for three paints; e.g. with 2 entries scrollIndex runs 0 to
            // 5, showing entry 0 for 0-2 and entry 1 for 3-5, then wraps.
            g.drawString(scrollLines[scrollIndex / 3], anchorX, anchorY + 2 + lineOffset + padding[0], 20);
            scrollIndex++;
            if(scrollIndex > scrollLines.length * 3 - 1)
                scrollIndex = 0;
        }
        if(padding[1] > 0)
            GameUtils.drawBar(g, (anchorX + width3) + 6, anchorY + 3, 5, height2, -padding[0] / 10, padding[1] / 10);
        if(kind == 0)
        {
            if(confirmIcon != null)
                g.drawImage(confirmIcon, anchorX + (width3 >> 1), (anchorY + 4 + (charHeight + 2) * lines.length + lineOffset - 1) + padding[0], 17);
            g.setColor(0);
            g.drawString("\u786E\u5B9A", anchorX + (width3 >> 1), anchorY + 4 + (charHeight + 2) * lines.length + lineOffset + padding[0], 17);
        } else
        if(kind == 1)
        {
            // The selected label keeps the current text color and the other is drawn in colors[0];
            // the icon shifts 20 px left or right to sit behind the selected label.
            if(confirmIcon != null)
                g.drawImage(confirmIcon, anchorX + (width3 >> 1) + 20 * (yesSelected ? -1 : 1), (anchorY + 4 + (charHeight + 2) * lines.length + lineOffset - 1) + padding[0], 17);
            if(yesSelected)
            {
                g.drawString("\u662F", anchorX + (width3 >> 1) - 20, (anchorY + 4 + (charHeight + 2) * lines.length + lineOffset) + padding[0], 17);
                g.setColor(colors[0]);
                g.drawString("\u5426", anchorX + (width3 >> 1) + 20, (anchorY + 4 + (charHeight + 2) * lines.length + lineOffset) + padding[0], 17);
            } else
            {
                g.drawString("\u5426", anchorX + (width3 >> 1) + 20, (anchorY + 4 + (charHeight + 2) * lines.length + lineOffset) + padding[0], 17);
                g.setColor(colors[0]);
                g.drawString("\u662F", anchorX + (width3 >> 1) - 20, (anchorY + 4 + (charHeight + 2) * lines.length + lineOffset) + padding[0], 17);
            }
        }
        g.setClip(0, 0, w, h);
    }

    public final void setText(String text, int newWidth)
    {
        width3 = newWidth;
        this.text = text;
        int width2;
        // Text that fits shrinks the box to its width plus 8, e.g. newWidth 120 and 60 px of text
        // give width3 68; longer text wraps at newWidth. height2 is not recomputed here.
        if((width2 = GameUtils.stringWidth(text, font)) > width3 - 8)
            lines = GameUtils.wrapText(text, width3);
        else
        {
            width3 = 8 + width2;
            lines = new String[1];
            lines[0] = text;
        }
        updateLayout();
    }

    public final void setItems(String line[], int newWidth)
    {
        width3 = newWidth;
        // Uses the given lines unchanged; the height includes one extra row but no title row.
        height2 = 4 + (GameUtils.fontHeight(font) + 2) * (line.length + 1);
        lines = line;
        updateLayout();
    }

    public final int getType()
    {
        return 11;
    }

    public final void setWidth(int newWidth)
    {
        width3 = newWidth;
        updateLayout();
    }

    public final void wrapText(int newWidth, int newHeight)
    {
        width3 = newWidth;
        this.height2 = newHeight;
        Vector result = new Vector();
        Vector cResult = new Vector();
        for(int i = 0; i < lines.length; i++)
        {
            // Rewraps every line and copies its color to each piece, keeping itemColors aligned
            // with lines; without colors, itemColors becomes an empty array.
            String str[] = GameUtils.wrapText(lines[i], width3 - charHeight);

            for(int x = 0; x < str.length; x++)
            {
                result.addElement(str[x]);
                if(itemColors != null)
                    cResult.addElement(new Integer(itemColors[i]));
            }

        }

        lines = new String[result.size()];
        itemColors = new int[cResult.size()];
        for(int j = 0; j < result.size(); j++)
        {
            String str2 = (String)result.elementAt(j);
            lines[j] = str2;
        }

        for(int k = 0; k < cResult.size(); k++)
        {
            Integer i = (Integer)cResult.elementAt(k);
            itemColors[k] = i.intValue();
        }

        int titleHeight = 0;
        if(title != null && !title.equals("") && kind != 2)
            titleHeight = GameUtils.fontHeight(font) + 2;
        int textHeight;
        // If the content needs more than newHeight, the box keeps newHeight and padding[1] holds
        // the overflow; e.g. 100 needed in 80 gives 20, reached in two scroll steps. Otherwise the
        // box shrinks to fit.
        if((textHeight = titleHeight + (GameUtils.fontHeight(font) + 2) * (lines.length + 1) + 4) > height2)
        {
            padding[0] = 0;
            padding[1] = textHeight - height2;
        } else
        {
            height2 = textHeight;
        }
    }

    public final void scroll(boolean up)
    {
        if(padding[1] > 0)
        {
            // Up moves the content back toward its start. padding[0] stays between -padding[1] and
            // 0, and nothing happens when there is no overflow.
            if(up)
                padding[0] += 10;
            else
                padding[0] -= 10;
            if(padding[0] < -padding[1])
                padding[0] = -padding[1];
            if(padding[0] > 0)
                padding[0] = 0;
        }
    }
}
