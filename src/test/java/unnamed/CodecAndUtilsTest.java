package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodecAndUtilsTest {
    @Test
    public void charsRoundTripTwoBytesEachLowFirst() {
        String s = "A\u00e9\u4e2d\u6587";
        byte[] data = ByteCodec.encodeChars(s);
        assertEquals(8, data.length);
        assertArrayEquals(new byte[] {0x2d, 0x4e}, new byte[] {data[4], data[5]});
        assertEquals(s, ByteCodec.decodeChars(data));
        assertEquals("\u00e9", ByteCodec.decodeChars(new byte[] {-23, 0}));
    }

    @Test
    public void rectsThatOnlyTouchDoNotOverlap() {
        assertTrue(GameUtils.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(GameUtils.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(GameUtils.rectsOverlap(0, 0, 10, 10, 0, 10, 5, 5));
    }

    @Test
    public void percentOfIsNeverZeroForNonzeroParts() {
        assertEquals(1, GameUtils.percentOf(1, 300));
        assertEquals(0, GameUtils.percentOf(0, 300));
        assertEquals(0, GameUtils.percentOf(5, 0));
        assertEquals(50, GameUtils.percentOf(150, 300));
    }
}
