/*
 * Robolectric tests for MainActivity and VUMeter. They drive the activity through its permission
 * result and its record and stop clicks, and read its private recording loop and thread by
 * reflection. A fake microphone source blocks every read on a synchronous queue. Because of that,
 * feed hands one level to the recording thread and returns only once that thread has taken it, so
 * a test can step the loop one buffer at a time. After feeding, idling the main looper runs
 * whatever the thread posted, so the meter and text can be checked.
 */
package com.mivavel.mictest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.TextView;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The single permission the activity must request, used both to check the request and to grant
     * it.
     */
    private static final String[] PERMS = {Manifest.permission.RECORD_AUDIO};

    /**
     * The microphone: each read fills the buffer with the next level handed over by feed. Fair, so
     * the thread that has waited longest reads first.
     */
    private final SynchronousQueue<Byte> levels = new SynchronousQueue<>(true);
    /**
     * Every read fills the whole requested range with one byte, so all samples in a buffer equal
     * the fed level. The read blocks until feed supplies a value, and it reports the full size, so
     * the caller always sees a complete buffer.
     */
    private final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, levels.take());
            } catch (InterruptedException e) {
                // An interrupted wait becomes an unchecked exception, because the overridden read
                // cannot throw InterruptedException.
                throw new IllegalStateException(e);
            }
            return sizeInBytes;
        }
    };

    private MainActivity activity;

    @Before
    public void setUp() {
        // The source is static, so it is reset before each activity is built and no failing source
        // from an earlier test carries over.
        ShadowAudioRecord.setSource(microphone);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startsWithItsLayoutAndAsksForRecordAudio() {
        assertNotNull(activity.findViewById(R.id.uvMeter));
        assertNotNull(activity.findViewById(R.id.textResult));
        assertNotNull(activity.findViewById(R.id.recordButton));
        assertNotNull(activity.findViewById(R.id.stopButton));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 101 is the request code that every onRequestPermissionsResult call in these tests passes
        // back.
        assertEquals(101, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
    }

    @Test
    public void permissionDeniedShowsMessageAndDoesNotRecord() {
        // A cancelled request delivers empty arrays.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        // With no grant results, the activity leaves the text empty rather than showing the denial
        // message.
        assertEquals("", text());
        activity.onRequestPermissionsResult(101, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission to test microphone!", text());
        // A null loop field means denial never started recording.
        assertNull(runnable());
    }

    @Test
    public void permissionGrantedRecordsAndNeedleFollowsMicrophone() throws Exception {
        grantAndAnswer();
        assertEquals("Start microphone testing!", text());
        assertEquals(0.4447f, angleFor(60), 1e-3f);
        assertEquals(2.6177f, angleFor(100), 1e-3f);
        // The bottom band is dB minus 34: bytes all 10 are 20 dB.
        assertEquals(-14f, angleFor(10), 1e-4f);
    }

    @Test
    public void stopEndsLoopAndStopsRecorderAndPlayer() throws Exception {
        grantAndAnswer();
        MicropRunnable runnable = runnable();
        feed(50);
        // The old loop's thread is captured now, so it can still be joined after record is clicked
        // again.
        Thread thread = ReflectionHelpers.getField(activity, "myThread");
        activity.findViewById(R.id.stopButton).performClick();
        assertEquals("Microphone test is stopped!", text());
        // Record again while the old loop still waits on its read: the new loop gets its own
        // recorder and player.
        activity.findViewById(R.id.recordButton).performClick();
        MicropRunnable next = runnable();
        assertNotSame(runnable, next);
        // Answers the old loop's read, so it comes round to its cleared flag.
        feed(50);
        // The 5-second bound makes a loop that never exits fail the next assert instead of hanging
        // the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(runnable.isRecording());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, runnable.audioRecord.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, runnable.audioTrack.getPlayState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, runnable.audioRecord.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, runnable.audioTrack.getState());

        // The old thread has ended, so only the new loop can take this level, and a successful
        // feed proves it is reading.
        feed(50);
        assertTrue(next.isRecording());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, next.audioRecord.getRecordingState());
    }

    @Test
    public void microphoneFailureShowsMessageAndNextRecordStartsAfresh() throws Exception {
        // Every read throws, which makes the first read fail the recording loop.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                throw new IllegalStateException("microphone gone");
            }
        });
        grantAndAnswer();
        MicropRunnable failed = runnable();
        Thread thread = ReflectionHelpers.getField(activity, "myThread");
        thread.join(5000);
        // Runs what the failed thread posted to the main thread before the message is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please check your microphone connectivity and try again.", text());
        assertNull(runnable());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, failed.audioRecord.getState());

        // Restores the working microphone so the next record can read normally.
        ShadowAudioRecord.setSource(microphone);
        activity.findViewById(R.id.recordButton).performClick();
        feed(50);
        assertNotSame(failed, runnable());
        assertTrue(runnable().isRecording());
    }

    @Test
    public void drawClampsNeedleToItsArcOnBothSides() {
        // The meter is built on its own, with no activity, so onDraw can be called directly.
        VUMeter meter = new VUMeter(RuntimeEnvironment.getApplication());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        // Angles below and above the arc must both be pulled back to its ends by onDraw.
        meter.setmCurrentAngle(-1f);
        meter.onDraw(canvas);
        assertEquals(0.3927f, meter.mCurrentAngle, 1e-4f);
        meter.setmCurrentAngle(5f);
        meter.onDraw(canvas);
        assertEquals(2.7489f, meter.mCurrentAngle, 1e-4f);
    }

    /** Grants RECORD_AUDIO and answers the start's request, as the system does once the user allows it. */
    private void grantAndAnswer() {
        // Granting through the shadow makes later permission checks pass, and the result call then
        // starts recording as a real grant would.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(101, PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Hands one level to the microphone; returns once the recording thread has read it. */
    private void feed(int level) throws InterruptedException {
        // Because the queue is synchronous, offer succeeds only when a reader takes the value
        // within 5 seconds, and false means no thread was reading.
        assertTrue("the recording thread did not read", levels.offer((byte) level, 5, TimeUnit.SECONDS));
    }

    /** The needle angle once the recording thread has reported a buffer of bytes all at level. */
    private float angleFor(int level) throws InterruptedException {
        feed(level);
        // The thread reads again only after it has reported the previous buffer.
        feed(level);
        // Runs the angle update posted by the recording thread, so mCurrentAngle holds the
        // reported value.
        shadowOf(Looper.getMainLooper()).idle();
        return ((VUMeter) activity.findViewById(R.id.uvMeter)).mCurrentAngle;
    }

    private String text() {
        return ((TextView) activity.findViewById(R.id.textResult)).getText().toString();
    }

    private MicropRunnable runnable() {
        // Reflection needs this exact field name from MainActivity, and it returns null while no
        // loop exists.
        return ReflectionHelpers.getField(activity, "microRunable");
    }
}
