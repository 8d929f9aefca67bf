package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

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
		StandIn.await(() -> adView.getVisibility() == View.VISIBLE);
		assertEquals(5, CreateAd.getCaches(player, player.doc.hash).size());
		int[] ids = { R.id.ads0, R.id.ads1, R.id.ads2, R.id.ads3, R.id.ads4 };
		for (int id : ids) assertNotNull(((ImageView) adView.findViewById(id)).getDrawable());
		adView.findViewById(R.id.ads3).performClick();
		Intent it = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertTrue(it.getDataString(), it.getDataString().matches("http://www\\.amazon\\.co\\.jp/exec/obidos/ASIN/B0\\d{8}/YOUR_ASSOCIATE_TAG/"));
	}

	@Test
	public void underAnotherLocaleNoAdIsFetched() throws Exception {
		TextPlayerActivity player = openWelcomeText();
		Thread.sleep(500);
		DoclistActTest.idle();
		assertEquals(0, CreateAd.getCaches(player, player.doc.hash).size());
		assertEquals(View.GONE, ((PlayerListViewFlat) player.findViewById(R.id.player_list)).mFooter.findViewById(R.id.adView).getVisibility());
	}
}
