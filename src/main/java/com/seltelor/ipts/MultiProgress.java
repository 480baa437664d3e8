/*
 * Flat progress bar. setProgress stores a percentage and invalidates the view; onDraw then fills
 * the measured area with the background color and the left progress/100 share with the progress
 * color.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MultiProgress extends View {


    /**
     * Percent of the width drawn in progressColor; for example, width 200 and progress 35 give a
     * 70-pixel bar.
     */
    private int progress;
    private int progressColor;
    private int backgroundColor;
    private int width;
    private int height;

    public MultiProgress(Context context) {
        this(context, null);
        resetProgress();
    }

    public MultiProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.MultiProgress);
        try {
            progressColor = t.getColor(R.styleable.MultiProgress_progressColor, Color.GREEN);
            // Both colors fall back to green when the attribute is not set in XML.
            backgroundColor = t.getColor(R.styleable.MultiProgress_backgroundColor, Color.GREEN);
        } finally {
            t.recycle();
        }
        resetProgress();
    }

    private synchronized void redraw() {
        invalidate();
    }

    public void resetProgress() {
        progress=0;
    }

    public void setProgress(int progress) {
        this.progress=progress;
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, (int)((float) width*progress/100f), height, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getVisibility() != GONE) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
}
