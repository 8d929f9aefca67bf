/*
 * Runs the read-aloud session for one book as a bound service. The public fields list, doc,
 * rubySet, rate, lineIndex and player are read by the worker and callbacks, so they must be set
 * before PLAY is entered. PLAY starts a worker thread that walks list from lineIndex, speaks each
 * line in pieces through MyTextToSpeech, broadcasts the current index and saves progress to
 * DocSetDB. Status is the state machine: stchange enters a state, runs its side effects and
 * broadcasts STATE_CHAGE. Headset keys, an incoming ring and audio-focus loss all feed stchange,
 * and the worker ends when the list runs out, the service is destroyed or a pause outlasts
 * AUTO_CLOSE_MINUTES.
 */
package net.quanotix.fadosh.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.quanotix.fadosh.DocSetDB;
import net.quanotix.fadosh.DocumentsSet;
import net.quanotix.fadosh.R;
import net.quanotix.fadosh.TextPlayerActivity;
import net.quanotix.fadosh.util.StringUtil;
import net.quanotix.util.Log;
import net.quanotix.util.UT;

/**
 * 本を朗読するためのMyTextToSpeechの制御<br/>
 *
 */
public class SpeekPlayerService extends Service {

    public static final int MODE_START = 0;
    public static final int MODE_GUI_SHYNC_NEXT = 1;
    public static final int MODE_AUTOMATIC = 2;
    public static final int MODE_GUI_SHYNC = 3;
    public static final String TAG = "SpeekPlayerService";

    public static final String BROADCAST_INDEX = "net.quanotix.fadosh.ttsserver.index";
    private static final int AUTO_CLOSE_MINUTES = 8;
    public List<String> list;
    public HashMap<Pattern, String> rubySet;

    public static final String STATE_CHAGE = "fadosh.action.state.change";
    private int soundPera, soundClose;
    private SoundPool soundPool = new SoundPool(5,
            AudioManager.STREAM_MUSIC, 0);
    private AudioManager mAmng;
    private ComponentName mReceiverName;
    private TelephonyManager telMng;

    public class ServiceBinder extends Binder {
        public final SpeekPlayerService sv;
        public ServiceBinder(SpeekPlayerService sv) {
            this.sv = sv;
        }
    }

    public TextPlayerActivity player;
    private MyTextToSpeech tts;
    public float rate = 1.0f;
    private boolean loop = true;
    /**
     * A Thread cannot be restarted, so PLAY replaces a TERMINATED thread with a fresh one and
     * starts only a NEW one.
     */
    private Thread serviceThread = createSpeakService();
    public int lineIndex;
    /**
     * Long.MAX_VALUE marks "not paused": the current time minus it is negative, so isPauseTimeout
     * stays false.
     */
    long lastPauseTime = Long.MAX_VALUE;
    private HedsetReceiver rimotResiv;
    private Status st = Status.STOP;


    public DocumentsSet doc;

    public static enum Status {
        PLAY {
            @Override public void to(SpeekPlayerService ctx) {
                ctx.lastPauseTime = Long.MAX_VALUE;
                // Copied on every PLAY, so a rubySet assigned after the service was created still
                // reaches the engine.
                ctx.tts.wordReplace = ctx.rubySet;
                ctx.showNotification(R.drawable.notification_icon);
                if (ctx.serviceThread.getState() == Thread.State.TERMINATED) ctx.serviceThread = ctx.createSpeakService();
                if (ctx.serviceThread.getState() == Thread.State.NEW) ctx.serviceThread.start();
                super.to(ctx);
            }
        }, STOP  {
            @Override public void to(SpeekPlayerService ctx) {
                // player must be non-null here, and STOP is also entered from the worker thread
                // and on audio-focus loss.
                ctx.player.unbindsv(); super.to(ctx);
            }
        }, PAUSE {
            @Override public void to(SpeekPlayerService ctx) {
                ctx.lastPauseTime = System.currentTimeMillis();
                ctx.tts.stop();
                ctx.soundPool.play(ctx.soundClose, 1, 1, 0, 0, 1);
                ctx.showNotification(R.drawable.notification_icon_pause);
                // The worker adds one to lineIndex after the current line, so stepping back here
                // makes it land on the same line again and read it from the start.
                ctx.lineIndex--;

                UT.sleep(2000);
                super.to(ctx);
            }
        };
        /**
         * Built once per constant and reused for every broadcast; receivers read the new state
         * name from "nextSt".
         */
        public final Intent it = new Intent(STATE_CHAGE).putExtra("nextSt", name());
        public void to(SpeekPlayerService ctx) {
            ctx.st = this;
            ctx.sendBroadcast(it);
        }
    };
    boolean isPauseTimeout() {
        return (System.currentTimeMillis() - lastPauseTime) > (1000 * 60 * AUTO_CLOSE_MINUTES);
    }

    /**
     * PLAY toggles to PAUSE, and both PAUSE and STOP toggle to PLAY.
     */
    public void stchange() { stchange(st == Status.PLAY ? Status.PAUSE : Status.PLAY); }
    public void stchange(Status s) {
        // Entering the current state again is a no-op, so repeated events never rerun a state's
        // side effects.
        if (st != s) { st = s; st.to(this); }
    }
    public Status st() { return st; }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        telMng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telMng.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);

        myTTSInit();// ここに持ってこないとダメ
        mReceiverName = new ComponentName(getPackageName(),HedsetReceiver.class.getCanonicalName());
        mAmng = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        rimotResiv = new HedsetReceiver(this);
        registerReceiver(rimotResiv,new IntentFilter() {{
            addAction(Intent.ACTION_HEADSET_PLUG);
            addAction(Intent.ACTION_MEDIA_BUTTON);
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            addAction("android.intent.action.HEADSET_STATE_CHANGED");
            addAction("android.bluetooth.intent.action.MODE_CHANGED");
            setPriority(10000);
        }});
        super.onCreate();
        Log.v(TAG, "onCreate()");
    }

    private AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    Log.e(TAG, "フォーカスイベント:" + focusChange);
                    switch(focusChange){
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // On permanent focus loss, media-button control is released and the
                            // session moves to STOP.
                            mAmng.unregisterMediaButtonEventReceiver(mReceiverName);
                            Log.e(TAG,"フォーカスの消失");
                            stchange(Status.STOP);

                            //再生停止
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.e(TAG, "フォーカスきたー");
                            //リモコン制御権の取得
                            mAmng.registerMediaButtonEventReceiver(mReceiverName);
                            //リモートコントロールの有効化
                    }
                }};

    private PhoneStateListener pListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only ringing pauses; the end of a call does not resume playback.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                stchange(Status.PAUSE);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        int result = mAmng.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        ServiceBinder b = null;
        // Without audio focus, onBind returns null, so the client gets no binder.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
            Log.e(TAG, "オーディオフォーカス取得に失敗したので諦める");
        } else {
            mAmng.registerMediaButtonEventReceiver(mReceiverName);
            b = new ServiceBinder(this);
        }

        return b;
    }
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    /**
     *
     * MyTextToSpeechの初期化<br/>
     */
    private void myTTSInit() {
        this.tts =  new MyTextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
            }
        });
        soundPera = soundPool.load(this, R.raw.pera, 1);
        soundClose = soundPool.load(this, R.raw.book_close, 1);
        tts.soundPool = soundPool;
        tts.soundPera = soundPera;
    }



    /**
     * 読み上げスレッドの生成
     */
    private Thread createSpeakService() {
        // After loop() returns, the thread waits while speech is still playing or paused (until
        // the pause times out), then enters STOP.
        return new Thread() {
            public void run() {
                Log.v(TAG, "------ service thread start -----");

                loop();
                Log.v(TAG, "----------- loop end ------------");
                while (idlingWait()) ;//タイムアウト時のループ対策

                Log.v(TAG, "------- service thread end ------");
                stchange(Status.STOP);
            }
        };
    }

    public boolean canLooped() {
        // loop is cleared in onDestroy, which ends the worker at its next check.
        return loop && lineIndex < list.size();
    }

    private boolean isLoopIdling() {
        return tts.isSpeaking() || st == Status.PAUSE;
    }

    private boolean idlingWait() {
        // Callers spin on this and get true while speech is playing or the state is PAUSE, unless
        // the pause has timed out.
        boolean f = isLoopIdling() && !isPauseTimeout();
        if (f) {
            UT.sleep(180);
        }
        return f;
    }

    /**
     * 一行の中のしゃべり終わり方のコントロール
     * @param line
     * @param start
     * @param next
     */
    private void speek(String line, int start, int next) {
        while (idlingWait());
        // Each call speaks one piece and then recurses for the next, so a line of n pieces nests n
        // calls deep. An empty line, an empty range, a finished list or a timed-out pause stops
        // the chain.
        if (line.length() != 0 && next <= line.length() && start < next && canLooped() && !isPauseTimeout()) {
            Log.w(TAG, "speek[" + lineIndex + "]:" + line.substring(0, Math.min(20, line.length())));
            float pitch =  StringUtil.getContextStatePitch(line, start);
            tts.setPitch(pitch);
            tts.setSpeechRate(rate);

            String selif = line.substring(start, next);
            tts.speechText(selif, String.valueOf(lineIndex) + "." + next);
            int nnext = getNextOnseiEndIndex(line, next);
            speek(line, next, nnext);
        }
    }

    private void loop() {
        // The stored index is clamped into range. With an empty list, min gives -1 and max gives
        // 0; canLooped is then false, so only save(0) runs.
        lineIndex = Math.max(0, Math.min(list.size() - 1, lineIndex));
        while (canLooped() && !isPauseTimeout()) {
            save(lineIndex);

            while (idlingWait()) ;

            // Sent before the line is spoken, so receivers learn the index of the line about to be
            // read.
            sendBroadcast(new Intent(BROADCAST_INDEX).putExtra("index", lineIndex));

            String line = list.get(lineIndex).trim();
            // Blank lines become a pause on Honeycomb and later. On older versions speek gets ""
            // and returns at once because of its length check.
            if (line.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                UT.sleep(550); // 間をあける。
            } else {
                speek(line, 0, getNextOnseiEndIndex(line, 0));
            }
            lineIndex++;
        } //while
        save(lineIndex);
    }



    private void showNotification(int icon) {
        Resources r = getBaseContext().getResources();
        Notification notification = new Notification(icon, null, System.currentTimeMillis());
        Intent it = new Intent(this, TextPlayerActivity.class) {{
            setAction("net.quanotix.document");
            // The hash lets the notification reopen the same document in TextPlayerActivity.
            putExtra("hash", doc.hash);
        }};
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pending = PendingIntent.getActivity(
                getApplicationContext(), 0, it, 0);
        notification.setLatestEventInfo(this,
                r.getString(R.string.app_name),
                doc.title, pending);
        // The ongoing flag together with startForeground keeps the service in the foreground while
        // reading.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(R.string.app_name, notification);

    }

    /**
     *  次のしゃべる長さの取得<br/>
     *  もっと良い方法ないんかな<br/>
     *  「なんだお前ら？」とか「なんだお前ら？」の判別<br/>
     *
     */

    public int getNextOnseiEndIndex(String text, int start) {
        // The search starts at start + 1, so a piece is never empty. For a 10-character line where
        // isParagrafEnd is true only at index 4, the pieces are [0,5) and [5,10).
        for (int i = start + 1; i < text.length(); i++) {
            if (StringUtil.isParagrafEnd(text, i)) return i + 1;
        }
        return text.length();
    }


    @Override
    public void onDestroy() {
        loop = false;
        mAmng.abandonAudioFocus(afChangeListener);
        unregisterReceiver(rimotResiv);
        mAmng.unregisterMediaButtonEventReceiver(mReceiverName);
        telMng.listen(pListener, PhoneStateListener.LISTEN_NONE);
        rimotResiv = null;
        tts.stop();
        // The book-close sound is played before tts.shutdown releases the engine.
        soundPool.play(soundClose, 1, 1, 0, 0, 1);
        tts.shutdown();
        super.onDestroy();
    }

    private void save(int idx) {
        // A new DocSetDB is opened and closed for every save, which runs once per line and once
        // when the loop ends.
        DocSetDB db = new DocSetDB(this);
        db.open();
        doc.lastEndPoint = idx;
        // Progress is skipped for an empty list, while lastEndPoint is still saved.
        if (list.size() > 0) doc.setMaxProgress(UT.getProgressVolume(idx, list.size()));
        Log.d(TAG, "speek_save:" + doc.lastEndPoint);
        db.saveDoc(doc);
        db.close();
    }



}
