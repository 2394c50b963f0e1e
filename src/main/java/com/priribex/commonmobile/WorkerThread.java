package com.priribex.commonmobile;

import app.support.BackgroundTask;
import app.support.TaskContext;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pool of TaskContext threads that only grows; a context, once created, is never removed.
 */
public class WorkerThread {
    private ArrayList<TaskContext> players;
    private String poolName;

    WorkerThread(String poolName) {
        this.players = new ArrayList<>(3);
        this.poolName = poolName;
    }

    /**
     * Reuses the first idle context; if none is idle, starts a new one named, e.g., "TP music 2"
     * for the third in pool "music". Returns its index.
     */
    int dispatch(BackgroundTask task, boolean waitBefore, Object... taskParams) {
        int index = 0;
        while (index < this.players.size()) {
            if (((TaskContext) this.players.get(index)).isIdle()) {
                ((TaskContext) this.players.get(index)).execute(task, waitBefore, taskParams);
                return index;
            }
            index++;
        }
        String name = String.format(Locale.US, "TP %s %d", new Object[]{this.poolName, Integer.valueOf(this.players.size())});
        TaskContext playbackTaskContext = new TaskContext(name, null);
        playbackTaskContext.start();
        // A newly started context always receives the task with waitBefore false.
        playbackTaskContext.execute(task, false, taskParams);
        this.players.add(playbackTaskContext);
        return this.players.size() - 1;
    }

    void setPaused(boolean toPause) {
        for (int i = 0; i < this.players.size(); i++) {
            if (toPause) {
                ((TaskContext) this.players.get(i)).pause();
            } else {
                ((TaskContext) this.players.get(i)).resume();
            }
        }
    }
}
