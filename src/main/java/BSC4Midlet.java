/*
 * Runs the sea battle's screens and the static services BoardGame calls: the start list that edits
 * and saves settings, the in-game menu, the results form, and the text, drawing, image, map,
 * dialog, sound and key helpers. Each frame, update refreshes key repeats, counts down queued
 * sounds, takes up any list or form choice, and advances BoardGame while the game screen is
 * current. render paints BoardGame and the soft key labels, and afterRender clears the frame's
 * presses and switches to the menu or results when BoardGame's request fields ask for it. Choices
 * cross from the command thread to the loop thread through choice and choiceScreen under a lock on
 * the class. Sprite sheets are built on first use per slot and dropped per group, and players are
 * created on first use per sound id and kept until released.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The sea battle MIDlet: the screens around the game (start, in-game menu, results), the settings,
 * and the services BoardGame draws, plays and reads its keys through.
 */
public final class BSC4Midlet extends AALMidlet implements CommandListener {

    // game keys, as Platform hands them to handleKey
    public static final int KEY_FIRE = 1;
    public static final int KEY_SPECIAL = 2;
    public static final int KEY_UP = 3;
    public static final int KEY_DOWN = 4;
    public static final int KEY_LEFT = 5;
    public static final int KEY_RIGHT = 6;
    /**
     * The soft keys are 12 and 13, next to each other, so isSoftKeyPressed can test KEY_SOFT_LEFT
     * + i for command slot i; every code stays below 32 because handleKey turns it into a bit of
     * an int.
     */
    public static final int KEY_CONFIRM = 11;
    public static final int KEY_SOFT_LEFT = 12;
    public static final int KEY_SOFT_RIGHT = 13;
    /**
     * Height of the bottom strip that holds the two soft key labels.
     */
    public static final int SOFT_BAR = 18;

    // settings BoardGame reads
    public static int playMode = 3;
    /**
     * showStart names values 7 to 9 by text 153 + ruleSet and every other value by text 159;
     * startChoice cycles it 0, 7, 8, 9, 0.
     */
    public static int ruleSet = 0;
    /**
     * Toggled between 4 and 5 by the start list.
     */
    public static int gameVariant = 4;
    public static int firstCharacter;
    public static int secondCharacter;
    /**
     * Set when the game starts: 1 when playMode is 3, otherwise 0.
     */
    public static int opponentKind = 1;
    /**
     * Set once in initResources: 1 when the canvas reports pointer events, otherwise 0.
     */
    public static int controlScheme;
    /**
     * The start list toggles keyEffects between 2 and 1 and touchEffects between 1 and 0, and
     * shows "on" for 2 and 1 respectively.
     */
    public static int keyEffects = 2;
    public static int touchEffects = 1;
    /**
     * Both tutorial flags are stored in the record store as one byte each, 1 for true.
     */
    public static boolean tutorialPending = true;
    public static boolean timedTutorialPending = true;
    public static boolean keyScrollEnabled = true;

    // screens: BoardGame asks for the next one through these
    public static int nextScreen = -1;
    /**
     * afterRender shows the results form when nextScreen equals SCREEN_RESULTS and resultScreen is
     * 2; the menu's first item shows the screen numbered nextScreen.
     */
    public static int resultScreen;
    /**
     * afterRender opens the menu when BoardGame sets this to 0 and resets it to -1 at once, so one
     * request opens the menu once.
     */
    public static int menuRequest = -1;
    private static final int SCREEN_START = 0;
    private static final int SCREEN_MENU = 1;
    private static final int SCREEN_RESULTS = 9;
    private static final int SCREEN_GAME = 11;
    /**
     * Stays -1 until the first show; update and render drive BoardGame only while it equals
     * SCREEN_GAME.
     */
    private static int screen = -1;
    private static List startList;
    private static List menuList;
    private static Form resultsForm;
    /**
     * The displayable last made current: takeChoice ignores choices from any other, and onResume
     * makes it current again.
     */
    private static Displayable shown;
    /**
     * Written by commandAction on the command listener thread and read and reset by takeChoice on
     * the loop thread, both under a lock on the class; -1 means no choice is pending.
     */
    private static int choice = -1;
    private static Displayable choiceScreen;

    /**
     * Set once in initResources from the canvas; centerX and centerY are its halves.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Set by skipHeader: columns or rows times the tile size.
     */
    public static int worldWidth;
    public static int worldHeight;

    private static final Random random = new Random();
    /**
     * Keyed by table * 1000 + id, so text(1, 5) reads key 1005.
     */
    private static Hashtable texts = new Hashtable();
    /**
     * Two players by seven counters; setStat lists what each counter index holds.
     */
    private static final int[][] stats = new int[2][7];

    // keys of this frame
    private static int pressedKeys;
    /**
     * Rebuilt by updateRepeats each frame; only the direction keys 3 to 6 can be set.
     */
    private static int repeatingKeys;
    /**
     * Indexed by key code, so seven entries reach KEY_RIGHT, which is 6.
     */
    private static final int[] repeatTimers = new int[7];
    /**
     * Slot 0 belongs to the left soft key, slot 1 to the right.
     */
    private static final int[] commands = new int[2];
    private static int commandCount;
    /**
     * Entry i pairs with key KEY_UP + i, so the order up, down, left, right must match the key
     * codes 3 to 6.
     */
    private static final int[] DIRECTION_DX = { 0, 0, -1, 1 };
    private static final int[] DIRECTION_DY = { -1, 1, 0, 0 };

    // drawing
    private static final int CELL = 22;
    private static final Font[] FONTS = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
    // text colour and shadow colour of each font
    private static final int[] FONT_COLORS = { 0x202020, 0xFFFFFF, 0xFFFFFF, 0x000000 };
    /**
     * Index into FONTS; FONT_COLORS holds the text colour at font * 2 and the shadow colour at
     * font * 2 + 1.
     */
    private static int font;
    /**
     * Image ids below 256 use their own slot, while ids of 256 and up share slots 140 to 155 by
     * their low four bits.
     */
    public static SpriteSheet[] spriteSheets = new SpriteSheet[156];
    /**
     * Filled in by createSheet for the effect ids while it builds their sheets, so an entry exists
     * only once its sheet has been made.
     */
    public static Frames[] animations = new Frames[49];
    /**
     * Indexed by ship kind 1 to 5; entry 0 only keeps the kinds aligned with their numbers.
     */
    private static final int[] SHIP_LENGTHS = { 0, 2, 3, 3, 4, 5 };
    // first HUD damage image of each ship kind, two mirrored images per damaged cell
    private static final int[] DAMAGE_IMAGES = { 0, 92, 102, 96, 108, 116 };
    /**
     * One colour per character; createSheet picks it by (id - 130) >> 1, so ids 130 to 137 pair up
     * on four colours.
     */
    private static final int[] PORTRAIT_COLORS = { 0x335577, 0x557733, 0x773355, 0x775533 };
    /**
     * Group numbers for loadImageGroup and freeImageGroup; groupOf decides which ids fall in each.
     */
    private static final int GROUP_BOARD = 0;
    private static final int GROUP_MAP = 1;
    private static final int GROUP_OVERLAY = 2;
    private static final int GROUP_EFFECTS = 6;

    // map: two variants of map 0, and the tile layer of the loaded one
    public static int[] mapResources = { 96, 97 };
    /**
     * Indexed by tile value; drawTiles skips tile 0, so entry 0 is never drawn.
     */
    private static final int[] TILE_COLORS = { 0, 0x2F6F5F, 0x2F5F8F, 0x4F7F3F, 0x3F6F6F };
    /**
     * Row-major, tileColumns per row; null when no map is loaded, and drawTiles then draws
     * nothing.
     */
    private static byte[] tiles;
    private static int tileColumns;
    private static int tileSize;

    // dialog box
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * The lines gathered by addDialogLine; dialogRows holds their wrapped rows, built by
     * layoutDialog.
     */
    private static Vector dialogTexts = new Vector();
    private static Vector dialogRows = new Vector();
    private static boolean dialogOpen;
    private static boolean dialogPrompt;
    /**
     * Milliseconds since the box opened or last turned a page; drives the 250 ms ready delay and
     * the 400 ms blink of the marker.
     */
    private static int dialogTicks;
    /**
     * Pixel offset of the text, kept between 0 and dialogMaxScroll.
     */
    private static int dialogScroll;

    // sounds 14 to 23, with the resource that holds each
    private static final int[] SOUND_FILES = { 103, 103, 110, 104, 106, 105, 107, 109, 110, 108 };
    /**
     * One player per sound id minus 14, created on first use; ids sharing a resource still get
     * separate players.
     */
    private static final Player[] sounds = new Player[10];
    /**
     * Cleared for the rest of the run by the first failure in playTrack, after which playTrack and
     * updateAmbience do nothing.
     */
    private static boolean audio = true;
    // id, loop count and delay in ms of each queued sound
    private static final Vector soundQueue = new Vector();

    // --- numbers ---
    public static int randomRange(int min, int max) {
        // Both ends are included: randomRange(2, 4) gives 2, 3 or 4. A max below min makes the
        // bound of nextInt zero or negative, and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    public static int clamp(int value, int min, int max) {
        // Assumes min is not above max; otherwise a value below min returns min even though it is
        // above max.
        return value < min ? min : value > max ? max : value;
    }

    public static int wrap(int value, int step, int min, int max) {
        // Steps value by step within min..max, wrapping at both ends. Java's % keeps the sign of
        // the dividend, so a negative offset gets range added once: wrap(0, -1, 0, 3) gives offset
        // -1, then 3. wrap(3, 1, 0, 3) gives (3 + 1) % 4 = 0, so 0.
        int range = max - min + 1;
        int offset = (value - min + step) % range;
        return min + (offset < 0 ? offset + range : offset);
    }

    /**
     * Linear from from at t0 to from + delta at t1, held at the ends. With t 150 between 100 and
     * 200, from 10 and delta 40, it gives 10 + 40 * 50 / 100 = 30. Multiplying before dividing
     * keeps precision, but delta * (t - t0) must fit in an int, and the division truncates toward
     * zero.
     */
    public static int interpolate(int t, int t0, int t1, int from, int delta) {
        if (t <= t0) {
            return from;
        }
        if (t >= t1) {
            return from + delta;
        }
        return from + delta * (t - t0) / (t1 - t0);
    }

    // --- statistics: 0 wins, 1 hits, 2 misses, 3 time in ms, 4 to 6 special attacks by power ---
    public static void setStat(int player, int stat, int value) {
        // No bounds check: player must be 0 or 1 and stat 0 to 6.
        stats[player][stat] = value;
    }

    public static void addStat(int player, int stat, int delta) {
        stats[player][stat] += delta;
    }

    // --- keys ---
    public void handleKey(int keyCode) {
        // Presses are ORed in, so several keys pressed within one frame all count; afterRender
        // clears them after the frame is drawn.
        pressedKeys |= 1 << keyCode;
    }

    /**
     * True only on the frame of the press.
     */
    public static boolean isKeyPressed(int key) {
        return (pressedKeys & 1 << key) != 0;
    }

    /**
     * A press this frame or a key Platform still reports as held, so a tap shorter than a frame
     * still counts as down for that frame.
     */
    public static boolean isKeyDown(int key) {
        return isKeyPressed(key) || Platform.isHeld(key);
    }

    public static boolean isRepeating(int key) {
        return (repeatingKeys & 1 << key) != 0;
    }

    /**
     * Four, one per entry of DIRECTION_DX.
     */
    public static int directionCount() {
        return DIRECTION_DX.length;
    }

    public static int directionKey(int i) {
        return KEY_UP + i;
    }

    public static int directionDx(int i) {
        return DIRECTION_DX[i];
    }

    public static int directionDy(int i) {
        return DIRECTION_DY[i];
    }

    /**
     * Soft commands: 2 menu, 3 done, 4 switch board, 5 continue, 6 edit fleet, 7 auto-place, 9
     * rotate. The first one enabled is on the left soft key, the second on the right.
     */
    public static void clearKeys() {
        // Empties both soft key slots; render shows no labels until enableKey fills them again.
        commandCount = 0;
    }

    public static void enableKey(int command) {
        // Fills the left slot, then the right; further calls are ignored while both are full.
        if (commandCount < commands.length) {
            commands[commandCount++] = command;
        }
    }

    public static boolean isSoftKeyPressed(int command) {
        // The command in slot i answers to key KEY_SOFT_LEFT + i: after enableKey(2) and
        // enableKey(5), command 5 is pressed only by KEY_SOFT_RIGHT, code 13.
        for (int i = 0; i < commandCount; i++) {
            if (commands[i] == command && isKeyPressed(KEY_SOFT_LEFT + i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A held direction repeats 300 ms after its press, then every 100 ms.
     */
    private static void updateRepeats() {
        // Repeats are rebuilt from scratch each frame, so a key repeats on one frame at a time.
        repeatingKeys = 0;
        for (int key = KEY_UP; key <= KEY_RIGHT; key++) {
            if (isKeyPressed(key)) {
                // A fresh press repeats at once and restarts the 300 ms wait. At 50 ms per frame,
                // a held key repeats again six frames later and then every second frame.
                repeatTimers[key] = 300;
                repeatingKeys |= 1 << key;
            } else if (Platform.isHeld(key) && (repeatTimers[key] -= clampedDelta) <= 0) {
                repeatTimers[key] += 100;
                repeatingKeys |= 1 << key;
            }
        }
    }

    // --- texts ---
    /**
     * Table 0 holds the game's texts, table 1 the battle reports; the file t_en keeps those of
     * table 1 at id + 1000.
     */
    static String text(int table, int id) {
        // A missing id gives the empty string, never null.
        String s = (String) texts.get(new Integer(table * 1000 + id));
        return s == null ? "" : s;
    }

    /**
     * Reads resource 78 as UTF-8, one character at a time, as lines of id=text.
     */
    private static void loadTexts() {
        try {
            InputStreamReader in = new InputStreamReader(Screen.openStream(78), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                // Only lines ended by '\n' are stored, so the last entry of the file needs one
                // too.
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String s = line.toString();
                int split = s.indexOf('=');
                // split > 0 skips lines without '=' and lines that start with it; the part before
                // the first '=' must parse as an integer, and anything after that '=', further '='
                // signs included, is the text.
                if (split > 0) {
                    texts.put(Integer.valueOf(s.substring(0, split)), s.substring(split + 1));
                }
                line.setLength(0);
            }
            in.close();
        } catch (IOException e) {
            // On a read error the partly loaded table is discarded, so every text reads as empty.
            texts = new Hashtable();
        }
    }

    /**
     * Greedy word wrap. Trace "aa bb cc" where only "aa bb" fits: end moves to the spaces at 2 and
     * 5, the rest does not fit, so the row is "aa bb" and start becomes 6; then no space is left
     * and "cc" fits, so the row is "cc". An empty string gives no rows.
     */
    private static Vector wrapText(String s, Font f, int width) {
        Vector rows = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int next = s.indexOf(' ', end + 1);
            while (next != -1 && f.substringWidth(s, start, next - start) <= width) {
                end = next;
                next = s.indexOf(' ', end + 1);
            }
            // Takes the whole rest when it fits, or, when not even the first word fits (end still
            // at start), takes that word alone so the loop always advances; such a row is wider
            // than width.
            if (next == -1 && f.substringWidth(s, start, s.length() - start) <= width || end == start) {
                end = next == -1 ? s.length() : next;
            }
            rows.addElement(s.substring(start, end).trim());
            // Skips the space that ended the row.
            start = end + 1;
        }
        return rows;
    }

    // --- drawing ---
    public static void setColor(int rgb) {
        Screen.graphics.setColor(rgb);
    }

    /**
     * The device's fonts stand in for the game's bitmap fonts: 0 small and dark, 1 bold and white,
     * each drawn over a shadow of the other shade.
     */
    public static void setFont(int n) {
        // Holds until changed for drawString, drawText and drawWrappedText; drawCenteredMessage
        // leaves it at 1.
        font = n;
    }

    /**
     * The alpha byte is dropped, since setColor takes only RGB.
     */
    public static void fillScreen(int argb) {
        Screen.graphics.setColor(argb & 0xFFFFFF);
        Screen.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The anchor holds the Graphics bits HCENTER, VCENTER, LEFT, RIGHT, TOP and BOTTOM; VCENTER is
     * allowed for text too. 0 is the top left corner.
     */
    public static void drawString(String s, int x, int y, int anchor) {
        Font f = FONTS[font];
        // The anchor is turned into a top left position here, and the text is then drawn with TOP
        // | LEFT, because Graphics.drawString does not accept VCENTER for text. An anchor of 0
        // moves nothing.
        x -= (anchor & Graphics.HCENTER) != 0 ? f.stringWidth(s) / 2 : (anchor & Graphics.RIGHT) != 0 ? f.stringWidth(s) : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? f.getHeight() / 2 : (anchor & Graphics.BOTTOM) != 0 ? f.getHeight() : 0;
        Graphics g = Screen.graphics;
        int color = g.getColor();
        g.setFont(f);
        // The shadow goes first, one pixel right and down, so the text is drawn over it.
        g.setColor(FONT_COLORS[(font << 1) + 1]);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(FONT_COLORS[font << 1]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's colour, so drawing text does not change later fills.
        g.setColor(color);
    }

    public static void drawText(int textId, int x, int y, int anchor) {
        drawString(text(0, textId), x, y, anchor);
    }

    /**
     * Wraps the text to 200 pixels; the block of rows takes the anchor.
     */
    public static void drawWrappedText(int textId, int x, int y, int anchor) {
        Vector rows = wrapText(text(0, textId), FONTS[font], 200);
        int height = FONTS[font].getHeight();
        // Moves the whole block up by half or all of its height, then draws each row with the
        // vertical bits removed, so the rows stack down from the block's top: three rows of height
        // 12 with VCENTER start 18 pixels above y.
        y -= (anchor & Graphics.VCENTER) != 0 ? rows.size() * height / 2 : (anchor & Graphics.BOTTOM) != 0 ? rows.size() * height : 0;
        for (int i = 0; i < rows.size(); i++) {
            drawString((String) rows.elementAt(i), x, y + i * height, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
        }
    }

    /**
     * A message in the middle of the screen, in font 1; wrapped to the screen when wrap is set.
     */
    public static void drawCenteredMessage(boolean wrap, int textId) {
        setFont(1);
        if (wrap) {
            // Leaves 10 pixels at each side of the screen.
            Vector rows = wrapText(text(0, textId), FONTS[1], screenWidth - 20);
            int height = FONTS[1].getHeight();
            for (int i = 0; i < rows.size(); i++) {
                // Row i's top is at centerY + (2i - n) * height / 2: for two rows they sit at
                // centerY - height and centerY, so the block is centred.
                drawString((String) rows.elementAt(i), centerX, centerY + (2 * i - rows.size()) * height / 2, Graphics.HCENTER);
            }
            return;
        }
        drawText(textId, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawNumber(EncodedText number, int x, int y, int anchor) {
        drawString(number.toString(), x, y, anchor);
    }

    public static void drawImage(int id, int x, int y) {
        // Frame 0 with no flags.
        drawFrame(id, 0, x, y, 0);
    }

    public static void drawFrame(int id, int frame, int x, int y, int flags) {
        // The sheet is built on its first use, in sheet.
        sheet(id).draw(frame, x, y, flags);
    }

    public static void drawIcon(int id, int x, int y) {
        drawImage(id, x, y);
    }

    /**
     * Draws the tiles of the loaded map that lie in the world rectangle x, y, w, h; tile 0 is
     * empty.
     */
    public static void drawTiles(int x, int y, int w, int h) {
        if (tiles == null) {
            return;
        }
        Graphics g = Screen.graphics;
        int rows = tiles.length / tileColumns;
        // The first row and column come from the view's corner, clamped into the map; each loop
        // ends at the map's edge or at the first tile starting at or past the far side of the
        // view. A tile is drawn at its world position minus x, y, inset by one pixel, leaving a
        // two-pixel gap: with tile size 16 and x 20, column 1 is drawn from -3.
        for (int row = clamp(y / tileSize, 0, rows); row < rows && row * tileSize < y + h; row++) {
            for (int column = clamp(x / tileSize, 0, tileColumns); column < tileColumns && column * tileSize < x + w; column++) {
                int tile = tiles[row * tileColumns + column];
                if (tile != 0) {
                    g.setColor(TILE_COLORS[tile]);
                    g.fillRect(column * tileSize - x + 1, row * tileSize - y + 1, tileSize - 2, tileSize - 2);
                }
            }
        }
    }

    // --- images: placeholder sheets of one colour each, made when first needed ---
    public static int sheetIndexFor(int image) {
        // Example: image 300 has low bits 12, so it uses slot 152.
        return image < 256 ? image : 140 + (image & 15);
    }

    public static int imageSlot(int id) {
        return sheetIndexFor(id);
    }

    public static void unloadImage(int slot) {
        // The next use of the slot builds a new sheet through sheet.
        spriteSheets[slot] = null;
    }

    private static SpriteSheet sheet(int id) {
        int slot = sheetIndexFor(id);
        if (spriteSheets[slot] == null) {
            spriteSheets[slot] = createSheet(id);
        }
        return spriteSheets[slot];
    }

    /**
     * Writes the frame's x1, y1, x2, y2 relative to its anchor into out from at.
     */
    public static void spriteBounds(int image, int frame, int[] out, int at) {
        // Builds the sheet first when it is not loaded.
        sheet(image).bounds(frame, out, at);
    }

    /**
     * The checks run in this order, so 40 to 48 are effects before the overlay test and 55 to 58
     * are map images; the ids left, 49 to 54 and 59 to 91, are board images: 50 is board, 100 is
     * overlay.
     */
    private static int groupOf(int id) {
        if (id >= 40 && id <= 48) {
            return GROUP_EFFECTS;
        }
        if (id >= 55 && id <= 58) {
            return GROUP_MAP;
        }
        if (id < 40 || id >= 92) {
            return GROUP_OVERLAY;
        }
        return GROUP_BOARD;
    }

    public static void loadImageGroup(int group) {
        // Covers only ids 14 to 137; sheets already present are kept, and building an effect sheet
        // also sets up its entry in animations.
        for (int id = 14; id < 138; id++) {
            if (groupOf(id) == group) {
                sheet(id);
            }
        }
    }

    public static void preload(int group) {
        loadImageGroup(group);
    }

    public static void freeImageGroup(int group) {
        // Only the slots of ids 14 to 137 in the group are cleared.
        for (int id = 14; id < 138; id++) {
            if (groupOf(id) == group) {
                unloadImage(imageSlot(id));
            }
        }
    }

    public static void prepareOverlay() {
        loadImageGroup(GROUP_OVERLAY);
    }

    private static SpriteSheet solid(int color, int x, int y, int w, int h) {
        // A one-frame sheet: the four ints x, y, w, h form its only frame, and false is the flag
        // that outline sets to true.
        return new SpriteSheet(color, false, new int[] { x, y, w, h });
    }

    private static SpriteSheet outline(int color) {
        // Its frame covers one whole cell from the draw point.
        return new SpriteSheet(color, true, new int[] { 0, 0, CELL, CELL });
    }

    /**
     * An effect that grows or shrinks through the given sizes, centred on its cell.
     */
    private static SpriteSheet effect(int id, int color, int frameTime, int[] sizes) {
        // Four ints per frame, each a square centred in a cell: size 6 gives an offset of (22 - 6)
        // / 2 = 8 and a 6 by 6 square. The id must be below 49 to fit animations.
        int[] frames = new int[sizes.length << 2];
        for (int i = 0; i < sizes.length; i++) {
            frames[i << 2] = (CELL - sizes[i]) / 2;
            frames[(i << 2) + 1] = (CELL - sizes[i]) / 2;
            frames[(i << 2) + 2] = sizes[i];
            frames[(i << 2) + 3] = sizes[i];
        }
        animations[id] = new Frames(sizes.length, frameTime);
        return new SpriteSheet(color, false, frames);
    }

    private static SpriteSheet createSheet(int id) {
        // The range checks run from the highest ids down, so each if only sees ids below the ones
        // before it.
        if (id >= 256) {
            return solid(0xFFFFFF, 0, 0, 12, 12);
        }
        if (id >= 130) {
            // portraits: character and player
            return solid(PORTRAIT_COLORS[(id - 130) >> 1], -36, 0, 72, 66);
        }
        if (id >= 126) {
            // fleet panels of both players; odd ids are mirrored to the right edge
            return solid((id - 126) >> 1 == 0 ? 0x2A4A8A : 0x2A7A4A, (id & 1) == 0 ? 0 : -79, 0, 80, 50);
        }
        if (id >= 92) {
            // damage of a ship kind on the fleet panel: one bar per cell hit
            int kind = 1;
            // Finds the kind whose ids, from DAMAGE_IMAGES[kind], number twice its length: kind 1
            // holds 92 to 95, kind 3 holds 96 to 101, kind 2 holds 102 to 107, kind 4 holds 108 to
            // 115, kind 5 holds 116 to 125, so every id from 92 to 125 finds one.
            while (id >= DAMAGE_IMAGES[kind] + 2 * SHIP_LENGTHS[kind] || id < DAMAGE_IMAGES[kind]) {
                kind++;
            }
            // Subtraction binds tighter than the shift, so this is ((id - base) >> 1) + 1 bars of
            // 10 pixels. Id 105 is kind 2: (3 >> 1) + 1 = 2 bars, 20 wide, odd so drawn leftward
            // from x - 23, at y 5 + 3 * 9 = 32.
            int width = ((id - DAMAGE_IMAGES[kind] >> 1) + 1) * 10;
            return solid(0xFF3030, (id & 1) == 0 ? 4 : -width - 3, 5 + (5 - kind) * 9, width, 7);
        }
        if (id >= 83) {
            // results panel: corners, hit and sunk marks, bullet
            switch (id) {
            case 89:
                return solid(0xFF9020, 0, -24, 10, 10);
            case 90:
                return solid(0xD02020, 0, -24, 10, 10);
            case 91:
                return solid(0x606060, 3, -21, 4, 4);
            default:
                // Ids 83 to 88 share a 12 by 12 square centred on the draw point.
                return solid(0x6666AA, -6, -6, 12, 12);
            }
        }
        if (id >= 63) {
            // ships: alive or sunk, upright (one frame per cell, upwards) or lying
            int kind = (id - 63) % 5 + 1;
            int color = id >= 73 ? 0x8A2A2A : 0x9AA4AE;
            if ((id - 63) % 10 >= 5) {
                return solid(color, 2, 2, SHIP_LENGTHS[kind] * CELL - 4, CELL - 4);
            }
            int[] frames = new int[SHIP_LENGTHS[kind] << 2];
            for (int i = 0; i < SHIP_LENGTHS[kind]; i++) {
                frames[i << 2] = 2;
                // Frame i is one cell further up for each i, so an upright ship's cells stack
                // upward from its anchor cell.
                frames[(i << 2) + 1] = 2 - i * CELL;
                frames[(i << 2) + 2] = CELL - 4;
                frames[(i << 2) + 3] = CELL - 4;
            }
            return new SpriteSheet(color, false, frames);
        }
        switch (id) {
        case 14:
        case 15:
            return solid(0xFFFFFF, -4, -10, 8, 20);
        case 16:
            return solid(0x203040, -6, 0, 24, 18);
        case 17:
            return solid(0x30C030, -8, -51, 9, 52);
        case 18:
            return solid(0xE08020, -8, -51, 9, 52);
        case 19:
            return solid(0x202020, -12, -13, 14, 15);
        case 20:
            return solid(0x2080FF, 0, -51, 9, 52);
        case 21:
            return solid(0xFFFFFF, 0, -51, 9, 52);
        case 22:
            return solid(0xFF3030, 0, -51, 9, 52);
        case 40:
        case 45:
            return effect(id, 0xE0F0FF, 120, new int[] { 6, 12, 18 });
        case 41:
        case 46:
            return effect(id, 0xFF8020, 120, new int[] { 6, 12, 18 });
        case 42:
            return effect(id, 0xA0D0FF, 120, new int[] { 18, 12, 6 });
        case 43:
            return effect(id, 0x404040, 150, new int[] { 10, 16, 20 });
        case 44:
            // A single frame with a very long frame time, so it keeps showing that one frame.
            animations[id] = new Frames(1, 100000);
            return solid(0xD0D0D0, 9, -10, 4, 10);
        case 47:
            return effect(id, 0xFF3010, 150, new int[] { 14, 10, 14, 10 });
        case 48:
            return effect(id, 0x303030, 150, new int[] { 4, 4, 4 });
        case 49:
            return outline(0xFF4040);
        case 50:
            return outline(0xFFE040);
        case 51:
        case 59:
        case 61:
            return solid(0xE0F0FF, 8, 8, 6, 6);
        case 52:
            return solid(0x8A2A2A, 1, 1, CELL - 2, CELL - 2);
        case 53:
            return outline(0xFF4040);
        case 54:
            return outline(0x40FF40);
        case 55:
        case 57:
            return solid(0x3C78FF, 0, -10, 10 * CELL, 6);
        case 56:
        case 58:
            return solid(0x3CC878, 0, -10, 10 * CELL, 6);
        case 60:
            return solid(0xFF8020, 7, 16, 8, 10);
        case 62:
            return solid(0xFF3030, 3, 3, CELL - 6, CELL - 6);
        default:
            // Any id with no case here gets an 8 by 8 magenta square.
            return solid(0xFF00FF, 0, 0, 8, 8);
        }
    }

    // --- map ---
    /**
     * Loads the images of the variant's boards.
     */
    public static void prepareMap(int variant) {
        // Variant 0 loads ids 55 and 57, variant 1 ids 56 and 58.
        sheet(55 + variant);
        sheet(57 + variant);
    }

    /**
     * The header is the map's tile layer: columns, rows and tile size as bytes, then a byte per
     * tile. It sets the world's size.
     */
    public static void skipHeader(DataInputStream stream) throws IOException {
        // Reads three unsigned bytes and then columns times rows tile bytes, leaving the stream
        // just after the tile layer; readFully throws when the stream ends early.
        tileColumns = stream.readUnsignedByte();
        int rows = stream.readUnsignedByte();
        tileSize = stream.readUnsignedByte();
        tiles = new byte[tileColumns * rows];
        stream.readFully(tiles);
        worldWidth = tileColumns * tileSize;
        worldHeight = rows * tileSize;
    }

    public static void releaseMapImages() {
        // Frees ids 55 to 58, the map group.
        freeImageGroup(GROUP_MAP);
    }

    public static void freeMapData() {
        tiles = null;
    }

    // --- dialog box: holds the turn logic while it is open ---
    /**
     * The box is w by h with its anchor point at x, y; n is the portrait frame of the original art,
     * which has no placeholder.
     */
    public static void openDialog(int x, int y, int w, int h, int anchor, int n) {
        // Only HCENTER and VCENTER move the box; without them x, y is its top left. Example: x
        // 120, w 200 with HCENTER gives dialogX 20.
        dialogWidth = w;
        dialogHeight = h;
        dialogX = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : 0);
        dialogY = y - ((anchor & Graphics.VCENTER) != 0 ? h / 2 : 0);
        // Clears the texts and prompt of any earlier box, so this one stays hidden until
        // layoutDialog.
        closeDialog();
    }

    /**
     * Adds a text of table 0 (the game's texts) or 1 (the battle reports); n is the portrait
     * frame of the original art.
     */
    public static void addDialogLine(int table, int textId, int n) {
        // The text is looked up now; lines collect in order until layoutDialog.
        dialogTexts.addElement(text(table, textId));
    }

    public static void showDialogPrompt() {
        // drawDialog blinks OK on the last page only while this is set; closeDialog clears it.
        dialogPrompt = true;
    }

    /**
     * Wraps the lines into the box and shows it.
     */
    public static void layoutDialog() {
        // Rows are wrapped to the width minus 16, an 8-pixel margin on each side; opening resets
        // the ticks and the scroll.
        dialogRows.removeAllElements();
        for (int i = 0; i < dialogTexts.size(); i++) {
            Vector rows = wrapText((String) dialogTexts.elementAt(i), FONTS[0], dialogWidth - 16);
            for (int j = 0; j < rows.size(); j++) {
                dialogRows.addElement(rows.elementAt(j));
            }
        }
        dialogOpen = true;
        dialogTicks = 0;
        dialogScroll = 0;
    }

    public static boolean isDialogDone() {
        return !dialogOpen;
    }

    /**
     * Ready for OK once it has been shown for 250 ms.
     */
    public static boolean isDialogReady() {
        return dialogOpen && dialogTicks >= 250;
    }

    private static int dialogPageHeight() {
        // The box minus its 8-pixel top and bottom margins and one row, which keeps a strip for
        // the marker: height 100 with rows of 12 gives 72.
        return dialogHeight - 16 - FONTS[0].getHeight();
    }

    private static int dialogMaxScroll() {
        // With 10 rows of 12 and a page of 72, the text can scroll 120 - 72 = 48 pixels; text that
        // fits gives 0.
        return Math.max(0, dialogRows.size() * FONTS[0].getHeight() - dialogPageHeight());
    }

    /**
     * OK shows the next page of a long text, and closes the box on the last.
     */
    public static void advanceDialog() {
        // A page turn never passes the end and resets the ticks, so OK waits 250 ms again: from 0
        // with max 48 and page 72 the scroll goes to 48, and the next call closes the box.
        if (dialogScroll < dialogMaxScroll()) {
            dialogScroll = Math.min(dialogMaxScroll(), dialogScroll + dialogPageHeight());
            dialogTicks = 0;
            return;
        }
        closeDialog();
    }

    public static void updateDialog() {
        dialogTicks += clampedDelta;
    }

    /**
     * Scrolls 100 pixels a second; dir 1 is down.
     */
    public static void scrollText(int dt, int dir) {
        // dir * dt / 10 pixels is 100 a second; with integer division a dt under 10 ms moves
        // nothing. dt 50 with dir -1 moves up 5.
        dialogScroll = clamp(dialogScroll + dir * dt / 10, 0, dialogMaxScroll());
    }

    public static void closeDialog() {
        // The wrapped rows are kept, but drawDialog draws nothing while the box is closed.
        dialogOpen = false;
        dialogPrompt = false;
        dialogTexts.removeAllElements();
    }

    public static void dismissDialog() {
        closeDialog();
    }

    public static void resetDialogs() {
        closeDialog();
    }

    public static void drawDialog() {
        if (!dialogOpen) {
            return;
        }
        Graphics g = Screen.graphics;
        g.setColor(0x10243C);
        g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        g.setColor(0xC0D0E0);
        g.drawRect(dialogX, dialogY, dialogWidth - 1, dialogHeight - 1);
        int height = FONTS[0].getHeight();
        // Clips the rows to the page, so scrolled rows do not spill over the margins.
        g.setClip(dialogX, dialogY + 8, dialogWidth, dialogPageHeight());
        g.setFont(FONTS[0]);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < dialogRows.size(); i++) {
            g.drawString((String) dialogRows.elementAt(i), dialogX + 8, dialogY + 8 + i * height - dialogScroll,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full screen clip for whatever is drawn after the box.
        g.setClip(0, 0, screenWidth, screenHeight);
        // The marker appears only once the box is ready and there is more text or a prompt, and
        // blinks 400 ms on and 400 ms off; it is a down arrow while more text lies below, OK on
        // the last page.
        if (isDialogReady() && (dialogPrompt || dialogScroll < dialogMaxScroll()) && dialogTicks / 400 % 2 == 0) {
            g.setColor(0xFFE040);
            g.drawString(dialogScroll < dialogMaxScroll() ? "\u25bc" : "OK", dialogX + dialogWidth - 8,
                    dialogY + dialogHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // --- sounds: ids 14 to 23 ---
    private static Player sound(int id) throws Exception {
        // Sound ids 14 to 23 map to entries 0 to 9; creating and realizing errors reach the
        // caller.
        int i = id - 14;
        if (sounds[i] == null) {
            sounds[i] = Manager.createPlayer(Screen.openStream(SOUND_FILES[i]), "audio/x-wav");
            sounds[i].realize();
        }
        return sounds[i];
    }

    /**
     * loops is the number of plays, -1 for ever. A device without sound plays nothing.
     */
    public static void playTrack(int id, int loops) {
        if (!audio) {
            return;
        }
        try {
            Player player = sound(id);
            // Stopping and rewinding first makes a sound that is already playing start again from
            // the beginning.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // Any failure, in creating, realizing or starting, turns sound off for the rest of the
            // run.
            audio = false;
        }
    }

    public static void playSound(int id) {
        // One play.
        playTrack(id, 1);
    }

    public static void playSfx(int id) {
        playSound(id);
    }

    public static void queueSound(int id, int loops, int delayMs) {
        // The array itself counts the delay down in updateSoundQueue.
        soundQueue.addElement(new int[] { id, loops, delayMs });
    }

    private static void updateSoundQueue() {
        // Walks backwards so removing entry i does not shift entries not yet visited; an entry
        // plays on the first frame its delay reaches 0 or below, so a delay of 0 plays on the next
        // update.
        for (int i = soundQueue.size() - 1; i >= 0; i--) {
            int[] queued = (int[]) soundQueue.elementAt(i);
            queued[2] -= clampedDelta;
            if (queued[2] <= 0) {
                soundQueue.removeElementAt(i);
                playTrack(queued[0], queued[1]);
            }
        }
    }

    public static boolean isPlaying(int id) {
        // Does not create a player, so a sound never played reads as stopped.
        Player player = sounds[id - 14];
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Keeps the ambience id looping at volume percent.
     */
    public static void updateAmbience(int id, int volume) {
        // Starts the track only when it is not playing, so the volume is set only at that start; a
        // new volume while it plays changes nothing.
        if (audio && !isPlaying(id)) {
            playTrack(id, -1);
            try {
                ((VolumeControl) sound(id).getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
                // no volume control: it plays at its own level
            }
        }
    }

    private static void stopSounds() {
        // A player that fails to stop is dropped, so its next use builds a new one; queued sounds
        // stay queued.
        for (int i = 0; i < sounds.length; i++) {
            try {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            } catch (Exception e) {
                sounds[i] = null;
            }
        }
    }

    public static void releaseSounds() {
        // Empties the queue first, so nothing queued plays after the players are closed.
        soundQueue.removeAllElements();
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].close();
                sounds[i] = null;
            }
        }
    }

    public static void vibrate(int ms) {
        display.vibrate(ms);
    }

    // --- settings, kept in the record store across runs ---
    public static void saveSettings() {
        // Nine bytes in a fixed order that loadSettings reads back by index, so both must change
        // together; each value must fit in a signed byte.
        byte[] data = { (byte) playMode, (byte) ruleSet, (byte) gameVariant, (byte) firstCharacter,
                (byte) secondCharacter, (byte) keyEffects, (byte) touchEffects, (byte) (tutorialPending ? 1 : 0),
                (byte) (timedTutorialPending ? 1 : 0) };
        try {
            RecordStore store = RecordStore.openRecordStore("BSC4", true);
            // A new store numbers its first record 1, so the first save adds record 1 and later
            // saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the settings stay for this run only
        }
    }

    private static void loadSettings() {
        try {
            // Opening with true creates the store when it is missing; an empty store leaves the
            // defaults.
            RecordStore store = RecordStore.openRecordStore("BSC4", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                playMode = data[0];
                ruleSet = data[1];
                gameVariant = data[2];
                firstCharacter = data[3];
                secondCharacter = data[4];
                keyEffects = data[5];
                touchEffects = data[6];
                tutorialPending = data[7] != 0;
                timedTutorialPending = data[8] != 0;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the defaults stay
        }
    }

    // --- screens ---
    private static void show(int next, Displayable d) {
        // screen says which choices takeChoice expects, and shown is the screen whose choices it
        // accepts.
        screen = next;
        shown = d;
        display.setCurrent(d);
    }

    private static String onOff(int value, int on) {
        // Text 183 when value equals on, otherwise 182.
        return text(0, value == on ? 183 : 182);
    }

    /**
     * The start: each item but the first and last cycles one setting; the first starts the game.
     */
    private static void showStart() {
        // The items' order matches the cases of startChoice: 0 starts, 1 to 7 each cycle one
        // setting, and the last one exits.
        String[] items = { text(0, 151),
                text(0, 152) + text(0, playMode == 3 ? 153 : 154),
                text(0, 155) + text(0, gameVariant == 4 ? 156 : 157),
                text(0, 158) + text(0, ruleSet >= 7 && ruleSet <= 9 ? 153 + ruleSet : 159),
                text(0, 163) + (firstCharacter + 1),
                text(0, playMode == 3 ? 165 : 164) + (secondCharacter + 1),
                text(0, 166) + onOff(keyEffects, 2),
                text(0, 167) + onOff(touchEffects, 1),
                text(0, 168) };
        // The list is built once; later calls relabel its items in place, so it keeps its
        // listener.
        if (startList == null) {
            startList = new List(text(0, 150), List.IMPLICIT, items, null);
            startList.setCommandListener((CommandListener) instance);
        } else {
            for (int i = 0; i < items.length; i++) {
                startList.set(i, items[i], null);
            }
        }
        show(SCREEN_START, startList);
    }

    private static void startChoice(int index) {
        switch (index) {
        case 0:
            // opponentKind is derived from playMode before BoardGame.start, then the canvas
            // becomes current on the game screen.
            opponentKind = playMode == 3 ? 1 : 0;
            BoardGame.start();
            Platform.suspend(true, true);
            show(SCREEN_GAME, Platform.canvas);
            return;
        case 1:
            playMode = playMode == 3 ? 2 : 3;
            break;
        case 2:
            gameVariant = gameVariant == 4 ? 5 : 4;
            break;
        case 3:
            // Cycles 0, 7, 8, 9, 0; any value below 7 goes to 7.
            ruleSet = ruleSet < 7 ? 7 : ruleSet == 9 ? 0 : ruleSet + 1;
            break;
        case 4:
            // Characters cycle 0 to 3 through wrap, so 3 goes back to 0.
            firstCharacter = wrap(firstCharacter, 1, 0, 3);
            break;
        case 5:
            secondCharacter = wrap(secondCharacter, 1, 0, 3);
            break;
        case 6:
            keyEffects = keyEffects == 2 ? 1 : 2;
            break;
        case 7:
            touchEffects = touchEffects == 1 ? 0 : 1;
            break;
        default:
            // The last item, and any index above 7, exits.
            requestExit();
            return;
        }
        // Each setting change is stored at once, and the list is shown again with the new labels.
        saveSettings();
        showStart();
    }

    private static void showMenu() {
        if (menuList == null) {
            // Item 0 returns to the screen in nextScreen; any other item ends the game and goes
            // back to the start list, as takeChoice decides.
            menuList = new List(text(0, 169), List.IMPLICIT, new String[] { text(0, 170), text(0, 171) }, null);
            menuList.setCommandListener((CommandListener) instance);
        }
        show(SCREEN_MENU, menuList);
    }

    private static String playerName(int player) {
        // Player 0 gets text 173; player 1 gets 175 when playMode is 3, otherwise 174.
        return text(0, player == 0 ? 173 : playMode == 3 ? 175 : 174);
    }

    private static void showResults() {
        // A new form each time, so it always shows the current stats; time is stored in ms and
        // shown in whole seconds, truncated.
        resultsForm = new Form(text(0, 172));
        for (int player = 0; player < 2; player++) {
            resultsForm.append(playerName(player) + "\n" + text(0, 176) + ": " + stats[player][0] + "\n"
                    + text(0, 177) + ": " + stats[player][1] + "\n" + text(0, 178) + ": " + stats[player][2] + "\n"
                    + text(0, 179) + ": " + stats[player][3] / 1000 + "\n" + text(0, 180) + ": " + stats[player][4]
                    + " / " + stats[player][5] + " / " + stats[player][6] + "\n");
        }
        // Any command on this form reaches the last branch of takeChoice, which stops the game and
        // shows the start list.
        resultsForm.addCommand(new Command(text(0, 181), Command.OK, 1));
        resultsForm.setCommandListener((CommandListener) instance);
        show(SCREEN_RESULTS, resultsForm);
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (BSC4Midlet.class) {
            choiceScreen = d;
            // Only records the choice; the work is done by takeChoice on the loop thread. A form
            // gives index 0, and a second command before the next frame replaces the first.
            choice = d instanceof List ? ((List) d).getSelectedIndex() : 0;
        }
    }

    /**
     * Menu and result choices are taken up on the loop thread, between frames of the game.
     */
    private static void takeChoice() {
        int index;
        Displayable d;
        synchronized (BSC4Midlet.class) {
            index = choice;
            d = choiceScreen;
            choice = -1;
        }
        // A choice made on a screen that is no longer shown is dropped, such as a late menu
        // command after the game was resumed.
        if (index < 0 || d != shown) {
            return;
        }
        if (screen == SCREEN_START) {
            startChoice(index);
        } else if (screen == SCREEN_MENU && index == 0) {
            Platform.suspend(true, true);
            // screen becomes nextScreen, so BoardGame runs again only when that is SCREEN_GAME.
            show(nextScreen, Platform.canvas);
        } else {
            // The menu's second item and the results form's OK both stop the game and return to
            // the start list.
            BoardGame.stop();
            showStart();
        }
    }

    // --- AALMidlet hooks ---
    protected void initResources() {
        screenWidth = Platform.canvas.getWidth();
        screenHeight = Platform.canvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        controlScheme = Platform.canvas.hasPointerEvents() ? 1 : 0;
        // Texts load before showStart builds its labels from them, and settings load before it
        // reads their values.
        loadTexts();
        loadSettings();
        showStart();
    }

    protected void update() {
        updateRepeats();
        updateSoundQueue();
        // Choices are taken before BoardGame.update, so a switch of screen already applies to this
        // frame.
        takeChoice();
        if (screen == SCREEN_GAME) {
            BoardGame.update();
        }
    }

    protected void render() {
        Graphics g = Screen.graphics;
        // The background is painted on every screen, but only the game screen draws anything over
        // it.
        g.setColor(0x0A2A4A);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screen != SCREEN_GAME) {
            return;
        }
        BoardGame.paint();
        // Restores the full clip after BoardGame before the soft key strip is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(FONTS[0]);
        for (int i = 0; i < commandCount; i++) {
            // Label texts follow the command number: command 2 uses text 142.
            String label = text(0, 140 + commands[i]);
            // The left label sits flush left and the right one flush right, each on a black box
            // with 4 pixels of padding at both sides.
            int x = i == 0 ? 0 : screenWidth - FONTS[0].stringWidth(label) - 8;
            g.setColor(0x000000);
            g.fillRect(x, screenHeight - SOFT_BAR, FONTS[0].stringWidth(label) + 8, SOFT_BAR);
            g.setColor(0xFFFFFF);
            g.drawString(label, x + 4, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Ends the frame: its key presses are used up, and a screen BoardGame asked for is shown.
     */
    protected void afterRender() {
        // Cleared only after the frame is drawn, so a press that arrives between frames counts in
        // exactly one update.
        pressedKeys = 0;
        if (screen != SCREEN_GAME) {
            return;
        }
        // The menu request wins over a pending results screen; sounds stop before either screen is
        // shown.
        if (menuRequest == 0) {
            menuRequest = -1;
            stopSounds();
            showMenu();
        } else if (nextScreen == SCREEN_RESULTS && resultScreen == 2) {
            stopSounds();
            showResults();
        }
    }

    protected void onPause() {
        // Queued sounds stay in the queue while the program is paused.
        stopSounds();
    }

    protected void onResume() {
        // Shows again the screen that was current before the pause.
        Platform.suspend(true, true);
        if (shown != null) {
            display.setCurrent(shown);
        }
    }

    protected void onExit() {
        // Settings are stored before the players are closed.
        saveSettings();
        releaseSounds();
    }

    /**
     * run was called on a thread other than the loop's, which it leaves alone.
     */
    protected void onWrongThread() {
        // Only reports the problem; the loop keeps running on its own thread.
        System.err.println("BSC4Midlet: the game loop runs on its own thread only");
    }
}
