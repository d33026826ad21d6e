package com.example.caiyi.ui.anchor;

import java.util.regex.Pattern;

public final class ValidateUtils {

    /**
     * The same mobile rule as the login screens: 11 digits starting with 13 to 19.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * An 18-character ID number: 17 digits, then a digit or X. The checksum is not verified.
     */
    private static final Pattern ID_CARD_PATTERN = Pattern.compile("^\\d{17}[\\dX]$");

    private ValidateUtils() {
    }

    public static boolean isPhone(String phone) {
        return PHONE_PATTERN.matcher(phone).matches();
    }

    public static boolean isIdCard(String idCard) {
        return ID_CARD_PATTERN.matcher(idCard).matches();
    }
}
