/*
 * Both the country code label and the number input feed notifyWatcher: typing calls it from the
 * text watcher, and a country choice calls it through setRegion. Every read parses the input text
 * afresh against region with libphonenumber, and nothing parsed is stored. Country choice goes
 * through CountryPickerDialog, which needs a fragment manager and calls setRegion back on the
 * view.
 */
package com.belrazo.mepsdk.widget.country;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A phone number entry: the country calling code (tap to pick a country) and the number. A number
 * typed with a leading + keeps its own country code.
 */
public class EditPhoneNumberView extends LinearLayout {
    public interface PhoneNumberWatcher {
        /** number: the entry in E.164 form, "" while it is not a number. */
        void onPhoneNumberChanged(String number);
    }

    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final TextView countryCode;
    private final EditText numberInput;
    /**
     * A libphonenumber region code; it supplies the calling code for numbers typed without a
     * leading +.
     */
    private String region;
    private FragmentManager fragmentManager;
    private PhoneNumberWatcher watcher;

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        countryCode = new TextView(context);
        countryCode.setOnClickListener(v -> pickCountry());
        addView(countryCode);
        numberInput = new EditText(context);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyWatcher();
            }
        });
        addView(numberInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        String country = Locale.getDefault().getCountry();
        // Falls back to "US" when the locale's country is empty or not supported. The watcher is
        // not set yet, so this first region reaches nobody, and a watcher hears only later
        // changes.
        setRegion(util.getSupportedRegions().contains(country) ? country : "US");
    }

    private void setRegion(String region) {
        this.region = region;
        // Example: region GB shows "+44".
        countryCode.setText("+" + util.getCountryCodeForRegion(region));
        notifyWatcher();
    }

    private void notifyWatcher() {
        if (watcher != null) {
            String number = getE164Number();
            // A value here does not prove the number is valid: parse accepts some numbers that
            // isValidNumber rejects, so callers check isValidNumber too.
            watcher.onPhoneNumberChanged(number == null ? "" : number);
        }
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            // Example with region US: "2015550123" parses as +1 201 555 0123, while "+44 20 7123
            // 4567" keeps +44 whatever the region.
            return util.parse(numberInput.getText().toString(), region);
        } catch (NumberParseException e) {
            // An empty field, or text that isn't a number, ends here as null.
            return null;
        }
    }

    private String format(PhoneNumberUtil.PhoneNumberFormat format) {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? null : util.format(number, format);
    }

    /** The number as "+12015550123"; null when the entry is not a number. */
    public String getE164Number() {
        return format(PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /** The number as "+1 201-555-0123"; null when the entry is not a number. */
    public String getInternationalNumber() {
        return format(PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public boolean isValidNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && util.isValidNumber(number);
    }

    /** The country list opens in this fragment manager. */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher watcher) {
        this.watcher = watcher;
    }

    private void pickCountry() {
        // Without a fragment manager, taps on the country code do nothing.
        if (fragmentManager == null) {
            return;
        }
        CountryPickerDialog dialog = new CountryPickerDialog();
        // The view is handed over as a plain field. It isn't kept when the fragment is recreated,
        // so a restored dialog's choice is dropped by the null check below.
        dialog.view = this;
        dialog.show(fragmentManager, "country_picker");
    }

    /** The supported countries, by name, with their calling codes. */
    public static class CountryPickerDialog extends DialogFragment {
        EditPhoneNumberView view;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            List<String> regions = new ArrayList<>(util.getSupportedRegions());
            // Sorted by the country's name in the default locale. The item array is built from the
            // same list, so the index picked maps back to its region.
            Collections.sort(regions, (a, b) -> name(a).compareTo(name(b)));
            String[] items = new String[regions.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = name(regions.get(i)) + " +" + util.getCountryCodeForRegion(regions.get(i));
            }
            return new AlertDialog.Builder(getActivity())
                    .setItems(items, (d, which) -> {
                        if (view != null) {
                            view.setRegion(regions.get(which));
                        }
                    })
                    .create();
        }

        private static String name(String region) {
            // A locale with only a country gives that country's display name, for example DE as
            // Germany in an English locale.
            return new Locale("", region).getDisplayCountry();
        }
    }
}
