package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

import support.TaskCallback;

/**
 * A worker thread that runs queued BackgroundTasks one at a time. The callback hears onStart on
 * the thread before the first task, and onStop after cancel ends it.
 */
public class TaskContext {
    private final Thread thread;
    private final TaskCallback callback;
    private final LinkedList<Object[]> queue = new LinkedList<>();
    private boolean paused, cancelled, busy;

    public TaskContext(String name, TaskCallback callback) {
        this.callback = callback;
        this.thread = new Thread(this::loop, name);
    }

    public void start() {
        thread.start();
    }

    /**
     * Queues the task. With onMainThread its onPostExecute and onError run on the main thread,
     * else on this context's thread.
     */
    public synchronized void execute(BackgroundTask task, boolean onMainThread, Object... args) {
        queue.add(new Object[]{task, onMainThread, args});
        notifyAll();
    }

    /**
     * A paused context finishes the running task and starts no other until resume.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized boolean isIdle() {
        return !busy && queue.isEmpty();
    }

    /**
     * Drops the queued tasks and ends the thread after the running one.
     */
    public synchronized void cancel() {
        cancelled = true;
        queue.clear();
        notifyAll();
    }

    private void loop() {
        if (callback != null) callback.onStart(this);
        while (true) {
            Object[] item;
            synchronized (this) {
                busy = false;
                while (!cancelled && (paused || queue.isEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        cancelled = true;
                    }
                }
                if (cancelled) break;
                item = queue.removeFirst();
                busy = true;
            }
            runTask((BackgroundTask) item[0], (Boolean) item[1], (Object[]) item[2]);
        }
        if (callback != null) callback.onStop(this);
    }

    private void runTask(final BackgroundTask task, boolean onMainThread, final Object[] args) {
        Runnable after;
        try {
            final Object result = task.run(this, args);
            after = () -> task.onPostExecute(this, result, args);
        } catch (Exception e) {
            after = () -> task.onError(this, e, args);
        }
        if (onMainThread) new Handler(Looper.getMainLooper()).post(after);
        else after.run();
    }
}
