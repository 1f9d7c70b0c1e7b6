package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one runner for background work: the task runs on a worker thread, one task at a time in the
 * order they were started, and the Runnable it returns is posted to the UI thread.
 */
public class TaskRunner {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final BackgroundTask task;

    public TaskRunner(BackgroundTask task) {
        this.task = task;
    }

    public void run() {
        Handler uiThread = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> uiThread.post(task.run()));
    }
}
