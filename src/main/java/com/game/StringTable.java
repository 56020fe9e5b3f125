/*
 * Holds strings decoded by ByteDecoder.readStrings and returns them by index, giving "" for an
 * index out of range. Index 2 is handled apart: a one-char entry yields "/Hbg.png" and an empty
 * one yields "".
 */
package com.game;

public class StringTable {

    private char[][] strings;

    public StringTable(byte[] data) {
        strings = new ByteDecoder().readStrings(data, 1);
    }

    public final String getString(int index) {
        try {
            if (index != 2) {
                return String.valueOf(strings[index]);
            }
            if (strings[index].length == 1) {
                return "/Hbg.png";
            } else if (strings[index].length <= 1) {
                return "";
            } else {
                return String.valueOf(strings[index]);
            }
        } catch (ArrayIndexOutOfBoundsException ignore) {
        }
        return "";
    }

    public StringTable() {

    }
}
