/*
 * Computes lowercase hexadecimal SHA-1 digests of a stream, a file or a byte array. hashFile opens
 * the file and passes it to hashStream, which reads through a buffered DigestInputStream so the
 * digest is updated as bytes pass. hashBytes digests an array in one call. Each path ends in
 * toHex, which writes two characters per digest byte, so a SHA-1 result is 40 characters.
 */
package app.selberix;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestUtil {

    static String hashStream(InputStream istream) {
        MessageDigest digestMD;
        try {
            digestMD = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // An empty string, not null, is returned when SHA-1 is unavailable.
            return "";
        }
        InputStream bufInStream = new BufferedInputStream(istream, 16384);
        DigestInputStream digestStream = new DigestInputStream(bufInStream, digestMD);
        digestStream.on(true);
        byte[] buffer = new byte[16384];
        try {
            // The body is empty because reading alone feeds each chunk into digestMD; the loop
            // stops at end of stream or on a read error, and the digest then covers the bytes read
            // so far.
            while (digestStream.read(buffer) > 0) {}
        } catch (IOException e) {
        } finally {
            try {
                digestStream.close();
            } catch (IOException e) {}
            try {
                bufInStream.close();
            } catch (IOException e) {}
        }
        return toHex(digestMD.digest());
    }

    static String hashFile(String path) {
        if (path == null) { return null; }
        InputStream inStream;
        try {
            inStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            return hashStream(inStream);
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {}
        }
    }

    static String hashBytes(byte[] bytes) {
        MessageDigest digestMD;
        try {
            digestMD = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        return toHex(digestMD.digest(bytes));
    }


    private static String toHex(byte[] buffer) {
        StringBuffer digest = new StringBuffer();
        for (int i=0; i<buffer.length; ++i) {
            // For byte 0xAF (stored as -81) the shift and mask give high nibble 10, written as
            // 'a'; the second pass takes low nibble 15, written as 'f'.
            int nibble = (buffer[i] >>> 4) & 0x0f;
            for (int k=0; k<2; ++k) {
                digest.append((char) (nibble >= 0 && nibble <= 9 ? nibble+'0' : nibble-10+'a'));
                nibble = buffer[i] & 0x0f;
            }
        }
        return digest.toString();
    }

}
