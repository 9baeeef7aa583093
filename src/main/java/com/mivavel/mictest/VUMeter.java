/*
 * Draws a meter needle over a drawable background, pivoting near the bottom centre of the view.
 * onDraw clamps the angle set through setmCurrentAngle and turns it into the needle's end point.
 * Each draw paints a translucent shadow copy, offset by 2 pixels, before the white needle and
 * pivot circle.
 */
package com.mivavel.mictest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class VUMeter extends View {
    public VUMeter(Context context) {
        super(context);
        init(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context ctx) {
        Drawable d = ctx.getResources().getDrawable(R.drawable.vumeter);
        setBackgroundDrawable(d);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);

        mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadow.setColor(Color.argb(60, 0, 0, 0));

        mPaint.setStrokeWidth(5);
        mCurrentAngle = 0f;
    }

    Paint mShadow;
    Paint mPaint;
    float mCurrentAngle;
    static final long ANIMATION_INTERVAL = 70;
    static final float SURGE_STEP = 0.35f;
    static final float DROPOFF_STEP = 0.18f;
    static final float PIVOT_RADIUS = 5.5f;
    static final float SHADOW_OFFSET = 2f;
    static final float PIVOT_Y_OFFSET = 10f;

    public void setmCurrentAngle(float mCurrentAngle) {
        if (mCurrentAngle < 0) {
            this.mCurrentAngle = 0;
        }
        this.mCurrentAngle = mCurrentAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float mPivotX;
        float mPivotY;
        float mNeedleLength;
        float mind = 0.3926991f;
        float maxd = 2.7488937f;
        // The angle is kept between about 0.39 and 2.75 radians, and the clamped value is stored
        // back, so an out-of-range input is replaced after the first draw.
        if (mind > mCurrentAngle) {
            mCurrentAngle = mind;
        } else {
            mCurrentAngle = Math.max(mind, mCurrentAngle);
        }
        mCurrentAngle = Math.min(maxd, mCurrentAngle);

        float w = getWidth();
        float h = getHeight();
        mPivotX = w / 2f;
        mPivotY = h - PIVOT_RADIUS - PIVOT_Y_OFFSET;
        // For a view 200 pixels tall, the pivot sits at y 184.5 and the needle is 160 long.
        mNeedleLength = h * 4f / 5f;

        // Angle 0 would point left, and larger angles sweep up over the top toward the right. At
        // the lower stop of 0.39, the end lies about 0.92 of the needle length left of the pivot
        // and 0.38 above it.
        float needleEndX = mPivotX - (float) Math.cos(mCurrentAngle) * mNeedleLength;
        float needleEndY = mPivotY - (float) Math.sin(mCurrentAngle) * mNeedleLength;

        canvas.drawLine(needleEndX + SHADOW_OFFSET, needleEndY + SHADOW_OFFSET,
                mPivotX + SHADOW_OFFSET, mPivotY + SHADOW_OFFSET, mShadow);
        canvas.drawCircle(mPivotX + SHADOW_OFFSET, mPivotY + SHADOW_OFFSET, PIVOT_RADIUS, mShadow);

        canvas.drawLine(needleEndX, needleEndY, mPivotX, mPivotY, mPaint);
        canvas.drawCircle(mPivotX, mPivotY, PIVOT_RADIUS, mPaint);
    }
}
