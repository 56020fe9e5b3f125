/**
 * Watchdog that dispatches event 5 when a 100 ms sleep took more than 2.5 seconds.
 */
public final class WatchdogThread extends Thread {
    public volatile boolean stopRequested;

    public WatchdogThread() {
        setPriority(Thread.MAX_PRIORITY);
    }

    public final void run() {
        long startTime = System.currentTimeMillis();

        while (!stopRequested) {
            try {
                sleep(100L);
            } catch (Exception e) {
                // Non-fatal
            }

            long now = System.currentTimeMillis();
            // Each pass should take about 100 ms. A gap over 2500 ms means this thread was held
            // up, and event 5 then queues a pause and resume in the running state.
            if (now - startTime > 2500L) {
                AALMidlet.dispatchEvent(5);
            }
            startTime = now;
        }
    }
}
