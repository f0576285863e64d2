package com.elbefen.imstarrtc.helper;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class OptAnimationLoader {

    /** Loads an anim resource (a set stays an AnimationSet); null if it can't be loaded. */
    public static Animation loadAnimation(Context context, int id) {
        try {
            return AnimationUtils.loadAnimation(context, id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
