/*
 * Formats BigDecimal values with one shared DecimalFormat that keeps at most one fraction digit;
 * with half-even rounding, 2.35 prints as 2.4 and 2.0 as 2.
 */
package com.melletor.karttaselaincore.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DecimalUtils {

    public static final BigDecimal ZERO = new BigDecimal("0.0");
    private static OneDecimalFormat formatter = new OneDecimalFormat();
    
    public static String format(BigDecimal value) {
        return formatter.format(value);
    }
    
    private static class OneDecimalFormat extends DecimalFormat {

        public OneDecimalFormat() {
            setMaximumFractionDigits(1);
            setParseBigDecimal(true);
        }

    }
}
