// Stand-in for the ZXing Android client's obfuscated binarizer (com.google.zxing.common.i): hands on to zxing
// core's HybridBinarizer.
package com.google.zxing.common;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;

/** Turns a luminance source into black and white. */
public class i
		extends Binarizer {

	private final Binarizer binarizer;

	public i(LuminanceSource source) {
		super(source);
		this.binarizer = new HybridBinarizer(source);
	}

	@Override
	public BitArray getBlackRow(int y, BitArray row) throws NotFoundException {
		return binarizer.getBlackRow(y, row);
	}

	@Override
	public BitMatrix getBlackMatrix() throws NotFoundException {
		return binarizer.getBlackMatrix();
	}

	@Override
	public Binarizer createBinarizer(LuminanceSource source) {
		return new i(source);
	}
}
