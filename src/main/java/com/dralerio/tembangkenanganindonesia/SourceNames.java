/*
 * Names the current source: getAppNameResId picks the app name resource whatever the context, and
 * getSourceName resolves a string resource id through the given context.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;

/** The name of the station the user listens to, as shown in "listening to %s". */
public final class SourceNames {

    private SourceNames() {
    }

    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getSourceName(Context context, int resId) {
        // An id with no string resource makes getString throw Resources.NotFoundException.
        return context.getString(resId);
    }
}
