/*
 * Wraps HTTP GET endpoints that return book, category, chapter, comment and account data as
 * org.json values, and adds chapter payment, account top-up, third-party login and a nested
 * download manager. A typical data method validates its arguments and builds a string parameter
 * map, turning a null ver into "". It then gets a fresh Client from getClient, sends the GET and
 * has Util parse the body into a JSONObject or JSONArray. All of this reads static state set by
 * init, so init must run first; deposit and payChapter also overwrite mContext. Payment links pay,
 * deposit and callbackAfterPay through Handler messages whose what is 1.
 */
package com.caldanex.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.caldanex.open.download.DownloadFileInfo;
import com.caldanex.open.download.DownloadManagerCore;
import com.caldanex.open.download.DownloadModel;
import com.caldanex.open.download.DownloadService;
import com.caldanex.open.download.DownloadTask;
import com.caldanex.open.download.TaskStatus;
import com.caldanex.open.http.Alipay;
import com.caldanex.open.http.Client;
import com.caldanex.open.http.OpenLogin;
import com.caldanex.open.model.CaldanexException;
import com.caldanex.open.util.ResultChecker;
import com.caldanex.open.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书朋api接口,负责获得书朋开放的各种接口服务
 * 
 */
public class Caldanex {
	//api域名，请不要改变这个地址
	private static final String URL_BOARD = "http://api.caldanex.com/board";
	/**
	 * Several endpoints serve two or three methods that differ only in the parameters they send,
	 * such as URL_BOARD, URL_CATEGORY, URL_TAG, URL_TOP and URL_NETNOVEL_CATEGORY.
	 */
	private static final String URL_BOOK = "http://api.caldanex.com/book";
	private static final String URL_CATEGORY = "http://api.caldanex.com/category";
	private static final String URL_CMNT = "http://api.caldanex.com/cmnt";
	private static final String URL_HOTAUTHOR = "http://api.caldanex.com/hotauthor";
	private static final String URL_HOTBOOK = "http://api.caldanex.com/hotbook";
	private static final String URL_HOTWORD = "http://api.caldanex.com/hotword";
	private static final String URL_NEWBOOK = "http://api.caldanex.com/newbook";
	private static final String URL_REC = "http://api.caldanex.com/rec";
	private static final String URL_REC_AUTHOR = "http://api.caldanex.com/rec/author";
	private static final String URL_REC_CATEGORY = "http://api.caldanex.com/rec/category";
	private static final String URL_SEARCH = "http://api.caldanex.com/search";
	private static final String URL_TAG = "http://api.caldanex.com/tag";
	private static final String URL_TOP = "http://api.caldanex.com/top";
	private static final String URL_CHAPTER_LIST = "http://api.caldanex.com/chapter/list";
	private static final String URL_HOT_NETNOVEL = "http://api.caldanex.com/netnovel/hot";
	private static final String URL_UPDATE_NETNOVEL = "http://api.caldanex.com/netnovel/update";
	private static final String URL_NETNOVEL_CATEGORY = "http://api.caldanex.com/netnovel/category";
	private static final String URL_ACCOUNT_INFO = "http://api.caldanex.com/account/info";
	private static final String URL_ACCOUNT_PAY = "http://api.caldanex.com/account/pay";
	private static final String URL_ACCOUNT_DEPOSIT = "http://api.caldanex.com/account/deposit";
	private static final String URL_CHAPTER_CONTENT = "http://api.caldanex.com/chapter/content";
	private static final String URL_AD = "http://api.caldanex.com/ad";
	
	/**
	 * Zero until the three-argument init sets it; getClient uses the timeout-taking Client
	 * constructor only when the value is positive. The two-argument init leaves it unchanged, so a
	 * timeout from an earlier three-argument call stays in effect.
	 */
	private static int mConnectionTimeout;
	/**
	 * Shared by every call, including the nested DownloadManager, which reads it in its
	 * constructors and in each intent it builds. deposit and payChapter replace it with their own
	 * Context argument, and deposit's result handler casts it to Activity for its dialogs.
	 */
	private static Context mContext;
	/**
	 * Read only by getClient, which hands it to each new Client.
	 */
	private static String mToken;
	
	/**
	 * 令牌初始化
	 * 
	 * @param context
	 *            Context.
	 * @param token
	 * 			  书朋令牌.
	 */
	public static synchronized void init(Context context, String token) {
		// Nothing is validated here; a null Context or token is stored as given and used by the
		// next Client or intent that is built.
		mContext = context;
		mToken = token;
	}
	/**
	 * 令牌初始化
	 * 
	 * @param context
	 * 			  Context.
	 * @param token
	 * 			  书朋令牌.
	 * @param connectionTimeout
	 * 			  The maximum period of time to establish the connection to web page , in milliseconds. A value of 0 or less keeps the client's default.
	 */
	public static synchronized void init(Context context, String token, int connectionTimeout) {
		mContext = context;
		mToken = token;
		mConnectionTimeout = connectionTimeout;
	}
	/**
	 * A new Client is built for every request, so a later init takes effect on the next call. A
	 * mConnectionTimeout of 0 or less selects the two-argument constructor, which keeps the
	 * client's default timeout.
	 */
	private static Client getClient() throws CaldanexException{
		Client client;
		if (mConnectionTimeout > 0) 
			client = new Client(mContext, mToken, mConnectionTimeout);
		else 
			client = new Client(mContext, mToken);
		return client;
	}
	/**
	 * 获取书单列表
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getBoardList(int p, int psize,String ver) throws CaldanexException {
		
		// Zero is accepted for both values and only negatives are rejected, before any request is
		// sent. Example: p=-1 with psize=10 throws here, and nothing goes over the network.
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		// A null ver becomes an empty string, so the map never holds a null value; most methods
		// below do the same.
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// getBoardById sends its request to the same endpoint; this call differs only in leaving
		// out boardid.
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_BOARD, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取指定书单BoardId中的书籍列表
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param boardid
	 *             整型类型的书单ID.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getBoardById(int p, int psize,int boardid, String ver) throws CaldanexException {
		
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		// boardid is sent without a range check, alongside the same paging parameters that
		// getBoardList sends.
		paramsMap.put("boardid", String.valueOf(boardid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_BOARD,paramsMap).getResponseAsString());
		return json;
		
	}
	/**
	 * 获取指定书籍id的书籍详细信息
	 * 
	 * @param id
	 *            书籍id.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONObject getBookDetailById(int id, String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		// id is not range-checked; any int, including 0 or a negative, is sent as it is.
		paramsMap.put("id", String.valueOf(id));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_BOOK,paramsMap).getResponseAsString());
		return json;
		
	}
		
	/**
	 * 获取顶级分类列表
	 * 
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getCategoryList(String ver) throws CaldanexException {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ver", ver ==null ? "" : ver);
		// URL_CATEGORY serves three calls that are told apart by their parameters. This one sends
		// none, getSecondCategoryList sends cid, and getBookListOfSecondCategory sends cid, scid
		// and paging. Only the last of these is parsed as a JSONObject.
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_CATEGORY, paramsMap).getResponseAsString());
		return json;
		
	}
	/**
	 * 获取二级分类列表
	 * 
	 * @param cid
	 *            顶级分类内部id.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getSecondCategoryList(int cid,String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("cid", String.valueOf(cid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_CATEGORY,paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取二级分类下的书籍列表
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param cid
	 * 			  分类内部id.
	 * @param scid
	 * 			  二级分类id.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getBookListOfSecondCategory(int p,int psize,int cid, int scid, String ver) throws CaldanexException {
		
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		// cid and scid are sent unchecked; only p and psize are validated.
		paramsMap.put("cid", String.valueOf(cid));
		paramsMap.put("scid", String.valueOf(scid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_CATEGORY,paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取评论 
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param bookid
	 *            书籍id.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getCommentByBookId(int p,int psize,int bookid, String ver) throws CaldanexException {
		
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		// bookid is not validated; only the paging values are.
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_CMNT, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 作者模糊搜索 
	 * 
	 * @param name
	 *            作者名称.
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 
	 * 注：name不能为空，p和psize不能小于0，psize不能大于30.
	 */
	public final static JSONObject getAuthorBookListByName(String name,int p,int psize, String ver) throws CaldanexException {
		// A null or empty name is rejected, but a name made only of spaces passes and is sent.
		if(name == null || "".equals(name) ) {
			throw new CaldanexException("name cannot be empty!");  
		}
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		// This upper bound applies only here and in getRandomAuthorByLength; the other paged calls
		// accept any non-negative psize. Example: psize 30 passes and psize 31 throws.
		if (psize > 30) {
			throw new CaldanexException("The value of psize cannot be larger than 30!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("name", name);
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));  
		paramsMap.put("ver", ver ==null ? "" : ver);
		// Shares URL_HOTAUTHOR with getRandomAuthorByLength, which sends length instead of name
		// and paging and parses an array.
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_HOTAUTHOR, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 根据长度获取随机作者 
	 * 
	 * @param length
	 *            作者数量，0到30之间.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getRandomAuthorByLength(int length, String ver) throws CaldanexException {
		// Both bounds are inclusive: 0 and 30 pass, while -1 and 31 throw.
		if(length > 30 || length < 0) {  
			throw new CaldanexException("length cannot be larger than 30 or smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("length", String.valueOf(length));
		paramsMap.put("ver", ver ==null ? "" : ver);
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_HOTAUTHOR, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 获取热门书籍 
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONArray getHotBooks(int p,int psize, String ver) throws CaldanexException {
		
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// Unlike most other paged lists, this response is parsed as a JSONArray, so callers get
		// the array itself with no enclosing object.
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_HOTBOOK, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取热门关键词 
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getHotWords(int p,int psize,String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// Same pattern as getHotBooks, but the body is parsed as a JSONObject.
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_HOTWORD, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取最新的书籍 
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getNewBookList(int p,int psize,String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null  ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_NEWBOOK, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取推荐书籍集合 
	 * 
	 * @param bookid
	 *            书籍ID.
	 * @param length
	 *            返回书籍条数，不能小于0.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getRecBooksById(int bookid, int length,String ver) throws CaldanexException {
		// Only a negative length is rejected; there is no upper bound here, unlike
		// getRandomAuthorByLength.
		if(length < 0) {  
			throw new CaldanexException("length cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put("length", String.valueOf(length));
		paramsMap.put("ver", ver ==null  ? "" : ver);
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_REC, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 根据书籍ID获取推荐该书同作者的书籍
	 * 
	 * @param bookid
	 *            书籍ID.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getRecAuthorBooksById(int bookid,String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		// bookid is the only selector; no count or paging is sent, so the server decides how many
		// books come back.
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_REC_AUTHOR, paramsMap).getResponseAsString());		
		return json;
		
	}
	/**
	 * 根据书籍ID获取推荐该书同二级分类的书籍 
	 * 
	 * @param bookid
	 *            书籍ID.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getRecCategoryBooksById(int bookid, String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put("ver", ver ==null  ? "" : ver);
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_REC_CATEGORY, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 获取搜索结果 
	 * 
	 * @param q
	 *            搜索内容，不能为空.
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param format
	 *            字段值为["txt"；"pdf"；"epub"]之一，其他值按"all"处理.参数可选.
	 * @param onebox 字段值为[0；1]之一，其他值按0处理.参数可选.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject .
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONObject getSearchResult(String q, int p, int psize, String format,int onebox,String ver) throws CaldanexException {
		
		// q is checked before paging, so an empty q with p=-1 reports the q error.
		if (q == null || "".equals(q)) {
			throw new CaldanexException("q cannot be empty!");  
		} 
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		
		
		// Any format other than txt, pdf or epub (compared ignoring case) becomes "all". A
		// matching value is sent with its original case. Example: "PDF" is sent as "PDF", while
		// "doc" and null are both sent as "all".
		if(format == null || "".equals(format) ||
				(!"txt".equalsIgnoreCase(format) && !"pdf".equalsIgnoreCase(format) && !"epub".equalsIgnoreCase(format))) {  
			format = "all";
		}
		// An out-of-range onebox is coerced to 0 rather than rejected, so 2 or -1 becomes 0.
		if(onebox != 0 && onebox != 1) { 
			onebox = 0;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("q", q);
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("format", format);
		paramsMap.put("onebox", String.valueOf(onebox));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_SEARCH, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 获取标签名称列表
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getTagList(int p,int psize, String ver) throws CaldanexException {
		
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_TAG, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 模糊搜索tagname标签列表
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param tagname
	 *            标签名称，不能为空.
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getTagByName(int p,int psize,String tagname, String ver) throws CaldanexException {
		
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		
		// Paging is checked before tagname, so p=-1 with an empty tagname reports the paging
		// error.
		if(tagname == null || "".equals(tagname) ) {
			throw new CaldanexException("tagname cannot be empty!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("tagname", tagname);
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// Same endpoint as getTagList; the added tagname parameter is what separates the two
		// requests.
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_TAG, paramsMap).getResponseAsString());		
		return json;
	}
	
	/**
	 * 返回所有top列表
	 * 
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getAllTopList(String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// Without topid the reply is parsed as an array; getTopInfoById sends topid and paging to
		// the same URL and parses an object.
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_TOP, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 获取top中所有书籍信息
	 * 
	 * @param topid
	 * 			  排行榜对象的ID.
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getTopInfoById(int topid,int p, int psize, String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("topid", String.valueOf(topid));
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_TOP, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 获取章节列表
	 * 
	 * @param bookid
	 * 			    书籍ID.
	 * @param p
	 *              第几页.
	 * @param psize
	 *              每页数量.
	 * @param desc
	 *              正序还是逆序. desc=0，正序。 desc=1，逆序
	 * @param ver
	 *            接口版本.参数可选.
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONObject getChapterList(int bookid,int p,int psize,int desc, String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		// Unlike onebox in getSearchResult, desc is not coerced: any value other than 0 or 1
		// throws before the request.
		if(desc != 0 && desc != 1 ) {  
			throw new CaldanexException("The value of desc must be 0 or 1!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("desc", String.valueOf(desc));
		paramsMap.put("ver", ver ==null ? "" : ver);
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_CHAPTER_LIST, paramsMap).getResponseAsString());		
		return json;
	}
	/**
	 * 获取热门网络小说
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getHotNetnovel(int p,int psize, String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_HOT_NETNOVEL, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取更新的网络小说
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getUpdateNetnovel(int p,int psize, String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_UPDATE_NETNOVEL, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取所有网络小说分类
	 * 
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONArray.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONArray getAllNetnovelCategory(int p,int psize, String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// Same URL as getNetnovelListByCid. This call omits cid and parses an array, while that
		// one sends cid and parses an object.
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_NETNOVEL_CATEGORY, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取对应分类下的网络小说
	 * 
	 * @param cid
	 *            分类ID.
	 * @param p
	 *            第几页.
	 * @param psize
	 *            每页数量.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 * 注：p和psize不能小于0.
	 */
	public final static JSONObject getNetnovelListByCid(int cid,int p,int psize, String ver) throws CaldanexException {
		if(p < 0 || psize < 0) {  
			throw new CaldanexException("The value of p and psize cannot be smaller than 0!");  
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("cid", String.valueOf(cid));
		paramsMap.put("p", String.valueOf(p));
		paramsMap.put("psize", String.valueOf(psize));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_NETNOVEL_CATEGORY, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取当前设备用户(按IMSI)的余额
	 * 
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return 金额.
	 * 
	 * @throws CaldanexException
	 */
	public final static int getBalance(String ver) throws CaldanexException {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The account is keyed by the device IMSI, which Util reads through mContext, so mContext
		// must already be set.
		paramsMap.put("imsi", Util.getIMSI(mContext));
		paramsMap.put("ver", ver ==null ? "" : ver);
		int balance = 0;
		try {
			JSONObject json = Util.stringToJSONObject(getClient().get(URL_ACCOUNT_INFO, paramsMap).getResponseAsString());
			// A missing or non-numeric balance field raises JSONException, which is rethrown as
			// CaldanexException. The initial 0 therefore reaches the caller only when the server
			// reports 0.
			balance = json.getInt("balance");
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs in getBalance method!");  
		} 
		return balance;
	}
	/**
	 * Fetches the ad list for a book. callbackAfterPay is its only caller and passes the result to
	 * outputByADAndContent, which reads pos and html from each element.
	 */
	private final static JSONArray getAD(int bookid,String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		JSONArray json = Util.stringToJSONArray(getClient().get(URL_AD, paramsMap).getResponseAsString());
		return json;
	}
	/**
	 * 获取指定内容章节
	 * 
	 * @param chapterid 
	 *            章节ID.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @return JSONObject.
	 * 
	 * @throws CaldanexException
	 */
	public final static JSONObject getChapterContent(long chapterid,String ver) throws CaldanexException {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("chapterid", String.valueOf(chapterid));
		paramsMap.put("ver", ver ==null ? "" : ver);
		
		// Starts as an empty object so that the status-3 branch below has an object to put content
		// into; on success the parsed reply replaces it.
		JSONObject json = new JSONObject();
		try {
			 json = Util.stringToJSONObject(getClient().get(URL_CHAPTER_CONTENT, paramsMap).getResponseAsString());
		 }catch (CaldanexException e) {
				try {
					// status 3 yields empty content instead of an error
					if(e.getStatusCode() == 3) {
						json.put("content", "");
					} else {
						// Other status codes are rethrown with the same error text and code. This
						// throw is not a JSONException, so it leaves the method instead of
						// reaching the inner catch.
						throw new CaldanexException(e.getError(), e.getStatusCode());
					}
				} catch (JSONException e1) {
					// Reached only when json.put itself fails with JSONException.
					throw new CaldanexException("This chapter content resource isnot exist!");  
				}  
		}
		
		return json;
	}
	/**
	 * Charges the device account for one item and returns the server reply with type, bookid and
	 * id written into it. This lets callbackAfterPay tell what was bought without extra arguments.
	 * For type "chapter" the id is sent under chapterid, next to imsi, bookid and ver.
	 */
	private final static JSONObject pay(String type,int bookid, Long id, String ver) throws CaldanexException {
		Map<String, String> paramsMap = new HashMap<String, String>();
		String imsi = Util.getIMSI(mContext);
		String field = "";
		if (type.equals("chapter")) {
			field = "chapterid";
		} 
		paramsMap.put("imsi", imsi);
		paramsMap.put("bookid", String.valueOf(bookid));
		paramsMap.put(field, String.valueOf(id));
		paramsMap.put("ver", ver ==null ? "" : ver);
		// payByAlipay reads status from this object, and callbackAfterPay also reads paid and
		// balance.
		JSONObject json = Util.stringToJSONObject(getClient().get(URL_ACCOUNT_PAY, paramsMap).getResponseAsString());
				
		try {
			// These are written after parsing, so they overwrite any server fields with the same
			// names.
			json.put("type", type);
			json.put("bookid", bookid);
			json.put("id", id);
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs in pay method!");  
		}
		return json;
	}
	
	/**
	 * Requests a deposit order for the amount deposit on the given platform, identified by the
	 * IMSI and phone number read from mContext. It returns the reply's tradeinfo string, which
	 * deposit passes to Alipay.pay. A reply without tradeinfo becomes a CaldanexException.
	 */
	private final static String getOrderInfo(int platform, int deposit,String ver) throws CaldanexException {
		Map<String, String> paramsMap = new HashMap<String, String>();
		String imsi = Util.getIMSI(mContext);
		paramsMap.put("imsi", imsi);
		paramsMap.put("phone", Util.getPhoneNumber(mContext));
		paramsMap.put("fee", String.valueOf(deposit));
		paramsMap.put("platform", String.valueOf(platform));
		String orderInfo = null;
		try {
			JSONObject json = Util.stringToJSONObject(getClient().get(URL_ACCOUNT_DEPOSIT, paramsMap).getResponseAsString());
			orderInfo = json.getString("tradeinfo");
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs in getOrderInfo method!");  
		}
		return orderInfo;
	}
	
	/**
	 * 通过支付宝给当前设备用户充值余额
	 * 
	 * @param context
	 *            Context.
	 * @param platform
	 *            支付平台.
	 * @param deposit
	 *            充值金额.
	 * @param callback
	 *            充值成功时收到what=1的消息.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @throws CaldanexException
	 */
	public final static void deposit(Context context, int platform, int deposit,
			final Handler callback,String ver) throws CaldanexException {
		// The stored context is later cast to Activity for dialogs, so it must be an Activity. The
		// anonymous Handler below binds to the calling thread's Looper, so deposit must run on a
		// thread that has one, such as the main thread.
		mContext = context;
		final Alipay ali = new Alipay(mContext);
		// When detectMobileSP returns false, no order is requested, nothing is thrown and callback
		// receives no message.
		boolean isExist = ali.detectMobileSP();
		if (isExist == true) {
			String orderinfo = getOrderInfo(platform, deposit, ver);
			boolean bRet = ali.pay(orderinfo, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Only what 1 is handled; every other message falls through to the default
					// case unchanged.
					switch (msg.what) {
					case 1: {
						Util.closeProgress();
						// obj must be a JSONObject holding strRet; any other type throws
						// ClassCastException, which the catch below turns into the failure dialog.
						JSONObject obj = (JSONObject) msg.obj;
						try {
							String strRet = obj.getString("strRet");
							String tradeStatus = "resultStatus=";
							String memoStatus = ";memo=";
							String resultStatus = ";result=";

							// strRet is split by marker positions. Example:
							// "resultStatus={9000};memo={done};result={x}" gives tradeStatus
							// "{9000}" and memoStatus "{done}". If a marker is missing, indexOf
							// returns -1, substring throws, and the catch shows the failure
							// dialog.
							int istatusStart = strRet.indexOf(tradeStatus);
							int imemoStart = strRet.indexOf(memoStatus);
							int iresultStart = strRet.indexOf(resultStatus);

							istatusStart = istatusStart + tradeStatus.length();
							tradeStatus = strRet.substring(istatusStart,
									imemoStart);

							
							imemoStart = imemoStart + memoStatus.length();
							memoStatus = strRet.substring(imemoStart,
									iresultStart);
							
							// A checkSign result of 1 shows the tampered-order dialog and callback
							// gets nothing; any other result goes on to the status check.
							ResultChecker resultChecker = new ResultChecker(strRet);
							int retVal =  resultChecker.checkSign();
							//验签失败
							if(retVal == 1){
								Util.showDialog((Activity) mContext, "提示", "您的订单信息已被非法篡改",
										android.R.drawable.ic_dialog_alert, "确定");
							} else {
								// Only the exact "{9000}", braces included, sends callback a what
								// 1 message with a text obj. Any other status shows the memo with
								// braces stripped, so "{done}" is shown as "done".
								if (tradeStatus.equals("{9000}")) {
									Message message = new Message();
									message.what = 1;
									message.obj = "充值成功";
									callback.sendMessage(message);
								} else {
									Util.showDialog((Activity) mContext, "提示",
											memoStatus.replaceAll("[{}]", ""),
											android.R.drawable.ic_dialog_info, "确定");
								}
							}
						} catch (Exception e) {
							Util.showDialog((Activity) mContext, "提示",
									"对不起，支付宝充值失败",
									android.R.drawable.ic_dialog_info, "确定");
						}
						break;
					}
					default:
						break;
					}
					super.handleMessage(msg);
				}
			}, 1);

			// When pay accepts the order, any earlier progress dialog is closed and a new one
			// stays up until case 1 above calls closeProgress.
			if (bRet == true) {
				Util.closeProgress();
				// 显示等候框
				Util.showProgress(mContext, null, "正在充值", false, true);
			}
		}
	}
	
	/**
	 * Splices each ad's html into content at its pos, in array order, then turns newlines into
	 * <br/>. Each pos is measured against the text as already changed: "abcdef" with {2,"X"} then
	 * {4,"Y"} gives "abXcdef", then "abXcYdef". A pos outside 0 to the current length makes
	 * substring throw StringIndexOutOfBoundsException, which passes through unwrapped.
	 */
	private final static String outputByADAndContent(JSONArray ads,String content) throws CaldanexException {
		
		try {
			for(int i = 0, len = ads.length(); i < len; i++) {
			 
				JSONObject ad = ads.getJSONObject(i);
				int pos = ad.getInt("pos");
				String html = ad.getString("html");
				content = content.substring(0, pos) + html + content.substring(pos); 
			}
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs in outputByADAndContent method!");  
		}
		
		// The replacement runs after insertion, so newlines inside the ad html are converted too.
		return content.replace("\n", "<br/>"); 
		
	}
	
	/**
	 * Builds the message a payChapter caller receives: what 1 and a JSONObject holding paid,
	 * status and balance copied from info. For chapters it also holds the ad-merged content, which
	 * takes two more GETs (ads, then content) before anything is sent.
	 */
	private final static void callbackAfterPay(Handler callback, JSONObject info,String ver) throws CaldanexException {
		try {
			// type decides whether chapter content is fetched; any other type forwards only paid,
			// status and balance.
			String type =  info.getString("type");
			JSONObject json = new JSONObject();
			int bookid = info.getInt("bookid");
			if (type.equals("chapter")) {
				long chapterid = info.getLong("id");
				JSONArray tpl = getAD(bookid,ver);
				String content = getChapterContent(chapterid,ver).getString("content");
				json.put("content", outputByADAndContent(tpl,content));
			}
			// If any of these fields is missing, getString throws JSONException, which is rethrown
			// as CaldanexException, and no message is sent.
			json.put("paid", info.getString("paid"));
			json.put("status", info.getString("status"));
			json.put("balance", info.getString("balance"));
			Message msg = new Message();
			msg.what = 1;
			msg.obj = json;
			callback.sendMessage(msg);
		} catch (JSONException e) {
			throw new CaldanexException("JSONException occurs in payCallback method!");  
		}
	}
	
	/**
	 * Tries pay first, and on status "success" passes the result straight to callbackAfterPay.
	 * Otherwise it starts a deposit on platform 0 with its own handler. When deposit reports
	 * success, that handler pays again and delivers the new result.
	 */
	private final static void payByAlipay(final String type, final int bookid, final Long id, int deposit,final Handler callback,final String ver) throws CaldanexException {
		// after a successful deposit, retry the payment
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what 1 from deposit's handler means the top-up succeeded. The retried pay and
				// callbackAfterPay, including their network requests, then run on this handler's
				// thread.
				if (msg.what == 1) {
					try {
						JSONObject info = pay(type,bookid,id,ver);
						callbackAfterPay(callback,info,ver);
					} catch (CaldanexException e) {
					}
				}
			}
		};
		// This first pay is outside the try, so its CaldanexException reaches the caller. Anything
		// thrown later, including CaldanexException from callbackAfterPay or deposit, ends in the
		// Toast below instead.
		JSONObject info = pay(type,bookid,id,ver);
		try {
			if (info.getString("status").equals("success")) {
				callbackAfterPay(callback,info,ver);
			} else {
				deposit(mContext, 0, deposit, handler, ver);
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "Failure calling remote service",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fixes type to "chapter", so pay sends the id as chapterid and callbackAfterPay fetches and
	 * merges the chapter content.
	 */
	private final static void payChapterByAlipay(int bookid, long chapterid,int deposit, Handler callback,String ver) throws CaldanexException {
		payByAlipay("chapter", bookid, chapterid,deposit, callback,ver);
	}
	
	/**
	 * 给章节内容付费
	 * 
	 * @param context Context.
	 * @param bookid 书籍ID.
	 * @param chapterid 章节ID.
	 * @param deposit 余额不足时的充值金额.
	 * @param callback 支付回调.
	 * @param ver
	 *            接口版本.参数可选.
	 * 
	 * @throws CaldanexException
	 */
	public final static void payChapter(Context context, int bookid,
			long chapterid, int deposit, Handler callback,String ver) throws CaldanexException {
		// Set before any request because pay and getOrderInfo read the IMSI and phone number
		// through mContext.
		mContext = context;
		payChapterByAlipay(bookid, chapterid, deposit, callback,ver);
	}

	/**
	 * 新浪微博登录
	 * 
	 * @param context Context.
	 * 
	 * @throws CaldanexException
	 */
	public final static void loginSina(Context context) throws CaldanexException {
		// Uses the given Context directly and leaves the shared mContext unchanged.
		OpenLogin openLogin = new OpenLogin(context);
		openLogin.Sina();
	}
	/**
	 * QQ登录
	 * 
	 * @param context Context.
	 * 
	 * @throws CaldanexException
	 */
	public final static void loginQQ(Context context) throws CaldanexException {
		OpenLogin openLogin = new OpenLogin(context);
		openLogin.QQ();
	}
	
	/**
	 * Front end over DownloadManagerCore and DownloadService. Commands go to the service as
	 * intents, while job lists come from the core's in-memory task maps or from the DownloadModel
	 * database. It reads the outer mContext, so init must run before construction.
	 */
	public static class DownloadManager {
		private DownloadModel mDbService;
		public static final String TICKER_TEXT = "tickerText";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String STATUS = "status";
		public static final String URL = "url";
		public static final String IS_COMPLETE = "isComplete";

		public DownloadManager(int activeJob, String broadCast, String downloadRootDir) {
			// mDbService is always null when a constructor starts, so each new DownloadManager
			// creates a DownloadModel and installs it in DownloadManagerCore.
			if (mDbService == null) {
				mDbService = new DownloadModel(mContext);
				DownloadManagerCore.setDownloadMode(mDbService);
			}
			DownloadManagerCore.getInstance(mContext);
			// These are static fields on DownloadManagerCore, so the most recently constructed
			// DownloadManager sets the broadcast action and paths for all. "temp/" is appended
			// directly, so the root needs a trailing separator: "/data/books/" gives
			// "/data/books/temp/".
			DownloadManagerCore.ACTION_DOWNLOAD = broadCast;
			DownloadManagerCore.DOWNLOAD_FILE_PATH_TEMP = downloadRootDir + "temp/";
			DownloadManagerCore.DOWNLOAD_FILE_PATH_FORMAT = downloadRootDir;
		}
		
		public DownloadManager(int activeJob, String broadCast) {
			// The default root is the package name plus "/", for example "com.example.reader/",
			// with temp files under "com.example.reader/temp/". mContext must already be set, or
			// getPackageName throws NullPointerException.
			this(activeJob,broadCast,mContext.getPackageName() + "/");
		}

		public void startJob(String url, String filename) throws CaldanexException {
			// "".equals(x) is false for null, so testing for empty before null cannot throw; both
			// null and empty values are rejected.
			if ("".equals(url) || "".equals(filename) || filename == null || url == null) {
				throw new CaldanexException("Please check url and filename is not empty !");
			}
			// The flag extra carries the TaskStatus description that tells the service which
			// action to take. Repeated startService calls reach a running service again rather
			// than creating a second one.
			Intent intent = new Intent(mContext, DownloadService.class);
			intent.putExtra("uri", url);
			intent.putExtra("flag", TaskStatus.START.getDescription());
			intent.putExtra("filename", filename);
			mContext.startService(intent);
		}

		public void stopJob(String url) throws CaldanexException {
			if ("".equals(url) || url == null) {
				throw new CaldanexException("Please check url is not empty !");
			}
			Intent intent = new Intent(mContext, DownloadService.class);
			intent.putExtra("uri", url);
			// Pausing is keyed by the same uri extra as startJob, so the url must match the one
			// used to start the job.
			intent.putExtra("flag", TaskStatus.PAUSED.getDescription());
			mContext.startService(intent);
		}

		public void removeJob(String url) throws CaldanexException {
			if ("".equals(url) || url == null) {
				throw new CaldanexException("Please check url is not empty !");
			}
			Intent intent = new Intent(mContext, DownloadService.class);
			intent.putExtra("uri", url);
			intent.putExtra("flag", TaskStatus.DELETE.getDescription());
			mContext.startService(intent);
		}

		public void removeAllJob() {
			Intent intent = new Intent(mContext, DownloadService.class);
			// No uri extra is sent; the flag alone selects removing every job.
			intent.putExtra("flag", TaskStatus.DELETE_ALL.getDescription());
			mContext.startService(intent);
		}

		public List<DownloadFileInfo> getRuningJob() {
			// Copies each task's file info into a new list, whose order follows the map's
			// iteration order; an empty map yields an empty list.
			Map<String, DownloadTask> map = DownloadManagerCore.getRuningTask();
			List<DownloadFileInfo> fileInfoMap = new ArrayList<DownloadFileInfo>();
			for (String key : map.keySet()) {
				fileInfoMap.add(map.get(key).getDownloadFileInfo());
			}
			return fileInfoMap;
		}

		public List<DownloadFileInfo> getPauseJob() {
			Map<String, DownloadTask> map = DownloadManagerCore.getPauseTask();
			List<DownloadFileInfo> fileInfoMap = new ArrayList<DownloadFileInfo>();
			for (String key : map.keySet()) {
				fileInfoMap.add(map.get(key).getDownloadFileInfo());
			}
			return fileInfoMap;
		}

		public List<DownloadFileInfo> getWaitingJob() {
			Map<String, DownloadTask> map = DownloadManagerCore.getWaitingTask();
			List<DownloadFileInfo> fileInfoMap = new ArrayList<DownloadFileInfo>();
			for (String key : map.keySet()) {
				fileInfoMap.add(map.get(key).getDownloadFileInfo());
			}
			return fileInfoMap;
		}

		public List<DownloadFileInfo> getCompletedJob() {
			DownloadModel model = new DownloadModel(mContext);
			// Read from the database through a new DownloadModel on each call, not from
			// DownloadManagerCore's in-memory maps, and filtered by the COMPLETED status id.
			return model.queryByDownloadStatus(TaskStatus.COMPLETED.getId());
		}

		public List<DownloadFileInfo> getJob() {
			DownloadModel model = new DownloadModel(mContext);
			// Same database source as getCompletedJob, but with the unfiltered query.
			return model.query();
		}

		public void destroyService() {
			// Stops the service that the job methods start; a later startJob starts it again
			// through startService.
			Intent intent = new Intent(mContext, DownloadService.class);
			mContext.stopService(intent);
		}
	}
}
