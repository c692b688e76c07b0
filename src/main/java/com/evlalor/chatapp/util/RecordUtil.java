package com.evlalor.chatapp.util;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;

/**
 * Records the microphone to a file. While recording, the handler gets what 2 with the elapsed
 * seconds in arg1 each second; at MAX_SECONDS the recording stops by itself and the handler gets
 * what 1.
 */
public class RecordUtil {
    private static final int MAX_SECONDS = 60;

    private final Handler handler;
    private final String path;
    private MediaRecorder recorder;
    private int elapsedSeconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            handler.sendMessage(handler.obtainMessage(2, elapsedSeconds, 0));
            if (elapsedSeconds < MAX_SECONDS) {
                handler.postDelayed(this, 1000);
            } else {
                stopRecordAudio();
                handler.sendEmptyMessage(1);
            }
        }
    };

    public RecordUtil(Handler handler, String path) {
        this.handler = handler;
        this.path = path;
    }

    /**
     * @return false when the recorder can't start
     */
    public boolean startRecordAudio() {
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return false;
        }
        elapsedSeconds = 0;
        handler.postDelayed(tick, 1000);
        return true;
    }

    public void stopRecordAudio() {
        handler.removeCallbacks(tick);
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no audio to write.
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
    }
}
