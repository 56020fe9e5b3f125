/*
 * Starts the MIDlet and keeps its loop and watchdog threads from AALMidlet's static fields. It
 * then selects the start list's last item and expects both threads to end within five seconds and
 * the display field to be null.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Exit from the start screen ends the loop, the watchdog and the MIDlet.
 */
public class ExitTest extends GameDriver {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        final Thread loop = (Thread) field(AALMidlet.class, "gameThread").get(null);
        final Thread watchdog = (Thread) field(AALMidlet.class, "watchdog").get(null);
        choose(((List) current()).size() - 1);
        waitUntil("the loop and the watchdog to end", new Condition() {
            public boolean holds() {
                return !loop.isAlive() && !watchdog.isAlive();
            }
        }, 5000);
        assertNull(AALMidlet.display);
    }
}
