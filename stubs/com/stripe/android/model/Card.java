// Stand-in for Stripe's Card: a card's details with Stripe's checks (Luhn number, expiry not past, CVC length).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    /** 12 to 19 digits (spaces and dashes ignored) that pass the Luhn check. */
    public boolean validateNumber() {
        String digits = digits();
        if (digits == null || digits.length() < 12 || digits.length() > 19) return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A month 1-12 of a year (two digits mean 20xx) not before the current month. */
    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    /** Three digits, or four for American Express (34, 37). */
    public boolean validateCVC() {
        if (cvc == null || !cvc.trim().matches("[0-9]+")) return false;
        String digits = digits();
        boolean amex = digits != null && (digits.startsWith("34") || digits.startsWith("37"));
        return cvc.trim().length() == 3 || (amex && cvc.trim().length() == 4);
    }

    private String digits() {
        if (number == null) return null;
        String digits = number.replaceAll("[\\s-]", "");
        return digits.matches("[0-9]+") ? digits : null;
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getCVC() {
        return cvc;
    }
}
