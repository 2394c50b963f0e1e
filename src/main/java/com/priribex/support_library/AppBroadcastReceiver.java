/*
 * Abstract broadcast receiver base holding a private registration flag, initially false.
 */
package com.priribex.support_library;

import android.content.BroadcastReceiver;

public abstract class AppBroadcastReceiver extends BroadcastReceiver {
    private boolean registered = false;
}
