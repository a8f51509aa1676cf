package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

/**
 * This class is responsible for the decoding of a single barcode.
 * 
 */
public class SimpleDecodeHandler
		extends Handler {

	// Message codes
	private static final int				MSG_START			= 0;
	private static final int				MSG_RETRY			= 1;
	private static final int				MSG_FOCUS			= 2;
	private static final int				MSG_DECODE_FRAME	= 3;

	// Attribute
	private State							state;
	private ResultCallback					callback;
	private CameraManager					camera;
	private MultiFormatReader				decoder;
	private int								failureCount;
	
	/** The logger instance. */
	protected static Logger2	logger		= LoggerFactory.getLogger("Acme SimpleBarcodeDecoder"); 
	
	
	
	// Constructor and initialization
	/** Construct a new SimpleDecodeHandler for the specified camera and decoder. */
	public SimpleDecodeHandler(ResultCallback callback, CameraManager camera, MultiFormatReader decoder) {
		logger.debug("new decoder instance");
		this.decoder = decoder;
		this.camera = camera;
		this.callback = callback;
		this.state = State.WAITING;
		this.failureCount = 0;
		// This is also called again on every MSG_START, so each restart repeats it.
		this.camera.startPreview();
	}

	
	
	// The handler life cycle: start, stop and handler functions
	/** Start the decoding activity after the given delay. */
	public boolean startDecoding(long delay) {
		// Restarts from WAITING, DONE or STOPPED. It returns false only when already RUNNING.
		if ( state != State.RUNNING ) {
			state = State.RUNNING;
			this.sendEmptyMessageDelayed(MSG_START, delay);
			return true;
		}
		return false;
	}


	/** Stop the decoding activity. */
	public boolean stopDecoding() {
		// A DONE handler is left as is, so stopping after a successful decode returns false.
		if ( state != State.STOPPED && state != State.DONE ) {
			state = State.STOPPED;
			camera.stopPreview();
			return true;
		}
		return false;
	}


	/** Process some decoding for a single frame. */
	private boolean decodeFrame(byte[] data, int width, int height) {
		boolean succeeded = false;
		PlanarYUVLuminanceSource img = camera.buildLuminanceSource(data, width, height);
		BinaryBitmap bmp;
		Result result = null;
		// A null image logs an error and counts as a failed attempt.
		if ( img == null ) {
			bmp = null;
		} else {
			bmp = new BinaryBitmap(new HybridBinarizer(img));
		}
		if ( bmp == null ) {
			logger.error("Error while retrieving the image"); 
		} else {
			try {
				// A ReaderException leaves result null, so the frame counts as a failure.
				result = decoder.decode(bmp);
			} catch ( ReaderException re ) {
			} finally {
				// Runs after every attempt, whether it succeeded, failed or threw.
				decoder.reset();
			}
			succeeded = result != null;
			if (succeeded) {
				// DONE is set before the callback runs, so the callback may call startDecoding to
				// restart.
				state = State.DONE;
				if (callback != null) {
					callback.onResult(result, img.renderCroppedGreyscaleBitmap());
				}
			}
		}
		return succeeded;
	}


	/** {@link SimpleDecodeHandler} message handler. */
	@Override
	public void handleMessage(Message message) {
		int id = message.what;
		// MSG_START is handled in any state. Every other message is dropped unless RUNNING, so
		// frames or retries still queued after a stop or a successful decode do nothing.
		if ( id == MSG_START || state == State.RUNNING ) {
			switch ( id ) {

				case MSG_START: {
					camera.startPreview();
					camera.requestPreviewFrame(this, MSG_RETRY);
					// Each start begins a fresh failure count.
					failureCount = 0;
					break;
				}

				case MSG_RETRY: {
					camera.requestPreviewFrame(this, MSG_DECODE_FRAME);
					break;
				}

				case MSG_FOCUS: {
					camera.requestAutoFocus(this, MSG_FOCUS);
					break;
				}

				case MSG_DECODE_FRAME: {
					// Begin decoding as necessary with the currently available
					// image
					if ( !decodeFrame((byte[])message.obj, message.arg1, message.arg2) ) {
						failureCount++;
						// Fires only on the third failure since the last start, not on later ones,
						// because the count keeps rising.
						if ( failureCount == 3 ) {
							camera.requestAutoFocus(this, MSG_FOCUS);
						}
						sendEmptyMessage(MSG_RETRY);
					}
					break;
				}

				default:
					break;
			}
		}
	}
	
	
	
	// Interfaces, enums definitions
	/**
	 * A simple callback interface used to provide the parsed message read from the barcode, as a result of the decoding.
	 */
	public interface ResultCallback {

		/**
		 * Message callback method. The implementation will be called only when a message was successfully read, allowing you to process the Result and the
		 * bitmap of the image.
		 */
		public void onResult(Result result, Bitmap bitmap);
	}
	
	
	/** Possible status of a discovery process for a {@link SimpleDecodeHandler} instance.	 */
	private enum State {
		WAITING, RUNNING, DONE, STOPPED
	};
	
}
