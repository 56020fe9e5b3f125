/*
 * Polls a page controller while it is loading and has a canvas. Every 16 ms it copies the canvas's
 * selected index into the controller's pending state when that is -1, then acts on it. Pending 0
 * closes the canvas. Pending 7 closes it and opens the base URL when that is set and not "0", and
 * otherwise resets pending to -1. Any other value goes to navigate. Once loading stops or the
 * canvas is gone, the app's page controller is cleared and the thread ends.
 */
package com.game;

final class EventLoop implements Runnable {

    private final PageController controller;

    EventLoop(PageController controller) {
        this.controller = controller;
    }

    public final void run() {
        while (true) {
            if (PageController.isLoading(this.controller) && PageController.getCanvas(this.controller) != null) {
                System.gc();

                try {
                    Thread.sleep(16L);
                } catch (final InterruptedException ignored) {
                }

                // -1 means nothing is pending, so only then is a fresh choice read from the
                // canvas.
                if (PageController.getPendingState(this.controller) == -1) {
                    PageController.setPendingState(this.controller, PageController.getCanvas(this.controller).getSelectedIndex());
                }

                if (PageController.getPendingState(this.controller) != -1) {
                    if (PageController.getPendingState(this.controller) == 0) {
                        PageController.onCanvasClosed(this.controller);
                        // continue skips clearSelection, and the next pass checks the loading flag
                        // and canvas again before touching anything.
                        continue;
                    }

                    if (PageController.getPendingState(this.controller) == 7) {
                        if (PageController.getBaseUrl(this.controller) != null &&
                                !PageController.getBaseUrl(this.controller).equals("") &&
                                !PageController.getBaseUrl(this.controller).equals("0")) {
                            PageController.onCanvasClosed(this.controller);
                            PageController.getApp(this.controller).openUrl(true, PageController.getBaseUrl(this.controller));
                            continue;
                        }

                        PageController.setPendingState(this.controller, -1);
                    } else {
                        this.controller.navigate(PageController.getPendingState(this.controller));
                    }

                    // Resetting the canvas selection to -1 keeps the same choice from being read
                    // again on the next pass.
                    PageController.getCanvas(this.controller).clearSelection();
                }
            } else {

                PageController.getApp(this.controller).clearPageController();
                System.gc();

                try {
                    Thread.sleep(40L);
                } catch (Exception ignore) {
                }

                return;
            }
        }
    }
}
