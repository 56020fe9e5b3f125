package com.game;

/**
 * One line of a page's text. PageCanvas keeps its layout here: the left x, the top y, the usable
 * width and the height of the wrapped block.
 */
public final class TextLine {
    public char[] text;
    public int x;
    public int y;
    public int width;
    public int height;

    public TextLine(String text) {
        this.text = text.toCharArray();
    }
}
