/*
 * Builds authenticated GET and POST calls to a JSON web service and returns the service's "result"
 * text wrapped in a Response. Both paths reject a missing token, append the token to the URL and
 * add a "devicetype" parameter describing the device. A GET first looks up a cache keyed by the
 * full URL and returns a hit without touching the network. On a miss, and for every POST, init
 * creates a fresh HttpClient, httpRequest runs it, unpacks the status block and stores GET results
 * when the server sends a usable max-age. httpRequest relies on get having set mCache for the same
 * URL, and every request shuts its client down, so each call starts with init.
 */
package com.caldanex.open.http;

import android.content.Context;
import android.os.Build;

import com.caldanex.open.model.Cache;
import com.caldanex.open.model.CaldanexException;
import org.apache.http.client.entity.GzipDecompressingEntity;
import com.caldanex.open.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Provides low-level access to the Caldanex Web servcies.
 * 封装了对服务器的连接，get，post方法和获取token方法
 */
public class Client {

    private Context mContext;//当前Context
    /**
     * Replaced by init before each request and shut down in httpRequest's finally block, so it is
     * usable only for the duration of one call.
     */
    private HttpClient mClient;//http请求连接
    private String mToken;//链接的token
    /**
     * Set by get for the URL being requested; httpRequest writes to it only for GET requests, so
     * it is always the entry for the current GET.
     */
    private Cache mCache;
    /**
     * Passed to NetHelpers.setHttpParams as the read timeout; the two-argument constructor leaves
     * it at 0, which falls back to 30000 ms.
     */
    private int mConTimeout;//连接超时

    public Client(Context context,String token) throws CaldanexException {
        mContext = context;
        mToken = token;
    }

    public Client(Context context,String token,int timeout) throws CaldanexException {
        this.mContext = context;
        this.mToken = token;
        this.mConTimeout=timeout;
    }

    public String getToken() {
        return mToken;
    }

    private void init()throws CaldanexException {
        // Can throw when there is no active network, because building the params looks up a proxy.
        mClient = new DefaultHttpClient(NetHelpers.setHttpParams(mContext,mConTimeout));
    }

    /**
     * Calls a no-argument method
     *
     * @throws CaldanexException
     */
    public Response get(String path)throws CaldanexException {
        // Passes a new mutable map because get adds a "devicetype" entry to whatever map it
        // receives.
        return get(path, new HashMap<String,String>());
    }

    /**
     * 获取额外的信息:MAC,NUM,FINGERPRINT,IMSI
     */
    private String getExtraInfo(){
        // Each lookup that throws leaves its value blank, so the string is always built with all
        // four labels even when some values are missing.
        String sign_macAddr = "";
        String sign_phoneNum = "";
        String sign_imsi = "";
        try {
            sign_macAddr = Util.getMacAddress(mContext);
        } catch (CaldanexException e1) {
        }
        try {
            sign_phoneNum = Util.getPhoneNumber(mContext);
        } catch (CaldanexException e1) {
        }
        try {
            sign_imsi = Util.getIMSI(mContext);
        } catch (CaldanexException e) {
        }
        String devicetype = "FINGERPRINT:" + Build.FINGERPRINT + ",MAC:" + sign_macAddr + ",NUM:"
                + sign_phoneNum+",IMSI:"+sign_imsi;
        return devicetype;
    }
    /**
     * Calls a method with the GET http method
     *
     * @throws CaldanexException
     */
    public Response get(String path,Map<String,String> params) throws CaldanexException {

        if (mToken == null) {
            throw new CaldanexException("Caldanex token is not set!");
        }

        String url = "";
        // Writes into the caller's map, so callers must pass a mutable map and will see the extra
        // entry afterwards.
        params.put("devicetype",getExtraInfo());//设置附加参数

        String postParam= "";
        if (!params.isEmpty()) {
            postParam = Util.encodeUrl(params);
        }

        if (postParam.length() > 0) {
            // Chooses the separator by whether the path already has a query, e.g. "/a" becomes
            // "/a?<encoded>&token=T" and "/a?x=1" becomes "/a?x=1&<encoded>&token=T".
            if (-1 == path.indexOf("?")) {
                url = path+"?"+postParam;
            } else {
                url = path+"&"+postParam;
            }
            url+="&token="+mToken;
        }else{
            url=path+"?token="+mToken;
        }

        // The cache key is the full URL, including the token and the device string, so a change in
        // any of them misses the cache.
        mCache = new Cache(mContext,url);
        String cacheResponse = mCache.getCacheResponse();
        // An empty string means no usable cached entry; only then is the network checked and a
        // request made.
        if("".equals(cacheResponse)) {
            if (!NetHelpers.hasConnectedNetwork(mContext))
                throw new CaldanexException(
                        "Network is not connected, be sure set INTERNET and ACCESS_NETWORK_STATE permissions!");
            init();//初始化请求数据
            HttpRequestBase method = new HttpGet(url);
            //httpRequest方法获取服务器返回的数据
            return httpRequest(method);
        }else{
            // A cache hit is reported with status 304 instead of the server's code 0, so callers
            // can tell cached data from fresh data.
            return new Response(304,cacheResponse);
        }
    }

    /**
     * Calls a method with the POST http method
     *
     * @throws CaldanexException
     */
    public Response post(String url, Map<String,String> params) throws CaldanexException {

        if(mToken==null){
            throw new CaldanexException("Caldanex token is not set!");
        }
        if (!NetHelpers.hasConnectedNetwork(mContext))
            throw new CaldanexException(
                    "Network is not connected, be sure set INTERNET and ACCESS_NETWORK_STATE permissions!");
        // The token is always appended after a "?", unlike get, which checks the path for an
        // existing query.
        url = url+"?token="+mToken;

        HttpPost method=new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        //把参数名字设置进List
        Set<String> paramsKey = params.keySet();
        Iterator<String> itr = paramsKey.iterator();
        while(itr.hasNext()){
            String key = itr.next();//得到key的值
            String value = params.get(key);//根据key的值得到每一个Value的值
            // Null or empty values are dropped here, whereas get passes the whole map to the
            // encoder.
            if(value == null || "".equals(value))
                continue;
            nvps.add(new BasicNameValuePair(key, value));
        }

        //还可以加附加参数
        nvps.add(new BasicNameValuePair("devicetype",getExtraInfo()));

        try {
            //设置HTTP请求实体将nvps放进去
            method.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this branch is not expected to run.
            throw new RuntimeException(e);
        }

        // POST neither reads nor writes the cache; httpRequest stores results only for HttpGet.
        init();//初始化请求数据
        //httpRequest方法获取服务器返回的数据
        return httpRequest(method);
    }

    /**
     * 获取服务器返回的数据
     * @param method
     * @return 服务器返回的数据response
     * @throws CaldanexException
     */
    private Response httpRequest(HttpRequestBase method) throws CaldanexException {

        int statusCode=-1;
        // Stays "{}" when the server's result is JSON null, which getString renders as the text
        // "null".
        String strResult ="{}";//设置默认的strResult以避免json解析异常
        int code=-1;
        String msg;
        try {
            // Asks for gzip unless the caller already chose an encoding; the matching
            // decompression happens below.
            if (!method.containsHeader("Accept-Encoding")) {
                method.addHeader("Accept-Encoding", "gzip");
            }
            HttpResponse response = mClient.execute(method);//执行method

            HttpEntity entity = response.getEntity();

            statusCode = response.getStatusLine().getStatusCode();
            // This exception is caught at the bottom and rewrapped with code still -1, so an HTTP
            // 500 reaches the caller with code -1, not 500.
            if (HttpStatus.SC_OK != statusCode) {
                throw new CaldanexException("Fail to get statusCode "
                        + HttpStatus.SC_OK + " OK", statusCode);
            }

            Header EncodingHeader = entity.getContentEncoding();

            // create a wrapper for entity
            // when Accept-Encoding is gzip
            if (EncodingHeader != null) {
                // Scans every listed coding, e.g. "Content-Encoding: gzip" has one element named
                // "gzip", which swaps in a decompressing wrapper before the body is read.
                HeaderElement[] codecs = EncodingHeader.getElements();
                for (int i = 0; i < codecs.length; i++) {

                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {

                        response.setEntity(new GzipDecompressingEntity(
                                response.getEntity()));

                        break;
                    }
                }
            }

            // Expects a body shaped like {"status":{"code":0,"msg":"..."},"result":...}; a missing
            // key throws and is rewrapped below.
            JSONObject json = Util.stringToJSONObject(EntityUtils.toString(response
                    .getEntity()));

            code = json.getJSONObject("status").getInt("code");
            msg = json.getJSONObject("status").getString("msg");

            // Only code 0 counts as success; any other code becomes the exception's code with the
            // server's msg as its message.
            if(0!=code){//判断如数服务器返回的数据的code不是0，说明执行失败
                throw new CaldanexException(msg,code);
            }

            strResult = !"null".equals(json.getString("result"))?json.getString("result"):strResult;
            Response res=new Response(code,strResult);

            //获取响应头
            Header cacheControl = response.getFirstHeader("Cache-Control");
            if (cacheControl != null && method instanceof HttpGet) {
                // Reads the max-age directive and converts seconds to milliseconds,
                // so "max-age=60" gives 60000. Other directives, or a max-age that is not a
                // number, leave the response uncached. Only GET responses are cached.
                long interval = 0;
                for (HeaderElement element : cacheControl.getElements()) {
                    if ("max-age".equalsIgnoreCase(element.getName()) && element.getValue() != null) {
                        try {
                            interval = Long.parseLong(element.getValue().trim()) * 1000L;
                        } catch (NumberFormatException nfe) {
                            interval = 0;
                        }
                    }
                }
                // A zero interval, from no max-age or an unparsable one, leaves the cache
                // untouched.
                if (interval != 0) {//max-age不为0，保存到请求缓存中
                    mCache.setCache(strResult, interval);
                }
            }
            return res;
        } catch (Exception e) {
            // Every failure, including the exceptions thrown above, is rewrapped here; code holds
            // the server's status code if it was parsed, otherwise -1.
            throw new CaldanexException(e.getMessage(),e,code);
        } finally {
            // Runs on success and failure alike, releasing the connection and closing this client,
            // which is why each request calls init first.
            method.abort();
            mClient.getConnectionManager().shutdown();
        }
    }
}
