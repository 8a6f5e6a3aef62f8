/*
 * The view caches its geometry in onSizeChanged: the centre, the radius and a reusable mask path.
 * onDraw then paints only from those cached values. getRound exposes the radius so a caller can
 * tell whether layout has happened.
 */
package com.peltero.libfaceapi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 人脸取景框覆层：圆外半透明遮罩，圆上画一圈描边。
 * 圆心在控件中心，半径为短边的 0.3（与界面送检的 FaceBound 一致：0.8 x 0.375）。
 */
public class FaceDetectRoundView2 extends View {

    /**
     * 半径占短边的比例
     */
    private static final float ROUND_RATIO = 0.8f * 0.375f;

    /**
     * The mask paint fills the area outside the circle, and the circle paint only strokes the
     * ring.
     */
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();

    private float mCenterX;
    private float mCenterY;
    /**
     * 圆半径，布局完成前为 0
     */
    private float mRound;

    public FaceDetectRoundView2(Context context) {
        this(context, null);
    }

    public FaceDetectRoundView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setColor(Color.parseColor("#99000000"));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4dp converted to pixels, so at density 3 it is 12 px.
        mCirclePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mCirclePaint.setColor(Color.parseColor("#15AD67"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        // A 1080x1920 view gets a radius of 1080 x 0.3 = 324 px.
        mRound = Math.min(w, h) * ROUND_RATIO;
        // 整个控件减去圆，得到圆外的遮罩区域
        mMaskPath.reset();
        // With EVEN_ODD, points inside both the rectangle and the circle count as outside, which
        // cuts a transparent hole.
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, w, h, Path.Direction.CW);
        mMaskPath.addCircle(mCenterX, mCenterY, mRound, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius stays 0 until the first size change, so nothing is drawn before layout.
        if (mRound <= 0) {
            return;
        }
        canvas.drawPath(mMaskPath, mMaskPaint);
        // The ring is drawn after the mask so it sits on top. Because a stroke is centred on the
        // radius, half its width lies over the mask.
        canvas.drawCircle(mCenterX, mCenterY, mRound, mCirclePaint);
    }

    /**
     * 圆半径（像素）；尚未布局时为 0，界面据此决定是否开始送帧
     */
    public float getRound() {
        return mRound;
    }
}
