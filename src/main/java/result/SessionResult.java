/*
 * An empty marker interface, returned by SessionSource.getSession.
 */
package result;

public interface SessionResult {
}
