/*
 * Calls the native ScreenShareApi directly on one frame of two pixels. Each test first builds a
 * SkreenMe so that its class loads the native libraries, then starts a screen share on a new api.
 * Encoded output is inflated with java.util.zip.Inflater: a full frame must come back as the frame
 * itself, and a difference frame as the XOR of the new frame with the one encoded before it.
 */
package com.renrerel.skreen.skreenme.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.renrerel.skreen.SkreenTestRunner;
import com.renrerel.skreen.skreenme.SkreenMe;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SkreenTestRunner.class)
public class ScreenShareApiTest {

	/** Two pixels, B, G, R, A each, as SkreenMe.processBitmap lays them out. */
	private static final byte[] FRAME = {1, 2, 3, -1, 4, 5, 6, -1};

	private ScreenShareApi api;

	@Before
	public void start() throws Exception {
		// SkreenMe's class loads libstlport_shared and libskreenme.
		new SkreenMe(RuntimeEnvironment.getApplication());
		api = new ScreenShareApi();
		// Two by one, i.e. two pixels of four bytes each, matching FRAME's eight bytes.
		api.StarScreenShare(2, 1);
	}

	private static byte[] inflate(byte[] packed) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(packed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		// Inflates in 256-byte chunks until the stream reports its end.
		while (!inflater.finished()) {
			out.write(chunk, 0, inflater.inflate(chunk));
		}
		return out.toByteArray();
	}

	@Test
	public void encodeFrameCarriesTheWholeFrame() throws Exception {
		assertArrayEquals(FRAME, inflate(api.encodeFrame(FRAME)));
	}

	@Test
	public void encodeFrameDifferenceCarriesOnlyWhatChanged() throws Exception {
		api.encodeFrame(FRAME);
		// An unchanged frame is expected to give a zero-length array, not a compressed block of
		// zeros.
		assertEquals(0, api.encodeFrameDifference(FRAME).length);

		byte[] changed = FRAME.clone();
		// Byte 5 is the green of the second pixel, 5 becoming 50. The difference should then be
		// zero everywhere except index 5, where 5 ^ 50 = 55.
		changed[5] = 50;
		byte[] diff = inflate(api.encodeFrameDifference(changed));
		for (int i = 0; i < diff.length; i++) {
			// XORing with the previous frame undoes the difference, which must give the changed
			// frame.
			diff[i] ^= FRAME[i];
		}
		assertArrayEquals(changed, diff);
	}

	@Test
	public void encodingNeedsAStartedScreenShare() {
		// A fresh api that has not started a screen share encodes nothing and returns null.
		assertNull(new ScreenShareApi().encodeFrame(FRAME));
		// A zero dimension makes the start fail with LoadFailedException.
		assertThrows(ScreenShareApi.LoadFailedException.class, () -> new ScreenShareApi().StarScreenShare(0, 10));

		// After closing, both encoders return null again.
		api.closeScreenShare();
		assertNull(api.encodeFrame(FRAME));
		assertNull(api.encodeFrameDifference(FRAME));
	}
}
