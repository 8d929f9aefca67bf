/*
 * Strips Project Gutenberg boilerplate from a plain-text book and joins the remaining lines into
 * one string for reading aloud. parse(String) splits the raw text on "\n" and passes the lines to
 * parse(List). That method takes a start line from skipHeaderLines and an end line from
 * skipFooterLines, then rebuilds the text between them. The start is the first line matching the
 * "Title:" value, searched from index 1 within the first third. Failing that, it is the line after
 * the first header signature found in the first fifth, and otherwise zero. getTitle, getAuthor and
 * isPG each scan the line list on their own.
 */
package net.quanotix.fadosh.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TODO
 * 注意書きの削除方法
 * <br/>
 * 段落の正しい再生<br/>
 * <br/>
 */
public class PGParcer {

    private final static String TAG = PGParcer.class.getName();
    /**
     * getHeaderEndLineNum tries these in array order, and each pattern scans the whole first fifth
     * before the next is tried. An earlier pattern therefore wins even when a later one matches
     * nearer the top.
     */
    public static Pattern[] headerSignecure = new Pattern[]{
            Pattern.compile("Proofreaders$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^Produced by .*$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^\\*{2,} ?START OF TH(E|IS) .*PROJECT GUTENBERG", Pattern.CASE_INSENSITIVE),};
    private static Pattern titleP = Pattern.compile("^title: ?(.+)$", Pattern.CASE_INSENSITIVE);
    private static Pattern authorP = Pattern.compile("^author: ?(.+)$", Pattern.CASE_INSENSITIVE);
    private static Pattern endP = Pattern.compile("^\\*{2,} ?END OF TH(E|IS) .*PROJECT GUTENBERG", Pattern.CASE_INSENSITIVE);
    private final static Pattern isPGPattern = Pattern.compile("PROJECT GUTENBERG", Pattern.CASE_INSENSITIVE);

    /**
     * The loop ends only when indexOf finds no further newline and substring throws; that
     * exception is caught below and the lines gathered so far are kept, with any text after the
     * last newline as the final line.
     */
    public static synchronized String parse(String text) {
        ArrayList<String> lines = new ArrayList<String>(16384);
        int start = 0;
        try {
            String c;
            while (!((c = text.substring(start, text.indexOf("\n", start))) == null)) {
                lines.add(c);
                start = text.indexOf("\n", start) + 1;
            }
        } catch (IndexOutOfBoundsException e) {
            // GameOver.
            if (start < text.length()) lines.add(text.substring(start));
        }
        return parse(lines);
    }

    public static synchronized String parse(List<String> l) {
        int startLineNum = skipHeaderLines(l);
        int end = skipFooterLines(l);
        StringBuilder sb = new StringBuilder(1048576);
        for (int i = startLineNum; i < end; i++) {
            // A line gets "\n" after it only when it is non-empty, is not the last line before
            // end, and the next line is empty; otherwise it gets a space. For example,
            // ["a","b","","c"] becomes "a b\n c ", so wrapped lines are joined and blank-line gaps
            // become single newlines.
            sb.append(l.get(i) + (l.get(i).equals("") || i + 1 >= end || !l.get(i + 1).equals("") ? " " : "\n"));
        }
        return sb.toString();
    }

    public static int skipFooterLines(List<String> l) {
        int end = l.size();
        for (int i = 0; i < end; i++) {
            // Returns the index of the first END marker anywhere in the list, so the marker line
            // and everything after it are dropped. With no marker, the whole size is used.
            if (endP.matcher(l.get(i)).find()) return i;
        }
        return end;
    }

    public static int skipHeaderLines(List<String> l) {
        int line = getTitleLineNum(l);
        if (line == -1) {
            line = getHeaderEndLineNum(l);
            if (line == -1) {
                line = 0;
            }
        }
        return line;
    }

    /**
     * headerSignecure で検索する。
     */
    private static int getHeaderEndLineNum(List<String> l) {
        // Only the first fifth of the lines is searched; with fewer than five lines, end is 0 and
        // -1 is returned. The result is i + 1, so the signature line itself is excluded from the
        // text.
        int end = l.size() / 5;
        for (Pattern p : headerSignecure) {
            for (int i = 0; i < end; i++) {
                Matcher m = p.matcher(l.get(i));
                if (m.find()) return i + 1;
            }
        }
        return -1;
    }

    private static String getPatternDate(List<String> l, Pattern p) {
        int end = l.size();
        for (int i = 0; i < end; i++) {
            Matcher m = p.matcher(l.get(i));
            // group(1) is the text after "title:" or "author:" and one optional space. The first
            // match in the whole list wins, and "" is returned when nothing matches.
            if (m.find()) return m.group(1);
        }
        return "";
    }

    public static synchronized String getTitle(List<String> l) {
        return getPatternDate(l, titleP);
    }

    public static synchronized String getAuthor(List<String> l) {
        return getPatternDate(l, authorP);
    }

    /**
     * タイトル行を検索する。先頭から全体の1/3の範囲。精度は悪い。 いきなり冒頭からタイトルちゅう事は無いだろう。
     */
    private static int getTitleLineNum(List<String> l) {
        int end = l.size() / 3;
        try {
            String tmp = getTitle(l);
            int volI = tmp.indexOf(" Vol");
            int cI = tmp.indexOf(",");
            // Both indexes come from the untrimmed title. For "Pride and Prejudice, Vol 1", the
            // cut at " Vol" leaves "Pride and Prejudice,"; the comma index 19 is below that length
            // 20, giving "Pride and Prejudice". The length check skips a comma that lay past the "
            // Vol" cut.
            if (volI != -1) tmp = tmp.substring(0, volI);
            if (cI != -1 && cI < tmp.length()) tmp = tmp.substring(0, cI);

            // The title goes into the regex unescaped, so a title with regex syntax errors can
            // throw, and the catch below turns that into -1. When no Title line exists, tmp is ""
            // and this pattern matches any line, so 1 is returned.
            Pattern title = Pattern.compile("^[ ]*(THE )?" + tmp, Pattern.CASE_INSENSITIVE);
            for (int i = 1; i < end; i++) if (title.matcher(l.get(i)).find()) return i;
        } catch (Exception ignoreThis) {
        }
        return -1;
    }

    /**
     * True as soon as any line contains "PROJECT GUTENBERG" in any letter case.
     */
    public static synchronized boolean isPG(List<String> text) {
        for (String line : text) {
            Matcher m = isPGPattern.matcher(line);
            if (m.find()) return true;
        }
        return false;
    }

}
