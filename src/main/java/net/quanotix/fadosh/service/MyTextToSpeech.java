/*
 * Wraps Android TextToSpeech so each utterance is prepared before it is spoken. The stored rate is
 * applied, the wordReplace regexes rewrite the text, a page-turn sound plays when the text holds
 * the form-feed mark, and speak is retried on failure. setSpeechRate is overridden only to record
 * the rate; setRate passes it to the engine inside speechText, so callers set the rate and then
 * call speechText.
 */
package net.quanotix.fadosh.service;

import android.content.Context;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.quanotix.util.Log;

public class MyTextToSpeech extends TextToSpeech {
	private String TAG = MyTextToSpeech.class.getSimpleName();
	private static final int MAX_TRY_COUNT = 10;
	private float rate;
	/** 表示しない改ページコード */
	public  static final String FORM_FEED = "↵";
	public  HashMap<Pattern, String> wordReplace;
	public SoundPool soundPool;
	public int soundPera;

	/**
	 * 改ページ音声を鳴らすかどうか
	 */
	private void soundEffect(String text) {
		// Plays soundPera and blocks the calling thread for one second, so the sound finishes
		// before speech starts. soundPool and soundPera must be assigned before text with the mark
		// is spoken.
		if (text.indexOf(FORM_FEED) != -1) {
			soundPool.play(soundPera, 1, 1, 0, 0, 1);
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
	}

	public MyTextToSpeech(Context context, OnInitListener listener) {
		super(context, listener);
	}

	private void setRate() {
		int tryCount = 0;
		// リトライ処理上限
		while (super.setSpeechRate(rate) == TextToSpeech.ERROR && tryCount < MAX_TRY_COUNT) {
			tryCount++;
			Log.w(TAG, "setSpeechRate(float rate) is ERROR. retry. count=" + tryCount);
			try {Thread.sleep(100);} catch (InterruptedException ignore) {}
			if (tryCount >= MAX_TRY_COUNT ) {
				// 一回目のスピーチが失敗、リトライ失敗時の
				new RuntimeException("tts setting rate failed.");
			}
		}

	}

	private String rubyReplace(String text) {
		// 置換処理
		if (wordReplace != null) {
            // HashMap iteration order is unspecified, and each replacement runs on the text
            // produced by the previous ones, so overlapping replacements can depend on that order.
            for (Map.Entry<Pattern, String  >  et : wordReplace.entrySet()) {
                try {
                    Matcher m = et.getKey().matcher(text);
                    if (m.find()) {
                        Log.v(TAG, "----  " + et.getKey() + " --> " + et.getValue());
                        // replaceAll reads "$" and "\" in the replacement value as group
                        // references and escapes.
                        text = m.replaceAll(et.getValue());
                    }
                } catch (PatternSyntaxException pse) {
                    pse.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

		}
		return text;
	}
	private void speechStart(String text, String nextIdx) {
		int tryCount = 0;
		HashMap<String, String> p = new HashMap<String, String>();
		p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, nextIdx);
		// リトライ処理上限
		while (speak(text, TextToSpeech.QUEUE_FLUSH, p) != TextToSpeech.SUCCESS && tryCount < MAX_TRY_COUNT) {
			tryCount++;
			Log.w(TAG, "speak is ERROR. retry. count=" + tryCount);
			try {Thread.sleep(100);} catch (InterruptedException ignore) {}
			if (tryCount >= MAX_TRY_COUNT ) {
				// 一回目のスピーチが失敗、リトライ失敗時の
				new RuntimeException("tts speeching failed.");
			}
		}

	}
	public void speechText(String text, String nextIdx) {
		if (text != null && text.length() > 0) {
			if (isSpeaking()) {//現在読み込み中です
				stop();
			}

			// Applied before every utterance, so a rate stored through setSpeechRate takes effect
			// on the next piece spoken.
			setRate();

			text = rubyReplace(text);
			soundEffect(text);

			speechStart(text, nextIdx);
		}


	}

	@Override
	public int setSpeechRate(float rate) {
		this.rate = rate;
		return TextToSpeech.SUCCESS;
	}

}
