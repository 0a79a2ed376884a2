/*
 * Null-safe equality: two nulls are equal, and a null left side never equals a non-null right
 * side.
 */
package com.melletor.karttaselaincore.utils;

public class ObjectUtils {
    public static boolean equalsNullSafe(Object left, Object right) {
        return left == right
                || (left != null && left.equals(right));
    }
}
