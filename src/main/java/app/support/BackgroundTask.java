package app.support;

/**
 * Work that a TaskContext runs on its thread with the arguments it was queued with. A thrown
 * exception goes to onError; otherwise the result goes to onPostExecute.
 */
public abstract class BackgroundTask {
    public abstract Object run(TaskContext context, Object... args);

    public void onPostExecute(TaskContext context, Object result, Object... args) {
    }

    public void onError(TaskContext context, Exception error, Object... args) {
    }
}
