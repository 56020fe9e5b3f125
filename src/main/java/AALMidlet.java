/*
 * Runs the game as a MIDlet: lifecycle callbacks and the watchdog turn into integer events for
 * dispatchEvent, which acts according to loopState (0 starting, 1 running, 2 paused, 3 exited).
 * Event 2 in state 0 creates the display, shows the canvas and starts the game thread and
 * watchdog. Other events either call onPause at once or set flags that the loop in run reads on
 * the game thread. run calls initResources once, then per frame beginFrame, processInput, update,
 * render, flushGraphics and afterRender, paced to about 40 ms. All of this state is static, so a
 * second constructor call replaces instance and midlet.
 */
import com.game.HAppLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * Abstract MIDlet host that manages threads, lifecycle, and the main loop.
 */
public abstract class AALMidlet extends HAppLib implements Runnable {

    /**
     * Set by the constructor; dispatchEvent and run call the lifecycle hooks through it, and it is
     * the Runnable handed to the game thread.
     */
    public static AALMidlet instance;
    private static Thread gameThread;
    private static WatchdogThread watchdog;
    /**
     * 0 until initResources has run, 1 while frames run, 2 while paused, 3 after the loop has
     * exited; dispatchEvent has no case for 3, so every event except the flag of event 4 is then
     * ignored.
     */
    private static int loopState;
    private static boolean exitRequested;
    public static boolean pendingResume;
    private static boolean frameDirty;
    private static boolean pendingPause;
    private static long frameStart;
    private static long lastFrameTime;
    /**
     * Milliseconds between the starts of two loop passes; clampedDelta is the same value held to
     * 40..120, so a 300 ms stall gives 120 and a 15 ms pass gives 40.
     */
    public static int frameDelta;
    public static int clampedDelta;
    public static boolean started = false;
    public static Display display;
    public static Platform view;
    /**
     * mode is compared with this in the constructor and in dispatchEvent; only the edition "xjoys"
     * yields 2 and so enables the loader.
     */
    private static int libraryMode = 2;
    public static int mode = 2;
    public static AALMidlet midlet;
    public static LoadingTask loader;
    public static String configValue;
    private static String edition;

    // --- request main-loop exit ---
    public static final void requestExit() {
        // The loop tests this only at the top of each pass, so the current frame finishes before
        // onExit and the teardown run.
        exitRequested = true;
    }

    // --- MIDlet lifecycle: defer real work to the dispatcher ---
    protected final void startApp() {
        // While paused this queues a resume; while running, event 2 has no effect.
        dispatchEvent(2);
    }

    protected final void destroyApp(boolean unconditional) {
        exitApp();
    }

    protected final void pauseApp() {
        Platform.suspend(false, true);
        // In state 1 this calls onPause on the calling thread at once and moves to state 2, where
        // the loop idles.
        dispatchEvent(0);
    }

    public AALMidlet() {
        instance = this;
        loopState = 0;
        midlet = this;

        // If the resource is missing, the stream is null: readLine catches the failure and returns
        // "x", close fails silently, and the edition becomes "x", so mode is 0.
        InputStream is = "".getClass().getResourceAsStream("/xjoys.txt");
        String rawLine;
        readLine(is); // skip first line
        rawLine = readLine(is);
        try {
            is.close();
        } catch (Exception e) {
            // no file
        }
        // The edition is everything after the first colon of the second line, so "edition:xjoys"
        // gives "xjoys"; with no colon indexOf is -1 and the whole line is kept.
        edition = rawLine.substring(rawLine.indexOf(":") + 1);

        if (edition.equals("mbox")) {
            mode = 1;
        } else if (edition.equals("xjoys")) {
            mode = 2;
        } else {
            mode = 0;
        }

        // Only here is loader created; with any other mode it stays null and dispatchEvent never
        // touches it.
        if (mode == libraryMode) {
            verifyEntry(0);
            verifyEntry(1);
            verifyEntry(2);
            readString(1, 0);
            configValue = readString(1, 1);
            readString(1, 2);
            readString(2, 0);
            readString(2, 1);
            readString(2, 2);
            loader = new LoadingTask(midlet, view);
        }
    }

    public final void run() {
        // Only the thread started by dispatchEvent may run the loop; any other caller goes to
        // onWrongThread.
        if (Thread.currentThread() != gameThread) {
            onWrongThread();
            return;
        }

        // Seeding the time keeps the first frameDelta near zero rather than the time since the
        // epoch.
        lastFrameTime = System.currentTimeMillis();

        while (!exitRequested) {
            frameStart = System.currentTimeMillis();
            long sleepTime;
            frameDelta = (int)(frameStart - lastFrameTime);
            lastFrameTime = frameStart;

            if (loopState == 0) {
                initResources();
                loopState = 1;
            } else if (loopState == 1) {
                if (frameDirty) {
                    frameDirty = false;
                }
                // Events 5 and 6 set both flags, so onPause and then onResume run back to back on
                // the game thread before the next frame.
                if (pendingPause) {
                    instance.onPause();
                    pendingPause = false;
                }
                if (pendingResume) {
                    instance.onResume();
                    pendingResume = false;
                }

                clampedDelta = frameDelta;
                if (clampedDelta > 120) {
                    clampedDelta = 120;
                } else if (clampedDelta < 40) {
                    clampedDelta = 40;
                }

                Platform.beginFrame();
                Platform.processInput();
                update();
                render();
                Platform.canvas.flushGraphics();
                afterRender();

                // The 10 ms yield falls inside the 40 ms budget: if a frame took 25 ms from
                // frameStart, including this sleep, the next sleep adds 15 ms; a frame of more
                // than 40 ms does not sleep again.
                try { Thread.sleep(10L); } catch (InterruptedException e) {}

                sleepTime = 40L - (System.currentTimeMillis() - frameStart);
                if (sleepTime > 0L) {
                    try { Thread.sleep(sleepTime); } catch (InterruptedException e) {}
                }
            } else if (loopState == 2) {
                // The paused state polls every 500 ms; lastFrameTime is not refreshed, so the
                // first delta after resuming includes the pause and clampedDelta caps it at 120.
                try { Thread.sleep(500L); } catch (InterruptedException e) {}
                if (pendingResume) {
                    instance.onResume();
                    pendingResume = false;
                    loopState = 1;
                }
            }
        }

        // After onExit, state 3 makes dispatchEvent ignore further events before display and
        // thread are dropped, the watchdog is told to stop and the MIDlet reports itself
        // destroyed.
        onExit();
        loopState = 3;
        display = null;
        gameThread = null;
        watchdog.stopRequested = true;
        watchdog = null;
        notifyDestroyed();
    }

    // --- dispatchEvent ---
    public static final void dispatchEvent(int event) {
        if (event == 4) {
            frameDirty = true;
        }

        switch (loopState) {
            case 0:
                // The null check makes repeated start events harmless; the loader is stepped to
                // completion on the calling thread before the canvas is shown and the threads
                // start.
                if (event == 2 && display == null) {
                    display = Display.getDisplay(instance);
                    view = new Platform();
                    if (mode == libraryMode) {
                        while (!loader.finished) {
                            loader.step();
                        }
                    }
                    display.setCurrent(Platform.canvas);
                    gameThread = new Thread(instance);
                    gameThread.start();
                    watchdog = new WatchdogThread();
                    watchdog.start();
                }
                break;

            case 1:
                // Events 0 and 1 pause at once on the dispatching thread; events 5 and 6, which
                // include the watchdog's stall signal, are deferred to the game thread.
                if (event == 0 || event == 1) {
                    instance.onPause();
                    loopState = 2;
                } else if (event == 5 || event == 6) {
                    // pause and resume again on the next frame
                    pendingPause = true;
                    pendingResume = true;
                }
                break;

            case 2:
                // The request is picked up by the paused loop within one 500 ms poll.
                if (event == 2 || event == 3) {
                    pendingResume = true;
                }
                break;
        }
    }

    // --- restart the frame timing, so the time spent before this call is not counted ---
    public static final void resetTimer() {
        // Call after a long blocking step so the next frameDelta is measured from here.
        lastFrameTime = System.currentTimeMillis();
    }

    // --- run the garbage collector and give it some time ---
    public static final void collectGarbage() {
        System.gc();
        try { Thread.sleep(100L); } catch (InterruptedException e) {}
    }

    // --- abstract lifecycle hooks ---
    protected abstract void initResources();
    protected abstract void onPause();
    protected abstract void onResume();
    protected abstract void onExit();
    protected abstract void onWrongThread();
    public abstract void handleKey(int keyCode);

    // --- abstract game-loop hooks ---
    protected abstract void update();
    /**
     * These run in this order once per running frame, after processInput; afterRender comes after
     * the graphics are flushed.
     */
    protected abstract void render();
    protected abstract void afterRender();

    // --- start entry point, deferred to the dispatcher ---
    protected final void onStart() {
        dispatchEvent(2);
    }

    /**
     * Reads bytes up to LF or end of stream and drops CR, so CRLF lines work. Returns the decoded
     * text, "" for an empty line followed by more data, null at end of stream with nothing read,
     * and "x" if reading throws, as with a null stream.
     */
    private static String readLine(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            do {
                b = is.read();
                if (b == -1 || b == 0xA) break;
                if (b != 0xD) {
                    baos.write(b);
                }
            } while (true);

            baos.close();
            byte[] data = baos.toByteArray();
            if (data.length > 0) {
                return decodeUtf(data);
            }
            if (b != -1) {
                return "";
            }
            return null;
        } catch (Exception e) {
            return "x";
        }
    }

    /**
     * readUTF expects a two-byte big-endian length first, so one is built: 5 bytes get the header
     * 0x00 0x05. The bytes are thus read as modified UTF-8; bytes that do not decode give null.
     */
    private static String decodeUtf(byte[] utf) {
        if (utf == null) return null;
        try {
            int length = utf.length;
            byte[] byteBuf = new byte[length + 2];
            byteBuf[0] = (byte)(length >>> 8);
            byteBuf[1] = (byte)length;
            System.arraycopy(utf, 0, byteBuf, 2, length);
            InputStream is = new ByteArrayInputStream(byteBuf);
            DataInputStream dis = new DataInputStream(is);
            return dis.readUTF();
        } catch (Exception e) {
            return null;
        }
    }
}
