/*
 * Holds the JPush message permission name as a constant.
 */
package com.jalnovel.book.activity;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.jalnovel.book.activity.permission.JPUSH_MESSAGE";
    }
}
