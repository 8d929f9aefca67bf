/*
 * Settings screen for either one document or the whole app, chosen by the intent's "hash" extra.
 * The value GENERAL_DATA_HASH enables the Aozora download, the ruby checkbox and the storage text
 * search. The replace checkbox always mirrors the isReplaced flag of the document stored under
 * that hash. The shared db is opened and closed around each use: in onResume, in
 * onPreferenceChange and on the import worker thread. The text search walks matching storage
 * folders on a background thread, stores each new .txt file (including those inside .zip files)
 * under its content hash, and posts progress and a final error report to the UI through handler.
 */
package net.quanotix.fadosh;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.quanotix.fadosh.data.DataAccess;
import net.quanotix.util.CharSetCheck;
import net.quanotix.util.FileAccessUtil;
import net.quanotix.util.Log;
import net.quanotix.util.UT;

import org.apache.commons.lang3.StringUtils;

public class SettingAppActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {
	public static final String KEY_REPLACE_EDITOR = "replace_editor";
	public static final String KEY_REPACE_CHECK = "read_replace_check";
	public static final String KEY_RUBY_POST_OK = "ruby_post_ok";
	public static final String KEY_SEARCH = "search";
	private static final String TAG = SettingAppActivity.class
			.getCanonicalName();
	public static final String KEY_TOP_LABEL = "topLabel";
	/**
	 * Opened and closed around each use rather than held open; the import thread uses it too,
	 * between its own open and close.
	 */
	public DocSetDB db;
	public SettingAppActivity ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_app);
		// Created on the main thread, so every Runnable the import worker posts to it runs on the
		// UI thread.
		handler = new Handler();

		textFileSearchBtn = (PreferenceScreen) findPreference(KEY_SEARCH);

		aozoraDownloadBtn = (PreferenceScreen) findPreference("aozora_download");

		replaceEditor = (PreferenceScreen) findPreference(KEY_REPLACE_EDITOR);
		replaceCheck = (CheckBoxPreference) findPreference(KEY_REPACE_CHECK);
		rubyPostOkCheck = (CheckBoxPreference) findPreference(KEY_RUBY_POST_OK);
		
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	}

	private ActionBar mActionBar;

	@Override
	public void onResume() {
		final Intent intent = getIntent();
		// The app-wide screen gets its fixed title; a document screen takes the title the caller
		// passed in.
		final String title = (GENERAL_DATA_HASH.equals(intent
				.getStringExtra("hash")) ? getString(R.string.pref_app)
				: intent.getStringExtra("title"));
		// A fresh DocSetDB is made on each resume and is closed again at the end of this method,
		// once the checkbox state is loaded.
		db = new DocSetDB(this);
		this.ctx = this;
		db.open();
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(title);
		replaceCheck.setOnPreferenceChangeListener(this);
		replaceEditor
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						final String hash = intent.getStringExtra("hash");
						// Double-brace initialisation: an anonymous Intent subclass whose
						// initialiser adds the hash and title, so Replacelist edits the same
						// document's replacements.
						final Intent intent2 = new Intent(ctx, Replacelist.class) {
							{
								putExtra("hash", hash);
								putExtra("title", title);
							}
						};
						startActivity(intent2);

						return false;
					}
				});

		aozoraDownloadBtn.setOnPreferenceClickListener(new CreateAozoraList());
		// The Aozora download and ruby options apply only to the app-wide settings, so they are
		// disabled and unselectable on a document screen.
		aozoraDownloadBtn
				.setEnabled(GENERAL_DATA_HASH.equals(intent.getStringExtra(
						"hash")));
		aozoraDownloadBtn
				.setSelectable(GENERAL_DATA_HASH.equals(intent
						.getStringExtra("hash")));

		rubyPostOkCheck.setEnabled(GENERAL_DATA_HASH.equals(intent
				.getStringExtra("hash")));
		rubyPostOkCheck.setSelectable(GENERAL_DATA_HASH.equals(intent
				.getStringExtra("hash")));

		final File sdcard = Environment.getExternalStorageDirectory();
		// Lists only the top-level entries whose name matches the static folder pattern ff below;
		// listFiles gives null when the storage root cannot be read, which leaves the search
		// disabled.
		final File[] files = sdcard.listFiles(ff);
		boolean isFound = files != null
				&& GENERAL_DATA_HASH.equals(intent.getStringExtra("hash"));
		textFileSearchBtn.setEnabled(isFound);
		textFileSearchBtn.setSelectable(isFound);
		if (GENERAL_DATA_HASH.equals(intent.getStringExtra("hash"))) {
			if (isFound) {
				textFileSearchBtn.setOnPreferenceClickListener(new TextFileSearch(
						files));
			} else {
				// On the app-wide screen, an unreadable storage root is reported in the summary
				// rather than leaving a silently disabled button.
				textFileSearchBtn
						.setSummary(R.string.pref_notfound_sdcard_text_serch);
			}
		}
		// Needs a stored document for this hash, the general one included, because the result is
		// dereferenced directly.
		replaceCheck.setChecked(db.loadDoc(intent.getStringExtra("hash"))
				.isReplaced);
		db.close();
		super.onResume();
	}

	/**
	 * リプレースの結果をハッシュに変換して返します.
	 * スペース除去後に“、”(カンマ)１つで区切って返します。
	 * 各々の項目を“/”で区切って以下のように構成する流儀です。
	 * サンプル)th/注釈/ruby用語/ruby読み
	 */
	synchronized public static HashMap<String, String> text2RubyHashMap(
			String kanji) {
		// Each comma-separated entry is trimmed and split on "/", and only entries with at least
		// three parts count, mapping the second part to the third. For example "th/A/B/C, x/y"
		// yields A to B, and "x/y" is dropped for having two parts. A later entry with the same
		// key overwrites an earlier one.
		final HashMap<String, String> map = new HashMap<String, String>();
		for (String reps : kanji.split(",")) {
			final String[] reg = reps.trim().split("/");
			if (reg.length >= 3)
				map.put(reg[1], reg[2]);
		}
		return map;
	}

	public void showDialogMsg(String msg) {
		// Skipped once the activity is finishing; otherwise dismissing the message also closes
		// this settings screen.
		if (!isFinishing()) {
			final MyAlertDialog build = new MyAlertDialog(this,
					R.style.CustomDialog);
			build.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					finish();
				}
			});
			build.setMessage(msg);
			build.show();
		}
	}

	/**
	 * Requires db to be open. Returns null when a document with the same content hash is already
	 * stored, so importing a file again does nothing. Otherwise it saves the text under the hash
	 * and returns a new record titled by the file name without its last extension, e.g.
	 * "novel.v2.txt" becomes "novel.v2".
	 */
	DocumentsSet saveFile(File f) throws IOException {
		String path = null;
		try {
			path = f.getCanonicalPath();
			// ドキュメントのhash値をつくる
			// 既に登録済なら処理しない
			// hash値を計算する
			final String hash = DocSetDB.getHash(new FileInputStream(f));
			{
				// DB上にハッシュ値が存在すれば次へ
				final DocumentsSet loadDoc = db.loadDoc(hash);
				if (loadDoc != null)
					return null;
			}
			// Hashing, charset detection and reading each open their own stream on the file, so
			// each one starts from the first byte.
			final FileInputStream inputStream = new FileInputStream(f);
			// コードを推定する
			final String charset = CharSetCheck.getCharset(new FileInputStream(
					f));
			final List<String> stringFileData = FileAccessUtil
					.getFileStringData(inputStream, charset, false);
			FileAccessUtil.saveString(this, stringFileData, hash);
			return new DocumentsSet(hash, stringFileData, f.getName()
					.replaceFirst("\\.[^.]+$", ""));
		} catch (IOException e) {
			// Any I/O failure is rethrown carrying only the file's path as its message, which
			// searchText appends to its error report.
			throw new IOException(path);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns false in every case, after finishing on the home button.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The menu key closes the screen, and the key is still passed on to the default handling.
		case KeyEvent.KEYCODE_MENU:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	class CreateAozoraList implements Preference.OnPreferenceClickListener {
		final ProgressDialog dlg;

		public CreateAozoraList() {
			dlg = UT.loadingDlg(ctx);
		}

		public boolean onPreferenceClick(Preference pf) {
			// Hands the activity and its shared db to DataAccess, shows its dialog and starts it
			// with an empty argument.
			final DataAccess da = new DataAccess(ctx, ctx.db);
			da.showDlg();
			da.execute("");
			return false;
		}
	}

	final AsyncHttpClient httpClient = new AsyncHttpClient();

	class TextFileSearch implements Preference.OnPreferenceClickListener {
		final ProgressDialog waitDialog;
		final File[] files;

		public TextFileSearch(File[] files) {
			this.files = files;
			// Built once per listener, that is once per onResume on the app-wide screen, and
			// reused for every click.
			waitDialog = new ProgressDialog(ctx, R.style.Theme_CustomProgressDialog);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage("Import...");

			waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {

				}
			});

		}

		/**
		 * The import runs off the UI thread. Every dialog update is posted through handler to the
		 * main thread, the spinner's show before the worker starts, so it comes first. The db is
		 * opened and closed on the worker.
		 */
		public boolean onPreferenceClick(Preference preference) {

			handler.post(new Runnable() {
				public void run() {
					waitDialog.show();
				}
			});
			new Thread() {
				@Override
				public void run() {
					db.open();
					final String msg = searchText(files);
					db.close();
					// Only a non-empty error report is shown; because showDialogMsg finishes the
					// activity on dismiss, a failed import closes the settings screen.
					if (!StringUtils.isEmpty(msg)) {
						handler.post(new Runnable() {

							public void run() {
								showDialogMsg(msg);
							}
						});

					}
					// Posted after the error dialog, so the spinner is dismissed only after the
					// report is on screen.
					handler.post(new Runnable() {

						public void run() {
							// ダイアログを閉じる
							waitDialog.dismiss();
						}
					});

				}

			}.start();
			return false;
		}

		private String searchText(File[] files) {
			// Concatenates the error reports of every top-level match; an empty result means every
			// file was imported or was already present.
			String s = "";
			for (File fi : files) {
				s += searchText(fi);
			}
			return s;
		}

		private FileFilter ff = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return FileAccessUtil.isThisExSuffix(pathname.getName(), "txt")
						|| FileAccessUtil.isThisExSuffix(pathname.getName(),
								"zip");
			}
		};

		private String searchText(File f) {
			Log.v("pref_app", "searchText>");
			String s = "";
			// Directories are walked recursively and contribute only the error lines of their
			// children.
			if (f.isDirectory()) {
				final File[] fs = f.listFiles();
				// A folder that can't be listed counts as one failed file.
				if (fs == null) return "error:" + f.getPath() + "\n";
				for (File fi : fs) {
					s += searchText(fi);
				}
				return s;
			}

			// The posted Runnable captures f, so the progress text changes on the UI thread while
			// the worker carries on.
			handler.post(new Runnable() {
				public void run() {
					waitDialog.setMessage(":" + f.getName());
				}
			});

			boolean isZip = FileAccessUtil.isThisExSuffix(f.getName(), "zip");
			boolean isTxt = FileAccessUtil.isThisExSuffix(f.getName(), "txt");

			// Files with any other suffix are skipped without an error line.
			if (!isZip && !isTxt)
				return s;

			// オンメモリシステムの都合上 Zip上のファイルを一旦読み込む
			// テンポラリ領域に保存し、同じ手法で読み取らせる
			List<File> txtList = new ArrayList<File>();
			try {
				// Empty .txt files are skipped; a .zip is unpacked, and only its non-empty .txt
				// entries are kept.
				if (isTxt && f.length() > 0) {
					txtList.add(f);
				} else if (isZip) {
					for (File fi : FileAccessUtil.unzip(ctx, f)) {
						if (fi.length() > 0 && FileAccessUtil.isThisExSuffix(fi.getName(), "txt"))
							txtList.add(fi);
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();

				// An archive that cannot be unpacked ends this file with its path and the
				// exception text; if even the canonical path fails, only that exception's message
				// is reported.
				try {
					s = "error:" + f.getCanonicalPath() + "\n" + "> " + e1
							+ "\n";
				} catch (IOException e) {
					s = "error:" + e.getMessage() + "\n";
				}
				return s;
			}

			// Failures are collected per file rather than stopping the loop, so the other files of
			// an archive still import.
			for (File fi : txtList) {
				try {
					final DocumentsSet saveFile = saveFile(fi);
					if (saveFile != null) {
						db.saveDoc(saveFile);
						Log.e(TAG, fi.getName());
					}

				} catch (IOException e) {
					s += e.getMessage() + "\n";
				}
			}
			// 一時領域のZipファイルを削除
			FileAccessUtil.deleteR(FileAccessUtil.getZipWorkDir(ctx));
			return s;
		}
	}

	public static final FileFilter ff = new FileFilter() {
		// Matched with find() against each top-level name on external storage, so an alternative
		// may occur anywhere in the name: "MyDownloads" matches through "[dD]ownload". Case is
		// folded only where the pattern lists both letters, so "AOZORA" does not match.
		final Pattern pattern = Pattern.compile("(.*[fF][aA][dD][oO][sS][hH].*|.*[sS]hoseki.*|.*\u81ea\u708a.*|.*[jJzZ]isui.*|.*[bB]ooks?.*|.*[sS]helf.*|[dD]ownload|aoisora|.*[Aa]ozora.*|.*[bB]unko.*|Dropbox/[bB]ooks?|.*[nN]ovel.*)");

		@Override
		public boolean accept(File pathname) {
			return pattern.matcher(pathname.getName()).find();
		}
	};
	Handler handler;
	private PreferenceScreen textFileSearchBtn;
	private PreferenceScreen replaceEditor;
	private CheckBoxPreference replaceCheck;
	public static final String GENERAL_DATA_HASH = "general_data";
	private PreferenceScreen aozoraDownloadBtn;
	private CheckBoxPreference rubyPostOkCheck;
	private SharedPreferences sharedPref;

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Change listeners run before the checkbox flips, so the negated current state is the new
		// value; it is written to the document record for this screen's hash.
		if (preference.getKey().equals(KEY_REPACE_CHECK)) {
			db.open();
			final DocumentsSet doc = db.loadDoc(getIntent().getStringExtra(
					"hash"));
			doc.isReplaced = !((CheckBoxPreference) preference).isChecked();
			
			Log.v(TAG, "isCheced = "+doc.isReplaced);
			db.saveDoc(doc);
			db.close();
		}

		if (preference.getKey().equals("isNeochi")) {
			// Stores the inverse of the new value under "isNeochi", not the value itself.
			sharedPref.edit()
					.putBoolean("isNeochi", !(Boolean) newValue)
					.commit();
		}

		// Returning true accepts the change, so the checkbox updates and persists its own key as
		// usual.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dlg;
		// The id doubles as a string resource id: only ids listed in FadoshActivity.rStringId get
		// a message dialog showing that string, and any other id gets null.
		if (FadoshActivity.rStringId.contains(id)) {
			dlg = new MyAlertDialog(this, R.style.CustomDialog);
			((MyAlertDialog) dlg).setMessage(getString(id));
		} else {
			dlg = null;
		}
		return dlg;
	}

}
