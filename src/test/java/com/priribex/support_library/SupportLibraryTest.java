/*
 * Robolectric tests for the support library views: KeyValueView, XImageView, ColorPicker and
 * ImageTextView. JUnit builds a new instance, and so a new activity, for each test; tests place
 * views in it and call idle to run queued main-looper work, such as layout passes and posted
 * clicks, before checking. Listener calls are recorded as strings and compared in order, and tests
 * with no assertion pass when their calls throw nothing.
 */
package com.priribex.support_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.priribex.commonmobile.LayoutIds;
import com.priribex.commonmobile.R;
import com.priribex.commonmobile.ViewIds;
import com.priribex.commonmobile.controls.ControlsTest;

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
        // The selector comes from the inflated quality dialog layout and is given three values
        // before the listener is set.
        activity.setContentView(LayoutIds.qualityDialog);
        KeyValueView view = activity.findViewById(ViewIds.qualitySelector);
        view.setContextValues(new String[]{"Good", "Better", "Best"});
        view.setListener(new KeyValueView.Listener() {
            @Override
            public void onValueSelected(KeyValueView v, String value) {
                calls.add(value);
            }

            @Override
            public void onProgressChanged(KeyValueView v, int seek, boolean fromUser) {
            }
        });
        // Set without notifying, so Good is not recorded.
        view.setButtonValue("Good", false);

        // The child at index 1 opens a popup menu; its shadow hands over the item click listener,
        // and item 1 is picked as a user would pick Better.
        view.getChildAt(1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));

        // The pick shows Better and reports it; setting Best with notify on reports it too, giving
        // the two entries.
        assertEquals("Better", view.getText());
        view.setButtonValue("Best", true);
        assertEquals(List.of("Better", "Best"), calls);
    }

    @Test
    public void aspectRatioSizesFromTheMeasuredSide() {
        XImageView image = new XImageView(activity, null);
        // True sizes height from width: 320 by 9/16 is 180; false sizes width from height: 90 by
        // 16/9 is 160.
        image.setAspectRatio("16:9", true);
        image.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(180, image.getMeasuredHeight());
        image.setAspectRatio("16:9", false);
        image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        assertEquals(160, image.getMeasuredWidth());

        // Set on a view already laid out, the ratio takes effect at the next layout
        FrameLayout frame = new FrameLayout(activity);
        XImageView shown = new XImageView(activity, null);
        frame.addView(shown, new FrameLayout.LayoutParams(320, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(frame);
        idle();
        shown.setAspectRatio("16:9", true);
        // The first idle laid the view out at wrap-content height; 180 after this idle shows that
        // setting the ratio asks for another layout.
        idle();
        assertEquals(180, shown.getHeight());
    }

    @Test
    public void keyValueControlsSetBeforeAListenerAndAColourSelectorKeepsItsColourWhenDisabled() {
        KeyValueView view = new KeyValueView(activity, null);
        // The colour read before disabling must equal the one read after.
        int colour = view.getSelectedColor();
        view.setEnable(false);
        assertEquals(colour, view.getSelectedColor());

        // Each control is built and set with no listener in place; the seek bar must still hold
        // progress 5.
        view.buildControl(KeyValueView.ControlType.SeekBar, 1f);
        view.setSeekBarProgress(5);
        assertEquals(5, view.getProgress());
        view.buildControl(KeyValueView.ControlType.Switch, 1f);
        view.setChecked(true);
    }

    @Test
    public void colorPickerShowsAgainAndARowOverAnImageBackgroundTakesClicks() {
        ColorPicker picker = new ColorPicker(activity, null);
        View anchor = activity.getWindow().getDecorView();
        // A second show after dismissing the first must work again.
        picker.showPopup(anchor, 0, 0);
        picker.dismissPopup();
        picker.showPopup(anchor, 0, 0);
        picker.dismissPopup();

        final List<String> calls = new ArrayList<>();
        FrameLayout list = new FrameLayout(activity);
        ImageTextView row = new ImageTextView(activity, null);
        // The row carries a drawable background and is the only child of the container the touches
        // are sent to.
        row.setBackground(new GradientDrawable());
        list.addView(row);
        activity.setContentView(list);
        idle();
        row.setOnClickListener(v -> calls.add("click"));
        ControlsTest.touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        ControlsTest.touch(list, MotionEvent.ACTION_UP, 10, 10);
        // The view posts its click when the finger lifts, so the looper must run before the click
        // is recorded.
        idle();
        assertEquals(List.of("click"), calls);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void shapeSizesInDpAreGivenToTheShapesInDp() {
        // At xhdpi 4dp is 8px, yet the field holds 4: the radius is kept in dp.
        XImageView image = new XImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shapeType, "roundRect").addAttribute(R.attr.cornerRadius, "4dp").build());
        assertEquals(Integer.valueOf(4), image.cornerRadius);
    }

    @Test
    public void glideLoadsLeaveAPressedBackgroundAndAClearedImageAsTheyAre() throws InterruptedException {
        // A background resource with a pressed colour must turn into a state list with a current
        // drawable.
        XImageView pressed = new XImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.backgroundFromRes, "@drawable/close").addAttribute(R.attr.pressedStateColor, "#80000000").build());
        XImageView cleared = new XImageView(activity, null);
        cleared.setImageGlide(R.drawable.add);
        // A load of a drawable followed by a null Uri must leave a bitmap drawable with no bitmap.
        cleared.setImageGlide((Uri) null);
        XImageView loaded = new XImageView(activity, null);
        loaded.setImageGlide(R.drawable.add);
        // Glide loads off the main thread and delivers on it, so this waits up to 100 rounds of 50
        // ms, running the looper each time, until the drawable is set.
        for (int i = 0; i < 100 && loaded.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(loaded.getDrawable());

        assertTrue(pressed.getBackground() instanceof StateListDrawable);
        assertNotNull(pressed.getBackground().getCurrent());
        // A cleared view holds an empty bitmap drawable
        assertNull(((BitmapDrawable) cleared.getDrawable()).getBitmap());
    }

    /**
     * Runs every task queued on the main looper at this point.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
