/*
 * Small stand-in for MPAndroidChart's Description (com.github.mikephil.charting), written from its
 * callers in this app, which only switch it off: the stand-in chart draws no description text.
 */
package com.github.mikephil.charting.components;

public class Description {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
