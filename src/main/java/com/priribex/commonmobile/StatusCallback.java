/*
 * Reports how an operation ended: onDone on success, or onError with a text description of the
 * failure.
 */
package com.priribex.commonmobile;

public interface StatusCallback {
    void onDone();

    void onError(String errorDetails);
}
