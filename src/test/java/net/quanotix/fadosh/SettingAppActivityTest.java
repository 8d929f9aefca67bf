/*
 * Tests the settings screen in its two forms: app-wide, reached from the document list's menu, and
 * per book, reached from a player's menu. start builds the list and dismisses its opening dialog.
 * appSettings pauses the list before building settings from the intent the list started, so a
 * later resume can show the list reloading. player and bookSettings are static so ReplacelistTest
 * reuses them. The import test lays out files in the app's folder on external storage and checks
 * what the search preference imports and reports as failed.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.quanotix.util.FileAccessUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingAppActivityTest {
	/**
	 * Kept so the list can be paused when settings open and resumed after an import to reload its
	 * books.
	 */
	private ActivityController<DoclistAct> listController;
	private DoclistAct list;

	private DoclistAct start() {
		listController = Robolectric.buildActivity(DoclistAct.class).setup();
		list = listController.get();
		DoclistActTest.idle();
		ShadowDialog.getLatestDialog().dismiss();
		return list;
	}

	/** The settings for the whole app, from the list's menu. */
	private SettingAppActivity appSettings() {
		shadowOf(list).clickMenuItem(R.id.menu_setting);
		Intent it = shadowOf(list).getNextStartedActivity();
		// The list is paused as it would be behind the settings screen; the import test resumes it
		// afterwards.
		listController.pause();
		return Robolectric.buildActivity(SettingAppActivity.class, it).setup().get();
	}

	/** The settings of one book, from the player's menu. */
	static SettingAppActivity bookSettings(TextPlayerActivity player) {
		shadowOf(player).clickMenuItem(R.id.menu_setting);
		return Robolectric.buildActivity(SettingAppActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
	}

	static TextPlayerActivity player(FadoshActivity list, String title) throws Exception {
		// Finds the book's hash by title, then opens the player with the same action and "hash"
		// extra the app uses. It waits, for at most 20 s, until the document is loaded and the
		// player's list is shown, since loading finishes after setup returns.
		String hash = DoclistActTest.hashOf(list, title);
		TextPlayerActivity p = Robolectric.buildActivity(TextPlayerActivity.class,
				new Intent("net.quanotix.document").putExtra("hash", hash)).setup().get();
		StandIn.await(() -> p.doc != null && p.findViewById(R.id.player_list).isShown());
		return p;
	}

	@Test
	public void appWideScreenEnablesImportCatalogAndReportsAndABookScreenDoesNot() throws Exception {
		start();
		SettingAppActivity app = appSettings();
		assertEquals(list.getString(R.string.pref_app), app.getSupportActionBar().getTitle().toString());
		// The import, download and report preferences are enabled app-wide but disabled on a
		// book's screen. The app-wide title is the pref_app string, while a book's title is the
		// book's own.
		for (String key : new String[] { "search", "aozora_download", "ruby_post_ok" }) assertTrue(key, app.findPreference(key).isEnabled());
		// The replace flag is checked app-wide, while a book's starts unchecked, as the next test
		// shows.
		assertTrue(((CheckBoxPreference) app.findPreference("read_replace_check")).isChecked());

		SettingAppActivity book = bookSettings(player(list, "Little Women"));
		assertEquals("Little Women", book.getSupportActionBar().getTitle().toString());
		for (String key : new String[] { "search", "aozora_download", "ruby_post_ok" }) assertFalse(key, book.findPreference(key).isEnabled());
	}

	@Test
	public void replaceCheckShowsAndStoresTheBooksFlag() throws Exception {
		start();
		TextPlayerActivity player = player(list, "Little Women");
		SettingAppActivity book = bookSettings(player);
		CheckBoxPreference check = (CheckBoxPreference) book.findPreference("read_replace_check");
		assertFalse(check.isChecked());
		// One click sets the book's flag and saves it on the book's record as isReplaced.
		check.performClick(book.getPreferenceScreen());
		assertTrue(check.isChecked());
		assertTrue(list.db.loadDoc(player.doc.hash).isReplaced);
	}

	@Test
	public void replaceEditorOpensTheReplacementListOfThatBook() throws Exception {
		start();
		TextPlayerActivity player = player(list, "Little Women");
		SettingAppActivity book = bookSettings(player);
		Preference editor = book.findPreference("replace_editor");
		editor.getOnPreferenceClickListener().onPreferenceClick(editor);
		Intent it = shadowOf(book).getNextStartedActivity();
		// The intent targets Replacelist and carries the book's hash and title as extras.
		assertEquals(Replacelist.class.getName(), it.getComponent().getClassName());
		assertEquals(player.doc.hash, it.getStringExtra("hash"));
		assertEquals("Little Women", it.getStringExtra("title"));
	}

	private static void write(File f, String... lines) throws Exception {
		FileAccessUtil.saveString(Arrays.asList(lines), new FileOutputStream(f), false);
	}

	@Test
	public void importWalksBookFoldersForTextsAndZipsAndListsWhatFailed() throws Exception {
		start();
		// The list makes a "fadosh" folder on external storage on first run. It gets two texts, an
		// empty text, a zip holding two texts and a PNG, and a file named .zip that is not a zip.
		// A text under Music lies outside this folder.
		File fadosh = new File(Environment.getExternalStorageDirectory(), "fadosh");
		assertTrue("made on the first run", fadosh.isDirectory());
		write(new File(fadosh, "one.txt"), "The first text.");
		write(new File(fadosh, "two.txt"), "The second text.");
		new File(fadosh, "empty.txt").createNewFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(fadosh, "pack.zip")))) {
			for (String name : new String[] { "three.txt", "four.txt", "cover.png" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(("Text of " + name).getBytes("UTF-8"));
				zos.closeEntry();
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(fadosh, "broken.zip"))) {
			out.write("not a zip".getBytes("UTF-8"));
		}
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdir();
		write(new File(music, "lyrics.txt"), "Not a book folder.");

		SettingAppActivity app = appSettings();
		Preference search = app.findPreference("search");
		search.getOnPreferenceClickListener().onPreferenceClick(search);
		// Waits for the result dialog, a MyAlertDialog, to show. Its message names broken.zip as
		// failed but not pack.zip, and the zip work folder is empty or absent afterwards.
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(msg, msg.contains("broken.zip"));
		assertFalse(msg, msg.contains("pack.zip"));
		assertFalse(FileAccessUtil.getZipWorkDir(app).exists() && FileAccessUtil.getZipWorkDir(app).list().length > 0);
		ShadowDialog.getLatestDialog().dismiss();
		DoclistActTest.idle();
		// Dismissing the result message finishes the settings screen.
		assertTrue("closing the message closes the screen", app.isFinishing());

		listController.resume();
		DoclistActTest.idle();
		CW c = list.db.sortDocSet("", new String[] { "title" }, true, false);
		StringBuilder titles = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) titles.append(c.str("title")).append(',');
		// Titles are file names without ".txt", sorted with capitals first. The four new texts sit
		// between the two books already there, while the empty text, the PNG, the broken zip and
		// the Music text add nothing.
		assertEquals("Little Women,four,one,three,two,ようこそ,", titles.toString());
		assertEquals(6, ((MyListView) list.findViewById(R.id.replace_list_view)).getAdapter().getCount());

		// A second import finds the same files and adds nothing, so a fresh DocSetDB still counts
		// 6 documents.
		app = appSettings();
		search = app.findPreference("search");
		search.getOnPreferenceClickListener().onPreferenceClick(search);
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(6, new DocSetDB(list).open().sortDocSet("", null, true, false).getCount());
	}
}
