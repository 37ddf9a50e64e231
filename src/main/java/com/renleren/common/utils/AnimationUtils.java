package com.renleren.common.utils;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * View animations on nineoldandroids.
 */
public class AnimationUtils {

    /** An unstarted animator that moves the view's layout height from fromPx to toPx. */
    public static ValueAnimator AnimateViewHeight(final View view, int fromPx, int toPx, long durationMs) {
        ValueAnimator animator = ValueAnimator.ofInt(fromPx, toPx).setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }
}
