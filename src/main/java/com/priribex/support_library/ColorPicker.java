/*
 * Shows a grid of colors read from an array resource, hosts itself in a full-screen transparent
 * PopupWindow, and reports the chosen color or a cancel to a Listener. Grid taps and the adapter's
 * bind step share selectedIndex: a tap stores the cell's position, and binding pads the cell at
 * that index so it stands apart. The Select button needs a selection, and Select and Cancel both
 * end by dismissing the popup. setListener must be called before either button is pressed, as
 * onClick calls the listener without a check.
 */
package com.priribex.support_library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppUtils;
import com.priribex.commonmobile.ArrayIds;
import app.support.Dimensions;
import com.priribex.commonmobile.LayoutIds;
import com.priribex.commonmobile.StringIds;
import com.priribex.commonmobile.ViewIds;

public class ColorPicker extends FrameLayout implements View.OnClickListener {
    public interface Listener {
        void onColorSelected(ColorPicker colorPicker, int color);
        void onCancel(ColorPicker colorPicker);
    }

    private RecyclerView recyclerView;
    private Listener listener;
    /**
     * Column count handed to GridLayoutManager; setGridCount replaces it later.
     */
    private int gridCount = 5;
    private Integer[] colors;
    /**
     * Index into colors of the chosen cell, -1 while nothing is chosen; the Select button refuses
     * to report while it is below zero.
     */
    private int selectedIndex = -1;
    /**
     * Inset in pixels applied on all four sides of the chosen cell, so the cell's white background
     * shows around its smaller color image.
     */
    private int selectedPadding = AppUtils.dpToPx(5);
    private PopupWindow popup = null;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Entries that are not colors become 0; the TypedArray is recycled once all values are
        // copied into the boxed array.
        TypedArray colorsArray = context.getResources().obtainTypedArray(ArrayIds.colors);
        colors = new Integer[colorsArray.length()];
        for (int i = 0; i < colorsArray.length(); i++) {
            colors[i] = colorsArray.getColor(i, 0);
        }
        colorsArray.recycle();

        // Inflating with attach set to true adds the layout to this view, which must happen before
        // the recycler and buttons can be found.
        LayoutInflater.from(context).inflate(LayoutIds.colorPicker, this, true);
        recyclerView = findViewById(ViewIds.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, gridCount));
        recyclerView.setAdapter(new ColorAdapter());

        findViewById(ViewIds.buttonSelect).setOnClickListener(this);
        findViewById(ViewIds.buttonCancel).setOnClickListener(this);
    }

    public void dismissPopup() {
        if (popup == null) {
            return;
        }

        popup.dismiss();
        popup = null;
    }

    /**
     * A width or height of zero or less means 80% of the screen, so a 1080 px wide screen gives
     * (int)(1080 * 0.8) = 864. Any open popup is dismissed first, so only one exists at a time.
     */
    public void showPopup(View relativeTo, int width, int height) {
        dismissPopup();

        Dimensions screenSize = AppUtils.getScreenSize(getContext());

        if (width <= 0) {
            width = (int) (screenSize.width * 0.8);
        }

        if (height <= 0) {
            height = (int) (screenSize.height * 0.8);
        }

        // Centers the picker at the chosen size inside the full-screen wrapper, leaving a margin
        // around it.
        setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A picker shown before still belongs to the earlier wrapper.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        frameLayout.addView(this);

        // Taps on the wrapper around the picker close the popup without calling the listener.
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        // The popup covers the whole screen with a transparent background, so the wrapper's margin
        // is what catches taps outside the picker.
        popup = new PopupWindow(frameLayout, screenSize.width, screenSize.height);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAtLocation(relativeTo, Gravity.CENTER, 0, 0);

        // The picker starts fully transparent before the ALPHA animator runs.
        setAlpha(0);
        AppUtils.createAnimator(this, View.ALPHA, 700, 0, 0, 1).start();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.buttonSelect) {
            // Without a selection a toast is shown and the method returns early, so the popup
            // stays open.
            if (selectedIndex < 0) {
                AppUtils.showShortToastRes(getContext(), StringIds.noColorSelected, Gravity.CENTER);
                return;
            }

            listener.onColorSelected(this, colors[selectedIndex]);
        } else if (v.getId() == ViewIds.buttonCancel) {
            listener.onCancel(this);
        }

        dismissPopup();
    }

    /**
     * Installs a new grid manager with the new column count and rebinds every cell.
     */
    public void setGridCount(int gridCount) {
        this.gridCount = gridCount;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), this.gridCount));
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Rebinds the old cell to clear its padding, looks up the new index, then rebinds the new cell
     * to pad it.
     */
    public void setSelectedColor(int color) {
        recyclerView.getAdapter().notifyItemChanged(selectedIndex);
        selectedIndex = AppUtils.indexOf(colors, color);
        recyclerView.getAdapter().notifyItemChanged(selectedIndex);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    private class ColorAdapter extends RecyclerView.Adapter {

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(new XImageView(parent.getContext(), null));
        }

        /**
         * The position is stored as the view tag for ColorViewHolder.onClick. Layout previews get
         * the drawable directly; at run time it goes through Glide. Padding is reset on every bind
         * because a recycled view may still carry the padding of the cell it showed before.
         */
        public void bindItem(ColorViewHolder holder, int position) {
            XImageView imageView = (XImageView) holder.itemView;
            imageView.setTag(position);
            if (isInEditMode()) {
                imageView.setImageDrawable(new ColorDrawable(colors[position]));
            } else {
                imageView.setImageGlide(new ColorDrawable(colors[position]));
            }

            if (selectedIndex == position) {
                imageView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
            } else {
                imageView.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ColorViewHolder) holder, position);

        }

        @Override
        public int getItemCount() {
            return colors.length;
        }
    }

    private class ColorViewHolder extends RecyclerView.ViewHolder implements OnClickListener{
        ColorViewHolder(View view) {
            super(view);

            // The 100 px height is replaced in XImageView.onMeasure by the 1:1 ratio, so each cell
            // is a square as wide as its column.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            view.setBackgroundColor(Color.WHITE);
            view.setOnClickListener(this);
            ((XImageView) view).setAspectRatio("1:1", true);
        }

        /**
         * The clicked view is padded at once, and only the previous cell is rebound; choosing cell
         * 2 and then cell 4 pads cell 4 directly and rebinds cell 2 with zero padding.
         */
        @Override
        public void onClick(View v) {
            int previousIndex = -1;
            if (selectedIndex >= 0) {
                previousIndex = selectedIndex;
            }
            selectedIndex = (Integer) v.getTag();
            v.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
            if (previousIndex >= 0) {
                recyclerView.getAdapter().notifyItemChanged(previousIndex);
            }
        }
    }

}
