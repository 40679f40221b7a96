/*
 * Turns clicks on the frame into onFrameClicked() calls, passing the frame itself so that one
 * listener can tell several frames apart.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** The frame the meeting video renders in; it reports taps to its listener. */
public class MXVideoFrame extends FrameLayout {

    public interface OnEventListener {
        void onFrameClicked(MXVideoFrame view);
    }

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEventListener(final OnEventListener listener) {
        // Replaces any click listener set before, so only the latest listener is told; each call
        // wraps the new one.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFrameClicked(MXVideoFrame.this);
            }
        });
    }
}
