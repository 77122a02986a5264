/*
 * Stand-in for the screen-share server that SkreenMe talks to, on the JDK's built-in HTTP server
 * on loopback. It checks the app key and the signed tokens, rebuilds each session's screen from
 * the frames that libskreenme encodes and writes it as OUTDIR/<id>.png.
 *
 * Run: java stubs/ScreenShareServer.java PORT KEY SECRET OUTDIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ScreenShareServer {

	private static class Session {
		int width;
		byte[] screen = new byte[0];
	}

	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private static String appKey;
	private static String appSecret;
	private static File outDir;

	public static void main(String[] args) throws IOException {
		appKey = args[1];
		appSecret = args[2];
		outDir = new File(args[3]);
		outDir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/api/v1/open/", exchange -> answer(exchange, ScreenShareServer::open));
		server.createContext("/api/v1/send/", exchange -> answer(exchange, ScreenShareServer::send));
		server.createContext("/api/v1/close/", exchange -> answer(exchange, ScreenShareServer::close));
		server.start();
		System.out.println("listening on " + server.getAddress());
	}

	/** POST width, height, name, time, app_key, auth_token: a new session's id. */
	private static String open(HttpExchange exchange) throws Exception {
		Map<String, String> form = form(exchange);
		String signed = form.get("width") + ":" + form.get("height") + ":" + form.get("name") + ":" + form.get("time") + ":" + form.get("app_key");
		if (!isSigned(form, signed)) {
			return null;
		}
		Session session = new Session();
		session.width = Integer.parseInt(form.get("width"));
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, session);
		System.out.println("opened " + id + " " + form.get("width") + "x" + form.get("height"));
		return "{\"result\":\"success\",\"data\":\"" + id + "\"}";
	}

	/** POST <id>?rotation=R with a frame: XORed onto the session's screen, which is written as a PNG. */
	private static String send(HttpExchange exchange) throws Exception {
		String id = id(exchange, "/api/v1/send/");
		Session session = sessions.get(id);
		if (session == null) {
			return "";
		}
		byte[] body = readAll(exchange);
		Inflater inflater = new Inflater();
		inflater.setInput(body);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] chunk = new byte[65536];
		while (!inflater.finished()) {
			int n = inflater.inflate(chunk);
			if (n == 0 && inflater.needsInput()) {
				throw new IOException("truncated frame");
			}
			frame.write(chunk, 0, n);
		}
		byte[] diff = frame.toByteArray();
		synchronized (session) {
			if (session.screen.length != diff.length) {
				session.screen = new byte[diff.length];
			}
			for (int i = 0; i < diff.length; i++) {
				session.screen[i] ^= diff[i];
			}
			writePng(id, session);
		}
		System.out.println("frame " + id + " " + exchange.getRequestURI().getQuery() + " bytes=" + body.length);
		return "{\"result\":\"success\"}";
	}

	/** POST <id> with time, app_key and auth_token: ends the session. */
	private static String close(HttpExchange exchange) throws Exception {
		String id = id(exchange, "/api/v1/close/");
		if (!sessions.containsKey(id)) {
			return "";
		}
		Map<String, String> form = form(exchange);
		if (!isSigned(form, id + ":" + form.get("time") + ":" + form.get("app_key"))) {
			return null;
		}
		sessions.remove(id);
		System.out.println("closed " + id);
		return "{\"result\":\"success\"}";
	}

	private interface Call {
		String answer(HttpExchange exchange) throws Exception;
	}

	/** A null answer is a refusal (403), an empty one an unknown session (404), a failure 400. */
	private static void answer(HttpExchange exchange, Call call) throws IOException {
		String json;
		int status;
		try {
			json = call.answer(exchange);
			status = json == null ? 403 : json.isEmpty() ? 404 : 200;
			if (json == null) {
				json = "{\"result\":\"error\",\"data\":\"wrong key or token\"}";
			}
		} catch (Exception e) {
			e.printStackTrace();
			json = "{\"result\":\"error\",\"data\":\"" + e + "\"}";
			status = 400;
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean isSigned(Map<String, String> form, String signed) throws Exception {
		if (!appKey.equals(form.get("app_key")) || form.get("auth_token") == null) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(appSecret.getBytes(), "HmacMD5"));
		String token = Base64.getUrlEncoder().encodeToString(mac.doFinal(signed.getBytes())).replace("==", "");
		return token.equals(form.get("auth_token"));
	}

	/** The fields as sent, still URL-encoded, as SkreenMe signs them. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(readAll(exchange), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}
		return form;
	}

	private static String id(HttpExchange exchange, String prefix) {
		return exchange.getRequestURI().getPath().substring(prefix.length());
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	/** Pixels come as B, G, R, A, width from the open. */
	private static void writePng(String id, Session session) throws IOException {
		int height = session.screen.length / 4 / session.width;
		BufferedImage image = new BufferedImage(session.width, height, BufferedImage.TYPE_INT_ARGB);
		byte[] s = session.screen;
		for (int i = 0; i < session.width * height; i++) {
			int argb = (s[4 * i + 3] & 0xff) << 24 | (s[4 * i + 2] & 0xff) << 16 | (s[4 * i + 1] & 0xff) << 8 | (s[4 * i] & 0xff);
			image.setRGB(i % session.width, i / session.width, argb);
		}
		File tmp = new File(outDir, id + ".png.tmp");
		ImageIO.write(image, "png", tmp);
		Files.move(tmp.toPath(), new File(outDir, id + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
