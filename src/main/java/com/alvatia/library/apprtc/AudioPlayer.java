package com.alvatia.library.apprtc;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/**
 * Plays the progress tone of an outgoing call and the default ringtone of an incoming one.
 */
public class AudioPlayer {
    private final Context context;
    private ToneGenerator progressTone;
    private Ringtone ringtone;

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Restarts the tone if it already plays.
     */
    public void playProgressTone() {
        stopProgressTone();
        progressTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        progressTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopProgressTone() {
        if (progressTone != null) {
            progressTone.stopTone();
            progressTone.release();
            progressTone = null;
        }
    }

    /**
     * Plays the device's default ringtone, restarting it if it already plays; nothing plays when
     * there is none.
     */
    public void playRingtone() {
        stopRingtone();
        ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
