/*
 * Exercises the menu's features end to end from the app's main screen, on top of the helpers
 * AppScreens supplies. The alarm test adds, edits, toggles and deletes wake-up alarms through the
 * menu, then fires one and follows it into the playback service and the wake-up screen. Other
 * tests cover the sleep timer through the media controller, the background-image check boxes
 * stored in Preferences, the share, mail and subscription intents, the refused account activation,
 * the upgrade offer, the ad container's response to a subscription, and the push-message
 * notifications. The private helpers open the menu, scroll items into view, answer time pickers,
 * compare drawn pixels and look up alarms by weekday and time.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;
import com.priribex.internetradio.ActivityMain;
import com.priribex.internetradio.MyFirebaseMessagingService;
import com.priribex.support_library.ImageTextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import app.support.Preferences;

/** The menu's jobs, alarms, ads and push messages from the app's start (AppScreens). */
public class MenuJobsTest extends AppScreens {

    /**
     * Runs after every test and clears the owned subscriptions, so the purchase given in the ad
     * test cannot grant access in the tests that expect hasAccess to be false.
     */
    @After
    public void unpaid() {
        BillingClient.setOwnedPurchasesForTest("subs", null);
    }

    /** Opens the menu from the main screen unless it shows, brings the item into view and taps it. */
    private void menu(int id) throws InterruptedException {
        // The menu button is clicked only when neither the menu fragment nor a dialog is showing;
        // while a dialog is up, the item is touched without opening anything.
        if (!(screen() instanceof FragmentMenu) && dialog() == null) click(R.id.menuButton);
        touch(activity.findViewById(id));
    }

    /** Scrolls the view into sight and taps it. */
    private void touch(View view) throws InterruptedException {
        // Passing true for immediate makes the scrolling parent move at once so the whole view is
        // on screen; the 100 ms run lets layout settle before the tap lands on it.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        run(100);
        tap(view);
    }

    /** Sets the time on the time picker shown and confirms it. */
    private void pick(int hour, int minute) throws InterruptedException {
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        // button1 is the dialog's positive button, so this confirms the picked time.
        click(android.R.id.button1);
    }

    private String subtitle(int id) {
        // Reads the second line of an ImageTextView menu item, which the sleep-timer test uses to
        // see the timer's state.
        return ((ImageTextView) activity.findViewById(id)).subtitleView.getText().toString();
    }

    private Intent started() {
        // Each call takes the next started activity off the shadow's queue, so consecutive calls
        // return successive intents, or null once the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Whether the view as drawn shows the image's colour at its middle (give or take a rounding). */
    private boolean shows(View view, int drawable) {
        // The view must already be laid out with a non-zero width and height, because createBitmap
        // rejects a zero size.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), drawable);
        int a = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2), b = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // Alpha is ignored and the three channel differences are summed, so (100,150,200) against
        // (102,148,203) gives 2+2+3 = 7, which counts as showing the image.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 8;
    }

    /**
     * ActivityMain registers its activation receiver at the end of onCreate, behind its checks
     * (ActivityMain.java:198); today the expiry check returns before it, so the test goes on from
     * that line as it goes on from initViewModel.
     */
    private void behindTheChecks() {
        // Reads the activity's private receiver by reflection and registers it for the action it
        // listens to, so that later activation broadcasts reach the activity.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                ReflectionHelpers.<BroadcastReceiver>getField(activity, "activationReceiver"), new IntentFilter("com.example.internetradio.a"));
    }

    /** The alarm that AlarmManager holds for that weekday and time, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int day, int hour, int minute) {
        // Each scheduled trigger time is compared in the default time zone by weekday, hour and
        // minute only, and the first match is returned; seconds are not checked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            if (at.get(Calendar.DAY_OF_WEEK) == day && at.get(Calendar.HOUR_OF_DAY) == hour && at.get(Calendar.MINUTE) == minute) return alarm;
        }
        return null;
    }

    @Test
    public void wakeUpAlarmsAreAddedEditedToggledAndDeletedUpToThreeAndOneFiresItsStationAndWakeUpScreen() throws Exception {
        // Exact alarms are allowed first, so that scheduling does not depend on the permission
        // check on newer API levels.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        start("de");
        menu(R.id.menuAlarm);
        ViewGroup list = view(R.id.alarmContainer);
        // The rows below are reached by index, so this order matters: row 0 is Two's alarm, row 1
        // is One's and row 2 is Three's.
        for (String station : new String[]{"Two", "One", "Three"}) {
            click(R.id.addAlarm);
            tap(text(station));
            pick(7, 30);
        }
        assertEquals(3, alarms.getScheduledAlarms().size());
        // With three alarms set, a fourth add shows the limit dialog instead of the station list;
        // back dismisses it.
        touch(activity.findViewById(R.id.addAlarm));
        assertEquals(context.getString(R.string.alarmLimitTitle), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        back();
        // Two's alarm: on the weekday two days on (neither today nor tomorrow), which moves it there, then at 06:05; One's toggled off and on; Three's deleted
        int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
        ViewGroup first = (ViewGroup) list.getChildAt(0), top = (ViewGroup) first.getChildAt(0);
        // Child 2 of the row is the weekday strip, indexed here by DAY_OF_WEEK minus one; child 0
        // holds the top line with the time, the toggle and the delete button.
        touch(((ViewGroup) first.getChildAt(2)).getChildAt(day - 1));
        // Still at 07:30, the alarm is now scheduled on the chosen weekday.
        assertNotNull(alarm(day, 7, 30));
        touch(top.getChildAt(0));
        pick(6, 5);
        assertEquals("06:05", ((TextView) top.getChildAt(0)).getText().toString());
        // One's toggle is child 1 of row 1's top line; switching it off removes its scheduled
        // alarm, so the count drops from three to two.
        View toggle = ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getChildAt(1);
        touch(toggle);
        assertEquals(2, alarms.getScheduledAlarms().size());
        touch(toggle);
        // Child 2 of Three's top line is the delete button, and button1 confirms the deletion; the
        // scheduled count stays at two because One was switched back on.
        touch(((ViewGroup) ((ViewGroup) list.getChildAt(2)).getChildAt(0)).getChildAt(2));
        click(android.R.id.button1);
        assertEquals(3, list.getChildCount());
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Two's fires: the service plays Two, the wake-up screen shows its card, and it is set again
        alarms.fireAlarm(alarm(day, 6, 5));
        run(100);
        // Other started services are skipped until the one with the alarm's start action, which is
        // then handed to the service controller.
        Intent start = shadowOf(context).getNextStartedService();
        while (!"MESSAGE_ACTION_START_RADIO_ON_ALARM".equals(start.getAction())) start = shadowOf(context).getNextStartedService();
        service.withIntent(start).startCommand(0, 2);
        MediaControllerCompat controller = MediaActivity.getMediaController(activity);
        until(() -> controller.getMetadata() != null && "Two".equals(String.valueOf(controller.getMetadata().getDescription().getTitle()))
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The wake-up activity is built from the intent the alarm started, and its play/pause
        // control must be on screen.
        Activity wakeUp = Robolectric.buildActivity(ActivityAlarmWakeUp.class, shadowOf(context).getNextStartedActivity()).setup().get();
        assertTrue(wakeUp.findViewById(R.id.playPause).isShown());
        // After firing, an alarm is again scheduled for the same weekday and time.
        assertNotNull(alarm(day, 6, 5));
    }

    @Test
    public void theSleepTimerFromTheMenuIsSetWithItsModeAndCancelledAndAtItsTimePausesAndClosesTheApp() throws Exception {
        start("de");
        tap(text("Two"));
        MediaControllerCompat controller = MediaActivity.getMediaController(activity);
        until(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The timer is set two minutes ahead so that idling two minutes of looper time reaches it.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        menu(R.id.menuSleepTimer);
        pick(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // After the time picker, a second dialog asks for the mode, and button1 accepts it; the
        // subtitle then reads the mode string followed by " at ".
        click(android.R.id.button1);
        assertTrue(subtitle(R.id.menuSleepTimer).startsWith(context.getString(R.string.sleepTimerMode) + " at "));
        // Opening the item while a timer is set and confirming cancels it, so the subtitle
        // switches to the off text.
        menu(R.id.menuSleepTimer);
        click(android.R.id.button1);
        assertEquals(context.getString(R.string.sleepTimerOff), subtitle(R.id.menuSleepTimer));
        // Two minutes of looper time pass with playback still running, which shows that the
        // cancelled timer did not fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        menu(R.id.menuSleepTimer);
        pick(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        click(android.R.id.button1);
        // This time the timer reaches its minute, and until waits for both the paused state and
        // the finishing activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        until(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED && activity.isFinishing());
    }

    @Test
    public void theMenusCheckBoxesChooseTheBackgroundImagesAndTheLastOneStays() throws Exception {
        // The stored selection starts as icon1 and icon2, written as a JSON array of drawable ids.
        Preferences.set(context, CommonApplication.selectedBackImages, new JSONArray().put(R.drawable.icon1).put(R.drawable.icon2).toString());
        start("de");
        click(R.id.menuButton);
        ViewGroup boxes = activity.findViewById(R.id.layoutBackImages);
        // Trace: {icon1, icon2}; box 0 removes icon1 to leave {icon2}; box 1 would empty the set,
        // so icon2 stays checked; box 4 adds icon5 to give {icon2, icon5}.
        for (int box : new int[]{0, 1, 4}) {
            touch(boxes.getChildAt(box));
            run(2100);
        }
        assertTrue(((CheckBox) boxes.getChildAt(1)).isChecked());
        assertEquals(new JSONArray().put(R.drawable.icon2).put(R.drawable.icon5).toString(), Preferences.get(context, CommonApplication.selectedBackImages));
        View back = activity.findViewById(R.id.backImage);
        // The drawn background must eventually match icon5's middle colour.
        until(() -> shows(back, R.drawable.icon5));
    }

    @Test
    public void shareContactFeedbackAndSubscriptionsSendTheirIntents() throws Exception {
        start("de");
        menu(R.id.menuShare);
        // The share item starts a chooser, whose EXTRA_INTENT carries the inner ACTION_SEND intent
        // with the share text.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.shareBody), share.getStringExtra(Intent.EXTRA_TEXT));
        // Contact and feedback both open a chooser over a mailto intent to the same address.
        for (int id : new int[]{R.id.menuContact, R.id.menuFeedback}) {
            menu(id);
            assertEquals("mailto:support@mail.example", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        }
        menu(R.id.menuSubscriptions);
        // Subscriptions opens the store's subscription page directly, with no chooser around it.
        assertEquals("https://play.google.com/store/account/subscriptions", started().getDataString());
    }

    @Test
    public void activationThroughTheMenusAccountIsRefusedAndTheAppStaysLocked() throws Exception {
        start("de");
        menu(R.id.menuAccount);
        // The account item starts a picker for a result; receiveResult answers it as if that
        // account had been chosen.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com"));
        run(100);
        // The refusal appears as this toast, the upgrade item stays visible, and the billing
        // manager still reports no access.
        assertEquals("ErrorCode-1", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.menuUpgrade).isShown());
        assertFalse(BillingManager.hasAccess(context));
    }

    @Test
    public void upgradeFromTheMenuOpensTheOfferWhichFindsNothingToBuy() throws Exception {
        start("de");
        behindTheChecks();
        menu(R.id.menuUpgrade);
        // The upgrade item first shows the discount dialog, and confirming it reports that there
        // is no offer to buy.
        assertEquals(context.getString(R.string.discountMessage), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        click(android.R.id.button1);
        assertEquals("No offer available", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.hasAccess(context));
    }

    @Test
    public void theAdContainerShowsEmptyWhileUnpaidAndHidesOnceBillingFindsASubscription() throws Exception {
        start("de");
        ViewGroup ads = view(R.id.adContainer);
        // While unpaid, the first child of the banner container is present but holds no views.
        assertEquals(0, ((ViewGroup) ((ViewGroup) ads.findViewById(R.id.bannerContainer)).getChildAt(0)).getChildCount());
        // A purchase with purchaseState 1, the billing library's purchased state, is enough for
        // the ad container to become GONE.
        BillingClient.setOwnedPurchasesForTest("subs", Collections.singletonList(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\"}")));
        until(() -> ads.getVisibility() == View.GONE);
    }

    @Test
    public void aPushMessagesNotificationOpensActivityMainWhichOffersTheDiscountOrOpensTheStoreOrWebsite() throws Exception {
        // Each pair is a data key and its value; the loop checks each kind's outcome in turn.
        String[][] messages = {{"discount", "30"}, {"playstore", "com.example.other"}, {"website", "https://example.com/news"}};
        for (String[] message : messages) {
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                    new RemoteMessage(Collections.singletonMap(message[0], message[1]), new RemoteMessage.Notification("news")));
            // The notification is looked up by the id the messaging service posts it under, and
            // its content intent is sent to start the activity.
            Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3831);
            // Cancelling after sending drops that pending intent before the next message posts its
            // own.
            notification.contentIntent.send();
            notification.contentIntent.cancel();
            // Replacing the activity field points dialog and started at the newly opened main
            // screen.
            activity = Robolectric.buildActivity(ActivityMain.class, shadowOf(context).getNextStartedActivity()).setup().get();
            if (message[0].equals("discount")) {
                until(() -> dialog() != null);
                assertEquals(context.getString(R.string.discountMessage), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
            } else {
                // A website message opens its URL as it was given, while a playstore message opens
                // the market details link for the package name.
                assertEquals(message[0].equals("website") ? message[1] : "market://details?id=" + message[1], started().getDataString());
            }
        }
    }
}
