package com.norromex.tongtu;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 录音模块相关
 */
public class Recorder {

    /**
     * Tag shared by every log call in this class.
     */
    private static final String LOG_TAG = "aaaa";
    private static final int SAMPLE_RATE = 16000;
    private static final int MAX_QUEUE_SIZE = 2500;

    private volatile boolean startRecord = false;
    private AudioRecord record = null;
    private Thread recordThread = null;

    private int miniBufferSize = 0;
    /**
     * Bounded queue of sample chunks; when all 2500 slots are full, the recording thread blocks in
     * put until getAllData drains it.
     */
    private final BlockingQueue<short[]> bufferQueue =
            new ArrayBlockingQueue<short[]>(MAX_QUEUE_SIZE);

    public Recorder() {
        initRecorder();
    }

    /**
     * Clears earlier audio, then starts a thread only if none is running, so a repeat call while
     * recording just discards what was buffered so far. The last take's thread is waited for
     * first, so two threads never read at once. Without a working AudioRecord nothing starts.
     */
    public void startRecord() {
        bufferQueue.clear();
        if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        if (startRecord == false) {
            if (recordThread != null) {
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
            startRecord = true;
            startRecordThread();
        }
    }

    public boolean isRecording() {
        return startRecord;
    }

    /**
     * Drains only the chunks queued when the call starts and joins them into one array in capture
     * order; chunks arriving during the call stay queued for the next call.
     */
    public short[] getAllData() {
        int n = bufferQueue.size();
        List<short[]> chunks = new ArrayList<>();
        int totalsamples = 0;

        for (int i = 0; i < n; ++i) {
            try {
                short[] a = bufferQueue.take();
                chunks.add(a);
                totalsamples += a.length;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(LOG_TAG, "record wav num " + totalsamples);

        // Each chunk is half of miniBufferSize in samples, so with a 640-byte minimum buffer every
        // chunk adds 320 samples here.
        short[] ret = new short[totalsamples];
        int idx = 0;
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < chunks.get(i).length; ++j) {
                ret[idx] = chunks.get(i)[j];
                idx++;
            }
        }
        return ret;
    }


    // 录音停止
    public void stopRecord() {
        // Only clears the flag; the thread finishes its current read, leaves the loop and stops
        // the AudioRecord on its own.
        startRecord = false;
    }

    // 初始化AudioRecord和pcm音频缓存数组
    private void initRecorder() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        miniBufferSize = bufferSize;
        // On failure record stays null (or uninitialised), and a later startRecord starts nothing.
        if (bufferSize == AudioRecord.ERROR
                || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(LOG_TAG, "Audio buffer can't initialize 1!");
            return;
        }
        record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(LOG_TAG, "Audio Record can't initialize 2!");
            return;
        }
        Log.i(LOG_TAG, "Record init okay");
    }


    private void startRecordThread() {
        bufferQueue.clear();

        // 开一条线程来进行录音操作
        recordThread = new Thread(() -> {
            // 循环读取数据，放入缓存队列
            record.startRecording();
            while (startRecord) {
                // getMinBufferSize returns bytes; halving it gives the count of 16-bit samples
                // that fit in the same space.
                int buffer_size = miniBufferSize / 2;
                short[] s = new short[buffer_size];
                int size = record.read(s, 0, buffer_size);
                // Chunks are queued whole even when read returns fewer samples than requested, so
                // the tail of a chunk can hold zeros; only an invalid-operation read is dropped.
                if (size != AudioRecord.ERROR_INVALID_OPERATION) {
                    try {
                        bufferQueue.put(s);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            }
            record.stop();
        });
        recordThread.start();
    }

}
