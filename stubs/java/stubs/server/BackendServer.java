/*
 * Stand-in for the ShowFlowX backend server, which cannot be had. A small working replacement
 * written from the app's callers (com.ixrara.comm.UCPlugin and the screens that parse the replies)
 * and ../shared/server-api.md. State lives in memory, seeded from stubs/data/server-data.json
 * (dates there are "daysAgo" offsets from today); every reply is computed from that state and the
 * request. SMS codes are printed on the console instead of being sent.
 *
 * Serves http://localhost:<port>/showflowx/ : the API paths (each named after its string resource),
 * the HTML page built from the package catalogue, the APK named by the version (stubs/files/) and
 * the images (stubs/images/). Run on its own with `mvn -q compile exec:java` (optional port
 * argument, default 18080).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	static final String BASE = "/showflowx/";
	static final Path STUBS = Paths.get("stubs");
	static final long MB = 1024L * 1024L;
	static final int PAGE_SIZE = 10;
	static final int QUERY_MINUTES = 5;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	interface Api {
		JSONObject call(Map<String, String> p) throws JSONException;
	}

	private final int port;
	private final Map<String, Api> apis = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> pendingCodes = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private HttpServer server;
	private ExecutorService pool;

	private JSONObject version;
	private List<JSONObject> mealTypes, meals = new ArrayList<>(), subscribers, tips, activities, applications,
			notices, messages, pushRecords, flowguides, rechargeCodes, feedback;

	public BackendServer(int port) {
		this.port = port;
		try {
			load(new JSONObject(new String(Files.readAllBytes(STUBS.resolve("data/server-data.json")), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad stubs/data/server-data.json", e);
		}
		apis.put("versionUrl", p -> new JSONObject().put("ver", new JSONObject(version.toString())));
		apis.put("getLogincodeUrl", this::sendCode);
		apis.put("login_getcode", this::sendCode);
		apis.put("login_submit", this::register);
		apis.put("loginUrl", this::login);
		apis.put("autologinUrl", this::autologin);
		apis.put("querymaflowxUrl", this::querymaflowx);
		apis.put("querymaflowxbillUrl", this::bill);
		apis.put("flowsdetaileUrl", this::flowsdetaile);
		apis.put("loadMealsUrl", this::loadMeals);
		apis.put("loadMealDateilUrl", this::mealDetail);
		apis.put("subscribeUrl", this::subscribe);
		apis.put("loadMealRecordsUrl", this::mealRecords);
		apis.put("prepaidUrl", this::prepaid);
		apis.put("loadTipsUrl", p -> page(p, tips, "rows", "id", "title", "createTime"));
		apis.put("tipsDetailUrl", p -> detail(tips, p, "tips", "该条小贴士不存在"));
		apis.put("loadActivityUrl", p -> page(p, activities, "rows", "id", "title", "piterPath", "createTime", "link"));
		apis.put("loadApplicationUrl", p -> page(p, applications, "rows", "id", "name", "version", "size", "toolType", "picterPath", "showScore"));
		apis.put("applicationDetail", this::applicationDetail);
		apis.put("downloadRecordDetail", this::downloadCount);
		apis.put("loadNotifyUrl", p -> page(p, notices, "rows", "id", "title", "createTime", "link"));
		apis.put("notifyDetail", p -> detail(notices, p, "notify", "该条公告不存在"));
		apis.put("loadPushsUrl", this::pushs);
		apis.put("pushDetailUrl", this::pushDetail);
		apis.put("loadUnreadMsgUrl", this::unread);
		apis.put("feedbackUrl", this::addFeedback);
		apis.put("loadFeedbackUrl", this::feedbacks);
		apis.put("loadFeedbackDetailsUrl", this::feedbackDetail);
		apis.put("flowguideUrl", this::flowguide);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		BackendServer s = new BackendServer(port);
		s.start();
		System.out.println("ShowFlowX backend stand-in listening on " + s.baseUrl());
		Thread.currentThread().join();
	}

	public synchronized void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext(BASE, this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	/** The last SMS code "sent" to tel, or null. */
	public synchronized String lastCode(String tel) {
		return lastCodes.get(tel);
	}

	/** Replaces the served version; the APK name stays. */
	public synchronized void setVersion(int vercode, String vername, int updated) {
		try {
			version.put("vercode", vercode).put("vername", vername).put("updated", updated);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	String baseUrl() {
		return "http://localhost:" + port + BASE;
	}

	// ---- seed data ----

	private void load(JSONObject d) throws JSONException {
		version = d.getJSONObject("version");
		mealTypes = rows(d, "mealTypes");
		for (JSONObject t : mealTypes)
			meals.addAll(list(t.getJSONArray("meals")));
		subscribers = rows(d, "subscribers");
		for (JSONObject s : subscribers) {
			for (JSONObject o : list(s.getJSONArray("orders")))
				dated(o);
			for (JSONObject x : list(s.getJSONArray("sessions")))
				dated(x);
		}
		tips = rows(d, "tips");
		activities = rows(d, "activities");
		applications = rows(d, "applications");
		notices = rows(d, "notices");
		messages = rows(d, "messages");
		pushRecords = rows(d, "pushRecords");
		flowguides = rows(d, "flowguides");
		rechargeCodes = rows(d, "rechargeCodes");
		feedback = rows(d, "feedback");
		for (JSONObject f : feedback)
			if (f.has("replyDaysAgo"))
				f.put("replyAt", STAMP.format(LocalDate.now().minusDays(f.getInt("replyDaysAgo")).atTime(LocalTime.parse(f.getString("replyTime")))));
		for (List<JSONObject> l : Arrays.asList(activities, applications, notices, messages))
			for (JSONObject r : l)
				if (r.has("link"))
					r.put("link", r.getString("link").replace("{base}", baseUrl()));
		for (JSONObject a : activities)
			if (!a.has("link"))
				a.put("link", "");
	}

	/** The rows of a top-level array, each given "at" (yyyy-MM-dd HH:mm:ss) and "createTime" from daysAgo/time. */
	private List<JSONObject> rows(JSONObject d, String name) throws JSONException {
		List<JSONObject> l = list(d.getJSONArray(name));
		for (JSONObject r : l)
			dated(r);
		return l;
	}

	private static void dated(JSONObject r) throws JSONException {
		if (r.has("daysAgo")) {
			String at = STAMP.format(LocalDate.now().minusDays(r.getInt("daysAgo")).atTime(LocalTime.parse(r.optString("time", "09:00:00"))));
			r.put("at", at).put("createTime", at);
		}
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.length() > BASE.length() ? path.substring(BASE.length()) : "";
			Api api = apis.get(name);
			if (api != null) {
				Map<String, String> p = params(ex);
				JSONObject reply;
				synchronized (this) {
					reply = api.call(p);
				}
				send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (name.isEmpty()) {
				String html;
				synchronized (this) {
					html = page();
				}
				send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			} else if (name.startsWith("images/")) {
				sendFile(ex, STUBS.resolve("images"), name.substring("images/".length()), "image/png");
			} else {
				sendFile(ex, STUBS.resolve("files"), name, "application/vnd.android.package-archive");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain;charset=UTF-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Query string and form body together (UTF-8); a later value of the same name wins. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String s : new String[] { query == null ? "" : query, new String(body.toByteArray(), StandardCharsets.UTF_8) })
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		return p;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A file directly under dir (nothing outside it), with Content-Length; "Range: bytes=N-" is honoured. */
	private static void sendFile(HttpExchange ex, Path dir, String name, String type) throws IOException {
		Path f = dir.resolve(name).normalize();
		if (name.isEmpty() || !f.startsWith(dir.normalize()) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain;charset=UTF-8", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] bytes = Files.readAllBytes(f);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from > 0 && from < bytes.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
				send(ex, 206, type, Arrays.copyOfRange(bytes, from, bytes.length));
				return;
			}
		}
		send(ex, 200, type, bytes);
	}

	/** The page at baseUrl (the LlPa tab): the package catalogue. */
	private String page() throws JSONException {
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>流量套餐</title></head><body>\n<h1>流量套餐</h1>\n");
		for (JSONObject t : mealTypes) {
			b.append("<h2>").append(esc(t.getString("name"))).append("</h2>\n");
			for (JSONObject m : list(t.getJSONArray("meals")))
				b.append("<div class=\"meal\" id=\"meal-").append(m.getInt("id")).append("\"><img src=\"images/")
						.append(esc(m.getString("piterPath"))).append("\" width=\"48\" height=\"48\" alt=\"\"><h3>")
						.append(esc(m.getString("name"))).append("</h3><p>").append(esc(m.getString("context"))).append("</p></div>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- helpers ----

	private static JSONObject result(boolean success, String msg) throws JSONException {
		JSONObject r = new JSONObject().put("success", success).put("msg", msg);
		return success ? r : r.put("errmsg", msg);
	}

	private static JSONObject fail(String msg) throws JSONException {
		return result(false, msg);
	}

	private static JSONObject unknownNumber() throws JSONException {
		return fail("该号码不是本网用户，请核对后重试");
	}

	private JSONObject subscriber(String mobile) {
		for (JSONObject s : subscribers)
			if (s.optString("mobile").equals(mobile))
				return s;
		return null;
	}

	private static JSONObject byId(List<JSONObject> l, String id) {
		for (JSONObject r : l)
			if (String.valueOf(r.optInt("id", Integer.MIN_VALUE)).equals(id))
				return r;
		return null;
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			if (from.has(k))
				r.put(k, from.get(k));
		return r;
	}

	/** Page p.page (0 and 1 are the first) of rows, each cut to keys, under listKey; total is all rows. */
	private static JSONObject page(Map<String, String> p, List<JSONObject> rows, String listKey, String... keys) throws JSONException {
		int page = Math.max(1, num(p.get("page"), 1));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < rows.size() && i < page * PAGE_SIZE; i++)
			a.put(copy(rows.get(i), keys));
		return new JSONObject().put(listKey, a).put("total", rows.size());
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** Rows by "at", newest first; of two with the same time the later added comes first. */
	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		List<JSONObject> l = new ArrayList<>(rows);
		Collections.reverse(l);
		l.sort((a, b) -> b.optString("at").compareTo(a.optString("at")));
		return l;
	}

	private static String now() {
		return STAMP.format(LocalDateTime.now());
	}

	// ---- registration and login ----

	private JSONObject sendCode(Map<String, String> p) throws JSONException {
		String tel = p.getOrDefault("tel", "");
		if (subscriber(tel) == null)
			return fail("该号码不是本网用户，无法获取验证码");
		String code = String.format("%06d", random.nextInt(1000000));
		pendingCodes.put(tel, code);
		lastCodes.put(tel, code);
		System.out.println("[SMS to " + tel + "] ShowFlowX 验证码：" + code);
		return result(true, "验证码已发送至" + tel + "，请注意查收");
	}

	/** null when code is the last one sent to tel (it is then used up), else the failure message. */
	private String checkCode(String tel, String code) {
		String sent = pendingCodes.get(tel);
		if (sent == null)
			return "请先获取验证码";
		if (!sent.equals(code))
			return "验证码错误，请重新输入";
		pendingCodes.remove(tel);
		return null;
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String tel = p.getOrDefault("tel", "");
		JSONObject s = subscriber(tel);
		if (s == null)
			return unknownNumber();
		String err = checkCode(tel, p.getOrDefault("code", ""));
		if (err != null)
			return fail(err);
		s.put("registered", true);
		if (!p.getOrDefault("imsi", "").isEmpty())
			s.put("imsi", p.get("imsi"));
		return result(true, "注册成功").put("context", "注册成功，欢迎使用流量管家");
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		if (!p.containsKey("code") && p.containsKey("username"))
			return fail("不支持用户名密码登录，请使用手机号和短信验证码登录");
		String tel = p.getOrDefault("phonumber", "");
		JSONObject s = subscriber(tel);
		if (s == null)
			return unknownNumber();
		if (!s.optBoolean("registered"))
			return fail("该号码尚未注册，请先注册");
		String err = checkCode(tel, p.getOrDefault("code", ""));
		if (err != null)
			return fail(err);
		return result(true, "登录成功");
	}

	private JSONObject autologin(Map<String, String> p) throws JSONException {
		JSONObject s = subscriber(p.getOrDefault("phonumber", ""));
		if (s == null)
			return unknownNumber();
		if (!s.optBoolean("registered"))
			return fail("该号码尚未注册，请先注册");
		if (!s.optString("imsi").equals(p.get("imsi")))
			return fail("当前SIM卡与登记的号码不符，请手动登录");
		return result(true, "自动登录成功");
	}

	// ---- flow ----

	private static long quota(JSONObject pkg) {
		return pkg.optLong("quota") + pkg.optLong("carryOver");
	}

	private static long totalQuota(JSONObject s) throws JSONException {
		long t = 0;
		for (JSONObject pkg : list(s.getJSONArray("packages")))
			t += quota(pkg);
		return t;
	}

	/** Bytes per day with use in that month, by date. */
	private static TreeMap<LocalDate, Long> perDay(JSONObject s, YearMonth ym) throws JSONException {
		TreeMap<LocalDate, Long> days = new TreeMap<>();
		for (JSONObject x : list(s.getJSONArray("sessions"))) {
			LocalDate d = LocalDate.parse(x.getString("at").substring(0, 10));
			if (YearMonth.from(d).equals(ym))
				days.merge(d, x.getLong("bytes"), Long::sum);
		}
		return days;
	}

	private static long sum(Map<LocalDate, Long> days) {
		long t = 0;
		for (long v : days.values())
			t += v;
		return t;
	}

	private static String mb(long bytes) {
		return String.format("%.1f", bytes / (double) MB);
	}

	/** limit_warning when warnType is not "0" and less than alertnum MB remain. */
	private JSONObject warn(JSONObject r, Map<String, String> p, long surplus) throws JSONException {
		double alert;
		try {
			alert = Double.parseDouble(p.getOrDefault("alertnum", "0").trim());
		} catch (NumberFormatException e) {
			alert = 0;
		}
		boolean on = !"0".equals(p.getOrDefault("warnType", "1")) && surplus < alert * MB;
		r.put("limit_warning", on);
		if (on)
			r.put("limit_warning_content", "您本月套餐流量仅剩" + mb(surplus) + "MB，已低于您设置的提醒值" + p.get("alertnum").trim() + "MB，请及时订购流量包。")
					.put("limit_warning_link", baseUrl());
		return r;
	}

	private JSONObject querymaflowx(Map<String, String> p) throws JSONException {
		JSONObject s = subscriber(p.getOrDefault("mobile", ""));
		if (s == null)
			return unknownNumber();
		LocalDate today = LocalDate.now();
		long used = sum(perDay(s, YearMonth.from(today))), left = used, total = 0;
		List<JSONObject> pkgs = list(s.getJSONArray("packages"));
		JSONArray pklist = new JSONArray();
		for (int i = 0; i < pkgs.size(); i++) {
			JSONObject pkg = pkgs.get(i);
			long amount = quota(pkg), dealt = i == pkgs.size() - 1 ? left : Math.min(left, amount);
			left -= dealt;
			total += amount;
			pklist.put(new JSONObject().put("ProductOfferName", pkg.getString("name")).put("accumulatorName", pkg.getString("accumulatorName"))
					.put("disctAmount", amount).put("disctDealedAmount", dealt).put("disctUndealedAmount", Math.max(0, amount - dealt))
					.put("disctCarryOverAmount", pkg.optLong("carryOver")));
		}
		long surplus = Math.max(0, total - used), daily = used / today.getDayOfMonth();
		String tips;
		if (daily > 0) {
			long days = surplus / daily, monthLeft = today.lengthOfMonth() - today.getDayOfMonth();
			tips = "按本月日均用量" + mb(daily) + "MB计算，您剩余的" + mb(surplus) + "MB流量还可使用" + days + "天"
					+ (days > monthLeft ? "，足够用到月底。" : "，请注意及时订购流量包。");
		} else {
			tips = "本月暂无流量使用，您还剩余" + mb(surplus) + "MB流量。";
		}
		JSONObject r = new JSONObject().put("success", true).put("pk_total", total).put("pk_month", used).put("pk_daily", daily)
				.put("pk_query", QUERY_MINUTES).put("pk_surplus", surplus)
				.put("pk_surplus_rate", total > 0 ? (int) Math.round(surplus * 100.0 / total) : 0)
				.put("pk_home_tips", tips).put("pklist", pklist);
		return warn(r, p, surplus);
	}

	private JSONObject bill(Map<String, String> p) throws JSONException {
		JSONObject s = subscriber(p.getOrDefault("mobile", ""));
		if (s == null)
			return unknownNumber();
		LocalDate today = LocalDate.now();
		YearMonth ym;
		try {
			ym = YearMonth.of(num(p.get("year"), today.getYear()), num(p.get("month"), today.getMonthValue()));
		} catch (RuntimeException e) {
			return fail("查询的年月不正确");
		}
		boolean current = ym.equals(YearMonth.from(today));
		TreeMap<LocalDate, Long> days = perDay(s, ym);
		JSONArray bill = new JSONArray();
		for (Map.Entry<LocalDate, Long> e : days.entrySet())
			bill.put(new JSONObject().put("day", e.getKey().getDayOfMonth()).put("time", DAY.format(e.getKey())).put("net", e.getValue()));
		JSONObject r = new JSONObject().put("success", true).put("pk_query", QUERY_MINUTES).put("today", current)
				.put("pk_today", current ? days.getOrDefault(today, 0L) : 0L).put("pk_month", sum(days)).put("bill", bill);
		long total;
		try {
			total = Long.parseLong(p.getOrDefault("pk_total", "").trim());
		} catch (NumberFormatException e) {
			total = 0;
		}
		total = total > 0 ? total : totalQuota(s);
		return warn(r, p, Math.max(0, total - sum(perDay(s, YearMonth.from(today)))));
	}

	private JSONObject flowsdetaile(Map<String, String> p) throws JSONException {
		JSONObject s = subscriber(p.getOrDefault("tel", ""));
		if (s == null)
			return unknownNumber().put("rows", new JSONArray()).put("total", 0);
		String date = p.getOrDefault("date", "").trim();
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject x : list(s.getJSONArray("sessions")))
			if (x.getString("at").startsWith(date + " "))
				rows.add(x);
		rows.sort((a, b) -> a.optString("at").compareTo(b.optString("at")));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject x : rows) {
			int sec = x.getInt("seconds");
			out.add(new JSONObject().put("date", x.getString("at")).put("address", x.getString("place"))
					.put("sc", String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)).put("flow", x.getLong("bytes")));
		}
		return page(p, out, "rows", "date", "address", "sc", "flow");
	}

	// ---- packages ----

	private JSONObject loadMeals(Map<String, String> p) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject t : mealTypes) {
			JSONArray ml = new JSONArray();
			for (JSONObject m : list(t.getJSONArray("meals")))
				ml.put(copy(m, "id", "name", "piterPath"));
			list.put(new JSONObject().put("name", t.getString("name")).put("mealList", ml));
		}
		return new JSONObject().put("list", list);
	}

	private JSONObject mealDetail(Map<String, String> p) throws JSONException {
		JSONObject m = byId(meals, p.get("id"));
		return m == null ? fail("该套餐不存在") : new JSONObject().put("meal", copy(m, "id", "name", "context", "comfiremsg", "piterPath"));
	}

	/** The same text and digest as com.ixrara.android.util.MD5Util.sign. */
	static String sign(String[] names, String[] values, String key, long timeline) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < names.length; i++)
			b.append(i > 0 ? "&" : "").append(names[i]).append('=').append(values[i] == null ? "" : values[i]);
		b.append(timeline).append(key == null ? "" : key);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b.toString().getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", x & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the package meal to subscriber s with an order record. */
	private void addPackage(JSONObject s, JSONObject meal) throws JSONException {
		s.getJSONArray("packages").put(new JSONObject().put("mealId", meal.getInt("id")).put("name", meal.getString("name"))
				.put("accumulatorName", meal.getString("accumulatorName")).put("quota", meal.getLong("quotaMB") * MB).put("carryOver", 0));
		s.getJSONArray("orders").put(new JSONObject().put("mealId", meal.getInt("id")).put("at", now()));
	}

	private JSONObject subscribe(Map<String, String> p) throws JSONException {
		String id = p.getOrDefault("id", ""), mobile = p.getOrDefault("mobile", ""), imei = p.getOrDefault("imei", "");
		long timeline;
		try {
			timeline = Long.parseLong(p.getOrDefault("timeline", "").trim());
		} catch (NumberFormatException e) {
			return fail("订购请求无效：缺少时间戳");
		}
		if (!sign(new String[] { "code", "mobile", "imei" }, new String[] { id, mobile, imei }, imei, timeline).equals(p.get("signature")))
			return fail("订购请求签名校验失败，订购未成功");
		JSONObject s = subscriber(mobile), meal = byId(meals, id);
		if (s == null)
			return unknownNumber();
		if (meal == null)
			return fail("该套餐不存在");
		addPackage(s, meal);
		return result(true, "订购成功，“" + meal.getString("name") + "”已生效");
	}

	private JSONObject mealRecords(Map<String, String> p) throws JSONException {
		JSONObject s = subscriber(p.getOrDefault("tel", ""));
		if (s == null)
			return unknownNumber().put("data", new JSONArray()).put("total", 0);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject o : newestFirst(list(s.getJSONArray("orders")))) {
			JSONObject m = byId(meals, String.valueOf(o.getInt("mealId")));
			rows.add(new JSONObject().put("cid", m.getInt("id")).put("prodname", m.getString("name"))
					.put("piterPath", m.getString("piterPath")).put("acceptTime", o.getString("at")));
		}
		return page(p, rows, "data", "cid", "prodname", "piterPath", "acceptTime");
	}

	private JSONObject prepaid(Map<String, String> p) throws JSONException {
		JSONObject s = subscriber(p.getOrDefault("mobile", ""));
		if (s == null)
			return unknownNumber();
		String code = p.getOrDefault("code", "").trim();
		for (JSONObject c : rechargeCodes) {
			if (!c.getString("code").equals(code))
				continue;
			if (c.has("usedBy"))
				return fail("该充值码已被使用");
			JSONObject meal = byId(meals, String.valueOf(c.getInt("mealId")));
			c.put("usedBy", s.getString("mobile"));
			addPackage(s, meal);
			return result(true, "充值成功，已为您开通“" + meal.getString("name") + "”");
		}
		return fail("充值码无效，请核对后重试");
	}

	// ---- tips, activities, applications, notices ----

	private static JSONObject detail(List<JSONObject> l, Map<String, String> p, String key, String missing) throws JSONException {
		JSONObject r = byId(l, p.get("id"));
		return r == null ? fail(missing) : new JSONObject().put(key, copy(r, "title", "createTime", "context"));
	}

	private JSONObject applicationDetail(Map<String, String> p) throws JSONException {
		JSONObject a = byId(applications, p.get("id"));
		if (a == null)
			return fail("该应用不存在");
		return new JSONObject().put("application", copy(a, "id", "name", "size", "toolType", "dnumber", "version", "keyword", "depict",
				"showScore", "picterPath").put("link", a.optString("link", "")));
	}

	private JSONObject downloadCount(Map<String, String> p) throws JSONException {
		JSONObject a = byId(applications, p.get("id"));
		if (a == null)
			return fail("该应用不存在");
		a.put("dnumber", a.getInt("dnumber") + 1);
		return result(true, "已记录下载").put("dnumber", a.getInt("dnumber"));
	}

	// ---- pushed messages ----

	private List<JSONObject> records(String mobile) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : pushRecords)
			if (r.optString("mobile").equals(mobile))
				l.add(r);
		return newestFirst(l);
	}

	private int unreadCount(String mobile) {
		int n = 0;
		for (JSONObject r : records(mobile))
			n += r.optInt("state") == 1 ? 1 : 0;
		return n;
	}

	private JSONObject pushs(Map<String, String> p) throws JSONException {
		String mobile = p.getOrDefault("phonenumber", "");
		if (subscriber(mobile) == null)
			return unknownNumber().put("rows", new JSONArray()).put("total", 0);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject r : records(mobile)) {
			JSONObject m = byId(messages, String.valueOf(r.getInt("messageId")));
			JSONObject row = new JSONObject().put("id", r.getInt("id")).put("objId", m.getInt("id")).put("pushType", m.getInt("pushType"))
					.put("title", m.getString("title")).put("acceptTime", r.getString("at")).put("state", r.getInt("state"));
			if (m.has("link"))
				row.put("link", m.getString("link"));
			rows.add(row);
		}
		return page(p, rows, "rows", "id", "objId", "pushType", "title", "acceptTime", "state", "link");
	}

	private JSONObject pushDetail(Map<String, String> p) throws JSONException {
		String tel = p.getOrDefault("tel", "");
		JSONObject rec = byId(pushRecords, p.get("pushRecordId"));
		if (rec != null && !tel.isEmpty() && !rec.getString("mobile").equals(tel))
			rec = null;
		if (rec == null)
			for (JSONObject r : records(tel))
				if (String.valueOf(r.getInt("messageId")).equals(p.get("id")))
					rec = r;
		JSONObject m = byId(messages, rec != null ? String.valueOf(rec.getInt("messageId")) : p.get("id"));
		if (m == null)
			return fail("该消息不存在");
		if (rec != null)
			rec.put("state", 2);
		return new JSONObject().put("pushs", copy(m, "title", "createTime", "context"))
				.put("unread", unreadCount(rec != null ? rec.getString("mobile") : tel));
	}

	private JSONObject unread(Map<String, String> p) throws JSONException {
		String mobile = p.getOrDefault("mobile", "");
		return (subscriber(mobile) == null ? unknownNumber() : new JSONObject().put("success", true)).put("unread", unreadCount(mobile));
	}

	// ---- feedback ----

	private JSONObject addFeedback(Map<String, String> p) throws JSONException {
		String tel = p.getOrDefault("tel", ""), text = p.getOrDefault("context", "").trim();
		if (subscriber(tel) == null)
			return unknownNumber();
		if (text.isEmpty())
			return fail("反馈内容不能为空");
		int id = 0;
		for (JSONObject f : feedback)
			id = Math.max(id, f.getInt("id"));
		String at = now();
		feedback.add(new JSONObject().put("id", id + 1).put("mobile", tel).put("context", text).put("at", at).put("createTime", at));
		return result(true, "提交成功，感谢您的反馈！");
	}

	private JSONObject feedbacks(Map<String, String> p) throws JSONException {
		String mobile = p.getOrDefault("sellnumber", "");
		if (subscriber(mobile) == null)
			return unknownNumber().put("rows", new JSONArray()).put("total", 0);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject f : feedback)
			if (f.getString("mobile").equals(mobile))
				rows.add(f);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject f : newestFirst(rows))
			out.add(copy(f, "id", "context", "createTime").put("boolread", f.has("replyContext") && !f.optBoolean("replyRead") ? 1 : 0));
		return page(p, out, "rows", "id", "context", "createTime", "boolread");
	}

	private JSONObject feedbackDetail(Map<String, String> p) throws JSONException {
		JSONObject f = byId(feedback, p.get("id"));
		if (f == null)
			return fail("该反馈不存在");
		if (f.has("replyContext"))
			f.put("replyRead", true);
		return new JSONObject().put("feedback", new JSONObject().put("context", f.getString("context")).put("createTime", f.getString("createTime"))
				.put("replyTime", f.optString("replyAt", "")).put("replyContext", f.optString("replyContext", "")));
	}

	// ---- flow guide ----

	private JSONObject flowguide(Map<String, String> p) throws JSONException {
		double surplus;
		try {
			surplus = Math.max(0, Double.parseDouble(p.getOrDefault("surplus", "0").trim()));
		} catch (NumberFormatException e) {
			surplus = 0;
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject g : flowguides) {
			double need = g.getDouble("needMB");
			rows.add(copy(g, "name", "pic", "keyword", "sPic").put("sort", need <= 0 ? 100 : (int) Math.min(100, surplus * 100 / need)));
		}
		return page(p, rows, "rows", "name", "pic", "keyword", "sort", "sPic");
	}
}
