/*
 * Small stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting), written from its
 * callers in this app: what XAxis and YAxis share, the label colour and the grid-line switch the
 * stand-in LineChart draws with.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class AxisBase {

    private int mTextColor = Color.BLACK;
    private boolean mDrawGridLines = true;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }
}
