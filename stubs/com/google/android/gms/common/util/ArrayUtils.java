/*
 * Stand-in for Google Play services' com.google.android.gms.common.util.ArrayUtils: the array
 * helpers the app calls.
 */
package com.google.android.gms.common.util;

import java.util.ArrayList;
import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** A copy of the array one longer, with the value at the end. */
    public static <T> T[] appendToArray(T[] array, T value) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = value;
        return result;
    }

    public static <T> ArrayList<T> toArrayList(T[] array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    public static boolean contains(int[] array, int value) {
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }
}
