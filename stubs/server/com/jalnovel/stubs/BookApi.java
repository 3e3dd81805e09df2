package com.jalnovel.stubs;

import com.jalnovel.stubs.Data.Book;
import com.jalnovel.stubs.Data.Chapter;
import com.jalnovel.stubs.Data.Order;
import com.jalnovel.stubs.Data.User;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement server (stubs/server): the app's own book API.
 * books-api.example/androidAPIV2/index.php takes form POSTs with a (action) and m (module) and
 * answers JSON; books.example and bookstore.example/androidAPI/book.php take the same actions
 * (Dowload GETs getBookChapterContent there). Also serves the chapter zips
 * (/androidAPI/chapter/BOOK/CHAPTER.zip) and the images (/images/NAME).
 * Billing (checkPayWay, paySuccess) never confirms a payment: orders stay unpaid.
 */
final class BookApi implements StubServer.Api {

	static final String IMG = "http://books.example/images/";
	static final String CHAPTER = "http://books.example/androidAPI/chapter/";

	public boolean handle(StubServer.Req req) throws IOException {
		Data d = Data.get();
		String path = req.path;
		if (path.equals("/androidAPIV2/index.php") || path.equals("/androidAPI/book.php")) {
			Object answer;
			synchronized (d) {
				answer = action(d, req);
			}
			if (answer instanceof String) {
				req.send(200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			} else {
				req.json(answer);
			}
			return true;
		}
		if (path.startsWith("/androidAPI/chapter/") && path.endsWith(".zip")) {
			String[] parts = path.substring("/androidAPI/chapter/".length(), path.length() - 4).split("/");
			Chapter c = parts.length == 2 ? d.chapter(Data.toInt(parts[1], 0)) : null;
			Book b = c == null ? null : d.book(Data.toInt(parts[0], 0));
			if (b == null || c.id / 100 != b.id) {
				return false;
			}
			if (!readable(b, c, d.userByToken(req.param("t")))) {
				req.send(403, "text/plain; charset=utf-8", "VIP".getBytes(StandardCharsets.UTF_8));
				return true;
			}
			req.file("application/zip", Data.zip(c.id + ".txt", c.name + "\n" + c.text, b.lastpost() * 1000));
			return true;
		}
		if (path.startsWith("/images/") && !path.contains("..")) {
			java.io.File f = d.file("images/" + path.substring(8));
			if (f.isFile()) {
				req.send(200, "image/png", Files.readAllBytes(f.toPath()));
				return true;
			}
		}
		return false;
	}

	private Object action(Data d, StubServer.Req r) throws IOException {
		String a = r.param("a");
		User user = d.userByToken(r.param("oauth_token"));
		int pageNo = r.intParam("pageNo", 1);
		int pageSize = r.intParam("pageSize", 20);
		if (pageSize < 1) {
			pageSize = 20;
		}
		// ---- Books
		if (a.equals("getRecommendtop")) {
			return books(d, d.ordered(d.withFlag("top"), "click"), user);
		} else if (a.equals("getRecommendList")) {
			return books(d, Data.page(d.ordered(d.withFlag("recommend"), "click"), pageNo, pageSize), user);
		} else if (a.equals("getNewBooksList")) {
			return books(d, Data.page(d.ordered(d.books, "new"), pageNo, pageSize), user);
		} else if (a.equals("getSpecial")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> s : d.specials) {
				list.add(Json.obj("id", Data.toInt(s.get("id"), 0), "name", s.get("name"), "description",
						s.get("description"), "litpic", IMG + s.get("image")));
			}
			return Json.obj("special", list);
		} else if (a.equals("getSpecialBooksList")) {
			Map<String, String> s = Data.find(d.specials, "id", r.param("sid"));
			List<Book> list = s == null ? new ArrayList<Book>() : d.byIds(s.get("books"));
			return books(d, Data.page(list, pageNo, pageSize), user);
		} else if (a.equals("getRankList")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> rank : d.ranks) {
				if (rank.get("category").equals(String.valueOf(r.intParam("category", 0)))) {
					List<Object> top = new ArrayList<Object>();
					for (Book b : Data.page(d.ordered(inCategory(d, rank.get("category")), rank.get("order")), 1, 3)) {
						top.add(Json.obj("id", b.id, "name", b.get("name")));
					}
					list.add(Json.obj("id", Data.toInt(rank.get("id"), 0), "name", rank.get("name"), "image_url",
							IMG + rank.get("image"), "book", top));
				}
			}
			return Json.obj("rank", list);
		} else if (a.equals("getRankBooksList")) {
			Map<String, String> rank = Data.find(d.ranks, "id", r.param("typeId"));
			List<Book> list = rank == null ? new ArrayList<Book>()
					: d.ordered(inCategory(d, rank.get("category")), rank.get("order"));
			return books(d, Data.page(list, pageNo, pageSize), user);
		} else if (a.equals("getSortList")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> s : d.sorts) {
				if (s.get("category").equals(String.valueOf(r.intParam("category", 0)))) {
					List<Object> subs = new ArrayList<Object>();
					for (String[] sub : Data.subs(s)) {
						List<Book> in = d.ordered(d.booksOfSort(Data.toInt(sub[0], 0)), "click");
						Book first = in.isEmpty() ? null : in.get(0);
						subs.add(Json.obj("sort_sub_id", Data.toInt(sub[0], 0), "sort_sub_name", sub[1], "bookId",
								first == null ? 0 : first.id, "bookName", first == null ? "" : first.get("name")));
					}
					list.add(Json.obj("sort_id", Data.toInt(s.get("id"), 0), "sort_name", s.get("name"), "sort_sub", subs));
				}
			}
			return Json.obj("sort", list);
		} else if (a.equals("getSortBooksList")) {
			int type2 = r.intParam("type2", 2);
			String order = type2 == 1 ? "sales" : type2 == 3 ? "new" : "click";
			return books(d, Data.page(d.ordered(d.booksOfSort(r.intParam("typeId", -1)), order), pageNo, pageSize), user);
		} else if (a.equals("getBookDetails")) {
			Book b = d.book(r.intParam("bookId", 0));
			if (b == null) {
				return Json.obj("state", 0, "msg", "书籍不存在");
			}
			List<Object> like = new ArrayList<Object>();
			for (Book o : d.similar(b, 4)) {
				like.add(book(d, o, user));
			}
			return Json.obj("bookDetail", book(d, b, user), "comment", comments(Data.page(d.commentsOf(b.id), 1, 3)),
					"sumCount", String.valueOf(d.commentCount(b.id)), "bookLike", like);
		} else if (a.equals("getBookComments")) {
			List<Map<String, String>> all = d.commentsOf(r.intParam("bookId", 0));
			return Json.obj("sumCount", all.size(), "comments", comments(Data.page(all, pageNo, pageSize)));
		} else if (a.equals("addBookComment")) {
			Book b = d.book(r.intParam("bookId", 0));
			String uid = r.param("uid");
			User u = user != null ? user : d.userBy("uname", uid) != null ? d.userBy("uname", uid) : d.userBy("mid", uid);
			String text = r.param("text").trim();
			if (b == null || u == null || text.length() == 0) {
				return Json.obj("state", 0, "msg", b == null ? "书籍不存在" : u == null ? "用户不存在" : "评论内容为空");
			}
			Map<String, String> c = d.addComment(b.id, u.f.get("uname"), text);
			return Json.obj("state", 1, "msg", "评论成功", "id", Data.toInt(c.get("id"), 0));
		} else if (a.equals("getBookChapters")) {
			Book b = d.book(r.intParam("bookId", 0));
			return chapters(b, b == null ? new ArrayList<Chapter>() : b.chapters, b == null ? 0 : b.chapters.size());
		} else if (a.equals("getBookChapterByPage")) {
			Book b = d.book(r.intParam("bookId", 0));
			List<Chapter> all = b == null ? new ArrayList<Chapter>() : b.chapters;
			return chapters(b, Data.page(all, pageNo, pageSize), all.size());
		} else if (a.equals("synBookChapters")) {
			Book b = d.book(r.intParam("bookId", 0));
			List<Chapter> newer = new ArrayList<Chapter>();
			int last = r.intParam("chapterId", 0);
			if (b != null) {
				for (Chapter c : b.chapters) {
					if (c.id > last) {
						newer.add(c);
					}
				}
			}
			return chapters(b, newer, newer.size());
		} else if (a.equals("getBookChapterContent")) {
			Book b = d.book(r.intParam("bookId", 0));
			List<Object> list = new ArrayList<Object>();
			String first = null;
			for (int id : Data.ints(r.param("chapterIds"))) {
				Chapter c = d.chapter(id);
				if (b == null || c == null || id / 100 != b.id) {
					list.add(Json.obj("state", 0, "chapterId", id));
				} else if (!readable(b, c, user)) {
					list.add(Json.obj("state", 2, "chapterId", id));
				} else {
					String url = CHAPTER + b.id + "/" + c.id + ".zip" + (c.vip && user != null ? "?t=" + user.f.get("token") : "");
					list.add(Json.obj("state", 1, "chapterId", id, "chapterContentUrl", url));
					if (first == null) {
						first = url;
					}
				}
			}
			Map<String, Object> answer = Json.obj("chapterContents", list);
			if (first != null) {
				answer.put("chapterContentUrl", first);
			}
			return answer;
		} else if (a.equals("getMoreWord")) {
			List<Object> words = new ArrayList<Object>();
			for (String w : Data.page(d.hotWords(), pageNo, pageSize)) {
				words.add(Json.obj("name", w));
			}
			return Json.obj("words", words);
		} else if (a.equals("search")) {
			List<Book> found = d.search(r.param("word"));
			List<Book> page = Data.page(found, pageNo, pageSize);
			Map<String, Object> answer = books(d, page, user);
			// the total found, or 0 for a page past the end: the app reads 0 as "no more"
			answer.put("count", page.isEmpty() ? 0 : found.size());
			return answer;
		} else if (a.equals("getUserBookShell")) {
			List<Book> list = new ArrayList<Book>();
			if (user != null) {
				for (int id : user.shelf) {
					if (d.book(id) != null) {
						list.add(d.book(id));
					}
				}
			}
			return books(d, list, user);
		} else if (a.equals("getBookShell")) {
			return books(d, d.withFlag("shelf"), user);
		} else if (a.equals("addStow") || a.equals("deleteStow")) {
			Book b = d.book(r.intParam("bookId", 0));
			if (user == null || b == null) {
				return Json.obj("state", 0, "msg", user == null ? "请先登录" : "书籍不存在");
			}
			user.shelf.remove(Integer.valueOf(b.id));
			if (a.equals("addStow")) {
				user.shelf.add(b.id);
			}
			return Json.obj("state", 1, "msg", a.equals("addStow") ? "收藏成功" : "已删除收藏");
		} else if (a.equals("buybook")) {
			// state: 1 bought, 2 balance too low, 3 failed (msg says why)
			Book b = d.book(r.intParam("bookId", 0));
			if (user == null || b == null) {
				return Json.obj("state", 3, "msg", user == null ? "请先登录" : "书籍不存在");
			}
			if (b.num("price") == 0 || user.bought.contains(b.id)) {
				return Json.obj("state", 3, "msg", b.num("price") == 0 ? "本书免费" : "已购买过本书");
			}
			int money = Data.toInt(user.f.get("money"), 0);
			if (money < b.num("price")) {
				return Json.obj("state", 2, "msg", "余额不足", "money", String.valueOf(money));
			}
			Data.add(user, "money", -b.num("price"));
			user.bought.add(b.id);
			if (!user.shelf.contains(b.id)) {
				user.shelf.add(b.id);
			}
			return Json.obj("state", 1, "msg", "购买成功", "money", user.f.get("money"));
		}
		// ---- User
		if (a.equals("userLogin")) {
			String simid = r.param("simid");
			User u;
			boolean bySms = false;
			if ("password".equals(r.param("grant_type"))) {
				u = d.userBy("uname", r.param("username"));
				if (u == null || !u.f.get("pwd").equals(r.param("password"))) {
					return Json.obj("state", 0, "msg", "用户名或密码错误");
				}
			} else {
				if (simid.length() == 0) {
					return Json.obj("state", 0, "msg", "无法识别手机卡");
				}
				u = d.userBy("mobilesimid", simid);
				if (u == null) {
					u = d.userBy("uname", r.param("username"));
				}
				if (u == null) {
					u = d.register(r.param("username"), simid);
					// A new SIM whose phone reports no number: the client registers it by SMS (empty userid).
					bySms = r.param("username").length() == 0;
				}
			}
			// The device's SIM (or device) id now belongs to this user: getUserInfo finds it by that id.
			if (simid.length() > 0) {
				for (User other : d.users) {
					if (simid.equals(other.f.get("mobilesimid"))) {
						other.f.put("mobilesimid", "");
					}
				}
				u.f.put("mobilesimid", simid);
			}
			Map<String, Object> data = user(u);
			data.put("userid", bySms ? "" : u.f.get("mid"));
			return Json.obj("state", 1, "data", data);
		} else if (a.equals("getUserInfo")) {
			User u = d.userBy("mobilesimid", r.param("simid"));
			return u == null ? Json.obj("state", 0) : Json.obj("state", 1, "user", user(u));
		} else if (a.equals("userLoginByPwdName")) {
			User u = d.userBy("uname", r.param("name"));
			if (u == null || !u.f.get("pwd").equals(r.param("pwd"))) {
				return Json.obj("state", 0, "msg", "用户名或密码错误");
			}
			return Json.obj("state", 1, "user", user(u));
		} else if (a.equals("checkOut")) {
			if (user == null) {
				return Json.obj("state", 0, "msg", "请先登录");
			}
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (today.equals(user.lastCheckout)) {
				return Json.obj("state", 0, "msg", "今天已经签到过了，明天再来吧");
			}
			user.lastCheckout = today;
			int add = Data.toInt(d.settings.get("checkout.scores"), 5);
			Data.add(user, "scores", add);
			return Json.obj("state", 1, "msg", "签到成功，获得" + add + "积分，现有" + user.f.get("scores") + "积分",
					"scores", user.f.get("scores"));
		}
		// ---- Setting
		if (a.equals("getTerminalNum")) {
			String imsi = r.param("imsi");
			String number = d.settings.get("terminal." + (imsi.length() > 5 ? imsi.substring(0, 5) : imsi));
			return Json.obj("number", number == null ? "" : number);
		} else if (a.equals("getStartPic")) {
			int id = Data.toInt(d.settings.get("startpic.id"), 0);
			if (id <= r.intParam("id", 0)) {
				return Json.obj("state", 0);
			}
			return Json.obj("state", 1, "startpic", Json.obj("id", id, "litpic", IMG + d.settings.get("startpic.image"),
					"sleeptime", Data.toInt(d.settings.get("startpic.sleeptime"), 2)));
		} else if (a.equals("addScoreWallNew")) {
			int score = r.intParam("score", 0);
			String udid = r.param("phoneudid");
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			long now = System.currentTimeMillis();
			String key = r.param("key");
			boolean keyOk = key.equals(Data.md5(udid + f.format(new Date(now))))
					|| key.equals(Data.md5(udid + f.format(new Date(now - 24L * 3600 * 1000))));
			if (user == null || !keyOk || score <= 0) {
				return Json.obj("state", 0, "msg", user == null ? "请先登录" : !keyOk ? "校验失败" : "积分无效");
			}
			Data.add(user, "money", score);
			return Json.obj("state", 1, "msg", "成功兑换" + score + "锐读币，余额" + user.f.get("money"), "money", user.f.get("money"));
		}
		// ---- Pay
		if (a.equals("getMoneyCardType")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> c : d.cards) {
				list.add(Json.obj("tid", Data.toInt(c.get("tid"), 0), "num", Data.toInt(c.get("num"), 0), "money",
						c.get("money"), "pname", c.get("pname")));
			}
			return Json.obj("cardType", list);
		} else if (a.equals("getPayWay")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> p : d.payways) {
				list.add(Json.obj("id", Data.toInt(p.get("id"), 0), "code", p.get("code"), "name", p.get("name"), "fee",
						Data.toInt(p.get("fee"), 0)));
			}
			return Json.obj("payment_list", list);
		} else if (a.equals("submitOrder")) {
			Map<String, String> card = Data.find(d.cards, "tid", r.param("pid"));
			if (user == null || card == null) {
				return Json.obj("state", 0, "msg", user == null ? "请先登录" : "充值卡不存在");
			}
			Order o = d.newOrder(user, card);
			String encode = encode(o);
			return Json.obj("state", 1, "orderinfo", Json.obj("pid", card.get("tid"), "pr_encode", encode, "pr_verify",
					Data.md5(encode + o.buyid), "buyid", o.buyid, "ptype", "card", "pname", card.get("pname"), "price",
					card.get("money")));
		} else if (a.equals("checkPayWay")) {
			Order o = d.orders.get(r.param("aid"));
			Map<String, String> way = Data.find(d.payways, "id", r.param("paytype"));
			if (o == null || way == null || o.user != user || !r.param("pr_encode").equals(encode(o))
					|| !r.param("pr_verify").equals(Data.md5(encode(o) + o.buyid))) {
				return "error=订单校验失败";
			}
			// The order string handed to the payment SDK; the SDK stand-ins never pay it.
			String order = "partner=\"jalnovel-stub\"&seller=\"pay@books.example\"&out_trade_no=\"" + o.buyid
					+ "\"&subject=\"" + o.card.get("pname") + "\"&body=\"" + o.card.get("num") + "锐读币\"&total_fee=\""
					+ o.card.get("money") + "\"&notify_url=\"http://books-api.example/androidAPIV2/notify.php\"";
			order += "&sign=\"" + Data.md5(order) + "\"&sign_type=\"MD5\"";
			if ("10086".equals(way.get("code"))) {
				return "mm_account=jalnovel&mm_key=stubkey&mm_paycode=30000000" + o.card.get("tid") + "&" + order;
			} else if ("unionpay".equals(way.get("code"))) {
				return "tn=" + o.buyid + "&" + order;
			}
			return order;
		} else if (a.equals("paySuccess")) {
			String content = URLDecoder.decode(r.param("content"), "UTF-8");
			int signAt = content.indexOf("&sign=\"");
			if (content.contains("success=\"") && signAt > 0) {
				int end = content.indexOf('"', signAt + 7);
				String sign = end > 0 ? content.substring(signAt + 7, end) : "";
				String signed = content.substring(0, signAt);
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
				if (!sign.equals(Data.md5(signed + "&date=\"" + f.format(new Date()) + "\""))) {
					return Json.obj("state", 4, "msg", "验签失败");
				}
			}
			// No payment provider stands behind this server, so no order is ever confirmed paid.
			return Json.obj("state", 0, "msg", "未支付");
		}
		return Json.obj("state", 0, "msg", "unknown action: " + a);
	}

	private static String encode(Order o) {
		return Base64.getEncoder().encodeToString(("uid=" + o.user.f.get("mid") + "&pid=" + o.card.get("tid") + "&price="
				+ o.card.get("money") + "&buyid=" + o.buyid).getBytes(StandardCharsets.UTF_8));
	}

	static boolean readable(Book b, Chapter c, User u) {
		return !c.vip || b.num("price") == 0 || (u != null && u.bought.contains(b.id));
	}

	private static List<Book> inCategory(Data d, String category) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : d.books) {
			if (b.get("category").equals(category)) {
				list.add(b);
			}
		}
		return list;
	}

	private static Map<String, Object> books(Data d, List<Book> list, User u) {
		List<Object> out = new ArrayList<Object>();
		for (Book b : list) {
			out.add(book(d, b, u));
		}
		return Json.obj("book", out);
	}

	static Map<String, Object> book(Data d, Book b, User u) {
		boolean has = b.num("price") == 0 || (u != null && u.bought.contains(b.id));
		return Json.obj("id", b.id, "buyState", has ? 1 : 0, "sumChapter", b.chapters.size(), "name", b.get("name"),
				"author", b.get("author"), "state", b.num("state"), "image_url", IMG + "cover" + b.id + ".png", "type",
				d.subName(b.num("sort")), "word_count", b.words(), "intro", b.get("intro"), "price", b.num("price"),
				"postnum", b.chapters.size(), "click", b.num("click"), "lastpost", b.lastpost());
	}

	private static List<Object> comments(List<Map<String, String>> list) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, String> c : list) {
			out.add(Json.obj("id", Data.toInt(c.get("id"), 0), "username", c.get("username"), "text", c.get("text"),
					"time", c.get("time")));
		}
		return out;
	}

	private static Map<String, Object> chapters(Book b, List<Chapter> list, int count) {
		int typeId = b == null ? 0 : b.id * 10 + 1;
		List<Object> out = new ArrayList<Object>();
		for (Chapter c : list) {
			out.add(Json.obj("chapterId", c.id, "chapterNo", c.no, "name", c.name, "chapterState", c.vip ? 1 : 0,
					"chapterTypeId", typeId));
		}
		List<Object> types = new ArrayList<Object>();
		if (!out.isEmpty()) {
			types.add(Json.obj("chapterTypeId", typeId, "chapterTypeName", b.get("volume"), "chapters", out));
		}
		return Json.obj("bookId", b == null ? 0 : b.id, "count", count, "chapterTypes", types);
	}

	private static Map<String, Object> user(User u) {
		return Json.obj("mtype", u.f.get("mtype"), "mid", u.f.get("mid"), "pwd", u.f.get("pwd"), "uname", u.f.get("uname"),
				"scores", u.f.get("scores"), "money", u.f.get("money"), "mobilesimid", u.f.get("mobilesimid"), "token",
				Json.obj("access_token", u.f.get("token")));
	}
}
