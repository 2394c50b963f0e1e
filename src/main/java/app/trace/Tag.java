package app.trace;

/**
 * Identifies a traced task.
 */
public class Tag {
}
