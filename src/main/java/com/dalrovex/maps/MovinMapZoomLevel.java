package com.dalrovex.maps;

/**
 * The tile rows (y) and columns (x) a layer has at one zoom level.
 */
public class MovinMapZoomLevel {

    private int rowMin;
    private int rowMax;
    private int columnMin;
    private int columnMax;

    public MovinMapZoomLevel(int rowMin, int rowMax, int columnMin, int columnMax) {
        this.rowMin = rowMin;
        this.rowMax = rowMax;
        this.columnMin = columnMin;
        this.columnMax = columnMax;
    }

    public int getRowMin() {
        return rowMin;
    }

    public int getRowMax() {
        return rowMax;
    }

    public int getColumnMin() {
        return columnMin;
    }

    public int getColumnMax() {
        return columnMax;
    }
}
