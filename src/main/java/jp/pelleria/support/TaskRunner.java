package jp.pelleria.support;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the app's tasks off the main-looper handler, in the order they were given.
 */
public final class TaskRunner {

    public enum TaskType {
        Init,
        Delete
    }

    private static final TaskRunner instance = new TaskRunner();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private TaskRunner() {}

    public static TaskRunner getInstance() {
        return instance;
    }

    /**
     * Posts the task; onDone, when given, runs right after it.
     */
    public void run(TaskType type, Runnable task, Runnable onDone) {
        handler.post(() -> {
            task.run();

            if (onDone != null)
                onDone.run();
        });
    }
}
