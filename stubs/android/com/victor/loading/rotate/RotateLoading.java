/*
 * Stand-in for the RotateLoading library (com.victor:lib), which no registry serves: a loading
 * view, placed from layouts, that shows a turning arc while started and hides when stopped.
 * Only the members that the app calls: the layout constructor, start() and stop().
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private boolean mStarted = false;
    private float mStartAngle = 0;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.GRAY);
    }

    public void start() {
        mStarted = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stop() {
        mStarted = false;
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mStarted) {
            return;
        }
        float inset = mPaint.getStrokeWidth();
        mArcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mArcBounds, mStartAngle, 270, false, mPaint);
        // The next frame draws the arc a little further round.
        mStartAngle = (mStartAngle + 10) % 360;
        postInvalidateOnAnimation();
    }
}
