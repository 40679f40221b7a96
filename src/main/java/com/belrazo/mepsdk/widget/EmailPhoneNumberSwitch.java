/*
 * Each tap goes through setPhoneNumberSelected, the one place the state changes, so taps and calls
 * from code refresh the text and notify alike.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.mepwl.R;

/** A link that switches the entry between email and phone number; it names the other choice. */
public class EmailPhoneNumberSwitch extends AppCompatTextView {
    public interface OnSelectedListener {
        void onSelected(boolean isPhoneSelected);
    }

    /**
     * Starts false, so the entry begins as email and the link offers the phone number; the
     * listener is not told of this starting state.
     */
    private boolean phoneNumberSelected;
    private OnSelectedListener listener;

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> setPhoneNumberSelected(!phoneNumberSelected));
        updateText();
    }

    public boolean isPhoneNumberSelected() {
        return phoneNumberSelected;
    }

    /** The listener hears each change of the choice. */
    public void setPhoneNumberSelected(boolean selected) {
        // Setting the current value changes nothing and notifies no one, so calls that repeat the
        // state are silent.
        if (selected == phoneNumberSelected) {
            return;
        }
        phoneNumberSelected = selected;
        updateText();
        if (listener != null) {
            listener.onSelected(selected);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private void updateText() {
        setText(phoneNumberSelected ? R.string.Use_email_address_instead : R.string.Use_phone_number_instead);
    }
}
