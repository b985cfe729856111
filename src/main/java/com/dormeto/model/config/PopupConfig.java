package com.dormeto.model.config;

import android.graphics.Color;

/**
 * The host's look for the popup and the addresses of the rider photo and trip sound.
 */
public class PopupConfig {
    public int backgroundColor = Color.WHITE;
    public int primaryColor = Color.rgb(25, 118, 210);
    public int textColor = Color.BLACK;
    public int buttonTextColor = Color.WHITE;
    /** Base address that the trip's photo name is appended to. */
    public String urlUserPhoto = "";
    /** Address of the trip sound; null or empty plays the bundled whistle. */
    public String sound;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    /**
     * A trip without a photo gives no address.
     */
    public String getUrlUserPhoto(String photo) {
        if (photo == null || photo.isEmpty()) {
            return "";
        }
        return urlUserPhoto + photo;
    }
}
