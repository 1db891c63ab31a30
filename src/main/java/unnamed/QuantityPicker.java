/*
 * Quantity spinner widget (type 10) in a fixed 194x60 panel at (10,100). It shows the allowed
 * range and the current value between two arrow images that bounce using the inherited offsets
 * table. step changes the value with acceleration and wraps past either end; reset restores the
 * slow start, and setRange restarts at the new minimum.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuantityPicker extends AnchoredWidget {

    public Image images[];
    public int minValue;
    public int maxValue;
    private int phase;
    private int repeatCount;
    private int holdTicks;

    public QuantityPicker(Image sprites[], int min, int max) {
        phase = 0;
        repeatCount = 0;
        holdTicks = 0;
        left = 10;
        top = 100;
        width = 194;
        height = 60;
        images = sprites;
        selected = min;
        minValue = min;
        maxValue = max;
        updateLayout();
    }

    public final void paint(Graphics g)
    {
        GameUtils.drawPanel(g, left, top, width, height);
        g.setColor(0x8ac4b8);
        g.fillRoundRect((left + width / 2) - 23, top + 29, 46, 24, 8, 8);
        g.setColor(0x2289a8);
        g.drawRoundRect((left + width / 2) - 23, top + 29, 46, 24, 8, 8);
        // frame advances once per paint, and each offsets entry is held for two paints before the
        // cycle wraps.
        frame++;
        if(frame > offsets.length * 2 - 1)
            frame = 0;
        g.drawImage(images[0], ((left + width / 2) - 25) - offsets[frame / 2], top + 30, 24);
        g.drawImage(images[1], (left + width / 2) + 25 + offsets[frame / 2], top + 30, 20);
        g.setColor(colors[1]);
        g.drawString((new StringBuffer()).append("\u6570\u91CF( ").append(minValue).append(" -- ").append(maxValue).append(" )").toString(), (left + width / 2), top + 5, 17);
        g.drawString(String.valueOf(selected), (left + width / 2), top + 31, 17);
    }

    public final int getType()
    {
        return 10;
    }

    public final void reset()
    {
        phase = 0;
        repeatCount = 0;
        holdTicks = 0;
    }

    public final void step(boolean up)
    {
        // Acceleration: in phase 0 only every fourth call changes the value by 1, in phase 1 every
        // call changes it by 1, and in phase 2 by 2. Every 20 calls raise the phase, up to 2,
        // until reset is called.
        if(phase == 0)
        {
            if(repeatCount == 0)
                selected += up ? 1 : -1;
            repeatCount++;
            if(repeatCount > 3)
                repeatCount = 0;
        } else
        if(phase == 1)
            selected += up ? 1 : -1;
        else
        if(phase == 2)
            selected += up ? 2 : -2;
        holdTicks++;
        if(holdTicks == 20)
        {
            holdTicks = 0;
            if(phase < 2)
                phase++;
        }
        // Wrap-around jumps to the opposite end, e.g. range 1-10 in phase 2: stepping up from 9
        // gives 11, which becomes 1.
        if(selected < minValue)
        {
            selected = maxValue;
            return;
        }
        if(selected > maxValue)
            selected = minValue;
    }

    public final void setRange(int newMin, int newMax)
    {
        minValue = newMin;
        maxValue = newMax;
        selected = newMin;
    }
    
}
