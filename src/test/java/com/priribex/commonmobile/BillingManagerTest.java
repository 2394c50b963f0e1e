/*
 * Tests BillingManager's access rules under Robolectric, with the started service as context: a
 * seven-day trial counted from an account-creation time stored through writeSecureFile, ended when
 * the stored last-opened time lies after now, and access from a subscription placed on
 * BillingClient's test hook. Each test calls startBilling before asking hasAccess, and tearDown
 * stops billing and clears the owned subscriptions so the next test starts with none.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.priribex.internetradio.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * One day in milliseconds, 86,400,000, used to place stored times relative to the current
     * clock.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    private void startBilling() {
        BillingManager.start(Robolectric.setupService(MyFirebaseMessagingService.class));
    }

    @After
    public void tearDown() {
        BillingManager.stop();
        // Passing null removes the subscription list that ownedSubscriptionGivesAccess set.
        BillingClient.setOwnedPurchasesForTest("subs", null);
    }

    private void accountCreated(long time) {
        BillingManager.writeSecureFile(context, Long.toString(time), BillingManager.StoredFile.AccountCreationDate);
    }

    @Test
    public void unpaidUserHasAccessOnlyDuringTheSevenDayTrialFromAccountCreation() {
        startBilling();
        // No account-creation time has been written yet, and the test expects no access.
        assertFalse(BillingManager.hasAccess(context));
        accountCreated(System.currentTimeMillis() - 6 * DAY);
        assertTrue(BillingManager.hasAccess(context));
        // Seven days and one minute ago lies just past the trial, while six days ago above lies
        // inside it.
        accountCreated(System.currentTimeMillis() - 7 * DAY - 60000);
        assertFalse(BillingManager.hasAccess(context));
        // a clock turned back behind the last opening ends the trial
        accountCreated(System.currentTimeMillis() - DAY);
        // A last opening one day in the future means the current clock reads earlier than that
        // opening.
        BillingManager.writeSecureFile(context, Long.toString(System.currentTimeMillis() + DAY), BillingManager.StoredFile.LastOpenedDate);
        assertFalse(BillingManager.hasAccess(context));
    }

    @Test
    public void ownedSubscriptionGivesAccess() throws Exception {
        // The purchase is registered before startBilling so the manager finds it when it starts.
        BillingClient.setOwnedPurchasesForTest("subs", Collections.singletonList(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\"}")));
        startBilling();
        assertTrue(BillingManager.hasAccess(context));
    }
}
