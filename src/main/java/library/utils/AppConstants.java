/*
 * Holds app-wide constants: tag and preference names read from resources, a default count,
 * fragment tag strings and six groups of digit-string codes.
 */
package library.utils;

import com.br.vipmobi.R;

public class AppConstants {
    /**
     * Read from resources when the class first loads, so UserApp's static context must already be
     * set.
     */
    public static String tagName = UserApp.getStringById(R.string.tag_name);

    public static String prefName = UserApp.getStringById(R.string.pref_name);

    public static final Integer DEFAULT_COUNT = 30;

    /**
     * A fragment stored under one of these tags must be looked up with the same string.
     */
    public static String registerFragmentTag="FRAGMENT_REGISTER";
    public static String mainFragmentTag="FRAGMENT_MAIN";
    public static String signInFragmentTag="FRAGMENT_SIGNIN";
    public static String addPaymentRegisterFragmentTag="ADD_FRAGMENT_PAYMENT_REGISTER";
    public static String paymentAddFragmentTag="FRAGMENT_PAYMENT_ADD";
    public static String referralFragmentTag="FRAGMENT_REFFREAL";
    public static String mapFragmentTag="FRAGMENT_MAP";
    public static String requestOptionsFragmentTag="FRAGMENT_REQUEST_OPTIONS";
    public static String tripFragmentTag="FRAGMENT_TRIP";
    public static String feedbackFragmentTag="FRAGMENT_FEEDBACK";
    public static String myBookingsFragmentTag="FRAGMENT_MYBOOKINGS";
    public static String smsValidationFragmentTag="FRAGMENT_SMS_VALIDATION";

    /**
     * The codes are strings of differing lengths, such as three digits in groupFourCodes and one
     * digit in groupFiveCodes, and "37" appears in both groupOneCodes and groupFourCodes.
     */
    public static final String[] groupOneCodes = new String[]{"34", "37"};
    public static final String[] groupTwoCodes = new String[]{"60", "62", "64", "65"};
    public static final String[] groupThreeCodes = new String[]{"35"};
    public static final String[] groupFourCodes = new String[]{"300", "301", "302", "303", "304", "305", "309",
        "36", "38", "37", "39"};
    public static final String[] groupFiveCodes = new String[]{"4"};
    public static final String[] groupSixCodes = new String[]{"50", "51", "52", "53", "54", "55"};
}
