/*
 * Draws a menu screen from a TextBlock: a title bar, a scrollable body of wrapped text lines, and
 * a bottom bar with two soft key labels, scroll arrows and, while menu.leftAligned is set, a
 * moving progress strip. The constructor starts a thread that repaints every 40 ms until stop is
 * called. paint recomputes line positions and hit regions when the size changes or a new menu is
 * set, then draws chrome, body and chrome again. Key presses and taps become action codes, and
 * handleAction turns them either into menu.selected, read back through getSelectedIndex, or into a
 * change of contentOffset.
 */
package com.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PageCanvas extends Canvas implements Runnable {

    /**
     * Titles and soft keys share this font, so both bars are the same height.
     */
    private final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * font is the same object as labelFont, so bottomBarHeight equals topBarHeight.
     */
    private final Font font = labelFont;
    /**
     * Bar height is font height plus 6, e.g. a 16 px font gives 22 px bars. That leaves room for
     * the 3 px text offset used in drawSoftKeyLabel.
     */
    private final int topBarHeight = labelFont.getHeight() + 6;
    private final int bottomBarHeight = font.getHeight() + 6;
    /**
     * Height of the bottom area that body text is measured against: one bar normally, two while
     * menu.leftAligned shows the progress strip.
     */
    private int panelHeight;
    private int scrollSpeed;
    /**
     * Static, so every canvas shares it. The constructor re-tests it only while it is true, so
     * once it is false it stays false for later canvases.
     */
    public static boolean reversedSoftKeys = false;
    /**
     * Cleared by stop, which ends the repaint loop in run.
     */
    private boolean running = true;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Null until setMenu is called; paint and handleAction do nothing while it is null.
     */
    private TextBlock menu;
    private boolean needsLayout = true;
    private boolean scrolling = false;
    private boolean dragging;
    /**
     * Current width in px of the progress strip.
     */
    private int animOffset;
    private int theme;
    private int cursor;
    /**
     * Y at which the body text starts. It is reset to topBarHeight at layout and moved by scroll
     * actions. paint draws from it only up to topBarHeight, so only upward scrolling shows.
     */
    private int contentOffset;
    private int currentColor;
    // per theme: [0] background, [1] title text, [2] soft key text, [3] body text and arrows
    private int[][] themeColors = {
            {0x000000, 0xffffff, 0xffffff, 0xffffff, 0xff0000, 0xe7e7e7, 0x000000, 0x000000, 0xFFFFFF},
            {0x000000, 0xffffff, 0xffffff, 0xffffff, 0xff0000, 0xe7e7e7, 0x000000, 0x000000, 0xFFFFFF},
            {0x000000, 0xffffff, 0xffffff, 0xffffff, 0xff0000, 0xe7e7e7, 0x000000, 0x000000, 0xFFFFFF},
            {0x000000, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xe7e7e7, 0x000000, 0x000000, 0xFFFFFF}
    };
    /**
     * Stays null when the image is missing; run drops it when the loop ends.
     */
    private Image background;
    private static boolean showBackground = true;
    // hit region indices
    private static final int
            MENU_TITLE = 0,
            MENU_LEFT_SOFT = 1,
            MENU_RIGHT_SOFT = 2,
            MENU_SCROLL_UP = 3,
            MENU_SCROLL_DOWN = 4;
    // actions
    private static final int
            ACTION_SCROLL_UP = 1024,
            ACTION_SCROLL_DOWN = 1025,
            ACTION_LEFT = 1026,
            ACTION_RIGHT = 1027,
            ACTION_FIRE = 1028,
            ACTION_LEFT_SOFT = 1029,
            ACTION_RIGHT_SOFT = 1030;

    // x, y, width, height, action
    private int[][] hitRegions = new int[5][5];
    /**
     * Set by a scroll action to draw that arrow in the background colour, and cleared again at the
     * end of the same handleAction call.
     */
    private boolean leftPressed;
    private boolean rightPressed;

    /**
     * theme selects the row of themeColors, so it must be 0 to 3.
     */
    public PageCanvas(int theme) {
        this.theme = theme;
        // A soft key code (-6 or 6) that getGameAction maps to DOWN is taken as a sign of swapped
        // soft keys. Any exception from the lookup clears the flag.
        if (reversedSoftKeys) {
            try {
                reversedSoftKeys = getGameAction(-6) == DOWN ||
                        getGameAction(6) == DOWN;
            } catch (Exception e) {
                reversedSoftKeys = false;
            }
        }

        // A failed load leaves background null, and drawChrome then skips the image.
        if (showBackground) {
            try {
                background = Image.createImage("/Hbg.png");
            } catch (IOException e) { /**/ }
        }

        // The repaint thread starts before any menu is set; paint draws nothing until setMenu.
        new Thread(this).start();
    }

    public final void setMenu(TextBlock textBlock) {
        // Resets the progress strip and cursor, and forces a full layout on the next paint.
        animOffset = cursor = 0;
        menu = textBlock;
        needsLayout = true;
    }

    /**
     * Returns the value handleAction stored from menu.choices, or -1 after clearSelection.
     */
    public final int getSelectedIndex() {
        return menu.selected;
    }

    public final void clearSelection() {
        menu.selected = -1;
    }

    public final void stop() {
        running = false;
    }

    protected final void paint(final Graphics g) {
        if (menu != null) {
            // The first drawMenuItems call passes a null Graphics. It only places lines and
            // measures their wrapped heights, so later paints can clip each line to its block.
            if (canvasWidth != getWidth() || canvasHeight != getHeight() || needsLayout) {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
                drawMenuItems(null, menu.lines, topBarHeight + 3);
                needsLayout = !needsLayout;
                // The panel doubles while leftAligned so the progress strip fits above the bottom
                // bar.
                panelHeight = bottomBarHeight;
                if (menu.leftAligned) {
                    panelHeight = bottomBarHeight << 1;
                }

                // Layout discards any scroll, moving the body back under the title bar.
                contentOffset = topBarHeight;
                // The title region is centred: its width is the text width plus 8, e.g. 100 px of
                // text on a 240 px canvas gives width 108 at x 66.
                final int titleWidth = labelFont.stringWidth(new String(menu.texts[0])) + 8;
                setHitRegion(MENU_TITLE,
                        (canvasWidth - titleWidth) / 2,
                        0,
                        titleWidth,
                        topBarHeight,
                        0);

                final int leftWidth = labelFont.stringWidth(new String(menu.pickText(reversedSoftKeys, true))) + 8;
                // With reversed soft keys both the label text and the action are swapped. Together
                // with the swap in handleAction, a tap on the left label selects menu.choices[0]
                // either way.
                setHitRegion(MENU_LEFT_SOFT,
                        0,
                        canvasHeight - bottomBarHeight,
                        leftWidth,
                        bottomBarHeight,
                        reversedSoftKeys ? ACTION_RIGHT_SOFT : ACTION_LEFT_SOFT);

                // The right label region is right-aligned, starting at canvasWidth minus its own
                // width.
                final int rightWidth = labelFont.stringWidth(new String(menu.pickText(reversedSoftKeys, false))) + 8;
                setHitRegion(MENU_RIGHT_SOFT,
                        canvasWidth - rightWidth,
                        canvasHeight - bottomBarHeight,
                        rightWidth,
                        bottomBarHeight,
                        reversedSoftKeys ? ACTION_LEFT_SOFT : ACTION_RIGHT_SOFT);
            }

            // The first chrome pass clears the whole canvas and draws the background.
            drawChrome(g, true);        //background
            // The start y is capped at topBarHeight, so the body never sits lower than just under
            // the title bar.
            drawMenuItems(g, menu.lines, contentOffset > topBarHeight ? topBarHeight : contentOffset);
            // The second pass repaints the bottom panel and both bars over any body text that ran
            // into them.
            drawChrome(g, false);
        }
    }

    /**
     * top is the y of the first line, and each later line starts where the previous one's wrapped
     * text ended. menu.top records the start y and menu.bottom the y below the last line.
     */
    private void drawMenuItems(Graphics g, TextLine[] textLines, int top) {

        Font font = selectFont(g, 1);
        int idx = top;

        menu.top = top;
        for (int i = 0; textLines != null && i < textLines.length; i++) {
            if (textLines[i] != null) {
                // height is the block height from the previous pass.
                textLines[i].y = idx;
                // Lines are inset 4 px on each side, e.g. width 232 on a 240 px canvas.
                textLines[i].x = 4;
                textLines[i].width = canvasWidth - 8;
                if (g != null) {
                    g.setClip(textLines[i].x,
                            textLines[i].y,
                            textLines[i].width,
                            textLines[i].height);
                }

                // drawText returns the y below this line's wrapped text, and that value becomes
                // the next line's top.
                idx = drawText(g,
                        textLines[i],
                        setThemeColor(g, 3),        //menu item color
                        font);
            }
        }

        // drawChrome and handleAction compare this bottom edge against the panel to decide whether
        // scrolling down is possible.
        menu.bottom = idx;
    }

    /**
     * Looks up one colour column of the current theme's row and applies it when g is given. It
     * returns the colour so layout passes without a Graphics still get it.
     */
    private int setThemeColor(final Graphics g, final int value) {
        currentColor = themeColors[theme][value];
        if (g != null) {
            g.setColor(themeColors[theme][value]);
        }

        return currentColor;
    }

    /**
     * Uses the medium size only when both sides are at least 240 px, otherwise small.
     */
    private Font selectFont(final Graphics g, final int value) {
        final Font font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                canvasWidth >= 240 && canvasHeight >= 240 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);

        if (g != null) {
            g.setFont(font);
        }

        return font;
    }

    private void drawChrome(final Graphics g, final boolean value) {
        final int x = 0;
        // true covers the whole canvas; false covers only the bottom panel plus 5 px. Example:
        // height 320 and panelHeight 22 give y 298 and height 27.
        final int y = value ? 0 : canvasHeight - panelHeight;
        final int width = canvasWidth;
        final int height = value ? canvasHeight : panelHeight + 5;


        int color = setThemeColor(g, 0);
        if (g != null) {
            g.setClip(x, y, width, height);

            g.setColor(color);
            g.fillRect(x, y, width, height);
            g.setColor(0x000000);
            g.drawRect(x, y, width, height);
        }

        // The background image is drawn centred on the canvas.
        if (background != null && value) {
            g.drawImage(background, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }

        // title bar
        drawGradient(g, theme, true, 0, 0, canvasWidth, topBarHeight);

        // The title label is drawn at its hit region's corner, so it follows the centring done in
        // paint.
        drawSoftKeyLabel(g,
                labelFont,
                menu.texts[0],
                hitRegions[MENU_TITLE][0],
                hitRegions[MENU_TITLE][1],
                1);

        drawGradient(g, theme, false, 0, canvasHeight - bottomBarHeight, canvasWidth, bottomBarHeight);

        // left soft key
        drawSoftKeyLabel(g,
                font,
                menu.pickText(reversedSoftKeys, true),
                hitRegions[MENU_LEFT_SOFT][0],
                hitRegions[MENU_LEFT_SOFT][1],
                2);

        // right soft key
        drawSoftKeyLabel(g,
                font,
                menu.pickText(reversedSoftKeys, false),
                hitRegions[MENU_RIGHT_SOFT][0],
                hitRegions[MENU_RIGHT_SOFT][1],
                2);

        // animOffset grows by one on each drawChrome call, which paint makes twice, and wraps to 0
        // at canvasWidth - 4, e.g. at 236 on a 240 px canvas.
        if (menu.leftAligned) {
            animOffset++;
            final int restOfWidth = canvasWidth - 4;
            if (animOffset >= restOfWidth) {
                animOffset = 0;
            }

            // The strip is a gradient animOffset px wide in the upper bar of the doubled panel.
            drawGradient(g,
                    theme,
                    true,
                    0,
                    canvasHeight - panelHeight + 1,
                    animOffset,
                    bottomBarHeight);

            selectFont(g, 1);
            g.setColor(themeColors[theme][3]);
            // The status text is centred, with its bottom on the top edge of the bottom bar.
            g.drawString(//    Connecting
                    "\u8fde \u63a5 \u4e2d...",
                    (canvasWidth >> 1),
                    (canvasHeight - bottomBarHeight),
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Both scroll regions are first reset to a zero-width box at the top-left; the blocks
        // below move and widen them when their arrow is shown.
        setHitRegion(MENU_SCROLL_UP,
                0,
                0,
                0,
                bottomBarHeight,
                ACTION_SCROLL_UP);

        setHitRegion(MENU_SCROLL_DOWN,
                0,
                0,
                0,
                bottomBarHeight,
                ACTION_SCROLL_UP);

        // top holds the start y of the last drawMenuItems call, which is at most topBarHeight
        // during paint. So the up arrow shows only once contentOffset is below topBarHeight.
        if (menu.top < topBarHeight) {
            // The up arrow's region ends left of centre: x is centre minus bar height, and width
            // is bar height plus 12. Example: 240 px wide with 22 px bars gives x 98 and width 34.
            int arrowLength = 12;
            setHitRegion(MENU_SCROLL_UP,
                    (canvasWidth >> 1) - bottomBarHeight,
                    canvasHeight - bottomBarHeight + 3,
                    bottomBarHeight + arrowLength,
                    bottomBarHeight,
                    ACTION_SCROLL_UP);

            g.setClip(hitRegions[MENU_SCROLL_UP][0],
                    hitRegions[MENU_SCROLL_UP][1],
                    hitRegions[MENU_SCROLL_UP][2],
                    hitRegions[MENU_SCROLL_UP][3]);

            // While an up press is being handled, the arrow takes the background colour.
            if (leftPressed) {
                setThemeColor(g, 0);
            }

            g.fillTriangle(hitRegions[MENU_SCROLL_UP][0] + ((hitRegions[MENU_SCROLL_UP][2] - arrowLength) / 2),
                    hitRegions[MENU_SCROLL_UP][1],
                    hitRegions[MENU_SCROLL_UP][0],
                    canvasHeight - 3,
                    hitRegions[MENU_SCROLL_UP][0] + hitRegions[MENU_SCROLL_UP][3],
                    canvasHeight - 3);
        }

        setThemeColor(g, 3);
        // The down arrow shows when the last line's block ends more than 3 px into the bottom
        // panel, or when lineCount is at least 2.
        if (menu.bottom > canvasHeight - panelHeight + 3 ||
                0 < menu.lineCount - 1) {
            int arrowLength = 12;
            // This region starts at the centre, so it sits just right of the up arrow.
            setHitRegion(MENU_SCROLL_DOWN,
                    canvasWidth >> 1,
                    canvasHeight - bottomBarHeight + 3,
                    bottomBarHeight + arrowLength,
                    bottomBarHeight,
                    ACTION_SCROLL_DOWN);

            g.setClip(hitRegions[MENU_SCROLL_DOWN][0],
                    hitRegions[MENU_SCROLL_DOWN][1],
                    hitRegions[MENU_SCROLL_DOWN][2],
                    hitRegions[MENU_SCROLL_DOWN][3]);

            if (rightPressed) {
                setThemeColor(g, 0);
            }

            g.fillTriangle(hitRegions[MENU_SCROLL_DOWN][0],
                    hitRegions[MENU_SCROLL_DOWN][1],
                    hitRegions[MENU_SCROLL_DOWN][0] + (hitRegions[MENU_SCROLL_DOWN][2] - arrowLength),
                    hitRegions[MENU_SCROLL_DOWN][1],
                    hitRegions[MENU_SCROLL_DOWN][0] +
                            ((hitRegions[MENU_SCROLL_DOWN][2] - arrowLength) / 2),
                    canvasHeight - 3);
        }
    }

    // draws the line char by char with wrapping; returns the y below the text
    private int drawText(final Graphics g,
                         TextLine textLine,
                         final int color,
                         final Font font) {

        int y = 0;
        if (textLine != null) {
            final char[] chars = textLine.text;
            int lineX = textLine.x;
            final int maxWidth = textLine.width;
            final int rightBound = lineX + maxWidth;
            // Rows are font height plus 3 apart, e.g. a 14 px font gives 17 px rows.
            final int lineSpacing = font.getHeight() + 3;
            int lineY = textLine.y;
            final int updateX = lineX;

            // The first row starts 2 px in; wrapped rows restart at textLine.x without that
            // indent.
            lineX += 2;
            for (int i = 0; i < chars.length; i++) {
                // Char 13 draws nothing and only forces the new row below.
                if (chars[i] != 13) {
                    final int charWidth = font.charWidth(chars[i]) + 2;        //space between chars 2
                    // Without a Graphics nothing is drawn, and only the check further down starts
                    // new rows.
                    if (g != null) {
                        g.setColor(color);
                        // With a Graphics, a char that would cross x + width moves to a new row
                        // before it is drawn.
                        if (lineX + charWidth > rightBound) {        //start new line
                            lineX = updateX;
                            lineY += lineSpacing;
                        }

                        g.drawChar(chars[i], lineX, lineY, 0);
                    }

                    lineX += charWidth;
                }

                // A new row also starts at char 13 and after the last char, so a non-empty line
                // returns one row spacing below its last row. Example: one row at y 25 with 17 px
                // spacing returns 42 and sets height 17. An empty text returns its own y with
                // height 0.
                if (lineX > maxWidth ||
                        chars[i] == 13 ||
                        i == chars.length - 1) {        //start new line
                    lineX = updateX;
                    lineY += lineSpacing;
                }
            }

            y = lineY;
            textLine.height = y - textLine.y;
        }

        return y;
    }

    private void drawSoftKeyLabel(final Graphics g,
                                  Font font,
                                  final char[] label,
                                  final int x,
                                  final int y,
                                  final int colorIndex) {

        // The text sits 4 px right and 3 px down from the corner, matching the +8 region width and
        // +6 bar height.
        setThemeColor(g, colorIndex);
        g.setFont(font);
        g.drawString(
                String.valueOf(label),
                x + 4,
                y + 3,
                0);
    }

    private void drawGradient(final Graphics g,
                              final int colorType,
                              final boolean direction,
                              final int x,
                              final int y,
                              final int width,
                              final int height) {

        // Fills the band with the theme background, then draws one horizontal line per row from y
        // through y + height. Only channel colorType changes and the other two stay 0; colorType 3
        // steps all three as gray.
        g.setClip(x, y, width, height);
        setThemeColor(g, 0);
        g.fillRect(0, y, width, height);

        final int colorRange = 200;
        // The step is 200 / height by integer division, so height must be positive. Example:
        // height 22 gives step 9, and a band with direction true runs 200, 191, down to 2 over 23
        // rows.
        final int colorIndex = colorRange / height;
        int offset = direction ? colorRange : 0;
        final int[] colors = new int[3];

        for (int i = y; i <= y + height; i++) {
            if (colorType == 3) { // gray
                g.setColor(offset, offset, offset);
            } else {
                colors[colorType] = offset;
                g.setColor(colors[0], colors[1], colors[2]);
            }

            g.drawLine(0, i, width, i);
            offset = direction ? offset - colorIndex : offset + colorIndex;
        }
    }


    private void setHitRegion(final int index, final int x, final int y, final int width, final int height, final int action) {
        hitRegions[index][0] = x;
        hitRegions[index][1] = y;
        hitRegions[index][2] = width;
        hitRegions[index][3] = height;
        hitRegions[index][4] = action;
    }

    protected final void keyPressed(final int keyCode) {
        final int action;
        // Soft keys are matched by raw code first: -21, 21, 22 and -22 in any case, and -6 and -7
        // only when soft keys are not reversed. All other keys go through getGameAction. Unmapped
        // keys pass their own code, which handleAction treats as a non-scroll action.
        if (keyCode == -21 || keyCode == 21 || (!reversedSoftKeys && keyCode == -6)) {
            action = ACTION_LEFT_SOFT;
        } else if (keyCode == 22 || keyCode == -22 || (!reversedSoftKeys && keyCode == -7)) {
            action = ACTION_RIGHT_SOFT;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    action = ACTION_SCROLL_UP;
                    break;
                case LEFT:
                    action = ACTION_LEFT;
                    break;
                case RIGHT:
                    action = ACTION_RIGHT;
                    break;
                case DOWN:
                    action = ACTION_SCROLL_DOWN;
                    break;
                case FIRE:
                    action = ACTION_FIRE;
                    break;
                default:
                    action = keyCode;
            }
        }

        handleAction(action, 1);
    }


    protected final void pointerPressed(final int x, final int y) {
        // Starts at index 1, so the title region never takes a tap. Each region is grown by 10 px
        // on every side, and the first match in index order wins. Example: a left soft key region
        // of width 60 at x 0 accepts x from -9 to 69.
        for (int i = 1; i < hitRegions.length; i++) {
            if (x > hitRegions[i][0] - 10 &&
                    x < hitRegions[i][2] + hitRegions[i][0] + 10 &&
                    y > hitRegions[i][1] - 10 &&
                    y < hitRegions[i][1] + hitRegions[i][3] + 10) {

                handleAction(hitRegions[i][4], 1);
                break;
            }
        }
    }

    /**
     * Repaints at most about every 40 ms for as long as running stays true.
     */
    public final void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep(40L);
            } catch (InterruptedException ignored) { }
            System.gc();
        }

        background = null;
    }

    /**
     * pressed must be nonzero for soft key and fire choices to count. Every call ends by clearing
     * the pressed flags.
     */
    private void handleAction(int action, int pressed) {
        if (menu != null) {
            if (action != ACTION_SCROLL_UP &&
                    action != ACTION_SCROLL_DOWN) {
                // With keys in the normal order, left soft and fire store choices[0] and right
                // soft stores choices[1]. With reversed keys, left soft stores choices[1]. Fire
                // stores choices[0] either way.
                if ((action == ACTION_LEFT_SOFT ||
                        action == ACTION_RIGHT_SOFT ||
                        action == ACTION_FIRE) &&
                        pressed != 0) {
                    if (reversedSoftKeys) {
                        menu.selected =
                                action == ACTION_LEFT_SOFT ?
                                        menu.choices[1] :
                                        menu.choices[0];
                    } else {
                        menu.selected =
                                action == ACTION_RIGHT_SOFT ?
                                        menu.choices[1] :
                                        menu.choices[0];
                    }
                }
                scrollSpeed = 0;
            } else if (0 < menu.lineCount) {
                //scroll
                final boolean upDown = action == ACTION_SCROLL_UP;
                int direction = 0;

                if (upDown) {
                    // Up moves the body down only while the first line sits above the title bar,
                    // that is, after an earlier scroll down.
                    if (menu.lines[0].y < topBarHeight) {
                        direction = 1;
                    }

                    leftPressed = true;
                } else {
                    // DOWN lowers contentOffset only while the last line's block ends below the
                    // top of the bottom panel.
                    if (menu.bottom >
                            canvasHeight - panelHeight) {
                        direction = -1;
                    }

                    rightPressed = true;
                }

                // Each scroll press moves contentOffset one pixel further than the last, up to
                // menu.maxScrollSpeed; any other action clears scrollSpeed.
                scrollSpeed = scrollSpeed == 0 ? 1 :
                        scrollSpeed < menu.maxScrollSpeed ?
                                scrollSpeed + 1 :
                                scrollSpeed;
                // Example: with maxScrollSpeed 2, three down presses in a row move the body 1, 2
                // and 2 px.
                contentOffset += scrollSpeed * direction;
            }

            scrolling = dragging = rightPressed = leftPressed = false;
        }
    }

}
