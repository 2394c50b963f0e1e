/*
 * Robolectric tests of single pieces outside the full app: the delayed first-run screen and its
 * import progress text, the image loader's placeholder for a logo that cannot load, and
 * SearchController's debounce. Each test builds a bare activity and moves the main looper's clock
 * by exact durations with idle, so timings are checked to the millisecond.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priribex.support_library.XImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreensTest {
    /**
     * This moves the paused main looper's clock forward by the duration and runs everything due by
     * then; Duration.ZERO runs only what is already due.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void theFirstRunScreenOpensAfterTwoSecondsAndShowsImportProgressUpToAHundredPercent() {
        // Until AppMain is the application here, a logger that drops everything.
        AppUtils.log = (AppLogger) Proxy.newProxyInstance(AppLogger.class.getClassLoader(), new Class[]{AppLogger.class}, (proxy, method, args) -> null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment needs a container with the id fragmentContainer in the activity.
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragmentContainer);
        activity.setContentView(container);

        PermissionsLogInFragment.showDelayed(activity.getSupportFragmentManager(), 2000);
        idle(Duration.ofMillis(1999));
        // Nothing is added at 1999 ms, and the screen appears at exactly 2000 ms.
        assertEquals(0, container.getChildCount());
        idle(Duration.ofMillis(1));

        TextView status = activity.findViewById(R.id.status_text);
        // Progress is a fraction under extra "0": 0.456 shows as 46%, rounded, and 1.3 is capped
        // at 100%.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_DATABASE_UPDATE_PROGRESS").putExtra("0", 0.456));
        idle(Duration.ZERO);
        assertEquals("Updating stations - 46%", status.getText().toString());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_DATABASE_UPDATE_PROGRESS").putExtra("0", 1.3));
        idle(Duration.ZERO);
        assertEquals("Updating stations - 100%", status.getText().toString());
    }

    @Test
    public void aChannelLogoShowsTheOfflinePlaceholderWhileItLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XImageView logo = new XImageView(activity, null);

        // The asset URL does not exist. The placeholder must already be set when the next line
        // checks it, since nothing is idled in between.
        ImageLoader.load(activity, "file:///android_asset/no-such-logo.png", logo, true);

        assertEquals(R.drawable.server_offline, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchReportsTheLastEditOfABurstOnceItSettlesAndAnEmptyQueryWhenClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final EditText field = new EditText(activity);
        final List<String> queries = new ArrayList<>();
        SearchController search = new SearchController(field, new SearchController.SearchHost() {
            @Override
            public EditText getSearchView() {
                return field;
            }

            @Override
            public void onSearchChanged(SearchController controller) {
                queries.add(controller.getQuery());
            }
        });

        field.setText("hidden");
        field.setText("");
        // Edits made before toggle opens the search do not count: none of them reach the host,
        // even after 2 s.
        search.toggle();
        idle(Duration.ofSeconds(2));
        field.setText("ja");
        idle(Duration.ofMillis(500));
        field.setText("jazz");
        // "jazz" follows "ja" by 500 ms and resets the wait, so nothing is reported until 1000 ms
        // after the last edit: at 999 ms the list is still empty, and 1 ms later only jazz
        // arrives.
        idle(Duration.ofMillis(999));
        assertEquals(Arrays.asList(), queries);
        idle(Duration.ofMillis(1));
        assertEquals(Arrays.asList("jazz"), queries);

        search.toggle();
        // Closing the search reports an empty query within 500 ms.
        idle(Duration.ofMillis(500));
        assertEquals(Arrays.asList("jazz", ""), queries);
    }
}
