/*
 * Collapses a list row over one animation: the first half fades the view out, the second half
 * shrinks its layout height to zero, and the last frame hides it. The view is held weakly, so
 * frames after it is collected do nothing.
 */
package com.zalvavik.liveplay.component.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

public class ListItemDeleteAnimation extends Animation {
    private int initialHeight;
    private WeakReference<View> viewWR;

    public ListItemDeleteAnimation(View v, int initialHeight) {
        viewWR = new WeakReference<>(v);
        this.initialHeight = initialHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        View v = viewWR.get();
        if (v == null) {
            return;
        }
        if (interpolatedTime == 1) {
            v.setVisibility(View.GONE);
        } else {
            if (interpolatedTime > 0.5) {
                // For example, with initialHeight 200 at time 0.75 the height becomes 200 -
                // (int)(200 * 0.25 * 2) = 100, and it reaches 0 as time nears 1.
                v.getLayoutParams().height = initialHeight - ((int) (initialHeight * (interpolatedTime - 0.5) * 2));
                v.requestLayout();
            } else {
                ViewHelper.setAlpha(v, 1 - (2 * interpolatedTime));
            }
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
