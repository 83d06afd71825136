/*
 * A preference category header whose title text is recolored to the app's primary dark color each
 * time the row is bound. Its constructors simply pass through to PreferenceCategory.
 */
package com.norronex.pvbeaconapp.extuicom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.norronex.pvbeaconapp.R;

public class MyPreferenceCategory extends PreferenceCategory {

    public MyPreferenceCategory(Context context) {
        super(context);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * This runs on every bind, so recycled rows are recolored again rather than keeping a stale
     * color.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);

        // The title view may be absent from a custom layout; in that case the row is left with its
        // default styling.
        if (title == null) return;
        title.setTextColor(
                getContext().getColor(R.color.primaryDarkColor)
        );
    }

}
