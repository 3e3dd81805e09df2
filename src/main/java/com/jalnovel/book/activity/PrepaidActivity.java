/*
 * Runs the screen where a signed-in user buys points: a worker thread fetches card types and
 * payment ways, and mHandler lays them out on the main thread as a two-column button grid and a
 * selectable list. The confirm button starts another worker that creates an order and fetches the
 * order info for the chosen payment way. That info returns to mHandler as SUBMIT_ORDER and is
 * routed by the payment's code to MMpay, Uppay or Alipay. Results of the "alipay" route come back
 * through payHandler, which runs checkSign for server verification before showing a success or
 * failure dialog, while UPPayAssistEx results arrive in onActivityResult. The selected card button
 * (btn_dianjuan) and payment index (curPayment) are shared state that the UI sets and the submit
 * step reads.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.R;
import com.jalnovel.book.adapter.PayWayAdapter;
import com.jalnovel.book.alipay.BaseHelper;
import com.jalnovel.book.alipay.MobileSecurePayHelper;
import com.jalnovel.book.alipay.MobileSecurePayer;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.CardType;
import com.jalnovel.book.entity.Orderform;
import com.jalnovel.book.entity.Payment;
import com.jalnovel.book.entity.UserInfo;
import com.jalnovel.book.mmbilling.MMPayer;
import com.jalnovel.book.util.PayHandler;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值.
 */
public class PrepaidActivity extends Activity implements OnClickListener {
    public static final String TAG = "PrepaidActivity";
    /**
     * Id for the managed progress dialog: onCreateDialog builds it, onClick shows it, and it is
     * taken down by SUBMIT_ORDER, closeLoading or removeDialog in onDestroy.
     */
    private static final int DIALOG_LOADING = 1;

    /**
     * LOAD_PREPAID_DATA and SUBMIT_ORDER are what-codes handled by mHandler; SUBMIT_ORDER_MM (3)
     * is also payHandler's success case, matching checkSign's RESULT_CHECK_SIGN_SUCCEED, and 4
     * matches its failure code.
     */
    public static final int LOAD_PREPAID_DATA = 1; // 加载充值数据.
    public static final int SUBMIT_ORDER = 2; // 提交订单
    public static final int SUBMIT_ORDER_MM = 3; //提交MM, 购物车订单.
    public static final int SUBMIT_ORDER_ALIPAY = 4; //提交支付宝, 购物车订单.

    /**
     * Index into paymentList of the chosen payment way; stays -1 until payments load and becomes 0
     * when at least one payment exists.
     */
    private int curPayment = -1;

    private UserInfo user;
    private View book_buy_dianjuan_body;
    private InitLoadView initLoadView;
    private TextView dianjuan;

    private TableLayout dianjuan_content;
    /**
     * Card button currently selected; its tag holds the CardType that onClick passes to
     * submitOrder.
     */
    private Button btn_dianjuan;
    private MyListView prepaid_way_content;
    private PayWayAdapter payWayAdapter;
    /**
     * One map per payment, in server order, with key img_info holding a drawable id and txt_info
     * holding the Payment, so list positions index it directly.
     */
    private List<Map<String, Object>> paymentList;
    /**
     * Progress dialog shown while an MM or "alipay" payment runs; closeProgress dismisses it and
     * sets it back to null.
     */
    private ProgressDialog mProgress = null;
    public String mOrderInfo = null;

    //使用unionpay
    private String tn = null;

    /**
     * 处理充值一系列数据.
     */
    Handler mHandler = new Handler() {
        // Created without a Looper on the thread that builds the activity, so messages posted by
        // the worker threads are handled on the main thread and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_PREPAID_DATA:
                    // Data has arrived, so the loading placeholder is swapped for the purchase
                    // body hidden in onCreate.
                    book_buy_dianjuan_body.setVisibility(View.VISIBLE);
                    initLoadView.setVisibility(View.GONE);

                    Bundle data = msg.getData();

                    ArrayList<CardType> cardTypes = data.getParcelableArrayList("cardTypes");
                    //grid item
                    int row = (int) Math.ceil(cardTypes.size() / 2.0);
                    int cardIndex = 0;
                    for (int i = 0; i < row; i++) {
                        TableRow tableRow = new TableRow(getApplicationContext());
                        for (int j = 0; j < 2; j++) {
                            if (cardIndex < cardTypes.size()) {
                                Button btn = new Button(getApplicationContext());
                                btn.setTag(cardTypes.get(cardIndex));// 保存点卷类型
                                btn.setText(cardTypes.get(cardIndex).pname);

                                // Weight 1 makes the two buttons in a row share its width equally.
                                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                // Column 0 gets a right margin and column 1 a left margin, so
                                // adjacent buttons sit 10 + 10 pixels apart.
                                if (j % 2 == 0) {
                                    lp.setMargins(0, 10, 10, 0);
                                } else {
                                    lp.setMargins(10, 10, 0, 0);
                                }
                                btn.setGravity(Gravity.CENTER);
                                btn.setLayoutParams(lp);
                                btn.setBackgroundResource(R.drawable.btn_unselected);

                                final Button temp = btn;//解决在在内部类(OnClickListener)不能引用外部类局部变量
                                btn.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // A click on the already selected button does nothing;
                                        // otherwise the old button is reset, the new one marked,
                                        // and the points text rebuilt from cardType.num followed
                                        // by account_dianjuan_num formatted with cardType.money,
                                        // shown in red via Html.fromHtml.
                                        if (btn_dianjuan != temp) {
                                            if (btn_dianjuan != null) {
                                                btn_dianjuan.setBackgroundResource(R.drawable.btn_unselected);
                                            }
                                            btn_dianjuan = temp;
                                            btn_dianjuan.setBackgroundResource(R.drawable.btn_selected);
                                            CardType cardType = (CardType) btn_dianjuan.getTag();
                                            String account_dianjuan_num = getString(R.string.account_dianjuan_num);
                                            account_dianjuan_num = String.format(account_dianjuan_num, cardType.money);
                                            StringBuffer sb = new StringBuffer();
                                            sb.append(" <font color='#AB0D13'>").append(cardType.num).append(account_dianjuan_num).append("</font>");

                                            dianjuan.setText(Html.fromHtml(sb.toString()));
                                        }
                                    }

                                });
                                tableRow.addView(btn);
                                cardIndex++;

                                // Clicking the first button selects it and fills the points text;
                                // it must come after setOnClickListener or the click would do
                                // nothing.
                                if (i == 0 && j == 0) {//默认选择第一个项
                                    btn.performClick();
                                }
                            }
                        }
                        dianjuan_content.addView(tableRow);
                    }

                    ArrayList<Payment> payments = data.getParcelableArrayList("payments");
                    paymentList = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < payments.size(); i++) {
                        Map<String, Object> map = new HashMap<String, Object>();

                        // The icon is chosen by payment code, and any code not listed falls back
                        // to the mm drawable.
                        if (payments.get(i).code.equals("10086")) {
                            map.put("img_info", R.drawable.mm);
                        } else if (payments.get(i).code.equals("unionpay")) {
                            map.put("img_info", R.drawable.unionpay);
                        } else if (payments.get(i).code.equals("alipay")) {
                            map.put("img_info", R.drawable.alipay);
                        } else {
                            map.put("img_info", R.drawable.mm);
                        }

                        map.put("txt_info", payments.get(i));
                        paymentList.add(map);
                    }

                    // 绑定数据
                    payWayAdapter = new PayWayAdapter(getApplicationContext(), paymentList);
                    prepaid_way_content.setAdapter(payWayAdapter);

                    prepaid_way_content.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            // The adapter is told to redraw only when the selection moves, but
                            // curPayment is updated on every click.
                            if (position != curPayment) {
                                payWayAdapter.setCurrentID(position);
                                payWayAdapter.notifyDataSetChanged();
                            }
                            curPayment = position;
                        }
                    });

                    //默认选中一个付款方式.
                    if (payments.size() > 0) {
                        // Preselect the first payment way so a submit has a valid index without
                        // any list click.
                        curPayment = 0;
                        payWayAdapter.setCurrentID(curPayment);
                        payWayAdapter.notifyDataSetChanged();
                    }

                    break;
                case SUBMIT_ORDER: {
                    // msg.obj is the order info string from submitOrder; the loading dialog shown
                    // in onClick is closed before routing.
                    mOrderInfo = msg.obj.toString();
                    dismissDialog(DIALOG_LOADING);
                    // The route follows the payment selected when the reply arrives; a code other
                    // than the three listed does nothing further.
                    Payment payment = (Payment) paymentList.get(curPayment).get("txt_info");
                    if (payment.code.equals("10086")) {//移动MM
                        MMpay(mOrderInfo);//mm支付
                    } else if (payment.code.equals("unionpay")) {//银联
                        Uppay(mOrderInfo);
                    } else if (payment.code.equals("alipay")) {//支付宝
                        Alipay(mOrderInfo);
                    }
                    break;
                }
            }
        }
    };

    private TextView titleView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_prepaid);

        Intent intent = getIntent();
        // The user's oauth field is sent later as oauth_token in submitOrder.
        user = (UserInfo) intent.getParcelableExtra("user");

        titleView = (TextView) findViewById(R.id.page_titlebar_title_txt);
        titleView.setText(R.string.account_prepaid);

        findViewById(R.id.page_titlebar_back_img).setOnClickListener(this);
        book_buy_dianjuan_body = findViewById(R.id.book_buy_dianjuan_body);
        initLoadView = (InitLoadView) findViewById(R.id.initLoadView);
        // Start with the body hidden and the loading view shown until LOAD_PREPAID_DATA arrives.
        book_buy_dianjuan_body.setVisibility(View.GONE);
        initLoadView.setVisibility(View.VISIBLE);
        initLoadView.show_data_loading();

        dianjuan = (TextView) findViewById(R.id.book_buy_prepaid_dianjuan);//可用点卷
        dianjuan_content = (TableLayout) findViewById(R.id.book_buy_dianjuan_content);//点击类型
        prepaid_way_content = (MyListView) findViewById(R.id.book_buy_prepaid_way_content);//充值方式
        findViewById(R.id.book_buy_ok).setOnClickListener(this);//充值按钮

        // 加载点卷数据
        new Thread(new load_prepaid_data()).start();
    }

    public void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause to be called in pairs.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the managed loading dialog before the activity is torn down.
        removeDialog(DIALOG_LOADING);
        super.onDestroy();
    }

    /**
     * 处理支付宝支付消息.
     */
    private Handler payHandler = new Handler() {
        // what 1 is the code Alipay passes to msp.pay, so the raw payment result lands here and
        // verification moves to a worker thread; 3 and 4 are the outcomes that checkSign posts
        // back.
        public void handleMessage(Message msg) {
            String strRet = (String) msg.obj;
            switch (msg.what) {
                case 1: {
                    new Thread(new checkSign(strRet)).start();
                }
                break;
                case SUBMIT_ORDER_MM: {
                    //充值成功
                    closeProgress();
                    BaseHelper.showDialog(PrepaidActivity.this, getString(R.string.prepaid_title),
                            getString(R.string.prepaid_succeed), R.drawable.infoicon);
                    break;
                }
                case 4: {//失败
                    closeProgress();
                    BaseHelper.showDialog(PrepaidActivity.this, getString(R.string.prepaid_title),
                            getString(R.string.prepaid_failed), R.drawable.infoicon);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Parses the payment result string and asks the server to verify it; e.g.
     * "resultStatus={9000};memo={};result={abc}" gives tradeStatus "9000" and result "abc".
     */
    public class checkSign implements Runnable {
        String strRet;

        public final int RESULT_CHECK_SIGN_FAILED = 4;
        public final int RESULT_CHECK_SIGN_SUCCEED = 3;

        public checkSign(String orderinfo) {
            strRet = orderinfo;
        }

        @Override
        public void run() {
            String tradeStatus = "resultStatus={";

            int imemoStart = strRet.indexOf("resultStatus=");
            imemoStart += tradeStatus.length();
            int imemoEnd = strRet.indexOf('}', imemoStart);

            tradeStatus = strRet.substring(imemoStart, imemoEnd);

            int resultStart = strRet.indexOf("result={");
            resultStart += "result={".length();
            // Takes everything after "result={" up to the last character, dropping that final
            // character.
            String result = strRet.substring(resultStart, strRet.length() - 1);

            // Stays -1 when the request throws, and -1 leads to the failure message below since it
            // never equals 3.
            int retVal = -1;
            // 先验签通知
            RssduApi request = RssduApi.getInstance();
            BookParameters params = new BookParameters();
            params.add("m", "Pay");
            // The extracted result is URL-encoded and sent as content for the server to check.
            params.add("content", URLEncoder.encode(result));
            try {
                JSONObject jsonObject = request.paySuccess(PrepaidActivity.this, params);
                // optInt yields 0 when state is missing, which is also treated as failure.
                retVal = jsonObject.optInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only tradeStatus "9000" together with server state 3 posts success (3); every other
            // combination posts failure (4).
            if (retVal == RESULT_CHECK_SIGN_FAILED) {//验签失败
                if (payHandler != null) {
                    payHandler.obtainMessage(4).sendToTarget();
                }
            } else {
                if (tradeStatus.equals("9000")) {//交易成功
                    if (retVal == RESULT_CHECK_SIGN_SUCCEED) {
                        if (payHandler != null) {
                            payHandler.obtainMessage(RESULT_CHECK_SIGN_SUCCEED).sendToTarget();
                        }
                    } else {
                        if (payHandler != null) {
                            //更新订单失败
                            payHandler.obtainMessage(4).sendToTarget();
                        }
                    }
                } else {
                    if (payHandler != null) {
                        payHandler.obtainMessage(4).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * 响应:充值
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_buy_ok:
                // The network check comes first, so the loading dialog is shown only when a
                // request will actually start.
                boolean network = Tools.checkNetWorkStatus(this);
                if (network) {
                    // The loading dialog stays up until SUBMIT_ORDER, or a failed submitOrder, dismisses it.
                    showDialog(DIALOG_LOADING);
                    // cardType stays null when no card button was created or selected.
                    CardType cardType = null;
                    if (btn_dianjuan != null) {
                        cardType = (CardType) btn_dianjuan.getTag();
                    }
                    // The submit uses the payment at curPayment, the selected card and the user's
                    // oauth token.
                    Payment payment = (Payment) paymentList.get(curPayment).get("txt_info");
                    new Thread(new submitOrder(cardType, payment, user.oauth)).start();

                } else {
                    Tools.showNetWorkErrorMsg(this);
                }

                break;
            case R.id.page_titlebar_back_img:
                this.finish();
                break;
            default:
                break;
        }
    }

    // 产生对话框
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_LOADING produces a dialog; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.loading));
                dialog = pdialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * 加载点卷数据.
     */
    public class load_prepaid_data implements Runnable {
        @Override
        public void run() {

            // Two requests run in sequence on one params object, which is cleared in between; only
            // the payment-way request carries v=1.4.
            try {
                //点卷网络请求
                RssduApi request = RssduApi.getInstance();
                BookParameters params = new BookParameters();
                params.add("m", "Pay");
                ArrayList<CardType> cardTypes = request.getMoneyCardType(PrepaidActivity.this, params);
                params.clear();
                params.add("m", "Pay");
                params.add("v", "1.4");
                ArrayList<Payment> payments = request.getPayWay(PrepaidActivity.this, params);

                // 通知信息
                Message msg = mHandler.obtainMessage(LOAD_PREPAID_DATA);
                Bundle data = new Bundle();
                data.putParcelableArrayList("cardTypes", cardTypes);
                data.putParcelableArrayList("payments", payments);
                msg.setData(data);
                // Both lists travel to mHandler in a Bundle as parcelable lists, so the UI work
                // happens on the main thread.
                msg.sendToTarget();

            } catch (IOException e) {
                Log.w(TAG, "load_prepaid_data.IOException.", e);
                // Either failure shows remote_call_failed and closes the activity, run on the UI
                // thread via loadFailed.
                runOnUiThread(loadFailed);
            } catch (JSONException e) {
                Log.w(TAG, "load_prepaid_data.JSONException.", e);
                runOnUiThread(loadFailed);
            }
        }
    }

    /**
     * Used when submitOrder fails, since then no SUBMIT_ORDER message comes to dismiss the dialog.
     */
    private final Runnable closeLoading = new Runnable() {
        public void run() {
            dismissDialog(DIALOG_LOADING);
        }
    };

    private final Runnable loadFailed = new Runnable() {
        public void run() {
            Toast.makeText(PrepaidActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * 提交 创建 并获取第三方支付订单
     */
    public class submitOrder implements Runnable {
        /**
         * Captured on the main thread in onClick so the worker thread does not read the shared
         * selection state.
         */
        private CardType cardType;
        private Payment payment;
        private String uid;

        public submitOrder(CardType cardType, Payment payment, String uid) {
            this.cardType = cardType;
            this.payment = payment;
            this.uid = uid;
        }

        /**
         * Two steps: submitOrder returns an Orderform whose buyid, pr_encode and pr_verify are
         * then sent with paytype and product=card to checkPayWay, which returns the order info
         * string.
         */
        @Override
        public void run() {
            //提交订单
            RssduApi request = RssduApi.getInstance();
            BookParameters params = new BookParameters();
            params.add("m", "Pay");
            params.add("oauth_token", uid);
            params.add("pid", cardType.pid + "");
            params.add("v", "1.4");

            try {
                Orderform orderform = request.submitOrder(PrepaidActivity.this, params);

                params.clear();
                params.add("m", "Pay");
                params.add("oauth_token", uid);
                params.add("pid", cardType.pid + "");
                params.add("paytype", payment.id + "");
                params.add("product", "card");
                params.add("aid", orderform.buyid);
                params.add("pr_encode", orderform.pr_encode);
                params.add("pr_verify", orderform.pr_verify);
                String orderinfo = request.checkPayWay(PrepaidActivity.this, params);//get the third payment orderinfo
                // in this method
                // request the server

                if (mHandler != null) {
                    // The order info string becomes msg.obj for the SUBMIT_ORDER case of mHandler.
                    mHandler.obtainMessage(SUBMIT_ORDER, orderinfo).sendToTarget();//发送message
                }

            } catch (JSONException e) {
                Log.w(TAG, "submitOrder.JSONException", e);
                runOnUiThread(closeLoading);
            } catch (IOException e) {
                Log.w(TAG, "submitOrder.IOException", e);
                runOnUiThread(closeLoading);
            }
        }
    }

    /**
     * 银联支付.
     */
    public void Uppay(String orderinfo) {
        String mMode = "00";
        // The first piece of the order info containing "tn=" gives tn as the text after its first
        // '='; e.g. "a=1&tn=123" gives "123".
        String[] params = orderinfo.split("&");

        for (String param : params) {//拆分参数
            if (param.contains("tn=")) {
                tn = param.substring(param.indexOf('=') + 1, param.length());
                break;
            }
        }

        // A return of 2 or -1 brings up a prompt to install the plugin; any other value ends here.
        int ret = UPPayAssistEx.startPay(this, null, null, tn, mMode);
        // 2 或 -1: 插件未安装或需要升级
        if (ret == 2 || ret == -1) {
            Log.i(TAG, " plugin not found or need upgrade!!!");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.prepaid_prompt));
            builder.setMessage(getString(R.string.prepaid_install_confirm));
            // The negative button, labelled with prepaid_confirm, installs the plugin; the
            // positive one, labelled prepaid_cancel, only dismisses.
            builder.setNegativeButton(getString(R.string.prepaid_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UPPayAssistEx.installUPPayPlugin(PrepaidActivity.this);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.prepaid_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }

    /**
     * 移动MM支付.
     */
    public void MMpay(String orderinfo) {
        Log.v(TAG, orderinfo);
        String appid = null;
        String appkey = null;
        String paycode = null;

        // Reads mm_paycode, mm_key and mm_account from the &-separated order info; e.g.
        // "mm_account=A&mm_key=K&mm_paycode=P" gives appid A, appkey K and paycode P.
        String[] params = orderinfo.split("&");
        for (String param : params) {//拆分参数
            if (param.contains("mm_paycode=")) {
                paycode = param.substring(param.indexOf('=') + 1, param.length());
            } else if (param.contains("mm_key=")) {
                appkey = param.substring(param.indexOf('=') + 1, param.length());
            } else if (param.contains("mm_account=")) {
                appid = param.substring(param.indexOf('=') + 1, param.length());
            } else if ((appid != null) && (appkey != null) && (paycode != null)) {
                break;
            }
        }

        // Only a non-empty paycode starts the order; any earlier progress dialog is closed first
        // so mProgress tracks just one.
        if ((paycode != null) && (paycode.length() > 0)) {
            closeProgress();
            mProgress = BaseHelper.showProgress(PrepaidActivity.this, null, getString(R.string.prepaid_firstuse_prompt), false, true);
            MMPayer mmPayer = new MMPayer(this, appid, appkey);
            mmPayer.order(paycode);
        } else {
            BaseHelper.showDialog(PrepaidActivity.this, getString(R.string.prepaid_title),
                    getString(R.string.prepaid_item_lack), R.drawable.infoicon);
        }
    }

    /**
     * 支付宝支付.
     */
    public void Alipay(String orderinfo) {
        // When detectMobile_sp returns false the method returns without paying or closing
        // anything.
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        if (!isMobile_spExist) {
            return;
        }
        try {
            Log.v("orderInfo:", orderinfo);
            MobileSecurePayer msp = new MobileSecurePayer();
            // The result is delivered to payHandler with what 1; the paying progress is shown only
            // when pay returns true.
            boolean bRet = msp.pay(orderinfo, payHandler, 1, this);
            if (bRet) {
                closeProgress();
                mProgress = BaseHelper.showProgress(PrepaidActivity.this, null,
                        getString(R.string.prepaid_paying), false, true);

            }
        } catch (Exception ex) {
            // Any exception while starting the payment only shows remote_call_failed.
            Toast.makeText(PrepaidActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 取消支付宝支付的支付请求
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Cancel listener that forwards a back key press to the given activity through onKeyDown
         * with a null event.
         */
        Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    @Override                //在银联支付之后的回调
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null result is handled; result is true only when pay_result equals "success"
        // ignoring case, and it is sent as the Boolean obj of what 10001 to a PayHandler created
        // with "unionpay".
        if (null != data) {
            Message message = new PayHandler(this, "unionpay").obtainMessage(10001);
            boolean result = false;
            String str = data.getExtras().getString("pay_result");
            // str为银联插件返回的支付结果
            if (str.equalsIgnoreCase("success")) {//交易成功
                str = this.getString(R.string.prepaid_pay_success);
                result = true;
            } else if (str.equalsIgnoreCase("fail")) {//交易失败
                str = this.getString(R.string.prepaid_pay_failure);
                result = false;
            } else if (str.equalsIgnoreCase("cancel")) {//取消交易
                str = this.getString(R.string.prepaid_pay_cancel);
                result = false;
            }
            message.obj = result;
            message.sendToTarget();
        }
    }

    /**
     * 关闭支付宝对话支付.
     */
    public void closeProgress() {
        // Exceptions from dismiss are caught and printed, and nulling mProgress makes a second
        // call do nothing.
        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
