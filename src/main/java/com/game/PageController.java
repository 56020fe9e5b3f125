package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the library's pages on a PageCanvas and follows the choices EventLoop takes from it.
 * Page p is five strings of entry 0 from 3 + 5p: title, body, left and right soft key labels, and
 * the two choices as numbers apart by a space.
 */
final class PageController {
    private final String baseUrl;
    private HAppLib app;
    private PageCanvas canvas;
    private boolean loading;
    private int pendingState = -1;
    private Display display;
    private Displayable next;
    private Callback callback;

    PageController(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    static boolean isLoading(PageController pc) {
        return pc.loading;
    }

    static PageCanvas getCanvas(PageController pc) {
        return pc.canvas;
    }

    static int getPendingState(PageController pc) {
        return pc.pendingState;
    }

    static void setPendingState(PageController pc, int state) {
        pc.pendingState = state;
    }

    static String getBaseUrl(PageController pc) {
        return pc.baseUrl;
    }

    static HAppLib getApp(PageController pc) {
        return pc.app;
    }

    /**
     * Closes the page: the canvas stops, next is shown and the callback told.
     */
    static void onCanvasClosed(PageController pc) {
        pc.loading = false;
        pc.canvas.stop();
        if (pc.next != null) {
            pc.display.setCurrent(pc.next);
        }
        pc.callback.onComplete();
    }

    /**
     * Shows the app's current page and starts following its choices.
     */
    void start(HAppLib context, Display display, Displayable next, Callback callback) {
        app = context;
        this.display = display;
        this.next = next;
        this.callback = callback;
        canvas = new PageCanvas(0);
        loading = true;
        navigate(HAppLib.getPageIndex(app));
        display.setCurrent(canvas);
        new Thread(new EventLoop(this)).start();
    }

    /**
     * Shows page n; a page with no title does not exist, and the current one stays.
     */
    void navigate(int page) {
        int at = 3 + page * 5;
        String title = app.readString(0, at);
        if (title.length() > 0) {
            String choices = app.readString(0, at + 4);
            int split = choices.indexOf(' ');
            int[] offsets = { Integer.parseInt(choices.substring(0, split)), Integer.parseInt(choices.substring(split + 1)) };
            canvas.setMenu(new TextBlock(title, app.readString(0, at + 1), app.readString(0, at + 2),
                    app.readString(0, at + 3), offsets));
            HAppLib.setPageIndex(app, page);
        }
        pendingState = -1;
    }
}
