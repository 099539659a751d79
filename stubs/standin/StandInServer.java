/*
 * start runs once until stop and must come before any request, since the proxy properties it sets
 * are what route the code's URLs here. Each request, plain or tunnelled, goes through handle,
 * which logs it, merges query and form parameters (a body value replaces a query value of the same
 * name) and asks answer, which holds one lock over all the in-memory state. An unknown host or
 * path, or any exception while answering, gives a 404 "not found". stop clears the four proxy
 * properties but leaves the TLS context installed as HttpsURLConnection's default socket factory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the code names, which can't be had here: the account server
 * (web.account.example, api.account.example), the payment server (v3.pay.example) and the
 * analytics servers (analytics.example, tracking.example). One HTTP server on loopback, reached
 * through Java's http.proxyHost/http.proxyPort, so the code's URLs stay as written; https URLs
 * reach the same answers through a CONNECT tunnel (https.proxyHost/https.proxyPort) and an HTTPS
 * server whose key the JDK's keytool makes for the account server's names, trusted by this process
 * alone. Users, paid orders and analytics hits are kept in memory; the channel list is read from
 * channels.json here.
 */
public class StandInServer {
	private static final String CHANNELS = "stubs/standin/channels.json";
	private static final String[] USER_KEYS = { "uid", "identify_id", "username", "nickname", "gender",
			"birthday", "avatar", "level", "language", "loginkey", "session_key", "email", "emailverify" };

	private static HttpServer server = null;
	private static HttpsServer tls = null;
	private static ServerSocket tunnel = null;
	private static SSLContext ssl = null;
	/** Analytics requests as they came: "POST http://analytics.example/ appid=...". */
	public static final List<String> analytics = Collections.synchronizedList(new ArrayList<String>());
	/** Users by name, each with its password. */
	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** Paid orders, as "uid/custom_data". */
	private static final Set<String> paid = new HashSet<String>();
	private static int lastUid = 1000;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		if (ssl == null) ssl = tlsContext();
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		tls.createContext("/", StandInServer::handle);
		tls.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ServerSocket listening = tunnel;
		int port = tls.getAddress().getPort();
		daemon(() -> accept(listening, port));
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	public static synchronized void stop() throws IOException {
		if (server == null) return;
		server.stop(0);
		server = null;
		tls.stop(0);
		tunnel.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** A key and certificate for the account server's names, trusted by this process alone. */
	private static SSLContext tlsContext() throws Exception {
		File store = new File(Files.createTempDirectory("standin").toFile(), "standin.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", store.getPath(), "-storepass", "standin", "-alias", "standin",
				"-keyalg", "RSA", "-dname", "CN=standin", "-validity", "2",
				"-ext", "SAN=dns:web.account.example,dns:api.account.example").inheritIO().start();
		if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	/** The https proxy: each CONNECT is answered, then joined to the HTTPS server. */
	private static void accept(ServerSocket listening, int port) {
		try {
			while (true) {
				Socket caller = listening.accept();
				daemon(() -> join(caller, port));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private static void join(Socket caller, int port) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
			InputStream in = caller.getInputStream();
			// the CONNECT request's head ends with an empty line
			int matched = 0;
			while (matched < 4) {
				int c = in.read();
				if (c < 0) return;
				matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
			}
			caller.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			daemon(() -> pipe(server, caller));
			pipe(caller, server);
		} catch (IOException e) {
			// the caller or the server went away
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		} finally {
			try {
				to.close();
				from.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "stand-in tunnel");
		thread.setDaemon(true);
		thread.start();
	}

	/** For tests only: the order of this user with this custom data is paid. */
	public static synchronized void markPaid(String uid, String customData) {
		paid.add(uid + "/" + customData);
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String body = read(ex.getRequestBody());
		String request = ex.getRequestMethod() + (ex instanceof HttpsExchange ? " https://" : " http://") + host + uri.getPath()
				+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + (body.isEmpty() ? "" : " " + body);
		System.out.println("stand-in server: " + request);
		String answer;
		try {
			Map<String, String> q = parse(uri.getRawQuery());
			q.putAll(parse(body));
			answer = answer(host, uri.getPath(), q, request);
		} catch (Exception e) {
			answer = null;
		}
		byte[] out = (answer == null ? "not found" : answer).getBytes("UTF-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static synchronized String answer(String host, String path, Map<String, String> q, String request)
			throws JSONException, IOException {
		if (host.equals("analytics.example") || host.equals("tracking.example")) {
			analytics.add(request);
			return "ok";
		}
		if (host.equals("v3.pay.example")) {
			if (path.equals("/payment/mobilechannel")) {
				return new String(Files.readAllBytes(Paths.get(CHANNELS)), "UTF-8");
			}
			if (path.equals("/payment/mobilecheck")) {
				boolean isPaid = paid.contains(q.get("uid") + "/" + q.get("custom_data"));
				return new JSONObject().put("status", isPaid ? "ORDER_PAID" : "ORDER_PENDING").toString();
			}
			return null;
		}
		if (!host.endsWith("account.example")) {
			return null;
		}
		JSONObject user = users.get(q.get("username"));
		switch (path) {
		case "/user/register":
			if (blank(q.get("username")) || blank(q.get("email")) || blank(q.get("password"))) {
				return error("1", "Username, email and password are all required");
			}
			if (user != null) {
				return error("2", "This username is taken");
			}
			user = new JSONObject();
			String uid = String.valueOf(++lastUid);
			for (String key : USER_KEYS) {
				user.put(key, "");
			}
			user.put("uid", uid).put("identify_id", "337" + uid).put("username", q.get("username"))
					.put("nickname", q.get("username")).put("level", "1").put("language", "en")
					.put("loginkey", UUID.randomUUID().toString()).put("session_key", UUID.randomUUID().toString())
					.put("email", q.get("email")).put("emailverify", "0").put("password", q.get("password"));
			users.put(q.get("username"), user);
			return new JSONObject().put("uid", uid).toString();
		case "/user/mobilelogin":
			return user != null && user.getString("password").equals(q.get("password")) ? show(user) : "false";
		case "/user/mobileucheck":
			user = byUid(q.get("uid"));
			return user != null && user.getString("loginkey").equals(q.get("key")) ? show(user) : "false";
		case "/user/mobileedit":
			if (user == null || !user.getString("loginkey").equals(q.get("key"))) {
				return "false";
			}
			user.put("nickname", q.get("nickname")).put("email", q.get("email")).put("gender", q.get("gender"))
					.put("avatar", q.get("icon"));
			if (q.containsKey("newpassword")) {
				if (!user.getString("password").equals(q.get("oldpassword"))) {
					return "false";
				}
				user.put("password", q.get("newpassword"));
			}
			return "true";
		case "/user/mobileuset":
			user = byUid(q.get("uid"));
			if (user == null) {
				return "false";
			}
			user.put("country", q.get("country")).put("mobile", q.get("mobile")).put("source", q.get("source"))
					.put("spread", q.get("spread"));
			return "true";
		case "/user/ajaxSendGetPassEmail":
			if (user == null) {
				return new JSONObject().put("status", 0).toString();
			}
			System.out.println("stand-in server: password mail to " + user.getString("email"));
			return new JSONObject().put("status", 1).toString();
		default:
			return null;
		}
	}

	private static JSONObject byUid(String uid) throws JSONException {
		for (JSONObject user : users.values()) {
			if (user.getString("uid").equals(uid)) return user;
		}
		return null;
	}

	/** The user's thirteen keys, without the password and what mobileuset keeps. */
	private static String show(JSONObject user) throws JSONException {
		JSONObject j = new JSONObject();
		for (String key : USER_KEYS) {
			j.put(key, user.getString(key));
		}
		return j.toString();
	}

	private static String error(String code, String description) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_description", description).toString();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (form == null || form.isEmpty()) return map;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8");
	}
}
