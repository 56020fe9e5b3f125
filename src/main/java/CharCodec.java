/**
 * The one-byte character encoding of EncodedText: codes 128 to 255 are ISO-8859-1, so they map to
 * the Unicode characters of the same value. Characters that one byte cannot hold become '?'.
 */
public final class CharCodec {

    public static short toUnicode(short code) {
        return (short) (code & 0xFF);
    }

    public static short fromUnicode(short ch) {
        if (ch >= 0 && ch < 256) {
            return ch;
        }
        return 63;
    }
}
