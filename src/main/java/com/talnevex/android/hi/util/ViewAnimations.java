/*
 * Each call loads the platform's fade_in or fade_out animation afresh and starts it on the view at
 * once, replacing any animation already running there.
 */
package com.talnevex.android.hi.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Fades a details view in as it opens and out as it closes; the caller sets its visibility.
 */
public class ViewAnimations {

    public static void expand(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
    }

    public static void collapse(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }
}
