/*
 * Tests SimpleDecodeHandler, which asks a CameraManager for preview frames, decodes them with a
 * MultiFormatReader and passes each decoded result with a bitmap to its callback. The frames are
 * built in memory as NV21 data holding a QR code or nothing. After each frame the main looper is
 * idled, so the decode and the handler's next frame request run before the asserts. The tests
 * cover one successful decode, repeated failures that lead to a focus request, and a frame still
 * queued when decoding stops.
 */
package com.milerio.zxing.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleDecodeHandlerTest {

	/**
	 * Each frame is 240 × 240; as NV21 that is 57600 luminance bytes followed by 28800 chroma
	 * bytes, 86400 in all.
	 */
	private static final int	SIZE	= 240;

	private final List<String>	results	= new ArrayList<>();
	private CameraManager		camera;
	private SimpleDecodeHandler	handler;

	@Before
	public void setUp() {
		camera = new CameraManager();
		// The callback records the decoded text and asserts that a bitmap comes with every result.
		handler = new SimpleDecodeHandler((result, bitmap) -> {
			assertNotNull(bitmap);
			results.add(result.getText());
		}, camera, new MultiFormatReader());
	}

	/** An NV21 preview frame: the luminance plane of the QR code of text (blank when null), then grey chroma. */
	private static byte[] frame(String text) throws Exception {
		byte[] data = new byte[SIZE * SIZE * 3 / 2];
		// 128 is neutral chroma; the luminance bytes are all overwritten below.
		Arrays.fill(data, (byte) 128);
		BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
		for ( int y = 0; y < SIZE; y++ ) {
			for ( int x = 0; x < SIZE; x++ ) {
				// A dark QR module becomes luminance 0 and anything else 255. With null text every
				// pixel is 255, a blank frame with nothing to decode.
				data[y * SIZE + x] = (byte) (qr != null && qr.get(x, y) ? 0 : 255);
			}
		}
		return data;
	}

	/** The camera gives one frame; returns whether the handler had asked for it. */
	private boolean feed(byte[] data) {
		// feedFrame returns whether the handler had asked for a frame.
		boolean asked = camera.feedFrame(data, SIZE, SIZE);
		shadowOf(Looper.getMainLooper()).idle();
		return asked;
	}

	@Test
	public void decodesTheBarcodeOfTheFrames() throws Exception {
		assertTrue(handler.startDecoding(0));
		// A second start while decoding is already running returns false.
		assertFalse(handler.startDecoding(0));
		shadowOf(Looper.getMainLooper()).idle();
		byte[] qr = frame("ITEM-0042");
		assertTrue(feed(qr));
		assertTrue(feed(qr));
		// Both frames were asked for, yet only one result arrives.
		assertEquals(Arrays.asList("ITEM-0042"), results);
		// Done: no more frame is asked for, and the handler is not stopped again.
		assertFalse(feed(qr));
		// Returns false because the handler already stopped itself after its result.
		assertFalse(handler.stopDecoding());
	}

	@Test
	public void retriesAndAsksForFocusAfterTheThirdFailure() throws Exception {
		handler.startDecoding(0);
		shadowOf(Looper.getMainLooper()).idle();
		byte[] blank = frame(null);
		assertTrue(feed(blank));
		// finishFocus stays false after the first, second and third blank frames. It turns true
		// only after the fourth blank frame in a row, when a focus request is pending.
		for ( int failure = 1; failure <= 3; failure++ ) {
			assertFalse(camera.finishFocus());
			assertTrue(feed(blank));
		}
		assertTrue(camera.finishFocus());
		// After focus completes, idling lets the handler ask for the next frame.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feed(blank));
		assertTrue(feed(frame("AFTER FOCUS")));
		assertEquals(Arrays.asList("AFTER FOCUS"), results);
	}

	@Test
	public void dropsTheQueuedFrameWhenStopped() throws Exception {
		handler.startDecoding(0);
		shadowOf(Looper.getMainLooper()).idle();
		byte[] qr = frame("STOPPED");
		assertTrue(feed(qr));
		// Fed without idling, this frame is still queued when decoding stops. Stopping returns
		// true because the handler was running. The idle then drops the queued frame, so nothing
		// is decoded and no further frame is asked for.
		assertTrue(camera.feedFrame(qr, SIZE, SIZE));
		assertTrue(handler.stopDecoding());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(feed(qr));
		assertTrue(results.isEmpty());
	}
}
