/*
 * Holds one document's database values in public, mutable fields. One constructor copies them from
 * c by DocSetDB column. The other works out the type, title and author of a new text through
 * AozoraParcer and PGParcer. setMaxProgress only ever raises the reading progress, and
 * seekVal2animSpeed turns the stored speed-bar value into a time per character.
 */
package net.quanotix.fadosh;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.quanotix.fadosh.parse.AozoraParcer;
import net.quanotix.fadosh.parse.PGParcer;

/**
 * One document of the list: a row of docsetlist, or a text that is about to be stored.
 */
public class DocumentsSet {
	public String hash;
	public String title;
	public String author;
	public String url = "";
	public int type;
	/** 0-100 */
	public int progress;
	public int lastEndPoint;
	public long lastReadTime;
	public long timeStamp;
	/**
	 * 56 is the bar's neutral point: at that value seekVal2animSpeed returns exactly the
	 * language's one-character time.
	 */
	public int speedSeekbarValue = 56;
	public boolean isReplaced = false;
	public Set<Integer> bookMark = new HashSet<Integer>();
	public Locale locale = Locale.getDefault();

	/** The cursor's current row; off a row every field gets CW's ""/-1. */
	public DocumentsSet(CW c) {
		hash = c.str(DocSetDB.COL_HASH);
		title = c.str(DocSetDB.COL_TITLE);
		author = c.str(DocSetDB.COL_AUTHOR);
		url = c.str(DocSetDB.COL_URL);
		type = c.num(DocSetDB.COL_DATA_TYPE);
		progress = c.num(DocSetDB.COL_PROGRESS);
		lastEndPoint = c.num(DocSetDB.COL_LAST_END_POINT);
		lastReadTime = c.lng(DocSetDB.COL_LAST_TIME);
		timeStamp = c.lng(DocSetDB.COL_TIME_STAMP);
		speedSeekbarValue = c.num(DocSetDB.COL_SPEED);
		isReplaced = c.num(DocSetDB.COL_IS_REPLACE) == DocSetDB.IS_REPLACE_TRUE;
		locale = new Locale(c.str(DocSetDB.COL_LOCALE));
	}

	/** A new document: type, title and author come from the text, else name is the title. */
	public DocumentsSet(String hash, List<String> text, String name) {
		this.hash = hash;
		type = AozoraParcer.getTextType(text);
		title = name;
		author = "";
		// If getTitleAndAuthor returns null, name stays the title and the author stays empty.
		if (type == DocSetDB.AZ) {
			String[] ta = AozoraParcer.getTitleAndAuthor(text);
			if (ta != null) {
				title = ta[0];
				author = ta[1];
			}
		} else if (type == DocSetDB.PJGUTENBERG_DATA) {
			// A blank title from PGParcer keeps name as the title, but the author is taken even
			// when it is blank.
			if (!PGParcer.getTitle(text).equals("")) title = PGParcer.getTitle(text);
			author = PGParcer.getAuthor(text);
		}
		// A new document is stamped with the current time, so it counts as just read.
		lastReadTime = System.currentTimeMillis();
	}

	public void setMaxProgress(int value) {
		// Keeps the furthest point reached: with progress 40, a call with 30 leaves 40 and a call
		// with 70 sets 70.
		progress = Math.max(progress, value);
	}

	/**
	 * Milliseconds per character for the speed bar (0-100): 56 is the one-character time of the
	 * language, each 28 steps up halves it and each 28 down doubles it.
	 */
	public float seekVal2animSpeed(boolean english) {
		float oneChar = english ? TextPlayerActivity.ONE_CHAR_SPEAK_TIME_ENG : TextPlayerActivity.ONE_CHAR_SPEAK_TIME;
		// Worked values: a bar value of 84 gives 2^((56-84)/28) = 0.5, half the base time; 0 gives
		// 2^2 = 4 times the base; 100 gives about 0.34 times.
		return 1000f * oneChar * (float) Math.pow(2, (56 - speedSeekbarValue) / 28.0);
	}
}
