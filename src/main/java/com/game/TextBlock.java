package com.game;

/**
 * A page shown on PageCanvas: texts[0] the title, texts[1] and texts[2] the left and right soft
 * key labels, the body as lines, and the choices the two soft keys stand for.
 */
public final class TextBlock {
    /**
     * The choice taken, -1 while there is none.
     */
    public int selected = -1;
    public TextLine[] lines;
    public boolean leftAligned;
    public char[][] texts;
    public int top;
    public int bottom;
    public int lineCount;
    public int[] choices;
    /**
     * The fastest scroll step, in pixels.
     */
    public int maxScrollSpeed = 4;

    /**
     * The body's lines are split at '\n'.
     */
    public TextBlock(String title, String body, String left, String right, int[] choices) {
        texts = new char[][] { title.toCharArray(), left.toCharArray(), right.toCharArray() };
        lineCount = 1;
        for (int i = body.indexOf('\n'); i != -1; i = body.indexOf('\n', i + 1)) {
            lineCount++;
        }
        lines = new TextLine[lineCount];
        int start = 0;
        for (int i = 0; i < lineCount; i++) {
            int end = body.indexOf('\n', start);
            lines[i] = new TextLine(body.substring(start, end == -1 ? body.length() : end));
            start = end + 1;
        }
        this.choices = choices;
    }

    /**
     * The label of the left (left true) or right soft key; reversed soft keys swap them.
     */
    public char[] pickText(boolean reversed, boolean left) {
        return texts[left != reversed ? 1 : 2];
    }
}
