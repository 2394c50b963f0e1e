/*
 * Draws a vertical strip of equally weighted text labels, each tagged with a list position. It
 * scrolls an attached RecyclerView to the position of whichever label is under the finger.
 * setPoints supplies parallel label and position lists, and rebuildLabels shows a subset of them
 * sized by labelSlots. onSizeChanged recomputes labelSlots from the view height and follows with a
 * delayed rebuild. While the strip is touched, a full-screen popup shows the current label in
 * large text, and each change of label under the finger scrolls and vibrates once.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.support.AppUtils;
import app.support.Dimensions;

public class FastScrollerView extends LinearLayout {

  private PopupWindow   popupWindow;
  private TextView      popupText;
  /**
   * Number of labels the strip aims to show; it stays 5 until a size pass sets it.
   */
  private int           labelSlots = 5;
  /**
   * Held weakly, and touches do nothing once the RecyclerView is gone or was never set.
   */
  private WeakReference recyclerViewReference = null;
  private ArrayList     labels                = new ArrayList();
  private ArrayList     positions             = new ArrayList();
  private int           labelColor            = Color.BLACK;
  /**
   * Index of the child last scrolled to, so moves within one label do nothing.
   */
  private int lastIndex = -1;

  @SuppressWarnings("all")
  public FastScrollerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setOrientation(VERTICAL);

    // Padding of 30 dp around the popup text.
    int padding = AppUtils.dpToPx(30);

    popupText = new TextView(getContext());
    popupText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    popupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
    popupText.setPadding(padding, padding, padding, padding);
    popupText.setTextColor(Color.WHITE);
    popupText.setBackgroundColor(Color.parseColor("#50000000"));

    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.addView(popupText);

    Dimensions size = AppUtils.getScreenSize(getContext());
    // The popup covers the whole screen, with the text centred in its frame.
    popupWindow = new PopupWindow(size.width, size.height);
    popupWindow.setContentView(frameLayout);
  }

  private void rebuildLabels() {
    removeAllViews();

    // Shows about one label in every 1 + gap. For example, 23 labels with labelSlots 5 give
    // gap 4 and indices 0, 5, 10, 15, 20, plus the final label 22.
    int gap = (int) Math.floor((float) labels.size() / labelSlots);
    // Records whether the loop reached the final index, so the last label is never added twice.
    boolean lastAppended = false;
    // With fewer labels than slots, gap is 0 and every label is shown; with no labels nothing is
    // added.
    for (int i = 0; i < labels.size(); i += 1 + gap) {
      addLabel((String) labels.get(i), (int) positions.get(i));
      lastAppended = (i == labels.size() - 1);
    }
    if (!lastAppended && labels.size() > 0) {
      addLabel((String) labels.get(labels.size() - 1), (int) positions.get(positions.size() - 1));
    }
  }

  private void addLabel(String label, int position) {
    TextView labelView = new TextView(getContext());
    // Height 0 with weight 1 splits the strip's height equally among labels, which the touch math
    // relies on.
    labelView.setLayoutParams(new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0, 1f));
    labelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
    labelView.setText(label);
    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
    // The tag carries the list position read back in onTouchEvent.
    labelView.setTag(position);
    labelView.setTextColor(labelColor);
    addView(labelView);
  }

  private RecyclerView getRecyclerView() {
    return recyclerViewReference == null ? null : (RecyclerView) recyclerViewReference.get();
  }

  /**
   * Existing points are dropped before validation, so an invalid call leaves the strip empty. The
   * given lists are stored as passed, not copied, and never cleared here.
   */
  public void setPoints(ArrayList labels, ArrayList positions) throws Exception {
    this.labels = new ArrayList();
    this.positions = new ArrayList();
    removeAllViews();

    if (labels == null || positions == null) {
      throw new Exception("NULL Points!");
    }
    else if (labels.size() != positions.size()) {
      throw new Exception("Invalid Parameters");
    }

    this.labels = labels;
    this.positions = positions;
    rebuildLabels();
  }

  public void setPopupBackColor(int color) {
    popupText.setBackgroundColor(color);
  }

  public void setPopupTextColor(int color) {
    popupText.setTextColor(color);
  }

  public void setRecyclerView(RecyclerView recyclerView) {
    this.recyclerViewReference = new WeakReference(recyclerView);
  }

  public void setTextColor(int color) {
    // Affects only labels built afterwards; existing views keep their colour until the next
    // rebuild.
    labelColor = color;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Measures one 9 sp letter, matching the label text size, to size the slots.
    Paint mHintTextPaint = new Paint();
    mHintTextPaint.setTextSize(AppUtils.spToPx(9));
    Dimensions textBounds = AppUtils.measureText("A", 0, 1, mHintTextPaint);

    // One label per five text lines of the view's height
    int slots = h / (textBounds.height * 5);

    // Example: height 600 px with 20 px text gives 600 / 100 = 6 slots, while a view shorter than
    // five lines gives 0 and falls back to 5.
    if (slots > 0) {
      labelSlots = slots;
    }
    else {
      labelSlots = 5;
    }

    // The rebuild is posted to run 100 ms later instead of inside the size pass.
    postDelayed(new Runnable() {

      @Override
      public void run() {
        rebuildLabels();
      }
    }, 100);
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {

    // Nothing to scroll to yet
    if (getChildCount() == 0) {
      return true;
    }
    RecyclerView recyclerView = getRecyclerView();
    if (recyclerView == null) {
      return true;
    }

    // Each label gets an equal share of the height, matching the weight-1 layout.
    float childHeight = (float) getHeight() / getChildCount();

    // Resetting lastIndex on ACTION_DOWN makes the first touch always scroll.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      lastIndex = -1;
      popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
    }
    else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
      popupWindow.dismiss();
    }

    float touchY = motionEvent.getY();
    // Clamping keeps drags above or below the strip on the first or last label.
    if (touchY < 0) {
      touchY = 0;
    }
    else if (touchY > getHeight()) {
      touchY = getHeight();
    }

    // Example: height 500 with 5 labels gives 100 px each, so y 250 selects index 2, while y 500
    // gives 5, clamped to 4.
    int index = (int) Math.floor(touchY / childHeight);
    if (index >= getChildCount()) {
      index = getChildCount() - 1;
    }
    // Staying on the same label returns early, so the popup text, scroll and vibration happen once
    // per label change.
    if (lastIndex == index) {
      return true;
    }
    lastIndex = index;
    TextView labelView = (TextView) getChildAt(index);

    popupText.setText(labelView.getText().toString());
    int position = (int) labelView.getTag();
    recyclerView.scrollToPosition(position);
    AppUtils.logFormat("scrollToPosition=%d", position);
    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    // Every touch is consumed, including the early returns above.
    return true;
  }
}
