package tasks;

/**
 * Work that TaskRunner runs off the UI thread. run() does the work and returns what must then
 * happen on the UI thread, normally the calling screen's callback. A task catches its own failures
 * and returns the failure callback too, because the screens keep a button disabled until it comes.
 */
public interface BackgroundTask {
    Runnable run();
}
