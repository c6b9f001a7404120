/*
 * Declares the two custom permission name strings as constants on a nested permission class.
 */
package com.melsarex.mvicalls;

public final class Manifest {
    public static final class permission
    {
        public static final String READ_DATABASE = "com.alvatia.huawei.READ_DATABASE";
        public static final String WRITE_DATABASE = "com.alvatia.huawei.WRITE_DATABASE";
    }
}
