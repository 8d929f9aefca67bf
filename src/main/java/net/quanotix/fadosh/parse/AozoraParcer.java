/*
 * Turns Japanese plain text that uses ［＃…］ notes and 《》 ruby into a list of display lines, and
 * optionally into a map from each ruby base (as a Pattern) to its reading. getTextC reads one line
 * at a time and hands it to the current Stats constant through a shared context map that holds the
 * list, the reading map, the reader, the current line and per-state flags. Each parse returns the
 * state for the next line: heading skip, title block, an optional block fenced by dash lines, then
 * body. Body lines go through replace (page break, gaiji, ruby) and removeAozoraFormat before
 * StringUtil.lineSplit. Other helpers classify a text list and take the title and author from its
 * first lines.
 */
package net.quanotix.fadosh.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanotix.fadosh.DocSetDB;
import net.quanotix.fadosh.GaijiPattern;
import net.quanotix.fadosh.util.StringUtil;
import net.quanotix.util.Log;

public class AozoraParcer {

	private static final String TAG = AozoraParcer.class.getName();

	/**
	 * Matches only a whole line that is a page-break note; replaceFormFeed turns such a line into
	 * the ↵ marker.
	 */
	private static final Pattern formFeed = Pattern.compile("^［＃改(ページ|頁)］$");
	/**
	 * Used both to strip image markup from lines and to reject a first heading line that is an
	 * image.
	 */
	private static final Pattern imageTag = Pattern.compile(".img .{1,64}\\.(jpg|gif|png).{1,8}",Pattern.CASE_INSENSITIVE);

	/**
	 * Each constant reads ctx "line" (the current input line) and returns the state that will
	 * receive the next line; every constant overrides the base parse.
	 */
	enum Stats {
		INITIAL {
			@Override
			public Stats parse(HashMap<String, Object> ctx) throws IOException {
				@SuppressWarnings("unchecked")
				BufferedReader br = (BufferedReader) ctx.get("br");
				String line = (String) ctx.get("line");
				boolean find=false;
				// The look-ahead below must fit within 32768 chars, or reset throws IOException.
				// After reset, the outer loop's next readLine returns the second line, so the
				// first line is handed on to HEADING_SKIP here.
				br.mark(32768);
				int i = 0;
				while (line != null) {
					if (i>=60) break;
					Matcher m = AozoraParcer.comment.matcher(line.trim());
					if (m.find()) {
						find = true;
						break;
					}
					line = br.readLine();
					i++;
				}
				br.reset();
				ctx.put("hasComment", find);
				return HEADING_SKIP.parse(ctx);
			}
		},

		/**
		 * Drops leading empty lines and lines containing img in any case. The first other line is
		 * stored trimmed, without note removal, as the first title line.
		 */
		HEADING_SKIP {
			@SuppressWarnings("unchecked")
			@Override
			public Stats parse(HashMap<String, Object> ctx) throws IOException {
				String l = ((String) ctx.get("line")).trim();
				Stats stats;
				if (l.length()==0 || l.toLowerCase().indexOf("img")>-1) {
					stats = HEADING_SKIP;
				} else {
					((List<String>)ctx.get("list")).add(l);
					stats = TITLE;
				}
				return stats;
			}
		},

		/**
		 * Adds up to six more title lines after the first; ctx "index" counts them and is created
		 * on first entry.
		 */
		TITLE {
			@SuppressWarnings("unchecked")
			@Override
			public Stats parse(HashMap<String, Object> ctx) {
				if (ctx.get("index")==null) ctx.put("index",0);
				int index = (Integer)ctx.get("index");
				String line = (String) ctx.get("line");
				Stats stats;
				// An empty line or a seventh TITLE call closes the block: ↵ is added and that line
				// itself is dropped. Example: lines T, A, empty give [T, A, ↵], then COMMENT only
				// if INITIAL found a dash line.
				if (line.length()==0 || index >= 6) {
					((List<String>)ctx.get("list")).add("↵");
					stats = (boolean)ctx.get("hasComment") ? COMMENT : BODY;
				} else {
					index++;
					ctx.put("index", index);
					List<String> list = (List<String>)ctx.get("list");
					list.add(AozoraParcer.removeAozoraFormat(line.trim()));
					stats = TITLE;
				}
				return stats;
			}
		},

		/**
		 * Gets the line right after the title block. A dash line opens the fenced block, lines
		 * inside only feed readings into wordReplace, and the next dash line moves to BODY.
		 */
		COMMENT {
			@SuppressWarnings("unchecked")
			@Override
			public Stats parse(HashMap<String, Object> ctx) {
				if (ctx.get("inComment")==null) ctx.put("inComment",false);
				boolean inComment = (boolean) ctx.get("inComment");
				String line = (String) ctx.get("line");
				HashMap<Pattern,String> wordReplace = (HashMap<Pattern,String>)ctx.get("wordReplace");
				boolean isCline = AozoraParcer.comment.matcher(line.trim()).find();
				Stats stats;
				if (!inComment && isCline) {
					ctx.put("inComment", true);
					stats = COMMENT;
				} else if (inComment && !isCline) {
					// The returned text is discarded; the call matters only for what it puts into
					// wordReplace.
					AozoraParcer.replace(line.trim(),AozoraParcer.commentRubyPatterns,wordReplace);
					stats = COMMENT;
				} else if (inComment && isCline) {
					ctx.put("inComment", false);
					stats = BODY;
				} else {
					ctx.put("inComment", false);
					stats = BODY;
				}
				return stats;
			}
		},

		BODY {
			@SuppressWarnings("unchecked")
			@Override
			public Stats parse(HashMap<String, Object> ctx) {
				List<String> list = (List<String>) ctx.get("list");
				String line = (String) ctx.get("line");
				HashMap<Pattern,String> wrl = (HashMap<Pattern,String>)ctx.get("wordReplace");
				// Gaiji are resolved before notes are stripped, because removeAozoraFormat would
				// otherwise delete the gaiji notes that replaceGaiji looks up.
				String filtered =
						AozoraParcer.removeAozoraFormat(
						AozoraParcer.replace(line.trim(),AozoraParcer.rubyPatterns,wrl));
				list.addAll(
					StringUtil.lineSplit(filtered)
						);
				return BODY;
			}
		};

		public Stats parse(HashMap<String, Object> ctx) throws IOException {
			return null;
		}

	}

	/**
	 * Lazy, so each ［＃…］ note, with an optional leading ※, is matched on its own rather than from
	 * the first opening bracket to the last closing one.
	 */
	private static final Pattern aozoraInlinePattern =
		Pattern.compile("※?［＃.{1,64}?］");
	/**
	 * Group 1, the note text before the first 、, is the GaijiPattern.map key; a match needs a 第…水準
	 * part.
	 */
	private static final Pattern aozoraGaijiPattern =
		Pattern.compile("※?［＃([^、]{1,64})、[^第]{0,16}第(.)水準.{1,12}］");

	private static final Pattern comment =
		Pattern.compile("^-{4,}");

	private static final Pattern ruby =
        Pattern.compile("《.{1,32}?》");

	/**
	 * Tried in this order: explicit ｜ base, kanji run, ASCII, full-width Latin/Greek/Cyrillic,
	 * hiragana, katakana. Group 1 is the base, group 2 the reading, and group 3 the following
	 * char, which rubyReplace puts back after the base.
	 */
	private static final Pattern[] rubyPatterns = {
        Pattern.compile("｜(.{1,64}?)《(.{1,64}?)》(.)"),
        Pattern.compile("([一-龠々〆ヵヶ]{1,32}?)《(.{1,32}?)》(.)"),
        Pattern.compile("([A-Za-z0-9#_\\-\\;\\&.\\'\\^\\`\\\\\\{\\} ]{1,32}?)《(.{1,32}?)》(.)"),
        Pattern.compile("([Ａ-Ｚａ-ｚΑ-Ωα-ωА-Яа-я・]{1,32}?)《(.{1,32}?)》(.)"),
        Pattern.compile("([あ-ん](?:[ぁ-んーヽヾ]|\\\\CID\\{12107\\}){0,32}?)《(.{1,32}?)》(.)"),
        Pattern.compile("([ア-ヴ](?:[ァ-ヴーゝゞ]|\\\\CID\\{12107\\}){0,32}?)《(.{1,32}?)》(.)"),
	};

	/**
	 * Only the fourth pattern has a third group; for the others rubyReplace stores the bare
	 * reading.
	 */
	private static final Pattern[] commentRubyPatterns = {
		Pattern.compile("｜(.{1,64}?)《(.{1,64}?)》"),
        Pattern.compile("([一-龠々〆ヵヶ]{1,32}?)《(.{1,32}?)》"),
        Pattern.compile("([A-Za-z0-9#_\\-\\;\\&.\\'\\^\\`\\\\\\{\\} ]{1,32}?)《(.{1,32}?)》"),
        Pattern.compile("([Ａ-Ｚａ-ｚΑ-Ωα-ωА-Яа-я・]{1,32}?)《(.{1,32}?)》(.)"),
        Pattern.compile("([あ-ん](?:[ぁ-んーヽヾ]|\\\\CID\\{12107\\}){0,32}?)《(.{1,32}?)》"),
        Pattern.compile("([ア-ヴ](?:[ァ-ヴーゝゞ]|\\\\CID\\{12107\\}){0,32}?)《(.{1,32}?)》"),
	};

	public static synchronized TextC getTextC(InputStreamReader isr, boolean createRuby) {
		Log.v(TAG, "getTextC＞");
		final List<String> list = new ArrayList<String>(1024);
		final BufferedReader br = new BufferedReader(isr,128 * 1024);
		final HashMap<Pattern,String> wordReplace = createRuby ? new HashMap<Pattern,String>() : null;
		Stats st = Stats.INITIAL;
		try {
			// The context starts with the first line. Each pass runs parse on the current line
			// before reading the next, so parse only sees lines the condition found non-null.
			for (HashMap<String,Object> context = new HashMap<String, Object>() {{
									put("list", list);
									put("wordReplace", wordReplace);
									put("br", br);
									put("line", br.readLine());
								}
					};
					context.get("line") != null;
					st =  st.parse(context),
					context.put("line", br.readLine())
			) {
			}
		} catch (IOException e) {
			// After a read error the lines gathered so far are still returned.
			e.printStackTrace();
		} finally {
			if (br != null) try { br.close(); } catch (IOException e) { }
		}
		Log.v(TAG,"getTextC<");
		TextC tc = new TextC(list);
		tc.wordReplace = wordReplace;
		return tc;
	}

	public static String filter(String line) {
		return removeAozoraFormat(replace(line.trim(),rubyPatterns,null));
	}

	public static boolean hasChushaku(String s){
		s = s.toLowerCase();
		return (s.indexOf("［＃")>-1||s.indexOf("<img")>-1);
	}

	/**
	 * A page-break line becomes ↵ before any other step; the ruby patterns run only when the line
	 * contains 《, and wordReplace may be null to skip collecting readings.
	 */
	public static synchronized String replace(String line, Pattern[] rps, HashMap<Pattern,String> wordReplace) {
		line = replaceGaiji(replaceFormFeed(line));
		if (line.indexOf("《")>-1) {
			for (Pattern p:rps) line = rubyReplace(line, p, wordReplace);
		}
		//残ったルビ表記を取り除く
		if (ruby.matcher(line).find()) {
			line = ruby.matcher(line).replaceAll("");
		}
		return line;
	}

	public static synchronized String replaceFormFeed(String line) {
		if (hasChushaku(line)) {
			Matcher m = formFeed.matcher(line);
			if (m.find()) return "↵";
		}
		return line;
	}

	public static synchronized String removeAozoraFormat(String line) {
		if (hasChushaku(line)) {
			Matcher m = aozoraInlinePattern.matcher(line);
			if (m.find()) line = m.replaceAll("");
			m = imageTag.matcher(line);
			if (m.find()) line = m.replaceAll("");
		}
		return line;
	}

	public static synchronized String replaceGaiji(String line) {
		if (hasChushaku(line)) {
			Matcher m = aozoraGaijiPattern.matcher(line);
			// m scans the original string while replacements go into line; String.replace swaps
			// every copy of a matched note, and notes with no map entry are left for
			// removeAozoraFormat.
			while (m.find()) {
				String gaiji = GaijiPattern.map.get(m.group(1));
				if (gaiji != null) {
				    line = line.replace(m.group(), gaiji);
				}
			}
		}
		return line;
	}

	public static synchronized String rubyReplace(String line, Pattern p, HashMap<Pattern,String> wordReplace) {
		// A fresh matcher is made on the changed line after each replacement, so matching restarts
		// from the beginning until the pattern finds nothing.
		for (Matcher m = p.matcher(line);m.find();m = p.matcher(line)) {
			boolean hasOkurigana = (m.groupCount()==3);
			// Example with the kanji pattern on 漢字《かんじ》を: group 1 is 漢字, group 2 かんじ, group 3 を,
			// so line becomes 漢字を and wordReplace maps a pattern for 漢字を to かんじを.
			String target = hasOkurigana  ? m.group(1)+m.group(3) : m.group(1);
			if (wordReplace!=null) {
				wordReplace.put(
						Pattern.compile(target.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"))
						,
					hasOkurigana ? m.group(2)+m.group(3) : m.group(2)
					);
			}
			line = m.replaceFirst(Matcher.quoteReplacement(target));
		}
		return line;
	}

	public static synchronized String[] getHeadLineInfo(List<String> text) {
		String[] result;
		if (text.size() >= 6) {
			// Counts leading non-blank lines among the first ten; size stays -1 when the first
			// line is blank, and the range check rejects that.
			int size=-1;
			for (int i=0;i<10 && i<text.size();i++) {
				if (text.get(i).trim().length()==0) break;
				size=i+1;
			}
			// Only two to six heading lines are accepted; anything else gives an empty array,
			// which getTitleAndAuthor turns into null.
			if ((size < 2) || (size > 6)) {
				result = new String[] {};
			} else {
				result = new String[size];
				for (int i=0;i<size;i++) result[i] = text.get(i);
			}
		} else {
			result = new String[] {};
		}
		return result;
	}

	public static synchronized int getTextType(List<String> text) {
		int type = DocSetDB.TEXT;
		// Any inline note or ruby anywhere sets the type to AZ, even when PGParcer.isPG matched.
		// Otherwise the type is PJGUTENBERG_DATA for isPG and TEXT for neither.
		if (PGParcer.isPG(text)) type = DocSetDB.PJGUTENBERG_DATA;
		for (String line : text) {
			Matcher mi = AozoraParcer.aozoraInlinePattern.matcher(line);
			Matcher mr = AozoraParcer.ruby.matcher(line);
			if (mi.find() || mr.find()) {
				type = DocSetDB.AZ;
				break;
			}
		}
		return type;
	}

	public static synchronized String[] getTitleAndAuthor(List<String> text) {
		String[] lines = getHeadLineInfo(text);
		String[] res;
		if (lines.length < 2) {
			res = null;
		} else {
			Matcher m = imageTag.matcher(lines[0]);
			if (m.find()) {
				res = null;  // 画像がタイトルのテキストなのかソレ以外なのかわからないので二彩のどちらもnullをかえす
			} else {
				res = new String[2];
				switch (lines.length) {
				case 2: // タイトルと作者（1・2行目）
					res[0] = lines[0];
					res[1] = lines[1];
					break;
				case 3:
					if (lines[2].indexOf("訳")!=-1) { // タイトル・作者（1・2行目）＋訳・原作など（3行目）
						res[0] = lines[0];
						res[1] = lines[1]+" "+lines[2];
					} else { // 作者表記が3行目
						res[0] = lines[0]+" "+lines[1];
						res[1] = lines[2];
					}
					break;
				case 4:
					res[0] = lines[0]+" "+lines[1];
					res[1] = lines[2]+" "+lines[3];
					break;
				case 5:
					res[0] = lines[0]+" "+lines[1];
					res[1] = lines[2]+" "+lines[3]+" "+lines[4];
					break;
				case 6:
					res[0] = lines[0]+" "+lines[1]+" "+lines[2]+" "+lines[3]; // タイトルが4行になる場合
					res[1] = lines[4]+" "+lines[5];
					break;
				default:
					res = null;
				}
			}
		}
		return res;
	}
}
