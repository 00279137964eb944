package library.model;

/**
 * The user's referral information.
 */
public class Address2 {

    /** The bonus of a referred user. */
    private String state;
    /** The referral code. */
    private String street;
    /** The number of referrals (also kept in city and region). */
    private String country;
    private String city;
    private String region;
    /** The balance. */
    private String postalCode;

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
