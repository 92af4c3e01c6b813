// Stand-in for the credit-card library's BankCard: checks a card number (digits, Luhn) and names its network.
package com.googlecode.creditcard;

/**
 * A card number as typed. getNetwork returns the interned constants "visa", "mastercard" and
 * "amex", or null for any other number.
 */
public class BankCard {
    private final String number;

    private BankCard(String number) {
        this.number = number;
    }

    /**
     * Returns null for null or empty input.
     */
    public static BankCard parse(String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        return new BankCard(number);
    }

    /**
     * True when the number is all digits and passes the Luhn check.
     */
    public boolean isValid() {
        if (!isDigits()) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * Visa: 4, 13/16/19 digits. Mastercard: 51-55 or 2221-2720, 16 digits. Amex: 34/37, 15 digits.
     */
    public String getNetwork() {
        if (!isDigits()) {
            return null;
        }
        int length = number.length();
        if (number.startsWith("4") && (length == 13 || length == 16 || length == 19)) {
            return "visa";
        }
        int two = prefix(2);
        int four = prefix(4);
        if (length == 16 && ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))) {
            return "mastercard";
        }
        if (length == 15 && (two == 34 || two == 37)) {
            return "amex";
        }
        return null;
    }

    private int prefix(int digits) {
        return number.length() < digits ? -1 : Integer.parseInt(number.substring(0, digits));
    }

    private boolean isDigits() {
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
