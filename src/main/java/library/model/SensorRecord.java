package library.model;

import java.io.Serializable;

/**
 * A category of a vehicle type, with its own prices.
 */
public class SensorRecord implements Serializable {

    /** The category id. */
    private int kind;
    private int typeId;
    private int categoryId;
    /** The name. */
    private String label;
    /** The price per unit of distance. */
    private double longitude;
    /** The price per unit of time. */
    private double latitude;
    /** The base price. */
    private double altitude;
    private double baseDistance;
    private double baseTime;
    private double distanceUnit;
    private double timeUnit;
    private double basePriceProvider;
    /** The base price for the user. */
    private double heading;
    private double commissionRate;

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setBaseDistance(double baseDistance) {
        this.baseDistance = baseDistance;
    }

    public void setBaseTime(double baseTime) {
        this.baseTime = baseTime;
    }

    public void setDistanceUnit(double distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public void setTimeUnit(double timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void setBasePriceProvider(double basePriceProvider) {
        this.basePriceProvider = basePriceProvider;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setCommissionRate(double commissionRate) {
        this.commissionRate = commissionRate;
    }
}
