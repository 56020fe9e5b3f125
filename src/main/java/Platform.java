import javax.microedition.lcdui.game.GameCanvas;

/**
 * The device layer: the full-screen canvas the game draws on, and the phone's keys. Key and pointer
 * events arrive on the event thread as game key numbers (BSC4Midlet.KEY_*); each frame hands the
 * presses gathered since the last one to AALMidlet.handleKey on the loop thread.
 */
public final class Platform extends GameCanvas {
    public static Platform canvas;
    private static boolean running = true;
    private static int queued;
    private static int held;
    private int pointerKey;

    public Platform() {
        super(false);
        setFullScreenMode(true);
        canvas = this;
    }

    /**
     * running false drops key events until a later call sets it again; clearKeys forgets the
     * pressed and held keys.
     */
    public static synchronized void suspend(boolean run, boolean clearKeys) {
        running = run;
        if (clearKeys) {
            queued = 0;
            held = 0;
        }
    }

    public static void beginFrame() {
        Screen.graphics = canvas.getGraphics();
    }

    public static void processInput() {
        int keys;
        synchronized (Platform.class) {
            keys = queued;
            queued = 0;
        }
        for (int key = 0; keys != 0; key++, keys >>>= 1) {
            if ((keys & 1) != 0) {
                AALMidlet.instance.handleKey(key);
            }
        }
    }

    public static synchronized boolean isHeld(int key) {
        return (held & 1 << key) != 0;
    }

    /**
     * The number keys 2, 4, 6, 8 and 5 work as the directions and fire; * is the special attack,
     * # and 0 the panel's confirm key (MicroEmulator keeps # for itself), and -6 and -7 the left
     * and right soft keys.
     */
    private int keyFor(int code) {
        switch (code) {
        case -6:
            return BSC4Midlet.KEY_SOFT_LEFT;
        case -7:
            return BSC4Midlet.KEY_SOFT_RIGHT;
        case KEY_STAR:
            return BSC4Midlet.KEY_SPECIAL;
        case KEY_POUND:
        case KEY_NUM0:
            return BSC4Midlet.KEY_CONFIRM;
        case KEY_NUM2:
            return BSC4Midlet.KEY_UP;
        case KEY_NUM8:
            return BSC4Midlet.KEY_DOWN;
        case KEY_NUM4:
            return BSC4Midlet.KEY_LEFT;
        case KEY_NUM6:
            return BSC4Midlet.KEY_RIGHT;
        case KEY_NUM5:
            return BSC4Midlet.KEY_FIRE;
        default:
            break;
        }
        int action;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return BSC4Midlet.KEY_UP;
        case DOWN:
            return BSC4Midlet.KEY_DOWN;
        case LEFT:
            return BSC4Midlet.KEY_LEFT;
        case RIGHT:
            return BSC4Midlet.KEY_RIGHT;
        case FIRE:
            return BSC4Midlet.KEY_FIRE;
        default:
            return 0;
        }
    }

    private static synchronized void press(int key) {
        if (running && key != 0) {
            queued |= 1 << key;
            held |= 1 << key;
        }
    }

    private static synchronized void release(int key) {
        held &= ~(1 << key);
    }

    protected void keyPressed(int keyCode) {
        press(keyFor(keyCode));
    }

    protected void keyReleased(int keyCode) {
        release(keyFor(keyCode));
    }

    /**
     * A tap on the bottom strip is the soft key of its half, any other tap is fire/OK.
     */
    protected void pointerPressed(int x, int y) {
        if (y >= getHeight() - BSC4Midlet.SOFT_BAR) {
            pointerKey = x < getWidth() / 2 ? BSC4Midlet.KEY_SOFT_LEFT : BSC4Midlet.KEY_SOFT_RIGHT;
        } else {
            pointerKey = BSC4Midlet.KEY_FIRE;
        }
        press(pointerKey);
    }

    protected void pointerReleased(int x, int y) {
        release(pointerKey);
    }
}
