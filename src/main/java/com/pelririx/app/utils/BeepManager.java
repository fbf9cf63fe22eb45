package com.pelririx.app.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Feedback for a scanned code: a short beep, unless the ringer is silent or on vibrate, and a
 * 200 ms vibration.
 */
public class BeepManager {

    private static final long VIBRATE_DURATION = 200L;

    private final Context context;

    public BeepManager(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void playBeepSoundAndVibrate() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            AppUtils.playTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }
}
