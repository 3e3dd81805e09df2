/*
 * Wraps the purchase SDK for one activity. init creates a PayHandler and an IAPListener bound to
 * it, then sets up and initialises the Purchase singleton with the app id and key. order starts a
 * background thread that waits until the handler reports it is initiated and then places the order
 * with the shared listener, so results reach the handler as messages. Setup exceptions are printed
 * rather than thrown.
 */
package com.jalnovel.book.mmbilling;

import android.app.Activity;
import android.os.Looper;

import com.jalnovel.book.util.PayHandler;

import mm.purchasesdk.Purchase;

public class MMPayer {

    private Activity mActivity = null;

    private IAPListener mIAPListener = null;

    private PayHandler mIAPHandler = null;

    private String mAppId = null;

    private String mAppKey = null;

    public Purchase mPurchase = null;

    /**
     * Leaves the app id and key null; call init(appid, appkey) before ordering, because order's
     * fallback init uses the stored values.
     */
    public MMPayer(Activity activity) {
        mActivity = activity;
    }

    public MMPayer(Activity activity, String appid, String appkey) {
        mActivity = activity;
        mAppId = appid;
        mAppKey = appkey;

        // mIAPHandler is still null at this point, so the constructor always runs init.
        if (mIAPHandler == null || mIAPHandler.isInitiated()) {
            init();
        }
    }

    private void init() {
        init(mAppId, mAppKey);
    }

    public void init(String appid, String appkey) {
        mIAPHandler = new PayHandler(mActivity, "10086");
        mIAPListener = new IAPListener(mActivity, mIAPHandler);
        mPurchase = Purchase.getInstance();

        try {
            mPurchase.setAppInfo(appid, appkey);
            // Shares a try with setAppInfo, so a failure there skips clearing the cache; SDK init
            // is attempted either way.
            mPurchase.clearCache(mActivity);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            mPurchase.init(mActivity, mIAPListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void order(String paycode) {
        order(paycode, 1);
    }

    /**
     * productNun is the quantity passed to the SDK; the one-argument overload passes 1.
     */
    public void order(final String paycode, final int productNun) {
        if (mPurchase == null) {
            init();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The thread gets its own Looper before calling the SDK, and Looper.loop then
                    // keeps this thread processing messages after the order is placed.
                    Looper.prepare();
                    // Polls every 50 ms until the handler reports it is initiated, so an order
                    // made right after init waits for setup.
                    while (mIAPHandler == null || !mIAPHandler.isInitiated()) {
                        Thread.sleep(50);
                    }
                    mPurchase.order(mActivity, paycode, productNun, mIAPListener);
                    Looper.loop();
                } catch (Exception e) {
                }
            }
        }).start();
    }

}
