/*
 * Turns audio-route and media-button broadcasts into state changes on the owning
 * SpeekPlayerService. An audio-becoming-noisy broadcast pauses playback. The play and pause keys
 * set that state directly, while the headset-hook and play/pause keys toggle it on key release.
 * Other keys and actions are ignored.
 */
package net.quanotix.fadosh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import net.quanotix.util.Log;

public class HedsetReceiver extends BroadcastReceiver {
    public static final String TAG = "HedsetReceiver";

    private final SpeekPlayerService sv;


    public HedsetReceiver(SpeekPlayerService cx) {
        sv = cx;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String ac = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(ac)) {
            sv.stchange(SpeekPlayerService.Status.PAUSE);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(ac)) {
            KeyEvent ev = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            switch (ev.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK: Log.v(TAG, "ヘッドセットの接続とか");break;
                // Both the key-down and key-up events land here; stchange(Status) does nothing
                // when the state is already the one requested, so the second event has no effect.
                case KeyEvent.KEYCODE_MEDIA_PLAY: Log.v(TAG, "プレイキー");  sv.stchange(SpeekPlayerService.Status.PLAY);      return;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: Log.v(TAG, "ポーズキー"); sv.stchange(SpeekPlayerService.Status.PAUSE);     return;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: break;
                default: return;
            }
            // Only the hook and play/pause keys reach this line. Acting on ACTION_UP alone makes
            // one press flip the state once.
            if (ev.getAction() == KeyEvent.ACTION_UP) sv.stchange();
        }
    }

}
