package com.jalnovel.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the offer wall's ad service (host wall.example, paths /ows/...), the server of
 * com.eltatro.integralwall. It speaks the SDK's transport: the KX header (3DES of "random#MAC"
 * under the shared sign key) gives the device's MAC, and each reply is JSON, 3DES-encrypted under
 * the key the SDK derives from that MAC (the item link under the sign key), Base64 and
 * percent-encoded. It keeps one user's points (stubs/data/wall.txt), reads and lowers them, and
 * adds none: points come only from a test's own call (StubServer.giveWallPoints).
 */
class WallApi implements StubServer.Api {
	private static final String SIGN_KEY = "ExampleWallSignKey201307Owsw";
	private static final String APP_KEY = "jalnovel";
	private static final String BASE = "http://wall.example/ows/";

	private final Map<String, String> wall;
	private final List<Map<String, String>> offers = new ArrayList<Map<String, String>>();
	private int points;
	private String installedApps;

	WallApi() throws IOException {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		Map<String, String> cur = null;
		for (String line : Data.get().read("wall.txt").split("\n")) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				cur = null;
				continue;
			}
			if (cur == null) {
				cur = new LinkedHashMap<String, String>();
				records.add(cur);
			}
			cur.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		wall = records.remove(0);
		offers.addAll(records);
		points = Data.toInt(wall.get("points"), 0);
	}

	public boolean handle(StubServer.Req r) throws IOException {
		if (!r.path.startsWith("/ows/")) {
			return false;
		}
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (r.path.startsWith("/ows/suggest")) {
			r.send(200, "text/javascript; charset=utf-8",
					(r.param("cb") + "(" + Json.write(Json.obj("q", r.param("wd"), "s", suggest(r.param("wd")))) + ")")
							.getBytes(StandardCharsets.UTF_8));
		} else if (r.path.startsWith("/ows/icon/")) {
			r.send(200, "image/png", icon(offer(name.replace(".png", ""))));
		} else if (r.path.startsWith("/ows/apk/")) {
			apk(r, offer(name.replace(".apk", "")));
		} else if (r.path.startsWith("/ows/page/") || r.path.equals("/ows/notice.html")) {
			Map<String, String> offer = offer(name.replace(".html", ""));
			String title = offer != null ? offer.get("title") : wall.get("notice.title");
			r.send(200, "text/html; charset=utf-8",
					("<html><body><h3>" + title + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			return api(r, name);
		}
		return true;
	}

	/** The encrypted calls of the SDK (WallApiClient). */
	private boolean api(StubServer.Req r, String call) throws IOException {
		String mac = macOf(r.header("KX"));
		if (mac == null) {
			r.send(403, "text/plain", new byte[0]);
			return true;
		}
		String key = md5(mac).substring(0, 16) + "ExampleWallAndroid";
		Map<String, Object> reply;
		if (!APP_KEY.equals(r.param("ak")) || !sign(r.params).equals(r.param("sign"))) {
			reply = Json.obj("status", "0", "code", "1", "msg", "签名错误");
		} else {
			synchronized (this) {
				reply = answer(call, r);
			}
			if (call.equals("item")) {
				key = SIGN_KEY;
			}
		}
		if (reply == null) {
			return false;
		}
		String body = Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
				Json.write(reply).getBytes(StandardCharsets.UTF_8)));
		r.send(200, "text/plain", URLEncoder.encode(body, "UTF-8").getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private Map<String, Object> answer(String call, StubServer.Req r) {
		if (call.equals("state")) {
			return Json.obj("status", "1", "color", "1", "animation", "1");
		} else if (call.equals("list")) {
			boolean recommended = r.param("wt").equals("2");
			String kw = r.param("kw");
			List<Object> reward = new ArrayList<Object>();
			List<Object> recommend = new ArrayList<Object>();
			for (Map<String, String> o : offers) {
				if (kw.length() > 0 && !o.get("title").contains(kw) && !o.get("summary").contains(kw)) {
					continue;
				}
				Map<String, Object> item = Json.obj("icon", BASE + "icon/" + o.get("cid") + ".png");
				for (String f : new String[] { "cid", "title", "summary", "request", "point", "unit", "times", "other" }) {
					item.put(f, o.get(f));
				}
				(o.get("list").equals("reward") || !recommended ? reward : recommend).add(item);
			}
			return Json.obj("status", "1", "ag", APP_KEY, "af", wall.get("user"), "ul", installedApps == null ? "1" : "0",
					"type", recommended ? "1" : "0", "reward", reward, "recommend", recommend,
					"notice", Json.obj("title", wall.get("notice.title"), "url", wall.get("notice.url")));
		} else if (call.equals("point")) {
			return Json.obj("status", "1", "point", String.valueOf(points));
		} else if (call.equals("reduce")) {
			int value = r.intParam("value", 0);
			if (value <= 0 || value > points) {
				return Json.obj("status", "0", "code", "2", "msg", "积分不足");
			}
			points -= value;
			return Json.obj("status", "1", "reducedPoint", String.valueOf(value), "point", String.valueOf(points));
		} else if (call.equals("item")) {
			Map<String, String> offer = offer(r.param("cid"));
			return Json.obj("url", offer == null ? "" : Data.toInt(offer.get("size"), 0) > 0
					? BASE + "apk/" + offer.get("cid") + ".apk" : offer.get("other"));
		} else if (call.equals("report")) {
			Map<String, String> offer = offer(r.param("cid"));
			return Json.obj("state", offer == null ? "0" : "1");
		} else if (call.equals("apps")) {
			installedApps = r.param("apps");
			return Json.obj("state", "1");
		}
		return null;
	}

	/** The apk of an offer (bytes made from its cid), whole or by an inclusive Range. */
	private void apk(StubServer.Req r, Map<String, String> offer) throws IOException {
		int size = offer == null ? 0 : Data.toInt(offer.get("size"), 0);
		if (size <= 0) {
			r.send(404, "text/plain", new byte[0]);
			return;
		}
		byte[] apk = new byte[size];
		for (int i = 0; i < size; i++) {
			apk[i] = (byte) (offer.get("cid").hashCode() + i);
		}
		String range = r.header("Range");
		int from = 0;
		int to = size - 1;
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", -1);
			from = Data.toInt(parts[0], 0);
			to = parts[1].length() == 0 ? size - 1 : Math.min(Data.toInt(parts[1], 0), size - 1);
		}
		r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		r.send(range == null ? 200 : 206, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, from, to + 1));
	}

	synchronized void give(int value) {
		points += value;
	}

	private List<Object> suggest(String wd) {
		List<Object> s = new ArrayList<Object>();
		for (Map<String, String> o : offers) {
			if (wd.length() > 0 && o.get("title").contains(wd)) {
				s.add(o.get("title"));
			}
		}
		return s;
	}

	private static byte[] icon(Map<String, String> offer) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = offer == null ? 0x999999 : Integer.parseInt(offer.get("color"), 16);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private Map<String, String> offer(String cid) {
		for (Map<String, String> o : offers) {
			if (o.get("cid").equals(cid)) {
				return o;
			}
		}
		return null;
	}

	/** The MAC in the KX header, or null when it does not decrypt. */
	private static String macOf(String kx) {
		try {
			String plain = new String(des(Cipher.DECRYPT_MODE, SIGN_KEY, Base64.getMimeDecoder().decode(kx)),
					StandardCharsets.UTF_8);
			int hash = plain.indexOf('#');
			return hash < 0 ? null : plain.substring(hash + 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The SDK's signature (util.Signer.sign) of the values sent before it, in their order: the
	 * reversed MD5 of the trimmed Base64 SHA-1 of their MD5, with the state salt.
	 */
	private static String sign(Map<String, String> params) {
		StringBuilder values = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!e.getKey().equals("sign")) {
				values.append(e.getValue());
			}
		}
		try {
			String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest(md5(values.toString()).getBytes(StandardCharsets.UTF_8)));
			hash = hash.substring(2, hash.length() - 1);
			return new StringBuilder(md5(hash + "ExampleWallState")).reverse().toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] des(int mode, String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(
					new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String s) {
		return Data.md5(s).toUpperCase();
	}
}
