/*
 * computeCrc joins token, the fixed text "avsdk" and nonce, then returns the CRC32 of those
 * default-charset bytes as a long in 0 to 2^32 − 1.
 */
package app.selberix;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class SdkChecksum {
	
	static long computeCrc(String token, String nonce) throws IOException {
		String seed = token + "avsdk" + nonce;
		BufferedInputStream in = new BufferedInputStream(
			new ByteArrayInputStream(seed.getBytes()));
		
		CRC32 checker = new CRC32();
		
		int ch;
		while ((ch = in.read()) != -1) {
		    checker.update(ch);
		}

		in.close();
		return checker.getValue();
	}
}
