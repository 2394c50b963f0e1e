package support;

import app.support.TaskContext;

/**
 * Told on a TaskContext's thread when it starts and when it stops.
 */
public interface TaskCallback {
    void onStart(TaskContext task);

    void onStop(TaskContext task);
}
