/*
 * Supplies a SessionResult through its single method, getSession.
 */
package source;

import result.SessionResult;

public interface SessionSource {
    SessionResult getSession();
}
