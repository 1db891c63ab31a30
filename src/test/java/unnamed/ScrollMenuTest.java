package unnamed;

import static org.junit.Assert.assertEquals;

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

        menu.moveSelection(-1);
        assertEquals(7, menu.getSelected());
        assertEquals(3, menu.firstRow);
        assertEquals("h", menu.text);

        menu.moveSelection(1);
        assertEquals(0, menu.getSelected());
        assertEquals(0, menu.firstRow);

        for (int i = 0; i < 5; i++) {
            menu.moveSelection(1);
        }
        assertEquals(5, menu.getSelected());
        assertEquals(1, menu.firstRow);
        assertEquals("f", menu.text);
    }
}
