/*
 * Plays one door-opening clip through a shared SoundPool. The clip loads once, when the class is
 * first used, and a latch released by the load-complete listener gates each playback. Each
 * playback runs on its own new thread, so the caller never blocks.
 */
package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;

import java.util.concurrent.CountDownLatch;

public class SoundUtils {
    private static int soundId;
    /**
     * At most 10 streams play at once, on the system audio stream.
     */
    private static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 1);
    /**
     * Opened when the pool has finished loading the sound, which it does after load() returns.
     */
    private static final CountDownLatch loaded = new CountDownLatch(1);

    static {
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Released on any completion status, so playback also goes ahead if loading
                // failed.
                loaded.countDown();
            }
        });
        // Runs in the static initializer after the listener is registered, so the completion event
        // cannot be missed.
        soundId = soundPool.load(BaseApplication.getInstance(), R.raw.open_door_sound, 1);
    }

    public static void playSound() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first call waits here until the sound is loaded, so it plays too.
                try {
                    loaded.await();
                } catch (InterruptedException e) {
                    return;
                }
                AudioManager am = (AudioManager) BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                // Volume follows the music stream as a fraction: a current 6 of a maximum 15 plays
                // at 0.4 on both channels, with priority 1, no loop and normal rate.
                float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(soundId, volumnCurrent / audioMaxVolumn, volumnCurrent / audioMaxVolumn, 1, 0, 1);
            }
        }).start();
    }
}
