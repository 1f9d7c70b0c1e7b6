package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one runner for background work: the task runs on a worker thread, one task at a time in the
 * order they were started, and the Runnable it returns is posted to the UI thread.
 */
public class BevandaSaveTask {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final BackgroundTask task;

    public BevandaSaveTask(BackgroundTask task) {
        this.task = task;
    }

    public void execute() {
        Handler uiThread = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> uiThread.post(task.run()));
    }
}
