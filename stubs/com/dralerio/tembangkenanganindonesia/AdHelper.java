/*
 * Both methods have empty bodies, so no ad loads.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: a plain stub that shows no ad and leaves the ad container empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
