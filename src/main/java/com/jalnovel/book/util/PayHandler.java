/*
 * Turns payment-flow messages into actions and dialogs on the PrepaidActivity that owns this
 * handler, on the thread the handler belongs to. A BILL_FINISH message starts a CheckSign worker
 * on a new thread. The worker rebuilds the order text from the activity's mOrderInfo and adds a
 * success flag and an MD5 signature. It posts the result to the server through RssduApi, then
 * sends back RETVAL_SUCCESS, RETVAL_FAILURE or PREPAID_UPDATE_FAILURE, which handleMessage shows.
 * INIT_FINISH sets the flag that isInitiated reports.
 */
package com.jalnovel.book.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.jalnovel.book.activity.PrepaidActivity;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.alipay.BaseHelper;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class PayHandler extends Handler {
	
	/**
	 * Chooses which CheckSign variant BILL_FINISH starts; a value other than "10086" or "unionpay"
	 * starts no worker at all.
	 */
	private String mOrderType = "";	
    /**
     * Set true only by an INIT_FINISH result of "100"; nothing in this class sets it back to
     * false.
     */
    private boolean initiated = false;
    public static final int INIT_FINISH = 10000;
    public static final int BILL_FINISH = 10001;
    public static final int QUERY_FINISH = 10002;
    public static final int UNSUB_FINISH = 10003;
    
    public static final int RETVAL_SUCCESS = 10004;
    public static final int RETVAL_FAILURE = 10005;
    public static final int PREPAID_UPDATE_FAILURE = 1006;
    
    private PrepaidActivity context = null;
    
    public static final int    PLUGIN_NOT_INSTALLED        = -1;
    public static final int    PLUGIN_VALID                = 0;
    public static final int    PLUGIN_NEED_UPGRADE         = 2;
    
	public PayHandler(Activity context, String ordertype){
		// The cast requires the caller to pass a PrepaidActivity; any other Activity throws
		// ClassCastException here.
		this.context = (PrepaidActivity)context;
		this.mOrderType = ordertype;
	}
	
	public boolean isInitiated() {
		return initiated;
	}
	@Override
	public void handleMessage(Message msg){
		super.handleMessage(msg);
        int what = msg.what;
        switch (what) {
            case BILL_FINISH:
                // Boolean.parseBoolean is true only for the text "true", ignoring case, so any
                // other payload counts as a failed payment.
                boolean strRet = Boolean.parseBoolean(msg.obj.toString());
                // Keeps mOrderInfo from "partner=" onward, which requires "partner=" to be
                // present; if it is missing, indexOf gives -1 and substring throws.
                String orderinfo = context.mOrderInfo.substring(context.mOrderInfo.indexOf("partner="));
                if (mOrderType.equals("10086")){
	                CheckSign checkSign = new CheckSign(orderinfo, strRet);
	                Thread mThread = new Thread(checkSign);
	                mThread.start();
            	}else if(mOrderType.equals("unionpay")){
            		// Takes the text between "tn=" and the first "&", so "tn=123&partner=..."
            		// gives "123"; the first "&" must come after "tn=".
            		String tn = context.mOrderInfo.substring(context.mOrderInfo.indexOf("tn=") + 3, context.mOrderInfo.indexOf("&"));
            		CheckSign checkSign = new CheckSign(orderinfo, tn, strRet);
	                Thread mThread = new Thread(checkSign);
	                mThread.start();
            	}
                break;
            case INIT_FINISH:
                String initResult = msg.obj.toString();
                context.closeProgress();
                // Only the exact result "100" marks setup as done; anything else leaves initiated
                // false and shows the failure dialog.
                if (initResult.equals("100")) {
                	initiated = true;
                }else {
                	BaseHelper.showDialog(context, context.getString(R.string.prepaid_title), context.getString(R.string.pay_initial_failure), R.drawable.infoicon);
                }
                break;
            case QUERY_FINISH:
                break;
            case UNSUB_FINISH:
                break;
            case PREPAID_UPDATE_FAILURE:
            	context.closeProgress();
            	BaseHelper.showDialog(context, context.getString(R.string.prepaid_title), context.getString(R.string.prepaid_update_failed), R.drawable.infoicon);
            	break;
            case RETVAL_SUCCESS:
            	context.closeProgress();
            	BaseHelper.showDialog(context, context.getString(R.string.prepaid_title), context.getString(R.string.prepaid_succeed), R.drawable.infoicon);
            	// The success dialog is shown first and the activity is then finished right away.
            	context.finish();
            	
            	break;
            case RETVAL_FAILURE:
            	context.closeProgress();
            	BaseHelper.showDialog(context, context.getString(R.string.prepaid_title), context.getString(R.string.prepaid_failed), R.drawable.infoicon);
            	break;
            default:
                break;

        }
		
	}
	public static String md5(String plainText){
		
		// Appends today's date as &date="yyyyMMdd" before hashing, so the same input gives a
		// different digest on each calendar day.
		Date dt=new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		plainText+="&date="+"\""+df.format(dt)+"\"";
		
		String  result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			
			int i;
			StringBuffer buf = new StringBuffer("");
			
			// Each signed byte is moved into 0..255 and written as two lowercase hex digits, so -1
			// gives "ff" and 10 gives "0a", for 32 characters in total.
			for(int offset=0; offset<b.length; offset++){
				i=b[offset];
				if(i<0)	i+=256;
				if(i<16)buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			
			result=buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same hex MD5 as md5, but over the input alone with no date suffix.
	 */
	public static String md5Pro(String plainText){
		String  result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			
			int i;
			StringBuffer buf = new StringBuffer("");
			
			for(int offset=0; offset<b.length; offset++){
				i=b[offset];
				if(i<0)	i+=256;
				if(i<16)buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			
			result=buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Runs off the UI thread because it makes a blocking network call; it reports back only by
	 * posting messages to the enclosing handler.
	 */
	public class CheckSign implements Runnable {
		String tn;
        boolean status;
        /**
         * Starts as the order text from "partner=" onward; run() rewrites it into the signed,
         * URL-encoded request body.
         */
        String strRet;
		
		public CheckSign(String orderinfo, String tn, boolean success){
			this.tn = tn;
			this.status = success;
			this.strRet = orderinfo;
		}
	
        public CheckSign(String orderinfo, boolean success) {
        	status = success;
            strRet = orderinfo;
		}
		/**
		 * State codes from the server reply that decide which outcome message is sent.
		 */
		public final int RESULT_CHECK_SIGN_FAILED = 4;
        public final int RESULT_CHECK_SIGN_SUCCEED = 3;
        
		public void run() {
			int retVal = -1;
            // Drops the existing signature and everything after it, which requires "sign=" to be
            // present. For example, partner="p"&sign="x" becomes partner="p"& and then gets
            // success="true" or success="false".
            strRet = strRet.substring(0, strRet.indexOf("sign="));
            if (status) {
                strRet += "success=\"true\"";
            } else {
                strRet += "success=\"false\"";
            }
			
			// The digest covers the trimmed text plus md5's internal date suffix, but the date
			// itself is not added to the text that is sent.
			String sign = "&sign=" + "\"" + md5(strRet) + "\"";
			strRet 	= strRet + sign + "&sign_type=\"MD5\"";
            // Only the unionpay constructor sets tn, so it is appended after sign_type only in
            // that case.
            if(tn != null && tn.length()>0) strRet+="&tn=\""+tn+"\"";
			System.out.println(strRet);

			// Encodes the whole signed string so it travels as the single "content" parameter.
			strRet = URLEncoder.encode(strRet);
	        
			RssduApi request=RssduApi.getInstance();
	        BookParameters params = new BookParameters();
	        params.add("m", "Pay");
	        params.add("content", strRet);
	        try {
				// If the request throws, retVal stays -1 and the final else reports
				// RETVAL_FAILURE.
				retVal = request.paySuccess(context, params).optInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
						
			// Messages sent here are delivered to handleMessage on the handler's own thread, where
			// the dialogs can be shown.
			Handler mhandler=PayHandler.this;
			// State 4 after a failed payment gives RETVAL_FAILURE, and after a successful one
			// gives PREPAID_UPDATE_FAILURE. Only state 3 with a successful payment gives
			// RETVAL_SUCCESS; every other combination gives RETVAL_FAILURE.
			if(retVal == RESULT_CHECK_SIGN_FAILED) {
				if(status==false){
					if (mhandler != null) mhandler.obtainMessage(RETVAL_FAILURE).sendToTarget();
				}else {
					if (mhandler != null) mhandler.obtainMessage(PREPAID_UPDATE_FAILURE).sendToTarget();
				}
			}else if(status==true && retVal == RESULT_CHECK_SIGN_SUCCEED){
				if (mhandler != null) mhandler.obtainMessage(RETVAL_SUCCESS).sendToTarget();
			}else {
				if (mhandler != null) mhandler.obtainMessage(RETVAL_FAILURE).sendToTarget();
			}
		}	
	}
	
}
