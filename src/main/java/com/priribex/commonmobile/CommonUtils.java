package com.priribex.commonmobile;

import android.app.Activity;
import android.content.Intent;

/**
 * AppUtils, with its log, under the name its callers use, and the helper that stops the service.
 */
public abstract class CommonUtils extends AppUtils
{
    public static void stopAndFinish(Activity activity)
    {
        Intent intent = new Intent(activity, ServiceMain.class);
        activity.stopService(intent);
        activity.finish();
    }
}
