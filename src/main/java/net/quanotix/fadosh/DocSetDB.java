/*
 * Stores documents and their per-document ruby replacement patterns in a SQLite database, with
 * rows in docsetlist and ruby_tbl linked by a hash string. open() must run before the other
 * methods: it gets the writable database and compiles the insert, insert-or-replace and URL-update
 * statements that aozoradataInsert, saveDocs and saveDoc reuse. close() releases the helper and
 * clears db, so open() has to be called again afterwards. Documents come in from a catalogue CSV,
 * from DocumentsSet lists, or from a file whose SHA-256 digest string becomes its key. Query
 * results are wrapped in CW before being returned.
 */
package net.quanotix.fadosh;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.quanotix.util.CharSetCheck;
import net.quanotix.util.FileAccessUtil;
import net.quanotix.util.Log;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DocSetDB {

	/**
	 * Null until open() and reset to null by close(); most methods turn the resulting
	 * NullPointerException into IllegalStateException.
	 */
	protected SQLiteDatabase db;
	protected DatabaseHelper dbHelper;
	protected final Context context;

	// テーブル
	public static final String DOCSET_TBL = "docsetlist";
	public static final String RUBY_TBL = "ruby_tbl";

	// DB情報
	public static final String DATABASE_NAME = "docset.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; version 2
	 * is the one that added url and ruby_comment.
	 */
	public static final int DATABASE_VERSION = 2;

	// カラム定義：docsetlist
	public static final String COL_HASH = "_id";
	public static final String COL_TITLE = "title";
	public static final String COL_AUTHOR = "author";
	public static final String COL_PROGRESS = "progress";
	public static final String COL_LAST_TIME = "last_time";
	public static final String COL_TIME_STAMP = "time_stamp";
	public static final String COL_LAST_END_POINT = "last_end_point";
	public static final String COL_DATA_TYPE = "data_type";
	public static final String COL_SPEED = "speed";
	public static final String COL_BOOKMARK = "bookmark";
	public static final String COL_IS_REPLACE = "isReplace";
	public static final String COL_URL = "url";
	public static final String COL_LOCALE = "locale";

	// カラム定義：ruby
	public static final String COL_RUBY_ID = "_id";
	public static final String COL_RUBY_PATTERN = "ruby_pattern";
	public static final String COL_RUBY = "ruby";
	public static final String COL_RUBY_COMMENT = "ruby_comment";
	public static final String COL_TO_DOCSET_HASH = "hash";

	public DocSetDB(Context ctx) {
		this.context = ctx;
		dbHelper = new DatabaseHelper(this.context);
	}

	/**
	 * DBを開く
	 *
	 * @return
	 */
	public DocSetDB open() {
		// An existing handle is reused, but all three statements are compiled again on every call.
		// stmtDocInsert has 12 parameters and leaves url at its '' default, which stmtUrlUpdate
		// fills in later; stmtSaveDoc binds url as its 13th parameter.
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		// insert文事前コンパイル
		stmtDocInsert = db
				.compileStatement("INSERT INTO " + DOCSET_TBL + "("
						+ COL_HASH + "," + COL_TITLE + "," + COL_AUTHOR + ","
						+ COL_PROGRESS + "," + COL_LAST_TIME + ","
						+ COL_TIME_STAMP + "," + COL_LAST_END_POINT + ","
						+ COL_DATA_TYPE + "," + COL_SPEED + "," + COL_LOCALE + ","
						+ COL_IS_REPLACE + "," + COL_BOOKMARK
						+ ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		// insert文事前コンパイル
		stmtSaveDoc = db
				.compileStatement("INSERT OR REPLACE INTO " + DOCSET_TBL + "("
						+ COL_HASH + "," + COL_TITLE + "," + COL_AUTHOR + "," + COL_PROGRESS
						+ "," + COL_LAST_TIME + "," + COL_TIME_STAMP + "," + COL_LAST_END_POINT
						+ "," + COL_DATA_TYPE + "," + COL_SPEED + "," + COL_LOCALE + ","
						+ COL_IS_REPLACE + ","  + COL_BOOKMARK+ "," + COL_URL
						+ ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

		// update文事前コンパイル
		stmtUrlUpdate = db.compileStatement("UPDATE " 						+ DOCSET_TBL
				+ " SET " + COL_URL + " = ?  WHERE " + COL_HASH + " = ? ;");
		return this;
	}

	/**
	 * DBを閉じる
	 */
	public void close() {
		// Runs the overridden helper close(), which closes the outer db first; the compiled
		// statements belong to that handle, so open() must run again before any insert.
		dbHelper.close();
		db = null;
	}

	/**
	 * DBを生成／アップグレードするヘルパ
	 *
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// title, author, bookmark, locale and url are NOT NULL, so every insert path binds a
			// string to each of them, using "" for bookmark.
			db.execSQL("CREATE TABLE " + DOCSET_TBL
					+ " (_id TEXT PRIMARY KEY,"
					+ "title TEXT NOT NULL,"
					+ "author TEXT NOT NULL,"
					+ "progress INTEGER, last_time INTEGER, time_stamp INTEGER, last_end_point INTEGER, data_type INTEGER, speed INTEGER, bookmark TEXT NOT NULL,"
					+ " isReplace INTEGER, url TEXT NOT NULL DEFAULT '', locale TEXT NOT NULL);");
			db.execSQL("CREATE TABLE " + RUBY_TBL
					+ " (_id INTEGER PRIMARY KEY autoincrement,"
					+ COL_TO_DOCSET_HASH + " TEXT NOT NULL,"
					+ "ruby_pattern TEXT NOT NULL,"
					+ "ruby_comment TEXT NOT NULL DEFAULT '', ruby TEXT NOT NULL"
					+ ");");
		}

		private static final String SQL_ADD_COLMUN_DOCURL = "ALTER TABLE "	+ DOCSET_TBL + " ADD COLUMN " + COL_URL + " TEXT NOT NULL DEFAULT '';";
		private static final String SQL_ADD_COLMUN_RUBYCOMMENT = "ALTER TABLE "	+ RUBY_TBL + " ADD COLUMN " + COL_RUBY_COMMENT + " TEXT NOT NULL DEFAULT '';";
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading from version 1 adds both columns with a '' default, so existing rows meet
			// the NOT NULL constraint.
			if (oldVersion < 2 && newVersion >= 2) {
				db.execSQL(SQL_ADD_COLMUN_DOCURL);
				db.execSQL(SQL_ADD_COLMUN_RUBYCOMMENT);
			}
		}

		@Override
		public synchronized void close() {
			// Inside this inner class, db here is the enclosing DocSetDB field, not a helper
			// field, so the handle from open() is closed before SQLiteOpenHelper's own close.
			if(db!=null) {
				if(db.isOpen()) {
					db.close();
				}
			}
			super.close();
		}
	}


	/**
	 * Values stored in data_type; sortDocSet can hide AZ_DL_DATA rows, and those are the rows the
	 * CSV import writes.
	 */
	public static final int TEXT = 0;
	public static final int AZ = 1;
	public static final int PJGUTENBERG_DATA = 2;
	public static final int AZ_DL_DATA = 3;
	public static final int NAROU = 4;

	/**
	 * Column positions in a split catalogue CSV line; aozoradataInsert reads only some of them.
	 */
	private static final int 作品ID = 0;
	private static final int 作品名 = 1;
	private static final int 作品名読み = 2;
	private static final int ソート用読み = 3;
	private static final int 副題 = 4;
	private static final int 副題読み = 5;
	private static final int 原題 = 6;
	private static final int 初出 = 7;
	private static final int 分類番号 = 8;
	private static final int 文字遣い種別 = 9;
	private static final int 作品著作権フラグ = 10;
	private static final int 公開日 = 11;
	private static final int 最終更新日 = 12;
	private static final int 図書カードURL = 13;
	private static final int 人物ID = 14;
	private static final int 姓 = 15;
	private static final int 名 = 16;
	private static final int 姓読み = 17;
	private static final int 名読み = 18;
	private static final int 姓読みソート用 = 19;
	private static final int 名読みソート用 = 20;
	private static final int 姓ローマ字 = 21;
	private static final int 名ローマ字 = 22;
	private static final int 役割フラグ = 23;
	private static final int 生年月日 = 24;
	private static final int 没年月日 = 25;
	private static final int 人物著作権フラグ = 26;
	private static final int 底本名1 = 27;
	private static final int 底本出版社名1 = 28;
	private static final int 底本初版発行年1 = 29;
	private static final int 入力に使用した版1 = 30;
	private static final int 校正に使用した版1 = 31;
	private static final int 底本の親本名1 = 32;
	private static final int 底本の親本出版社名1 = 33;
	private static final int 底本の親本初版発行年1 = 34;
	private static final int 底本名2 = 35;
	private static final int 底本出版社名2 = 36;
	private static final int 底本初版発行年2 = 37;
	private static final int 入力に使用した版2 = 38;
	private static final int 校正に使用した版2 = 39;
	private static final int 底本の親本名2 = 40;
	private static final int 底本の親本出版社名2 = 41;
	private static final int 底本の親本初版発行年2 = 42;
	private static final int 入力者 = 43;
	private static final int 校正者 = 44;
	private static final int テキストファイルURL = 45;
	private static final int テキストファイル最終更新日 = 46;
	private static final int テキストファイル符号化方式 = 47;
	private static final int テキストファイル文字集合 = 48;
	private static final int テキストファイル修正回数 = 49;
	private static final int XHTML_HTMLファイルURL = 50;
	private static final int XHTML_HTMLファイル最終更新日 = 51;
	private static final int XHTML_HTMLファイル符号化方式 = 52;
	private static final int XHTML_HTMLファイル文字集合 = 53;
	private static final int XHTML_HTMLファイル修正回数 = 54;

	private String TAG = "DocSetDB";


	/**
	 * Written to the isReplace column from DocumentsSet.isReplaced.
	 */
	public static final int IS_REPLACE_FALSE = 0;
	public static final int IS_REPLACE_TRUE = 1;

	/**
	 * A plain split on every comma, so quote marks are not interpreted and column positions are
	 * counted by raw commas.
	 */
	private static final Pattern conma = Pattern.compile(",");

	private SQLiteStatement stmtDocInsert;
	private SQLiteStatement stmtSaveDoc;
	private SQLiteStatement stmtUrlUpdate;



	/**
	 * Drops the first and last character, for example "\"123\"" becomes "123"; an input shorter
	 * than two characters throws StringIndexOutOfBoundsException.
	 */
	private String quotationCut(String word) {
		return word.substring(1, word.length() - 1);
	}


	/**
	 *  青空csv → DB展開
	 * @param br
	 */
	public void aozoradataInsert(BufferedReader br){
		// Imports the whole CSV in one transaction. A row is taken only when its URL begins with
		// "htt". The title joins name, subtitle and original title with spaces, and appends
		// "(note)" when the note contains 旧: name "A" with empty subtitle and original title gives
		// "A  (note)". Every row shares one timestamp and the current language.
		String line;
		boolean transaction = true;
		long date = System.currentTimeMillis();
		final String lang = Locale.getDefault().getLanguage();
		try {
			if (transaction) {
				db.beginTransaction();
			}
			SQLiteStatement stmt = stmtDocInsert;
			// The header line is discarded unchecked, so the data must start on the second line.
			br.readLine(); // １行目無視
			while ((line = br.readLine()) != null) {
				final String[] csv = conma.split(line);
				final String url = quotationCut(csv[テキストファイルURL]); // URL
				// The key is "az" plus the unquoted ID: "\"000123\"" becomes "az000123", matching
				// the prefix used when looking these rows up.
				final String hash = "az" + quotationCut(csv[作品ID]); // 作品ID
				// "http～"だけを対象
				if (url.startsWith("htt")) {
					stmt.bindString(1, hash);
					final String note = quotationCut(csv[文字遣い種別]);
					stmt.bindString(2, quotationCut(csv[作品名])
									+ " "
									+ quotationCut(csv[副題])
									+ " "
									+ quotationCut(csv[原題])
									+ (note.indexOf("旧") > -1 ? "(" + note
											+ ")" : ""));
					stmt.bindString(3, quotationCut(csv[姓])
							+ quotationCut(csv[名]));
					stmt.bindLong(4, 0); // プログレス
					stmt.bindLong(5, date); // 最終時刻
					stmt.bindLong(6, date); // タイムスタンプ
					stmt.bindLong(7, 0); // 最終スクローラ位置
					stmt.bindLong(8, AZ_DL_DATA); // データタイプ
					stmt.bindLong(9, 56); // スライダ位置
					stmt.bindString(10, lang); // 言語
					stmt.bindLong(11, IS_REPLACE_FALSE); // 置換済みかどうか
					stmt.bindString(12, ""); // ブックマーク
					try {
						stmt.executeInsert();
					} catch (SQLiteConstraintException e) {
						// A constraint failure (an entry already stored) is swallowed when its
						// message says so, as "error code 19: constraint failed" or "UNIQUE
						// constraint failed: ..."; any other message is rethrown and aborts the
						// whole import.
						if (e.getMessage().indexOf("constraint failed") == -1) {
							throw e;
						}
					}
					// The URL update below runs whether or not the insert was skipped, so a row
					// already stored gets its url overwritten with the current CSV value.
					stmt.clearBindings();

					// URL, 青空ID　の入力
					stmtUrlUpdate.bindString(1, url);
					stmtUrlUpdate.bindString(2, hash);
					stmtUrlUpdate.execute();
					stmtUrlUpdate.clearBindings();
				}
			}
			// Only reached when every line went through; otherwise endTransaction rolls back every
			// row from this import.
			if (transaction) {
				db.setTransactionSuccessful(); // トランザクション確定
			}
		} catch (NullPointerException e) {
			throw new IllegalStateException("DBがクローズされているかも");
		} catch (IOException e) {
			// IO and other exceptions are only printed, but the transaction is not marked
			// successful, so the import is rolled back silently.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Checked because the NullPointerException path can mean db was never opened.
			if (db != null) {
				if (transaction) {
					db.endTransaction(); // トランザクション解放
				}
			}
		}
	}



	/**
	 * 全ノート削除
	 *
	 * @return
	 */
	public boolean deleteAllNotes() {
		// Deletes all docsetlist rows, the general_data row included, and leaves ruby_tbl
		// untouched; returns true if at least one row went.
		return db.delete(DOCSET_TBL, null, null) > 0;
	}

	public boolean update(String id, String title, String author) {
		ContentValues args = new ContentValues();
		args.put(COL_TITLE, title);
		args.put(COL_AUTHOR, author);
		// Changes only title and author; returns false when no row has this key.
		return db.update(DOCSET_TBL, args, COL_HASH + "= ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	public boolean updateRuby(int index, String pattern, String ruby, String hash) {
		ContentValues args = new ContentValues();
		args.put(COL_RUBY_PATTERN, pattern);
		args.put(COL_RUBY, ruby);
		args.put(COL_TO_DOCSET_HASH, hash);
		// The index is inlined as an integer literal; returns true if a row with that id existed.
		return db.update(RUBY_TBL, args, COL_RUBY_ID + "=" + index, null) > 0;
	}

	public boolean deleteRubyItem(int index) {
		return db.delete(RUBY_TBL, COL_RUBY_ID + "=" + index, null) > 0;
	}

	/**
	 * Removes the app-private file named by the key and all of its ruby rows. The docsetlist row
	 * is removed only when docdel is set; the result is always true.
	 */
	public boolean deleteItem(String id, boolean docdel) {
		context.deleteFile(id);
		int rubyDel = db.delete(RUBY_TBL, COL_TO_DOCSET_HASH + " = ? ",new String[] { id });
		int docdata = 0;
		if (docdel) {
			docdata = db.delete(DOCSET_TBL, COL_HASH + "= ? ", new String[]{id});
		}
		Log.e(TAG,"rubyDel="+rubyDel+" docdata="+docdata);
		return true;
	}


	////////////////////////////
	//
	//  ルビ関連
	//
	////////////////////////////
	public void insertRubyPares(String hash , String body , String reading){
		HashMap<String, String> rubyset = new HashMap<String, String>();
		rubyset.put(body, reading);
		insertRubyPares(hash,rubyset);
	}

	/**
	 * Inserts every pair in one transaction through one compiled statement. regSet removes
	 * duplicates by the key's toString, so two distinct Pattern keys with the same text insert
	 * only once, and HashMap iteration order decides which value wins. Any SQL failure propagates
	 * and rolls back the whole batch.
	 */
	public void insertRubyPares(String hash , HashMap<?, String> rubyset) {
		boolean transaction = true;
		HashSet<String> regSet = new HashSet<>();
		try {
			if (transaction)
				db.beginTransaction();
			final SQLiteStatement stmt = createRubyInsertStmt();
			for (Map.Entry<?, String> item : rubyset.entrySet()) {
				if(!regSet.contains(item.getKey().toString())){
					saveRubyManualInsert(hash , item.getKey().toString(), item.getValue(), stmt);
					stmt.clearBindings();
					regSet.add(item.getKey().toString());
				}
			}
			if (transaction)
				db.setTransactionSuccessful(); // トランザクション確定
		} catch (NullPointerException e) {
			throw new IllegalStateException("DBがクローズされているかも");
		} finally {
			if (db != null) {
				if (transaction)
					db.endTransaction(); // トランザクション解放
			}
		}
	}

	/**
	 * Compiles a new four-parameter statement on each call; callers that insert many rows should
	 * pass one in, as insertRubyPares does.
	 */
	private SQLiteStatement createRubyInsertStmt(){
		return db.compileStatement(String.format(
				"INSERT INTO %s(%s, %s, %s, %s) VALUES( ?, ?, ?, ?);",
				RUBY_TBL, COL_TO_DOCSET_HASH, COL_RUBY_PATTERN,COL_RUBY , COL_RUBY_COMMENT
			))
		;
	}

	public void saveRubyManualInsert(String hash , String pattern, String ruby){
		saveRubyManualInsert(hash, pattern, ruby,null);
	}

	/**
	 * ruby_comment is always written as ""; with a null stmt a fresh statement is compiled, and
	 * the insert runs outside any transaction unless the caller has opened one.
	 */
	public void saveRubyManualInsert(String hash , String pattern, String ruby, SQLiteStatement stmt){
		if(stmt==null)
			stmt = createRubyInsertStmt();
		stmt.bindString(1, hash);
		stmt.bindString(2 , pattern);
		stmt.bindString(3 , ruby);
		stmt.bindString(4 , "");
		stmt.executeInsert();
	}

	public HashMap<Pattern, String> loadRuby(String hash){
		return loadRuby(new String[]{hash});
	}

	/**
	 * The rows for all the given keys are read ordered by ruby_pattern ascending, and each pattern
	 * is compiled as a regex key. Since Pattern does not override equals, identical pattern texts
	 * become separate map entries.
	 */
	public HashMap<Pattern, String> loadRuby(String[] hash){
		HashMap<Pattern, String> wordReplace = new HashMap<>();
		final String column[] = { COL_RUBY_PATTERN };
		CW cur = sortRuby(hash , null, column, true );
		if (cur.moveToFirst()) {
			do {
				try {
					wordReplace.put(
							Pattern.compile(cur.str(COL_RUBY_PATTERN))
							, cur.str(COL_RUBY));
				} catch (RuntimeException e1) {
					// 正規表現として不正なパターンは削除する
					Log.e(TAG,cur.str(COL_RUBY_PATTERN));
					// A pattern that fails to compile is also removed from ruby_tbl, so later
					// loads no longer meet it.
					deleteRubyItem(cur.num(COL_RUBY_ID));
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return wordReplace;
	}


	/**
	 * Returns true at once for a null pattern. Otherwise it queries rows with this hash and
	 * pattern, both with quotes doubled, and excludes the row numbered notExistId when that is 0
	 * or more, so editing row 5 without changing its pattern does not match itself. A null hash
	 * with a non-null pattern throws NullPointerException.
	 */
	public boolean hasPatternRuby(int notExistId , String hash, String pattern){
		//pattern == null の時は true で帰す
		boolean b = true;
		if(pattern != null){
			String where = String.format("( %s='%s') AND ( %s='%s' ) ",
					 COL_TO_DOCSET_HASH, hash.replace("'", "''"),COL_RUBY_PATTERN, pattern.replace("'", "''"));
			// すでに存在するitemは調査対象除外
			if(notExistId >= 0){
				where +=   String.format(" AND ( %s!=%d ) ", COL_RUBY_ID, notExistId);
				Log.v(TAG,where);
			}
			final CW cur = new CW(db.query(RUBY_TBL , null,
					where, null, null, null, null));
			Log.v(TAG, "かうんと：" + cur.getCount());
			cur.moveToFirst();
			Log.v(TAG, "id：" + cur.num(COL_RUBY_ID));
			b = !cur.zero();
			cur.close();
		}
		return b;
	}


	/**
	 * ルビデータをsortする
	 * @param hashs
	 * @param filter
	 * @param soatBy
	 * @param asc 昇順かどうか
	 * @return
	 */
	public CW sortRuby(String[] hashs , String filter, String[] soatBy, boolean asc) {
		// Builds an OR over the keys: {"a","b"} gives " (  hash='a'  OR  hash='b'  ) ". A
		// non-empty filter adds a substring LIKE on pattern or ruby, with quotes doubled.
		String where = " ( ";
		for (int i = 0 ; i < hashs.length ; i++ ) {
			final String hash =  String.valueOf(hashs[i]).replace("'", "''") ;
			where += String.format(" %s='%s' ", COL_TO_DOCSET_HASH, hash);
			if(i != hashs.length - 1){
				where	+= " OR " ;
			}
		}
		where+=" ) ";
		if (!StringUtils.isEmpty(filter)) { // 検索条件
			final String escaped = filter.replace("'", "''");
			where	+= String .format(
							" AND ( %s LIKE '%%%s%%'  OR   %s LIKE '%%%s%%' ) "
							, COL_RUBY_PATTERN, escaped, COL_RUBY, escaped);
		}
		return sort(RUBY_TBL, where, soatBy, asc);
	}

	/**
	 * ドキュメントデータをsortする
	 * @param filter
	 * @param soatBy
	 * @param asc
	 * @param aozoraUse
	 * @return
	 */
	public CW sortDocSet(String filter, String[] soatBy, boolean asc, boolean aozoraUse) {
		// The general_data row is always excluded. The filter matches a substring of title or
		// author, and with aozoraUse false the AZ_DL_DATA rows are hidden as well.
		String where = String.format("NOT  %s='%s'" , COL_HASH, "general_data");
		if (!StringUtils.isEmpty(filter)) { // 検索条件
			final String escaped = filter.replace("'", "''");
			where	+= String .format(
							" AND ( %s LIKE '%%%s%%'  OR   %s LIKE '%%%s%%' ) "
							, COL_TITLE, escaped, COL_AUTHOR, escaped);
		}
		if (!aozoraUse) { // 青空使用フラグ
			where	+= String .format(" AND ( NOT  %s=%d )"
							, COL_DATA_TYPE, DocSetDB.AZ_DL_DATA);
		}
		return sort(DOCSET_TBL, where, soatBy, asc);
	}


	/**
	 * Only the first sort column takes the asc flag, and the second is always ascending:
	 * {"title","author"} with asc false gives "title DESC , author ASC". Column names are
	 * concatenated as given.
	 */
	public CW sort(String tbl, String where, String[] soatBy,
			boolean asc) {
		String orderby = null;

		if (soatBy != null && soatBy.length != 0) {
			orderby = soatBy[0] + (asc ? " ASC" : " DESC");
			if (ArrayUtils.getLength(soatBy) > 1
					&& !StringUtils.isEmpty(soatBy[1])) {
				orderby += " , " + soatBy[1] + " ASC";
			}
		}
		CW cur = null;
		try {
			cur = new CW(db.query(tbl,
					null, where, null, null, null, orderby));
		} catch (NullPointerException e) {
			throw new IllegalStateException("DBがクローズされているかも");
		}
		// The cursor is moved to its first row before being returned, so callers read the current
		// row without a move.
		cur.moveToFirst();
		return cur;
	}


	/**
	 *
	 * @param hash
	 * @return ドキュメントセット
	 */
	public DocumentsSet loadDoc(String hash) {
		// Returns null when the database is not open, and also unless exactly one row has this
		// key.
		if (db == null) {
			return null;
		}
		if(!db.isOpen()){
			return null;
		}
		final String where = COL_HASH + "= ?";
		final CW cur = new CW(db.query(DOCSET_TBL , null, where,
				new String[] { String.valueOf(hash) }, null, null, null));
		cur.moveToFirst();
		Log.v(TAG, "getDoc() cursor count :" + cur.getCount());
		if (cur.getCount() == 1) {
			Log.d(TAG , "loadDoc(CW):"+cur.num(COL_LAST_END_POINT));
			final DocumentsSet doc = new DocumentsSet(cur);
			cur.close();
			return doc;
		}
		cur.close();
		return null;
	}

	/**
	 * Binds all columns, using the current default language rather than doc.locale and always an
	 * empty bookmark. url is bound only when stmt is the same object as stmtSaveDoc, since
	 * stmtDocInsert has no 13th parameter.
	 */
	private SQLiteStatement setStmtInDoc(SQLiteStatement stmt  , DocumentsSet doc , long timeStamp){
		stmt.bindString(1, doc.hash);
		stmt.bindString(2, doc.title);
		stmt.bindString(3, doc.author);
		stmt.bindLong(4, doc.progress);
		stmt.bindLong(5, doc.lastReadTime);
		stmt.bindLong(6, timeStamp);
		stmt.bindLong(7, doc.lastEndPoint);
		stmt.bindLong(8, doc.type);
		stmt.bindLong(9, doc.speedSeekbarValue);
		stmt.bindString(10,Locale.getDefault().getLanguage() );
		stmt.bindLong(11, !doc.isReplaced ? IS_REPLACE_FALSE : IS_REPLACE_TRUE);
		stmt.bindString(12, "");
		if(stmt == stmtSaveDoc){
			stmt.bindString(13, doc.url);
		}
		Log.d(TAG , "saveDoc(stmt):"+doc.lastEndPoint);
		return stmt;
	}


	/**
	 * INSERT OR REPLACE overwrites the whole row, time_stamp included; bindings are not cleared,
	 * but every one of the 13 is rebound on the next call.
	 */
	public void saveDoc(DocumentsSet doc){
		long date = System.currentTimeMillis();
		SQLiteStatement stmt = setStmtInDoc( stmtSaveDoc  , doc , date);
		stmt.execute();
		Log.d(TAG , "saveDoc:"+doc.lastEndPoint);
	}


	/**
	 * Inserts each non-null document in one transaction and keeps an existing row when the insert
	 * fails, then updates its url either way.
	 */
	public void saveDocs(List<DocumentsSet> setList) {
		long date = System.currentTimeMillis();
		boolean transaction = true;
		try {
			if (transaction){ db.beginTransaction(); }
			SQLiteStatement stmt =  stmtDocInsert;
			for (DocumentsSet doc : setList) {
				if(doc != null){
					// 既にある場合はINSERTしない
					try {
						stmt = setStmtInDoc(stmt, doc, date);
						stmt.executeInsert();
					} catch (SQLiteConstraintException e) {
						// The test is reversed from aozoradataInsert: the exception is swallowed
						// only when its message is a substring of this literal, so a message such
						// as "UNIQUE constraint failed: ..." is rethrown and the batch is rolled
						// back.
						if ("error code 19: constraint failed".indexOf(e
								.getMessage()) == -1) {
							throw e;
						}
					}
					// URL, 青空ID　の入力
					stmtUrlUpdate.bindString(1, doc.url);
					stmtUrlUpdate.bindString(2, doc.hash);
					try {
						stmtUrlUpdate.execute();
					} catch (SQLiteConstraintException e) {
						if ("error code 19: constraint failed".indexOf(e
								.getMessage()) == -1) {
							throw e;
						}
					}

					stmt.clearBindings();
					stmtUrlUpdate.clearBindings();
				}
			}
			if (transaction)
				db.setTransactionSuccessful(); // トランザクション確定
		} catch (NullPointerException e) {
			throw new IllegalStateException("DBがクローズされているかも");
		} finally {
			if (db != null) {
				if (transaction)
					db.endTransaction(); // トランザクション解放
			}
		}
	}




	////////////////////////////
	//
	//  ハッシュ関連
	//
	///////////////////////////
	private static MessageDigestAdapter sha256;

	static{
		// If SHA-256 is unavailable the exception is dropped and sha256 stays null, so getHash
		// then throws NullPointerException.
		try {
			sha256 = new MessageDigestAdapter("SHA-256");
		} catch (NoSuchAlgorithmException e) {	}
	}

	/**
	 * Synchronized because every caller shares the one static digest instance; an IOException
	 * yields null.
	 */
	public static synchronized String getHash(InputStream stream){
		String hash = null;
		try {
			hash = DocSetDB.sha256.digest(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hash;
	}


	/**
	 * ファイル→DB保存
	 * @param file
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public DocumentsSet saveDoc(File file) throws UnsupportedEncodingException {
		return saveDoc(file , null , null);
	}

	/**
	 * The file's key is computed unless the caller gives one, and a missing file returns null. An
	 * already stored key returns the stored document and leaves the file unread.
	 */
	public DocumentsSet saveDoc(File file , String hash , List<String> textData) throws UnsupportedEncodingException{
		DocumentsSet doc =null;
		if(hash == null ){
			try {
				hash = getHash(new FileInputStream(file));
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
				return doc;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return doc;
			}
		}

		try {
			doc = loadDoc(hash);
			if(doc==null){
				if(textData==null){
					FileInputStream fis = new FileInputStream(file);
					// The charset is detected from a second stream opened on the same file, so the
					// stream being read starts at the first byte.
					textData = FileAccessUtil.getFileStringData(
							fis,
							CharSetCheck.getCharset(new FileInputStream(file)),
							false
						);
				}
				FileAccessUtil.saveString(context, textData, hash);
				// Removes only the last extension: "novel.txt" gives "novel", "a.tar.gz" gives
				// "a.tar", and ".bashrc" gives "".
				String name = file.getName().replaceFirst("\\.[^.]+$", "");
				doc = new DocumentsSet(hash, textData, name);
				doc.timeStamp = System.currentTimeMillis();
				doc.bookMark = new HashSet<>();
				doc.locale = Locale.getDefault();
				List<DocumentsSet> list = new ArrayList<>();
				list.add(doc);
				// Goes through saveDocs, so the row gets the same timestamp and URL handling as a
				// batch insert.
				saveDocs(list);
			}
			return doc;
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return doc;
	}
}
