/*
 * Static helpers for checking connectivity through ConnectivityManager, building HttpClient
 * parameters and making standalone HTTP requests. setHttpParams is shared by Client and by the
 * form-post and download helpers; it calls detectHttpHost, which throws when there is no active
 * network, so those helpers give up before sending anything. detectHttpHost adds the system proxy
 * only on mobile networks. request uses HttpURLConnection instead and never applies a proxy. The
 * two static fields set the timeout and buffer defaults for every caller.
 */
package com.caldanex.open.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;

import com.caldanex.open.model.CaldanexException;
import com.caldanex.open.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络辅助类
 */
public class NetHelpers {
    
    /**
     * Milliseconds; always the HttpClient connect timeout, the read timeout when none is given,
     * and the connect timeout in request.
     */
    private static int mConTimeout = 30000;
    /**
     * 1024*1024 = 1048576 bytes, used as the socket buffer size.
     */
    private static int maxSize = 1024*1024;

    /**
     * 检测网络是否可用
     *
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean bIsNetworkAvailable = false;

        try {

            ConnectivityManager cwjManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cwjManager.getActiveNetworkInfo();
            // With no active network getActiveNetworkInfo returns null; the resulting exception is
            // caught below and the method returns false.
            bIsNetworkAvailable = info.isAvailable();

        } catch (Exception ex) {

            bIsNetworkAvailable = false;

            ex.printStackTrace();
        }

        return bIsNetworkAvailable;
    }
    /**
     * 检测网络是否在漫游
     *
     * @return
     */
    public static boolean isNetworkRoaming(Context context) {
        // Roaming is reported only when the active network is mobile, so on Wi-Fi the result is
        // false even if the phone is roaming.
        boolean isRoaming = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {

            isRoaming = false;
        } else {

            NetworkInfo info = connectivity.getActiveNetworkInfo();

            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {

                TelephonyManager tm = (TelephonyManager) context.
                        getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.isNetworkRoaming()) {

                    isRoaming = true;
                }
            }
        }

        return isRoaming;
    }

    /**
     * 检测是否WIFI网络
     *
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cwjManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netWorkInfo = cwjManager.getActiveNetworkInfo();
        // True only when the active network is Wi-Fi; an inactive Wi-Fi network does not count.
        if (netWorkInfo != null && netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

            return true;
        }

        return false;
    }

    /**
     * 检测是否Mobile网络
     *
     */
    public static boolean isMobileNetwork(Context context) {

        boolean bResult = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {

            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Looks only at the active network, so a connected but inactive mobile network gives
            // false.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {

                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * 获取Mobile网络类型
     *
     */
    public static String getMobileNetworkType(Context context) {

        ConnectivityManager mag = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netWorkInfo = mag.getActiveNetworkInfo();

        // Returns the active network's extra info whatever its type; a null value becomes "".
        String strNet = netWorkInfo.getExtraInfo();
        if (strNet == null) {

            strNet = "";
        }

        return strNet;
    }

    /**
     * 配置HttpParams
     *
     */
    public static HttpParams setHttpParams(Context context,int conTimeout) throws CaldanexException {

        HttpParams httpACP = new BasicHttpParams();
        // The connect timeout is always the 30 s default; conTimeout affects only the read
        // timeout, so 5000 gives connect 30000 and read 5000, while 0 gives 30000 for both.
        HttpConnectionParams.setConnectionTimeout(httpACP, mConTimeout);//连接超时
        HttpConnectionParams.setSoTimeout(httpACP, conTimeout != 0 ? conTimeout : mConTimeout);//读取超时，未指定时用默认值
        HttpConnectionParams.setSocketBufferSize(httpACP, maxSize);

        // 如果有代理，就用代理请求
        HttpHost porxy = NetHelpers.detectHttpHost(context);
        if (porxy != null)
            httpACP.setParameter(ConnRoutePNames.DEFAULT_PROXY, porxy);
        return httpACP;
    }

    /**
     * 检测网络是否已连接
     *
     */
    public static boolean hasConnectedNetwork(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            isConnected = false;
        } else {
            // Counts any network in the CONNECTED state, not only the active one, so this can be
            // true while getActiveNetworkInfo is null.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }

        return isConnected;
    }

    /**
     * 推送提交
     */
    public static String SendAndWaitResponse(Context context, String strReqData, String strUrl) {
        HttpClient httpclient = null;
        HttpPost httppost = null;
        String strResponse = null;

        // Add your data
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        // The whole payload travels as a single form field named "requestData".
        nameValuePairs.add(new BasicNameValuePair("requestData", strReqData));

        try {
            httpclient = new DefaultHttpClient(NetHelpers.setHttpParams(context,mConTimeout));
        } catch (CaldanexException e1) {
            e1.printStackTrace();
            // Returns null without sending when the params cannot be built, e.g. with no active
            // network.
            return null;
        }
        try {
            httppost = new HttpPost(strUrl);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            httppost.setHeader("Content-type","application/x-www-form-urlencoded;charset=utf-8");
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            // Returns the body whatever the status code; an IOException leaves the result null.
            strResponse = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            httppost.abort();
            // Always closes this one-off client, so nothing is reused between calls.
            httpclient.getConnectionManager().shutdown();
        }
        return strResponse;
    }

    /**
     * 请求数据函数
     */
    public static String request(String aUrlString, String aMethod, Map<String, String> aParams) {

        String strRet = "";
        HttpURLConnection conn = null;

        try {

            // The prefix check is case-sensitive; both branches yield an HttpURLConnection, of
            // which HttpsURLConnection is a subclass.
            if (aUrlString.startsWith("https")) {
                URL url = new URL(aUrlString);
                conn = (HttpsURLConnection) url.openConnection();

            } else {

                URL url = new URL(aUrlString);
                conn = (HttpURLConnection) url.openConnection();
            }

            // Only the connect timeout is set here; reading the response uses the connection's
            // default read timeout.
            conn.setConnectTimeout(mConTimeout);

            // Any method other than exactly "GET" is sent as a form-encoded POST of aParams; for
            // GET, aParams is ignored.
            if (!aMethod.equals("GET")) {

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();

                // 执行参数包
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                String params = Util.encodeUrl(aParams);
                dos.writeBytes(params);
                dos.flush();
                dos.close();

            } else {

                conn.connect();
            }

            // 读取结果
            InputStream in = conn.getInputStream();
            // Any exception leaves the result as "", so a failed request looks the same to callers
            // as an empty body.
            strRet = Util.convertStreamToString(in);
        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (conn != null)
                conn.disconnect();
        }

        return strRet;
    }

    /**
     * 数据下载
     */
    public static boolean urlDownloadToFile(Context context, String strUrl, String saveFilePathName) {

        boolean bRet = false;

        HttpClient httpclient = null;
        HttpGet httpget = null;

        try {
            httpclient = new DefaultHttpClient(NetHelpers.setHttpParams(context,mConTimeout));
        } catch (CaldanexException e1) {
            e1.printStackTrace();
            return false;
        }

        try {
            httpget = new HttpGet(strUrl);

            // 执行
            HttpResponse response = httpclient.execute(httpget);
            // An error status's body is not the file.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }

            HttpEntity entity = response.getEntity();

            File saveFile = new File(saveFilePathName);
            // createNewFile does nothing when the file already exists; the stream opened next
            // truncates it, so an existing file is overwritten.
            saveFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(saveFile);

            if (entity != null) {

                InputStream is = entity.getContent();

                // Copies the body through a 1024-byte buffer until read returns -1.
                byte[] buffer = new byte[1024];
                int len = 0;

                while ((len = is.read(buffer)) != -1) {

                    fos.write(buffer, 0, len);
                }

                fos.close();
                is.close();
            }

            // Returns true whenever the status was 200 and no exception occurred, including when
            // there is no entity and the file is left empty.
            bRet = true;

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            httpget.abort();
            // Runs on every path, including the early non-200 return, so the client is always shut
            // down.
            httpclient.getConnectionManager().shutdown();
        }

        return bRet;
    }

    /**
     * 检测网络并获取Host和端口信息
     */
    public static HttpHost detectHttpHost(Context context) throws CaldanexException {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (null==ni) throw new CaldanexException("Please check your network connection!");

        HttpHost proxy = null;
        // A proxy is used only on mobile networks; any other type returns null, meaning a direct
        // connection.
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            String host = Proxy.getHost(context);
            int port = Proxy.getPort(context);
            // The per-context values take precedence; the system defaults fill in a missing host
            // or a port of -1.
            if (host == null) {
                host = Proxy.getDefaultHost();//获取代理服务器地址
            }
            if (port == -1) {
                port = Proxy.getDefaultPort();//获取代理服务器端口
            }
            // Both parts must be present, e.g. a host with port still -1 after the default lookup
            // gives no proxy.
            if (host == null || port == -1) {//代理服务器地址或端口缺失则不使用代理
                proxy = null;
            } else {
                proxy = new HttpHost(host, port);//如果都不为空就代理服务器地址和端口都设置
            }
        }

        return proxy;
    }
}
