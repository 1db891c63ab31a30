/*
 * The two static methods are inverses, so decodeChars(encodeChars(s)) rebuilds s; the one-argument
 * decodeChars reads the whole array.
 */
package unnamed;

/**
 * Converts between strings and byte arrays holding each char as two bytes, low byte first.
 */
public final class ByteCodec {
    public static final String decodeChars(byte[] data, int len) {
        StringBuffer sb = new StringBuffer("");
        int i = 0;
        while (i < len) {
            int lo = data[i++];
            // Java bytes are signed, so adding 256 maps -128..-1 back to 128..255; for example
            // byte -1 becomes 255.
            if (lo < 0)
                lo = 256 + lo;
            int hi = data[i++];
            if (hi < 0)
                hi = 256 + hi;
            // Example: bytes 0x41 and 0x00 give 0x41 + (0 << 8), the char 'A'.
            sb.append((char) (lo + (hi << 8)));
        }
        return sb.toString();
    }

    public static final String decodeChars(byte[] data) {
        return decodeChars(data, data.length);
    }

    public static final byte[] encodeChars(String str) {
        int len = str.length();
        // Two bytes per char, so "AB" needs 4 bytes.
        byte[] data = new byte[len << 1];
        int idx = 0;
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);

            data[idx++] = (byte) (c & 0xff);
            data[idx++] = (byte) (c >> 8);
        }

        return data;
    }
}
