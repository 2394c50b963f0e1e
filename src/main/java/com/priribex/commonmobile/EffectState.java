/*
 * Pairs an enabled flag with a float level for one effect.
 */
package com.priribex.commonmobile;

public class EffectState {

    EffectState(boolean enabled, float level) {
        this.enabled = enabled;
        this.level = level;
    }

    boolean enabled;
    float level;
}
