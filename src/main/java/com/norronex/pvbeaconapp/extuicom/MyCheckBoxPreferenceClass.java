/*
 * A checkbox preference that, after the standard binding, tints its checkbox with the app's
 * primary dark color. It is a drop-in replacement for CheckBoxPreference, and its four
 * constructors pass straight through to the matching superclass constructors.
 */
package com.norronex.pvbeaconapp.extuicom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.norronex.pvbeaconapp.R;

public class MyCheckBoxPreferenceClass extends CheckBoxPreference {
    public MyCheckBoxPreferenceClass(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyCheckBoxPreferenceClass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyCheckBoxPreferenceClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCheckBoxPreferenceClass(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The lookup runs after super.onBindViewHolder so the row's views are already bound. It
        // uses the framework id that CheckBoxPreference layouts give their checkbox.
        final CheckBox checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
        checkBox.getButtonTintList();

        // ColorStateList.valueOf builds a single-color list, so the checked and unchecked states
        // get the same tint.
        checkBox.setButtonTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.primaryDarkColor)));
    }
}
