/*
 * Robolectric tests of the app's screens from AppScreens' start: the offline channel list, the
 * first-run permission and sign-in flow, the country selector, genres, search, sorting and the
 * folders link. Each test opens the app with start or launch, acts through taps, clicks, back and
 * popup choices, and then waits with until for lists to show the expected genre texts, since the
 * lists fill in later. The tests expect One, Two and Three under "de" and Hls under "fr".
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.support.Preferences;

/** The screen jobs from the app's start (AppScreens). */
public class ScreenJobsTest extends AppScreens {

    /** A colour of the row's logo as drawn, a quarter in from its top left (clear of rounding and lettering). */
    private static int logoColour(View row) {
        // The logo view is drawn into a bitmap of its own size, and the pixel a quarter in is
        // sampled, so a 96 by 96 logo is read at (24, 24). The view must already be laid out,
        // because a zero width makes createBitmap throw.
        ImageView logo = row.findViewById(R.id.logo);
        Bitmap drawn = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
        logo.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 4, drawn.getHeight() / 4);
    }

    @Test
    public void offLineTheCountrysChannelsListWithLogosAndFastScrollLabelsUnderTheOfflineDialog() throws Exception {
        // The network is disconnected before start so that the app opens with its no-internet
        // dialog.
        stations.network(NetworkInfo.State.DISCONNECTED);
        start("de");
        until(() -> dialog() != null);
        // The loop after this check presses back until no dialog is left open.
        assertEquals(context.getString(R.string.no_internet_message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        while (dialog() != null) back();
        ViewGroup list = view(R.id.recycler_view);
        until(() -> texts(list, R.id.genre).equals(Arrays.asList("One", "Two", "Three")));
        assertEquals(Arrays.asList("Rock", "Rock", "Jazz"), texts(list, R.id.country));
        // The fast scroller's labels carry no id, hence View.NO_ID; when sorted by rank they are
        // the row numbers.
        assertEquals(Arrays.asList("1", "2", "3"), texts(view(R.id.fast_scroller), View.NO_ID));
        // The colour for a logo that failed to load is sampled from the error drawable at the same
        // quarter point that logoColour uses, so both reads compare like with like. The first
        // row's logo is expected green and the second is expected to fall back to the error image.
        Bitmap error = BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
        int errorColour = error.getPixel(error.getWidth() / 4, error.getHeight() / 4);
        until(() -> logoColour(list.getChildAt(0)) == Color.GREEN && logoColour(list.getChildAt(1)) == errorColour);
    }

    @Test
    public void firstRunAsksThePermissionSignsInThePickedAccountAndReportsTheChannelAssetUnreadable() throws Exception {
        launch();
        // behind the checks, a fresh start goes on with these two (ActivityMain.onCreate)
        LauncherFragment.show(activity.getSupportFragmentManager());
        // The launcher screen must show version 1.0 before the log-in screen is scheduled.
        until(() -> texts(activity.getWindow().getDecorView(), R.id.versionText).equals(Arrays.asList("1.0")));
        PermissionsLogInFragment.showDelayed(activity.getSupportFragmentManager(), 2000);
        // The log-in screen is posted 2000 ms ahead, so the main looper is advanced two seconds to
        // bring it up before its action button is clicked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(R.id.action_button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The only permission asked for is POST_NOTIFICATIONS.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        // The grant is made in the shadow for later permission checks, and the result is delivered
        // to the activity's callback by hand; both steps are needed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The account picker, which was started for a result, is answered with RESULT_OK and an
        // account name extra.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com"));

        until(activity::isFinishing);
        // Once the activity is finishing, the picked name has been saved, billing access holds,
        // and the latest toast reports that the database update failed.
        assertEquals("listener@example.com", Preferences.get(context, CommonApplication.gmailId));
        assertTrue(BillingManager.hasAccess(context));
        assertEquals(context.getString(R.string.databaseUpdateFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCountrySelectorListsTheTablesCountriesAndThePickedOneOpensItsChannels() throws Exception {
        // An empty country makes start open the country selector as a dialog, whose rows are "Name
        // (code)".
        start("");
        assertEquals(Arrays.asList("Germany (de)", "France (fr)"), texts(dialog().getWindow().getDecorView(), R.id.genre));
        tap(text("France (fr)"));
        // The tap saves the code in the country preference, and the main screen then lists only
        // that country's channels.
        assertEquals("fr", Preferences.get(context, CommonApplication.country));
        until(() -> screen() instanceof MainFragment && texts(view(R.id.recycler_view), R.id.genre).equals(Arrays.asList("Hls")));
    }

    @Test
    public void dismissingTheCountrySelectorWithNoCountrySetClosesTheApp() throws Exception {
        start("");
        back();
        // With no country set, back on the selector finishes the activity at once, without any
        // wait.
        assertTrue(activity.isFinishing());
    }

    /** The titles in the list on screen, once they are the expected ones. */
    private void listed(String... titles) throws InterruptedException {
        until(() -> texts(view(R.id.recycler_view), R.id.genre).equals(Arrays.asList(titles)));
    }

    @Test
    public void aTappedGenreListsItsChannelsUntilBack() throws Exception {
        start("de");
        // On the genres tab the rows are genre names, sorted Jazz before Rock.
        tap(text(context.getString(R.string.radioGenres)));
        listed("Jazz", "Rock");
        tap(text("Rock"));
        listed("One", "Two");
        // The header names the genre that was opened.
        assertEquals("Rock", ((TextView) view(R.id.genre_header)).getText().toString());
        back();
        listed("Jazz", "Rock");
    }

    @Test
    public void searchTextFiltersTheChannelsOrGenresAfterAPause() throws Exception {
        start("de");
        click(R.id.searchButton);
        ((EditText) view(R.id.search_text)).setText("t");
        // After typing "t" and running 500 ms, the full list still shows and only later narrows to
        // Two and Three, so the filter waits for a pause in the typing.
        run(500);
        listed("One", "Two", "Three");
        listed("Two", "Three");
        tap(text(context.getString(R.string.radioGenres)));
        click(R.id.searchButton);
        ((EditText) view(R.id.search_text)).setText("az");
        // On the genres tab the same search box matches genre names, so "az" keeps only Jazz.
        listed("Jazz");
    }

    @Test
    public void theSortPopupSortsByTitleOrRankAndSavesIt() throws Exception {
        start("de");
        click(R.id.sortButton);
        choose(context.getString(R.string.sortByTitle));
        // Sorting by title saves "Title", and the list becomes One, Three, Two.
        assertEquals("Title", Preferences.get(context, CommonApplication.channelSorting));
        listed("One", "Three", "Two");
        // The fast-scroll labels become first letters, one per distinct letter, so O and T.
        until(() -> texts(view(R.id.fast_scroller), View.NO_ID).equals(Arrays.asList("O", "T")));
        click(R.id.sortButton);
        choose(context.getString(R.string.sortByRank));
        listed("One", "Two", "Three");
    }

    @Test
    public void theFoldersLinkOffersTheStorePageAndOpensTheCompanionAppOnceInstalled() throws Exception {
        start("de");
        tap(text(context.getString(R.string.folders)));
        click(R.id.linkButton);
        tap(text(context.getString(R.string.installPromptButton)));
        // Without the other app installed, the install button opens its store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.musicplayer3d", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName player = new ComponentName("com.example.musicplayer3d", "com.example.musicplayer3d.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        // Registering the activity with a MAIN and LAUNCHER filter makes the package manager see
        // the app as installed, so the second click starts that component instead.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, launcher);
        click(R.id.linkButton);
        assertEquals(player, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
