/*
 * Holds its own copy of the rules and the last validated password. getView colours each rule row
 * by matching it against that password, and validate both checks and refreshes the list.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.mepwl.R;

import java.util.ArrayList;
import java.util.List;

/** Lists a domain's password rules; after validate, the rules the password meets are shown as met. */
public class PasswordRuleAdapter extends BaseAdapter {
    private final Context context;
    private final List<PasswordRule> rules = new ArrayList<>();
    /**
     * Starts empty, so rows drawn before any validate are coloured as rule.matches("") decides.
     */
    private String password = "";

    public PasswordRuleAdapter(Context context) {
        this.context = context;
    }

    public void setRules(List<PasswordRule> rules) {
        // Copies the list, so later changes to the caller's list don't show here.
        this.rules.clear();
        this.rules.addAll(rules);
    }

    /** Whether the password meets every rule (each rule's count of its kind of character). */
    public boolean validate(String password) {
        this.password = password;
        // The refresh comes before the checks, so the rows recolour even when the result is false.
        // An empty rule list gives true, and the loop stops at the first unmet rule.
        notifyDataSetChanged();
        for (PasswordRule rule : rules) {
            if (!rule.matches(password)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    @Override
    public PasswordRule getItem(int position) {
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView row when given one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        PasswordRule rule = rules.get(position);
        // Each rule's string gets its count and its special characters as format arguments.
        view.setText(context.getString(textOf(rule.getType()), rule.getCount(), rule.getSpecialCharacters()));
        view.setTextColor(rule.matches(password) ? context.getResources().getColor(R.color.rule_met_green) : Color.GRAY);
        return view;
    }

    private static int textOf(String type) {
        switch (type) {
            case "lowercase":
                return R.string.Password_rule_lowercase;
            case "uppercase":
                return R.string.Password_rule_uppercase;
            case "digit":
                return R.string.Password_rule_digit;
            case "special":
                return R.string.Password_rule_special;
            default:
                // Any type not listed here falls back to the general character rule text.
                return R.string.Password_rule_character;
        }
    }
}
