/*
 * Exercises the reading screen: how documents become display lines, what state leaving saves, and
 * how reading aloud through SpeekPlayerService responds to taps, media keys, calls, noisy audio
 * and focus loss. Books are the sample ones found by title or ones added with
 * DoclistActTest.addDoc. open builds the player from an intent and waits until its list is
 * visible. bindableService creates the service and registers its binder for bindService, and
 * destroyService destroys it and joins its reading thread. Speech is checked through
 * ShadowTextToSpeech: the texts handed to the last engine and the parameters it got.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quanotix.fadosh.service.SpeekPlayerService;
import net.quanotix.fadosh.service.SpeekPlayerService.Status;
import net.quanotix.util.FileAccessUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextPlayerActivityTest {
	/**
	 * Kept so leave can run pause, stop and destroy on the same player, which is when its settings
	 * and position are saved.
	 */
	private ActivityController<TextPlayerActivity> controller;
	private TextPlayerActivity player;
	private DoclistAct list;
	private ServiceController<SpeekPlayerService> service;

	/** The list as the app starts it. */
	private DoclistAct start() {
		list = Robolectric.buildActivity(DoclistAct.class).setup().get();
		DoclistActTest.idle();
		return list;
	}

	private String hashOf(String title) {
		// The title is passed as the filter, and the "_id" read from the cursor it returns is the
		// book's hash.
		return list.db.sortDocSet(title, null, true, false).str("_id");
	}

	private TextPlayerActivity open(String hash) throws Exception {
		return open(new Intent("net.quanotix.document").putExtra("hash", hash));
	}

	private TextPlayerActivity open(Intent it) throws Exception {
		controller = Robolectric.buildActivity(TextPlayerActivity.class, it).setup();
		player = controller.get();
		// The list turns visible once the document is loaded and split into lines.
		StandIn.await(() -> listView().getVisibility() == View.VISIBLE);
		DoclistActTest.idle();
		return player;
	}

	private PlayerListViewFlat listView() {
		return (PlayerListViewFlat) player.findViewById(R.id.player_list);
	}

	private TextPlayerActivity.MyAdapter adapter() {
		return adapter(player);
	}

	private static TextPlayerActivity.MyAdapter adapter(TextPlayerActivity player) {
		// The player's list has header views, so its adapter is a HeaderViewListAdapter;
		// unwrapping reaches MyAdapter, whose count and items cover only the text lines.
		return (TextPlayerActivity.MyAdapter) ((HeaderViewListAdapter) ((PlayerListViewFlat) player.findViewById(R.id.player_list))
				.getAdapter()).getWrappedAdapter();
	}

	private List<String> lines() {
		return lines(player);
	}

	/** The lines the player shows. */
	static List<String> lines(TextPlayerActivity player) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < adapter(player).getCount(); i++) l.add(adapter(player).getItem(i));
		return l;
	}

	private void leave() {
		// Runs the full exit so the player's save on leaving happens before the test reads the
		// record.
		controller.pause().stop().destroy();
	}

	/** What the host does for bindService: the service is created and its binder handed on. */
	private SpeekPlayerService bindableService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SpeekPlayerService.class).create();
		// Maps the service's component to the binder of this instance, so the player's bindService
		// connects to the service the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeekPlayerService.class),
				service.get().onBind(new Intent(app, SpeekPlayerService.class)));
		return service.get();
	}

	/** What the host does once the last client unbinds, then waits for the reading thread. */
	private void destroyService() throws InterruptedException {
		// The reading thread is read from a private field and joined for up to 5 s, so it does not
		// run into the next test.
		service.destroy();
		((Thread) ReflectionHelpers.getField(service.get(), "serviceThread")).join(5000);
	}

	private void tapLine(int pos) throws InterruptedException {
		Thread.sleep(150); // the player takes state broadcasts 100 ms apart at most
		listView().performItemClick(listView().getChildAt(pos), pos, pos);
		DoclistActTest.idle();
	}

	private static List<String> spoken() {
		// The texts the last engine was asked to speak, in order.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private static int ttsParam(String key) {
		// Reads the engine's private parameter Bundle by reflection to see the pitch and rate
		// values it was given.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		return params.getInt(key);
	}

	@Test
	public void aozoraTextIsShownWithoutNotationAndItsRubyPairsAreStored() throws Exception {
		start();
		String hash = hashOf("ようこそ");
		open(hash);
		List<String> l = lines();
		// The first three lines are the title, the author and a "↵" marker line.
		assertEquals(Arrays.asList("ようこそ", "案内係", "↵"), l.subList(0, 3));
		assertTrue(l.contains("　このアプリは、本棚の文章を一行ずつ表示して、声に出して朗読します。"));
		assertTrue(l.contains("「行をタップすると、そこから読み上げが始まります。」"));
		assertTrue(l.contains("　雑草を挘るように、むずかしい字も一つずつ読みます。"));
		// No ruby brackets or notation markers survive into the shown lines.
		for (String s : l) assertFalse(s, s.contains("《") || s.contains("［＃"));
		View row = adapter().getView(2, null, listView());
		assertEquals(l.get(2), ((TextView) row.findViewById(R.id.text_line)).getText().toString());
		// The line counter shows position plus one over the total, so row 2 reads "3/" and then
		// the line count.
		assertEquals("3/" + l.size(), ((TextView) row.findViewById(R.id.line_of_doc)).getText().toString());
		assertEquals("ようこそ", player.getTitle().toString());
		List<String> pairs = new ArrayList<String>();
		// The text's ruby became pairs stored for this book as regex patterns, and both expected
		// bases are among them.
		for (java.util.regex.Pattern p : player.db.loadRuby(hash).keySet()) pairs.add(p.pattern());
		assertTrue(pairs.toString(), pairs.contains("朗読し") && pairs.contains("朗読"));
	}

	@Test
	public void gutenbergTextLosesHeaderAndFooterAndPlainTextIsSplitIntoSentences() throws Exception {
		start();
		open(hashOf("Little Women"));
		List<String> l = lines();
		assertEquals("LITTLE WOMEN", l.get(0).trim());
		assertTrue(l.toString(), l.get(2).contains("Four sisters sat by the fire"));
		// The file's header and footer are dropped, so no metadata or project lines appear.
		for (String s : l) assertFalse(s, s.contains("Title:") || s.contains("PROJECT GUTENBERG") || s.contains("fresh"));
		leave();

		DocumentsSet doc = DoclistActTest.addDoc(list, "Plain", 0, "One sentence. Another one。Last", "", "End");
		open(doc.hash);
		// Plain text splits after ". " with the space kept and after "。"; the unterminated "Last"
		// stays one line, and the empty line stays.
		assertEquals(Arrays.asList("One sentence. ", "Another one。", "Last", "", "End"), lines());
	}

	@Test
	public void fontSizeSpeedPositionAndProgressAreKeptWhenLeaving() throws Exception {
		start();
		List<String> text = new ArrayList<String>();
		for (int i = 0; i < 40; i++) text.add("Line " + i);
		DocumentsSet doc = DoclistActTest.addDoc(list, "Long", 0, text.toArray(new String[0]));
		open(doc.hash);
		assertEquals(16f, adapter().fontSize, 0);
		player.findViewById(R.id.fontSizeBtn).performClick();
		// One click raises the size from 16 to 21; later, two more clicks bring it back to 16, so
		// the sizes cycle through three values.
		assertEquals(21f, adapter().fontSize, 0);
		((SeekBar) player.findViewById(R.id.seekBar1)).setProgress(80);
		DoclistActTest.idle();
		// A scroll that stops with row 20 at the top, across the snap line.
		listView().setSelectionFromTop(20, 0);
		DoclistActTest.idle();
		// getPos reports the row the scroll settled on, 20 here.
		int pos = listView().getPos();
		assertEquals(20, pos);
		long before = System.currentTimeMillis();
		leave();

		DocumentsSet saved = list.db.loadDoc(doc.hash);
		assertEquals(80, saved.speedSeekbarValue);
		assertEquals(pos, saved.lastEndPoint);
		// Progress uses integer division: 20 × 100 / 42 = 47.
		assertEquals(pos * 100 / 42, saved.progress);
		// The read time is set when leaving, so it is no earlier than the time taken just before.
		assertTrue(saved.lastReadTime >= before);

		open(doc.hash);
		assertEquals(21f, adapter().fontSize, 0);
		assertEquals(80, ((SeekBar) player.findViewById(R.id.seekBar1)).getProgress());
		assertEquals(pos, listView().getPos());
		player.findViewById(R.id.fontSizeBtn).performClick();
		player.findViewById(R.id.fontSizeBtn).performClick();
		assertEquals(16f, adapter().fontSize, 0);
	}

	@Test
	public void tweetButtonOpensTheTweetPage() throws Exception {
		start();
		open(hashOf("Little Women"));
		player.findViewById(R.id.tweet_btn).performClick();
		Intent it = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// The expected link carries the title with its space form-encoded as "+" and a fixed
		// hashtag.
		assertEquals("https://twitter.com/intent/tweet?text=Little+Women&hashtags=fadosh", it.getData().toString());
	}

	@Test
	public void aTextFileFromAnotherAppIsImportedOnce() throws Exception {
		start();
		File f = new File(list.getCacheDir(), "shared.txt");
		FileAccessUtil.saveString(Arrays.asList("Shared from elsewhere.", "Second line"), new FileOutputStream(f), false);
		Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(f), "text/plain");
		// A VIEW intent with a file URI and text/plain imports the file, and the title is the file
		// name without its extension.
		open(it);
		assertEquals(Arrays.asList("Shared from elsewhere.", "Second line"), lines());
		assertEquals("shared", player.getTitle().toString());
		leave();
		open(it);
		// Opening the same intent again adds no book: two sample books plus the shared one make 3.
		assertEquals(3, list.db.sortDocSet("", null, true, false).getCount());
	}

	/** A book whose own pairs are applied, and lines for each branch of the reader. */
	private DocumentsSet readingBook() throws Exception {
		DocumentsSet doc = DoclistActTest.addDoc(list, "Reading", 0,
				"Mr. Brown reads this line.", "", "Cherry is red and sweet", "", "「はい」『強く』弱く", "", "\"Quoted words here\"");
		// The pair is stored for this book only, and isReplaced is set and saved so the book's own
		// pairs apply when reading.
		list.db.insertRubyPares(doc.hash, "Cherry", "Cheri");
		doc = list.db.loadDoc(doc.hash);
		doc.isReplaced = true;
		list.db.saveDoc(doc);
		return doc;
	}

	@Test
	public void tapReadsAloudFromTheLineWithPairsPitchAndRateThenStops() throws Exception {
		start();
		DocumentsSet doc = readingBook();
		SpeekPlayerService sv = bindableService();
		open(doc.hash);
		List<Integer> indexes = new ArrayList<Integer>();
		// Records the index of every line broadcast during reading, or -1 if an index is missing.
		player.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent it) { indexes.add(it.getIntExtra("index", -1)); }
		}, new IntentFilter(SpeekPlayerService.BROADCAST_INDEX));
		tapLine(1);
		assertEquals(Status.PLAY, sv.st());
		Notification n = shadowOf(sv).getLastForegroundNotification();
		// Reading runs in the foreground with an ongoing notification.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
		StandIn.await(() -> sv.st() == Status.STOP);
		DoclistActTest.idle();
		// The app-wide "Mr\." pair turns "Mr." into "Mister", spoken as its own text. The book's
		// pair turns Cherry into Cheri. Corner-bracketed Japanese is spoken in separate parts, a
		// double-quoted English line is spoken whole, and empty lines are not spoken.
		assertEquals(Arrays.asList("Mister", "Brown reads this line.", "Cheri is red and sweet", "「はい」", "『強く』", "弱く",
				"\"Quoted words here\""), spoken());
		// The engine was given pitch 113 and rate 100.
		assertEquals(113, ttsParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(100, ttsParam(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8), indexes);
		// Once reading stops, the player's connection to the service has been unbound once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		DocumentsSet saved = list.db.loadDoc(doc.hash);
		// Reading to the end saves the line count as the end point and progress as 100.
		assertEquals(lines().size(), saved.lastEndPoint);
		assertEquals(100, saved.progress);
		destroyService();
	}

	@Test
	public void anAozoraBookReadsWithItsOwnRubyFromTheFirstOpen() throws Exception {
		start();
		DocumentsSet doc = DoclistActTest.addDoc(list, "Aozora", 0, "題名", "作者", "",
				"※［＃「木＋世」、第3水準1-85-56］と※［＃「口＋世」、第3水準1-15-8］", "C:\\dir《ディレクトリ》を見た。",
				"x{y《エックス》が朗読《ろうどく》します。", "Mr.《ミスター》が来た。", "Mrsが来た。");
		doc.isReplaced = true;
		list.db.saveDoc(doc);
		SpeekPlayerService sv = bindableService();
		open(doc.hash);
		// Notation is replaced by characters, and ruby readings vanish from the shown lines. Bases
		// holding a backslash or a brace, both special in regular expressions, still show
		// correctly.
		assertEquals(Arrays.asList("題名", "作者", "↵", "枻と呭", "C:\\dirを見た。", "x{yが朗読します。", "Mr.が来た。", "Mrsが来た。"),
				lines());
		tapLine(1);
		StandIn.await(() -> sv.st() == Status.STOP);
		// The spoken form of the third line uses its readings. "Mrs" has no period, so the
		// app-wide "Mr\." pattern leaves it as written.
		assertTrue(spoken().toString(), spoken().contains("エックスがろうどくします。") && spoken().contains("Mrsが来た。"));
		destroyService();
	}

	@Test
	public void coverTapOrBackStopsReading() throws Exception {
		start();
		SpeekPlayerService sv = bindableService();
		open(hashOf("ようこそ"));
		tapLine(1);
		// Tapping the cover shown while reading stops the service.
		player.findViewById(R.id.plaing_cover).performClick();
		assertEquals(Status.STOP, sv.st());
		destroyService();

		// A fresh service is registered because the first was destroyed; the player is still open
		// from before.
		sv = bindableService();
		tapLine(1);
		// The reader's first line index may beat the PLAY broadcast, which the player then drops as
		// too close; a pause and play from the headset shows the cover for certain.
		Thread.sleep(150);
		sendKey(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
		Thread.sleep(150);
		sendKey(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
		assertEquals(Status.PLAY, sv.st());
		assertEquals(View.VISIBLE, player.findViewById(R.id.plaing_cover).getVisibility());
		// Back during reading is consumed: it stops reading and does not finish the player.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Status.STOP, sv.st());
		assertFalse(player.isFinishing());
		destroyService();
	}

	@Test
	public void notificationBringsBackTheBookBeingRead() throws Exception {
		start();
		SpeekPlayerService sv = bindableService();
		String hash = hashOf("ようこそ");
		open(hash);
		tapLine(1);
		// The notification's content intent is saved, then used after leaving to reopen the player
		// on the same book.
		Intent it = shadowOf(shadowOf(sv).getLastForegroundNotification().contentIntent).getSavedIntent();
		leave();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		destroyService();
		open(it);
		assertEquals(hash, player.doc.hash);
		assertEquals("ようこそ", player.getTitle().toString());
	}

	private static void sendKey(int code, int action) {
		// Delivers the key as a media-button broadcast, the way a headset's key arrives, then
		// idles so the service has handled it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
		DoclistActTest.idle();
	}

	@Test
	public void headsetKeysNoisyAudioAndFocusLossDriveTheReader() throws Exception {
		start();
		List<String> text = new ArrayList<String>();
		// 40 rows where every odd row is empty, long enough that reading is still going through
		// the key sequence below.
		for (int i = 0; i < 40; i++) text.add(i % 2 == 0 ? "Line " + i : "");
		DocumentsSet doc = DoclistActTest.addDoc(list, "Long", 0, text.toArray(new String[0]));
		SpeekPlayerService sv = bindableService();
		open(doc.hash);
		tapLine(1);
		sendKey(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
		assertEquals(Status.PAUSE, sv.st());
		sendKey(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
		assertEquals(Status.PLAY, sv.st());
		// PLAY_PAUSE acts only on key-up: the down leaves PLAY and the up pauses. HEADSETHOOK's up
		// toggles back to PLAY, and a volume key changes nothing.
		sendKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
		assertEquals(Status.PLAY, sv.st());
		sendKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
		assertEquals(Status.PAUSE, sv.st());
		sendKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
		assertEquals(Status.PLAY, sv.st());
		sendKey(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
		assertEquals(Status.PLAY, sv.st());
		// An incoming call pauses reading; play resumes it before the noisy-audio check.
		shadowOf((TelephonyManager) sv.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		DoclistActTest.idle();
		assertEquals(Status.PAUSE, sv.st());
		sendKey(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		DoclistActTest.idle();
		assertEquals(Status.PAUSE, sv.st());
		AudioManager am = (AudioManager) sv.getSystemService(Context.AUDIO_SERVICE);
		// The last focus request's listener is called directly with a permanent loss, which stops
		// reading.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(Status.STOP, sv.st());
		destroyService();
	}

	@Test
	public void indexBroadcastMovesTheListAndOneOutOfRangeIsIgnored() throws Exception {
		start();
		List<String> text = new ArrayList<String>();
		for (int i = 0; i < 40; i++) text.add("Line " + i);
		open(DoclistActTest.addDoc(list, "Long", 0, text.toArray(new String[0])).hash);
		// Waits so the broadcast is not dropped as too close to the previous state broadcast, as
		// tapLine notes.
		Thread.sleep(150);
		player.sendBroadcast(new Intent(SpeekPlayerService.BROADCAST_INDEX).putExtra("index", 12));
		DoclistActTest.idle();
		assertEquals(12, player.doc.lastEndPoint);
		// Index 12 sets the saved end point to 12 and moves the list to position 13, one past the
		// index.
		assertEquals(13, listView().getPos());
		Thread.sleep(150);
		// 40 is past the last index, 39, so the broadcast is ignored and both values stay.
		player.sendBroadcast(new Intent(SpeekPlayerService.BROADCAST_INDEX).putExtra("index", 40));
		DoclistActTest.idle();
		assertEquals(12, player.doc.lastEndPoint);
		assertEquals(13, listView().getPos());
	}
}
