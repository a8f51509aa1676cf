// Stand-in for the ZXing Android client's obfuscated result class (com.google.zxing.h): the text read from a
// barcode, handed on from zxing core's Result.
package com.google.zxing;

/** The result of a successful decode. */
public class h {

	private final Result result;

	h(Result result) {
		this.result = result;
	}

	/** The text read from the barcode. */
	public String getText() {
		return result.getText();
	}
}
