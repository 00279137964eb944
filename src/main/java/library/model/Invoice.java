/*
 * A mutable holder for one int and nineteen strings, filled field by field through setters and
 * read back through getters. No method validates, converts or cross-checks any value, so the
 * object holds whatever the caller last set. Every getter simply returns its field, and reference
 * and memo have setters only. The class has no constructor of its own, so each value keeps its
 * Java default (0 or null) until something sets it.
 */
package library.model;

/**
 * The signed-in user's profile, as the server sends it and the local user store keeps it.
 */
public class Invoice {

    /** The user id. */
    private int count;
    /** The first name. */
    private String issued;
    /** The last name. */
    private String due;
    /** The e-mail. */
    private String country;
    /** The phone. */
    private String total;
    /** The picture URL. */
    private String currency;
    /** The bio. */
    private String tax;
    /** The document number. */
    private String paymentMethod;
    /** The gender. */
    private String number;
    /** The postal code. */
    private String discount;
    /** The street address. */
    private String subtotal;
    /** The neighbourhood. */
    private String shipping;
    /** The address number. */
    private String notes;
    /** The address complement. */
    private String customer;
    /** The state. */
    private String address;
    /** The city. */
    private String city;
    /** The country. */
    private String postal;
    /** The birth date. */
    private String status;
    /** The referral code. */
    private String reference;
    /** The request share setting. */
    private String memo;

    /**
     * Returns 0 until setCount is called, because the int field has no initializer, so an unset
     * count and a stored 0 cannot be told apart here.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Like every String getter in this class, this returns null until its setter has run, since no
     * String field has an initial value.
     */
    public String getIssued() {
        return issued;
    }

    /**
     * Setters store the reference as given, without trimming or checks, so null and empty strings
     * are kept unchanged and a later call simply replaces the earlier value.
     */
    public void setIssued(String issued) {
        this.issued = issued;
    }

    public String getDue() {
        return due;
    }

    public void setDue(String due) {
        this.due = due;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public String getShipping() {
        return shipping;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    /**
     * The status is kept as a String here; callers that need a number must parse it themselves.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * reference and memo can be stored through these two setters, but no method of this class
     * returns them.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
