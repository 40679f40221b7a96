/*
 * Six EditText children are built in code. Each input's text watcher, delete-key listener and
 * focus listener all work through the shared inputs array, so focus moves and code reports are
 * driven from onDigitChanged. The clearing flag lets clear empty the row without those side
 * effects. Colour and enabled state are applied to every input at once.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.mepwl.R;

/**
 * A row of one-digit inputs for a verification code. Typing a digit moves to the next input,
 * deleting in an empty one moves back. The error state colours the digits.
 */
public class MXVerifyCodeView extends LinearLayout {
    private static final int DIGITS = 6;

    public interface OnCodeChangeListener {
        /** index: the input that changed; content: the digits entered so far, in order. */
        void onCodeChanged(int index, String content);
    }

    public interface OnChildFocusChangeListener {
        void onFocusChanged(boolean hasFocus);
    }

    private final EditText[] inputs = new EditText[DIGITS];
    private OnCodeChangeListener codeListener;
    private OnChildFocusChangeListener focusListener;
    private boolean errorEnabled;
    /**
     * True only inside clear, where it silences onDigitChanged.
     */
    private boolean clearing;

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < DIGITS; i++) {
            final int index = i;
            EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Each input holds at most one character: a second digit typed into a filled input is
            // dropped, and pasting "123" into an empty one keeps only "1".
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            input.setGravity(Gravity.CENTER);
            input.setEms(1);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onDigitChanged(index);
                }
            });
            input.setOnKeyListener((v, keyCode, event) -> {
                // Acts only on the key-down of delete in an empty input that is not the first. It
                // empties the previous input, moves there and consumes the event. Emptying that
                // input fires its watcher, so the code listener hears the change with the previous
                // index.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && index > 0 && input.length() == 0) {
                    inputs[index - 1].setText(null);
                    inputs[index - 1].requestFocus();
                    return true;
                }
                return false;
            });
            // Every input reports on its own, so a move between inputs gives the listener both a
            // loss and a gain.
            input.setOnFocusChangeListener((v, hasFocus) -> {
                if (focusListener != null) {
                    focusListener.onFocusChanged(hasFocus);
                }
            });
            inputs[i] = input;
            // Width 0 with weight 1 gives the inputs equal widths.
            addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void onDigitChanged(int index) {
        if (clearing) {
            return;
        }
        // Example: a digit in input 2 moves focus to input 3; in input 5, the last one, focus
        // stays. An emptied input moves nothing.
        if (inputs[index].length() > 0 && index + 1 < DIGITS) {
            inputs[index + 1].requestFocus();
        }
        if (codeListener != null) {
            codeListener.onCodeChanged(index, getCode());
        }
    }

    private String getCode() {
        StringBuilder code = new StringBuilder();
        for (EditText input : inputs) {
            // Empty inputs add nothing, so with 1, 2, empty, 4 the code is "124" and positions are
            // lost; only the index passed with it tells which input changed.
            code.append(input.getText());
        }
        return code.toString();
    }

    /** The number of digits of a code. */
    public int getDigitCount() {
        return DIGITS;
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        codeListener = listener;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener listener) {
        focusListener = listener;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        int color = enabled ? getResources().getColor(R.color.warning_red) : Color.BLACK;
        for (EditText input : inputs) {
            input.setTextColor(color);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (EditText input : inputs) {
            input.setEnabled(enabled);
        }
    }

    /** Empties every input, without telling the code listener. */
    public void clear() {
        clearing = true;
        for (EditText input : inputs) {
            input.setText(null);
        }
        // Focus stays where it was; no input moves it while the row is being emptied.
        clearing = false;
    }
}
