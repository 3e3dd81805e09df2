/*
 * Client for a book service. Every request method except postYQS adds an action name under key "a"
 * and a module name (Books, User, Setting or Pay) under key "m" to the caller's BookParameters. It
 * then posts them to book_url through Utility.openUrl and turns the JSON reply into one of three
 * things: entity objects from the matching builder, a HashMap of named values, or the raw
 * JSONObject or string. Book-list calls share getBooksList and chapter-directory calls share
 * commonGetBookChapters, so the action name is the only thing that differs between them. Instances
 * come from the lazily created singleton in getInstance, while postYQS posts a signed form to a
 * separate partner address with its own HttpClient.
 */
package com.jalnovel.book.api;

import android.content.Context;
import android.util.Log;

import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.api.net.Utility;
import com.jalnovel.book.entity.BookChapterType;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.CardType;
import com.jalnovel.book.entity.Comment;
import com.jalnovel.book.entity.CommentPage;
import com.jalnovel.book.entity.Orderform;
import com.jalnovel.book.entity.Payment;
import com.jalnovel.book.entity.Rank;
import com.jalnovel.book.entity.Sort;
import com.jalnovel.book.entity.SpecialTopic;
import com.jalnovel.book.entity.StartPic;
import com.jalnovel.book.entity.UserInfo;
import com.jalnovel.book.entity.impl.BookChapterTypeBuilder;
import com.jalnovel.book.entity.impl.BookInfoBuilder;
import com.jalnovel.book.entity.impl.CardTypeBuilder;
import com.jalnovel.book.entity.impl.CommentBuilder;
import com.jalnovel.book.entity.impl.CommentPageBuilder;
import com.jalnovel.book.entity.impl.OrderformBuilder;
import com.jalnovel.book.entity.impl.PaymentBuilder;
import com.jalnovel.book.entity.impl.RankBuilder;
import com.jalnovel.book.entity.impl.SortBuilder;
import com.jalnovel.book.entity.impl.SpecialTopicBuilder;
import com.jalnovel.book.entity.impl.UserInfoBuilder;
import com.jalnovel.book.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssduApi {
	private static final String TAG = "RssduApi";
	private String strInterface;
	/**
	 * Single shared instance, created on the first getInstance call; the constructor is private,
	 * so getInstance is the only way to obtain one.
	 */
	private static RssduApi request;
	/**
	 * Request key under which each call puts its action name; TYPE below is the key for the
	 * module, so getSortList sends a=getSortList and m=Books.
	 */
	public static final String method = "a";
	public static final String TYPEID = "typeId";
	public static final String CATEGORY = "category";
	public static final String pageNo = "pageNo";
	public static final String pageSize = "pageSize";
	public static final String TYPE = "m";
	public static final String TYPE2 = "type2";

	/**
	 * Partner endpoint used only by postYQS; every other request in this class goes to book_url.
	 */
	private static final String yqs_url = "http://shake-partner.example:7089/moneyTree/giveShake";
	/**
	 * Endpoint for every BookParameters-based request; the field is not final, so a new value
	 * would affect all later calls on the singleton.
	 */
	private static String book_url = "http://books-api.example/androidAPIV2/index.php";
	private static String caldanex_url = "";

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static RssduApi getInstance() {
		if (request == null)
			request = new RssduApi();
		return request;
	}

	private RssduApi() {
	}

	/**
	 * 积分墙换取积分
	 */
	public JSONObject addRuiduMoney(Context context, BookParameters parameter)
			throws IOException, JSONException {
		// The action and module are added to the caller's own parameter object, so it still holds
		// them after the call returns; the reply is handed back as parsed JSON with no further
		// checks.
		parameter.add(method, "addScoreWallNew");
		parameter.add(TYPE, "Setting");
		// Every request method in this class passes "POST", null and true to Utility.openUrl in
		// the same way, differing only in the parameters it carries.
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject js = new JSONObject(result);
		return js;
	}

	/**
	 * 获取特价书籍列表
	 */
	public ArrayList<Bookinfo> getSpecialBooksList(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getSpecialBooksList");
		parameter.add(TYPE, "Books");
		// Shares getBooksList with the other list calls, so the reply must contain a "book" array
		// or a JSONException is thrown.
		return getBooksList(context, parameter);

	}

	/**
	 * 获取最新上架书籍列表
	 */
	public ArrayList<Bookinfo> getNewBooksList(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getNewBooksList");
		parameter.add(TYPE, "Books");
		return getBooksList(context, parameter);

	}

	/**
	 * 获得可读书籍顶通告，首页图片轮播
	 */
	public ArrayList<Bookinfo> getRecommendtop(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getRecommendtop");
		parameter.add(TYPE, "Books");
		return getBooksList(context, parameter);

	}

	/**
	 * 获得可读书籍推荐列表
	 */
	public ArrayList<Bookinfo> getRecommendList(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getRecommendList");
		parameter.add(TYPE, "Books");

		return getBooksList(context, parameter);

	}

	/**
	 * 获取专题内容
	 */
	public ArrayList<SpecialTopic> getSpecial(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getSpecial");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		// getJSONArray throws JSONException when "special" is missing, unlike the opt lookups used
		// in several other methods.
		JSONArray special = json.getJSONArray("special");

		SpecialTopicBuilder build = new SpecialTopicBuilder();
		ArrayList<SpecialTopic> spec = build.build(special);
		return spec;
	}

	/**
	 * 获得书籍信息
	 */
	public Bookinfo getBookInfo(Context context, BookParameters parameter)
			throws JSONException, IOException {
		// Sends the same getBookDetails action as getBookDetails below but keeps only the
		// bookDetail object, ignoring comments and similar books.
		parameter.add(method, "getBookDetails");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		BookInfoBuilder builder = new BookInfoBuilder();
		// optJSONObject yields null when bookDetail is absent, and that null goes straight to the
		// builder.
		JSONObject json_book = json.optJSONObject("bookDetail");
		Bookinfo b = builder.build(json_book);
		return b;
	}

	/**
	 * 获取书籍详细(包括简介，评论，相似)
	 */
	public HashMap<String, Object> getBookDetails(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getBookDetails");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		// Result keys are book, sumCount (raw value, null if absent), comments and books; the two
		// lists stay null rather than empty when their arrays are missing.
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject json = new JSONObject(result);
		BookInfoBuilder builder = new BookInfoBuilder();
		JSONObject json_book = json.optJSONObject("bookDetail");
		Bookinfo b = builder.build(json_book);
		map.put("book", b);
		JSONArray json_comment = json.optJSONArray("comment");
		map.put("sumCount", json.opt("sumCount"));
		ArrayList<Comment> comments = null;
		if (null != json_comment) {
			CommentBuilder commentBuilder = new CommentBuilder();
			comments = commentBuilder.build(json_comment);
		}
		map.put("comments", comments);
		JSONArray json_like_book = json.optJSONArray("bookLike");
		ArrayList<Bookinfo> books = null;
		// The same BookInfoBuilder instance is reused, here through its array overload, to build
		// the similar-book list.
		if (null != json_like_book)
			books = builder.build(json_like_book);
		map.put("books", books);
		return map;
	}

	/**
	 * 获取书籍评论分页
	 */
	public CommentPage getBookComments(Context context, BookParameters parameter)
			throws JSONException, IOException {
		// Shares the getBookComments action with getComments; this variant hands the whole reply
		// to CommentPageBuilder instead of extracting the comments array.
		parameter.add(method, "getBookComments");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		CommentPageBuilder builder = new CommentPageBuilder();
		JSONObject json = new JSONObject(result);
		CommentPage commentPage = builder.build(json);
		return commentPage;
	}

	/**
	 * 获取书籍评论列表及总数
	 */
	public HashMap<String, Object> getComments(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getBookComments");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		CommentBuilder builder = new CommentBuilder();
		JSONObject json = new JSONObject(result);
		// optJSONArray gives null when "comments" is missing, and that null is passed to the
		// builder as is.
		ArrayList<Comment> comments = builder.build(json.optJSONArray("comments"));
		// Initial capacity 2 matches the two keys stored: comments and sumCount.
		HashMap<String, Object> map = new HashMap<String, Object>(2);
		map.put("comments", comments);
		map.put("sumCount", json.opt("sumCount"));
		return map;
	}

	/**
	 * 发表书籍评论
	 */
	public JSONObject addBookComment(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "addBookComment");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		return json;
	}

	/**
	 * 获取销量风行榜(包括日，周，月榜)
	 */
	public ArrayList<Rank> getRankList(Context context, BookParameters parameter)
			throws JSONException, IOException {
		// The builder's result is added into this fresh list, so the caller receives a list
		// distinct from the one the builder returned.
		ArrayList<Rank> ranks = new ArrayList<Rank>();
		parameter.add(method, "getRankList");
		parameter.add(TYPE, "Books");
		RankBuilder builder = new RankBuilder();
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		// Throws JSONException when the reply has no "rank" array.
		ranks.addAll(builder.build(json.getJSONArray("rank")));
		return ranks;
	}
	
	/**
	 * 获取风行榜书籍列表
	 */
	public ArrayList<Bookinfo> getRankBooksList(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getRankBooksList");
		parameter.add(TYPE, "Books");
		return getBooksList(context, parameter);
	}

	
	/**
	 * 获取分类列表
	 */
	public ArrayList<Sort> getSortList(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "getSortList");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		SortBuilder builder = new SortBuilder();
		JSONObject json = new JSONObject(result);
		// Required array: a reply without "sort" throws JSONException.
		JSONArray json_sort = json.getJSONArray("sort");
		ArrayList<Sort> sorts = builder.build(json_sort);
		return sorts;
	}
	
	/**
	 * 获取分类书籍列表
	 */
	public ArrayList<Bookinfo> getSortBooksList(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getSortBooksList");
		parameter.add(TYPE, "Books");
		// Like the other list calls, only the action name differs; parsing is done by
		// getBooksList.
		return getBooksList(context, parameter);
	}
	
	/**
	 * 获得书籍章节目录列表（全部）
	 */
	public HashMap<String, Object> getBookChapters(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getBookChapters");
		parameter.add(TYPE, "Books");
		// The three chapter-directory calls differ only in their action name; all parsing lives in
		// commonGetBookChapters.
		HashMap<String, Object> map = commonGetBookChapters(context, parameter);
		return map;
	}

	/**
	 * 分页-获得章节目录
	 */
	public HashMap<String, Object> getBookChapterByPage(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getBookChapterByPage");
		parameter.add(TYPE, "Books");
		HashMap<String, Object> map = commonGetBookChapters(context, parameter);
		return map;
	}

	/**
	 * 同步服务器章节目录
	 */
	public HashMap<String, Object> synBookChapters(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "synBookChapters");
		parameter.add(TYPE, "Books");
		HashMap<String, Object> map = commonGetBookChapters(context, parameter);
		return map;
	}
	
	/**
	 * Sends the same getBookChapters action as getBookChapters above but returns the parsed reply
	 * object without building chapter types.
	 */
	public JSONObject getChapters(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "getBookChapters");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		return json;
	}

	/**
	 * 获得章节内容
	 */
	public JSONObject getBookChapterContents(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "getBookChapterContent");
		parameter.add(TYPE, "Books");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		return json;
	}

	/**
	 * 获得多义字
	 */
	public JSONArray getMoreWord(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "getMoreWord");
		parameter.add(TYPE, "Books");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		// Returns null rather than throwing when the reply has no "words" array.
		JSONArray json_words = json.optJSONArray("words");
		return json_words;
	}

	/**
	 * 搜索书籍
	 */
	public HashMap<String, Object> search(Context context,
			BookParameters parameter) throws JSONException, IOException {
		parameter.add(method, "search");
		parameter.add(TYPE, "Books");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		BookInfoBuilder builder = new BookInfoBuilder();
		JSONObject json = new JSONObject(res);
		// optInt falls back to 0 when count is missing, while a missing "book" array throws
		// JSONException on the next line.
		int count = json.optInt("count");
		JSONArray json_book = json.getJSONArray("book");
		ArrayList<Bookinfo> bookinfos = builder.build(json_book);
		// Result keys: count (an Integer) and book (the Bookinfo list).
		HashMap<String, Object> book_map = new HashMap<String, Object>(2);
		book_map.put("count", count);
		book_map.put("book", bookinfos);
		return book_map;
	}

	/**
	 * 登录
	 */
	public JSONObject noRegisterLogin(Context context, BookParameters parameter)
			throws IOException, JSONException, NullPointerException {
		// Sends the userLogin action in the User module.
		parameter.add(method, "userLogin");
		parameter.add(TYPE, "User");
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		// Logs the full reply at info level.
		Log.i(TAG, "返回：" + json.toString());
		return json;
	}

	/**
	 * 获取手机客户端计费号码
	 */
	public String getTerminalNum(Context context, BookParameters parameter)
			throws IOException, JSONException, NullPointerException {
		parameter.add(method, "getTerminalNum");
		parameter.add(TYPE, "Setting");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		// optString returns an empty string instead of null when "number" is absent.
		String sendPhoneNumber = json.optString("number");
		return sendPhoneNumber;

	}
	
	/**
	 * 获取用户信息
	 */
	public HashMap< String , Object > getUserInfo(
			Context context , BookParameters parameter
	) throws IOException, JSONException {
		parameter.add(method, "getUserInfo");
		parameter.add(TYPE, "User");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		UserInfoBuilder builder = new UserInfoBuilder();
		UserInfo user_info = builder.build(json.optJSONObject("user"));
		int login_state = json.optInt("state");
		// A missing state reads as 0 through optInt; the user is stored under userinfo here, while
		// userLoginByPwdName uses the key user.
		HashMap<String , Object> mps = new HashMap<String,Object>();
		mps.put("userinfo", user_info);
		mps.put("state", login_state);
		return mps; 
	}
	
	/**
	 * 检测用户名，密码是否正确
	 */
	public HashMap<String , Object> userLoginByPwdName(
			Context context , BookParameters parameter
	) throws IOException, JSONException{
		parameter.add(method, "userLoginByPwdName");
		parameter.add(TYPE, "User");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		UserInfoBuilder builder = new UserInfoBuilder();
		UserInfo user = builder.build(json.optJSONObject("user"));
		HashMap<String , Object> map = new HashMap<String , Object>();
		map.put("user", user);
		map.put("state", json.optInt("state"));
		return map;
	}
	
	/**
	 * 获取书架
	 */
	public ArrayList<Bookinfo> getUserBookShell(
			Context context , BookParameters parameter
	) throws IOException, JSONException{
		parameter.add(method, "getUserBookShell");
		parameter.add(TYPE, "Books");
		return getBooksList(context, parameter);
	}
	
	/**
	 * 收藏书籍
	 */
	public String addStow(Context context , BookParameters parameter)
	throws IOException, JSONException{
		parameter.add(method, "addStow");
		parameter.add(TYPE, "Books");
		// The reply is returned as the raw string; parsing is left to the caller.
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		return res;
	}
	
	/**
	 * 删除收藏书籍
	 */
	public String deleteStow(Context context , BookParameters parameter)
	throws IOException, JSONException{
		parameter.add(method, "deleteStow");
		parameter.add(TYPE, "Books");
		// Like addStow, returns the raw reply string.
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		return res;
	}
	/**
	 * 购买书籍
	 */
	public JSONObject buybook(Context context, BookParameters parameter)
	throws IOException, JSONException {
		parameter.add(method, "buybook");
		parameter.add(TYPE, "Books");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		return json;
	}

	/**
	 * 获取充值支付卡类型
	 */
	public ArrayList<CardType> getMoneyCardType(Context context,
			BookParameters parameter) throws IOException, JSONException {
		parameter.add(method, "getMoneyCardType");
		parameter.add(TYPE, "Pay");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		// A missing cardType array becomes null and is passed to the builder as is.
		JSONArray json_cardType = json.optJSONArray("cardType");
		CardTypeBuilder builder = new CardTypeBuilder();
		ArrayList<CardType> cardTypes = builder.build(json_cardType);
		return cardTypes;
	}

	/**
	 * 获取支付方式列表
	 */
	public ArrayList<Payment> getPayWay(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "getPayWay");
		parameter.add(TYPE, "Pay");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		// Reads the payment_list array; when it is absent, null is handed to PaymentBuilder.
		JSONArray json_payment = json.optJSONArray("payment_list");
		PaymentBuilder builder = new PaymentBuilder();
		ArrayList<Payment> payments = builder.build(json_payment);
		return payments;
	}

	/**
	 * 提交订单
	 */
	public Orderform submitOrder(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "submitOrder");
		parameter.add(TYPE, "Pay");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		OrderformBuilder builder = new OrderformBuilder();
		// Builds from the orderinfo object; null reaches the builder when it is absent.
		return builder.build(json.optJSONObject("orderinfo"));
	}

	/**
	 * 校验支付方式
	 */
	public String checkPayWay(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "checkPayWay");
		parameter.add(TYPE, "Pay");
		// Returns the raw reply string without parsing.
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		return res;
	}

	/**
	 * 支付成功
	 */
	public JSONObject paySuccess(Context context, BookParameters parameter)
			throws JSONException, IOException {
		parameter.add(method, "paySuccess");
		parameter.add(TYPE, "Pay");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		return json;
	}

	/**
	 * Shared by every book-list call: posts the already prepared parameters, logs the raw reply
	 * and builds Bookinfo objects from the required "book" array. It adds no action or module
	 * itself, so callers must set both first, and a reply without "book" throws JSONException.
	 */
	private ArrayList<Bookinfo> getBooksList(Context context,
			BookParameters parameter) throws JSONException, IOException {
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		Log.i(TAG, "getBooksList返回数据：" + result);
		BookInfoBuilder builder = new BookInfoBuilder();
		JSONObject json = new JSONObject(result);
		JSONArray json_book = json.getJSONArray("book");
		ArrayList<Bookinfo> bookinfos = builder.build(json_book);
		return bookinfos;
	}

	/**
	 * Shared parser for the three chapter-directory actions; like getBooksList it adds no action,
	 * so the caller must set a and m before calling.
	 */
	private HashMap<String, Object> commonGetBookChapters(Context context,
			BookParameters parameter) throws JSONException, IOException {
		String result = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(result);
		BookChapterTypeBuilder chapterTypeBuilder = new BookChapterTypeBuilder();
		// optInt yields 0 when bookId is absent, and that 0 is still stored and assigned to the
		// builders.
		int bookId = json.optInt("bookId");
		// Assigned before build runs, on both the nested chapter builder and the type builder, so
		// both carry the reply's bookId while building.
		chapterTypeBuilder.chpaterBuilder.bookId = bookId;
		chapterTypeBuilder.serverBookId = bookId;
		JSONArray json_chapterTypes = json
				.optJSONArray("chapterTypes");
		ArrayList<BookChapterType> chapterTypes = chapterTypeBuilder
				.build(json_chapterTypes);
		HashMap<String, Object> map = new HashMap<String, Object>();
		// count is stored raw through opt, so it is null when absent; bookId is stored as the
		// parsed int.
		map.put("count", json.opt("count"));
		map.put("bookId", bookId);
		map.put("chapterTypes", chapterTypes);
		return map;
	}
	
	/**
	 * 获取货架
	 */
	public ArrayList<Bookinfo> getBookShell(Context context,
			BookParameters parameter) throws IOException, JSONException {
		parameter.add(method, "getBookShell");
		parameter.add(TYPE, "Books");
		return getBooksList(context, parameter);
	}
	
	/**
	 * 获取开机动画图片
	 */
	public StartPic getStartPic(Context context, BookParameters parameter) throws JSONException, IOException{
		parameter.add(method, "getStartPic");
		parameter.add(TYPE, "Setting");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		// state is always set (0 if missing); id, litpic and sleepTime are filled only when a
		// startpic object is present and otherwise keep StartPic's defaults.
		StartPic startPic = new StartPic();
		int state = json.optInt("state");
		startPic.state = state;
		JSONObject startpic_json = json.optJSONObject("startpic");
		if (null != startpic_json) {
			int id = startpic_json.optInt("id");
			String litpic = startpic_json.optString("litpic");
			startPic.id = id;
			startPic.litpic = litpic;
			startPic.sleepTime = startpic_json.optInt("sleeptime");
		}
		return startPic;
	}
	
	/**
	 * 用户签到
	 */
	public JSONObject checkOut(Context context, 
			BookParameters parameter) throws JSONException, IOException{
		parameter.add(method, "checkOut");
		parameter.add(TYPE, "User");
		String res = Utility.openUrl(context, book_url, "POST", parameter,
				null, true);
		JSONObject json = new JSONObject(res);
		return json;
	}
	
	/**
	 * 向合作方提交摇一摇请求，sign为参数串的MD5
	 */
	public JSONObject postYQS(String phoneNumber) throws IOException, JSONException{
		JSONObject json;
		String result = "";
		// The signature input is a fixed prefix followed by the same aiid and phoneNumber pairs
		// sent in the form; it is hashed by Tools.encoderByMd5 before being attached.
		String sign = "SIGN_SALT_PLACEHOLDERaiid=APP_ID_PLACEHOLDER&phoneNumber="+phoneNumber;
        // A new DefaultHttpClient is created per call, and despite its name httpget is a POST to
        // yqs_url rather than book_url.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpget = new HttpPost(yqs_url);    
        sign = Tools.encoderByMd5(sign);
        List<NameValuePair> params =new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sign", sign));
        params.add(new BasicNameValuePair("aiid", "APP_ID_PLACEHOLDER"));
        params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
        // The form body carries sign, aiid and phoneNumber, URL-encoded as UTF-8.
        httpget.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse httpResponse = httpClient.execute(httpget); 
        // Only a 200 status reads the body; any other status leaves result empty, so the
        // JSONObject constructor below throws JSONException.
        if (httpResponse.getStatusLine().getStatusCode()==200){                      
            HttpEntity httpEntity = httpResponse.getEntity();
            result = EntityUtils.toString(httpEntity);
        }
        json = new JSONObject(result);
        return json;
	}
}
