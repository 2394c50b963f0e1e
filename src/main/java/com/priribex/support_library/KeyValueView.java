/*
 * Horizontal row pairing a key label with one value control chosen by ControlType: a colour
 * button, a button that opens a popup menu of strings, a seek bar or a switch. The constructor
 * creates the label, reads the key text, control type and weight, then calls buildControl, which
 * can be called again later to swap the control. Each accessor finds the control through
 * valueViewId and casts it to the class it expects, so it must only be used with the matching
 * control type. User changes reach a single Listener.
 */
package com.priribex.support_library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.support.AppUtils;
import com.priribex.commonmobile.DrawableIds;
import com.priribex.commonmobile.DrawableIds.ValueButton;
import app.support.PopupMenuCallback;
import com.priribex.commonmobile.StyleableIds;

public class KeyValueView extends LinearLayout {
    private TextView keyView;
    public enum ControlType{
        ColorSelector, ContextMenu, SeekBar, Switch;
        /**
         * Linear search by ordinal; an ordinal outside the declared range returns null, and
         * buildControl then adds no control.
         */
        static ControlType fromOrdinal(int ordinal){
            ControlType [] values = values();
            for (int i=0;i<values.length;i++){
                if(values[i].ordinal()==ordinal)
                    return values[i];
            }
            return null;
        }
    }
    private ControlType controlType;
    /**
     * Id of the current value control; a new one is generated on every buildControl, so an id from
     * an earlier build no longer resolves.
     */
    private int valueViewId=0;
    /**
     * Layout weight of the value control against the key label's weight of 1; for example, 2.0
     * gives the control two thirds of the row's width.
     */
    private float weight;
    /**
     * Callback for user changes; only onValueSelected and onProgressChanged must be implemented,
     * and the colour and switch callbacks do nothing by default.
     */
    public static abstract class Listener{
        public void onColorSelected(KeyValueView v, int color){}
        public abstract void onValueSelected(KeyValueView view, String value);
        public abstract void onProgressChanged(KeyValueView view, int seek, boolean fromUser);
        public void onCheckedChanged(KeyValueView view, boolean isChecked){}
    };
    private final String firstTag ="a";
    private final String secondTag ="b";
    /**
     * Choices shown by the ContextMenu popup; they must be set through setContextValues before the
     * button is clicked.
     */
    private String[] contextValues = null;
    private Listener listener;
    /**
     * Set by setEnable; when false, the button click handlers return without opening the picker or
     * the menu.
     */
    private boolean enabled = true;

    public KeyValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        int padding10 = AppUtils.dpToPx(10);

        // Zero width with weight 1 lets the label share the row's width with the value control by
        // weight.
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.gravity = Gravity.CENTER_VERTICAL;

        keyView = new TextView(context);
        keyView.setLayoutParams(params);
        keyView.setText("KEY");
        keyView.setTextColor(Color.WHITE);
        keyView.setPadding(padding10,padding10,padding10,padding10);
        addView(keyView);

        // Read attributes
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.KeyValueView);
        keyView.setText(a.getString(StyleableIds.keyText));
        // Falls back to ColorSelector when the attribute is absent; the stored integer is mapped
        // through the enum's declaration order.
        controlType = ControlType.fromOrdinal(a.getInt(StyleableIds.controlType,ControlType.ColorSelector.ordinal()));
        weight = a.getFloat(StyleableIds.weight,1.0f);
        a.recycle();

        buildControl(controlType,weight);

    }
    /**
     * Requires a Button control (ColorSelector or ContextMenu); the listener is told only when
     * raiseCallback is true, so a value set from code need not be reported back.
     */
    public void setButtonValue(String value, boolean raiseCallback){
        Button btn = findViewById(valueViewId);
        btn.setText(value);
        if(raiseCallback && listener != null) {
            listener.onValueSelected(this, value);
        }
    }
    public void buildControl(ControlType type, float itemWeight){

        // Removes every child except the key label: i steps past the label, and views after it are
        // removed at the same index; for example, [key, control] removes index 1 and stops at one
        // child.
        int i=0;
        while (getChildCount()>1){
            if(getChildAt(i).equals(keyView))
                i++;
            else
                removeViewAt(i);
        }
        valueViewId = View.generateViewId();
        if(type== ControlType.ColorSelector){
            Button b = new Button(getContext());
            b.setId(valueViewId);
            // Width 0 and height -1 (MATCH_PARENT), so the button's width comes from itemWeight.
            LayoutParams lp = new LayoutParams(0,-1,itemWeight);
            b.setLayoutParams(lp);
            b.setBackgroundResource(ValueButton.colorSelectorBackground);
            b.setText("");
            addView(b);

            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(!enabled)
                        return;

                    final Button b = (Button) v;

                    ColorPicker cp = new ColorPicker(getContext(),null);
                    // Preselects the button's current colour, which requires the background to be
                    // a ColorDrawable at click time; that holds once setBackgroundColor has run on
                    // it.
                    cp.setSelectedColor(((ColorDrawable) v.getBackground()).getColor());
                    cp.showPopup(v, 0, 0);
                    cp.setListener(new ColorPicker.Listener() {
                        @Override
                        public void onColorSelected(ColorPicker v, int color) {
                            b.setBackgroundColor(color);

                            // Reports the picked colour; getSelectedColor later reads it back from
                            // the same background.
                            KeyValueView.this.listener.onColorSelected(KeyValueView.this,color);
                        }

                        @Override
                        public void onCancel(ColorPicker v) {
                        }
                    });
                }
            });
        }else if(type== ControlType.ContextMenu){
            Button b = new Button(getContext());
            b.setId(valueViewId);
            LayoutParams lp = new LayoutParams(0,-1,itemWeight);
            b.setLayoutParams(lp);
            b.setBackgroundResource(ValueButton.contextMenuBackground);
            b.setText("");

            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!enabled)
                        return;

                    final Button b = (Button) v;
                    // The menu lists contextValues as they are at click time; the chosen title
                    // becomes the button text, which getText returns.
                    AppUtils.createPopupMenu(getContext(), v, contextValues, new PopupMenuCallback() {
                        @Override
                        public void onItemClick(PopupMenu popup, String title) {
                            b.setText(title);
                            KeyValueView.this.listener.onValueSelected(KeyValueView.this,title);
                        }
                    }).show();
                }
            });
            addView(b);

        }else if(type== ControlType.SeekBar){
            SeekBar sb = new SeekBar(getContext());
            sb.setId(valueViewId);
            LayoutParams lp = new LayoutParams(0,-1,itemWeight);
            sb.setLayoutParams(lp);
            addView(sb);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Forwards the bar's current progress with the fromUser flag, so
                    // setSeekBarProgress calls are reported too, with fromUser false.
                    if(KeyValueView.this.listener != null)
                        KeyValueView.this.listener.onProgressChanged(KeyValueView.this,seekBar.getProgress(),fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }else if(type== ControlType.Switch){
            Switch sw = new Switch(getContext());
            sw.setId(valueViewId);
            // The switch wraps its content and ignores itemWeight.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            sw.setLayoutParams(lp);
            sw.setChecked(false);
            addView(sw);

            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(KeyValueView.this.listener != null)
                        KeyValueView.this.listener.onCheckedChanged(KeyValueView.this,isChecked);
                }
            });
        }
    }

    public int getProgress() {
        SeekBar sb = findViewById(valueViewId);
        return sb.getProgress();
    }
    public int getSelectedColor(){
        Button b = findViewById(valueViewId);
        return ((ColorDrawable) b.getBackground()).getColor();
    }
    public String getText() {
        Button b = findViewById(valueViewId);
        return b.getText().toString();
    }
    public void setChecked(boolean value){
        Switch sw = findViewById(valueViewId);
        sw.setChecked(value);
    }

    /**
     * Stores the flag read by the click handlers, swaps the control's background between enabled
     * and disabled drawables, and for a plain Button sets white text or a fixed disabled text
     * colour.
     */
    public void setEnable(boolean value) {
        this.enabled = value;
        View view = findViewById(valueViewId);

        // A colour selector keeps its background, which holds the selected colour.
        if(controlType != ControlType.ColorSelector)
            view.setBackgroundResource(value? DrawableIds.enabledBackground: DrawableIds.disabledBackground);
        view.setEnabled(value);
        // Exact class comparison: only a plain Button matches, not a subclass such as Switch.
        if(view.getClass().equals(Button.class)) {
            ((Button) view).setTextColor(value ? Color.WHITE : Color.parseColor("#50000000"));
        }
    }

    public void setSeekBarMax(int max) {
        SeekBar seekBar = findViewById(valueViewId);
        seekBar.setMax(max);
    }
    public void setSeekBarProgress(int progress) {
        SeekBar seekBar = findViewById(valueViewId);
        seekBar.setProgress(progress);
    }

    /**
     * The array reference is stored as given and read when the menu opens.
     */
    public void setContextValues(String[] values) {
        contextValues = values;
    }

    public void setKeyText(String keyText) {
        keyView.setText(keyText);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
