/*
 * Checks the ad footer under the player. Under the Japan locale, the welcome text gets five ads
 * with images, and a tap opens a product page. A result page whose last row lacks an image yields
 * no ads. Under another locale nothing is fetched. StandIn is started before each test, and the
 * default locale is reset afterwards because it is JVM-wide.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import net.quanotix.fadosh.amazon.AmazonUtil;
import net.quanotix.fadosh.amazon.CreateAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ads under the text, from the shopping site's stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
	}

	@After
	public void resetLocale() {
		Locale.setDefault(Locale.US);
	}

	/**
	 * Opens the list, runs its startup tasks, then opens the built-in welcome text in the player
	 * through SettingAppActivityTest.player.
	 */
	private TextPlayerActivity openWelcomeText() throws Exception {
		DoclistAct list = Robolectric.buildActivity(DoclistAct.class).setup().get();
		DoclistActTest.idle();
		return SettingAppActivityTest.player(list, "ようこそ");
	}

	@Test
	public void underTheJapanLocaleFiveAdsShowAndATapOpensTheProductPage() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		TextPlayerActivity player = openWelcomeText();
		View adView = ((PlayerListViewFlat) player.findViewById(R.id.player_list)).mFooter.findViewById(R.id.adView);
		// The footer becomes visible only once the ads have loaded, so the test waits for that
		// before counting caches.
		StandIn.await(() -> adView.getVisibility() == View.VISIBLE);
		assertEquals(5, CreateAd.getCaches(player, player.doc.hash).size());
		int[] ids = { R.id.ads0, R.id.ads1, R.id.ads2, R.id.ads3, R.id.ads4 };
		for (int id : ids) assertNotNull(((ImageView) adView.findViewById(id)).getDrawable());
		adView.findViewById(R.id.ads3).performClick();
		Intent it = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// The link must be a product page whose ten-character code is B0 followed by eight digits.
		assertTrue(it.getDataString(), it.getDataString().matches("http://www\\.amazon\\.co\\.jp/exec/obidos/ASIN/B0\\d{8}/YOUR_ASSOCIATE_TAG/"));
	}

	/** A default item page of five rows whose last row has no image: four ads are too few. */
	@Test
	public void aRowWithoutAnImageIsNoAd() throws Exception {
		StringBuilder page = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			page.append("<div id=\"result_").append(i).append("\" class=\"s\" name=\"B00000000").append(i).append("\">\n");
			if (i < 4) page.append("<img src=\"http://ecx.images-amazon.com/images/I/").append(i).append("._SL160_.jpg\">\n");
		}
		// A loopback server on a free port (port 0) that answers every path with the same page,
		// whatever query getAdList sends.
		HttpServer shop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		shop.createContext("/", ex -> {
			byte[] body = page.toString().getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		shop.start();
		String port = System.getProperty("http.proxyPort");
		// Pointing http.proxyPort at the server routes getAdList's request to it; the old value is
		// put back in finally.
		System.setProperty("http.proxyPort", String.valueOf(shop.getAddress().getPort()));
		try {
			assertEquals(0, AmazonUtil.getAdList("").size());
		} finally {
			System.setProperty("http.proxyPort", port);
			shop.stop(0);
		}
	}

	@Test
	public void underAnotherLocaleNoAdIsFetched() throws Exception {
		TextPlayerActivity player = openWelcomeText();
		// Sleeping and then idling gives any fetch time to finish, so zero caches means no fetch
		// happened, not that one is still running.
		Thread.sleep(500);
		DoclistActTest.idle();
		assertEquals(0, CreateAd.getCaches(player, player.doc.hash).size());
		assertEquals(View.GONE, ((PlayerListViewFlat) player.findViewById(R.id.player_list)).mFooter.findViewById(R.id.adView).getVisibility());
	}
}
