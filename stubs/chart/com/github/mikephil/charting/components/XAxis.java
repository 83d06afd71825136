/*
 * Small stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting), written from its
 * callers in this app: it keeps the label colour, grid-line switch and position the stand-in
 * LineChart draws the x axis with (labels below the plot).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private int mTextColor = Color.BLACK;
    private boolean mDrawGridLines = true;
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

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

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
