package com.dormeto.utils;

import android.graphics.Color;

public class Utils {
    /**
     * Mixes the color 40% toward white; alpha is kept.
     */
    public static int lightenColor(int color) {
        return Color.argb(Color.alpha(color),
                mix(Color.red(color), 255, 0.4f),
                mix(Color.green(color), 255, 0.4f),
                mix(Color.blue(color), 255, 0.4f));
    }

    /**
     * Mixes the color 30% toward black; alpha is kept.
     */
    public static int blockedColor(int color) {
        return Color.argb(Color.alpha(color),
                mix(Color.red(color), 0, 0.3f),
                mix(Color.green(color), 0, 0.3f),
                mix(Color.blue(color), 0, 0.3f));
    }

    private static int mix(int channel, int target, float amount) {
        return Math.round(channel + (target - channel) * amount);
    }
}
