/*
 * Launches ExampleActivity under Robolectric and drives real sessions against a separate server
 * process, then waits on the main looper until the activity's status text or the server's printed
 * lines show each step. The server is started once for the whole class, and a daemon thread
 * collects its output into serverLines, which the helpers search by prefix. Each test that opens a
 * session ends it through stop, so the server prints a close before the next test starts. Screens
 * are checked pixel for pixel: the activity's drawing cache is compared with the PNG the server
 * writes.
 */
package com.renrerel.skreen.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.renrerel.skreen.MainLooper;
import com.renrerel.skreen.SkreenTestRunner;
import com.renrerel.skreen.skreenme.SkreenMe;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The example app against the screen-share stand-in (stubs/ScreenShareServer.java), started on the
 * port of the skreenme.server setting. Its pictures land in target/screens/<id>.png.
 */
@RunWith(SkreenTestRunner.class)
public class ExampleActivityTest {

	/**
	 * The server gets these on its command line and the activity gets them in its intent, so
	 * sessions opened with them are accepted; the failure test swaps in a wrong secret to get a
	 * refusal.
	 */
	private static final String KEY = "example-key";
	private static final String SECRET = "example-secret";
	/**
	 * Relative to the working directory; the server writes each session's picture here as
	 * <id>.png.
	 */
	private static final File SCREENS = new File("target/screens");

	private static Process server;
	/**
	 * The reader thread appends while the test thread iterates in serverLine, and a copy-on-write
	 * list lets both happen without a ConcurrentModificationException.
	 */
	private static final List<String> serverLines = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		String port = String.valueOf(URI.create(System.getProperty("skreenme.server")).getPort());
		// Runs the server as a single-file source program on the same JDK as the tests. Stderr is
		// merged into stdout, so the server's stack traces also reach serverLines.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScreenShareServer.java",
				port, KEY, SECRET, SCREENS.getPath()).redirectErrorStream(true).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Its first line tells that it listens.
		assertTrue(lines.readLine().startsWith("listening"));
		// Reading the rest on a daemon thread keeps the tests from blocking on the server's
		// output, and keeps the thread from holding the JVM open after the last test.
		Thread reader = new Thread(() -> {
			try {
				// readLine gives null once the process has exited, which ends the loop.
				for (String line; (line = lines.readLine()) != null;) {
					System.out.println("server: " + line);
					serverLines.add(line);
				}
			} catch (Exception e) {
				// the server has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Lines are kept in the order printed, so this gives the earliest match, e.g. the first "frame
	 * <id>" line of a session, or null if none has arrived yet.
	 */
	private static String serverLine(String start) {
		for (String line : serverLines) {
			if (line.startsWith(start)) {
				return line;
			}
		}
		return null;
	}

	private static ExampleActivity launch(String key, String secret) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra(ExampleActivity.EXTRA_KEY, key)
				.putExtra(ExampleActivity.EXTRA_SECRET, secret);
		// setup() takes the activity through create, start, resume and visible, so by return the
		// window is attached and getSkreenMe is set, which every test relies on.
		return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
	}

	/** Opens a session and returns its id, once the app has been told it. */
	private static String share(ExampleActivity activity) throws Exception {
		// A true result only means the open was sent. The id reaches the activity later through
		// onSkreenMeSessionOpened on the UI thread, hence the idling.
		assertTrue(activity.startSharing());
		MainLooper.idleUntil(() -> activity.getStatus().startsWith("Sharing as "));
		// "Sharing as 3f2a" gives "3f2a".
		return activity.getStatus().substring("Sharing as ".length());
	}

	private static void stop(ExampleActivity activity, String id) throws Exception {
		activity.stopSharing();
		// Both sides must agree: the server prints "closed <id>" only after it has checked the
		// close's token, and the activity's status changes through onSkreenMeSessionClosed.
		MainLooper.idleUntil(() -> serverLine("closed " + id) != null && activity.getStatus().equals("Sharing stopped"));
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// With a stride of the bitmap's width, the array is filled row by row as packed ARGB ints,
		// the same layout that BufferedImage.getRGB returns below, so the arrays compare directly.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** Whether the server's picture of the session is the activity's screen as it is now. */
	private static boolean serverShowsScreen(ExampleActivity activity, String id) {
		try {
			View root = activity.getWindow().getDecorView().getRootView();
			root.setDrawingCacheEnabled(true);
			int[] screen = pixels(root.getDrawingCache());
			root.setDrawingCacheEnabled(false);
			BufferedImage png = ImageIO.read(new File(SCREENS, id + ".png"));
			// A null image or a size other than the root view's counts as not yet showing, so
			// idleUntil keeps polling.
			return png != null && png.getWidth() == root.getWidth() && png.getHeight() == root.getHeight()
					&& Arrays.equals(screen, png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth()));
		} catch (IOException e) {
			// ImageIO.read throws when the file is not there yet; that is treated as "not yet",
			// not as a failure.
			return false;
		}
	}

	private static View content(ExampleActivity activity) {
		// The first child of the content frame is the status TextView that onCreate passed to
		// setContentView.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void initSkreenMeSetsASoftwareLayerAndReportsAMissingArch() throws Exception {
		ExampleActivity activity = launch(KEY, SECRET);
		View root = activity.getWindow().getDecorView().getRootView();
		// The window is expected to be hardware-accelerated and yet to carry a software layer once
		// SkreenMe has been set up.
		assertTrue(root.isHardwareAccelerated());
		assertEquals(View.LAYER_TYPE_SOFTWARE, root.getLayerType());
		assertEquals(SkreenMe.SessionState.INIT_SKREENME, activity.getSkreenMe().getCurrentSessionState());

		// sArchSupported is private and static, so reflection flips it to drive initSkreenMe down
		// its unsupported path. The finally block restores it, because every test shares one
		// sandbox and the flag would otherwise outlive this test.
		Field archSupported = SkreenMe.class.getDeclaredField("sArchSupported");
		archSupported.setAccessible(true);
		archSupported.set(null, false);
		try {
			activity.getSkreenMe().initSkreenMe(activity, KEY, SECRET);
		} finally {
			archSupported.set(null, true);
		}
		assertEquals("Screen sharing is not supported on this device", activity.getStatus());
	}

	@Test
	public void openSharesTheScreenAndThenWhatChanges() throws Exception {
		ExampleActivity activity = launch(KEY, SECRET);
		String id = share(activity);
		// The size is the decor view's width and height, as startSharing sends them to the open.
		assertTrue(serverLine("opened " + id + " 320x470") != null);
		assertEquals(SkreenMe.SessionState.CONNECTED_SKREENME, activity.getSkreenMe().getCurrentSessionState());
		// The first frame alone must reproduce the whole screen.
		MainLooper.idleUntil(() -> serverShowsScreen(activity, id));

		content(activity).setBackgroundColor(Color.BLUE);
		// After the background changes, the server's picture must catch up again, which shows that
		// frames after the first keep it current.
		MainLooper.idleUntil(() -> serverShowsScreen(activity, id));
		stop(activity, id);
	}

	@Test
	public void changeOrientationRotatesLaterFrames() throws Exception {
		ExampleActivity activity = launch(KEY, SECRET);
		String id = share(activity);
		MainLooper.idleUntil(() -> serverLine("frame " + id) != null);
		// The trailing space matters: the server prints the query followed by " bytes=", so
		// "rotation=90 " matches that value exactly and not one such as 900.
		assertTrue(serverLine("frame " + id).contains("rotation=90 "));

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Called directly rather than through a Robolectric configuration change, so the activity
		// is not recreated and passes both the old and the new orientation to changeOrientation.
		activity.onConfigurationChanged(landscape);
		// Changing what is drawn makes another frame go out, and that frame should carry the new
		// rotation.
		content(activity).setBackgroundColor(Color.GREEN);
		// serverLine returns the first match, so putting the rotation in the prefix finds a later
		// frame instead of the first one checked above.
		MainLooper.idleUntil(() -> serverLine("frame " + id + " rotation=180 ") != null);
		stop(activity, id);
	}

	@Test
	public void closeSkreenEndsTheSessionOnlyWhenConnected() throws Exception {
		ExampleActivity activity = launch(KEY, SECRET);
		// With no session open, the close is expected to fail at once through
		// onSkreenMeSessionCloseError.
		activity.stopSharing();
		assertEquals("Could not close screen sharing. Please try again.", activity.getStatus());

		String id = share(activity);
		stop(activity, id);
		assertEquals(SkreenMe.SessionState.DISCONNECTED_SKREENME, activity.getSkreenMe().getCurrentSessionState());
	}

	@Test
	public void failuresReachOnSkreenMeFailure() throws Exception {
		ExampleActivity noKey = launch(null, SECRET);
		// A null key is rejected at once, before any request, and the message reaches
		// onSkreenMeFailure.
		assertFalse(noKey.startSharing());
		assertEquals("openSkreenMeSession: skreen me app key/secret is null..", noKey.getStatus());

		ExampleActivity wrongSecret = launch(KEY, "wrong-secret");
		assertTrue(wrongSecret.startSharing());
		// The server refuses a token signed with the wrong secret, and the failure comes back to
		// the UI thread asynchronously.
		MainLooper.idleUntil(() -> wrongSecret.getStatus().startsWith("Could not start"));
		// A refused open lets the user try again.
		assertEquals(SkreenMe.SessionState.INIT_SKREENME, wrongSecret.getSkreenMe().getCurrentSessionState());

		ExampleActivity sharing = launch(KEY, SECRET);
		String id = share(sharing);
		// A second open on a connected session is refused at once.
		assertFalse(sharing.startSharing());
		assertEquals("Error: openSkreenMeSession: invalid session state to begin..", sharing.getStatus());
		stop(sharing, id);
	}
}
