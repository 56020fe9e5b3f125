/*
 * Drives the game's xjoys edition end to end on a generated edition file and library resource,
 * both written before the tests and deleted after. The midlet is launched and, once its page
 * canvas shows, the test reads the canvas's private menu through reflection and presses keys
 * through its private keyPressed. It checks page navigation, scrolling and the values kept in
 * record storage. It then reopens the page over the game screen and confirms the callback returns
 * control to the same displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.game.Callback;
import com.game.PageCanvas;
import com.game.LibraryFile;
import com.game.RecordStorage;
import com.game.TextBlock;

/**
 * The xjoys edition: /xjoys.txt names it, and a library resource with key 0 holds its pages.
 */
public class XjoysEditionTest extends GameDriver {
    private static final File EDITION = new File("target/xjoys");
    private static final File LIBRARY = new File("target/test-classes");

    @BeforeClass
    public static void writeEdition() throws Exception {
        // The directory must exist before the FileOutputStream below can create xjoys.txt inside
        // it.
        EDITION.mkdirs();
        StringBuffer body = new StringBuffer("Body");
        for (int i = 2; i <= 30; i++) {
            body.append("\nline ").append(i);
        }
        FileOutputStream out = new FileOutputStream(new File(EDITION, "xjoys.txt"));
        // The edition file is CRLF-separated key:value lines, written as ISO-8859-1 bytes.
        out.write("name:sea battle\r\nedition:xjoys\r\n".getBytes("ISO-8859-1"));
        out.close();
        // The first table holds the page strings. The second table's string at index 1,
        // "seabattle", is what the test later expects in AALMidlet.configValue and uses as the
        // record storage name.
        LibraryFile.write(LIBRARY, new String[][] {
                { "1", "http://localhost/more", "", "Welcome", "Line one\nLine two", "Next", "Missing", "1 2",
                        "Second page", body.toString(), "Play", "More games", "0 7" },
                { "", "seabattle", "" }, { "", "", "" } });
    }

    @AfterClass
    public static void removeEdition() {
        new File(EDITION, "xjoys.txt").delete();
        LibraryFile.remove(LIBRARY);
    }

    /**
     * Reads the private menu field of whatever canvas is current, so it fails with a cast or
     * reflection error if the current displayable is not a PageCanvas.
     */
    private static TextBlock page() throws Exception {
        return (TextBlock) field(PageCanvas.class, "menu").get(current());
    }

    private static String title() throws Exception {
        // texts[0] is the text the assertions treat as the page title.
        return String.valueOf(page().texts[0]);
    }

    private static void softKey(int code) throws Exception {
        Method keyPressed = PageCanvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
        keyPressed.setAccessible(true);
        keyPressed.invoke(current(), new Object[] { new Integer(code) });
        // Runs three frames so the press has taken effect before any assertion reads the page.
        frames(3);
    }

    private static RecordStorage storage() throws Exception {
        // The constructor is private and takes the store name as a char array, so reflection is
        // needed to open the same "seabattle" store the game writes.
        Constructor make = RecordStorage.class.getDeclaredConstructor(new Class[] { char[].class });
        make.setAccessible(true);
        return (RecordStorage) make.newInstance(new Object[] { "seabattle".toCharArray() });
    }

    @Test
    public void theLibraryPageIsShownItsChoicesLeadToTheGameAndItsValuesAreKept() throws Exception {
        launch();
        waitUntil("the library page after its countdown", new Condition() {
            public boolean holds() {
                return AALMidlet.display != null && current() instanceof PageCanvas;
            }
        }, 20000);
        assertEquals(2, AALMidlet.mode);
        assertEquals("seabattle", AALMidlet.configValue);
        assertEquals("Welcome", title());
        assertEquals("Next", String.valueOf(page().pickText(false, true)));
        assertEquals(2, page().lines.length);
        // The loader is still unfinished while the library page is up; it only finishes once the
        // game's List screen appears.
        assertTrue(!AALMidlet.loader.finished);
        softKey(SOFT_RIGHT);
        assertEquals("no page 2: the page stays", "Welcome", title());
        softKey(SOFT_LEFT);
        assertEquals("Second page", title());
        int top = page().lines[0].y;
        for (int i = 0; i < 5; i++) {
            softKey(DOWN);
        }
        // Each press scrolls one step further than the last, capped at 4, so five presses move the
        // first line up by 1+2+3+4+4 = 14.
        assertEquals("the long body scrolls, faster with each press", top - (1 + 2 + 3 + 4 + 4), page().lines[0].y);
        // The second page is kept as value 1, so a reopened page starts there.
        assertEquals("the page is kept", 1, storage().loadValue(1));
        assertEquals("the countdown is over", 0, storage().loadValue(2));
        softKey(SOFT_LEFT);
        waitUntil("the game's start screen", new Condition() {
            public boolean holds() {
                return current() instanceof List;
            }
        }, 5000);
        assertTrue(AALMidlet.loader.finished);

        // opened again, it starts on the kept page; its choice 7 opens the base URL and closes it
        final boolean[] closed = new boolean[1];
        Displayable game = current();
        AALMidlet.instance.openPage(AALMidlet.display, game, new Callback() {
            public void onComplete() {
                closed[0] = true;
            }
        });
        waitUntil("the kept page", new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof PageCanvas && "Second page".equals(title());
            }
        }, 5000);
        softKey(SOFT_RIGHT);
        waitUntil("the page to close", new Condition() {
            public boolean holds() {
                return closed[0];
            }
        }, 5000);
        // Closing the page must hand back the exact displayable passed to openPage.
        assertSame(game, current());

        RecordStorage storage = storage();
        // Key 300 is written twice; the later value 9 must replace 7. The value 65535 checks that
        // the full unsigned 16-bit range round-trips.
        storage.saveValue(300, 7);
        storage.saveValue(301, 65535);
        storage.saveValue(300, 9);
        assertEquals(9, storage.loadValue(300));
        assertEquals(65535, storage.loadValue(301));
        assertEquals("absent", -1, storage.loadValue(302));
    }
}
