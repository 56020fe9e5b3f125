package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the library the xjoys edition carries. It reads its string tables from the
 * library resource, opens the library page, and keeps the page index and state in the record
 * store between runs.
 */
public abstract class HAppLib extends MIDlet {
    private static final int KEY_PAGE = 1;
    private static final int KEY_STATE = 2;
    private final StringTable[] tables = new StringTable[3];
    private int pageIndex;
    private int state;
    private PageController pageController;
    private RecordStorage storage;

    static int getPageIndex(HAppLib app) {
        return app.pageIndex;
    }

    static void setPageIndex(HAppLib app, int page) {
        app.pageIndex = page;
        app.save(KEY_PAGE, page);
    }

    static int getState(HAppLib app) {
        return app.state;
    }

    static void setState(HAppLib app, int state) {
        app.state = state;
        app.save(KEY_STATE, state);
    }

    static PageController getPageController(HAppLib app) {
        return app.pageController;
    }

    /**
     * Reads entry i (0 to 2) of the library resource as a string table; false when the resource
     * or the entry is missing.
     */
    public final boolean verifyEntry(int entry) {
        try {
            byte[] data = new ResourceReader().readEntry(entry);
            if (data != null) {
                tables[entry] = new StringTable(data);
                return true;
            }
        } catch (Exception e) {
            // no library resource
        }
        return false;
    }

    /**
     * String index of the table verifyEntry read for entry; "" when there is none.
     */
    public final String readString(int entry, int index) {
        return tables[entry] == null ? "" : tables[entry].getString(index);
    }

    /**
     * Opens the library page on display and shows next once it is closed; callback hears of that.
     * Entry 0 holds the first page's countdown in seconds, the base URL and, from string 3, the
     * pages; entry 1 string 1 names the record store. Without entry 0 there is no page.
     */
    public final void openPage(Display display, Displayable next, Callback callback) {
        if (tables[0] == null) {
            callback.onComplete();
            return;
        }
        storage = new RecordStorage(readString(1, 1).toCharArray());
        pageIndex = load(KEY_PAGE, 0);
        state = load(KEY_STATE, Integer.parseInt(readString(0, 0)));
        pageController = new PageController(readString(0, 1));
        new Thread(new DelayedDisplayTask(this, callback, this, display, next, state)).start();
    }

    private int load(int key, int otherwise) {
        try {
            int value = storage.loadValue(key);
            return value < 0 ? otherwise : value;
        } catch (Exception e) {
            return otherwise;
        }
    }

    private void save(int key, int value) {
        try {
            storage.saveValue(key, value);
        } catch (Exception e) {
            // kept for this run only
        }
    }

    /**
     * Asks the phone to open url; when it must close the MIDlet first and exitIfNeeded is set,
     * the MIDlet exits.
     */
    public final void openUrl(boolean exitIfNeeded, String url) {
        try {
            if (platformRequest(url) && exitIfNeeded) {
                exitApp();
            }
        } catch (Exception e) {
            // the phone cannot open it
        }
    }

    public final void clearPageController() {
        pageController = null;
    }

    public final void exitApp() {
        notifyDestroyed();
    }
}
