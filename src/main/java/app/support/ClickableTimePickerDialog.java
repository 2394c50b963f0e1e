/*
 * Extends TimePickerDialog so that an extra listener also hears each button press; the shorter
 * constructor passes on to the themed one.
 */
package app.support;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A time picker whose buttons are also reported to a click listener, after the picked time has
 * reached the OnTimeSetListener.
 */
public class ClickableTimePickerDialog extends TimePickerDialog {
    private final DialogInterface.OnClickListener buttonListener;

    public ClickableTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                                     boolean is24HourView, DialogInterface.OnClickListener buttonListener) {
        // A theme id of 0 leaves the dialog on its default theme.
        this(context, 0, listener, hourOfDay, minute, is24HourView, buttonListener);
    }

    public ClickableTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hourOfDay,
                                     int minute, boolean is24HourView, DialogInterface.OnClickListener buttonListener) {
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
        this.buttonListener = buttonListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // super runs first so the time listener gets the picked value before buttonListener;
        // buttonListener is called without a null check, so it must be set.
        super.onClick(dialog, which);
        buttonListener.onClick(dialog, which);
    }
}
