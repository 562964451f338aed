/*
 * Encodes byte arrays to standard Base64 (A–Z, a–z, 0–9, '+', '/') with '=' padding, using lookup
 * tables built once in the static block. encode(data, true) also inserts CRLF after every 76
 * output characters and always ends non-empty output with CRLF. encode(data) and encode(data,
 * false) produce one unbroken line.
 */
package app.selberix;

public class Base64
{
	static final byte[] CRLF = "\r\n".getBytes();

	private static byte[] encodeTable = new byte[64];
	/**
	 * Indexed by character code; 0xff marks characters outside the alphabet.
	 */
	private static byte[] decodeTable = new byte[255];
	
	static 
	{
		for (int i = 0; i < decodeTable.length; i++) 
		{
			decodeTable[i] = (byte) 0xff;
		}
		
		for (int i = 'Z'; i >= 'A'; i--) 
		{
			decodeTable[i] = (byte)(i - 'A');
		}
		
		for (int i = 'z'; i >= 'a'; i--) 
		{
			decodeTable[i] = (byte)(i - 'a' + 26);
		}
		
		for (int i = '9'; i >= '0'; i--)
		{
			decodeTable[i] = (byte)(i - '0' + 52);
		}
		
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
		
		for (int i = 0; i <= 25; i++) 
		{
			encodeTable[i] = (byte)('A' + i);
		}
		
		for (int i = 26, j = 0; i <= 51; i++, j++) 
		{
			encodeTable[i] = (byte)('a' + j);
		}
		
		for (int i = 52, j = 0; i <= 61; i++, j++)
		{
			encodeTable[i] = (byte)('0' + j);
		}
		
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}
	
	public static byte[] encode( byte[] data ) 
	{
		return encode(data, false);
	}
	
	public static byte[] encode( byte[] data, boolean withoutEndOfLine ) 
	{
		// Sizes are in bits; each 24-bit group becomes four characters, and nbrCharsModFour is the
		// leftover 0, 8 or 16 bits. For example, 5 bytes give 40 bits, one group plus 16 bits, so
		// 8 characters.
		int size = data.length * Byte.SIZE;
		int encodedSize = 0;
		
		int nbrCharsModFour = size % 24;
		int nbrCharCodes = size / 24;
		if( nbrCharsModFour != 0 ) 
		{ 
			encodedSize = ((nbrCharCodes + 1) * 4); 
		}
		else
		{
			encodedSize = (nbrCharCodes * 4);
		}
		
		byte[] result;
		int nbrLines = 0;
		if( withoutEndOfLine ) 
		{					
			// Reserves one CRLF per started 76-character line: 80 characters give two lines and 84
			// bytes in total.
			nbrLines = CRLF.length == 0 ? 0 : 
				(int) Math.ceil((float) encodedSize / 
					(float) 76);
			encodedSize += (CRLF.length * nbrLines);
		}
		
		result = new byte[encodedSize];    
	
		byte temp, temp2, lastA = 0x00, lastB = 0x00;
		int i, ri;
		int noLines = 0;
		int nextBreak = 76;
		
		for( i = 0, ri = 0; i < nbrCharCodes; i++ )
		{
			temp = data[i * 3];
			temp2 = data[(i * 3) + 1];
			lastA = (byte) (temp2 & (byte)0x0f);
			lastB = (byte) (temp & (byte)0x03);
			// Java bytes are signed, so shifting a negative byte fills the top with ones. XOR 0xc0
			// clears them: 0xFF >> 2 is still -1, and XOR 0xc0 gives 63.
			temp = (byte) ((byte) (temp & 0x80) == 0x00 ? temp >>= 2 : (temp >>= 2) ^ 0xc0);
			// Same fix for the high nibble of the second byte: XOR 0xf0 leaves a value in 0..15.
			temp2 = (byte) ((temp2 & 0x80) == 0x00 ? temp2 >>= 4 : (temp2 >>= 4) ^ 0xf0);
			result[ri++] = encodeTable[temp];
			result[ri++] = encodeTable[((lastB << 4) | temp2)];
			temp = data[(i * 3) + 2];
			// Keeps the top two bits of the third byte; XOR 0xfc clears the sign fill, giving
			// 0..3.
			temp2 = (byte) ((temp & 0x80) == 0x00 ? temp >> 6 : ((byte) (temp >> 6)) ^ 0xfc);
			result[ri++] = encodeTable[((lastA << 2) | temp2)];
			result[ri++] = encodeTable[temp & 0x3f];

			// Check for terminated lines.
			if( withoutEndOfLine && ri == nextBreak )
			{
				System.arraycopy(CRLF, 0, result, ri, CRLF.length);
				ri += CRLF.length;
				noLines++;
				// The next break counts the CRLFs already written: after the first line it is 76 ×
				// 2 + 2 = 154.
				nextBreak = 76 * (noLines + 1) + CRLF.length * noLines;
			}
		}
		
		// One leftover byte becomes two characters plus "==", and two leftover bytes become three
		// characters plus "=".
		if( nbrCharsModFour == Byte.SIZE ) 
		{			
			temp = data[i * 3];
			lastB = (byte) (temp & (byte)0x03);
			temp = (byte) ((byte) (temp & 0x80) == 0x00 ? temp >>= 2 : (temp >>= 2) ^ 0xc0);
			result[ri++] = encodeTable[temp];
			result[ri] = encodeTable[ lastB << 4 ];
			result[++ri] = '=';
			result[++ri] = '=';
		}
		else if( nbrCharsModFour == Byte.SIZE * 2 ) 
		{
			temp = data[i * 3];
			temp2 = data[(i * 3) + 1];
			lastA = (byte) (temp2 & (byte)0x0f);
			lastB = (byte) (temp & (byte)0x03);
			temp = (byte) ((byte) (temp & 0x80) == 0x00 ? temp >>= 2 : (temp >>= 2) ^ 0xc0);
			temp2 = (byte) ((temp2 & 0x80) == 0x00 ? temp2 >>= 4 : (temp2 >>= 4) ^ 0xf0);
			result[ri++] = encodeTable[temp];
			result[ri++] = encodeTable[(lastB << 4) | temp2];
			result[ri++] = encodeTable[lastA << 2];
			result[ri] = '=';
		}

		// Check for terminated lines.
		if( withoutEndOfLine && noLines < nbrLines )
		{
			// Ends the text with CRLF when the last line was shorter than 76 characters and so got
			// no break in the loop.
			System.arraycopy(CRLF, 0, result, result.length - CRLF.length, CRLF.length);
		}

		return result;
	}	
}
