/*
 * Makes the page controller's start call wait on a countdown. When the app's page index is 0, run
 * treats the app's state as seconds left and sleeps one second per unit until the state reaches 0.
 * It then calls start on the app's page controller with the stored context, display, displayable
 * and callback.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Runs on its own thread and hands the display to the page controller's start.
 */
final class DelayedDisplayTask implements Runnable {

    private final HAppLib app;
    private final Callback callback;
    private final HAppLib context;
    private final Display display;
    private final Displayable displayable;
    private final int delaySeconds;

    DelayedDisplayTask(HAppLib app, Callback callback, HAppLib context, Display display, Displayable displayable, int delaySeconds) {
        this.app = app;
        this.callback = callback;
        this.context = context;
        this.display = display;
        this.displayable = displayable;
        this.delaySeconds = delaySeconds;
    }

    public final void run() {
        if (HAppLib.getPageIndex(this.app) == 0) {
            // For example, state 3 gives three sleeps, writing 2, 1 and 0 before the loop exits.
            // For any other page index, start is called at once.
            while (HAppLib.getState(this.app) > 0) {
                try {
                    // An interrupt is ignored, so that pass still lowers the count by one.
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                }

                HAppLib.setState(this.app, HAppLib.getState(this.app) - 1);
            }
        }

        HAppLib.getPageController(this.app).start(this.context, this.display, this.displayable, this.callback);
    }
}
