/*
 * Checks the fast scroller's touch handling against a RecyclerView whose scrollToPosition only
 * records positions. The scroller is laid out at 40 by 300 with labels A, B and C mapped to
 * positions 0, 10 and 20. A touch down and four moves are then dispatched, and the test asserts
 * the exact order of jumps. It also checks that giving the same lists again after they grow adds
 * the new label.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // sizes the labels from real text bounds
public class FastScrollerViewTest {

    @Test
    public void touchingALabelJumpsTheListToItsPosition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> jumps = new ArrayList<>();
        // The anonymous subclass records each requested position in order instead of scrolling, so
        // jumps is the full history the assertion below compares.
        RecyclerView list = new RecyclerView(activity) {
            @Override
            public void scrollToPosition(int position) {
                jumps.add(position);
            }
        };
        FastScrollerView scroller = new FastScrollerView(activity, null);
        activity.setContentView(scroller, new LinearLayout.LayoutParams(40, 300));
        scroller.setRecyclerView(list);
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("A", "B", "C"));
        ArrayList<Integer> positions = new ArrayList<>(Arrays.asList(0, 10, 20));
        scroller.setPoints(labels, positions);
        // Measuring and laying out by hand at the content-view size gives the strip its 300-pixel
        // height before any touch, and each touch y below is placed against that height.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 40, 300);

        long now = SystemClock.uptimeMillis();
        // Trace against the asserted jumps: 250 (down) gives C, so 20; 220 stays on C and adds
        // nothing; 50 gives A, so 0; -40, above the strip, adds nothing; 900, far below, gives C
        // again, so 20.
        for (float y : new float[]{250, 220, 50, -40, 900}) {
            // Only the first y is sent as ACTION_DOWN and every later one as ACTION_MOVE, all with
            // the same event time; x = 20 keeps each touch in the middle of the 40-pixel width.
            scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 250 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 20, y, 0));
        }

        // Moving within a label, or past the strip's first label, does not jump again
        assertEquals(List.of(20, 0, 20), jumps);

        // the caller's own lists, grown and given again, show in full
        labels.add("D");
        positions.add(30);
        // The same list objects are passed again after D and 30 were appended, and the four
        // children afterwards show that all four labels are laid out.
        scroller.setPoints(labels, positions);
        assertEquals(4, scroller.getChildCount());
    }
}
