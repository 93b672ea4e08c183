package com.fenvitor.infra.utils;

import java.math.BigInteger;
import java.util.Objects;

public class FileSizeUtils {

    /**
     * The number of bytes in a kilobyte.
     */
    public static final long ONE_KB = 1024;

    /**
     * The number of bytes in a kilobyte.
     */
    public static final BigInteger ONE_KB_BI = BigInteger.valueOf(ONE_KB);

    /**
     * The number of bytes in a megabyte.
     */
    public static final long ONE_MB = ONE_KB * ONE_KB;

    /**
     * The number of bytes in a megabyte.
     */
    public static final BigInteger ONE_MB_BI = ONE_KB_BI.multiply(ONE_KB_BI);

    /**
     * The number of bytes in a gigabyte.
     */
    public static final long ONE_GB = ONE_KB * ONE_MB;

    /**
     * The number of bytes in a gigabyte.
     */
    public static final BigInteger ONE_GB_BI = ONE_KB_BI.multiply(ONE_MB_BI);

    /**
     * The number of bytes in a terabyte.
     */
    public static final long ONE_TB = ONE_KB * ONE_GB;

    /**
     * The number of bytes in a terabyte.
     */
    public static final BigInteger ONE_TB_BI = ONE_KB_BI.multiply(ONE_GB_BI);

    /**
     * The number of bytes in a petabyte.
     */
    public static final long ONE_PB = ONE_KB * ONE_TB;

    /**
     * The number of bytes in a petabyte.
     */
    public static final BigInteger ONE_PB_BI = ONE_KB_BI.multiply(ONE_TB_BI);

    /**
     * The number of bytes in an exabyte.
     */
    public static final long ONE_EB = ONE_KB * ONE_PB;

    /**
     * The number of bytes in an exabyte.
     */
    public static final BigInteger ONE_EB_BI = ONE_KB_BI.multiply(ONE_PB_BI);

    /**
     * The number of bytes in a zettabyte.
     */
    public static final BigInteger ONE_ZB = BigInteger.valueOf(ONE_KB).multiply(BigInteger.valueOf(ONE_EB));

    /**
     * The number of bytes in a yottabyte.
     */
    public static final BigInteger ONE_YB = ONE_KB_BI.multiply(ONE_ZB);

    public static String byteCountToDisplaySize(final Long size) {
        Objects.requireNonNull(size, "size");
        final String displaySize;

        if (size >= ONE_EB) {
            displaySize = String.format("%.2fEB", (double) size / ONE_EB);
        } else if (size >= ONE_PB) {
            displaySize = String.format("%.2fPB", (double) size / ONE_PB);
        } else if (size >= ONE_TB) {
            displaySize = String.format("%.2fTB", (double) size / ONE_TB);
        } else if (size >= ONE_GB) {
            displaySize = String.format("%.2fGB", (double) size / ONE_GB);
        } else if (size >= ONE_MB) {
            displaySize = String.format("%.2fMB", (double) size / ONE_MB);
        } else if (size >= ONE_KB) {
            displaySize = String.format("%.2fKB", (double) size / ONE_KB);
        } else {
            displaySize = size + " B";
        }
        return displaySize;
    }
}
