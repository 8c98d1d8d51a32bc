/* Stand-in for the app's server (its real host is not in the code): the JSON API of MyStatics.doPost, the qiniu avatar
 * form upload, the app update files and the firmware list, on 127.0.0.1. It keeps everything in memory; the starting data
 * (videos, firmware, edition, apk) is read from stubs/server-data relative to the working directory ("{B}" there = base URL). */
package com.pelvivo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PelvivoServer {
	static final File DATA = new File("stubs/server-data");
	static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	static class User {
		int id, distance;
		String email, alias, pwd, headImageURL = "";
	}

	private final HttpServer http;
	private final String base;
	private final List<User> users = new ArrayList<>();
	private final List<JSONObject> videos = new ArrayList<>();
	private final Map<Integer, List<JSONObject>> comments = new HashMap<>();
	private final Map<Integer, List<JSONObject>> footprints = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private int names;

	public static void main(String[] args) throws IOException {
		PelvivoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("PelvivoServer listening on " + server.url());
	}

	public static PelvivoServer start(int port) throws IOException {
		return new PelvivoServer(port);
	}

	private PelvivoServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			JSONArray list = new JSONArray(data("videos.json"));
			for (int i = 0; i < list.length(); i++) {
				videos.add(list.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	private String data(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8).replace("{B}", base);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!ex.getRequestMethod().equals("POST")) {
				get(ex, path);
			} else if (path.equals("/")) {
				upload(ex, body);
			} else {
				JSONObject out = api(path.substring(1), formValue(new String(body, StandardCharsets.UTF_8)));
				reply(ex, out == null ? 404 : 200, "application/json", (out == null ? "{\"err\":0}" : out.toString()));
			}
		} catch (Exception e) {
			reply(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** The value of the single form field: `<formKey>=<URL-encoded value>`. */
	private static String formValue(String form) {
		int eq = form.indexOf('=');
		int end = form.indexOf('&') < 0 ? form.length() : form.indexOf('&');
		return URLDecoder.decode(form.substring(eq + 1, end), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- GET: files, avatars, firmware list

	private void get(HttpExchange ex, String path) throws IOException, JSONException {
		if (path.startsWith("/avatar/") && avatars.containsKey(path.substring(8))) {
			reply(ex, 200, "image/png", avatars.get(path.substring(8)));
		} else if (path.equals("/beibaoshi/index.php") || path.equals("/firmware/index.php")) {
			String hversion = "";
			for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
				if (pair.startsWith("hversion=")) {
					hversion = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
				}
			}
			JSONArray all = new JSONArray(data("firmware.json")), out = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("hversion").equals(hversion)) {
					out.put(all.getJSONObject(i));
				}
			}
			reply(ex, 200, "application/json", out.toString());
		} else if (path.equals("/appinfo/edition.txt")) {
			File f = new File(DATA, "appinfo/edition.txt");
			reply(ex, 200, "text/plain", f.exists() ? data("appinfo/edition.txt").trim() : "2");
		} else {
			File f = new File(DATA, path);
			if (path.contains("..") || !f.isFile()) {
				reply(ex, 404, "text/plain", "not found");
			} else {
				String type = URLConnection.guessContentTypeFromName(f.getName());
				reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
			}
		}
	}

	// ---------------------------------------------------------------- qiniu form upload (fields token, key, crc32, file)

	private void upload(HttpExchange ex, byte[] body) throws Exception {
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<>();
		for (int i = s.indexOf(boundary); i >= 0; ) {
			int next = s.indexOf("\r\n" + boundary, i + boundary.length());
			int head = s.indexOf("\r\n\r\n", i);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			Matcher m = PART_NAME.matcher(s.substring(i, head));
			if (m.find()) {
				parts.put(m.group(1), s.substring(head + 4, next));
			}
			i = next + 2;
		}
		// Qiniu checks the upload token's signature and the deadline and scope in its policy
		// before it stores anything. This stub only looks the token up in its map, so it accepts
		// an expired token and a key other than the one the scope names. It also ignores the crc32
		// form field, where qiniu rejects a file whose CRC does not match.
		Integer userId = tokens.get(parts.get("token"));
		String key = parts.get("key");
		User user = userId == null ? null : user(userId);
		if (user == null || key == null || !parts.containsKey("file")) {
			reply(ex, 401, "application/json", "{\"error\":\"bad token or form\"}");
			return;
		}
		byte[] file = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
		avatars.put(key, file);
		user.headImageURL = base + "/avatar/" + key;
		// Qiniu's upload reply puts its own etag of the file in hash, a URL-safe Base64 string
		// built on SHA-1. This stub puts the hex MD5 of the bytes there instead, so the two values
		// differ for the same file.
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(file)) {
			hash.append(String.format("%02x", b));
		}
		ex.getResponseHeaders().set("X-Reqid", "pelvivo-" + System.nanoTime());
		reply(ex, 200, "application/json", new JSONObject().put("key", key).put("hash", hash.toString()).toString());
	}

	// ---------------------------------------------------------------- JSON API

	private JSONObject api(String action, String value) throws JSONException {
		if (action.equals("getUploadToken")) {
			return uploadToken(Integer.parseInt(value.trim()));
		}
		JSONObject in = new JSONObject(value);
		switch (action) {
		case "login": return login(in);
		case "register": return register(in);
		case "getPwd": return in.optString("email").isEmpty() ? err(2) : err(byEmail(in.getString("email")) == null ? 3 : 1);
		case "changePwd": return changePwd(in);
		case "getRank": return getRank(in);
		case "getVideo": return getVideo(in);
		case "comments": return comments(in);
		case "updatePlayTimes": return updatePlayTimes(in);
		case "footprint": return footprint(in);
		default: return null;
		}
	}

	private static JSONObject err(int err) throws JSONException {
		return new JSONObject().put("err", err);
	}

	private User user(int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	private User byEmail(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject login(JSONObject in) throws JSONException {
		String email = in.optString("accountName"), pwd = in.optString("accountPassword");
		if (email.isEmpty() || pwd.isEmpty()) {
			return err(2);
		}
		User u = byEmail(email);
		if (u == null || !u.pwd.equals(pwd)) {
			return err(5);
		}
		return rank(u, err(1).put("userId", u.id).put("Alias", u.alias).put("headImageURL", u.headImageURL));
	}

	private JSONObject register(JSONObject in) throws JSONException {
		User u = new User();
		u.alias = in.optString("Alias");
		u.email = in.optString("email");
		u.pwd = in.optString("accountPassword");
		if (u.alias.isEmpty() || u.email.isEmpty() || u.pwd.isEmpty()) {
			return err(2);
		}
		if (byEmail(u.email) != null) {
			return err(3);
		}
		u.id = users.size() + 1;
		users.add(u);
		return err(1);
	}

	private JSONObject changePwd(JSONObject in) throws JSONException {
		String email = in.optString("email"), oldPwd = in.optString("oldPwd"), newPwd = in.optString("newPwd");
		if (email.isEmpty() || oldPwd.isEmpty() || newPwd.isEmpty()) {
			return err(2);
		}
		User u = byEmail(email);
		if (u == null || !u.pwd.equals(oldPwd)) {
			return err(3);
		}
		u.pwd = newPwd;
		return err(1);
	}

	/** Users by total distance, longest first (ties: earlier account first). */
	private List<User> ranking() {
		List<User> list = new ArrayList<>(users);
		list.sort((a, b) -> a.distance != b.distance ? Integer.compare(b.distance, a.distance) : Integer.compare(a.id, b.id));
		return list;
	}

	/** Puts rank1 (1-based position), rank2 (title by total distance in metres) and TotalDistance. */
	private JSONObject rank(User u, JSONObject out) throws JSONException {
		String title = u.distance >= 1000000 ? "Master" : u.distance >= 100000 ? "Explorer" : u.distance >= 10000 ? "Rider" : "Newcomer";
		return out.put("rank1", ranking().indexOf(u) + 1).put("rank2", title).put("TotalDistance", u.distance);
	}

	private JSONObject getRank(JSONObject in) throws JSONException {
		User u = user(in.optInt("userId"));
		if (u == null) {
			return err(2);
		}
		u.distance = Math.max(u.distance, in.optInt("Distance"));
		JSONArray top = new JSONArray();
		List<User> list = ranking();
		for (int i = 0; i < list.size() && i < 10; i++) {
			User t = list.get(i);
			top.put(new JSONObject().put("Alias", t.alias).put("Rank", i + 1).put("userId", t.id).put("Distance", t.distance));
		}
		return rank(u, err(1)).put("Top10", top);
	}

	private JSONObject video(int id) throws JSONException {
		for (JSONObject v : videos) {
			if (v.getInt("id") == id) {
				return v;
			}
		}
		return null;
	}

	private List<JSONObject> commentsOf(int videoId) {
		return comments.computeIfAbsent(videoId, k -> new ArrayList<>());
	}

	private JSONObject getVideo(JSONObject in) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject v : videos) {
			if (v.getInt("videoType") == in.optInt("VideoType")) {
				list.add(v);
			}
		}
		list.sort((a, b) -> a.optString("date").equals(b.optString("date"))
				? Integer.compare(b.optInt("id"), a.optInt("id")) : b.optString("date").compareTo(a.optString("date")));
		// Limit counts list rows (the app pages its list by 10 and shows the banner apart); banners always go
		JSONArray items = new JSONArray();
		for (int i = 0, rows = 0; i < list.size(); i++) {
			if (list.get(i).optInt("isBanner") == 0 && rows++ >= in.optInt("Limit")) {
				continue;
			}
			JSONObject v = new JSONObject(list.get(i).toString());
			items.put(v.put("commentsNum", commentsOf(v.getInt("id")).size()));
		}
		return err(1).put("items", items);
	}

	private JSONObject comments(JSONObject in) throws JSONException {
		int videoId = in.optInt("videoId");
		if (video(videoId) == null) {
			return err(2);
		}
		List<JSONObject> list = commentsOf(videoId);
		if (in.optInt("operationType") == 2) {
			return err(1).put("comments", new JSONArray(list));
		}
		User u = user(in.optInt("userId"));
		list.add(0, new JSONObject().put("date", in.optString("date")).put("content", in.optString("content"))
				.put("userId", in.optInt("userId")).put("Alias", u == null ? "Guest" : u.alias)
				.put("headImageURL", u == null ? "" : u.headImageURL));
		return err(1);
	}

	private JSONObject updatePlayTimes(JSONObject in) throws JSONException {
		JSONObject v = video(in.optInt("videoId"));
		if (v == null) {
			return err(2);
		}
		v.put("playTimes", v.optInt("playTimes") + 1);
		return err(1);
	}

	private JSONObject footprint(JSONObject in) throws JSONException {
		List<JSONObject> list = footprints.computeIfAbsent(in.optInt("userId"), k -> new ArrayList<>());
		int op = in.optInt("operationType");
		if (op == 2) {
			return err(1).put("items", new JSONArray(list));
		} else if (op != 1 && op != 3) {
			return err(2);
		}
		JSONArray given = in.optJSONArray("Footprints");
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject f = given.getJSONObject(i);
			list.removeIf(old -> old.optLong("startTime") == f.optLong("startTime"));
			if (op == 1) {
				list.add(new JSONObject().put("title", f.optString("title")).put("points", f.optString("points"))
						.put("startTime", f.optLong("startTime")).put("endTime", f.optLong("endTime"))
						.put("distance", f.optInt("distance")));
			}
		}
		return err(1);
	}

	private JSONObject uploadToken(int userId) throws JSONException {
		if (user(userId) == null) {
			return err(2);
		}
		String name = "u" + userId + "_" + System.currentTimeMillis() + "_" + (++names);
		String policy = new JSONObject().put("scope", "avatar:" + name)
				.put("deadline", System.currentTimeMillis() / 1000 + 3600).toString();
		// A real qiniu upload token is the access key, the URL-safe Base64 HMAC-SHA1 signature of
		// the encoded policy, and the encoded policy, joined by colons. Here the middle part is
		// the object name and nothing is signed.
		String token = "pelvivo:" + name + ":"
				+ Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
		tokens.put(token, userId);
		return err(1).put("token", token).put("headImageName", name);
	}
}
