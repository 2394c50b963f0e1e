// Stand-in for the ironSource ads SDK (not served here): what an ad impression earned.
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    private ImpressionData() {
    }
}
