/*
 * XjServer: a stand-in for the app's PHP/JSON server, which can't be had here. It answers the
 * routes the client in com.zalvilor.xj.mw.XjHttpPhpJson calls (form POSTs to BASE + "upload/user/",
 * the "route" field selecting the action, a JSON object in reply), plus the GETs for update.xml,
 * the apk and the ad thumbnails. Everything is held in memory and lost when it stops; SMS can't be
 * sent, so verify codes are printed on the console and readable through getVerifyCode. A code
 * is used up by a successful indepthRegister or retrievePwd.
 *
 * Run: java stubs/server/xjserver/XjServer.java PORT [VERSION]
 * In-process: XjServer s = XjServer.start(0, null); ... s.getBase() ... s.stop();
 * Only the JDK 17 is used.
 */
package xjserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class XjServer {
	/** The app's own versionName: announcing it means "no update". */
	public static final String DEFAULT_VERSION = "1.0_20260801";
	private static final String PREFIX = "/xj/";

	private final HttpServer server;
	private final ExecutorService executor;
	private final Random random = new Random();
	private final byte[] apk;
	private String version;

	// All state below is guarded by "this".
	private final Map<String, String[]> devices = new HashMap<>(); // uuid -> {user_id, bound login name}
	private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>(); // phone -> account
	private final Map<String, String> verifyCodes = new HashMap<>(); // phone -> pending 4-digit code (single use)
	private final Map<String, String> issuedCodes = new HashMap<>(); // phone -> last code issued (kept)
	private final Map<String, String[]> ads = new LinkedHashMap<>(); // ad_id -> {title, summary}
	private final List<Map<String, String>> feedbacks = new ArrayList<>();
	private final List<Map<String, String>> positions = new ArrayList<>();
	private final List<Map<String, String>> dbgLogs = new ArrayList<>();
	private final List<String> routes = new ArrayList<>();
	private int nextUserId = 1001;

	private XjServer(int port, String version) throws IOException {
		this.version = version == null || version.isEmpty() ? DEFAULT_VERSION : version;
		apk = new byte[64 * 1024];
		long x = 0x5851F42D4C957F2DL; // fixed seed: the same bytes every run
		for (int i = 0; i < apk.length; i++) {
			x = x * 6364136223846793005L + 1442695040888963407L;
			apk[i] = (byte) (x >>> 56);
		}
		apk[0] = 'P'; apk[1] = 'K'; apk[2] = 3; apk[3] = 4;
		addAd("20260801090000", "夏日清凉特惠", "全场饮品第二杯半价，活动截止到八月底。");
		addAd("20260802103000", "新店开业", "新店开业酬宾，凭本广告进店即送精美礼品一份。");
		addAd("20260803150000", "周末亲子活动", "本周六下午亲子手工课，名额有限，欢迎报名。");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "XjServer-worker");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) announcing version (null = default). */
	public static XjServer start(int port, String version) throws IOException {
		return new XjServer(port, version);
	}

	public int getPort() { return server.getAddress().getPort(); }

	public String getBase() { return "http://127.0.0.1:" + getPort() + PREFIX; }

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void setVersion(String version) { this.version = version; }

	/** The last code issued for loginName (still returned after it was used up), or null. */
	public synchronized String getVerifyCode(String loginName) { return issuedCodes.get(loginName); }

	public synchronized void addAd(String adId, String title, String summary) {
		ads.put(adId, new String[] { title, summary });
	}

	public synchronized List<Map<String, String>> getFeedbacks() { return snapshot(feedbacks); }

	public synchronized List<Map<String, String>> getPositions() { return snapshot(positions); }

	public synchronized List<Map<String, String>> getDbgLogs() { return snapshot(dbgLogs); }

	/** phone, pwd, user_id, nick_name, email, address, logged_uuid ("" when logged out); null if none. */
	public synchronized Map<String, String> getAccount(String loginName) {
		Map<String, String> a = accounts.get(loginName);
		return a == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(a));
	}

	public synchronized List<String> getRoutes() { return List.copyOf(routes); }

	private static List<Map<String, String>> snapshot(List<Map<String, String>> list) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : list)
			out.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
		return Collections.unmodifiableList(out);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String rel = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
			if ("POST".equals(method) && ("upload/user/".equals(rel) || "upload/user/index.php".equals(rel))) {
				Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String route = form.getOrDefault("route", "");
				log(method + " " + path + " route=" + route);
				String json;
				synchronized (this) {
					routes.add(route);
					json = dispatch(route, form);
				}
				send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
				return;
			}
			log(method + " " + path);
			if ("GET".equals(method) && "database/user/apk/update.xml".equals(rel)) {
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host == null || host.isEmpty())
					host = "127.0.0.1:" + getPort();
				String v;
				synchronized (this) { v = version; }
				String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>" + xmlEscape(v)
					+ "</version><url>http://" + xmlEscape(host) + PREFIX + "database/user/apk/xj.apk</url></info>";
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method) && "database/user/apk/xj.apk".equals(rel)) {
				send(ex, 200, "application/vnd.android.package-archive", apk);
			} else if ("GET".equals(method) && rel != null && rel.startsWith("database/user/download/thumbs/") && rel.endsWith(".png")) {
				String adId = rel.substring("database/user/download/thumbs/".length(), rel.length() - 4);
				boolean known;
				synchronized (this) { known = ads.containsKey(adId); }
				if (known)
					send(ex, 200, "image/png", thumb(adId));
				else
					notFound(ex);
			} else {
				notFound(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", "internal error".getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				// headers may already be sent
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length); // sets Content-Length
		ex.getResponseBody().write(body);
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "404 not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void log(String s) { System.out.println("[XjServer] " + s); }

	/** UTF-8 form decoding; a field without '=' (the client's null value) reads as "". */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return form;
	}

	// ---- routes (called with "this" locked) ----

	private String dispatch(String route, Map<String, String> f) {
		String uuid = f.getOrDefault("uuid", "");
		String name = f.getOrDefault("login_name", "");
		String pwd = f.getOrDefault("login_pwd", "");
		String uid = f.getOrDefault("user_id", "");
		Map<String, String> acc = accounts.get(name);
		switch (route) {
		case "account/user/isQuickRegistered":
			return json("register_status", devices.containsKey(uuid));
		case "account/user/quickRegister":
			if (devices.containsKey(uuid) || uuid.isEmpty())
				return json("quick_register_status", false);
			devices.put(uuid, new String[] { String.valueOf(nextUserId++), "" });
			return json("quick_register_status", true);
		case "account/user/isIndepthRegistered":
			return json("register_status", acc != null);
		case "account/user/verifyCodeSend": {
			boolean ok = name.matches("1\\d{10}");
			if (ok) {
				String code = String.valueOf(1000 + random.nextInt(9000));
				verifyCodes.put(name, code);
				issuedCodes.put(name, code);
				log("verify code for " + name + ": " + code);
			}
			return json("verify_code_send_status", ok);
		}
		case "account/user/indepthRegister": {
			if (acc != null)
				return json("indepth_register_status", 3);
			if (!codeMatches(name, f.getOrDefault("verify_code", "")))
				return json("indepth_register_status", 2);
			String[] dev = devices.get(uuid);
			if (dev == null || pwd.isEmpty())
				return json("indepth_register_status", 1);
			Map<String, String> a = new LinkedHashMap<>();
			a.put("phone", name);
			a.put("pwd", pwd);
			a.put("user_id", dev[0]);
			a.put("nick_name", "");
			a.put("email", "");
			a.put("address", "");
			a.put("logged_uuid", "");
			accounts.put(name, a);
			verifyCodes.remove(name);
			dev[1] = name;
			return json("indepth_register_status", 0);
		}
		case "account/user/login": {
			if (acc == null)
				return json("log_in_out_status", 1);
			if (!acc.get("pwd").equals(pwd))
				return json("log_in_out_status", 2);
			String[] dev = devices.get(uuid);
			if (dev == null)
				return json("log_in_out_status", 3);
			acc.put("logged_uuid", uuid);
			dev[1] = name;
			return json("log_in_out_status", 0);
		}
		case "account/user/islogged":
			return json("log_in_out_status", acc != null && !uuid.isEmpty() && uuid.equals(acc.get("logged_uuid")));
		case "account/user/logout": {
			boolean ok = acc != null && !acc.get("logged_uuid").isEmpty();
			if (ok)
				acc.put("logged_uuid", "");
			return json("log_in_out_status", ok);
		}
		case "account/user/setLoginPwd": {
			boolean ok = acc != null && acc.get("pwd").equals(pwd);
			if (ok)
				acc.put("pwd", f.getOrDefault("login_pwd_new", ""));
			return json("pwd_changed_status", ok);
		}
		case "account/user/retrievePwd": {
			if (acc == null)
				return json("retrieve_pwd_status", 3);
			if (!verifyCodes.containsKey(name))
				return json("retrieve_pwd_status", 4);
			if (!codeMatches(name, f.getOrDefault("verify_code", "")))
				return json("retrieve_pwd_status", 2);
			if (pwd.isEmpty())
				return json("retrieve_pwd_status", 1);
			acc.put("pwd", pwd);
			verifyCodes.remove(name);
			return json("retrieve_pwd_status", 0);
		}
		case "account/user/getAccountInfo": {
			Map<String, String> a = accountByUserId(uid);
			return json("nick_name", a == null ? "" : a.get("nick_name"), "email", a == null ? "" : a.get("email"),
				"address", a == null ? "" : a.get("address"));
		}
		case "account/user/setAccountInfo": {
			Map<String, String> a = accountByUserId(uid);
			if (a != null) {
				a.put("nick_name", f.getOrDefault("nick_name", ""));
				a.put("address", f.getOrDefault("address", ""));
				a.put("email", f.getOrDefault("email", ""));
			}
			return json("set_account_info_status", a != null);
		}
		case "account/user/setFeedback": {
			String fb = f.getOrDefault("feedback", "");
			if (!fb.isEmpty())
				feedbacks.add(pick(f, "user_id", "feedback"));
			return json("feedback_status", !fb.isEmpty());
		}
		case "account/user/setPosition": {
			boolean ok = devices.containsKey(uuid);
			if (ok)
				positions.add(pick(f, "uuid", "longtitude", "latitude", "country", "province", "city", "county",
					"road", "poi", "city_code", "address_code", "address"));
			return json("set_position_status", ok);
		}
		case "account/user/addDbgLog":
			dbgLogs.add(pick(f, "uuid", "user_id", "dbg_id", "dbg_info"));
			return json("add_dbg_log_status", true);
		case "account/user/getUserIdFromLoginName":
			return json("user_id", acc == null ? "" : acc.get("user_id"));
		case "account/user/getUserIdFromUuid":
			return json("user_id", devices.containsKey(uuid) ? devices.get(uuid)[0] : "");
		case "account/user/loadLoginName":
			return json("login_name", devices.containsKey(uuid) ? devices.get(uuid)[1] : "");
		case "account/user/getAdTitle": {
			String[] ad = ads.get(f.getOrDefault("ad_id", ""));
			return json("ad_title", ad == null ? "" : ad[0]);
		}
		case "account/user/getAdSummary": {
			String[] ad = ads.get(f.getOrDefault("ad_id", ""));
			return json("ad_summary", ad == null ? "" : ad[1]);
		}
		default:
			return "{}";
		}
	}

	/** The app sends md5hex("1" + code); a phone without a pending code never matches. */
	private boolean codeMatches(String phone, String encrypted) {
		String code = verifyCodes.get(phone);
		return code != null && md5Hex("1" + code).equalsIgnoreCase(encrypted);
	}

	private Map<String, String> accountByUserId(String uid) {
		for (Map<String, String> a : accounts.values())
			if (!uid.isEmpty() && a.get("user_id").equals(uid))
				return a;
		return null;
	}

	private static Map<String, String> pick(Map<String, String> f, String... keys) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String k : keys)
			m.put(k, f.getOrDefault(k, ""));
		return m;
	}

	// ---- helpers ----

	public static String md5Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds a JSON object from key, value pairs; values are Boolean, Number or String. */
	private static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			quote(sb, (String) kv[i]).append(':');
			Object v = kv[i + 1];
			if (v instanceof Boolean || v instanceof Number)
				sb.append(v);
			else
				quote(sb, v == null ? "" : v.toString());
		}
		return sb.append('}').toString();
	}

	private static StringBuilder quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.append('"');
	}

	private static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A 64x64 PNG in a solid colour derived from the ad id. */
	private static byte[] thumb(String adId) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((adId.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		XjServer s = start(port, args.length > 1 ? args[1] : DEFAULT_VERSION);
		log("listening on " + s.getBase() + " (announcing version " + (args.length > 1 ? args[1] : DEFAULT_VERSION) + ")");
		// The HttpServer dispatcher thread is not a daemon, so the JVM keeps running.
	}
}
