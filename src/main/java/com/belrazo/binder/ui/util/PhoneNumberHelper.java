/*
 * Formats phone numbers with libphonenumber's INTERNATIONAL style. Empty input and input that does
 * not parse come back unchanged, and getDisplayNumber applies this to a GroupUser's number.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupUser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/** Shows stored (E.164) phone numbers in international form. */
public final class PhoneNumberHelper {
    private PhoneNumberHelper() {
    }

    /** "+15550100001" gives "+1 555-010-0001"; a number that does not parse is returned as it is. */
    public static String formatNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // With a null default region, only numbers starting with "+" parse. A national number
        // without a country code throws and is returned as given.
        try {
            return util.format(util.parse(number, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }

    public static String getDisplayNumber(GroupUser user) {
        // A null user gives null; a user with an empty or null number gets that value back.
        return user == null ? null : formatNumber(user.getPhoneNumber());
    }
}
