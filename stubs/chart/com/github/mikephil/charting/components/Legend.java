/*
 * Small stand-in for MPAndroidChart's Legend (com.github.mikephil.charting), written from its
 * callers in this app: it keeps the form and text colour the stand-in LineChart draws its legend
 * with (a short line in each data set's colour, then the set's label).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {

    public enum LegendForm {
        LINE
    }

    private LegendForm mForm = LegendForm.LINE;
    private int mTextColor = Color.BLACK;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
