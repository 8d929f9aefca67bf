/*
 * Shows a text document as a scrolling list of lines and drives a bound speech service that reads
 * those lines aloud, following its broadcasts to move the current position. onResume loads the
 * document, sets up the controls and starts a background parse once; endParse then fills the list
 * adapter and picks the per-character timing. Tapping a line binds the service, and the connection
 * callback copies the document, lines, replacement set and rate into it before switching it to
 * PLAY. State broadcasts from the service toggle the cover that blocks the list during playback,
 * and onPause writes the reading position, progress and font size index back.
 */
package net.quanotix.fadosh;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.quanotix.fadosh.amazon.AmazonUtil;
import net.quanotix.fadosh.amazon.CreateAd;
import net.quanotix.fadosh.parse.TextC;
import net.quanotix.fadosh.parse.TextParseThread;
import net.quanotix.fadosh.service.SpeekPlayerService;
import net.quanotix.fadosh.service.SpeekPlayerService.Status;
import net.quanotix.fadosh.util.StringUtil;
import net.quanotix.util.FileAccessUtil;
import net.quanotix.util.Log;

public class TextPlayerActivity extends FadoshActivity {
	private List<String> list;
	public DocumentsSet doc;
	private final String	TAG			= "TextPlayerActivity ";
	private SpeekPlayerService	sv;
	private PlayerListViewFlat	listView;
	private ProgressBar		progress;
	private SeekBar bar;
	private View		cover;
	private HashMap<Pattern, String>	rubySet;
	public TextPlayerActivity			cx	= this;
	private CreateAd					createad;
	/**
	 * Only ever incremented and read modulo fsizes.length; saved to and restored from sharedPref
	 * under "fontSizeIndex".
	 */
	private int mFontSizeIndex=0;
	public static final float FONTSIZE_SP = 16.0f;
	public static final float middle = 16.0f;
	public static final float big = 21.0f;
	public static final float small = 13.0f;
	/**
	 * Cycle order for the font button: index 0 is 16sp, 1 is 21sp, 2 is 13sp, then back to 16sp.
	 */
	public static final float [] fsizes = new float []{middle, big, small};
	/**
	 * Set to one of the two constants below by settingOneCharSpeechTime; setRate compares it
	 * against the ENG constant to choose the speed curve.
	 */
	private float oneCharSpeechTime;
	public static final float ONE_CHAR_SPEAK_TIME = 0.18183f;
	public static final float ONE_CHAR_SPEAK_TIME_ENG = 0.07413f;

	/**
	 * Dismissing this dialog finishes the activity, so onResume uses it to end the screen when
	 * loading fails.
	 */
	public void showDialogMsg(String msg){
		MyAlertDialog d = new MyAlertDialog(this,R.style.CustomDialog);
		d.setMessage(msg);
		d.setOnDismissListener(new OnDismissListener() {
			@Override public void onDismiss(DialogInterface dlg) {finish();}} );
		d.show();
	}
	private void uiFind(){
		listView = (PlayerListViewFlat ) this.findViewById(R.id.player_list);
		progress = (ProgressBar) findViewById(R.id.textReadProgress);
		bar = (SeekBar) findViewById(R.id.seekBar1);
		progress.setEnabled(false);
		progress.setClickable(false);
		progress.setMax(100);
		// The list view receives the read-progress bar so it can update it as the position moves.
		listView.progress = progress;
		cover = findViewById(R.id.plaing_cover);
	}
	private void chFontSize(boolean change){
		// The list carries a header, so the adapter must be unwrapped from HeaderViewListAdapter
		// before its font size can be set.
		MyAdapter adp = ((MyAdapter)(((HeaderViewListAdapter)(listView.getAdapter())).getWrappedAdapter()));
		if(change) mFontSizeIndex++;
		// With change false the stored index is reapplied as is; e.g. a restored index of 4 gives
		// 4 % 3 = 1, so 21sp.
		adp.fontSize = fsizes[mFontSizeIndex %fsizes.length];
		adp.notifyDataSetChanged();
		listView.refreshDrawableState();
	}
	private void uiInit(){
		uiFind();
		Button aaButton = (Button) findViewById(R.id.fontSizeBtn);
		aaButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {chFontSize(true);}});
		cover.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The cover is visible only while a non-STOP state is shown, so tapping it stops
				// the speaking service.
				sv.stchange(Status.STOP);
			}} );
		bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar arg0) {}
			@Override public void onStartTrackingTouch(SeekBar arg0) {}
			@Override public void onProgressChanged(SeekBar arg0, int vol, boolean fromUser) {
			  // setGUI moves this bar, which fires this listener, so the stored speed changes only
			  // once a document is loaded; the new rate reaches the service only when it is bound.
			  if(doc != null) {
				  doc.speedSeekbarValue = vol;
				  setRate();
			  }
			}} );
		listView.setOnItemClickListener(new OnItemClickListener() {
			// Tapping any line binds the service, and playback starts from the list position in
			// the connection callback; while bound, further taps do nothing.
			@Override public void onItemClick(AdapterView<?> arg0, View arg1, int i, long l) {bindsv();} });
	}
	private void setGUI() throws UnsupportedEncodingException {
		bar.setProgress(doc.speedSeekbarValue);
		progress.setProgress(doc.progress);
		// The title is URL-encoded as UTF-8, and that encoding is the source of the declared
		// exception.
		final Uri tweetUrl = Uri.parse("https://twitter.com/intent/tweet?text=" +
										URLEncoder.encode(doc.title,"UTF-8") + "&hashtags=fadosh");
		findViewById(R.id.tweet_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {startActivity(new Intent(Intent.ACTION_VIEW, tweetUrl));}});
	}
	private void uiTextInit(){
		listView.setAdapter(new MyAdapter(this, R.layout.player_list_item, list));
		listView.setVisibility(View.VISIBLE);
		listView.setSelection (doc.lastEndPoint);
		listView.setPos(doc.lastEndPoint, true);
		// Without a bound service the UI is put into stopped mode: fast scroll on, cover hidden.
		if (!isConnected) playerTo(Status.STOP);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		uiInit();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// activity is in front.
		registerReceiver(reciv, new IntentFilter(){{
		        addAction(SpeekPlayerService.BROADCAST_INDEX);
		        addAction(SpeekPlayerService.STATE_CHAGE);
		}});
		// Read before parsing finishes; endParse applies it through chFontSize(false).
		mFontSizeIndex = sharedPref.getInt("fontSizeIndex", 0);
		try {
			Intent it = getIntent();
			// Other actions leave doc as it was; if it is still null, the next line throws and the
			// catch below shows the dialog that finishes the activity.
			if(Intent.ACTION_VIEW.equals(it.getAction()))
				doc = db.saveDoc(new File(getIntent().getData().getPath()));
			else if("net.quanotix.document".equals(it.getAction())){
				doc = db.loadDoc(it.getStringExtra("hash"));
				Log.d(TAG, "load Doc");
			}
			setGUI();
			setTitle(doc.title);
			// Parsing runs only while list is null, so later resumes reuse the lines already
			// parsed.
			if(list==null){
				InputStreamReader isr = FileAccessUtil.hashToISR(this,doc.hash,"UTF-8",true);
				TextParseThread tp = new TextParseThread(this,isr,db); //onPost開始
				// Newer platforms run AsyncTasks one at a time by default, so the thread pool
				// executor is chosen explicitly to run in parallel.
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) tp.execute();
				else tp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			if(isConnected) listView.setPos(sv.lineIndex,false);
			else{
				cover.setVisibility(View.GONE);
				listView.setPos(doc.lastEndPoint,false);
			}
			// Ads are fetched only when the default locale is Japan.
			if(Locale.getDefault().equals(Locale.JAPAN)){
				createad = new CreateAd(this,doc.title,doc.hash);
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) createad.execute();
				else createad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (Exception e) {
			showDialogMsg(e.getMessage());
			e.printStackTrace();
		}
	}
	public void endParse(TextC tc) {
		if(tc != null){
			list =  tc.list;
			rubySet = tc.wordReplace;
		}
		// A null result keeps any earlier lines; an empty or absent list leaves the UI untouched.
		if(list == null || (list.size() == 0)) return;
		uiTextInit();
		settingOneCharSpeechTime();
		chFontSize(false);
	}
	private void settingOneCharSpeechTime() {
		String checkText = "";
		// Samples at most the first 21 lines, indices 20 down to 0; with 5 lines it joins indices
		// 4..0.
		for(int i = Math.min(20, list.size() - 1 ); i >= 0; i--){
			checkText += list.get(i);
		}
		oneCharSpeechTime = StringUtil.isWakachiGakiLangage(checkText) ?
								ONE_CHAR_SPEAK_TIME_ENG : ONE_CHAR_SPEAK_TIME;
	}
	private void setRate() {
		if(sv != null) {
			float animSpeed = doc.seekVal2animSpeed(oneCharSpeechTime==ONE_CHAR_SPEAK_TIME_ENG);
			// Rate is 1000 divided by the animation speed, times the per-character time; e.g. with
			// a speed of 500 and 0.18183 the rate is about 0.364.
			sv.rate = 1000f/animSpeed * oneCharSpeechTime;
		}
	}
	private void uiStart(){
		doc.speedSeekbarValue= bar.getProgress();
		setRate();
		// Setting the current position again with true re-marks it after the rate changes.
		int idx = listView.getPos();
		listView.setPos(idx, true);
	}
	private void playerTo(SpeekPlayerService.Status st) {
		listView.setFastScrollEnabled(st==Status.STOP);
		cover.setVisibility(st==Status.STOP ? View.GONE:View.VISIBLE);
		if(st==Status.PLAY) uiStart();
		// Within five lines of the end counts as finished; with 100 lines and position 96, 100 -
		// 96 = 4, so progress becomes 100.
		if(list.size() - listView.getPos() < 5)doc.progress=100;
	}
	/**広告表示バージョン
	 */
	public void amazonAdUI(){
		if(Locale.getDefault().equals(Locale.JAPAN)){
			List<File> fs = CreateAd.getCaches(this,doc.hash);
			View adView=null;
			// The ad row is filled only when at least five cached images exist for this document.
			if(fs.size()>=5){
				adView = listView.findViewById(R.id.adView);
				for (File f : fs) amazonAdImg(adView, f);
				adView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void amazonAdImg(View adView, File f) {
		// Cache file names hold "<>"-separated fields: field 1 is the image view id and field 2
		// the ASIN; an id with no matching view is skipped.
		String [] data = f.getName().split("<>");
		String asin = data[2];
		int adId = Integer.valueOf(data[1]);
		ImageView ads = (ImageView) adView.findViewById(adId);
		if(ads == null) return;
		// ads0 takes half the screen width and the others a quarter, minus 4 for the 2px margins;
		// at 1080px that gives 536 and 266.
		int imgLength = dm.widthPixels /(adId==R.id.ads0 ? 2 : 4) - 4;
	    LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(imgLength, imgLength);
	    lllp.setMargins(2, 2, 2, 2);
	    ads.setLayoutParams(lllp);
		InputStream in = FileAccessUtil.getCacheFiles(this,f.getName());
		Bitmap img = BitmapFactory.decodeStream(in);
		if (in != null) try { in.close(); } catch (IOException e) { }
		ads.setImageBitmap(img);
		ads.setOnClickListener(new AdLink(AmazonUtil.asin2URL(asin)));
	}
	@Override
	public void onPause() {
		unregisterReceiver(reciv);
		// Saved only when the list is visible, which happens once parsed text has been shown.
		if(doc != null && listView.getVisibility () == View.VISIBLE){
		  doc.setMaxProgress(progress.getProgress ());
		  doc.lastReadTime = System.currentTimeMillis();
		  doc.lastEndPoint = listView.getPos();
		  db.saveDoc(doc);
		}
		// The ad task is cancelled on pause; onResume creates a new one.
		if (createad  !=null ) {
			createad.cancel(true);
			createad = null;
		}
		sharedPref.edit().putInt("fontSizeIndex", mFontSizeIndex).commit();
		super.onPause();
	}
	class AdLink implements OnClickListener {
		final String linkUrls;
		AdLink(String urls) { linkUrls = urls; }
		@Override public void onClick(View v) {
			Log.v(TAG, "adurl:" + linkUrls);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrls));
			startActivity(intent);
		}
	}
	static class MyAdapter extends ArrayAdapter<String> implements ListAdapter{
		public float fontSize = FONTSIZE_SP;
		private final TextPlayerActivity ctx;
		private final int tem_layout;
		private final List<String> list;

		/**
		 * Keeps its own reference to the line list for getCount, getItem and getView.
		 */
		public MyAdapter(TextPlayerActivity context, int resource, List<String> list) {
			super(context, resource, list);
			ctx =  context;
			tem_layout = resource;
			this.list = list;
		}
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Rows are reused when the list passes an old view; only new rows are inflated.
			if(v==null){ v=LayoutInflater.from(ctx).inflate(tem_layout, null);}
			TextView txt = (TextView) v.findViewById(R.id.text_line);
			TextView page = (TextView)v.findViewById(R.id.line_of_doc);
			txt.setText(list.get(pos));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			// Line label is one-based; position 0 of 120 lines shows "1/120".
			page.setText((pos+1) + "/" + list.size());
			return v;
		}
		@Override public int getCount() {return list.size();}
		@Override public long getItemId(int i) {return i;}
		@Override public String getItem(int position) {return list.get(position);}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service binding survives pause and resume and is released only here.
		unbindsv();
		sv = null;
	}
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// When back() stops playback the key is consumed; otherwise the activity finishes and
			// default handling continues.
			if(back()) return true;
			break;
		case KeyEvent.KEYCODE_MENU:
			startActivity(new Intent(this, SettingAppActivity.class){{
				putExtra("title", doc.title);
				putExtra("hash", doc.hash);
			}});
			break;
		}
		return super.onKeyDown(keycode, event);
	}
	@Override protected boolean back() {
		if(cover. getVisibility () == View.VISIBLE){
			sv.stchange(Status.STOP);
			return true;
		}
		finish();
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.docmenu, menu);
	    menu.removeItem(R.id.menu_search);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item reuses the MENU key branch, which opens settings with the document's
		// title and hash.
		if(id==R.id.menu_setting) onKeyDown(KeyEvent.KEYCODE_MENU, null);
		else if(id == android.R.id.home) back();
	    return false;
	}
	/**
	 * Set true as soon as binding is requested; sv is assigned later, in onServiceConnected.
	 */
	private boolean isConnected=false;
	public void bindsv(){
		if(!isConnected){
			Intent it = new Intent(this, SpeekPlayerService.class);
			bindService(it,conn, Context.BIND_AUTO_CREATE);
			isConnected=true;
		}
	}
	public void unbindsv() {
		if(isConnected) {
			unbindService(conn);
			isConnected=false;
		}
	}
	private final BroadcastReceiver reciv = new BroadcastReceiver () {
		private long lastTime = System.currentTimeMillis();
		private void uiStatChange(Status st) {
			playerTo(st);
		}
		@Override public void onReceive(Context cx,Intent it) {
			long time = System.currentTimeMillis();
			Log.d(TAG,"onRecive:" + time);
			// ignore broadcasts arriving within 100ms of the previous one
			if(time - lastTime < 100 )return;
			String ac = it.getAction();
			// Defaults to 1 when the intent carries no index.
			int idx = it.getIntExtra("index", 1);
			if(SpeekPlayerService.BROADCAST_INDEX.equals(ac)){
				// Index -1 is accepted; the list is placed one line past the spoken index, e.g. 9
				// moves to 10, matching the minus one in setServerData.
				if(doc == null || list == null || idx < -1 || idx >= list.size()) return;
				doc.lastEndPoint = idx;
				listView.setPos(idx+1, true);
			} else if(SpeekPlayerService.STATE_CHAGE.equals(ac)) {
				String nexSt = it.getStringExtra("nextSt");
				if(nexSt == null || list == null) return;
				Status st;
				try {
					// Unknown state names are dropped rather than thrown.
					st = Status.valueOf(nexSt);
				} catch (IllegalArgumentException e) {
					return;
				}
				uiStatChange(st);
			}
			// Updated only when a broadcast passes every check, so ignored broadcasts do not
			// extend the 100ms window.
			lastTime = System.currentTimeMillis();
		}};
	private ServiceConnection conn 		  = new ServiceConnection() {
		// The fields must be set before the rate and the PLAY change, because setRate needs sv and
		// playback reads the lines, document and starting index set here.
		private void setServerData(){
			sv.doc 			= doc;
			sv.player 		= cx;
			// The service index is one behind the list position, the reverse of the plus one
			// applied in the index broadcast handler.
			sv.lineIndex 	= listView.getPos() - 1;
			sv.list 		= list;
			sv.rubySet 		= rubySet;
			setRate();
			sv.stchange(Status.PLAY);	
		}
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			sv = ((SpeekPlayerService.ServiceBinder) binder).sv;
			setServerData();
		}
		// Clears the bound flag so a later line tap can bind again.
		@Override public void onServiceDisconnected(ComponentName arg0) { unbindsv(); }
	};
}
