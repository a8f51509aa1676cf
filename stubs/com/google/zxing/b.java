// Stand-in for the ZXing Android client's obfuscated binary bitmap (com.google.zxing.b): hands on to zxing
// core's BinaryBitmap.
package com.google.zxing;

import com.google.zxing.common.i;

/** A black and white bitmap made by a binarizer, as the reader takes it. */
public class b {

	final BinaryBitmap bitmap;

	public b(i binarizer) {
		this.bitmap = new BinaryBitmap(binarizer);
	}
}
