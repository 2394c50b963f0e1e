/*
 * Exception for application errors that only passes a message to BaseException.
 */
package app.errors;

import base.BaseException;

public class AppException extends BaseException {
    public AppException(String message) {
        super(message);
    }
}
