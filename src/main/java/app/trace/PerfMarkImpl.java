package app.trace;

/**
 * The no-op base implementation that PerfMark uses when no full implementation is on the
 * classpath; a full one subclasses it.
 */
public class PerfMarkImpl {
    static final Tag noTag = new Tag();

    public PerfMarkImpl(Tag tag) {
    }

    public Tag createTagWithNanos(String taskName, long tagNanos) {
        return noTag;
    }

    public void startTaskWithTag(String taskName, Tag tag) {
    }

    public void recordEvent(TraceEvent event) {
    }

    public TraceEvent drainEvents() {
        return null;
    }

    public void startTask(String taskName) {
    }

    public void startTaskWithTagLabel(String taskName, Tag tag) {
    }

    public void stopTask(String taskName) {
    }

    public void stopTaskWithTag(String taskName, Tag tag) {
    }
}
