/*
 * Runs one HTTP GET on a background thread and posts the outcome back through ResultHandler to an
 * HttpRequestCallback. execute stores the parameters, URL and callback and then starts the thread,
 * so each instance serves one request because a Thread can be started only once. run turns the
 * Utils2 items into a UTF-8 query string, adds headers built from device data, applies 5-second
 * timeouts and sends the request. A 200 response with a body other than the text null becomes
 * message 1. Any other status, and every caught exception, becomes message 2 with a fixed failure
 * text.
 */
package com.eltatro.integralwall.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.callback.HttpRequestCallback;
import com.eltatro.integralwall.util.DeviceInfo;
import com.eltatro.integralwall.util.Signer;
import com.eltatro.integralwall.param.ApiParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class HttpRequestThread extends Thread {
	HttpRequestCallback callback;
	private String url;
	private Utils2 params;
	private Context context;
	//处理异步消息
	private Handler handler = new ResultHandler(this);
	/**
	 * Construct this on a thread that has a Looper, normally the main thread: the ResultHandler
	 * field is created with the instance, and results are delivered on that thread.
	 */
	public HttpRequestThread(Context context){
		this.context=context;
	}
	
	
	
	public final void execute(Utils2 params, String url,
			HttpRequestCallback callback) {
		this.params = params;
		this.url = url;
		this.callback = callback;
		start();
	}

	/**
	 * Key 1 means success and any other key means failure, as ResultHandler reads it; the message
	 * is handled on the Looper thread of handler, not on this thread.
	 */
	private void sendResult(int key, String value) {
		Message message = handler.obtainMessage();
		message.what = key;
		message.obj = value;
		message.sendToTarget();
	}



	@SuppressWarnings({ "deprecation", "static-access" })
	@Override
	public final void run() {
		List<NameValuePair> nvp = new LinkedList<NameValuePair>();
		// With null params the query string is empty, so the URL ends in a bare "?".
		if (params != null) {
			List<KeyValue> list = params.getItems();
			for (int size = 0; size < list.size(); size++) {
				nvp.add(new BasicNameValuePair(list.get(size).getKey(), list
						.get(size).getValue()));
			}
		}
		
		//client对象操作类的对象
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// Form encoding is used; for example, the items (a, 1) and (b, x y) give a=1&b=x+y.
			String param = URLEncodedUtils.format(nvp, HTTP.UTF_8);
			HttpGet httpGet = new HttpGet(url + "?" + param);
			// A failure while building the headers is only printed, so the request still goes out,
			// possibly without some of the headers.
			try {
				// The KX header holds the Signer string, a "#", and the MAC address from
				// DeviceInfo, passed through Utils2.encryptDes with ApiParams.signKey and turned
				// into text with the default charset.
				String sign = Signer.getInstance().randomString(8)+"#"+DeviceInfo.getMacAddress2(context);
				String kx=new String(Utils2.encryptDes(ApiParams.signKey.getBytes(),
						sign.getBytes()));
				
				
				String  sn=DeviceInfo.getSerialNumber();
				String android_id= Settings.System.getString(context.getContentResolver(), "android_id");
				httpGet.setHeader("KX", kx);
				httpGet.setHeader("SN", sn);
				httpGet.setHeader("AI", android_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The same 5000 ms connect and read timeouts are set on both the client and the
			// request; when one expires, control goes to the timeout catch blocks below.
			HttpParams hps = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(hps, 5000);
			HttpConnectionParams.setConnectionTimeout(hps, 5000);
			httpClient.setParams(hps);
			httpGet.setParams(hps);

			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is URL-decoded again after it is read; the one-argument decode uses the
				// platform default charset.
				String value = URLDecoder.decode(EntityUtils.toString(response
						.getEntity()));
				// A body equal to the text null sends no message at all, so neither callback
				// method runs for it.
				if (value != null && !value.equals("null")) {
					sendResult(1, value);
				}
			} else {
				sendResult(2, "请求失败");
			}
		} catch (IllegalArgumentException e) {
			// The specific IO exception types must be caught before IOException, since they are
			// its subclasses; every branch sends the same failure text, so the callback cannot
			// tell the causes apart.
			Log.i("HttpHelper", "网络访问参数错误");
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (ConnectTimeoutException e) {
			Log.i("HttpHelper", "网络链接超时");
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (SocketTimeoutException e) {
			Log.i("HttpHelper", "网络读取超时");
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (UnsupportedEncodingException e) {
			Log.i("HttpHelper", "编码错误");
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (HttpHostConnectException e) {
			Log.i("HttpHelper", "不能链接到服务器，请检查网络");
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (IOException e) {
			Log.i("HttpHelper", "数据读取异常");
			e.printStackTrace();
			sendResult(2, "请求失败");
		} catch (Exception e) {
			sendResult(2, "请求失败");
		} finally {
			// Only expired connections are closed here; the client itself is not shut down.
			httpClient.getConnectionManager().closeExpiredConnections();
		}
	}

}
