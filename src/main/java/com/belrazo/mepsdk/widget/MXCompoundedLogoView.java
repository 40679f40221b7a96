/*
 * Builds its two children in code, logo then name, in the LinearLayout's default horizontal
 * orientation. showLogo then sets the image, the name's visibility and the gravity of the group.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;

/** The site's logo, optionally with the app's name beside it. */
public class MXCompoundedLogoView extends LinearLayout {
    private final ImageView logo;
    private final TextView name;

    public MXCompoundedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logo = new ImageView(context);
        // Until showLogo runs, the logo has no image and the name already shows app_name.
        addView(logo);
        name = new TextView(context);
        name.setText(R.string.app_name);
        addView(name);
    }

    /** siteLogo shows the site's logo, else the app's; showName adds the app's name. */
    public void showLogo(int gravity, boolean showName, boolean siteLogo) {
        setGravity(gravity);
        logo.setImageResource(siteLogo ? R.drawable.ic_site_logo : R.drawable.ic_m0_belrazo_logo);
        name.setVisibility(showName ? View.VISIBLE : View.GONE);
        // Nothing here hides the view again, so it stays shown after the first call.
        setVisibility(View.VISIBLE);
    }
}
