/*
 * Image view that shows a spinning progress drawable in the accent colour over a round background.
 * The drawable is created and started each time the view attaches to a window and stopped on
 * detach.
 */
package com.peltero.facepaysdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.peltero.facepaysdk.R;

public class MProgressBar extends AppCompatImageView {

    private final int CIRCLE_BG_LIGHT = 0xFFFAFAFA;


    private Context mContext;

    static int[] COLORS;

    private MaterialProgressDrawable progressDrawable;

    public MProgressBar(Context context) {
        this(context, null);
    }

    public MProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // COLORS is static, so each new instance overwrites the array that every instance reads in
        // init.
        COLORS = new int[]{mContext.getResources().getColor(R.color.colorAccent)};
    }

    private void init() {
        progressDrawable = new MaterialProgressDrawable(mContext, this);
        progressDrawable.setColorSchemeColors(COLORS);
        progressDrawable.setAlpha(255);
        progressDrawable.setStartEndTrim(0f, 0.8f);
        progressDrawable.setProgressRotation(1f);
        progressDrawable.setBackgroundColor(CIRCLE_BG_LIGHT);
        setImageDrawable(progressDrawable);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_bg));
        progressDrawable.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh drawable is built on every attach, so a re-attached view starts its animation
        // anew.
        init();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressDrawable.isRunning()) {
            progressDrawable.stop();
        }
    }
}
