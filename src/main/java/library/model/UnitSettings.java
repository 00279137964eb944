/*
 * Holds the bill of a finished trip with every amount as the text the server sent, so no parsing
 * or rounding happens here and readers must convert values before any arithmetic. It is
 * Serializable because RouteRecord writes it into its parcel with writeSerializable, so every
 * field must stay serializable, which Strings are. No serialVersionUID is declared, so Java
 * computes one from the class shape.
 */
package library.model;

import java.io.Serializable;

/**
 * The bill of a finished trip. All values are kept as the server sends them, as text.
 */
public class UnitSettings implements Serializable {

    /** The distance unit. */
    private String unit;
    private String distance;
    /** In minutes. */
    private String time;
    /**
     * Base price, time cost, distance cost and total are kept as separate strings, and nothing
     * here checks that the parts add up to the total.
     */
    private String basePrice;
    private String timeCost;
    private String distanceCost;
    private String total;
    /** Whether the bill is paid. */
    private String paid;
    /**
     * The promo and referral bonuses are also text, and this class does not subtract them from the
     * total.
     */
    private String promoBonus;
    private String referralBonus;
    /**
     * The per-unit prices are text, stored as given.
     */
    private String pricePerUnitDistance;
    private String pricePerUnitTime;
    /** The additional cost to reach the minimum price. */
    private String minPriceAdditionalCost;

    /**
     * The unit, like the paid flag, is stored but has no getter.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public String getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(String timeCost) {
        this.timeCost = timeCost;
    }

    public String getDistanceCost() {
        return distanceCost;
    }

    public void setDistanceCost(String distanceCost) {
        this.distanceCost = distanceCost;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getPromoBonus() {
        return promoBonus;
    }

    public void setPromoBonus(String promoBonus) {
        this.promoBonus = promoBonus;
    }

    public String getReferralBonus() {
        return referralBonus;
    }

    public void setReferralBonus(String referralBonus) {
        this.referralBonus = referralBonus;
    }

    public String getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(String pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public String getPricePerUnitTime() {
        return pricePerUnitTime;
    }

    public void setPricePerUnitTime(String pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public String getMinPriceAdditionalCost() {
        return minPriceAdditionalCost;
    }

    public void setMinPriceAdditionalCost(String minPriceAdditionalCost) {
        this.minPriceAdditionalCost = minPriceAdditionalCost;
    }
}
