package com.priribex.support_library;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import com.priribex.commonmobile.LayoutIds;
import com.priribex.commonmobile.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SupportLibraryTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void keyValueMenuShowsThePickedValueAndReportsIt() {
        final List<String> calls = new ArrayList<>();
        activity.setContentView(LayoutIds.qualityDialog);
        KeyValueView view = activity.findViewById(ViewIds.qualitySelector);
        view.setContextValues(new String[]{"Good", "Better", "Best"});
        view.setListener(new KeyValueView.Listener() {
            @Override
            public void onValueSelected(KeyValueView v, String value) {
                calls.add(value);
            }

            @Override
            public void onProgressChanged2(KeyValueView v, int seek, boolean fromUser) {
            }
        });
        view.setButtonValue("Good", false);

        view.getChildAt(1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));

        assertEquals("Better", view.getText());
        view.setButtonValue("Best", true);
        assertEquals(List.of("Better", "Best"), calls);
    }

    @Test
    public void aspectRatioSizesFromTheMeasuredSide() {
        XImageView image = new XImageView(activity, null);
        image.setAspectRatio("16:9", true);
        image.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(180, image.getMeasuredHeight());
        image.setAspectRatio("16:9", false);
        image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        assertEquals(160, image.getMeasuredWidth());
    }
}
