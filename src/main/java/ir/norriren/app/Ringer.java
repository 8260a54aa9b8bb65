/*
 * Rings for one call at a time, tracked by its id in static fields that every public method
 * changes only under the class lock. ring stops whatever was ringing, then starts the ringtone and
 * vibration for the new id. stop(id) ends it only for that id, and isRinging checks it. Before
 * Android 9, a Runnable on the main thread replays the ringtone every second until stop removes
 * it.
 */
package ir.norriren.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

// Rings and vibrates the phone for an incoming call, using the phone's own ringtone and vibration.
//
// The ringtone plays only in normal ringer mode; the vibration in any mode but silent.
final class Ringer {
    private Ringer() {}

    private static final Handler main = new Handler(Looper.getMainLooper());

    private static Ringtone ringtone;
    private static Vibrator vibrator;
    private static Runnable loop;
    private static String ringingId;

    // Buzz 0.4 s twice with a short gap, then rest 1.5 s, over and over.
    private static final long[] PATTERN = {0, 400, 200, 400, 1500};

    static synchronized void ring(Context context, String id) {
        // A second ring for the same call is ignored, so the sound and vibration are not restarted
        // from the beginning.
        if (id.equals(ringingId)) return; // already ringing for this call
        // Ends the previous call's ringtone, loop and vibration before their fields are
        // overwritten; without this they would keep running with nothing left to stop them.
        stop();
        ringingId = id;
        context = context.getApplicationContext();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audio.getRingerMode();

        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            // If the user's chosen ringtone is null, the system default is used; if both are null
            // there is no sound, but the phone may still vibrate.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                // Played as a ringtone, not an alarm.
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                // setLooping exists from Android 9; before that, replay it whenever it has stopped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                } else {
                    loop = new Runnable() {
                        @Override public void run() {
                            // stop sets ringtone to null, so a run already queued does nothing and
                            // does not queue itself again.
                            if (ringtone == null) return;
                            if (!ringtone.isPlaying()) ringtone.play();
                            main.postDelayed(this, 1000);
                        }
                    };
                    main.postDelayed(loop, 1000);
                }
                ringtone.play();
            }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            vibrator = vibrator(context);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the whole waveform: 0 ms wait, 400 on, 200 off, 400 on,
                    // 1500 off, which makes a 2.5 s cycle until cancel is called.
                    vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                } else {
                    legacyVibrate(vibrator);
                }
            }
        }
    }

    /**
     * A null id, or the id of a call other than the one ringing, leaves the current ring running.
     */
    static synchronized void stop(String id) {
        if (id != null && id.equals(ringingId)) stop();
    }

    static synchronized void stop() {
        ringingId = null;
        if (loop != null) main.removeCallbacks(loop);
        loop = null;
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
    }

    static synchronized boolean isRinging(String id) {
        return id != null && id.equals(ringingId);
    }

    @SuppressWarnings("deprecation")
    private static void legacyVibrate(Vibrator vibrator) {
        vibrator.vibrate(PATTERN, 0);
    }

    @SuppressWarnings("deprecation")
    private static Vibrator vibrator(Context context) {
        // From Android 12 the vibrator comes from VibratorManager; a null manager gives null,
        // which ring checks before vibrating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
