/*
 * Plays microphone input straight back on the voice-call stream and reports a loudness value for
 * each buffer. The constructor opens an AudioRecord and an AudioTrack at 44100 Hz, mono, 16-bit
 * PCM. run reads a buffer, plays the bytes read, turns their mean square into decibels and maps
 * that to a needle angle sent through update_volume. It loops while the volatile flag, cleared
 * from the UI thread through setRecording, stays true. When the loop ends or throws, it stops and
 * releases both audio objects.
 */
package com.mivavel.mictest;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class MicropRunnable implements Runnable {
    /**
     * The flag is volatile because the UI thread writes it and the recording thread reads it on
     * each pass of the loop.
     */
    private volatile boolean isRecording = false;
    static final int frequency = 44100;
    static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    AudioRecord audioRecord;
    AudioTrack audioTrack;
    int recBufSize, playBufSize;
    micropTestCallback mCallback;

    public MicropRunnable(micropTestCallback callback) {
        mCallback = callback;
        recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        int bufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO, audioEncoding, playBufSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void run() {
        if ((audioTrack == null) || (audioRecord == null)) {
            mCallback.showError("Please check your microphone connectivity and try again.");
            return;
        }
        try {
            byte[] buffer = new byte[recBufSize];
            audioRecord.startRecording();//开始录制
            audioTrack.play();//开始播放
            while (isRecording) {
                int bufferReadResult = audioRecord.read(buffer, 0, recBufSize);
                // A negative error code from read makes this allocation throw, which lands in the
                // catch block and reports an error.
                byte[] tmpBuf = new byte[bufferReadResult];
                System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
                audioTrack.write(tmpBuf, 0, tmpBuf.length);
                // Compute the volume
                long v = 0;
                // RMS (root mean square)
                for (byte aBuffer : buffer) {
                    v += (aBuffer * aBuffer);
                }
                // This is the mean square of the byte samples, expressed in decibels: if every
                // byte had magnitude 100, v divided by the count is 10000 and volume is 40.
                double amplitude = (v / (double) bufferReadResult);
                float volume = (float) (10 * Math.log10(amplitude));
                float dVolume;
                // Maps the decibel figure to a needle angle in radians. 30 gives -4, which VUMeter
                // raises to its lower stop, and 34.75 gives 0.75. The middle band stays within 0
                // to 1.5 and the top band within 0 to 3; for example, 40 gives (sin 40 + 1) * 1.5,
                // about 2.62.
                if (volume <= 34.75) {
                    dVolume = volume - 34;
                } else if ((volume > 34.75) && (volume < 37)) {
                    dVolume = (float) ((Math.sin(volume + 8) + 1) * 0.75);
                } else {
                    dVolume = (float) ((Math.sin(volume) + 1) * 1.5);
                }

                mCallback.update_volume(dVolume);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            mCallback.showError("Please check your microphone connectivity and try again.");
        } finally {
            // stop is called only on an initialized object, while release below is called in
            // either case.
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            // Each runnable runs once: the next record click builds a new one.
            audioRecord.release();
            audioTrack.release();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public interface micropTestCallback {
        void update_volume(float mVolume);
        void showError(String errorContent);
    }
}
