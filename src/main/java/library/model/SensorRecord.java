/*
 * Stores the prices of one vehicle-type category: ids, a label, per-unit distance and time prices,
 * base price, distance and time, unit sizes, separate provider and user base prices, and a
 * commission rate. It only holds the values given to its setters and applies no pricing formula.
 * It is Serializable with no declared serialVersionUID, so Java derives one from the class shape,
 * and changing its fields makes earlier serialized copies unreadable.
 */
package library.model;

import java.io.Serializable;

/**
 * A category of a vehicle type, with its own prices.
 */
public class SensorRecord implements Serializable {

    /** The category id. */
    private int id;
    /**
     * The type and category ids can be set but not read through this class.
     */
    private int typeId;
    private int categoryId;
    /** The name. */
    private String label;
    private double pricePerUnitDistance;
    private double pricePerUnitTime;
    private double basePrice;
    private double baseDistance;
    private double baseTime;
    private double distanceUnit;
    private double timeUnit;
    /**
     * Only the user's base price has a getter; the provider base price and the commission rate are
     * stored without one.
     */
    private double basePriceProvider;
    private double basePriceUser;
    private double commissionRate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public double getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(double pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public double getPricePerUnitTime() {
        return pricePerUnitTime;
    }

    public void setPricePerUnitTime(double pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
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

    public double getBasePriceUser() {
        return basePriceUser;
    }

    public void setBasePriceUser(double basePriceUser) {
        this.basePriceUser = basePriceUser;
    }

    public void setCommissionRate(double commissionRate) {
        this.commissionRate = commissionRate;
    }
}
