/*
 * Exercises the document list screen with Robolectric. It covers first-run contents and the TTS
 * prompt, sort buttons and their saved state, search, the Aozora toggle, editing and deleting by
 * long press, tapping into the player, cache cleanup on resume and the closing fling. launch
 * stores controller and act in fields that the private helpers use, so each test calls it first.
 * The static helpers (idle, addDoc, addCatalog, hashOf, titles) are shared with the other screen
 * tests. addDoc writes straight to act.db, so tests requery the list (refleshList, a sort press or
 * the search view) before reading titles that must include new rows.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.quanotix.util.FileAccessUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DoclistActTest {
	private ActivityController<DoclistAct> controller;
	private DoclistAct act;

	private DoclistAct launch() {
		controller = Robolectric.buildActivity(DoclistAct.class).setup();
		act = controller.get();
		idle();
		return act;
	}

	/**
	 * Runs the main-looper tasks that fall due within the next 3000 ms of simulated time, so
	 * delayed posts run too.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	/** Stores a plain text under the given file name, with its last reading time. */
	static DocumentsSet addDoc(FadoshActivity act, String name, long lastRead, String... lines) throws Exception {
		File f = new File(act.getCacheDir(), name);
		// The file name becomes the title, because DocumentsSet uses the name when the text yields
		// no title of its own.
		FileAccessUtil.saveString(Arrays.asList(lines), new FileOutputStream(f), false);
		// saveDoc(File) stores the text and returns its row, after which the temporary file can be
		// deleted.
		DocumentsSet doc = act.db.saveDoc(f);
		f.delete();
		// Set after the first save and saved a second time, because a new document is stamped with
		// the current time.
		doc.lastReadTime = lastRead;
		act.db.saveDoc(doc);
		return doc;
	}

	/** Feeds the stand-in's Aozora catalog to the database: three entries with text URLs. */
	static void addCatalog(FadoshActivity act) throws Exception {
		act.db.aozoradataInsert(new BufferedReader(new InputStreamReader(
				new FileInputStream("stubs/standin/aozora/list_person_all_extended_utf8.csv"), "UTF-8")));
	}

	/** The hash of the document with that title, read with a database of its own. */
	static String hashOf(android.content.Context cx, String title) {
		// Uses a DocSetDB of its own, opened and closed here, so it works without an activity's
		// db.
		DocSetDB db = new DocSetDB(cx).open();
		try {
			return db.sortDocSet(title, null, true, true).str("_id");
		} finally {
			db.close();
		}
	}

	private ListView list() {
		return (ListView) act.findViewById(R.id.replace_list_view);
	}

	private List<String> titles() {
		return titles(list());
	}

	/** The titles of every row of the list, in its order. */
	static List<String> titles(ListView list) {
		// Walks the adapter's cursor rather than the child views, so rows that are off screen are
		// counted too.
		CW c = new CW(((FadoshCursorAdapter) list.getAdapter()).getCursor());
		List<String> l = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) l.add(c.str("title"));
		return l;
	}

	private View row(int pos) {
		// getChildAt counts only visible children; for a row off screen it returns null.
		return list().getChildAt(pos - list().getFirstVisiblePosition());
	}

	/** A finger held on the row past the long-press time, then lifted. */
	private void longPress(int pos) {
		// x and y are relative to the list and point at the centre of the row.
		float x = row(pos).getWidth() / 2f, y = row(pos).getTop() + row(pos).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// 1000 ms of simulated time passes the long-press timeout before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The UP event keeps t as its down time, so DOWN and UP form a single gesture.
		list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	private int background(int id) {
		// The resource id the background was made from shows which footer state a sort button is
		// in.
		return shadowOf(act.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstLaunchListsBuiltinTextsAndShowsTtsPrompt() {
		launch();
		// A first run lists exactly the two built-in texts.
		assertEquals(Arrays.asList("ようこそ", "Little Women"), titles());
		CW c = new CW(((FadoshCursorAdapter) list().getAdapter()).getCursor());
		c.moveToPosition(0);
		assertEquals("案内係", c.str("author"));
		c.moveToPosition(1);
		assertEquals("Louisa May Alcott", c.str("author"));
		assertTrue("the settings entry is stored, not listed", act.db.loadDoc("general_data").isReplaced);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// A first run prompts for a TTS engine.
		assertEquals(act.getString(R.string.msg_get_tts), shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void ttsPromptOpensTheMarketAndOnlyOnFirstRun() {
		launch();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://search?q=tts English", it.getData().toString());
		dlg.dismiss();
		// Destroying the activity makes the next launch a second run.
		controller.pause().stop().destroy();

		// The prompt's store link depends on the locale; the locale is JVM-wide, so it is restored
		// in finally.
		Locale.setDefault(Locale.JAPAN);
		try {
			launch();
			// The prompt shows only on the first run, so here it is opened by hand.
			assertFalse("no prompt after the first run", ShadowDialog.getLatestDialog().isShowing());
			act.showDialog(DoclistAct.DIALOG_GET_REQUIRED_TTS_ENGINE);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("market://details?id=jp.kddilabs.n2tts", shadowOf(act).getNextStartedActivity().getData().toString());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void sortButtonsSortAndFlipAndComeBackAfterResume() throws Exception {
		launch();
		// Read times: Cherry 3000, Apple 1000, ようこそ 2000, Little Women 4000.
		addDoc(act, "Cherry", 3000, "Cherry", "by someone");
		addDoc(act, "Apple", 1000, "Apple", "by someone else");
		DocumentsSet w = act.db.loadDoc(titlesHash("ようこそ"));
		w.lastReadTime = 2000;
		act.db.saveDoc(w);
		DocumentsSet lw = act.db.loadDoc(titlesHash("Little Women"));
		lw.lastReadTime = 4000;
		act.db.saveDoc(lw);

		act.findViewById(R.id.btn_sort_history).performClick();
		// The first press sorts newest first (4000, 3000, 2000, 1000), and only the pressed button
		// gets the descending background.
		assertEquals(Arrays.asList("Little Women", "Cherry", "ようこそ", "Apple"), titles());
		assertEquals(R.drawable.list_footer_bg_desc, background(R.id.btn_sort_history));
		assertEquals(R.drawable.list_footer, background(R.id.btn_sort_author));

		act.findViewById(R.id.btn_sort_history).performClick();
		// A second press on the same button flips the order to ascending.
		assertEquals(Arrays.asList("Apple", "ようこそ", "Cherry", "Little Women"), titles());
		assertEquals(R.drawable.list_footer_bg_asc, background(R.id.btn_sort_history));

		act.findViewById(R.id.btn_sort_author).performClick();
		assertEquals(Arrays.asList("ようこそ", "Little Women", "Apple", "Cherry"), titles());

		// Switching back to history and pressing twice leaves it ascending, as the checks after
		// resume confirm.
		act.findViewById(R.id.btn_sort_history).performClick();
		act.findViewById(R.id.btn_sort_history).performClick();
		act.mSearchMenuItem.expandActionView();
		act.searchView.setQuery("e", false);
		// Pause and resume must restore the sort button, its direction and the search word.
		controller.pause().resume();
		idle();
		assertEquals(R.id.btn_sort_history, act.mLastSortBtn.getId());
		assertTrue(act.mLastSortBtn.asc);
		assertEquals("e", act.mSearchWord);
		// ようこそ drops out because neither its title nor its author 案内係 contains an e; the rest sort
		// by 1000, 3000, 4000.
		assertEquals(Arrays.asList("Apple", "Cherry", "Little Women"), titles());
	}

	private String titlesHash(String title) {
		// Takes the first row of sortDocSet filtered by this title; its _id is the hash that
		// loadDoc expects.
		CW c = act.db.sortDocSet(title, null, true, false);
		return c.str("_id");
	}

	@Test
	public void scrollPositionComesBackAfterResume() throws Exception {
		launch();
		// Twelve documents added to the two built-ins make 14 rows, with read times 0 to 11.
		for (int i = 0; i < 12; i++) addDoc(act, "Doc" + i, i, "Doc " + i);
		// Expanding and then collapsing search requeries the list, so the added rows appear.
		act.mSearchMenuItem.expandActionView();
		act.mSearchMenuItem.collapseActionView();
		list().setSelection(6);
		idle();
		assertEquals(6, list().getFirstVisiblePosition());
		// Pause and resume must keep row 6 at the top.
		controller.pause().resume();
		idle();
		assertEquals(6, list().getFirstVisiblePosition());
	}

	@Test
	public void searchFiltersByTitleOrAuthorAndCollapseShowsAll() throws Exception {
		launch();
		addDoc(act, "Cherry", 3000, "Cherry", "by someone");
		act.mSearchMenuItem.expandActionView();
		act.searchView.setQuery("Little", false);
		assertEquals(Arrays.asList("Little Women"), titles());
		// 案内 matches ようこそ through its author.
		act.searchView.setQuery("案内", false);
		assertEquals(Arrays.asList("ようこそ"), titles());
		// An empty query lists all three documents.
		act.searchView.setQuery("", false);
		assertEquals(3, titles().size());
		act.searchView.setQuery("Cher", false);
		// Collapsing the search drops the typed filter and lists everything again.
		act.mSearchMenuItem.collapseActionView();
		assertEquals(3, titles().size());
	}

	@Test
	public void aozoraToggleShowsAndHidesCatalogEntries() throws Exception {
		launch();
		addCatalog(act);
		// The toggle adds the three catalog entries to the two built-ins; a second press hides
		// them again.
		act.findViewById(R.id.btn_aozora_show).performClick();
		List<String> t = titles();
		assertEquals(5, t.size());
		assertTrue(t.contains("星の駅  "));
		assertTrue(t.contains("雨の手紙 秋の巻 (旧字旧仮名)"));
		act.findViewById(R.id.btn_aozora_show).performClick();
		assertEquals(Arrays.asList("ようこそ", "Little Women"), titles());
	}

	@Test
	public void longPressEditsTitleAndAuthor() throws Exception {
		launch();
		addDoc(act, "Cherry", 3000, "Cherry", "by someone");
		// Row 1 is Little Women.
		longPress(1);
		// A long press opens the edit dialog and starts no activity.
		assertNull(shadowOf(act).getNextStartedActivity());
		EditDialog dlg = (EditDialog) ShadowDialog.getLatestDialog();
		assertEquals("Little Women", dlg.first.getText().toString());
		dlg.first.setText("Little Women, Part One");
		dlg.second.setText("L. M. Alcott");
		dlg.fixBtn.performClick();
		idle();
		// Fixing the edit updates the database and shows the new title where the old one was.
		assertEquals(Arrays.asList("ようこそ", "Little Women, Part One", "Cherry"), titles());
		assertEquals("L. M. Alcott", act.db.loadDoc(dlg.doc.hash).author);
	}

	/**
	 * The h160dp qualifier gives a screen only a few rows tall.
	 */
	@Test
	@Config(qualifiers = "h160dp")
	public void anEditOnAScreenTooShortForTheEditedRowLeavesTheListShown() throws Exception {
		launch();
		for (int i = 0; i < 30; i++) addDoc(act, "Doc" + i, i, "Doc " + i);
		act.refleshList();
		idle();
		longPress(0);
		EditDialog dlg = (EditDialog) ShadowDialog.getLatestDialog();
		dlg.first.setText("Doc15x");
		dlg.second.setText("");
		dlg.fixBtn.performClick();
		idle();
		assertEquals(View.VISIBLE, list().getVisibility());
		// The renamed row sits at index 9 of 32, off the short screen, yet the list must stay
		// visible.
		assertEquals(9, titles().indexOf("Doc15x"));
	}

	@Test
	public void deleteRemovesTheTouchedDocumentWithItsTextAndPairs() throws Exception {
		launch();
		DocumentsSet apple = addDoc(act, "Apple", 3000, "Apple", "by someone else");
		addDoc(act, "Cherry", 3000, "Cherry", "by someone");
		// Ruby pairs stored under Apple's hash must be deleted along with it.
		act.db.insertRubyPares(apple.hash, "Apple", "apple");
		act.refleshList();
		idle();
		assertEquals(Arrays.asList("ようこそ", "Little Women", "Apple", "Cherry"), titles());
		// Row 2 is Apple, going by the order just asserted.
		longPress(2);
		EditDialog dlg = (EditDialog) ShadowDialog.getLatestDialog();
		idle();
		dlg.delBtn.performClick();
		idle();
		assertEquals(Arrays.asList("ようこそ", "Little Women", "Cherry"), titles());
		// The text file in the files dir is named by the document's hash.
		assertFalse(act.getFileStreamPath(apple.hash).exists());
		assertTrue(act.db.loadRuby(apple.hash).isEmpty());
	}

	@Test
	public void deletingACatalogEntryKeepsItsRowAndDropsItsText() throws Exception {
		launch();
		addCatalog(act);
		// Stores text for the first entry, so that entry counts as fetched.
		FileAccessUtil.saveString(act, Arrays.asList("星の駅"), "az000001");
		act.findViewById(R.id.btn_aozora_show).performClick();
		idle();
		int pos = titles().indexOf("星の駅  ");
		longPress(pos);
		((EditDialog) ShadowDialog.getLatestDialog()).delBtn.performClick();
		idle();
		// Catalog rows stay in the list; only their text is removed, and the row goes back to the
		// disabled colour.
		assertEquals(5, titles().size());
		assertFalse(act.getFileStreamPath("az000001").exists());
		assertEquals(act.getResources().getColor(R.color.main_text_disable),
				((TextView) row(pos).findViewById(R.id.document_title_body)).getCurrentTextColor());
	}

	@Test
	public void tapOpensTheTouchedDocumentInThePlayer() throws Exception {
		launch();
		DocumentsSet cherry = addDoc(act, "Cherry", 3000, "Cherry", "by someone");
		addDoc(act, "Apple", 3000, "Apple", "by someone else");
		act.refleshList();
		idle();
		int pos = titles().indexOf("Cherry");
		// The id passed is 0, so the activity must find the document by position or row, not by
		// id.
		list().performItemClick(row(pos), pos, 0);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(TextPlayerActivity.class.getName(), it.getComponent().getClassName());
		// The player is started with this action and the hash extra.
		assertEquals("net.quanotix.document", it.getAction());
		assertEquals(cherry.hash, it.getStringExtra("hash"));
	}

	@Test
	public void resumeRemovesCacheFilesOlderThanSevenDays() throws Exception {
		launch();
		File old = new File(act.getCacheDir(), "old");
		File fresh = new File(act.getCacheDir(), "fresh");
		old.createNewFile();
		fresh.createNewFile();
		// Eight days back is 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, past the seven-day limit.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		// The cleanup runs on resume.
		controller.pause().resume();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void rightwardFlingAcrossTheMiddleFinishes() {
		launch();
		int h = act.getResources().getDisplayMetrics().heightPixels;
		// A fling at 20% of the screen height leaves the screen open; one across the middle (50%)
		// finishes it.
		fling(h * 0.2f);
		assertFalse(act.isFinishing());
		fling(h * 0.5f);
		assertTrue(act.isFinishing());
	}

	private void fling(float y) {
		long t = SystemClock.uptimeMillis();
		act.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Five moves of 40 px, 10 ms apart, carry x from 10 to 210: 200 px to the right in 60 ms,
		// at a constant y.
		for (int i = 1; i <= 5; i++) act.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 40, y, 0));
		act.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 210, y, 0));
	}
}
