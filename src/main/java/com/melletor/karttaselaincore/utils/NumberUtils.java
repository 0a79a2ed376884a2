package com.melletor.karttaselaincore.utils;

public class NumberUtils {

    /**
     * Round a positive integer up to the nearest multiple of 5.
     * @param input A positive integer.
     */
    public static long roundToFive(long input) {
        // Adding 4 before integer division rounds up. For example, 11 gives 15/5*5 = 15 and 10
        // stays 10.
        return ((input + 4) / 5)*5;
    }

    /**
     * Round a positive integer up to the nearest multiple of 25.
     * @param input A positive integer.
     */
    public static long roundToTwentyFive(long input) {
        // Adding 24 rounds up to the next multiple of 25. For example, 26 gives 50/25*25 = 50.
        return ((input + 24) / 25)*25;
    }

    public static double parseNumber(String input) {
        try {
            //Start with a comma or decimal point
            if (input.startsWith(".") || input.startsWith(",")) {
                return Double.valueOf("0." + input.substring(1));
            } else {
                return Double.valueOf(input);
            }
        } catch (Exception e) {

        }
        //Return zero if the input wasn't a valid number
        return 0;
    }
}
