/*
 * Holds a mutable pair of an Android Typeface and a font size, as handed to MovinFontFamily
 * listeners.
 */
package com.dalrovex.maps;

import android.graphics.Typeface;

public class MovinFont {
    private Typeface fontStyle;
    /**
     * MovinFontFamily creates every font it hands out with size 10.
     */
    private double fontSize;

    public MovinFont(Typeface fontStyle, double fontSize) {
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
    }

    public Typeface getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(Typeface fontStyle) {
        this.fontStyle = fontStyle;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }
}
