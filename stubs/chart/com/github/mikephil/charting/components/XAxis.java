/*
 * Small stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting), written from its
 * callers in this app: it keeps the label colour, grid-line switch and position the stand-in
 * LineChart draws the x axis with (labels below the plot).
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
