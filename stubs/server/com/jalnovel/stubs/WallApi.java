package com.jalnovel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the offer wall's ad service (host wall.example, paths /ows/...), the server of
 * com.eltatro.integralwall. It speaks the SDK's transport: the KX header (3DES of "random#MAC"
 * under the shared sign key) gives the device's MAC, and each reply is JSON, 3DES-encrypted under
 * the key the SDK derives from that MAC (the item link under the sign key), Base64 and
 * percent-encoded. It keeps one user's points (stubs/data/wall/offers.json): an offer's points are
 * credited once, when the user's download of it was reported and the SDK's ranged fetch of its apk
 * reached the last byte.
 */
public class WallApi implements HttpHandler {
    private static final String SIGN_KEY = "ExampleWallSignKey201307Owsw";
    private static final String APP_KEY = "jalnovel";
    private static final String BASE = "http://wall.example/ows/";

    private final JSONObject data;
    private final List<JSONObject> offers = new ArrayList<>();
    private int points;
    private final Set<String> reported = new HashSet<>();
    private final Set<String> fetched = new HashSet<>();
    private final Set<String> credited = new HashSet<>();
    private String installedApps;

    public WallApi(File dataDir) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "wall/offers.json").toPath()),
                StandardCharsets.UTF_8));
        points = data.getInt("points");
        JSONArray list = data.getJSONArray("offers");
        for (int i = 0; i < list.length(); i++) {
            offers.add(list.getJSONObject(i));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/ows/suggest")) {
                send(ex, 200, "text/javascript; charset=utf-8", (q.getOrDefault("cb", "cb") + "(" + suggest(q.get("wd")) + ")")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ows/icon/")) {
                send(ex, 200, "image/png", icon(offer(name.replace(".png", ""))));
            } else if (path.startsWith("/ows/apk/")) {
                apk(ex, offer(name.replace(".apk", "")));
            } else if (path.startsWith("/ows/page/") || path.equals("/ows/notice.html")) {
                JSONObject offer = offer(name.replace(".html", ""));
                String title = offer != null ? offer.getString("title")
                        : data.getJSONObject("notice").getString("title");
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>" + title + "</h3></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                api(ex, name, q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    /** The encrypted calls of the SDK (WallApiClient). */
    private void api(HttpExchange ex, String call, Map<String, String> q) throws Exception {
        String mac = macOf(ex.getRequestHeaders().getFirst("KX"));
        if (mac == null) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        String key = md5(mac).substring(0, 16) + "ExampleWallAndroid";
        JSONObject reply = new JSONObject();
        if (!APP_KEY.equals(q.get("ak")) || !sign(q).equals(q.get("sign"))) {
            reply.put("status", "0").put("code", "1").put("msg", "签名错误");
        } else {
            synchronized (this) {
                reply = answer(call, q);
            }
            if (call.equals("item")) {
                key = SIGN_KEY;
            }
        }
        if (reply == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String body = Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
                reply.toString().getBytes(StandardCharsets.UTF_8)));
        send(ex, 200, "text/plain", URLEncoder.encode(body, "UTF-8").getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String call, Map<String, String> q) throws Exception {
        JSONObject r = new JSONObject();
        switch (call) {
            case "state":
                return r.put("status", "1").put("color", "1").put("animation", "1");
            case "list": {
                boolean recommended = "2".equals(q.get("wt"));
                String kw = q.getOrDefault("kw", "");
                JSONArray reward = new JSONArray();
                JSONArray recommend = new JSONArray();
                for (JSONObject o : offers) {
                    if (!kw.isEmpty() && !o.getString("title").contains(kw) && !o.getString("summary").contains(kw)) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    for (String f : new String[] {"cid", "title", "summary", "request", "point", "unit", "times", "other"}) {
                        item.put(f, o.getString(f));
                    }
                    item.put("icon", BASE + "icon/" + o.getString("cid") + ".png");
                    (o.getString("list").equals("reward") || !recommended ? reward : recommend).put(item);
                }
                return r.put("status", "1").put("ag", APP_KEY).put("af", data.getString("user"))
                        .put("ul", installedApps == null ? "1" : "0").put("type", recommended ? "1" : "0")
                        .put("reward", reward).put("recommend", recommend).put("notice", data.getJSONObject("notice"));
            }
            case "point":
                return r.put("status", "1").put("point", String.valueOf(points));
            case "reduce": {
                int value = Integer.parseInt(q.getOrDefault("value", "0"));
                if (value <= 0 || value > points) {
                    return r.put("status", "0").put("code", "2").put("msg", "积分不足");
                }
                points -= value;
                return r.put("status", "1").put("reducedPoint", String.valueOf(value)).put("point", String.valueOf(points));
            }
            case "item": {
                JSONObject offer = offer(q.get("cid"));
                String url = offer == null ? "" : offer.getInt("size") > 0
                        ? BASE + "apk/" + offer.getString("cid") + ".apk" : offer.getString("other");
                return r.put("url", url);
            }
            case "report":
                if (offer(q.get("cid")) == null) {
                    return r.put("state", "0");
                }
                reported.add(q.get("cid"));
                credit(offer(q.get("cid")));
                return r.put("state", "1");
            case "apps":
                installedApps = q.getOrDefault("apps", "");
                return r.put("state", "1");
            default:
                return null;
        }
    }

    /** The apk of an offer (bytes made from its cid), whole or by an inclusive Range. */
    private void apk(HttpExchange ex, JSONObject offer) throws Exception {
        if (offer == null || offer.getInt("size") <= 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int size = offer.getInt("size");
        byte[] apk = new byte[size];
        for (int i = 0; i < size; i++) {
            apk[i] = (byte) (offer.getString("cid").hashCode() + i);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0]);
            to = parts[1].isEmpty() ? size - 1 : Math.min(Integer.parseInt(parts[1]), size - 1);
        }
        byte[] part = java.util.Arrays.copyOfRange(apk, from, to + 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        send(ex, range == null ? 200 : 206, "application/vnd.android.package-archive", part);
        synchronized (this) {
            if (range != null && to == size - 1) {
                fetched.add(offer.getString("cid"));
                credit(offer);
            }
        }
    }

    /** Credits an offer's points (times its multiplier) once it is both reported and fetched. */
    private void credit(JSONObject offer) throws Exception {
        String cid = offer.getString("cid");
        if (reported.contains(cid) && fetched.contains(cid) && credited.add(cid)) {
            int times = (int) Float.parseFloat(offer.getString("times"));
            points += Integer.parseInt(offer.getString("point")) * Math.max(times, 1);
        }
    }

    private String suggest(String wd) throws Exception {
        JSONArray s = new JSONArray();
        for (JSONObject o : offers) {
            if (wd != null && !wd.isEmpty() && o.getString("title").contains(wd)) {
                s.put(o.getString("title"));
            }
        }
        return new JSONObject().put("q", wd == null ? "" : wd).put("s", s).toString();
    }

    private byte[] icon(JSONObject offer) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = offer == null ? 0x999999 : Integer.parseInt(offer.getString("color"), 16);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject offer(String cid) throws Exception {
        for (JSONObject o : offers) {
            if (o.getString("cid").equals(cid)) {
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

    /** The SDK's signature of the values after ak, in the order sent. */
    private static String sign(Map<String, String> q) throws Exception {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("sign")) {
                values.append(e.getValue());
            }
        }
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest(md5(values.toString()).getBytes(StandardCharsets.UTF_8)));
        hash = hash.substring(2, hash.length() - 1);
        return new StringBuilder(md5(hash + "ExampleWallState")).reverse().toString();
    }

    private static byte[] des(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(
                new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(data);
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
