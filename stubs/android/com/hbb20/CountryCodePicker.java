// Small stand-in for CountryCodePicker (com.hbb20:ccp): the served 2.5.1+ is androidx-based and can't be linked beside support 28.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.Locale;

/** A spinner of country calling codes; it starts on the device locale's country, else India (91). */
public class CountryCodePicker extends RelativeLayout {

    /** ISO country, calling code. */
    private static final String[][] COUNTRIES = {
            {"IN", "91"}, {"US", "1"}, {"GB", "44"}, {"AE", "971"}, {"AU", "61"}, {"BD", "880"},
            {"CA", "1"}, {"DE", "49"}, {"FR", "33"}, {"NP", "977"}, {"PK", "92"}, {"SA", "966"},
            {"SG", "65"}, {"LK", "94"},
    };

    private final Spinner spinner;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String[] labels = new String[COUNTRIES.length];
        int selected = 0;
        String country = Locale.getDefault().getCountry();
        for (int i = 0; i < COUNTRIES.length; i++) {
            labels[i] = "+" + COUNTRIES[i][1] + " " + COUNTRIES[i][0];
            if (COUNTRIES[i][0].equals(country) && selected == 0) {
                selected = i;
            }
        }
        spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The selected calling code without "+", e.g. "91". */
    public String getSelectedCountryCode() {
        return COUNTRIES[spinner.getSelectedItemPosition()][1];
    }

    /** The selected calling code with "+", e.g. "+91". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + getSelectedCountryCode();
    }
}
