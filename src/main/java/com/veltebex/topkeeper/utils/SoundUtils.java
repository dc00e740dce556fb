package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;

public class SoundUtils {
    private static int soundId;
    /**
     * Up to 10 simultaneous streams, played on the system stream.
     */
    private static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 1);

    static {
        soundId = soundPool.load(BaseApplication.getInstance(), R.raw.open_door_sound, 1);
    }

    public static void playSound() {
        // Each call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager) BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Volume follows the music stream's ratio, e.g. 6 of 15 gives 0.4 on both
                // channels. Priority 1, no loop, normal rate.
                soundPool.play(soundId, volumnCurrent * 1.0f / audioMaxVolumn, volumnCurrent * 1.0f / audioMaxVolumn, 1, 0, 1);
            }
        }).start();
    }
}
