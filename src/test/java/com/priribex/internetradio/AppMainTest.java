/*
 * Robolectric tests of the app's sign-in through AppUtils.log.executeWithCallback and of a push
 * message handled by MyFirebaseMessagingService. Sign-in results arrive through a DownloadListener
 * that records each call as text in events, and signIn reads the account's creation time back from
 * it.
 */
package com.priribex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.priribex.commonmobile.AppUtils;
import com.priribex.commonmobile.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback is recorded as its text, a space and its number or exception, so events holds
     * the calls in order.
     */
    private final DownloadListener listener = new DownloadListener() {
        @Override public void onProgress(String text, long value) { events.add(text + " " + value); }
        @Override public void onError(String text, Exception ex) { events.add(text + " " + ex); }
    };

    /**
     * Clears events, runs the sign-in, runs the work it queued on the main looper, expects exactly
     * one event beginning with the email, and parses the number after it as the creation time.
     */
    private long signIn(String email) {
        events.clear();
        AppUtils.log.executeWithCallback(email, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith(email + " "));
        return Long.parseLong(events.get(0).substring(email.length() + 1));
    }

    @Test
    public void firstSignInCreatesTheAccountAndLaterOnesKeepItsCreationTime() {
        // Logging is off before any sign-in and on once the first sign-in has returned a time
        // between the clock before and after it; the second sign-in must give back that same time.
        assertFalse(AppUtils.log.isLoggingEnabled());
        long before = System.currentTimeMillis();
        long created = signIn("listener@example.com");
        assertTrue(created >= before && created <= System.currentTimeMillis());
        assertTrue(AppUtils.log.isLoggingEnabled());
        assertEquals(created, signIn("listener@example.com"));
    }

    @Test
    public void aPushMessageWithOnlyDataStillPostsItsNotification() {
        // The message has only a website data entry and no notification part; a notification with
        // a content intent must still be posted under id 3831.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage(Collections.singletonMap("website", "https://example.com/news"), null));
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3831).contentIntent);
    }
}
