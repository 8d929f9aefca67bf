/*
 * Background task that fills five ad slots for a title. It counts app cache files tagged with the
 * item hash, and if fewer than five exist it derives a search keyword from the title, fetches five
 * ads through AmazonUtil and writes each image into the cache under a name joining hash, slot id
 * and ASIN. On success the activity is told to show the ads, while cancelling drops the activity
 * reference so later steps skip it.
 */
package net.quanotix.fadosh.amazon;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanotix.fadosh.R;
import net.quanotix.fadosh.TextPlayerActivity;
import net.quanotix.util.FileAccessUtil;
import net.quanotix.util.Log;

public class CreateAd extends AsyncTask<Void,Void,Boolean> {
	public static final String TAG = "CreateAddRunneble";
	private TextPlayerActivity cx;
	private final String title;
	private final String hash;
	private List<File> imgCache;

	public CreateAd(TextPlayerActivity context, String title, String hash) {
		this.cx = context;
		this.hash = hash;
		this.title = title;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; imgCache stays null without an activity,
		// which makes doInBackground report failure.
		if (cx!=null) {
			imgCache = getCaches(cx, hash);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
        if (imgCache == null) {
            return false;
        }
		// Five or more cached files count as already done, so no network work happens.
		if (imgCache.size() < 5) {
			String keyword = title;
			Matcher m = p.matcher(keyword);
			// The greedy pattern keeps everything before the last parenthesis, space or full-width
			// space, so "Foo Bar Baz" becomes "Foo Bar"; a title without these characters is used
			// whole.
			if (m.find()) {
				keyword = m.group(1);
			}
			ArrayList<String[]> list = AmazonUtil.getAdList(keyword);
			if (list.size() < 5) {
				return false;
			}else{
				registedAd(R.id.ads0, list.get(0)[0], list.get(0)[1]);
				registedAd(R.id.ads1, list.get(1)[0], list.get(1)[1]);
				registedAd(R.id.ads2, list.get(2)[0], list.get(2)[1]);
				registedAd(R.id.ads3, list.get(3)[0], list.get(3)[1]);
				registedAd(R.id.ads4, list.get(4)[0], list.get(4)[1]);
			}
		}
		Log.d(TAG,"iamge cache end");
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success && cx!=null) {
			cx.amazonAdUI();
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing the activity makes registedAd skip any writes still pending in doInBackground.
		this.cx = null;
	}

	static final Pattern p = Pattern.compile("^(.*)[\\(\\) \u3000]");
	/**
	 * Collects cache files whose names start with hash, matching how registedAd names them.
	 */
	public static synchronized ArrayList<File> getCaches(Context context, String hash) {
		File cacheDir = context.getCacheDir();
		File[]caches = cacheDir.listFiles();
		ArrayList<File> fs = new ArrayList<File>();
		for (File f : caches) {
			if (f.getName().startsWith(hash)) {
				fs.add(f);
			}
		}
		return fs;
	}

	void registedAd(int adId, String asin, String imgUrl) {
		if (cx!=null) {
			try {
				// The name hash<>slotId<>ASIN lets getCaches find the entries by prefix.
				FileAccessUtil.writeCacheFile(
						cx,
						createWebIS(cx, imgUrl),
						hash + "<>" + adId + "<>" + asin);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the connection fails; the stream is not closed here.
	 */
	private static synchronized InputStream createWebIS(Context context, String src) {
		InputStream is = null;
		try {
			URL url = new URL(src);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setDoInput(true);
			huc.connect();
			is = huc.getInputStream();
		} catch (IOException e) {
		}
		return is;
	}

}
