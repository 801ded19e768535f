package com.britevio.f2fpoker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.britevio.f2fpoker2.R;

/**
 * Custom Dialog containing a numberpicker (spinner) widget. It is initialized with lower and upper limits.
 * The user either confirms his selection or cancels.
 * <p/>
 * If the dialog has finished by confirming, a success message is sent back to the listener containing
 * the selected value. On cancel, a cancel message with the value -1 is sent.
 */
public class NumberPickerDialog extends Dialog implements NumberPicker.OnValueChangeListener {

    int errorValue;
    int value = 0;
    boolean done = false;
    NumberPickerDialogResultListener listener;

    public NumberPickerDialog(Context context, int lowerBounds, int upperBounds, NumberPickerDialogResultListener callback) {
        super(context);


        setTitle("NumberPicker");
        listener = callback;
        setContentView(R.layout.number_picker_dialog);
        Button cButton = findViewById(R.id.cancelButton);
        Button sButton = findViewById(R.id.setButton);
        final NumberPicker np = findViewById(R.id.numberPicker1);
        np.setMaxValue(upperBounds);
        np.setMinValue(lowerBounds);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);
        // Seeded with the lower bound because onValueChange fires only on a change, so confirming
        // without scrolling still returns the shown minimum.
        value = lowerBounds;
        cButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel always reports -1, whatever the picker currently shows.
                listener.onNumberPickerDialogResult(DialogResult.CANCEL, -1);
                dismiss();
            }
        });
        sButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing focus commits a value typed into the picker's text field, so
                // onValueChange runs before value is read.
                np.clearFocus();
                listener.onNumberPickerDialogResult(DialogResult.SUCCESS, value);
                dismiss();
            }
        });
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        value = newVal;
    }

    public enum DialogResult {
        SUCCESS, CANCEL
    }

    public interface NumberPickerDialogResultListener {
        void onNumberPickerDialogResult(DialogResult result, int value);
    }
}
