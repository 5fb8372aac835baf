/*
 * Singleton Observable around one MediaPlayer, so one clip plays app-wide and observers hear of
 * play, pause, resume, stop and each completion. play starts one URL and drops any queue. playList
 * takes items from the front of a caller's list, one per completion, and skips items that fail to
 * load. pause records the position resume seeks back to, and progress and duration report seconds.
 */
package com.norromex.tongtu;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Observable;

public class Player extends Observable {

    private final static Player INSTANCE = new Player();
    private MediaPlayer mp = new MediaPlayer();
    /**
     * -1 until the first pause or completion. Completion resets it to 0, so resuming afterwards
     * starts from the beginning.
     */
    private int progressMillisec = -1;
    /**
     * Empty means nothing is loaded; stop clears it and resume checks it.
     */
    private String wav_url = "";
    /**
     * Non-null means each completion advances to the next queued URL.
     */
    private List<String> wav_url_list = null;

    private Player() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("aaaa", "play end");
                progressMillisec = 0;
                setChanged();
                notifyObservers();
                if (wav_url_list != null) {
                    playList(wav_url_list);
                }
            }
        });
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    /**
     * Mutates the caller's list by removing its head, e.g. [a, b, c] plays a and leaves [b, c] for
     * the next completion. A null or empty list clears the queue and stops advancing.
     */
    public void playList(List<String> url_list) {
        if (url_list == null || url_list.size() == 0) {
            wav_url_list = null;
        } else {
            wav_url_list = url_list;
            wav_url = wav_url_list.get(0);
            wav_url_list.remove(0);
            try {
                mp.reset();
                mp.setDataSource(wav_url);
                mp.prepare();
                mp.start();
            } catch (IOException e) {
                e.printStackTrace();
                // Each failed load has already removed its item, so the recursion ends once the
                // list is empty.
                playList(wav_url_list);//跳过无法加载的地址,继续播放
            }
        }
    }

    public void play(String url) {
        wav_url_list = null;
        // Asking for the clip already playing does nothing, though any queue is still dropped.
        if (wav_url.equals(url) && isPlaying()) {
            return;
        }
        mp.stop();
        wav_url = url;
        try {
            mp.reset();
            mp.setDataSource(wav_url);
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            // A load failure is only logged; observers are still notified.
            e.printStackTrace();
        }
        setChanged();
        notifyObservers();
    }


    public void resume() {
        // Only resumes when paused and a URL is set, seeking to the position saved by pause.
        if (!mp.isPlaying() && !wav_url.equals("")) {
            mp.seekTo(progressMillisec);
            Log.d("aaaa", wav_url + " ,resume:" + progressMillisec);
            mp.start();
            setChanged();
            notifyObservers();
        }
    }

    public void pause() {
        Log.d("aaaa", "pause");
        // Captures the position before pausing so resume can restore it.
        progressMillisec = mp.getCurrentPosition();
        mp.pause();
        setChanged();
        notifyObservers();
    }

    public void stop() {
        wav_url = "";
        mp.stop();

        setChanged();
        notifyObservers();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public double duration() {
        // Milliseconds to seconds, e.g. 95000 gives 95.0.
        return mp.getDuration() / 1000.0d;
    }

    public double progress() {
        return mp.getCurrentPosition() / 1000.0d;
    }

    /**
     * Seeks by percent, e.g. 25 on a 200000 ms clip seeks to 50000. Values outside 0 to 100 are
     * ignored, and the current position in seconds is returned either way.
     */
    public double progress(float position) { // percent, 0.0-100.0
        Log.d("aaaa", "set progress percent " + position);
        if (position >= 0 && position <= 100.f) {
            mp.seekTo((int) (mp.getDuration() * position / 100.f));
        }
        return mp.getCurrentPosition() / 1000.0d;
    }


}
