/*
 * Tests HTTPAsyncClient against an in-process com.sun.net.httpserver on a free loopback port,
 * created fresh for each test. The handler records what each request carried in the volatile seen*
 * fields; the server's thread writes them and the test thread reads them once the request has
 * finished. Each request is executed, and then the main looper is idled until the AsyncTask
 * reports FINISHED, which AsyncTask sets only after onPostExecute. The Recorder notes every
 * callback in order, and whether it came on the main looper.
 */
package com.renrerel.skreen.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;

import com.renrerel.skreen.MainLooper;
import com.renrerel.skreen.SkreenTestRunner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(SkreenTestRunner.class)
public class HTTPAsyncClientTest {

	private HttpServer server;
	private String base;
	private byte[] png;
	/**
	 * Volatile because the HttpServer's handler thread writes these and the test thread reads
	 * them.
	 */
	private volatile String seenMethod;
	private volatile String seenQuery;
	private volatile String seenHeader;
	private volatile String seenType;
	private volatile byte[] seenBody;

	/** Records each callback, and whether it came on the UI thread. */
	private static class Recorder implements HTTPAsyncTaskListener<Boolean, String, Drawable> {
		/**
		 * Tests compare this whole list, so both the order and the absence of extra callbacks
		 * count.
		 */
		final List<String> calls = new ArrayList<String>();
		String text;
		Drawable drawable;
		/**
		 * Starts true and is only ever ANDed, so a single callback off the main looper leaves it
		 * false for the rest of the test.
		 */
		boolean onUiThread = true;

		public void onHTTPAsyncResSuccess(String refStr, String resStr, Drawable resDrawable) {
			calls.add("success " + refStr);
			text = resStr;
			drawable = resDrawable;
			onUiThread &= Looper.myLooper() == Looper.getMainLooper();
		}

		public void onHTTPAsyncResError(String refStr, int errCode, String errMsg) {
			// Only whether a message came is recorded, e.g. "error ssl 1000 with message", so the
			// text may change without breaking the tests.
			calls.add("error " + refStr + " " + errCode + (errMsg == null ? "" : " with message"));
			onUiThread &= Looper.myLooper() == Looper.getMainLooper();
		}
	}

	@Before
	public void startServer() throws Exception {
		// A 3 by 2 bitmap, encoded as PNG once per test; the image tests check that these
		// dimensions come back.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		png = out.toByteArray();

		// Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** /text answers two lines of text, /image a PNG, /broken-image text labelled as one. */
	private void answer(HttpExchange exchange) throws IOException {
		seenMethod = exchange.getRequestMethod();
		seenQuery = exchange.getRequestURI().getRawQuery();
		seenHeader = exchange.getRequestHeaders().getFirst("X-Test");
		seenType = exchange.getRequestHeaders().getFirst("Content-Type");
		// Read for every request, GET included, so seenBody always belongs to the latest request.
		seenBody = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		byte[] body = path.equals("/image") ? png : "hello\nworld".getBytes(StandardCharsets.UTF_8);
		// The check is contains, not equals, so /broken-image is labelled image/png while carrying
		// the text body.
		exchange.getResponseHeaders().set("Content-Type", path.contains("image") ? "image/png" : "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** Runs the request to its end, callbacks included, as the app's UI thread would. */
	private void run(HTTPAsyncClient client, Recorder recorder) throws Exception {
		client.execute();
		MainLooper.idleUntil(() -> client.getStatus() == AsyncTask.Status.FINISHED);
		// Checked after every request, so a callback delivered off the UI thread fails the test
		// that caused it.
		assertTrue(recorder.onUiThread);
	}

	@Test
	public void getSendsParamsAndHeadersAndHandsOnTheText() throws Exception {
		Recorder recorder = new Recorder();
		HTTPAsyncClient client = new HTTPAsyncClient("get", base + "/text", recorder);
		client.addParam("a", "1");
		client.addQueryStringParam("b", "x y&z");
		client.addHeader("X-Test", "yes");
		client.addHeader("Authorization", "Bearer token-1");
		run(client, recorder);
		// No log line may carry the bearer token's value.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("token-1"));
		}

		assertEquals("GET", seenMethod);
		// Both params are expected in the query of a GET, in form encoding: "x y&z" becomes
		// "x+y%26z". getRawQuery keeps that encoding as sent.
		assertEquals("a=1&b=x+y%26z", seenQuery);
		assertEquals("yes", seenHeader);
		assertEquals(Arrays.asList("success get"), recorder.calls);
		// The two lines of the response are expected back joined with no newline between them.
		assertEquals("helloworld", recorder.text);
		assertEquals(200, client.getResponseCode());
	}

	@Test
	public void postSendsFormJsonOrBytesWithTheQuery() throws Exception {
		Recorder recorder = new Recorder();
		HTTPAsyncClient form = new HTTPAsyncClient("form", base + "/text", recorder);
		form.setRequestMethod(HTTPAsyncClient.HttpRequestMethod.POST);
		form.addParam("name", "My App");
		form.addHeader("X-Test", "form");
		run(form, recorder);
		assertEquals("POST", seenMethod);
		assertEquals("form", seenHeader);
		// startsWith, since a charset may follow the media type.
		assertTrue(seenType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("name=My+App", new String(seenBody, StandardCharsets.UTF_8));

		HTTPAsyncClient json = new HTTPAsyncClient("json", base + "/text", recorder);
		json.setRequestMethod(HTTPAsyncClient.HttpRequestMethod.POST);
		// Added before the body text, yet not expected in the request: the body sent must be
		// exactly the JSON, labelled application/json.
		json.addParam("replaced", "by the body");
		json.addBodyText("{\"k\":\"v\"}");
		run(json, recorder);
		assertEquals("application/json", seenType);
		assertEquals("{\"k\":\"v\"}", new String(seenBody, StandardCharsets.UTF_8));

		byte[] frame = {1, 2, 3};
		HTTPAsyncClient bytes = new HTTPAsyncClient("bytes", base + "/text", recorder);
		bytes.setRequestMethod(HTTPAsyncClient.HttpRequestMethod.POST);
		// On a POST with a byte body, the query parameter is expected to stay in the URL. The
		// bytes go as the body, labelled image/jpeg, and getRequestURL reports the URL with its
		// query.
		bytes.addQueryStringParam("rotation", "90");
		bytes.addBodyByteArray(frame);
		run(bytes, recorder);
		assertEquals("rotation=90", seenQuery);
		assertEquals("image/jpeg", seenType);
		assertArrayEquals(frame, seenBody);
		assertEquals(base + "/text?rotation=90", bytes.getRequestURL());
		assertEquals(Arrays.asList("success form", "success json", "success bytes"), recorder.calls);
	}

	@Test
	public void imageResponseGivesADrawableWithAContextAndOneFailureOtherwise() throws Exception {
		Recorder recorder = new Recorder();
		HTTPAsyncClient image = new HTTPAsyncClient("image", base + "/image", recorder);
		image.setAppContext(RuntimeEnvironment.getApplication());
		run(image, recorder);
		Bitmap bitmap = ((BitmapDrawable) recorder.drawable).getBitmap();
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());

		// Without an app context, an image response is expected to end in onHTTPAsyncResError,
		// with code 200 from the successful response, rather than in success.
		run(new HTTPAsyncClient("no context", base + "/image", recorder), recorder);
		// Robolectric's BitmapFactory decodes anything unless told that, as on a device, text isn't an image.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		HTTPAsyncClient broken = new HTTPAsyncClient("broken", base + "/broken-image", recorder);
		broken.setAppContext(RuntimeEnvironment.getApplication());
		run(broken, recorder);
		// The broken image fails just like the missing context, with the response's 200 as its
		// code.
		assertEquals(Arrays.asList("success image", "error no context 200 with message", "error broken 200 with message"),
				recorder.calls);
	}

	@Test
	public void failuresReportTheirCodes() throws Exception {
		int closedPort;
		// The socket binds a free port and is closed at once, leaving a port with no listener to
		// connect to.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Recorder recorder = new Recorder();
		run(new HTTPAsyncClient("unreachable", "http://127.0.0.1:" + closedPort + "/", recorder), recorder);
		// HTTPS to a plain HTTP server fails during the handshake; the test expects code 1000 for
		// it and 1001 for the refused connection.
		run(new HTTPAsyncClient("ssl", base.replace("http:", "https:") + "/text", recorder), recorder);

		HTTPAsyncClient cancelled = new HTTPAsyncClient("cancelled", base + "/text", recorder);
		cancelled.execute();
		// Reset while the task may still be running. The test expects the task to end cancelled
		// and to send no callback, since "cancelled" is missing from the list below.
		HTTPAsyncClient.resetHTTPAsyncClient(cancelled);
		MainLooper.idleUntil(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(cancelled.isCancelled());

		assertEquals(Arrays.asList("error unreachable 1001 with message", "error ssl 1000 with message"), recorder.calls);
	}

	@Test
	public void decodeUriDecodesAnImageStream() {
		// Called directly with a null listener; this needs no request and no looper.
		Bitmap bitmap = new HTTPAsyncClient("decode", base, null).decodeUri(new ByteArrayInputStream(png));
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
	}
}
