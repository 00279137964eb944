package library.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for text fields. In a mask '#' stands for a digit, '?' for a digit that is used only
 * when the number has one digit more than the mask's '#', and any other character is a separator.
 */
public class TextMasks {

    /**
     * Returns a watcher that rewrites the field's digits in the mask as the user types. Separators
     * are written only before a digit, so deleting removes them, unless eagerSeparators is set:
     * then while the number grows the separators after the last digit are written too, e.g.
     * "(11) " for a phone.
     */
    public static TextWatcher createMaskWatcher(final String mask, final EditText field, final boolean optionalDigit, final boolean eagerSeparators) {
        return new TextWatcher() {
            private boolean ownChange;
            private String lastDigits = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // the change came from the mask below
                if (ownChange) {
                    // setText below calls this method again at once. Clearing the flag here lets
                    // the next edit by the user be handled.
                    ownChange = false;
                    return;
                }
                String digits = stripSeparators(s.toString());
                // Growth is judged by the digit count alone. Deleting an eager separator leaves
                // the digits unchanged, so the separators are not written back: "(11) " becomes
                // "(11".
                boolean growing = digits.length() > lastDigits.length();
                lastDigits = digits;
                // With mask "(##) ?####-####" (ten '#'), ten digits give "(11) 9876-5432" and
                // eleven give "(11) 98765-4321".
                boolean useOptional = optionalDigit && digits.length() > mask.replaceAll("[^#]", "").length();
                StringBuilder sb = new StringBuilder();
                int index = 0;
                // Digits beyond the mask's last slot are dropped.
                for (char c : mask.toCharArray()) {
                    if (c == '#' || (c == '?' && useOptional)) {
                        if (index == digits.length()) break;
                        sb.append(digits.charAt(index++));
                    } else if (c != '?') {
                        if (index == digits.length() && !(eagerSeparators && growing)) break;
                        sb.append(c);
                    }
                }
                // Set before setText, which calls onTextChanged synchronously.
                ownChange = true;
                field.setText(sb.toString());
                // The cursor is put at the end, because setText would otherwise reset it.
                field.setSelection(sb.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Returns the digits of a masked text, e.g. "123.456.789-09" gives "12345678909".
     */
    public static String stripSeparators(String text) {
        // Removes every non-digit, letters included; "" gives "".
        return text.replaceAll("\\D+", "");
    }
}
