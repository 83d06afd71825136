/*
 * Small stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting), written from its
 * callers in this app: a View that keeps a LineData and draws each data set as a line against the
 * left axis, within that axis's range (its set ends, else the data's) and the visible x window
 * (at most the visible x range wide, its left edge moved by moveViewToX and kept inside the data),
 * with grid lines, axis labels, value labels and a legend. It has no touch gestures.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private static final int GRID_STEPS = 4;

    private LineData mData;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground;
    private float mVisibleXRangeMinimum = 0f;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewX;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    // No touch gestures here, so these switches have nothing to turn on or off.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXRangeMinimum = minXRange;
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Moves the left edge of the visible x window to xValue, as far as the data allows. */
    public void moveViewToX(float xValue) {
        mViewX = xValue;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing and returns, unlike MPAndroidChart, which writes
        // its no-data text in the view.
        if (mData == null) return;
        float density = getResources().getDisplayMetrics().density;
        float textSize = 10 * density;
        mPaint.setTextSize(textSize);
        mContent.set(getPaddingLeft() + 4 * textSize, getPaddingTop() + textSize,
                getWidth() - getPaddingRight() - textSize, getHeight() - getPaddingBottom() - 3 * textSize);

        // Only the left axis sets the y range and gets labels here; the right axis and the
        // description are kept but never drawn, unlike MPAndroidChart, which draws both while they
        // are enabled.
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : mData.getYMin();
        float yMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : mData.getYMax();
        if (yMax <= yMin) yMax = yMin + 1;
        float xWidth = Math.max(mVisibleXRangeMinimum, Math.min(mData.getXMax() - mData.getXMin(), mVisibleXRangeMaximum));
        if (xWidth <= 0) xWidth = 1;
        float xLeft = Math.max(mData.getXMin(), Math.min(mViewX, mData.getXMax() - xWidth));

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        mPaint.setStrokeWidth(1);
        for (int i = 0; i <= GRID_STEPS; i++) {
            float y = mContent.bottom - mContent.height() * i / GRID_STEPS;
            float x = mContent.left + mContent.width() * i / GRID_STEPS;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.LTGRAY);
            if (mAxisLeft.isDrawGridLinesEnabled()) canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            if (mAxisLeft.isEnabled()) {
                mPaint.setColor(mAxisLeft.getTextColor());
                canvas.drawText(String.format("%.1f", yMin + (yMax - yMin) * i / GRID_STEPS), getPaddingLeft(), y, mPaint);
            }
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(String.format("%.0f", xLeft + xWidth * i / GRID_STEPS), x, mContent.bottom + textSize, mPaint);
        }

        float legendX = mContent.left;
        float legendY = mContent.bottom + 2.5f * textSize;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            int count = set.getEntryCount();
            float[] px = new float[count];
            float[] py = new float[count];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                px[i] = mContent.left + (e.getX() - xLeft) / xWidth * mContent.width();
                py[i] = mContent.bottom - (e.getY() - yMin) / (yMax - yMin) * mContent.height();
            }
            mPath.reset();
            float k = set.getCubicIntensity();
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    mPath.moveTo(px[i], py[i]);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    int pp = Math.max(i - 2, 0);
                    int next = Math.min(i + 1, count - 1);
                    mPath.cubicTo(px[i - 1] + k * (px[i] - px[pp]), py[i - 1] + k * (py[i] - py[pp]),
                            px[i] - k * (px[next] - px[i - 1]), py[i] - k * (py[next] - py[i - 1]), px[i], py[i]);
                } else {
                    mPath.lineTo(px[i], py[i]);
                }
            }
            canvas.save();
            canvas.clipRect(mContent);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(mPath, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(mData.getValueTextColor());
                for (int i = 0; i < count; i++) {
                    canvas.drawText(String.format("%.1f", set.getEntryForIndex(i).getY()), px[i], py[i] - textSize / 2, mPaint);
                }
            }
            canvas.restore();

            mPaint.setColor(set.getColor());
            canvas.drawLine(legendX, legendY - textSize / 3, legendX + textSize, legendY - textSize / 3, mPaint);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), legendX + 1.5f * textSize, legendY, mPaint);
            legendX += 2 * textSize + mPaint.measureText(set.getLabel());
        }
    }
}
