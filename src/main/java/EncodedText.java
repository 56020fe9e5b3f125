/**
 * Compound string with inline format markers and encoding.
 */
public final class EncodedText {
    /**
     * Character storage: encoding 0 holds two big-endian bytes per character, the other encodings
     * one byte each.
     */
    byte[] data;
    int offset;
    /**
     * Counted in characters, not bytes.
     */
    short length;
    /**
     * The low seven bits choose the encoding (0 two-byte, 1 as made from a String); bit 128 marks
     * a compound text that append and setLength may change.
     */
    byte encoding;
    /**
     * Made on first use by append(int): 11 slots fit a minus sign and the 10 digits of any int.
     */
    private byte[] numBuf;
    /**
     * Length of the text set by setText; setValue cuts back to it before writing a number.
     */
    private short prefixLength;
    private byte digits;
    private static String scratch = null;

    /**
     * Copies count characters and returns the bytes written to dst, count times two when dstEnc is
     * 0. When the encodings differ, except a source of 1 into a nonzero destination, each source
     * byte is written as two bytes, with codes above 127 first mapped by CharCodec.toUnicode; so
     * "AB" from 1 into 0 becomes 00 41 00 42 and returns 4. Otherwise the bytes are copied as they
     * are.
     */
    private static int copyRun(byte[] src, int srcOff, byte[] dst, int dstOff, short count, int srcEnc, int dstEnc) {
        int n = dstEnc == 0 ? (count << 1) : count;
        if (srcEnc != dstEnc && (srcEnc != 1 || dstEnc == 0)) {
            int i = srcOff;
            while (i < srcOff + count) {
                short c = (short)(src[i] & 0xFF);
                if (c > 127) {
                    c = CharCodec.toUnicode(c);
                }
                dst[dstOff++] = (byte)(c >> 8);
                dst[dstOff++] = (byte)c;
                i++;
            }
        } else {
            System.arraycopy(src, srcOff, dst, dstOff, n);
        }
        return n;
    }

    public EncodedText() {}

    /**
     * Encoding 1 without the compound bit: appends leave it unchanged, and each char keeps only
     * its low 8 bits.
     */
    public EncodedText(String text) {
        encoding = 1;
        offset = 0;
        length = (short)text.length();
        data = new byte[length];
        int scanIdx = 0;
        while (scanIdx < length) {
            data[scanIdx] = (byte)text.charAt(scanIdx);
            scanIdx++;
        }
    }

    /**
     * Compound buffer with room for maxLen characters, twice that many bytes for encoding 0; the
     * caller must keep appends within that room.
     */
    public EncodedText(int maxLen, int enc) {
        encoding = (byte)(128 | enc);
        data = new byte[enc == 0 ? (maxLen << 1) : maxLen];
        offset = 0;
        length = 0;
    }

    private boolean isCompound() {
        if ((encoding & 128) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns unchanged when the source's encoding differs, is not 1 and the destination is not 0;
     * so text in encoding 0 cannot be appended to a one-byte buffer.
     */
    public final EncodedText append(EncodedText src) {
        if (!isCompound()) {
            return this;
        }
        byte de = (byte)(this.encoding & 127);
        byte se = (byte)(src.encoding & 127);
        if (se != de && se != 1 && de != 0) {
            return this;
        }
        int dstOff = this.offset;
        int dstLen = de == 0 ? (this.length << 1) : this.length;
        copyRun(src.data, src.offset, this.data, dstOff + dstLen, src.length, se, de);
        this.length = (short)(this.length + src.length);
        return this;
    }

    /**
     * length is raised first, and each character is written at its index after the old end.
     * One-byte targets map codes above 127 through CharCodec.fromUnicode and keep the low byte;
     * encoding 0 stores the high byte, then the low.
     */
    public final EncodedText append(String text) {
        if (!isCompound()) {
            return this;
        }
        short baseIdx = this.length;
        this.length = (short)(this.length + text.length());
        int charIdx = 0;
        while (charIdx < text.length()) {
            char ch = text.charAt(charIdx);
            int pos = baseIdx + charIdx;
            if (isCompound()) {
                byte de = (byte)(this.encoding & 127);
                short code = (short)ch;
                if (code > 127 && de != 0) {
                    code = CharCodec.fromUnicode(code);
                }
                int off = this.offset + (de == 0 ? (pos << 1) : pos);
                if (de == 0) {
                    this.data[off++] = (byte)(code >> 8);
                }
                this.data[off] = (byte)code;
            }
            charIdx++;
        }
        return this;
    }

    /**
     * Digits are written right to left into all 11 slots, and digitStart ends at the leftmost
     * nonzero digit, or stays 10 for zero so "0" is still written. For -305 the digits start at
     * slot 8, the minus goes into slot 7, and numLen is 4, giving "-305".
     */
    public final EncodedText append(int value) {
        if (!isCompound()) {
            return this;
        }
        if (numBuf == null) {
            numBuf = new byte[11];
        }
        int digitStart = 10;
        // Negating as a long keeps Integer.MIN_VALUE positive; its 10 digits and the minus sign
        // just fill the 11 slots.
        long absVal = value;
        if (value < 0) {
            absVal = -absVal;
        }
        int digitIdx = 10;
        while (digitIdx >= 0) {
            // A digit below 10 uses only the low four bits, so OR with 48 gives the same as adding
            // '0'.
            numBuf[digitIdx] = (byte)((absVal % 10L) | 48L);
            absVal /= 10L;
            if (numBuf[digitIdx] != 48) {
                digitStart = digitIdx;
            }
            digitIdx--;
        }
        if (value < 0) {
            digitStart--;
            numBuf[digitStart] = 45;
        }
        short numLen = (short)(11 - digitStart);
        byte de = (byte)(this.encoding & 127);
        int dstOff = this.offset;
        int dstLen = de == 0 ? (this.length << 1) : this.length;
        copyRun(numBuf, digitStart, this.data, dstOff + dstLen, numLen, 1, de);
        this.length = (short)(this.length + numLen);
        return this;
    }

    /**
     * Index in characters; returns the raw code in this text's encoding, with no Unicode mapping.
     */
    final short charAt(int index) {
        if ((this.encoding & 127) == 0) {
            int off = this.offset + (index << 1);
            return (short)((data[off] & 255) << 8 | data[off + 1] & 255);
        }
        return (short)(data[this.offset + index] & 255);
    }

    /**
     * Replaces a backslash followed by '0' to 'Z' with args[code - 48], and a double backslash
     * with one backslash. A backslash before anything else, or a marker with no argument, is kept
     * together with that character.
     * "Score: \0" with "15" gives "Score: 15". The result takes this text's encoding, or 0 when an
     * argument needs it. It has no compound flag, so appending to it does nothing.
     */
    public final EncodedText compose(EncodedText[] args) {
        EncodedText result = new EncodedText();
        byte de = (byte)(this.encoding & 127);
        result.encoding = de;
        result.offset = 0;
        int totalArgLen = 0;
        int argIdx = 0;
        while (argIdx < args.length) {
            if (args[argIdx] != null) {
                // Each argument replaces a two-character marker, so it adds its length minus 2 to
                // the size estimate; the buffer is still grown below whenever the estimate is
                // short.
                totalArgLen += args[argIdx].length - 2;
                byte ae = (byte)(args[argIdx].encoding & 127);
                // Any argument whose encoding is neither the result's nor 1 makes the whole result
                // two-byte.
                if (ae != result.encoding && ae != 1) {
                    result.encoding = 0;
                }
            }
            argIdx++;
        }
        int encShift = result.encoding == 0 ? 1 : 0;
        if (totalArgLen < 0) {
            totalArgLen = 0;
        }
        result.data = new byte[(this.length + totalArgLen) << encShift];
        int writePos = 0;
        int copyStart = 0;
        int charShift = de == 0 ? 1 : 0;

        for (int pos = 0; pos < this.length; pos++) {
            int off = this.offset + pos << charShift;
            short ch = de == 0
                ? (short)((data[off] & 255) << 8 | data[off + 1] & 255)
                : (short)(data[off] & 255);
            if (ch != 92) {
                continue;
            }
            short runLen = (short)(pos - copyStart);
            if (writePos + (runLen << encShift) > result.data.length) {
                byte[] bigger = new byte[writePos + (runLen << encShift)];
                System.arraycopy(result.data, 0, bigger, 0, writePos);
                result.data = bigger;
            }
            writePos += copyRun(data, this.offset + (copyStart << charShift), result.data, writePos, runLen, de, result.encoding);
            // copyStart moves onto the backslash and pos past it, so the loop's own step skips the
            // next character. For a double backslash copyStart then moves to the second one, which
            // goes out with the next run: "a\\b" becomes "a\b". Otherwise the backslash stays in
            // the next run unless a marker moves copyStart past the digit.
            copyStart = pos++;
            if (pos < this.length) {
                int off2 = off + (1 << charShift);
                short ch2 = de == 0
                    ? (short)((data[off2] & 255) << 8 | data[off2 + 1] & 255)
                    : (short)(data[off2] & 255);
                if (ch2 == 92) {
                    copyStart = pos;
                } else if (ch2 >= 48 && ch2 <= 90 && ch2 - 48 < args.length && args[ch2 - 48] != null) {
                    int pid = ch2 - 48;
                    if (writePos + (args[pid].length << encShift) > result.data.length) {
                        byte[] bigger = new byte[writePos + (args[pid].length << encShift)];
                        System.arraycopy(result.data, 0, bigger, 0, writePos);
                        result.data = bigger;
                    }
                    writePos += copyRun(args[pid].data, args[pid].offset, result.data, writePos, args[pid].length, args[pid].encoding & 127, result.encoding);
                    copyStart = pos + 1;
                }
            }
        }
        short tailLen = (short)(this.length - copyStart);
        if (writePos + (tailLen << encShift) > result.data.length) {
            byte[] bigger = new byte[writePos + (tailLen << encShift)];
            System.arraycopy(result.data, 0, bigger, 0, writePos);
            result.data = bigger;
        }
        int totalLen = writePos + copyRun(this.data, this.offset + (copyStart << charShift), result.data, writePos, tailLen, de, result.encoding);
        // The buffer is cut to the exact byte count, and length becomes bytes shifted back to
        // characters.
        if (totalLen < result.data.length) {
            byte[] trimmed = new byte[totalLen];
            System.arraycopy(result.data, 0, trimmed, 0, totalLen);
            result.data = trimmed;
        }
        result.length = (short)(totalLen >> encShift);
        return result;
    }

    /**
     * For one-byte encodings, codes above 127 go through CharCodec.toUnicode; two-byte codes are
     * used as chars directly.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        int idx = 0;
        while (idx < length) {
            short ch = charAt(idx);
            char c = ch > 127
                ? ((encoding & 127) != 0 ? (char)CharCodec.toUnicode(ch) : (char)ch)
                : (char)ch;
            buf.append(c);
            idx++;
        }
        return buf.toString();
    }

    public final int length() {
        return length;
    }

    public final int getEncoding() {
        return encoding & 127;
    }

    /**
     * Fills the \0 marker: "Lv \0" with 3 gives "Lv 3".
     */
    public final EncodedText formatInt(int value) {
        EncodedText tmp = new EncodedText("" + value);
        return compose(new EncodedText[]{tmp});
    }

    public final EncodedText formatString(String text) {
        EncodedText tmp = new EncodedText(text);
        return compose(new EncodedText[]{tmp});
    }

    /**
     * Has no effect on non-compound text; shortening keeps the bytes already in the buffer for
     * reuse.
     */
    public final void setLength(int len) {
        if (!isCompound()) {
            return;
        }
        this.length = (short)len;
    }

    /**
     * Sets the prefix that setValue writes its number after.
     */
    public final void setText(String text) {
        setLength(0);
        append(text);
        prefixLength = length;
    }

    /**
     * setValue pads its number with leading zeros to this many digits.
     */
    public final void setDigits(int count) {
        digits = (byte)count;
    }

    /**
     * The prefix, then the number: "X " with 2 digits and 5 reads "X 05".
     */
    public final void setValue(int value) {
        // width counts the digits of value, and zeros are appended until it reaches digits: prefix
        // "X ", 3 digits and 42 give width 2, one zero, "X 042".
        setLength(prefixLength);
        int width = 1;
        for (int rest = value / 10; rest != 0; rest /= 10) {
            width++;
        }
        for (; width < digits; width++) {
            append("0");
        }
        append(value);
    }

    /**
     * Compares raw codes in order and returns the first difference ("AB" against "AC" gives -1);
     * if one text is a prefix of the other, the shorter sorts first.
     */
    public final int compareTo(EncodedText other) {
        int i = 0;
        while (i < (length < other.length ? length : other.length)) {
            if (charAt(i) != other.charAt(i)) {
                return charAt(i) - other.charAt(i);
            }
            i++;
        }
        if (length != other.length) {
            return length - other.length;
        }
        return 0;
    }
}
