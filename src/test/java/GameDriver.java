import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the README's start command does in a
 * window, and plays it through the phone's keys. BoardGame's own state is read to know when to
 * press.
 */
abstract class GameDriver {
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SPECIAL = Canvas.KEY_STAR;
    static final int CONFIRM = Canvas.KEY_POUND;

    static synchronized void start() throws Exception {
        if (AALMidlet.instance != null) {
            return;
        }
        launch();
        waitUntil("the start screen", new Condition() {
            public boolean holds() {
                return AALMidlet.display != null && AALMidlet.display.getCurrent() instanceof List;
            }
        }, 20000);
    }

    /**
     * Starts the host, which starts the MIDlet.
     */
    static void launch() {
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "240", "320", "BSC4Midlet" });
            }
        };
        host.setDaemon(true);
        host.start();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (turnState " + get("turnState")
                        + ", gameStep " + get("gameStep") + ")");
            }
            Thread.sleep(20);
        }
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 45L);
    }

    static Displayable current() {
        return AALMidlet.display.getCurrent();
    }

    /**
     * Selects item index of the list on screen, as the phone's select key does.
     */
    static void choose(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        ((BSC4Midlet) AALMidlet.instance).commandAction(List.SELECT_COMMAND, list);
        frames(3);
    }

    /**
     * Starts a game from the start screen with these settings.
     */
    static void startGame(int playMode, int gameVariant, int ruleSet) throws Exception {
        BSC4Midlet.playMode = playMode;
        BSC4Midlet.gameVariant = gameVariant;
        BSC4Midlet.ruleSet = ruleSet;
        choose(0);
        waitUntil("the game", new Condition() {
            public boolean holds() {
                return current() == Platform.canvas && getInt("gameStep") == 1;
            }
        }, 5000);
    }

    /**
     * Holds the key for ms, at least until a frame has taken its press.
     */
    static void hold(int code, int ms) throws Exception {
        Platform platform = Platform.canvas;
        platform.keyPressed(code);
        Thread.sleep(ms);
        waitUntil("a frame to take the key", new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field(Platform.class, "queued").get(null)).intValue() == 0
                        && ((Integer) field(BSC4Midlet.class, "pressedKeys").get(null)).intValue() == 0;
            }
        }, 3000);
        platform.keyReleased(code);
    }

    static void press(int code) throws Exception {
        hold(code, 0);
    }

    /**
     * Presses the soft key that holds this command; false when neither does.
     */
    static boolean command(int command) throws Exception {
        int[] commands = (int[]) field(BSC4Midlet.class, "commands").get(null);
        int count = ((Integer) field(BSC4Midlet.class, "commandCount").get(null)).intValue();
        for (int i = 0; i < count; i++) {
            if (commands[i] == command) {
                press(i == 0 ? SOFT_LEFT : SOFT_RIGHT);
                return true;
            }
        }
        return false;
    }

    static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(BoardGame.class, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(BoardGame.class, name).set(null, value);
    }

    static boolean dialogOpen() {
        return !BSC4Midlet.isDialogDone();
    }

    static void waitDialogReady() throws Exception {
        waitUntil("a dialog ready for OK", new Condition() {
            public boolean holds() {
                return BSC4Midlet.isDialogReady();
            }
        }, 3000);
    }

    /**
     * Sets the fleet up by hand-over to auto-placement: OK on the help, Auto, Done.
     */
    static void autoSetup(final int step) throws Exception {
        waitUntil("setup help of step " + step, new Condition() {
            public boolean holds() {
                return getInt("gameStep") == step && getInt("setupState") == 1 && BSC4Midlet.isDialogReady();
            }
        }, 5000);
        press(FIRE);
        waitUntil("a ship in hand", new Condition() {
            public boolean holds() {
                return getInt("setupState") == 2;
            }
        }, 3000);
        command(7);
        waitUntil("the fleet review", new Condition() {
            public boolean holds() {
                return getInt("setupState") == 3;
            }
        }, 3000);
        command(3);
        waitUntil("the end of setup step " + step, new Condition() {
            public boolean holds() {
                return getInt("gameStep") != step;
            }
        }, 3000);
    }

    /**
     * Goes on through banners, dialogs, replays and the computer's turn, with OK and Continue but
     * never firing, until done holds.
     */
    static void advanceUntil(String what, Condition done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; turnState " + getInt("turnState"));
            }
            if (BSC4Midlet.isDialogReady()) {
                press(FIRE);
            } else if (getInt("turnState") == 9 || !command(5)) {
                frames(1);
            }
        }
    }

    /**
     * Goes on until player may aim.
     */
    static void untilAiming(final int player) throws Exception {
        advanceUntil("player " + player + " to aim", new Condition() {
            public boolean holds() {
                return getInt("turnState") == 9 && getInt("currentPlayer") == player && BSC4Midlet.isDialogDone()
                        && getInt("replayState") == 0;
            }
        });
    }

    static int[] cursor() {
        return (int[]) get("cursor");
    }

    /**
     * Moves the cursor to column x, row y of the target board with the direction keys.
     */
    static void aim(int x, int y) throws Exception {
        for (int tries = 0; tries < 60 && (cursor()[0] != x || cursor()[1] != y); tries++) {
            int[] c = cursor();
            press(c[0] < x ? RIGHT : c[0] > x ? LEFT : c[1] < y ? DOWN : UP);
            frames(1);
        }
        if (cursor()[0] != x || cursor()[1] != y) {
            throw new AssertionError("cursor stuck at " + cursor()[0] + "," + cursor()[1]);
        }
    }

    static int[][] cells() {
        return (int[][]) get("cells");
    }

    static int cellFlags(int layer, int x, int y) {
        return cells()[layer][(y * 10 + x) * 15];
    }

    /**
     * The first unshot cell of the player's target board that does (ship true) or does not hold a
     * ship, as {x, y}; null when there is none.
     */
    static int[] findTarget(int player, boolean ship) {
        int layer = (player << 1) + 1;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                int flags = cellFlags(layer, x, y);
                if ((flags & 1) != 0 == ship && (flags & 0x102) == 0) {
                    return new int[] { x, y };
                }
            }
        }
        return null;
    }

    static void fireAt(int[] cell) throws Exception {
        aim(cell[0], cell[1]);
        press(FIRE);
    }

    /**
     * Leaves a running game for the start screen through the in-game menu.
     */
    static void leaveGame() throws Exception {
        if (current() != Platform.canvas) {
            return;
        }
        BSC4Midlet.menuRequest = 0;
        waitUntil("the in-game menu", new Condition() {
            public boolean holds() {
                return current() instanceof List && current() != Platform.canvas;
            }
        }, 3000);
        choose(1);
        waitUntil("the start screen", new Condition() {
            public boolean holds() {
                return current() instanceof List && ((List) current()).size() > 2;
            }
        }, 3000);
    }
}
