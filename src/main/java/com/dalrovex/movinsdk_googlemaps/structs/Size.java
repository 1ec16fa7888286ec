/*
 * A width and height held as doubles and changed in place through the setters, so every holder of
 * one shared Size sees each change.
 */
package com.dalrovex.movinsdk_googlemaps.structs;

public class Size {
    private double width;
    private double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
