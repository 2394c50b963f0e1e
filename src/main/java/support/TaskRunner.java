package support;

/**
 * A thread that runs a BackgroundTask's doInBackground with the given arguments.
 */
public class TaskRunner extends Thread {
    public TaskRunner(final BackgroundTask task, final Object... args) {
        super(() -> task.doInBackground(args));
    }
}
