/*
 * Drives the catalog flow end to end: the download started from the settings screen, the entries
 * shown by the Aozora toggle, fetching an entry's text on tap and opening it in the player, and a
 * fetch that fails. Each test first runs downloadCatalog, which sets list and controller for the
 * helpers below.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Aozora Bunko catalog and entries, fetched from the stand-in of stubs/ through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class AozoraTest {
	private ActivityController<DoclistAct> controller;
	private DoclistAct list;

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
	}

	/** Starts the app, downloads the catalog from the app-wide settings, and comes back to the list. */
	private void downloadCatalog() throws Exception {
		controller = Robolectric.buildActivity(DoclistAct.class).setup();
		list = controller.get();
		DoclistActTest.idle();
		// Closes the dialog that the first launch shows, so that later getLatestDialog calls
		// return the download's dialog.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(list).clickMenuItem(R.id.menu_setting);
		Intent it = shadowOf(list).getNextStartedActivity();
		// The list is paused as it would be behind the settings screen, then resumed afterwards so
		// it reloads with the catalog.
		controller.pause();
		SettingAppActivity settings = Robolectric.buildActivity(SettingAppActivity.class, it).setup().get();
		Preference download = settings.findPreference("aozora_download");
		download.getOnPreferenceClickListener().onPreferenceClick(download);
		// The download's dialog closing marks the end of the download.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		settings.finish();
		controller.resume();
		DoclistActTest.idle();
	}

	private void downloadCatalogAndShowIt() throws Exception {
		downloadCatalog();
		list.findViewById(R.id.btn_aozora_show).performClick();
		DoclistActTest.idle();
	}

	private ListView listView() {
		return (ListView) list.findViewById(R.id.replace_list_view);
	}

	private List<String> titles() {
		return DoclistActTest.titles(listView());
	}

	private void tap(String title) {
		int pos = titles().indexOf(title);
		// pos serves as both child index and id, so the entry must be on screen.
		listView().performItemClick(listView().getChildAt(pos), pos, pos);
	}

	@Test
	public void catalogDownloadListsItsEntriesUnderTheAozoraToggle() throws Exception {
		downloadCatalog();
		// Before the toggle only the two built-in texts show; catalog entries stay hidden.
		assertEquals(2, titles().size());
		list.findViewById(R.id.btn_aozora_show).performClick();
		DoclistActTest.idle();
		List<String> t = titles();
		// Two built-in texts plus three catalog entries. Titles are compared exactly, trailing
		// spaces included.
		assertEquals(5, t.size());
		assertTrue(t.toString(), t.contains("星の駅  ") && t.contains("雨の手紙 秋の巻 (旧字旧仮名)") && t.contains("消えた港  "));
		TextView entry = (TextView) listView().getChildAt(t.indexOf("星の駅  ")).findViewById(R.id.document_title_body);
		// An entry whose text has not been stored yet is drawn in the disabled colour.
		assertEquals(list.getResources().getColor(R.color.main_text_disable), entry.getCurrentTextColor());
	}

	@Test
	public void aDownloadOverAnEntryAlreadyStoredAddsTheOthers() throws Exception {
		BufferedReader catalog = new BufferedReader(new InputStreamReader(
				new FileInputStream("stubs/standin/aozora/list_person_all_extended_utf8.csv"), "UTF-8"));
		DocSetDB db = new DocSetDB(RuntimeEnvironment.getApplication()).open();
		// Stores only the first two catalog lines; the full download afterwards must add the rest
		// without duplicating them, giving 5 rows.
		db.aozoradataInsert(new BufferedReader(new StringReader(catalog.readLine() + "\n" + catalog.readLine())));
		db.close();
		downloadCatalogAndShowIt();
		assertEquals(5, titles().size());
	}

	@Test
	public void tappingAnEntryFetchesItsTextAndThePlayerShowsIt() throws Exception {
		downloadCatalogAndShowIt();
		tap("星の駅  ");
		// The text is fetched in the background, so the test waits for the started activity.
		StandIn.await(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent it = shadowOf(list).getNextStartedActivity();
		// The same hash names both the intent extra and the stored text file.
		assertEquals("az000001", it.getStringExtra("hash"));
		assertTrue(list.getFileStreamPath("az000001").exists());

		TextPlayerActivity player = Robolectric.buildActivity(TextPlayerActivity.class, it).setup().get();
		StandIn.await(() -> player.findViewById(R.id.player_list).isShown());
		List<String> lines = TextPlayerActivityTest.lines(player);
		assertTrue(lines.toString(), lines.contains("　夜汽車は小さな駅にとまりました。"));
		assertTrue(lines.toString(), lines.contains("「ここが星の駅ですか。」"));
		// The player takes its title from the catalog entry.
		assertEquals("星の駅  ", player.getTitle().toString());
	}

	@Test
	public void aFetchThatFailsOpensNothing() throws Exception {
		downloadCatalogAndShowIt();
		tap("消えた港  ");
		// The dialog closing marks the end of the failed fetch. Nothing is opened or stored, and
		// the list keeps all 5 rows.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.getFileStreamPath("az000003").exists());
		assertEquals(5, titles().size());
	}
}
