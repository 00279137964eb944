/*
 * A mutable holder for one route. Text and numeric forms of distance and duration are kept side by
 * side and set separately, so nothing keeps them in step. distanceText starts empty, while the
 * other strings start null. The steps list is created once and only exposed through getLegs, so a
 * parser fills it by adding to the returned list.
 */
package library.model;

import java.util.ArrayList;

/**
 * A route from the directions service: distance, duration, end addresses and points, and its steps.
 */
public class Journey {

    /** Empty until a route is parsed. */
    private String distanceText = "";
    /** The distance in metres. */
    private int length;
    private String durationText;
    /** In seconds. */
    private int duration;
    private String startAddress;
    private String endAddress;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    /** The steps of the route. */
    private ArrayList<Leg> legs = new ArrayList<>();

    public String getDistanceText() {
        return distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The start and end addresses and coordinates can be set but not read back through this class.
     */
    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    /**
     * Returns the live list, and there is no setter for it. Steps are added to or removed from
     * this list in place, and an unfilled route gives an empty list, not null.
     */
    public ArrayList<Leg> getLegs() {
        return legs;
    }
}
