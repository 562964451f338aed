/*
 * decodeString returns the single-line Base64 encoding of payload as a String.
 */
package app.selberix;

class StringDecoder {
	
	static String decodeString(byte[] payload) {
		return new String(Base64.encode(payload));
	}
}
