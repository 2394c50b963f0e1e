package com.priribex.commonmobile;

public enum ShuffleMode {

    ON(Drawables.shuffleOn),
    OFF(Drawables.shuffleOff);

    /**
     * Holds a Drawables resource id given per constant.
     */
    int labelResId;

    ShuffleMode(int labelResId) {
        this.labelResId = labelResId;
    }
}
