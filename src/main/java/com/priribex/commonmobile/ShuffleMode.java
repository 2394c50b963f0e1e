/*
 * Lists the two shuffle states, each tied to its icon resource.
 */
package com.priribex.commonmobile;

public enum ShuffleMode {

    ON(Drawables.shuffleOn),
    OFF(Drawables.shuffleOff);

    int iconResId;

    ShuffleMode(int iconResId) {
        this.iconResId = iconResId;
    }
}
