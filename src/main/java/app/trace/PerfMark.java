/*
 * Static facade that forwards every call to one PerfMarkImpl chosen once when the class loads. The
 * initializer looks up an implementation class by reflection and builds it with noTag as the
 * constructor argument. If the lookup, the cast or the construction fails, it keeps the base
 * PerfMarkImpl and logs the error.
 */
package app.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PerfMark {
    private static PerfMarkImpl impl;

    // Uses the full implementation when it is on the classpath, else the no-op base implementation.
    static {
        Class cls;
        PerfMarkImpl perfMarkImpl = null;
        Level level = Level.WARNING;
        Throwable error;
        try {
            cls = Class.forName("io.perfmark.impl.SecretPerfMarkImpl$PerfMarkImpl");
            error = null;
        } catch (ClassNotFoundException e) {
            // A missing class is the expected case, so it is logged at FINE; other failures keep
            // WARNING.
            level = Level.FINE;
            error = e;
            cls = null;
        } catch (Throwable e) {
            error = e;
            cls = null;
        }
        if (cls != null) {
            try {
                // asSubclass throws if the class is not a PerfMarkImpl subclass, and
                // getConstructor needs a public Tag constructor; either failure is caught and
                // recorded.
                perfMarkImpl = (PerfMarkImpl) cls.asSubclass(PerfMarkImpl.class).getConstructor(Tag.class).newInstance(PerfMarkImpl.noTag);
            } catch (Throwable e) {
                error = e;
            }
        }
        if (perfMarkImpl != null) {
            impl = perfMarkImpl;
        } else {
            impl = new PerfMarkImpl(PerfMarkImpl.noTag);
        }
        if (error != null) {
            Logger.getLogger(PerfMark.class.getName()).log(level, "Error during PerfMark.<clinit>", error);
        }
    }

public static Tag createTag(String taskName) {
    // Passes Long.MIN_VALUE as tagNanos, unlike createTagWithNanos, which takes the value from the
    // caller.
    return impl.createTagWithNanos(taskName, Long.MIN_VALUE);
}

public static Tag createTagWithNanos(String taskName, long tagNanos) {
    return impl.createTagWithNanos(taskName, tagNanos);
}

public static void startTaskWithTag(String taskName, Tag tag) {
    impl.startTaskWithTag(taskName, tag);
}

public static void recordEvent(TraceEvent event) {
    impl.recordEvent(event);
}

public static TraceEvent drainEvents() {
    return impl.drainEvents();
}

public static void startTask(String taskName) {
    impl.startTask(taskName);
}

public static void startTaskWithTagLabel(String taskName, Tag tag) {
    impl.startTaskWithTagLabel(taskName, tag);
}

public static void stopTask(String taskName) {
    impl.stopTask(taskName);
}

public static void stopTaskWithTag(String taskName, Tag tag) {
    impl.stopTaskWithTag(taskName, tag);
}

}
