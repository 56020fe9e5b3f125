package com.game;

/**
 * One line of a page's text. PageCanvas keeps its layout here: width the left x, height the top
 * y, offsetX the usable width and offsetY the height of the wrapped block.
 */
public final class TextLine {
    public char[] text;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public TextLine(String text) {
        this.text = text.toCharArray();
    }
}
