/*
 * Classifies text positions and splits lines by quotation brackets. getKakko scans a line with a
 * stack of bracket kinds to find which quote, if any, encloses a position. getColor,
 * getContextStatePitch and isSerifContext cut out the surrounding line with getLineStart and
 * getLineEnd and read the enclosing kind's color or pitch. lineSplit separately breaks a line into
 * quoted pieces, which are kept whole, and plain text, which is cut after sentence ends. The other
 * helpers test for paragraph-ending characters and for hiragana, katakana, CJK or Thai characters.
 */
package net.quanotix.fadosh.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanotix.util.Log;

public class StringUtil {
	private static final String TAG = StringUtil.class.getCanonicalName();
	/**
	 * Scratch stack reused by every getKakko call and cleared at its start; the synchronized
	 * static methods share the class lock, so calls do not interleave on it.
	 */
	private static LinkedList<KakkoData> parseStack = new LinkedList<KakkoData>();
	public static HashSet<Character> pEndSet = new HashSet<Character>();
	static{
		pEndSet.add('\n');
		pEndSet.add('\r');
		pEndSet.add('。');
	}
	static Pattern notAlfabet = Pattern.compile("[a-zA-Z]");
	
	/**
	 * True for a newline, carriage return, '。' or any opening or closing bracket of kinds K0 to
	 * K6; the last character of the string and any index past it always give false.
	 */
	public synchronized static boolean isParagrafEnd(String source, int index){
		boolean result = false;
		if(index < source.length() - 1){
			char c = source.charAt(index);
			if(!pEndSet.contains(c)){
				for(KakkoData k : kd){
					if(k.startK==c || k.endK==c){
						result = true;
						break;
					}
				}
			}else{
				result = true;
			}
		}
		return result;
	}
	/**
	 * 
	 * @param source 対象文字列
	 * @param lineStartIndex 対象位置
	 * @return 対象位置を含む行の開始位置
	 */
	public synchronized static int getLineStart(String source, int lineStartIndex){
		// lastIndexOf gives -1 when no newline precedes, so the line starts at 0; if the index
		// itself holds '\n', the result is index+1.
		return source.lastIndexOf('\n' ,lineStartIndex) + 1;
	}
	/**
	 * 
	 * @param source 対象文字列
	 * @param lineStartIndex 行の開始位置
	 * @return 次の改行（改行:'\n'）の位置。改行がなければ文字列の長さ
	 */
	public synchronized static int getLineEnd(String source, int lineStartIndex){
		// The search starts one past lineStartIndex, so a newline sitting exactly at that position
		// is skipped.
		int next = source.indexOf('\n', lineStartIndex+1);
		if(next==-1)next = source.length();
		return next;
	}
	
	/**
	 * 分かち書きする言語かどうか（先頭0x4000文字にAsia文字を含まないか）
	 * @param str 対象文字列
	 * @return true:Asia文字を含まない文字列
	 */
	public synchronized static boolean isWakachiGakiLangage(String str){
		boolean result = false;
		if (str != null && 0 != str.length()) {
			// Only the first 0x4000 characters are scanned; null or empty input returns false.
			int strSize = 0x4000;
			int len = str.length();
			if (len > strSize) {
				len = strSize;
			}
			result = true;
			for (int i = 0; i < len; ++i) {
				if (isAsiaChar(str.charAt(i))) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	public synchronized static boolean isAsiaChar(char c){
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);	
		return (   ub == Character.UnicodeBlock.HIRAGANA
						|| ub == Character.UnicodeBlock.KATAKANA
						|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
						|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
						|| ub == Character.UnicodeBlock.THAI);
	}
	
	/**
	 * 括弧の内側（デフォルト以外の文字色）かどうか
	 */
	public synchronized static boolean isSerifContext(String src,int index){
		// Both COLOR_SERIF and COLOR_STRONG differ from the default, so any quote kind, including
		// '『', counts as inside.
		return getColor(src, index) != StringUtil.DEFAULT_CARACTOR_COLOR;
	}
	public static final int COLOR_SERIF = 0xff959888;
	public static final int COLOR_STRONG = 0xff88958c;
	public static final int DEFAULT_CARACTOR_COLOR = 0xff7e7e7e;
	public static final float PITCH_SERIF = 1.13f;
	public static final float  PITCH_STRONG = 1.33f;
	public static final float  PITCH_DEFAULT = 0.82f;
	public synchronized static float getContextStatePitch(String src,int index){
		float pitch = StringUtil.PITCH_DEFAULT;
		if(index < src.length()){
			int start = getLineStart(src,index);
			int end   = getLineEnd(src,index);
			// When index holds '\n', getLineStart returns index+1, so this test fails and the
			// default pitch is kept.
			if(start <= index){
				int lineP = index - start;
				String l = src.substring(start,end);
				Log.e(TAG,"charAt["+l.charAt(lineP)+"]str["+l+"]");
				KakkoData k = getKakko(l,lineP);
				pitch = k.pitch;
			}
		}
		return pitch;
	}
	/**
	 * K0 to K6 only; DEFAULT is left out, so its space characters are never treated as brackets.
	 */
	public static EnumSet<KakkoData> kd = EnumSet.range(KakkoData.K0, KakkoData.K6);
	public synchronized static KakkoData getKakko(String src,int target){
		parseStack.clear();
		String s = src;
		int len = s.length();
		// 対象位置に近い側の端から走査する
		final boolean temae = target < len/2;
		// The forward scan covers indices 0 through target, including the target; the backward
		// scan covers len-1 down to target+1, excluding it, and there closing characters open a
		// context. For "a「bc」d" with target 2 the forward scan pushes K0 at '「'; with target 3 the
		// backward scan over "」d" pushes K0 at '」'; both return K0.
		final int first = temae?0:len-1;
		for(int i = first; temae?i<=target:i>target;i+=temae?1:-1){
			char c = s.charAt(i);
			for(KakkoData k : kd){
				if(k.isStartAndEndKakkoEnable(c)){
					// Same-character quotes toggle: a match with the top of the stack closes it,
					// otherwise it opens a new level.
					if(parseStack.size() > 0 && parseStack.getLast().startK==c){
						parseStack.removeLast();
					}else{
						parseStack.add(k);
					}
				}else{
					char ks = temae?k.startK:k.endK;
					char ke = temae?k.endK:k.startK;
					
					if(ks == c){
						parseStack.add(k);
					}else if(ke == c){
						// A closer that does not match the innermost open kind is ignored, leaving
						// the stack as it was.
						if(parseStack.size() > 0){
							if(parseStack.getLast().equals(k)){
								parseStack.removeLast();
							}
						}
					}
				}
			}
		}
		return parseStack.size() == 0?KakkoData.DEFAULT:parseStack.getLast();
	}
	public synchronized static int getColor(String src,int index){
		int color = StringUtil.DEFAULT_CARACTOR_COLOR;
		int start = getLineStart(src,index);
		int end   = getLineEnd(src,index);
		if(start <= end){
			String l = src.substring(start,end);
			// If index is a '\n', start is index+1 and lineP is -1, so getKakko scans nothing and
			// the default color results.
			int lineP = index - start;
			color = getKakko(l,lineP).color;
		}
		return color;
	}
	/**
	 * Each kind pairs an opening and a closing character with the color and pitch used inside it;
	 * ptn matches the shortest run from opener to closer with at least one character between them.
	 */
	public enum KakkoData{
		K0('「','」',StringUtil.COLOR_SERIF,StringUtil.PITCH_SERIF),K1('『','』',StringUtil.COLOR_STRONG,StringUtil.PITCH_STRONG),
		K2('\"','\"',StringUtil.COLOR_SERIF,StringUtil.PITCH_SERIF),K3('“','”',StringUtil.COLOR_SERIF,StringUtil.PITCH_SERIF),
		K4('‘','’',StringUtil.COLOR_SERIF,StringUtil.PITCH_SERIF),K5('‚','‛',StringUtil.COLOR_SERIF,StringUtil.PITCH_SERIF),
		K6('„','‟',StringUtil.COLOR_SERIF,StringUtil.PITCH_SERIF),DEFAULT(' ',' ',StringUtil.DEFAULT_CARACTOR_COLOR,StringUtil.PITCH_DEFAULT);
		public final char startK,endK;
		public final int color;
		public final float pitch;
		public final boolean startAndEndKakkoEnable;
		public final Pattern ptn ;
		
		private KakkoData(char s,char e,int c, float pitch){
			this.startK = s;
			this.endK   = e;
			this.color  = c;
			this.pitch  = pitch;
			// Only kinds whose opener equals their closer, such as the straight double quote, take
			// the toggle path in getKakko.
			startAndEndKakkoEnable = s == e;
			ptn = Pattern.compile(String.valueOf(s) + ".+?" + e);
		}
		public boolean isStartAndEndKakkoEnable(char k){
			return this.startAndEndKakkoEnable && this.startK == k;
		}
	}
	/**
	 * Zero-width split after '。' or after a period followed by a space, so the delimiter stays at
	 * the end of the earlier piece.
	 */
	private static final Pattern 読点 = Pattern.compile("(?<=(。|\\. ))");

	/**
	 * Returns the line cut into matches of serif and the gaps between them, in order, with empty
	 * gaps dropped. For "a「b」c" with the K0 pattern the result is "a", "「b」", "c".
	 */
	private static List<String> splitSerifOrText(String lineStr, Pattern serif){
		List<String> list = new ArrayList<String>();
		Matcher matcher = serif.matcher(lineStr);

		int index = 0;
		while(matcher.find(index)){
			if(index != matcher.start()){
				list.add(lineStr.substring(index, matcher.start()));
			}
			list.add(matcher.group());
			index = matcher.end();
		}

		if(index < lineStr.length()){
			list.add(lineStr.substring(index, lineStr.length()));
		}
		return list;
	}

	/**
	 * Picks the first kind, in K0 to K6 order, whose opening character occurs anywhere in the
	 * line, or null; only that one kind is split on later.
	 */
	private static StringUtil.KakkoData lineSplitKakkoOf(String line){
		StringUtil.KakkoData kakko = null;
		for(KakkoData k : kd){
			if(line.indexOf(k.startK) > -1){
				kakko = k;
				break;
			}
		}
		return kakko;
	}
	private static List<String> serifSplit(String line){
		List<String> li = new ArrayList<String>();
		StringUtil.KakkoData k = lineSplitKakkoOf(line);
		if(k!=null){
			for(String s : splitSerifOrText(line, k.ptn)){
				// A piece holding the opener is kept whole; this includes an opener with no closer
				// after it, since the lazy pattern then finds no match.
				final boolean isSerif = s.indexOf(k.startK) > -1;
				if(isSerif){
					li.add(s);
				}else{
					li.addAll(Arrays.asList(読点.split(s)));
				}
			}
		}
		return li;
	}
	public static List<String> lineSplit(String line){
		List<String> li = serifSplit(line);
		// An empty result means no opening bracket was found, so the whole line is cut at sentence
		// ends; "あ。い。" becomes "あ。" and "い。".
		if(li.size() == 0){
			li.addAll(Arrays.asList(読点.split(line)));
		}
		return li;
	}
}
