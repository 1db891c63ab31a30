/*
 * Tests ScrollMenu on the emulated device: moving the selection past either end wraps it and drags
 * the window of visible rows along, and a title painted on a menu shifted right is centred over
 * the menu, measured from the screen's pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A menu's selection wraps at both ends, and its window of visible rows follows the selection. */
public class ScrollMenuTest {
    @BeforeClass
    public static void device() {
        Emulator.start();
    }

    @Test
    public void selectionScrollsTheWindowAndWrapsAtBothEnds() {
        Image row = Image.createImage(200, 20);
        ScrollMenu menu = new ScrollMenu(new Image[] {row, row}, "", new String[] {"a", "b", "c", "d", "e", "f", "g", "h"});
        assertEquals(5, menu.visibleRows);

        // Moving up from entry 0 wraps to the last entry, 7; with five rows shown the window
        // starts at 7 - 5 + 1 = 3.
        menu.moveSelection(-1);
        assertEquals(7, menu.getSelected());
        assertEquals(3, menu.firstRow);
        assertEquals("h", menu.text);

        menu.moveSelection(1);
        assertEquals(0, menu.getSelected());
        assertEquals(0, menu.firstRow);

        // Five steps down from 0 reach entry 5, one past the rows 0 to 4, so the window slides by
        // one.
        for (int i = 0; i < 5; i++) {
            menu.moveSelection(1);
        }
        assertEquals(5, menu.getSelected());
        assertEquals(1, menu.firstRow);
        assertEquals("f", menu.text);
    }

    @Test
    public void singleTitleIsCentredOverAMenuAwayFromTheLeftEdge() {
        Image row = Image.createImage(100, 20);
        ScrollMenu menu = new ScrollMenu(new Image[] {row, row}, "Title", new String[] {"a"});
        menu.visible3 = false;
        menu.setColors(0, 0);
        menu.setPosition(120, 0);
        Image screen = Image.createImage(240, 60);
        menu.paint(screen.getGraphics());
        // the title row: 3 px down, one row high; its text is all that is not white there
        int[] band = new int[240 * 20];
        screen.getRGB(band, 0, 240, 0, 3, 240, 20);
        int from = 240;
        int to = -1;
        // i % 240 is the pixel's column, so from and to end as the leftmost and rightmost columns
        // of the title text.
        for (int i = 0; i < band.length; i++) {
            if ((band[i] & 0xFFFFFF) != 0xFFFFFF) {
                from = Math.min(from, i % 240);
                to = Math.max(to, i % 240);
            }
        }
        // The text's midpoint must fall within 3 px of the menu's centre, which sits away from the
        // screen's left edge.
        assertEquals(menu.left + menu.width / 2, (from + to) / 2, 3);
    }
}
