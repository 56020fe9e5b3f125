package com.game;

/**
 * Decodes the library's numbers and string tables.
 */
public final class ByteDecoder {

    /**
     * Big-endian, unsigned: 0x01, 0x2C gives 300.
     */
    public static int readShort(byte high, byte low) {
        return (high & 0xFF) << 8 | low & 0xFF;
    }

    /**
     * A string table is a 2-byte count, then each string as a 2-byte length and its characters:
     * one byte each (ISO-8859-1) in encoding 1, two bytes, high first, in encoding 0.
     */
    public char[][] readStrings(byte[] data, int encoding) {
        char[][] strings = new char[readShort(data[0], data[1])][];
        int at = 2;
        for (int i = 0; i < strings.length; i++) {
            strings[i] = new char[readShort(data[at], data[at + 1])];
            at += 2;
            for (int j = 0; j < strings[i].length; j++) {
                if (encoding == 1) {
                    strings[i][j] = (char) (data[at++] & 0xFF);
                } else {
                    strings[i][j] = (char) readShort(data[at], data[at + 1]);
                    at += 2;
                }
            }
        }
        return strings;
    }
}
