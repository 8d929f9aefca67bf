/*
 * Holds parsed book text as a list of lines, together with the regex-to-replacement map applied to
 * each piece before it is spoken.
 */
package net.quanotix.fadosh.parse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * パースしたあとのテキストデータ<br/>
 */
public class TextC {

    public List<String> list;
    public HashMap<Pattern, String> wordReplace = new HashMap<Pattern, String>();

    public TextC(String text) {
        // Arrays.asList returns a fixed-size list, so add or remove on this list throws.
        list = Arrays.asList(text.split("\n"));
    }

    public TextC(List<String> text) {
        list = text;
    }

}
