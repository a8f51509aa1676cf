// Stand-in for the ZXing Android client's luminance source, the client's own PlanarYUVLuminanceSource: the
// luminance of a camera preview frame (YUV, luminance plane first), handed on to zxing core's
// PlanarYUVLuminanceSource, that can also render the frame as a bitmap.
package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/** The luminance of a camera frame. */
public class PlanarYUVLuminanceSource
		extends LuminanceSource {

	private final com.google.zxing.PlanarYUVLuminanceSource source;

	public PlanarYUVLuminanceSource(byte[] data, int width, int height) {
		super(width, height);
		this.source = new com.google.zxing.PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	/** Renders the frame as a grey bitmap. */
	public Bitmap renderCroppedGreyscaleBitmap() {
		byte[] matrix = getMatrix();
		int[] pixels = new int[matrix.length];
		for ( int p = 0; p < matrix.length; p++ ) {
			int grey = matrix[p] & 0xff;
			pixels[p] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
		}
		return Bitmap.createBitmap(pixels, getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
	}
}
