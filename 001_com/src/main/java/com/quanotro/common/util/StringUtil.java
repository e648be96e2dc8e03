package com.quanotro.common.util;

import com.quanotro.common.security.Blowfish;

/**
 * String helpers shared by the installer custom code.
 */
public class StringUtil {

    private static final String BLOWFISH_KEY = "<BLOWFISH_KEY_PLACEHOLDER>\0";

    /** A null value is encrypted as the text "null". */
    public static String blowfishEncrypt(String value) {
        return new Blowfish(BLOWFISH_KEY).encrypt(String.valueOf(value));
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
