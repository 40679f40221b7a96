/*
 * Adds to the support TextInputLayout a settable error colour and a way to disable only the inner
 * text field, so the layout and its hint stay enabled.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

/** A TextInputLayout whose error colour can be set, and whose hint may keep its colour when disabled. */
public class BrandingTextInputLayout extends TextInputLayout {
    private boolean hintDisabledColorEnabled = true;

    public BrandingTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** false: disabling only disables the input, so the hint keeps its enabled colour. */
    public void setHintDisabledColorEnabled(boolean enabled) {
        hintDisabledColorEnabled = enabled;
    }

    public void setCustomErrorColor(int color) {
        // The same colour is used for every state.
        setErrorTextColor(ColorStateList.valueOf(color));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Without an EditText there is no input to disable on its own, so the whole layout is
        // disabled whatever the flag says.
        if (hintDisabledColorEnabled || getEditText() == null) {
            super.setEnabled(enabled);
        } else {
            getEditText().setEnabled(enabled);
        }
    }
}
