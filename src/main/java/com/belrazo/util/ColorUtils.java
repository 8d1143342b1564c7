/*
 * Helpers for color ints that blend channels toward white or black, format colors as hex, and
 * parse color strings with a fallback. The blending methods keep the alpha channel unchanged.
 */
package com.belrazo.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {

    /**
     * Moves each channel toward 255, giving c*(1-f)+255*f: channel 100 with factor 0.5 becomes
     * 177, factor 0 leaves a channel as it is, and factor 1 gives 255.
     */
    public static int lighter(int color, float factor) {
        int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Scales each channel by 1-factor, so 200 with factor 0.25 gives 150; the max with 0 keeps
     * factors above 1 from producing negative channels.
     */
    public static int darker(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int)(r * (1 - factor)), 0),
                Math.max((int)(g * (1 - factor)), 0),
                Math.max((int)(b * (1 - factor)), 0));
    }

    /**
     * Drops alpha and prints six upper-case hex digits, so 0x80FF0000 gives #FF0000.
     */
    public static String int2Hex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Convert a color string to an color int, with the default color as return if failed to convert
     * @param colorString The color string
     * @param defColor The default color
     * @return The color int
     */
    public static int parseColor(String colorString, int defColor) {
        int colorInt = defColor;
        if (!TextUtils.isEmpty(colorString)) {
            try {
                // The short form #abc is expanded to #aabbcc by doubling each digit before
                // parsing.
                if (colorString.startsWith("#") && colorString.length() == 4) {
                    StringBuffer newColorString = new StringBuffer("#");
                    newColorString.append(colorString.substring(1,2));
                    newColorString.append(colorString.substring(1,2));
                    newColorString.append(colorString.substring(2,3));
                    newColorString.append(colorString.substring(2,3));
                    newColorString.append(colorString.substring(3,4));
                    newColorString.append(colorString.substring(3,4));
                    colorInt = Color.parseColor(newColorString.toString());
                } else {
                    colorInt = Color.parseColor(colorString);
                }
            } catch (IllegalArgumentException e) {
                // Any string Color.parseColor rejects is logged, and defColor is returned.
                Log.w("ColorUtils", "", e);
            }
        }
        return colorInt;
    }
}
