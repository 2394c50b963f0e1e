// Stand-in for the ironSource ads SDK (not served here): the integration check, with no ad network to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
