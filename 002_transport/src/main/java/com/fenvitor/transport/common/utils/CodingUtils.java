package com.fenvitor.transport.common.utils;

/**
 * Argument checks of the operations; a failed check throws IllegalArgumentException naming the
 * parameter.
 */
public class CodingUtils {
    private CodingUtils() {
    }

    public static void assertParameterNotNull(Object param, String paramName) {
        if (param == null) {
            throw new IllegalArgumentException(paramName + " should not be null.");
        }
    }

    public static void assertStringNotNullOrEmpty(String param, String paramName) {
        assertParameterNotNull(param, paramName);
        if (param.isEmpty()) {
            throw new IllegalArgumentException(paramName + " should not be empty.");
        }
    }

    /**
     * Whether param lies between lower and upper, each end included when its flag is true.
     */
    public static boolean checkParamRange(long param, long lower, boolean lowerInclusive, long upper,
                                          boolean upperInclusive) {
        boolean aboveLower = lowerInclusive ? param >= lower : param > lower;
        boolean belowUpper = upperInclusive ? param <= upper : param < upper;
        return aboveLower && belowUpper;
    }
}
