package app.trace;

/**
 * One recorded trace event.
 */
public class TraceEvent {
}
