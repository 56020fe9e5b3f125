import com.game.Callback;

/**
 * The xjoys edition's loading step: opens the library page before the game's canvas is shown, and
 * is finished when the page is closed.
 */
public final class LoadingTask implements Callback {
    public volatile boolean finished;
    private final AALMidlet midlet;
    private boolean opened;

    /**
     * view is still null here; the page hands on to the one set by the time step runs.
     */
    public LoadingTask(AALMidlet midlet, Platform view) {
        this.midlet = midlet;
    }

    public void step() {
        if (!opened) {
            opened = true;
            midlet.openPage(AALMidlet.display, AALMidlet.view, this);
            return;
        }
        try {
            Thread.sleep(40L);
        } catch (InterruptedException e) {
            // checked again on the next step
        }
    }

    public void onComplete() {
        finished = true;
    }
}
