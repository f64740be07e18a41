/*
 * Starts animations on a view, either a built-in fade-in or one loaded from an animation resource.
 */
package com.android.dblside.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationUtil {

    public static void start(View view) {
        // Fades from fully transparent to opaque over 500 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        view.startAnimation(alphaAnimation);
    }

    public static void start(Context context, View view, int animationId) {
        Animation animation = AnimationUtils.loadAnimation(context, animationId);
        view.startAnimation(animation);
    }
}
