/*
 * Scrapes Amazon Japan search and product pages line by line with regexes to produce ad entries,
 * each a {ASIN, image URL} pair. getAdList is the entry point. getAdListScreiping first tries
 * keyword searches with genre suffixes, then recommendations from the first hit's product page,
 * then a fixed default listing, and stops early once five pairs are gathered. Every page fetch
 * goes through getWeb, which returns the page as lines, and every pair is extracted by
 * getSearchingAsinAndImage. The chosen image URLs are finally rewritten to square crop sizes.
 */
package net.quanotix.fadosh.amazon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.quanotix.util.Log;

public class AmazonUtil {
	private static final String TAG = "AmazonUtil";
	/**
	 * %s takes the URL-encoded keyword, and a genre suffix from the constants below may be
	 * appended raw after it.
	 */
	static final private String searchUrl = "http://www.amazon.co.jp/s?field-keywords=%s";
	/**
	 * Product page URL for an ASIN, used both to fetch recommendations and as the link returned by
	 * asin2URL.
	 */
	static final private String asinUrlFormat = "http://www.amazon.co.jp/exec/obidos/ASIN/%s/YOUR_ASSOCIATE_TAG/";
	/**
	 * Suffixes appended to a search URL to narrow it; getSearcingItemsASIN treats a null suffix as
	 * none.
	 */
	static final private String genelDVD = "&rh=n%3A561958";
	static final private String genelMusic = "&rh=n%3A561956";
	static final private String genelFigure = "&node=2189356051";
	static final private String genelBookNode = "&node=2189356051";
	/**
	 * Any page line containing this text marks a search with no results.
	 */
	static final private Pattern resultNotFound = Pattern.compile("一致する商品はありませんでした");
	/**
	 * These patterns are greedy and applied per line, so each line yields at most one ASIN or
	 * image URL, captured up to the last matching quote on that line.
	 */
	static final private Pattern resultRecomendASIN = Pattern.compile("new-faceout .* data-asin=\"(.*)\" data-ref");
	static final private Pattern resultMultiItemASIN = Pattern.compile("id=\"result_\\d\" .* name=\"(.*)\"");
	static final private Pattern resultImageUrl = Pattern.compile("<img.*src=\"(.*\\.jpg)\"");
	static final private Pattern imgSizeParam = Pattern.compile("\\._.*_\\.jpg");
	/**
	 * Sentinel query: getAdList substitutes it for a null or empty query, and getAdListScreiping
	 * returns the default item list when it receives exactly this string.
	 */
	static final private String 一般的な商品を表示する = "一般的な商品を表示するsdafhodsfuelkj3838edkslfauyosaudf_nazo_";

	/**
	 * Returns {ASIN, image URL} pairs in page order, or an empty list if the fetch fails or the
	 * page shows the no-results text.
	 */
	static ArrayList<String[]> getSearcingItemsASIN(String keyword, String genel) {
		ArrayList<String[]> itemList = new ArrayList<String[]>();
		String url = "";
		try {
			// If encoding fails, url stays empty, the URL built in getWeb is malformed, and the
			// result is an empty list.
			url = String.format(searchUrl, URLEncoder.encode(keyword, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
		}
		ArrayList<String> html = getWeb(url + ((genel == null) ? "" : genel));
		for (String line : html) {
			// Every line is checked for the no-results text before any ASIN is collected, so such
			// a page yields nothing even if it holds other product markup.
			Matcher m = resultNotFound.matcher(line);
			if (m.find()) {
				return itemList;
			}
		}
		getSearchingAsinAndImage(html, resultMultiItemASIN, 0, null, itemList);
		return itemList;
	}

	// Collects {ASIN, image URL} pairs; when called with resultImageUrl it fills pare[1] and returns the line index.
	private static int getSearchingAsinAndImage(ArrayList<String> html, Pattern p, int i, String[] pare, ArrayList<String[]> itemList) {
		int end = html.size();
		// After an ASIN, the image search starts on the next line and returns the line where it
		// matched, so scanning resumes after that image. If no image follows, it returns size(),
		// which ends the loop and leaves pare[1] null, and that pair is not added.
		for (; i < end; i++) {
			Matcher m = p.matcher(html.get(i));
			if (m.find()) {
				// Identity comparison works because callers only ever pass these static pattern
				// objects.
				if (p == resultMultiItemASIN || p == resultRecomendASIN) {
					pare = new String[2];
					pare[0] = m.group(1);
					i = getSearchingAsinAndImage(html, resultImageUrl, i + 1, pare, null);
					if (pare[1] != null) itemList.add(pare);
				} else if (p == resultImageUrl) {
					pare[1] = m.group(1);
					return i;
				}
			}
		}
		return i;
	}

	/**
	 * Null when the search finds no pair that has an image.
	 */
	private static String getSearcingFindFirstItemASIN(String keyword) {
		ArrayList<String[]> list = getSearcingItemsASIN(keyword, null);
		return (list.size() > 0) ? list.get(0)[0] : null;
	}


	/**
	 * Never returns null: an empty list when the keyword has no search hit, otherwise the
	 * recommended items on that first hit's product page.
	 */
	private static ArrayList<String[]> getRecomendList(String keyword) {
		String targetItemASIN = getSearcingFindFirstItemASIN(keyword);
		ArrayList<String[]> recomendASINList = null;
		if (targetItemASIN == null) {
			recomendASINList = new ArrayList<>();
		} else {
			recomendASINList = new ArrayList<>();
			ArrayList<String> html = getWeb(String.format(asinUrlFormat, targetItemASIN));
			getSearchingAsinAndImage(html, resultRecomendASIN, 0, null, recomendASINList);
		}
		return recomendASINList;
	}


	/**
	 * Reads the whole response as lines in the platform default charset, decompressing when the
	 * server reports gzip encoding.
	 */
	private static ArrayList<String> getWeb(String urlstr) {
		ArrayList<String> list = new ArrayList<>();
		try {
			Log.d(TAG, "url:" + urlstr);
			URL url = new URL(urlstr);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setDoInput(true);

			huc.setRequestProperty("User-Agent", "Android application net.quanotix.fadosh");
			huc.setRequestProperty("Accept-Encoding", "gzip");
			synchronized (huc) {
				huc.connect();
				InputStream is = huc.getInputStream();
				if ("gzip".equals(huc.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null) {
					list.add(line);
				}
				br.close();
			}

			// Each successful fetch is followed by a five-second pause, so a getAdList call that
			// needs several pages waits five seconds per page.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// Lines already read are still returned, and the interrupt flag is restored for the
			// caller.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL, discards partial lines and yields an
			// empty list.
			list = new ArrayList<>();
		}
		return list;
	}


	/**
	 * Pairs from a fixed category listing, used when the query is the sentinel or searches give
	 * too few items.
	 */
	private static ArrayList<String[]> getDefaultItem() {
		ArrayList<String[]> list = new ArrayList<>();
		ArrayList<String> html = getWeb("http://www.amazon.co.jp/s/ref" +
				"=sr_hi_4?rh=n%3A3210981%2Cn%3A128187011%2Cn%3A128189011%2Cn%3" +
				"A2544551051");
		getSearchingAsinAndImage(html, resultMultiItemASIN, 0, null, list);
		Log.d(TAG, "デフォルト商品リストを取得しました。list.size():" + list.size());
		return list;
	}


	private static ArrayList<String[]> getAdListScreiping(final String q) {
		ArrayList<String[]> listASIN = new ArrayList<>();

		if (一般的な商品を表示する.equals(q)) {
			listASIN = getDefaultItem();
		} else {

			// Each of the three words is appended to the keyword for a music-genre search with
			// threshold 1; the second executor searches the bare keyword under the node suffix
			// with threshold 2.
			ArrayList<SearchQuery> musicsF = new ArrayList<SearchQuery>(){{
				add(new SearchQuery(" 朗読", genelMusic));
				add(new SearchQuery(" ラジオ", genelMusic));
				add(new SearchQuery(" ドラマ", genelMusic));

			}};
			ArrayList<SearchQuery> figureF = new ArrayList<>();
			figureF.add(new SearchQuery("", genelBookNode));

			ArrayList<SearchQueryExecuter> execList = new ArrayList<>();
			execList.add(new SearchQueryExecuter(musicsF, 1));
			execList.add(new SearchQueryExecuter(figureF, 2));

			for (SearchQueryExecuter exec : execList) {
				listASIN.addAll(exec.getItemsASIN(q));
				// Returns as soon as five pairs exist, so later executors and the recommendation
				// page are never fetched.
				if (listASIN.size() >= 5) {
					return listASIN;
				}
			}

			listASIN.addAll(getRecomendList(q));
			if (listASIN.size() < 5) {
				// Recursing with the sentinel takes the default branch, so this goes only one
				// level deep; the result can still hold fewer than five pairs.
				listASIN.addAll(getAdListScreiping(一般的な商品を表示する));
			}
		}
		return listASIN;
	}


	public static String asin2URL(String asin) {
		return String.format(asinUrlFormat, asin);
	}

	/**
	 * Replaces the first ._..._.jpg size segment and returns null if the URL has none; for example
	 * x._SL75_.jpg becomes x._CR50,100,256,256_SCLZZZZZZZ_.jpg when is256 is true.
	 */
	private static String resizeImgUrl(String imgUrl, boolean is256) {
		String resizedUrl = null;
		Matcher m = imgSizeParam.matcher(imgUrl);
		if (m.find()) {
			resizedUrl = m.replaceFirst((is256) ? "._CR50,100,256,256_SCLZZZZZZZ_.jpg" : "._SL300_CR40,64,128,128_SCLZZZZZZZ_.jpg");
		}
		return resizedUrl;
	}


	/**
	 * Returns exactly five {ASIN, resized image URL} pairs, or an empty list when fewer were
	 * found; only the first gets the 256 crop, the others the 128 crop.
	 */
	public static ArrayList<String[]> getAdList(String q) {
		ArrayList<String[]> tmpList = getAdListScreiping((q == null || "".equals(q)) ? 一般的な商品を表示する : q);
		ArrayList<String[]> returnList = new ArrayList<>();
		Log.e(TAG, "取得したリストのサイズ: " + tmpList.size());
		if (tmpList.size() >= 5) {
			for (int i = 0; i < 5; i++) {
				returnList.add(new String[]{tmpList.get(i)[0], resizeImgUrl(tmpList.get(i)[1], i == 0)});
			}
			Log.d(TAG, "item確定完了");
		}
		return returnList;
	}
}
