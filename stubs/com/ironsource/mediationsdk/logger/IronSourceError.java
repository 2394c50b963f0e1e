// Stand-in for the ironSource ads SDK (not served here): why an ad failed.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private IronSourceError() {
    }
}
