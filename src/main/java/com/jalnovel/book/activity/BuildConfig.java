package com.jalnovel.book.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
