// Stand-in for the ZXing Android client's camera manager (com.google.zxing.client.android.camera.CameraManager).
// There is no camera here: the stand-in is a device whose frames and auto focus ends are fed by its caller
// (feedFrame, finishFocus) and handed to the handler that asked for them, one per request, as a camera does.
package com.google.zxing.client.android.camera;

import android.os.Handler;

import com.google.zxing.client.android.PlanarYUVLuminanceSource;

/** The camera giving preview frames and auto focus. */
public class CameraManager {

	private boolean	previewing;
	private Handler	frameHandler;
	private int		frameMessage;
	private Handler	focusHandler;
	private int		focusMessage;

	/** Starts the preview. */
	public void startPreview() {
		previewing = true;
	}

	/** Stops the preview; the frame and focus asked for are dropped. */
	public void stopPreview() {
		previewing = false;
		frameHandler = null;
		focusHandler = null;
	}

	/**
	 * Asks for the next preview frame, handed to the handler as message {@code what} (obj the frame data, arg1 its
	 * width, arg2 its height).
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if ( previewing ) {
			frameHandler = handler;
			frameMessage = what;
		}
	}

	/** Asks for an auto focus; the handler gets message {@code what} when it ends. */
	public void requestAutoFocus(Handler handler, int what) {
		if ( previewing ) {
			focusHandler = handler;
			focusMessage = what;
		}
	}

	/** Builds the luminance source of a preview frame, or null when the data holds no whole frame. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		if ( data == null || data.length < width * height ) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height);
	}

	/** A frame comes from the camera: it goes to the handler that asked for one. Returns false when none asked. */
	public boolean feedFrame(byte[] data, int width, int height) {
		Handler handler = frameHandler;
		if ( handler == null ) {
			return false;
		}
		frameHandler = null;
		handler.obtainMessage(frameMessage, width, height, data).sendToTarget();
		return true;
	}

	/** The auto focus ends: the handler that asked for it is told. Returns false when none asked. */
	public boolean finishFocus() {
		Handler handler = focusHandler;
		if ( handler == null ) {
			return false;
		}
		focusHandler = null;
		handler.sendEmptyMessage(focusMessage);
		return true;
	}
}
