package com.priribex.commonmobile;

import android.view.View;

/**
 * AppUtils, with its log, under the name its callers use, and the ad container's visibility.
 */
public abstract class MobileUtils extends AppUtils
{
    static void updateVisibility(View view)
    {
        if (view==null)
        {
            return;
        }

        View adContainer = view.findViewById(ViewIds.adContainer);
        boolean hasAccess = BillingManager.hasAccess(view.getContext());
        adContainer.setVisibility(hasAccess?View.GONE:View.VISIBLE);
    }
}
