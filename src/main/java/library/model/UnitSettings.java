package library.model;

import java.io.Serializable;

/**
 * The bill of a finished trip. All values are kept as the server sends them, as text.
 */
public class UnitSettings implements Serializable {

    /** The distance unit. */
    private String unit;
    /** The distance. */
    private String distance;
    /** The time in minutes. */
    private String etaMinutes;
    /** The base price. */
    private String pickup;
    /** The time cost. */
    private String duration;
    /** The distance cost. */
    private String dropoff;
    /** The total. */
    private String average;
    /** Whether the bill is paid. */
    private String width;
    /** The promo bonus. */
    private String cost;
    /** The referral bonus. */
    private String rating;
    /** The price per unit of distance. */
    private String start;
    /** The price per unit of time. */
    private String end;
    /** The additional cost to reach the minimum price. */
    private String note;

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEtaMinutes() {
        return etaMinutes;
    }

    public void setEtaMinutes(String etaMinutes) {
        this.etaMinutes = etaMinutes;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDropoff() {
        return dropoff;
    }

    public void setDropoff(String dropoff) {
        this.dropoff = dropoff;
    }

    public String getAverage() {
        return average;
    }

    public void setAverage(String average) {
        this.average = average;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
