package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;

/**
 * A bitmap with the screen density it was drawn for; the immutable image is scaled down to one
 * density, so that an icon drawn at 3x is not shown three times too large.
 */
public class MutableMovinImage {
    private final Bitmap bitmap;
    private double density = 1;

    private MutableMovinImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MutableMovinImage fromBitmap(Bitmap bitmap) {
        return new MutableMovinImage(bitmap);
    }

    public void setDensity(double density) {
        this.density = density;
    }

    public Bitmap toImmutable() {
        if (density <= 0 || density == 1) {
            return bitmap;
        }
        int width = Math.max(1, (int) Math.round(bitmap.getWidth() / density));
        int height = Math.max(1, (int) Math.round(bitmap.getHeight() / density));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
