package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's sales backend (the server at HtaApplication.CURRENT_URL): a small
 * in-memory HTTPS server on 127.0.0.1 answering the /sales_server/... calls and /sms/test_send_sms_app
 * the way the app's callers read them, seeded from a plain data file (stubs/data/seed.txt).
 * Pictures named in the seed are made as solid images at start and served, with uploads, under /files/.
 * Not the real service: no database, SMS codes go to the log, certifying agents and reviewing orders
 * are left to the seed and to tests (certify, setOrder). Its certificate is the self-signed one in
 * stubs/data/stub-server.p12 (password stubpass), which clients trust as javax.net.ssl.trustStore.
 */
public class SalesServer implements HttpHandler {

	static class User {
		String mobile, password, name, nickname, gender, age, brand, id_number, info, share_code, photo;
		String alipay_name, alipay_account, bank, bank_account, id_card, token, version, invited_by;
		int status;
		TreeSet<LocalDate> checks = new TreeSet<LocalDate>();
	}

	static class Order {
		String id, mobile, date, charge_type, img;
		int amount, status;
	}

	static class Vocher {
		String id, mobile, title, expire, order_id;
		int money;
	}

	static class Announce {
		String id, date, title, content;
		List<String> attachments = new ArrayList<String>();
		List<String> likes = new ArrayList<String>();
	}

	private final HttpsServer server;
	private final String base;
	private final Random random = new Random();
	private int next_id = 10000;
	private String newest_version, apk;
	private final List<String[]> brands = new ArrayList<String[]>(), types = new ArrayList<String[]>(), cars = new ArrayList<String[]>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<Order> orders = new ArrayList<Order>();
	private final List<Vocher> vochers = new ArrayList<Vocher>();
	private final List<Announce> announces = new ArrayList<Announce>();
	private final List<String[]> comments = new ArrayList<String[]>(); // id, announce id, from, to ("0"), content
	private final List<String[]> diy_requests = new ArrayList<String[]>(); // mobile, name, content
	private final Map<String, String> sms_codes = new HashMap<String, String>();
	private final List<String> verified = new ArrayList<String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private SalesServer(int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls(System.getProperty("sales.keystore", "stubs/data/stub-server.p12"))));
		base = "https://127.0.0.1:" + server.getAddress().getPort();
		load(System.getProperty("sales.seed", "stubs/data/seed.txt"));
		server.createContext("/", this);
		server.start();
	}

	public static SalesServer start(int port) throws Exception {
		return new SalesServer(port);
	}

	private static SSLContext tls(String keystore) throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		SalesServer s = start(Integer.getInteger("sales.port", 8080));
		System.out.println("Sales server at " + s.base + "/");
	}

	/** The last SMS code sent to this mobile, or null. */
	public synchronized String lastSmsCode(String mobile) {
		return sms_codes.get(mobile);
	}

	/** The share code an agent registered with, or null. */
	public synchronized String invitedBy(String mobile) {
		return users.get(mobile).invited_by;
	}

	/** The company's certification of an agent (status 3). */
	public synchronized void certify(String mobile) {
		users.get(mobile).status = 3;
	}

	/** The company's review of an order: its status (1 approved, 2 paid, 3 refused) and commission. */
	public synchronized void setOrder(String order_id, int status, int amount) {
		Order o = order(order_id);
		o.status = status;
		o.amount = amount;
	}

	/** Stored custom-car requests: mobile, name, content. */
	public synchronized List<String[]> diyRequests() {
		return new ArrayList<String[]>(diy_requests);
	}

	/** The newest order: id, mobile, charge_type, stored picture name, amount (its vouchers' reward). */
	public synchronized String[] lastOrder() {
		Order o = orders.get(orders.size() - 1);
		return new String[] { o.id, o.mobile, o.charge_type, o.img, String.valueOf(o.amount) };
	}

	// ---------------------------------------------------------------- seed

	private void load(String path) throws IOException {
		LocalDate today = LocalDate.now();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] p = line.split("\\|", -1);
			switch (p[0]) {
			case "version":
				newest_version = p[1];
				apk = p[2];
				files.put(apk, ("stand-in package " + p[1]).getBytes(StandardCharsets.UTF_8));
				break;
			case "brand":
				brands.add(p);
				picture(p[3]);
				break;
			case "type":
				types.add(p);
				break;
			case "car":
				cars.add(p);
				picture(p[9]);
				break;
			case "agent": {
				User u = new User();
				u.mobile = p[1]; u.password = p[2]; u.status = Integer.parseInt(p[3]); u.name = p[4];
				u.nickname = p[5]; u.gender = p[6]; u.age = p[7]; u.brand = p[8]; u.id_number = p[9];
				u.info = p[10]; u.share_code = p[11]; u.photo = p[12]; u.alipay_name = p[13];
				u.alipay_account = p[14]; u.bank = p[15]; u.bank_account = p[16]; u.id_card = p[17];
				picture(u.photo);
				picture(u.id_card);
				users.put(u.mobile, u);
				break;
			}
			case "order": {
				Order o = new Order();
				o.id = p[1]; o.mobile = p[2]; o.date = p[3]; o.amount = Integer.parseInt(p[4]);
				o.status = Integer.parseInt(p[5]);
				orders.add(o);
				break;
			}
			case "vocher": {
				Vocher v = new Vocher();
				v.id = p[1]; v.mobile = p[2]; v.title = p[3]; v.money = Integer.parseInt(p[4]);
				v.expire = p[5]; v.order_id = p[6];
				vochers.add(v);
				break;
			}
			case "check":
				for (int i = 2; i < p.length; i++) users.get(p[1]).checks.add(today.plusDays(Integer.parseInt(p[i])));
				break;
			case "announce": {
				Announce a = new Announce();
				a.id = p[1]; a.date = p[2]; a.title = p[3]; a.content = p[4];
				for (String f : p[5].split(",")) {
					if (f.isEmpty()) continue;
					a.attachments.add(f);
					picture(f);
				}
				announces.add(a);
				break;
			}
			case "like":
				announce(p[1]).likes.add(p[2]);
				break;
			case "comment":
				comments.add(Arrays.copyOfRange(p, 1, 6));
				break;
			}
		}
	}

	/** A solid 64x48 picture (PNG, or JPEG for .jpg) under this name, coloured after the name. */
	private void picture(String name) throws IOException {
		if (name.isEmpty() || files.containsKey(name)) return;
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = (name.hashCode() & 0xbfbfbf) | 0x303030;
		for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, name.endsWith(".jpg") ? "jpg" : "png", out);
		files.put(name, out.toByteArray());
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				byte[] b = files.get(path.substring(7));
				send(ex, b == null ? 404 : 200, content_type(path), b == null ? new byte[0] : b);
			} else if (path.startsWith("/cars/")) {
				String[] c = car(path.substring(6));
				String html = c == null ? "" : "<html><head><meta charset=\"utf-8\"><title>" + c[4] + "</title></head><body><h1>"
						+ c[4] + "</h1><p>" + c[5] + " 元</p><img src=\"" + url(c[9]) + "\"></body></html>";
				send(ex, c == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				Map<String, String> f = new HashMap<String, String>();
				List<String[]> pairs = new ArrayList<String[]>();
				Map<String, String> uploads = new HashMap<String, String>(); // field -> stored file name
				parse(ex, f, pairs, uploads);
				JSONObject reply;
				if (path.equals("/sms/test_send_sms_app")) {
					reply = sms(f.get("mobile"));
				} else if (path.startsWith("/sales_server/")) {
					reply = call(path.substring(14), f, pairs, uploads);
				} else {
					reply = null;
				}
				if (reply == null) send(ex, 404, "text/plain", new byte[0]);
				else send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String content_type(String name) {
		name = name.toLowerCase();
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".gif")) return "image/gif";
		return "application/octet-stream";
	}

	/** Form fields (urlencoded or multipart); files are stored at once under a new name. */
	private void parse(HttpExchange ex, Map<String, String> f, List<String[]> pairs, Map<String, String> uploads) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
		byte[] body = buf.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.startsWith("multipart/form-data") && bm.find()) {
			String s = new String(body, StandardCharsets.ISO_8859_1);
			String delim = "--" + bm.group(1);
			int pos = s.indexOf(delim);
			while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
				int head_end = s.indexOf("\r\n\r\n", pos);
				int next = s.indexOf("\r\n" + delim, head_end);
				if (head_end < 0 || next < 0) break;
				String head = s.substring(pos, head_end);
				byte[] content = Arrays.copyOfRange(body, head_end + 4, next);
				String name = attr(head, "name"), filename = attr(head, "filename");
				if (filename == null) {
					String value = new String(content, StandardCharsets.UTF_8);
					f.put(name, value);
					pairs.add(new String[] { name, value });
				} else if (content.length > 0) {
					String ext = filename.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif)") ? filename.substring(filename.lastIndexOf('.')) : ".jpg";
					String stored = "upload-" + (next_id++) + ext.toLowerCase();
					files.put(stored, content);
					uploads.put(name, stored);
				}
				pos = next + 2;
			}
		} else if (body.length > 0) {
			for (String kv : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
				int eq = kv.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "utf-8");
				String value = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "utf-8");
				f.put(name, value);
				pairs.add(new String[] { name, value });
			}
		}
	}

	private static String attr(String head, String name) {
		Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	// ---------------------------------------------------------------- replies

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "utf-8");
	}

	private static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject ok(Object data) throws Exception {
		return obj("Code", 200, "Message", enc("成功"), "Data", data);
	}

	/** An error; set_check and get_check_list read the message as lowercase "message". */
	private static JSONObject error(int code, String message) throws Exception {
		return obj("Code", code, "Message", enc(message), "message", enc(message), "Data", "");
	}

	private String url(String name) {
		return name == null || name.isEmpty() ? "" : base + "/files/" + name;
	}

	private JSONObject sms(String mobile) throws Exception {
		if (mobile == null || mobile.isEmpty()) return obj("code", -1, "message", enc("手机号不能为空"));
		String code = String.format("%06d", random.nextInt(1000000));
		sms_codes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		return obj("code", 200, "message", enc("短信已发送"));
	}

	private JSONObject call(String op, Map<String, String> f, List<String[]> pairs, Map<String, String> uploads) throws Exception {
		String mobile = f.get("user_mobile");
		User u = users.get(mobile == null ? "" : mobile);
		switch (op) {
		case "check_mobile_registed":
			return u != null ? error(-207, "该手机号已注册") : ok(new JSONObject());
		case "verify_sms_code":
			if (mobile == null || !sms_codes.containsKey(mobile) || !sms_codes.get(mobile).equals(f.get("sms_code"))) {
				return error(-203, "验证码错误");
			}
			verified.add(mobile);
			return ok(new JSONObject());
		case "register":
			if (u != null) return error(-207, "该手机号已注册");
			if (!verified.remove(mobile)) return error(-203, "请先验证手机号");
			u = new User();
			u.mobile = mobile; u.password = f.get("password"); u.name = f.get("user_name");
			u.nickname = f.get("user_nickname"); u.gender = f.get("gender"); u.age = f.get("age");
			u.brand = f.get("brand"); u.info = f.get("personal_info"); u.invited_by = f.get("share_code");
			u.photo = "";
			do {
				u.share_code = String.format("%06X", random.nextInt(0x1000000));
			} while (by_share_code(u.share_code) != null);
			users.put(mobile, u);
			certification(u, f, uploads);
			u.token = new_token();
			return ok(obj("UserMobile", u.mobile, "UserToken", u.token, "ShareCode", u.share_code));
		case "login":
			if (u == null || !u.password.equals(f.get("password"))) return error(-202, "手机号或密码错误");
			u.token = new_token();
			// the login caller stores these as they come, without URL-decoding
			return ok(obj("UserToken", u.token, "UserName", u.name, "UserNickname", u.nickname, "Age", u.age,
					"Brand", u.brand, "Gender", u.gender, "Status", u.status, "ShareCode", u.share_code,
					"PersonalInfo", u.info, "UserPhoto", url(u.photo), "UserAlipay", u.alipay_name,
					"UserAlipayAccount", u.alipay_account, "UserBank", u.bank, "UserBankAccount", u.bank_account));
		case "reset_password":
			if (u == null) return error(-202, "该手机号未注册");
			if ("1".equals(f.get("is_reset"))) {
				if (!u.password.equals(f.get("user_password"))) return error(-202, "原密码错误");
			} else if (!verified.remove(mobile)) {
				return error(-203, "请先验证手机号");
			}
			u.password = f.get("user_new_password");
			return ok(new JSONObject());
		case "add_diy":
			diy_requests.add(new String[] { mobile, f.get("user_name"), f.get("diy_content") });
			return ok(new JSONObject());
		case "get_brand_list": {
			JSONArray record = new JSONArray();
			for (String[] b : brands) record.put(obj("RecordID", b[1], "Name", enc(b[2]), "Cover_path", url(b[3])));
			return ok(obj("TotalAmount", record.length(), "Record", record));
		}
		case "get_brand_type_list": {
			JSONArray record = new JSONArray();
			for (String[] t : types) {
				if (t[2].equals(f.get("car_brand"))) record.put(obj("BrandTypeID", t[1], "Name", enc(t[3])));
			}
			return ok(obj("TotalAmount", record.length(), "Record", record));
		}
		case "get_car_list": {
			JSONArray record = new JSONArray();
			for (String[] c : cars) {
				if (c[2].equals(f.get("car_brand")) && ("0".equals(f.get("car_type")) || c[3].equals(f.get("car_type")))) {
					record.put(obj("CarID", c[1], "Name", enc(c[4]), "Cover_path", url(c[9]), "Pirce", c[5], "BonusRate", c[7],
							"BonusWeight", c[8], "URL", base + "/cars/" + c[1], "CarTypeID", c[3], "CarCategory", c[6]));
				}
			}
			return ok(obj("TotalAmount", record.length(), "Record", record));
		}
		}
		// every other call is the agent's own and needs the agent's current token
		if (u == null || u.token == null || !u.token.equals(f.get("user_token"))) return error(-201, "登录已过期，请重新登录");
		switch (op) {
		case "check_regist_status":
			return ok(obj("Status", u.status));
		case "inner_regist":
			certification(u, f, uploads);
			return ok(new JSONObject());
		case "change_user_info":
			u.nickname = f.get("user_nickname");
			u.brand = f.get("user_brand");
			u.info = f.get("personal_info");
			if (uploads.containsKey("user_picture")) u.photo = uploads.get("user_picture");
			return ok(obj("UserPhoto", url(u.photo)));
		case "get_user_pay_account":
			return ok(obj("BandAlipayName", enc(u.alipay_name), "BandAlipayAccount", enc(u.alipay_account),
					"BandBank", enc(u.bank), "BandBankAccount", enc(u.bank_account)));
		case "update_user_pay_account":
			pay_account(u, f);
			return ok(new JSONObject());
		case "handle_android_version":
			u.version = f.get("user_android_version");
			return ok(obj("NewestVersion", newest_version, "DownloadUrl", url(apk)));
		case "get_check_list": {
			if (u.checks.isEmpty()) return ok(0);
			LocalDate end = u.checks.last(), start = end;
			while (u.checks.contains(start.minusDays(1))) start = start.minusDays(1);
			return ok(obj("StartDate", start.toString(), "EndDate", end.toString(), "Days", u.checks.subSet(start, true, end, true).size()));
		}
		case "set_check":
			if (!u.checks.add(LocalDate.now())) return error(-205, "今天已经签到过了");
			return ok(new JSONObject());
		case "get_announce_list": {
			JSONArray record = new JSONArray();
			List<Announce> sorted = new ArrayList<Announce>(announces);
			sorted.sort((a, b) -> b.date.compareTo(a.date));
			for (Announce a : sorted) {
				JSONArray attach = new JSONArray(), like_list = new JSONArray(), comment_list = new JSONArray();
				for (String name : a.attachments) attach.put(url(name));
				for (String m : a.likes) like_list.put(obj("LikeMobile", m, "LikeName", enc(users.get(m).nickname)));
				for (String[] c : comments) {
					if (!c[1].equals(a.id)) continue;
					User to = users.get(c[3]);
					comment_list.put(obj("FromID", c[2], "FromName", enc(users.get(c[2]).nickname), "ToID", c[3],
							"ToName", to == null ? JSONObject.NULL : enc(to.nickname), "ReplyContent", enc(c[4]), "CommentID", c[0]));
				}
				JSONObject o = obj("AnnounceID", a.id, "Title", enc(a.title), "TextContent", enc(a.content),
						"IsAttach", attach.length() > 0 ? 1 : 0, "AttachNum", attach.length(), "AttachList", attach,
						"IsLike", String.valueOf(a.likes.contains(u.mobile)), "LikeNum", like_list.length(),
						"CommentNum", comment_list.length(), "AnnounceDate", a.date);
				if (like_list.length() > 0) o.put("LikeList", like_list);
				if (comment_list.length() > 0) o.put("CommentList", comment_list);
				record.put(o);
			}
			return ok(obj("Record", record));
		}
		case "set_like": {
			Announce a = announce(f.get("announce_id"));
			if (a == null) return error(-204, "公告不存在");
			if (!a.likes.remove(u.mobile)) a.likes.add(u.mobile);
			return ok(new JSONObject());
		}
		case "set_comment": {
			Announce a = announce(f.get("announcement_id"));
			if (a == null) return error(-204, "公告不存在");
			String id = String.valueOf(next_id++);
			String to = f.get("reply_user_id") == null ? "0" : f.get("reply_user_id");
			comments.add(new String[] { id, a.id, u.mobile, to, f.get("comment_content") });
			return ok(obj("CommentID", id));
		}
		case "delete_comment":
			for (String[] c : comments) {
				if (c[0].equals(f.get("comment_id"))) {
					if (!c[2].equals(u.mobile)) return error(-206, "只能删除自己的评论");
					comments.remove(c);
					return ok(new JSONObject());
				}
			}
			return error(-204, "评论不存在");
		case "get_vocher_available_list": {
			JSONArray record = new JSONArray();
			for (Vocher v : vochers) {
				if (v.mobile.equals(u.mobile) && vocher_status(v) == 0) {
					record.put(obj("VocherID", v.id, "VocherMoney", String.valueOf(v.money), "VocherTitle", enc(v.title)));
				}
			}
			return ok(obj("TotalAmount", record.length(), "Record", record));
		}
		case "create_sales_order": {
			if (!uploads.containsKey("order_img")) return error(-209, "请上传订单照片");
			List<Vocher> used = new ArrayList<Vocher>();
			for (String[] p : pairs) {
				if (!p[0].matches("vocher_list(\\[\\d*\\])?")) continue;
				for (String id : p[1].split(",")) {
					if (id.trim().isEmpty()) continue;
					Vocher v = vocher(id.trim());
					if (v == null || !v.mobile.equals(u.mobile) || vocher_status(v) != 0) return error(-208, "现金券不可用");
					used.add(v);
				}
			}
			Order o = new Order();
			o.id = String.valueOf(next_id++);
			o.mobile = u.mobile;
			o.date = LocalDate.now().toString();
			o.charge_type = f.get("charge_type");
			o.img = uploads.get("order_img");
			for (Vocher v : used) {
				v.order_id = o.id;
				o.amount += v.money; // the vouchers' reward; the company adds the commission when it reviews the order
			}
			orders.add(o);
			return ok(obj("OrderID", o.id));
		}
		case "get_self_bonus_detail": {
			JSONArray list = new JSONArray();
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order o = orders.get(i);
				if (o.mobile.equals(u.mobile)) {
					list.put(obj("OrderID", o.id, "OrderDate", o.date, "OrderAmount", String.valueOf(o.amount), "OrderStatus", String.valueOf(o.status)));
				}
			}
			return ok(obj("SelfTotal", bonus_total(u.mobile), "BonusListNumber", list.length(), "BonusList", list));
		}
		case "get_vocher_list": {
			JSONArray list = new JSONArray();
			for (Vocher v : vochers) {
				if (v.mobile.equals(u.mobile)) {
					list.put(obj("VocherTitle", enc(v.title), "VocherAmount", String.valueOf(v.money),
							"VocherStatus", String.valueOf(vocher_status(v)), "VocherExpire", v.expire));
				}
			}
			return ok(obj("VocherTotal", list.length(), "VocherList", list));
		}
		case "get_rank_info": {
			List<User> ranked = new ArrayList<User>();
			for (User r : users.values()) if (bonus_total(r.mobile) > 0) ranked.add(r);
			ranked.sort((a, b) -> bonus_total(b.mobile) - bonus_total(a.mobile));
			JSONArray list = new JSONArray();
			for (int i = 0; i < ranked.size(); i++) {
				User r = ranked.get(i);
				list.put(obj("UserNick", enc(r.nickname), "BonusTotal", String.valueOf(bonus_total(r.mobile)), "Rank", String.valueOf(i + 1)));
			}
			return ok(obj("SelfName", enc(u.nickname), "SelfBonusTotal", String.valueOf(bonus_total(u.mobile)),
					"SelfRank", String.valueOf(ranked.indexOf(u) + 1), "TotalUser", ranked.size(), "AllRankList", list));
		}
		}
		return null;
	}

	// ---------------------------------------------------------------- state helpers

	/** ID number, pay account and ID card photo; status 2 with the photo and a pay account, else 1. */
	private void certification(User u, Map<String, String> f, Map<String, String> uploads) {
		u.id_number = f.get("id_number");
		pay_account(u, f);
		if (uploads.containsKey("id_card")) u.id_card = uploads.get("id_card");
		boolean pay = !empty(u.alipay_name) && !empty(u.alipay_account) || !empty(u.bank) && !empty(u.bank_account);
		u.status = !empty(u.id_card) && pay ? 2 : 1;
	}

	private static void pay_account(User u, Map<String, String> f) {
		u.alipay_name = f.get("band_alipay_name");
		u.alipay_account = f.get("band_alipay_account");
		u.bank = f.get("band_bank");
		u.bank_account = f.get("band_bank_account");
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private String new_token() {
		return String.format("%016x%016x", random.nextLong(), random.nextLong());
	}

	private User by_share_code(String code) {
		for (User u : users.values()) if (code.equals(u.share_code)) return u;
		return null;
	}

	private Announce announce(String id) {
		for (Announce a : announces) if (a.id.equals(id)) return a;
		return null;
	}

	private String[] car(String id) {
		for (String[] c : cars) if (c[1].equals(id)) return c;
		return null;
	}

	private Vocher vocher(String id) {
		for (Vocher v : vochers) if (v.id.equals(id)) return v;
		return null;
	}

	private Order order(String id) {
		for (Order o : orders) if (o.id.equals(id)) return o;
		return null;
	}

	/** 0 usable, 1 used, 2 expired unused, 3 issued (its order's commission was paid). */
	private int vocher_status(Vocher v) {
		if (!empty(v.order_id)) return order(v.order_id) != null && order(v.order_id).status == 2 ? 3 : 1;
		if (!v.expire.equals("0000-00-00") && LocalDate.parse(v.expire).isBefore(LocalDate.now())) return 2;
		return 0;
	}

	/** Commission earned: orders approved (1) or paid (2). */
	private int bonus_total(String mobile) {
		int total = 0;
		for (Order o : orders) if (o.mobile.equals(mobile) && (o.status == 1 || o.status == 2)) total += o.amount;
		return total;
	}
}
