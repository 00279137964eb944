/*
 * A plain holder for four text values with a setter and a getter each. Every field stays null
 * until its setter runs. No method checks or converts what it stores.
 */
package library.model;

/**
 * The user's referral information.
 */
public class Address2 {

    /** The bonus of a referred user. */
    private String referredUserBonus;
    private String referralCode;
    private String totalReferrals;
    private String balance;

    /**
     * Each setter keeps the value exactly as passed, with no parsing, so totalReferrals and
     * balance stay text and null is accepted.
     */
    public void setReferredUserBonus(String referredUserBonus) {
        this.referredUserBonus = referredUserBonus;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setTotalReferrals(String totalReferrals) {
        this.totalReferrals = totalReferrals;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getReferredUserBonus() {
        return referredUserBonus;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getTotalReferrals() {
        return totalReferrals;
    }

    public String getBalance() {
        return balance;
    }
}
