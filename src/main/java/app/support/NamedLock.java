package app.support;

/**
 * A monitor with a name: await blocks until another thread calls signal. awaitLocked is for a
 * caller that already holds the monitor through synchronized.
 */
public class NamedLock {
    private final String name;

    public NamedLock(String name) {
        this.name = name;
    }

    public synchronized void await(String tag) {
        awaitLocked(tag);
    }

    public void awaitLocked(String tag) {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void signal(String tag) {
        notifyAll();
    }

    @Override
    public String toString() {
        return name;
    }
}
