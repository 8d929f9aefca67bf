/*
 * Runs one network fetch off the main thread, in a mode the constructor chooses. With no handler,
 * it downloads the catalog zip, unzips it and feeds its CSV to DocSetDB.aozoradataInsert. With a
 * handler, it asks for the document, downloads the zip at its url and stores the Shift_JIS text
 * under the document's hash. Callers call showDlg before execute; onPostExecute dismisses the
 * dialog and, in entry mode, reports the outcome through postexe. The zip work dir is deleted
 * whatever the outcome.
 */
package net.quanotix.fadosh.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.quanotix.fadosh.DocSetDB;
import net.quanotix.fadosh.DocumentsSet;
import net.quanotix.util.FileAccessUtil;
import net.quanotix.util.Log;
import net.quanotix.util.UT;

/**
 * Fetches from Aozora Bunko: the catalog into the database, or the text of one catalog entry into
 * the files dir under its hash.
 */
public class DataAccess extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = "DataAccess";
	public static final String CATALOG_URL = "http://www.aozora.gr.jp/index_pages/list_person_all_extended_utf8.zip";

	/**
	 * getDoc is called on the worker thread; postexe is called on the main thread with the task's
	 * true or false result.
	 */
	public interface NetHandler {
		DocumentsSet getDoc();
		void postexe(boolean isServerEnable);
	}

	private final Context cx;
	private final DocSetDB db;
	private final NetHandler handler;
	private final ProgressDialog dlg;

	/** The catalog, fed to DocSetDB.aozoradataInsert. */
	public DataAccess(Context cx, DocSetDB db) {
		this(cx, db, null);
	}

	/** One entry's text, then handler.postexe. */
	public DataAccess(Context cx, NetHandler handler) {
		this(cx, null, handler);
	}

	private DataAccess(Context cx, DocSetDB db, NetHandler handler) {
		this.cx = cx;
		this.db = db;
		this.handler = handler;
		dlg = UT.loadingDlg(cx);
	}

	public void showDlg() {
		dlg.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			if (handler == null) {
				File csv = fetchAndUnzip(CATALOG_URL, "csv");
				// The database is opened here and closed in finally, so it is held only for the
				// length of the insert.
				db.open();
				try {
					db.aozoradataInsert(new BufferedReader(new InputStreamReader(new FileInputStream(csv), "UTF-8")));
				} finally {
					db.close();
				}
			} else {
				DocumentsSet doc = handler.getDoc();
				File txt = fetchAndUnzip(doc.url, "txt");
				// Entry texts are decoded as Shift_JIS, while the catalog CSV is read as UTF-8.
				List<String> text = FileAccessUtil.getFileStringData(new FileInputStream(txt), "Shift_JIS", false);
				FileAccessUtil.saveString(cx, text, doc.hash);
			}
			return true;
		} catch (Exception e) {
			// Any failure (network, unzip, missing file or database) becomes false instead of an
			// exception that would cross threads.
			Log.e(TAG, "fetch failed: " + e);
			return false;
		} finally {
			// This runs after success and failure alike, so unzipped files are cleared either way.
			FileAccessUtil.deleteR(FileAccessUtil.getZipWorkDir(cx));
		}
	}

	/** Downloads the zip at url into the cache and returns its first file with the suffix. */
	private File fetchAndUnzip(String url, String suffix) throws IOException {
		HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
		huc.setRequestProperty("User-Agent", UT.UA);
		// An HTTP error status makes getInputStream throw, and doInBackground turns that into
		// false.
		InputStream is = huc.getInputStream();
		File zip = new File(cx.getCacheDir(), "aozora.zip");
		try {
			FileAccessUtil.writeCacheFile(cx, is, zip.getName());
		} finally {
			is.close();
		}
		List<File> files = FileAccessUtil.unzip(cx, zip);
		// The downloaded zip is deleted as soon as it has been unzipped.
		zip.delete();
		// The first file, in unzip order, whose name has the suffix wins; if none matches, the
		// IOException makes the task fail.
		for (File f : files) {
			if (FileAccessUtil.isThisExSuffix(f.getName(), suffix)) return f;
		}
		throw new IOException("no ." + suffix + " in " + url);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// isShowing covers the case where showDlg was never called. In catalog mode, closing the
		// dialog is the only reaction.
		if (dlg.isShowing()) dlg.dismiss();
		if (handler != null) handler.postexe(ok);
	}
}
