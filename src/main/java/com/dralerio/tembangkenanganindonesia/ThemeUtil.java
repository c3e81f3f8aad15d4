/*
 * Reads single colour or resource attributes through obtainStyledAttributes, recycling the
 * TypedArray each time. From a text colour it derives the opaque and faded icon colours.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Colours read from the theme, and the icon colours derived from them. */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // The TypedArray comes from a shared pool and must be recycled once its value is read.
        a.recycle();
        return color;
    }

    /** The style a theme attribute points to, 0 if the theme sets none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** android:textColorPrimary of the given theme, 0 if it sets none. */
    public static int getPrimaryTextColor(Context context, int themeRes) {
        // Reads from the given style resource rather than from the context's current theme; a
        // colour state list yields its default colour.
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** Active icons use the text colour fully opaque. */
    public static int getActiveColor(int color) {
        // Forces the alpha byte to 0xFF and keeps the RGB bits: 0x80FFFFFF gives 0xFFFFFFFF.
        return color | 0xFF000000;
    }

    /** Inactive icons use the active colour at half the alpha of the theme's text; without one, the active colour. */
    public static int getInactiveColor(int primaryColor, int activeColor) {
        // A zero primary colour counts as unset, and so does a fully transparent black.
        if (primaryColor == 0) {
            return activeColor;
        }
        // Keeps the active colour's RGB and halves the primary colour's alpha, rounding down:
        // primary alpha 0xCC (204) and active 0xFF212121 give 0x66212121.
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(primaryColor) / 2) << 24);
    }
}
