/*
 * Small stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting), written from its
 * callers in this app: it keeps whether the axis is shown, its label colour, its grid-line switch
 * and the minimum and maximum set on it; an end that was never set follows the data.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }

    private boolean mEnabled = true;
    private boolean mCustomAxisMin, mCustomAxisMax;
    private float mAxisMinimum, mAxisMaximum;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
