/*
 * Receives purchase SDK callbacks and passes their outcome to a PayHandler as messages. Init
 * results go out with what 10000 and the status code as obj. Billing results go out with what
 * 10001 and a Boolean success flag as obj. The four apply and download hooks do nothing. For
 * billing and query results it also builds a readable summary from string resources and the
 * returned field map, then prints it to standard output.
 */
package com.jalnovel.book.mmbilling;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.jalnovel.book.activity.PrepaidActivity;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.util.PayHandler;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener {
    private final String TAG = "IAPListener";
    /**
     * Used to read string resources in the billing and query callbacks.
     */
    private PrepaidActivity context;
    private PayHandler payHandler;

    /**
     * The cast means the context must be a PrepaidActivity, or construction throws
     * ClassCastException.
     */
    public IAPListener(Context context, PayHandler payHandler) {
        this.context = (PrepaidActivity) context;
        this.payHandler = payHandler;
    }

    /**
     * Leaves context null, so only onInitFinish works with this constructor: the billing and query
     * callbacks read resources through context.
     */
    public IAPListener(PayHandler payHandler) {
        this.payHandler = payHandler;
    }

    @Override
    public void onAfterApply() {

    }

    @Override
    public void onAfterDownload() {

    }

    @Override
    public void onBeforeApply() {

    }

    @Override
    public void onBeforeDownload() {

    }

    @Override
    public void onInitFinish(int code) {
        Log.d(TAG, "Init finish, status code = " + code);
        // The raw status code travels as an Integer in obj, and the handler decides what it means.
        Message message = payHandler.obtainMessage(10000);
        message.obj = code;
        message.sendToTarget();
    }

    @Override
    public void onBillingFinish(int code, HashMap arg1) {
        Log.d(TAG, "billing finish, status code = " + code);
        // Starts from the success text, and the default branch replaces it entirely.
        String result = context.getString(R.string.iap_purchase_success);
        Message message = payHandler.obtainMessage(10001);
        // 102 and 104 are the purchase success codes
        switch (code) {
            case 102:
            case 104:
                // A field is appended only when present and not blank. For example, OrderId "A1"
                // and Paycode "P9" with no other fields give the success text +
                // ",OrderID:A1,Paycode:P9".
                if (arg1 != null) {
                    String remainDay = (String) arg1.get("LeftDay");
                    if (remainDay != null && remainDay.trim().length() != 0) {
                        result = result + context.getString(R.string.iap_remain_time) + remainDay;
                    }
                    String orderID = (String) arg1.get("OrderId");
                    if (orderID != null && orderID.trim().length() != 0) {
                        result = result + ",OrderID:" + orderID;
                    }
                    String payCode = (String) arg1.get("Paycode");
                    if (payCode != null && payCode.trim().length() != 0) {
                        result = result + ",Paycode:" + payCode;
                    }
                    String tradeID = (String) arg1.get("TradeID");
                    if (tradeID != null && tradeID.trim().length() != 0) {
                        result = result + ",tradeID:" + tradeID;
                    }
                    String orderType = (String) arg1.get("OrderType");
                    if (orderType != null && orderType.trim().length() != 0) {
                        result = result + ",ORDERTYPE:" + orderType;
                    }
                }
                message.obj = true;
                break;
            default:
                // Failure text plus the SDK's reason for the code; the handler only receives
                // false.
                result = context.getString(R.string.iap_purchase_result)
                        + Purchase.getReason(code);
                message.obj = false;
                break;
        }
        message.sendToTarget();
        System.out.println(result);
    }

    @Override
    public void onQueryFinish(int code, HashMap arg1) {
        Log.d(TAG, "license finish, status code = " + code);
        payHandler.obtainMessage(10002);

        // Only builds and prints a summary; unlike onBillingFinish, nothing is sent to the handler
        // here.
        String result = context.getString(R.string.iap_inquire_success);
        // 101 is the query success code
        switch (code) {
            case 101:
                // Reads the same LeftDay, OrderId and Paycode keys as a billing success, with the
                // same rule of skipping blank values.
                String remainDay = (String) arg1.get("LeftDay");
                if (remainDay != null && remainDay.trim().length() != 0) {
                    result = result + context.getString(R.string.iap_remain_time) + remainDay;
                }
                String orderID = (String) arg1.get("OrderId");
                if (orderID != null && orderID.trim().length() != 0) {
                    result = result + ",OrderID:" + orderID;
                }
                String payCode = (String) arg1.get("Paycode");
                if (payCode != null && payCode.trim().length() != 0) {
                    result = result + ",Paycode:" + payCode;
                }
                break;
            default:
                result = context.getString(R.string.iap_inquire_result)
                        + Purchase.getReason(code);
                break;
        }

        System.out.println(result);
    }

}
