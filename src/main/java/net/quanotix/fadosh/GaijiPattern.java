/*
 * Maps the bracketed description text of a gaiji note to its single character; only five
 * descriptions are known.
 */
package net.quanotix.fadosh;

import java.util.HashMap;
import java.util.Map;

/**
 * Aozora Bunko gaiji descriptions (as in ※［＃「てへん＋劣」、第3水準1-84-77］) and their characters.
 */
public class GaijiPattern {
	public static final Map<String, String> map = new HashMap<String, String>();
	static {
		map.put("「てへん＋劣」", "挘");
		map.put("「木＋世」", "枻");
		map.put("「口＋世」", "呭");
		map.put("「にんべん＋尚」", "倘");
		map.put("「言＋虚」", "譃");
	}
}
