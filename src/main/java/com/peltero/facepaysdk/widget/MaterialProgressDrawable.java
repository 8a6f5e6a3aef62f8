/*
 * Drawable that paints a filled circle with a stroked arc and animates the arc as an indeterminate
 * spinner. start builds one infinitely repeating linear ValueAnimator. On each frame applyFrame
 * sets the trim fractions and rotation; on each repeat the cycle start shifts and the color
 * advances. Trims and rotation are fractions of a turn, which draw converts to degrees. Changes
 * invalidate the parent view, so repainting depends on a non-null parent.
 */
package com.peltero.facepaysdk.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * 圆形背景上一段旋转的弧：弧头先伸长、弧尾再追上，每圈换一种颜色。
 */
public class MaterialProgressDrawable extends Drawable implements Animatable {

    /**
     * The intrinsic size is a 40 dp square with a 3 dp stroke; at density 2 that is 80 px with a 6
     * px stroke.
     */
    private static final int SIZE_DP = 40;
    private static final float STROKE_DP = 3f;
    private static final long DURATION = 1332;
    /**
     * Arc length limits as fractions of a circle: 0.03 is about 10.8 degrees and 0.8 is 288
     * degrees.
     */
    private static final float MIN_ARC = 0.03f;
    private static final float MAX_ARC = 0.8f;

    private final View mParent;
    private final float mDensity;
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final Interpolator mTrimInterpolator = new AccelerateDecelerateInterpolator();

    private int[] mColors = new int[]{0xFF000000};
    private int mColorIndex;
    private float mStartTrim;
    private float mEndTrim;
    private float mRotation;
    private float mCycleStart;
    private int mCycles;
    private ValueAnimator mAnimator;

    public MaterialProgressDrawable(Context context, View parent) {
        mParent = parent;
        mDensity = context.getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(STROKE_DP * mDensity);
        mArcPaint.setColor(mColors[0]);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(0x00000000);
    }

    /**
     * The array must hold at least one color, because colors are picked by index modulo its
     * length. The index restarts at the first color.
     */
    public void setColorSchemeColors(int... colors) {
        mColors = colors;
        mColorIndex = 0;
        applyArcColor();
    }

    public void setBackgroundColor(int color) {
        mCirclePaint.setColor(color);
        invalidateParent();
    }

    /**
     * While the animator runs, the next frame overwrites these values.
     */
    public void setStartEndTrim(float startAngle, float endAngle) {
        mStartTrim = startAngle;
        mEndTrim = endAngle;
        invalidateParent();
    }

    public void setProgressRotation(float rotation) {
        mRotation = rotation;
        invalidateParent();
    }

    @Override
    public void start() {
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(DURATION);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    applyFrame((Float) animation.getAnimatedValue());
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    // 一圈结束：弧尾成为下一圈的起点，换颜色
                    mCycleStart = (mCycleStart + MAX_ARC - MIN_ARC) % 1f;
                    // The next start is where the tail came to rest. For example, from a cycle
                    // start of 0.9 the next start is (0.9 + 0.77) % 1 = 0.67.
                    mCycles++;
                    mColorIndex = (mColorIndex + 1) % mColors.length;
                    applyArcColor();
                }
            });
        }
        // A running spin is left alone. A fresh start resets the cycle count and begins from the
        // current start trim.
        if (!mAnimator.isStarted()) {
            mCycleStart = mStartTrim;
            mCycles = 0;
            mAnimator.start();
        }
    }

    @Override
    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Trims stay where the last frame left them, but rotation snaps back to zero.
        mRotation = 0f;
        invalidateParent();
    }

    @Override
    public boolean isRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    /**
     * At fraction 0.25 the end trim is start + 0.03 + 0.77 × 0.5 = start + 0.415, since the
     * accelerate-decelerate curve is 0.5 at its midpoint. Near 0.5 the arc spans 0.8, and by the
     * end of the cycle the tail has closed it to 0.03.
     */
    private void applyFrame(float fraction) {
        if (fraction < 0.5f) {
            // 弧头伸长
            mStartTrim = mCycleStart;
            mEndTrim = mCycleStart + MIN_ARC + (MAX_ARC - MIN_ARC) * mTrimInterpolator.getInterpolation(fraction * 2f);
        } else {
            // 弧尾追上
            mStartTrim = mCycleStart + (MAX_ARC - MIN_ARC) * mTrimInterpolator.getInterpolation((fraction - 0.5f) * 2f);
            mEndTrim = mCycleStart + MAX_ARC;
        }
        // Rotation adds a quarter turn per cycle and stays continuous across repeats; for example,
        // cycle 2 at fraction 0.5 gives 0.625 of a turn.
        mRotation = (mCycles + fraction) * 0.25f;
        invalidateParent();
    }

    private void applyArcColor() {
        // The alpha is saved and restored because setColor replaces the paint's alpha with the new
        // color's alpha.
        int alpha = mArcPaint.getAlpha();
        mArcPaint.setColor(mColors[mColorIndex]);
        mArcPaint.setAlpha(alpha);
        invalidateParent();
    }

    private void invalidateParent() {
        if (mParent != null) {
            mParent.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, mCirclePaint);

        // The arc sits 1.5 stroke widths inside the circle edge. Bounds too small for that draw
        // only the background.
        float arcRadius = radius - mArcPaint.getStrokeWidth() * 1.5f;
        if (arcRadius <= 0) {
            return;
        }
        mArcBounds.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        int saveCount = canvas.save();
        canvas.rotate(mRotation * 360f, cx, cy);
        // Trim 0 maps to the top of the circle (-90 degrees), and the canvas rotation is added on
        // top.
        float startAngle = mStartTrim * 360f - 90f;
        float sweepAngle = (mEndTrim - mStartTrim) * 360f;
        canvas.drawArc(mArcBounds, startAngle, sweepAngle, false, mArcPaint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter change only the arc; the background circle keeps its own
        // color.
        mArcPaint.setAlpha(alpha);
        invalidateParent();
    }

    @Override
    public int getAlpha() {
        return mArcPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mArcPaint.setColorFilter(colorFilter);
        invalidateParent();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (SIZE_DP * mDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE_DP * mDensity);
    }
}
