/*
 * Resolves colours and resource ids from theme attributes and builds themes from styles; colour
 * lookups give 0 when the attribute does not resolve.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Colours and themes that the screens look up in their theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed and value.data is returned as it is; if the attribute does not
        // resolve, the new TypedValue stays empty and the result is 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource that a theme attribute names, or 0 if it names none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so data holds the id that the attribute points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /** The theme's colour for controls that are off, or the active colour if it has none. */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        int color = color(theme, android.R.attr.textColorSecondary);
        // A resolved colour of 0, fully transparent, is also treated as missing and falls back.
        return color != 0 ? color : activeColor;
    }

    private static int color(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given as a resource, such as a colour state list, yields that list's default
        // colour; an inline colour comes straight from data.
        return value.resourceId != 0
                ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor()
                : value.data;
    }
}
