package support;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay.
 */
public abstract class UiRunner {
    public interface Task {
        void run(Object... params);
    }

    public static void post(int delayMs, final Task task, final Object... params) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> task.run(params), delayMs);
    }
}
