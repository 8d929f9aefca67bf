/*
 * Guesses a text encoding from raw bytes by trying UTF-8, Windows-31J, UTF-16LE and then UTF-16BE
 * in that order. It returns the first encoding whose byte-pattern check passes, or throws
 * UnsupportedEncodingException. Each check walks the buffer, classifying lead bytes and the bytes
 * that must follow them, and stops at the first byte that fits no allowed range. The stream
 * variant first reads one block of at most 0x4000 bytes. A separate check flags a decoded string
 * as garbled when U+FFFD replacement bytes dominate its UTF-8 form.
 */
package net.quanotix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CharSetCheck {
	public static final String TAG = "CharSetCheck";
	private static final int BOM_NOT = 0;
	// FE FF = big endian
	// FF FE = little endian
	private static final int BOM_LITTLE_ENDIAN = 1;
	private static final int BOM_BIG_ENDIAN    = 2;

	/**
	 * UTF-8文字列で0xEF,0xBF,0xBD（置換文字U+FFFD）のバイトの占める割合が0.3を超えたら文字化けとみなす。
	 */
	public static boolean isWindows31j2UTF8_Mojibake(String str) throws UnsupportedEncodingException{
		byte[] utfb = str.getBytes("UTF-8");
		int count = 0;
		int countSig = 0;
		// get errCode ratio
		for(int i =0; i < utfb.length; i++){
			int b = byteToUnsignedInt(utfb[i]);
			// count is the total number of UTF-8 bytes, so the ratio is replacement bytes over all
			// bytes.
			count++;
			// Only a full EF BF BD run counts, all three bytes. A lone U+FFFD gives ratio 1.0 and
			// true. An empty string gives 0/0 = NaN, which is not > 0.3, so false.
			if(b==0xef && i+2 < utfb.length && utfb[i+1]==(byte)0xbf && utfb[i+2]==(byte)0xbd)
				countSig+=3;
		}
		return ((double)countSig/(double)count) > 0.3;
	}

	/**
	 * 先頭0x4000バイトから文字コードを判定する
	 */
	public synchronized static String getCharset(InputStream is) throws UnsupportedEncodingException{
		byte[] buf = new byte[0x4000];
		try{
			// A single read call may return fewer bytes than the stream holds; only what it
			// returns is tested, and -1 at end of stream becomes an empty buffer.
			int nread = is.read(buf);
			if(nread < 0){
				nread = 0;
			}
			if(nread != 0x4000){
				byte[] dest = new byte[nread];
				for(int i = 0; i < nread; i++){
					dest[i] = buf[i];
				}
				buf = dest;
			}
			// Closes the caller's stream after a successful read.
			is.close();
		}catch(IOException ex){
			throw new UnsupportedEncodingException("stream read error.");
		}
		return getCharset(buf);
	}
	
	public synchronized static String getCharset(byte[] buf) throws UnsupportedEncodingException{
		// Order matters: plain ASCII passes the UTF-8 test and is reported as UTF-8. Any buffer of
		// four bytes or fewer, including an empty one, also passes, so the UTF-16 checks, which
		// read b[0] and b[1], are only reached with five or more bytes.
		if(isUTF8(buf))
			return "UTF-8";
		if(isSJIS(buf))
			return "Windows-31J";	
		if(isUTF16LE(buf))
			return "UTF-16LE";
		if(isUTF16BE(buf))
			return "UTF-16BE";
		throw new  UnsupportedEncodingException("this encoding is not suport. support encode is [UTF-8,Windows-31J,UTF-16LE,UTF-16BE].");
	}
	public synchronized static boolean isAscii(int c0){
		return 0 <= c0 && c0 <=0x7f;
	}
	public synchronized static boolean isShiftJIS_HankakuKana(int c0){
		return 0xa1 <= c0 && c0 <= 0xdf;
	}
	/**
	 * 
	 * @param code0 first byte.
	 * @param code1 second byte.
	 */
	public synchronized static boolean isShiftJIS_2byteCharactor(int code0, int code1){
		return ((0x81 <= code0 && code0 <= 0x9f)
				|| (0xe0 <= code0 && code0 <= 0xfc)) 
			&&((0x40 <= code1 && code1 <= 0x7e)
				|| (0x80 <= code1 && code1 <= 0xfc));
	}
	public synchronized static boolean isSJIS(byte[] b){
		// The last two bytes are never examined as a lead, so i+1 always stays in range for the
		// trail byte.
		final int size = b.length-2;
		
		boolean result = true;
		
		boolean b0       = false;
		boolean hKanaSJIS = false;
		boolean code2     = false;
		for(int i = 0; i < size; i++){
			int c0 = byteToUnsignedInt(b[i]);
			b0 = isAscii(c0);
			
			if(b0)
				continue;

			// ASCII bytes and half-width katakana bytes 0xA1-0xDF stand alone; any other byte must
			// start a valid lead/trail pair, or the whole buffer is rejected.
			hKanaSJIS = isShiftJIS_HankakuKana(c0);
			int c1;
			if(!hKanaSJIS){
				c1 = byteToUnsignedInt(b[i+1]);
				code2 = isShiftJIS_2byteCharactor(c0, c1);
				if(code2){
					i++;
				}else{
					result = false;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Returns the sequence length a lead byte announces, 0 for a continuation byte 0x80-0xBF, and
	 * -1 for 0xC0, 0xC1 and 0xF8-0xFF.
	 */
	private synchronized static int isUTF8ByteChar(int c0){
		if(0x80 <= c0 && c0 <=0xbf)
			return 0;
		if(isAscii(c0)){
			return 1;
		}
		if(0xc2 <= c0 && c0 <=0xdf){
			return 2;
		}
		if(0xe0 <= c0 && c0 <=0xef){
			return 3;
		}
		if(0xf0 <= c0 && c0 <=0xf7){
			return 4;
		}
		// up is utf8 valid.
		return -1;
	}
	public synchronized static boolean isUTF8(byte[] b){
		boolean result = false;
		/*
		 * ISO8859-1のファイルが紛れ、2byte文字列になってる場合は引っかからない
		 */
		final int size = b.length - 4;
		for(int i = 0; i < size ; ){
			int c0 = byteToUnsignedInt(b[i]);
			int size2 = isUTF8ByteChar(c0);
			if(size2 == 0|| size2 == -1){
				return result;
			}
			for(int ii = i + 1;ii < i + size2; ii++){
				int c2 = byteToUnsignedInt(b[ii]);
				if(isUTF8ByteChar(c2) != 0){
					return result;
				}
			}
			i += size2;
		}
		result = true;
		return result;
	}

	
	private synchronized static int byteToUnsignedInt(byte b){
		return b&0xff;
	}
	private synchronized static boolean isUTF16CharLatinArabicHebrew(int c0, int c1){
		return (0x00 <= c0 && c0 <= 0x07) 
			&&	(0x80 <= c1 && c1 <= 0xff) ;
	}
	private synchronized static boolean isUTF16CharCharIndiaChineseJapanese(int c0){
		return  (0x08 <= c0 && c0 <= 0x0f) 
						|| (0x10 <= c0 && c0 <= 0xcf)
						|| (0xd0 <= c0 && c0 <= 0xd7)
						|| (0xf9 <= c0 && c0 <= 0xff);
	}
	private synchronized static boolean isUTF16CharPrivateArea1(int c0){
		return (0xe0 <= c0 && c0 <= 0xef) 
								|| (0xf0 <= c0 && c0 <= 0xf8);
	}
	private synchronized static boolean isUTF16CharSurrogatePairs(int c0, int c1, int c2, int c3){
		return  (
					(c0 == 0xd8 && 0x00 <= c1 && c1 <= 0xbf)
					|| (0xd8 <= c0 && c0 <= 0xda && 0xc0 <= c1 && c1 <= 0xbf)
					|| (0xda <= c0 && c0 <= 0xdb && 0xc0 <= c1 && c1 <= 0x7f)
					|| (0xdb == c0 && 0x80 <= c1 && c1 <= 0xbf) 
					|| (0xdb == c0 && 0xc0 <= c1 && c1 <= 0xff)
				) && (0xdc <= c2 && c2 <= 0xdf)
				  && (0x00 <= c3 && c3 <= 0xff); 
	}
	/**
	 * 
	 * @param bigendian trueの場合UTF16BE｜falseの場合LE
	 * @return 文字のバイト数（2 or 4）、不正な場合は-1
	 */
	private synchronized static int isUTF16ByteCheck(byte[] b, int index, boolean bigendian){
		// Reads four bytes from index whatever the unit size, ordering them so cc0 is the high
		// byte of the first 16-bit unit and cc2 that of the second; callers keep index+3 in range
		// by looping below length-4.
		int cc0 = byteToUnsignedInt(b[bigendian?index:index+1]);
		int cc1 = byteToUnsignedInt(b[bigendian?index+1:index]);
		int cc2 = byteToUnsignedInt(b[bigendian?index+2:index+3]);
		int cc3 = byteToUnsignedInt(b[bigendian?index+3:index+2]);
		int result = 0;
		// A single unit is accepted for high bytes 0x00-0xD7 and 0xE0-0xFF, with 0x00-0x07 further
		// limited by the low byte. High bytes 0xD8-0xDF fall through to the surrogate-pair test,
		// which needs the second unit's high byte in 0xDC-0xDF.
		if(
					 (cc0 == 0x00 && isAscii(cc1))
					|| isUTF16CharLatinArabicHebrew(cc0, cc1)
					|| isUTF16CharCharIndiaChineseJapanese(cc0)
					|| isUTF16CharPrivateArea1(cc0)
				)
			result = 2;
		else if(isUTF16CharSurrogatePairs(cc0, cc1, cc2, cc3)){
			result = 4;
		}else{
			result = -1;
			Log.e(TAG,"b1:" + cc0 + " b2:" + cc1);
		}
		return result;
	}
	public synchronized static boolean isUTF16LE(byte[] b){
		return isUTF16(b, false);
	}
	public synchronized static boolean isUTF16BE(byte[] b){
		return isUTF16(b, true);
	}
	private synchronized static int isBOMType(byte[] b){
		
		// Needs at least two bytes; through getCharset it only sees buffers longer than four
		// bytes.
		int c0 = byteToUnsignedInt(b[0]);
		int c1 = byteToUnsignedInt(b[1]);
		int result;
		if(c0 == 0xFE && c1 == 0xFF){
			result = BOM_BIG_ENDIAN;
		}else if(c1==0xFE && c0==0xFF){
			result = BOM_LITTLE_ENDIAN;
		}else{
			result = BOM_NOT;
		}
		return result;
	}
	private synchronized static boolean isUTF16(byte[] b, boolean bigFlg){
		boolean result = false;
		final int size = b.length-4;
		int bomType = isBOMType(b);
		// BOMがなければbig endianとして扱う
		boolean bigendian = bomType!=BOM_LITTLE_ENDIAN;
		// So isUTF16LE returns true only when the buffer begins with FF FE; without a BOM, only
		// the big-endian check can succeed.
		if(bigFlg == bigendian){
			result = true;
			// Parsing starts after the two BOM bytes when one is present.
			for(int i = (bomType==BOM_NOT?0:2); i < size; ){
				int next = isUTF16ByteCheck(b, i, bigendian);
				if(next==-1){
					result = false;
					break;
				}
				i += next;
			}
		}
		return result;
	}
}
