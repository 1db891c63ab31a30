/*
 * Checks small helpers without a running game: two-byte character encoding, reading a text
 * resource, drawing a signed number from a strip of digit cells, rectangle overlap and a
 * percentage. Only the drawing test starts the emulator, because Image and Graphics need its
 * device.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CodecAndUtilsTest {
    @Test
    public void charsRoundTripTwoBytesEachLowFirst() {
        String s = "A\u00e9\u4e2d\u6587";
        // Four chars give eight bytes; the third char 0x4e2d lands at bytes 4 and 5 as 0x2d then
        // 0x4e, low byte first.
        byte[] data = ByteCodec.encodeChars(s);
        assertEquals(8, data.length);
        assertArrayEquals(new byte[] {0x2d, 0x4e}, new byte[] {data[4], data[5]});
        assertEquals(s, ByteCodec.decodeChars(data));
        // The byte -23 is 0xE9, so decoding must read the low byte unsigned to get é.
        assertEquals("\u00e9", ByteCodec.decodeChars(new byte[] {-23, 0}));
    }

    @Test
    public void textResourceKeepsItsLastLineWithoutALineEnd() {
        assertArrayEquals(new String[] {"\u57ce\u5e02", "\u6e2f\u53e3"}, ResourceLoader.getInstance().readLines("/lastline.txt"));
    }

    @Test
    public void centredNumberWithSignDrawsTheSignLeftOfItsDigits() {
        Emulator.start();
        // cells 8 px wide: digits 0-9, then the plus and minus signs, cell k in colour k + 1
        Image strip = Image.createImage(12 * 8, 10);
        Graphics cells = strip.getGraphics();
        for (int k = 0; k < 12; k++) {
            cells.setColor((k + 1) * 0x110000);
            cells.fillRect(k * 8, 0, 8, 10);
        }
        Image screen = Image.createImage(100, 10);
        GameUtils.drawNumber(screen.getGraphics(), strip, 123, 0, 0, 8, 10, 50, 0, Graphics.HCENTER | Graphics.TOP, true);
        int[] pixel = new int[1];
        // The plus sign is cell 10, coloured 11 * 0x110000; x 41 is 9 px left of x 50.
        screen.getRGB(pixel, 0, 1, 50 - 9, 5, 1, 1); // one cell and its 1 px gap left of the first digit
        assertEquals(11 * 0x110000, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 50, 5, 1, 1);
        // Digit 1 is cell 1, coloured 2 * 0x110000.
        assertEquals(2 * 0x110000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void rectsThatOnlyTouchDoNotOverlap() {
        assertTrue(GameUtils.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        // A rectangle starting at x 10 only touches one spanning 0 to 10, so the right and bottom
        // edges are exclusive.
        assertFalse(GameUtils.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(GameUtils.rectsOverlap(0, 0, 10, 10, 0, 10, 5, 5));
    }

    @Test
    public void percentOfIsNeverZeroForNonzeroParts() {
        // 1 of 300 is a third of a percent, yet a nonzero part gives at least 1.
        assertEquals(1, GameUtils.percentOf(1, 300));
        assertEquals(0, GameUtils.percentOf(0, 300));
        // A zero whole gives 0.
        assertEquals(0, GameUtils.percentOf(5, 0));
        assertEquals(50, GameUtils.percentOf(150, 300));
    }
}
