package library.model;

import java.io.Serializable;

/**
 * One trip of the user's history; a day header of the history list has only its code set.
 */
public class Booking implements Serializable {

    /** The request id. */
    private int count;
    /** The date. */
    private String code;
    /** The distance unit. */
    private String reference;
    /** The distance, with two decimals. */
    private String airline;
    /** The time. */
    private String origin;
    /** The distance cost. */
    private String departure;
    /** The time cost. */
    private String arrival;
    /** The base price. */
    private String destination;
    /** The total, with two decimals. */
    private String seat;
    /** The currency. */
    private String gate;
    /** The vehicle type. */
    private String nickname;
    /** The driver's first name. */
    private String terminal;
    /** The driver's last name. */
    private String fare;
    /** The driver's phone. */
    private String currency;
    /** The driver's picture URL. */
    private String passenger;
    /** The driver's e-mail. */
    private String status;
    /** The driver's bio. */
    private String email;
    /** The map image URL. */
    private String phone;
    /** The start latitude. */
    private String notes;
    /** The start longitude. */
    private String meal;
    /** The end latitude. */
    private String baggage;
    /** The end longitude. */
    private String insurance;
    /** The pickup address. */
    private String comment;
    /** The destination address. */
    private String extra;
    /** The voucher. */
    private String tag;
    /** Whether the voucher was used; null when the server did not say. */
    private Boolean refundable;

    /**
     * The request id has only a setter; it is 0 until set.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * For a day header this is the only value set; every other getter returns null.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Already formatted text; no arithmetic is done on it here.
     */
    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    public void setArrival(String arrival) {
        this.arrival = arrival;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * The total arrives formatted, with two decimals, as text.
     */
    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getGate() {
        return gate;
    }

    public void setGate(String gate) {
        this.gate = gate;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Holds the map image URL, not a phone number.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setMeal(String meal) {
        this.meal = meal;
    }

    public void setBaggage(String baggage) {
        this.baggage = baggage;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Null until setRefundable is called. The setter takes a primitive, so once set the value can
     * never become null again.
     */
    public Boolean getRefundable() {
        return refundable;
    }

    /**
     * Boxed into the Boolean field, which from then on is never null.
     */
    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }
}
