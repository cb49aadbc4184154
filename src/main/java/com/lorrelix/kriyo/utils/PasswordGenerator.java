package com.lorrelix.kriyo.utils;

import java.security.SecureRandom;

/** Random passwords for the parents a parent adds, who get them from the school by SMS. */
public class PasswordGenerator {

    private static final String ALPHA = "abcdefghijkmnopqrstuvwxyz";
    private static final String ALPHA_CAPS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String NUMERIC = "23456789";
    private static final String SPECIAL = "@#$%&*!";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A password between minLen and maxLen characters long with the given numbers of capitals,
     * digits and special characters at random places; the rest are small letters.
     */
    public static char[] generatePswd(int minLen, int maxLen, int noOfCAPSAlpha, int noOfDigits, int noOfSplChars) {
        int len = minLen + RANDOM.nextInt(maxLen - minLen + 1);
        char[] pswd = new char[len];
        for (int i = 0; i < len; i++) pswd[i] = ALPHA.charAt(RANDOM.nextInt(ALPHA.length()));
        boolean[] used = new boolean[len];
        place(pswd, used, ALPHA_CAPS, noOfCAPSAlpha);
        place(pswd, used, NUMERIC, noOfDigits);
        place(pswd, used, SPECIAL, noOfSplChars);
        return pswd;
    }

    private static void place(char[] pswd, boolean[] used, String chars, int count) {
        for (int i = 0; i < count; i++) {
            int index;
            do {
                index = RANDOM.nextInt(pswd.length);
            } while (used[index]);
            used[index] = true;
            pswd[index] = chars.charAt(RANDOM.nextInt(chars.length()));
        }
    }
}
