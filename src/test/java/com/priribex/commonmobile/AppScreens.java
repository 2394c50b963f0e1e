package com.priribex.commonmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.priribex.internetradio.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.support.Preferences;

/**
 * The app's screens from its own start, for tests that extend it: AppMain from the manifest,
 * ActivityMain created through its checks, and the code behind them run as the app runs it, with
 * ServiceMain bound through the view model's MediaBrowserCompat. The channels are
 * PlaybackEngineTest's stations on 127.0.0.1, sorted by rank: One and Two (Rock) and Three (Jazz)
 * in "de", Hls (Rock) in "fr"; One's logo is served, Two's is missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackEngineTest.Speaker.class, SessionService.class, SessionService.Controller.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppScreens {
    protected final PlaybackEngineTest stations = new PlaybackEngineTest();
    protected final Application context = RuntimeEnvironment.getApplication();
    protected ActivityMain activity;
    protected ServiceController<ServiceMain> service;

    @Before
    public void setUpStations() throws Exception {
        stations.setUp();
        // A process has one application, a test run one a test: lifecycle's view-model factory and the
        // local broadcasts, kept statically, are to take this test's.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the app's own log, which AppMain.onCreate set and the stations' setUp silenced
        AppUtils.log = (AppLogger) context;
        ServiceMainTest.update("Three", "GenreJsonArray", "[\"Jazz\"]");
        ServiceMainTest.update("Hls", "CountryCode", "fr");
        ServiceMainTest.update("One", "LogoUrl", stations.base + "logos/one.png");
        ServiceMainTest.update("Two", "LogoUrl", stations.base + "logos/two.png");
        stations.server.createContext("/logos/", exchange -> {
            // One's logo is solid green
            Bitmap logo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.GREEN);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            logo.compress(Bitmap.CompressFormat.PNG, 100, png);
            boolean found = exchange.getRequestURI().getPath().endsWith("one.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) png.writeTo(out);
            }
        });
    }

    @After
    public void tearDownStations() {
        if (service != null) service.destroy();
        stations.tearDown();
    }

    /** Settings as after the first run: the channels imported, the account signed in, the country ("" for none). */
    protected void afterFirstRun(String country) {
        Preferences.set(context, CommonApplication.lastUpdatedDbFileName, "export_3.enc");
        Preferences.set(context, CommonApplication.gmailId, "listener@example.com");
        Preferences.set(context, CommonApplication.country, country);
    }

    /**
     * ActivityMain created, started and resumed; its checks run as written (past the expiry date it
     * shows the update-required dialog and returns). ServiceMain is made ready for the binding the
     * system would do.
     */
    protected ActivityMain launch() {
        service = Robolectric.buildService(ServiceMain.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ServiceMain.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /**
     * After the first run (afterFirstRun(country)), launches and goes on from the code behind the
     * checks, MediaActivity.initViewModel, until the main screen (or, for a country not in the
     * table, the country selector) shows.
     */
    protected ActivityMain start(String country) throws Exception {
        afterFirstRun(country);
        launch();
        activity.initViewModel();
        until(() -> screen() instanceof MainFragment || dialog() != null);
        return activity;
    }

    /** The fragment in the activity's container. */
    protected Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The last dialog shown and showing, other than the update-required one, or null. */
    protected static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && !shows(dialog.getWindow().getDecorView(), context().getString(R.string.update_required))) return dialog;
        }
        return null;
    }

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The view with that id in the current screen: in the top dialog, else in the activity the one on screen and on top. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), v -> v.getId() == id, found);
        if (found.isEmpty()) throw new AssertionError("no view " + context.getResources().getResourceEntryName(id));
        return (T) found.get(found.size() - 1);
    }

    /** The view on screen that shows exactly that text, in the current screen. */
    protected View text(String text) {
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()), found);
        if (found.isEmpty()) throw new AssertionError("no text " + text);
        return found.get(found.size() - 1);
    }

    /** The texts of the views with that id on screen under root, in order (such as a list's titles). */
    protected static List<String> texts(View root, int id) {
        List<View> found = new ArrayList<>();
        find(root, v -> v.getId() == id && v instanceof TextView, found);
        List<String> texts = new ArrayList<>();
        for (View v : found) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private static boolean shows(View root, String text) {
        List<View> found = new ArrayList<>();
        find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()), found);
        return !found.isEmpty();
    }

    private static void find(View view, java.util.function.Predicate<View> match, List<View> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), match, found);
    }

    /** Taps the view with that id in the current screen, then lets the app run a little. */
    protected void click(int id) throws InterruptedException {
        tap(view(id));
    }

    /** A finger's tap at the middle of the view, on its window (a row's text: the row), then lets the app run a little. */
    protected void tap(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    /** Picks the item with that title in the popup menu shown last, then lets the app run a little. */
    protected void choose(String title) throws InterruptedException {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (title.equals(String.valueOf(popup.getMenu().getItem(i).getTitle())))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        run(100);
    }

    /** The back key: to the top dialog, else to the activity; then lets the app run a little. */
    protected void back() throws InterruptedException {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
        run(100);
    }

    /** Runs the main looper, and lets the background threads run, for about that real time. */
    protected void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) frame();
    }

    /** Runs the main looper, and lets the background threads run, until the condition holds (30 s at most, for a loaded machine). */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            frame();
        }
    }

    /** 20 ms of the app's time, then the screen drawn as the display would (scrolls and animations go on as drawn). */
    private void frame() throws InterruptedException {
        PlaybackEngineTest.run(20);
        View screen = activity == null ? null : activity.getWindow().getDecorView();
        if (screen != null && screen.getWidth() > 0)
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
