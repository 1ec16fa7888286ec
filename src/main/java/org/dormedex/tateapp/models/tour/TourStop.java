/*
 * Holds one entry of a tour: its room, stop flag and numbers, type, language, audio, and either an
 * instruction or a point of interest. It also turns its colour string into a colour int. The type
 * string decides which of the two nullable payloads applies.
 */
package org.dormedex.tateapp.models.tour;

import android.graphics.Color;
import android.support.annotation.Nullable;

import java.io.Serializable;

import org.dormedex.tateapp.models.Audio;
import org.dormedex.tateapp.models.art.Room;

public class TourStop implements Serializable {
    private int tourId;
    @Nullable
    private Room room;
    private boolean isStop;
    private int childNumber;
    /**
     * Stays -1 until set, marking an entry with no stop number.
     */
    private int stopNumber = -1;
    private String type;
    private String languageCode;
    @Nullable
    private Instruction instruction;
    @Nullable
    private PointOfInterest pointOfInterest;
    private Audio audio;
    private String backgroundColour;

    public int getTourId() {
        return tourId;
    }
    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    public boolean isStop() {
        return isStop;
    }
    public void setStop(boolean stop) {
        isStop = stop;
    }

    public int getChildNumber() {
        return childNumber;
    }
    public void setChildNumber(int childNumber) {
        this.childNumber = childNumber;
    }

    public int getStopNumber() {
        return stopNumber;
    }
    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getLanguageCode() {
        return languageCode;
    }
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Compares the type literally, so case must match and a null type throws; isPointOfInterest
     * works the same way.
     */
    public boolean isInstruction() {
        return type.equals("instruction");
    }
    public Instruction getInstruction() {
        return instruction;
    }
    public void setInstruction(@Nullable Instruction instruction) {
        this.instruction = instruction;
    }

    public boolean isPointOfInterest() {
        return type.equals("point_of_interest");
    }
    public PointOfInterest getPointOfInterest() {
        return pointOfInterest;
    }
    public void setPointOfInterest(@Nullable PointOfInterest pointOfInterest) {
        this.pointOfInterest = pointOfInterest;
    }

    public Audio getAudio() {
        return audio;
    }
    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Room getRoom() {
        return room;
    }
    public void setRoom(@Nullable Room room) {
        this.room = room;
    }

    public Integer getBackgroundColour() {
        // Returns null when no colour is set. Otherwise Color.parseColor converts strings such as
        // "#RRGGBB" and throws IllegalArgumentException for text it cannot parse.
        return backgroundColour != null ? Color.parseColor(backgroundColour) : null;
    }
}
