// Stand-in for the ZXing Android client's obfuscated reader (com.google.zxing.e): hands on to zxing core's
// MultiFormatReader, which tries every barcode format.
package com.google.zxing;

/** Decodes a barcode from a bitmap. */
public class e {

	private final MultiFormatReader reader = new MultiFormatReader();

	/** Decodes the barcode in the bitmap; throws a ReaderException when none is found. */
	public h a(b bitmap) throws ReaderException {
		return new h(reader.decode(bitmap.bitmap));
	}

	/** Resets the reader after an attempt. */
	public void a() {
		reader.reset();
	}
}
