/*
 * Drives the replacement-pair screen (Replacelist) under Robolectric along the path a user takes
 * to reach it. The document list starts and its opening dialog is dismissed. Then a book's
 * settings or the app-wide settings open, and the "replace_editor" preference's started intent
 * builds the screen. Helpers read rows back from the list adapter's cursor, open the add dialog
 * from the menu, and fill and confirm an EditDialog. They idle the main looper after each step so
 * stores and list refreshes finish before asserting. The last test uses the StandInServer to check
 * which edits go out as JSON reports.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReplacelistTest {
	/**
	 * Set before each test, but StandIn.start hands back one static server once it exists, so its
	 * received lists can hold messages from before a test; the report test therefore takes a count
	 * first and looks only past it.
	 */
	private StandInServer server;
	/**
	 * The document list built by the last open; the report test later uses its menu to reach the
	 * app-wide settings.
	 */
	private DoclistAct list;
	/**
	 * The screen built by the last open; rows, tap, addDialog and listView all act on it, so open
	 * must run before them.
	 */
	private Replacelist pairs;

	@Before
	public void startStandIn() throws Exception {
		server = StandIn.start();
	}

	/** The replacement list as the app opens it: from a book's settings, or from the app-wide ones. */
	private Replacelist open(String title) throws Exception {
		list = Robolectric.buildActivity(DoclistAct.class).setup().get();
		DoclistActTest.idle();
		// The list shows a dialog when it starts; it is dismissed before the list's menu or a
		// player is used.
		ShadowDialog.getLatestDialog().dismiss();
		SettingAppActivity settings;
		// A null title takes the app-wide path through the list's settings menu; any other title
		// opens that book's player and then its settings, through SettingAppActivityTest's
		// helpers.
		if (title == null) {
			shadowOf(list).clickMenuItem(R.id.menu_setting);
			settings = Robolectric.buildActivity(SettingAppActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		} else {
			settings = SettingAppActivityTest.bookSettings(SettingAppActivityTest.player(list, title));
		}
		Preference editor = settings.findPreference("replace_editor");
		// The click listener is called directly instead of clicking a view; the intent it starts
		// carries the book's hash and title, as SettingAppActivityTest checks, and builds the
		// Replacelist.
		editor.getOnPreferenceClickListener().onPreferenceClick(editor);
		Intent it = shadowOf(settings).getNextStartedActivity();
		pairs = Robolectric.buildActivity(Replacelist.class, it).setup().get();
		// Idles so the list's cursor is loaded before callers read rows.
		DoclistActTest.idle();
		return pairs;
	}

	private ListView listView() {
		return (ListView) pairs.findViewById(R.id.replace_list_view);
	}

	private List<String> rows() {
		// Walks the adapter's current cursor from first to last and renders each row as
		// "pattern=reading", e.g. "Jo=Josephine"; the order is the screen's current sort, so
		// assertions on this list check order as well as content.
		CW c = new CW(((FadoshCursorAdapter) listView().getAdapter()).getCursor());
		List<String> l = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) l.add(c.str("ruby_pattern") + "=" + c.str("ruby"));
		return l;
	}

	/** A finger's tap on a row: the window goes into touch mode first, as on a device. */
	private void tap(int pos) {
		ReflectionHelpers.callInstanceMethod(pairs.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// getChildAt(pos) is a laid-out child, so pos must be a row already on screen; the
		// position also serves as the item id.
		listView().performItemClick(listView().getChildAt(pos), pos, pos);
	}

	private EditDialog addDialog() {
		shadowOf(pairs).clickMenuItem(R.id.menu_add_ruby);
		// The add menu item opens an EditDialog, which is then the newest dialog.
		return (EditDialog) ShadowDialog.getLatestDialog();
	}

	private void fix(EditDialog dlg, String pattern, String reading) {
		dlg.first.setText(pattern);
		dlg.second.setText(reading);
		// The first field takes the pattern and the second the reading; the confirm click stores
		// the pair and the idle lets the list refresh before rows are read.
		dlg.fixBtn.performClick();
		DoclistActTest.idle();
	}

	private String shownMessage() {
		// Valid only right after a step that showed an AlertDialog, such as a refusal message; any
		// other newest dialog fails the cast.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void addStoresPairsAndRefusesEmptyDuplicateAndBadPatterns() throws Exception {
		open("Little Women");
		// In a book's list the container of the all-toggle is shown; the app-wide list hides it,
		// as a later test checks.
		assertEquals(View.VISIBLE, ((View) pairs.findViewById(R.id.btn_all_show).getParent()).getVisibility());
		EditDialog dlg = addDialog();
		// While the pattern is empty, the confirm button is disabled and carries the empty-pattern
		// label; typing a pattern enables it and restores the confirm label.
		assertFalse(dlg.fixBtn.isEnabled());
		assertEquals(pairs.getString(R.string.label_pattern_empty), dlg.fixBtn.getText().toString());
		dlg.first.setText("Jo");
		assertTrue(dlg.fixBtn.isEnabled());
		assertEquals(pairs.getString(R.string.label_fix), dlg.fixBtn.getText().toString());
		fix(dlg, "Jo", "Josephine");
		fix(addDialog(), "Meg", "Margaret");
		assertEquals(Arrays.asList("Jo=Josephine", "Meg=Margaret"), rows());

		// A second "Jo" is refused with the overlap message. "Beth(" has an unclosed parenthesis,
		// so it is not a valid regular expression and gets the error message. Neither is stored.
		fix(addDialog(), "Jo", "Joe");
		assertEquals(pairs.getString(R.string.msg_pattern_is_overlaps), shownMessage());
		fix(addDialog(), "Beth(", "Elizabeth");
		assertEquals(pairs.getString(R.string.msg_pattern_is_error), shownMessage());
		assertEquals(Arrays.asList("Jo=Josephine", "Meg=Margaret"), rows());

		dlg = addDialog();
		// With the check box set, the pair is stored app-wide under "general_data" rather than for
		// the book, so the book's rows stay unchanged.
		dlg.chx.setChecked(true);
		fix(dlg, "Amy", "Amelia");
		assertEquals(Arrays.asList("Jo=Josephine", "Meg=Margaret"), rows());
		// Finds "Amelia" among the app-wide map's readings; get throws if it is missing.
		assertEquals("Amelia", pairs.db.loadRuby("general_data").values().stream().filter("Amelia"::equals).findFirst().get());
	}

	@Test
	public void tapEditsAPairAndItsDeleteButtonRemovesIt() throws Exception {
		open("Little Women");
		fix(addDialog(), "Jo", "Josephine");
		fix(addDialog(), "Meg", "Margaret");
		fix(addDialog(), "Laurie", "Theodore");
		// Rows sort by pattern, so after adding Jo, Meg and Laurie the order is Jo, Laurie, Meg
		// and row 1 is Laurie.
		tap(1);
		EditDialog dlg = (EditDialog) ShadowDialog.getLatestDialog();
		assertEquals("Laurie", dlg.first.getText().toString());
		fix(dlg, "Laurie", "Teddy");
		// Editing keeps the pattern and replaces only the reading, leaving the row count at three.
		assertEquals(Arrays.asList("Jo=Josephine", "Laurie=Teddy", "Meg=Margaret"), rows());

		// Idles again so the refreshed children line up with the new rows before the next tap; row
		// 2 is now Meg.
		DoclistActTest.idle();
		tap(2);
		dlg = (EditDialog) ShadowDialog.getLatestDialog();
		assertEquals("Meg", dlg.first.getText().toString());
		// The dialog's delete button removes the pair it was opened for.
		dlg.delBtn.performClick();
		DoclistActTest.idle();
		assertEquals(Arrays.asList("Jo=Josephine", "Laurie=Teddy"), rows());
	}

	@Test
	public void allToggleAddsTheAppWidePairsWhichTheAppWideListHasNoToggleFor() throws Exception {
		open("Little Women");
		fix(addDialog(), "Jo", "Josephine");
		// The first click merges the app-wide pairs into the book's rows, still sorted by pattern:
		// three app-wide pairs the database holds from the start, with Jo among them. The second
		// click takes them out again.
		pairs.findViewById(R.id.btn_all_show).performClick();
		assertEquals(Arrays.asList("Dr\\.=Doctor", "Jo=Josephine", "Mr\\.=Mister", "＆=アンド"), rows());
		pairs.findViewById(R.id.btn_all_show).performClick();
		assertEquals(Arrays.asList("Jo=Josephine"), rows());

		// In the app-wide list, the toggle's container is gone, the rows are only the app-wide
		// pairs, and the add dialog hides its app-wide check box.
		open(null);
		assertEquals(View.GONE, ((View) pairs.findViewById(R.id.btn_all_show).getParent()).getVisibility());
		assertEquals(Arrays.asList("Dr\\.=Doctor", "Mr\\.=Mister", "＆=アンド"), rows());
		assertEquals(View.GONE, addDialog().chx.getVisibility());
	}

	@Test
	public void sortsByPatternOrReadingAndSearchesBoth() throws Exception {
		open("Little Women");
		fix(addDialog(), "Jo", "Zed");
		fix(addDialog(), "Meg", "Alpha");
		fix(addDialog(), "Amy", "Mid");
		// The default order is ascending by pattern: Amy, Jo, Meg.
		assertEquals(Arrays.asList("Amy=Mid", "Jo=Zed", "Meg=Alpha"), rows());
		pairs.findViewById(R.id.btn_sort_pattern).performClick();
		// The pattern button then flips to descending: Meg, Jo, Amy.
		assertEquals(Arrays.asList("Meg=Alpha", "Jo=Zed", "Amy=Mid"), rows());
		pairs.findViewById(R.id.btn_sort_ruby).performClick();
		// The reading button sorts ascending by reading: Alpha, Mid, Zed.
		assertEquals(Arrays.asList("Meg=Alpha", "Amy=Mid", "Jo=Zed"), rows());
		pairs.mSearchMenuItem.expandActionView();
		// The query is set without submitting and filters at once. "m" keeps Meg=Alpha through the
		// capital M, so case is ignored, and keeps Amy=Mid; Jo=Zed has no m in either field and
		// drops out. The kept rows stay in reading order.
		pairs.searchView.setQuery("m", false);
		assertEquals(Arrays.asList("Meg=Alpha", "Amy=Mid"), rows());
	}

	private List<String> receivedSince(String product, int before) throws Exception {
		// The half-second real sleep plus an idle lets reports sent in the background reach the
		// server; the result is only the messages after index before, and subList throws if before
		// exceeds the count.
		Thread.sleep(500);
		DoclistActTest.idle();
		List<String> l = server.received(product);
		return l.subList(before, l.size());
	}

	@Test
	public void addEditAndDeleteOfABooksPairAreReportedButNotAppWideOnesOrWhenOff() throws Exception {
		open("Little Women");
		// A book's reports are filed on the server under its hash.
		String hash = pairs.hash;
		int before = server.received(hash).size();
		fix(addDialog(), "Jo", "Josephine");
		// Edits row 0 from Josephine to Joseph and then deletes it. The expected messages show an
		// edit goes out as a del of the old pair and an add of the new one, giving four messages
		// in all.
		tap(0);
		fix((EditDialog) ShadowDialog.getLatestDialog(), "Jo", "Joseph");
		DoclistActTest.idle();
		tap(0);
		((EditDialog) ShadowDialog.getLatestDialog()).delBtn.performClick();
		// Arrival order is not fixed, so the new messages are sorted before comparing; as strings,
		// add comes before del and Joseph before Josephine.
		StandIn.await(() -> server.received(hash).size() >= before + 4);
		List<String> got = new ArrayList<String>(receivedSince(hash, before));
		got.sort(null);
		assertEquals(Arrays.asList("{\"cmd\":\"add\",\"oyamoji\":\"Jo\",\"ruby\":\"Joseph\"}",
				"{\"cmd\":\"add\",\"oyamoji\":\"Jo\",\"ruby\":\"Josephine\"}",
				"{\"cmd\":\"del\",\"oyamoji\":\"Jo\",\"ruby\":\"Joseph\"}",
				"{\"cmd\":\"del\",\"oyamoji\":\"Jo\",\"ruby\":\"Josephine\"}"), got);

		// App-wide pairs send nothing under "general_data", whether they come from a book's dialog
		// with the check box set or from the app-wide list.
		int appWide = server.received("general_data").size();
		EditDialog dlg = addDialog();
		dlg.chx.setChecked(true);
		fix(dlg, "Amy", "Amelia");
		open(null);
		fix(addDialog(), "Beth", "Elizabeth");
		assertEquals(0, receivedSince("general_data", appWide).size());

		// Reports were sent above, so "ruby_post_ok" starts checked; one click turns it off, and a
		// new book pair then sends nothing.
		shadowOf(list).clickMenuItem(R.id.menu_setting);
		SettingAppActivity settings = Robolectric.buildActivity(SettingAppActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((android.preference.CheckBoxPreference) settings.findPreference("ruby_post_ok")).performClick(settings.getPreferenceScreen());
		open("Little Women");
		int off = server.received(hash).size();
		fix(addDialog(), "Meg", "Margaret");
		assertEquals(0, receivedSince(hash, off).size());
	}
}
