package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TypewriterTextTest {
    @BeforeClass
    public static void device() {
        Emulator.start();
    }

    /** Characters per row: a row ends once its width reaches the wrap width - 7. */
    private static int perRow(int wrapWidth) {
        int w = Font.getFont(0, 0, 8).charWidth('\u6218');
        return (wrapWidth - 7 + w - 1) / w;
    }

    private static String line(int chars) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < chars; i++) {
            s.append('\u6218');
        }
        return s.toString();
    }

    @Test
    public void wrapsALongChineseLineToItsWidthAndShowsItPageByPage() {
        int k = perRow(100 - 2 * 15);
        String line = line(2 * k + 1);
        TypewriterText text = new TypewriterText(line, false);
        assertEquals(1, text.totalLines);
        text.width = 100;
        text.setText(line);
        assertEquals(3, text.totalLines);

        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 200 && !text.pageFull; i++) {
            text.paint(g);
        }
        assertTrue(text.pageFull);
        // The first page (2 rows) stays until the player turns it.
        for (int i = 0; i < 50; i++) {
            text.paint(g);
        }
        assertFalse(text.finished);

        text.nextPage();
        for (int i = 0; i < 200 && !text.finished; i++) {
            text.paint(g);
        }
        assertTrue(text.finished);
    }

    @Test
    public void skipAfterTheTextStartedOverCompletesTheFirstPage() {
        String line = line(2 * perRow(100 - 2 * 15) + 1);
        TypewriterText text = new TypewriterText(line, false);
        text.width = 100;
        text.setText(line);
        text.loopWhenDone = true;
        text.nextPage(); // skip: the first page shows whole
        text.nextPage(); // the second page
        text.nextPage(); // skip: the second page shows whole
        text.nextPage(); // past the last page: the text starts over
        assertTrue(text.finished);

        text.nextPage(); // skip while the first page types again
        assertTrue(text.pageFull);
        text.nextPage();
        assertFalse(text.pageFull); // only now the second page
    }
}
