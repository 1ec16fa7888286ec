/*
 * Holds a map position: floor level, wing name and x and y coordinates. All four are boxed, so any
 * of them may be null. The constructor sets all four at once, and each has its own setter.
 */
package org.dormedex.tateapp.models;

public class MapCoordinates {

    private Integer floorLevel;
    private String wing;
    private Integer xCoordinate;
    private Integer yCoordinate;

    public MapCoordinates(Integer floorLevel, String wing, Integer xCoordinate, Integer yCoordinate) {
        this.floorLevel = floorLevel;
        this.wing = wing;
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
    }

    public Integer getFloorLevel() {
        return floorLevel;
    }

    public void setFloorLevel(Integer floorLevel) {
        this.floorLevel = floorLevel;
    }

    public String getWing() {
        return wing;
    }

    public void setWing(String wing) {
        this.wing = wing;
    }

    public Integer getxCoordinate() {
        return xCoordinate;
    }

    public void setxCoordinate(Integer xCoordinate) {
        this.xCoordinate = xCoordinate;
    }

    public Integer getyCoordinate() {
        return yCoordinate;
    }

    public void setyCoordinate(Integer yCoordinate) {
        this.yCoordinate = yCoordinate;
    }
}
