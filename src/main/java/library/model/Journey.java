package library.model;

import java.util.ArrayList;

/**
 * A route from the directions service: distance, duration, end addresses and points, and its steps.
 */
public class Journey {

    /** The distance as text; empty until a route is parsed. */
    private String label = "";
    /** The distance in metres. */
    private int length;
    /** The duration as text. */
    private String type;
    /** The duration in seconds. */
    private int count;
    /** The start address. */
    private String name;
    /** The end address. */
    private String summary;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    /** The steps of the route. */
    private ArrayList<Leg> legs = new ArrayList<>();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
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

    public ArrayList<Leg> getLegs() {
        return legs;
    }
}
