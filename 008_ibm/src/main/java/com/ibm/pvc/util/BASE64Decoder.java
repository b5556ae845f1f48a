package com.ibm.pvc.util;

/**
 * Decodes Base64 encoded data.
 */
public class BASE64Decoder {

	private static final byte equalSign = '=';

	private BASE64Decoder() {
	}

    /**
     * Turns the specified byte array into a decoded byte array according to
     * the Base64 decoding algorithm.
     * <p>
     * The specified input must have a length which is a multiple of four
     * and only contain characters in the 64-character alphabet. The only
     * exception to this is '=' which may occur only as the last character(s)
     * of the input. 
     * </p>
     * 
     * @param in A byte array to generate a decoded byte array for
     * @return A byte array which was generated according to the Base64
     * 		   decoding algorithm
     *
     * @exception IllegalArgumentException If the input length is not 
     * 		   a multiple of four, or if a character occurs which is 
     * 		   not in the 64-character alphabet or '='
     */
	public static byte[] decode(byte[] in) {
		int inLength = in.length;

		if (inLength % 4 != 0) {
			throw new IllegalArgumentException(
				"String length must be a multiple of four.");
		}
		
		byte[] out = null;
		if (inLength != 0) {
		    // Check for '=' at end of input
		    int i;
		    // Loop going backwards over input, looking for first non '=' character
		    for (i = inLength - 1; i >= 0 && in[i] == equalSign; i--){
		    }
		    if (i < 0) {
		        throw new IllegalArgumentException("Invalid input");
		    }
		    
		    // i is now the index of the last non '=' character
		    int eqCnt = (inLength - 1) - i;
		    
		    // Each 4-character group carries 24 bits, which is 3 bytes, and each '=' removes one
		    // byte. For example, "QUJD" gives 3 bytes and "QQ==" gives 4*6/8 - 2 = 1 byte.
		    int oLength = ((inLength * 6) / 8) - eqCnt;

		    out = new byte[oLength];

		    // Number of complete 4-character blocks before any padding
		    int block = (i + 1) / 4;
		    // Reading restarts at the start of the input; i now counts consumed characters.
		    i = 0;
		    for (int o = 0; o < block; o++) {
		    	int chunk = 0;
		        for (int j = 0; j < 4; j++) {
		            chunk <<= 6;
		           	chunk |= decodeDigit(in[i++]);
		        }

		        // Expand chunk int32 into 3 bytes and place in the output array
		        for (int j = o * 3 + 2; j >= o * 3; j--) {
		           	// Bytes are filled from the last slot backwards, so the first character's bits
		           	// land in the first byte.
		           	out[j] = (byte)(chunk & 0xFF);
		           	chunk >>>= 8;
		        }
		    }
		    
		    // With no padding every character was consumed by the block loop.
		    switch (eqCnt) {
		        case 2:
			    int chunk = 0;
		        for (int j = 0; j < 2; j++) {
		            chunk <<= 6;
		           	chunk |= decodeDigit(in[i++]);
		        }
		        // Two digits hold 12 bits. Shifting left 12 and right 16 keeps the top 8 bits and
		        // drops the 4 padding bits.
		        chunk = (((((chunk << 6) << 6) >>> 8) >>> 8) & 0xFF);
			    out[out.length - 1] = (byte)chunk;
			    break;
			
		        case 1:
			    chunk = 0;
		        for (int j = 0; j < 3; j++) {
		            chunk <<= 6;
		           	chunk |= decodeDigit(in[i++]);
		        }
		        // Three digits hold 18 bits. Shifting left 6 and right 8 keeps the top 16 bits as
		        // two bytes and drops the 2 padding bits.
		        chunk = ((chunk << 6) >>> 8);
			    for (int j = out.length - 1; j >= out.length - 2; j--) {
		           	out[j] = (byte)(chunk & 0xFF);
		           	chunk >>>= 8;
			    }
			    break;
		    }
	    
		} else {
			out = new byte[0];
		}
		
		return out;
	}

    private static int decodeDigit(byte b){
	// A negative byte widens to a char above 'z', so it reaches the exception.
	char c = (char)b;
	if (c <= 'Z' && c >= 'A'){
	    return c - 'A';
	} else if (c <= 'z' && c >= 'a'){
	    return (c - 'a') + 26;
	} else if (c <= '9' && c >= '0'){
	    return (c - '0') + 52;
	} else if (c == '+'){
	    return 62;
	} else if (c == '/'){
	    return 63;
	} else {
	    throw new IllegalArgumentException("Invalid input");
	}
    }
    
    /**
     * Turns the specified String into a byte array according to
     * the Base64 decoding algorithm.
     * <p>
     * The specified String must have a length which is a multiple of four
     * and only contain characters in the 64-character alphabet. The only
     * exception to this is '=' which may occur only as the last character(s)
     * of the input. 
     * </p>
     * 
     * @param s A String to generate a byte array for
     * @return A byte array which was generated according to the Base64
     * 		   decoding algorithm
     *
     * @exception IllegalArgumentException If the String length is not 
     * 		   a multiple of four, or if a character occurs which is 
     * 		   not in the 64-character alphabet or '='
     */
	public static byte[] decode(String s) {
	    return decode(s.getBytes());
    }
}
