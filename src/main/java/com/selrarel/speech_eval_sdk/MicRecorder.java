/*
 * Captures 16 kHz mono 16-bit PCM from the default audio source and streams it to a
 * RecordListener. The constructor opens the AudioRecord and sets ready only if it initialized.
 * start then spawns a thread that starts recording, calls onStart, hands each chunk to onData
 * until a read returns zero or less, and calls onStop. stop and release act on the same recorder
 * from the caller's thread.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Android microphone recorder with async callback support.
 *
 * <p>Captured 16 kHz mono 16-bit PCM is delivered to a {@link RecordListener}
 * from a background thread.
 */
public class MicRecorder {

    private Context context;
    private AudioRecord recorder;
    private boolean ready;
    private int bufferSize;

    public MicRecorder(Context context) {
        this.context = context;
        int sampleRate = 16000;

        // 7680 bytes is 3840 16-bit samples, 240 ms at 16 kHz; the recorder's own buffer is twice
        // that, 15360 bytes.
        bufferSize = 7680;

        // Request parameters: sample rate (Hz), channel config, audio format, buffer size
        recorder = new AudioRecord(
            MediaRecorder.AudioSource.DEFAULT,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize * 2
        );

        // On failure, ready stays false, so start refuses to record.
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            if (SpeechEval.EvalParams.getLanguage().equals("zh")) {
                System.out.println("麦克风初始化失败，请确保权拥有正确且麦克风未在使用中...");
            }else{
                System.out.println("Microphone initialization failed. Please ensure that the rights are correct and the microphone is not in use");
            }
            return;
        }

        ready = true;
    }

    public interface RecordListener {
        void onStart();
        void onStop();
        void onData(byte[] data, int n);
    }

    public void start(RecordListener cb) {
        if (!ready) {
            if (SpeechEval.EvalParams.getLanguage().equals("zh")) {
                System.out.println("麦克风初始化失败");
            }else{
                System.out.println("Description Microphone initialization failed");
            }
            EvalLogger.logEvent("ws-recorder", "麦克风初始化失败");
            return;
        }
        new Thread(() -> {
            recorder.startRecording();
            cb.onStart();

            int n;
            do {
                // A fresh array per read lets the listener keep each chunk.
                byte[] data = new byte[bufferSize];
                n = recorder.read(data, 0, bufferSize);
                // The last call carries the non-positive n that ends the loop, so listeners must
                // check n before using data.
                cb.onData(data, n);
            } while (n > 0);

            cb.onStop();
        }).start();
    }

    public void stop() {
        if (recorder == null) return;
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) return;
        recorder.stop();
    }

    public void release() {
        if (recorder == null) return;
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) return;
            recorder.stop();
        }
        recorder.release();
        recorder = null;
    }
}
