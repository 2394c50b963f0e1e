/*
 * Implements SessionSource with getSession always returning null; setTarget only stores the given
 * SessionTarget in a field.
 */
package app.session;

import source.SessionSource;

import target.SessionTarget;

import result.SessionResult;

public class SessionHolder implements SessionSource {
    private SessionTarget target = null;

    @Override
    public SessionResult getSession() {
        return null;
    }

    public void setTarget(SessionTarget sessionTarget) {
        this.target = sessionTarget;
    }

}
