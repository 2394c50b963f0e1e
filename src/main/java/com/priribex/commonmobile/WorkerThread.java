/*
 * Keeps a growing pool of TaskContext threads named after poolName. dispatch hands the task to the
 * first idle context, or otherwise starts a new one, and returns the context's index. Contexts are
 * never removed, so indices stay stable. setPaused pauses or resumes every context in the pool.
 */
package com.priribex.commonmobile;

import app.support.BackgroundTask;
import app.support.TaskContext;

import java.util.ArrayList;
import java.util.Locale;

public class WorkerThread {
    private ArrayList<TaskContext> contexts;
    private String poolName;

    WorkerThread(String poolName) {
        this.contexts = new ArrayList<>(3);
        this.poolName = poolName;
    }

    int dispatch(BackgroundTask task, boolean waitBefore, Object... taskParams) {
        int index = 0;
        while (index < this.contexts.size()) {
            if (this.contexts.get(index).isIdle()) {
                this.contexts.get(index).execute(task, waitBefore, taskParams);
                return index;
            }
            index++;
        }
        // Example: pool "Audio" with two existing contexts gives the thread name "TP Audio 2",
        // which matches the index returned below.
        String name = String.format(Locale.US, "TP %s %d", this.poolName, this.contexts.size());
        TaskContext playbackTaskContext = new TaskContext(name, null);
        playbackTaskContext.start();
        // A freshly started context always gets false for waitBefore.
        playbackTaskContext.execute(task, false, taskParams);
        this.contexts.add(playbackTaskContext);
        return this.contexts.size() - 1;
    }

    void setPaused(boolean toPause) {
        for (int i = 0; i < this.contexts.size(); i++) {
            if (toPause) {
                this.contexts.get(i).pause();
            } else {
                this.contexts.get(i).resume();
            }
        }
    }
}
