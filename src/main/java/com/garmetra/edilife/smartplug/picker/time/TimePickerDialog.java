/*
 * Wraps the platform TimePickerDialog in a DialogFragment. newInstance stores the listener and the
 * starting time in fields, and onCreateDialog builds the dialog from them.
 */
package com.garmetra.edilife.smartplug.picker.time;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Picks an hour and minute; the listener gets them under the dialog's tag when the user sets them.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(String tag, int h, int m);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hour, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hour = hour;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTag returns the tag given when the dialog was shown, so one listener can tell several
        // pickers apart.
        return new android.app.TimePickerDialog(requireActivity(), (view, h, m) -> listener.onTimeSet(getTag(), h, m), hour, minute, is24HourMode);
    }
}
