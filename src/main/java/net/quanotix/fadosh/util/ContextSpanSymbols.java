/*
 * Captures up to two characters on each side of a position in a string, as substrings that start
 * at the index and substrings that end just before it. A side that is too short leaves its field
 * null.
 */
package net.quanotix.fadosh.util;

public class ContextSpanSymbols {
	public static final String TAG = "ContextSpanSymbols";
	public String startOnechar,startTowchar,endOnechar,endTowchar;
	
	public ContextSpanSymbols(String s1,String s2,String s3,String s4){
		startOnechar = s1;
		startTowchar = s2;
		endOnechar   = s3;
		endTowchar   = s4;
	}
	public synchronized static ContextSpanSymbols createContextSpanSymbols(String source, int serifIndex){
		String startOnechar;
		String startTowchar;
		String endOnechar;
		String endTowchar;
		if(serifIndex < source.length())
			startOnechar = String.valueOf(source.charAt(serifIndex));
		else
			startOnechar = null;
		if(serifIndex < source.length() - 1)
			startTowchar = source.substring(serifIndex, serifIndex+2);
		else
			startTowchar = null;

		
		if(serifIndex >= 1)
			endOnechar = String.valueOf(source.charAt(serifIndex-1));
		else
			endOnechar = null;
		// With "abcd" and index 1 this gives "b", "bc", "a" and null, since only one character
		// precedes the index.
		if(serifIndex >= 2)
			endTowchar = source.substring(serifIndex-2, serifIndex);
		else
			endTowchar = null;
		
		return new ContextSpanSymbols(startOnechar, startTowchar, endOnechar, endTowchar);
	}
}
