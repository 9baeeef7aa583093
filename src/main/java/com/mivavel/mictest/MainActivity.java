/*
 * Runs a microphone loopback test screen. The record button checks the RECORD_AUDIO permission,
 * then starts a MicropRunnable on a new thread, and the stop button clears its flag. The runnable
 * calls back from its own thread with a volume or an error text. Each callback stores the value in
 * a field and posts an empty message, and mHandler applies it on the UI thread by turning the
 * VUMeter needle or showing the text. A permission grant re-enters the record path by clicking the
 * button, so the test starts without a second tap.
 */
package com.mivavel.mictest;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener, MicropRunnable.micropTestCallback {
    public String TAG = "MainActivity";

    Button mRecordButton;
    Button mStopButton;
    private TextView tvResult;

    private Thread myThread;
    private MicropRunnable microRunable;

    /**
     * These fields hand values between threads: the callbacks write them on the recording thread,
     * and handleMessage reads them on the UI thread.
     */
    private float mVolume;
    private String mErrorContent;
    VUMeter mVUMeter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micro_test);
        initResourceRefs();
        requestPermission();
    }

    private void initResourceRefs() {
        mRecordButton = findViewById(R.id.recordButton);
        mStopButton = findViewById(R.id.stopButton);
        tvResult = findViewById(R.id.textResult);
        mVUMeter = findViewById(R.id.uvMeter);
        mStopButton.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
    }

    /**
     * Returns true when a request was just issued, so the caller must wait for
     * onRequestPermissionsResult, and false when the permission is already held. The result
     * handler does not check request code 101.
     */
    private boolean requestPermission() {
        boolean isReq = false;
        int recordAudioPermission = checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
        );
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            isReq = true;
            String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};
            requestPermissions(perms, 101);
        }
        return isReq;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays: treated as cancelled.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first entry is read, since requestPermission asks for exactly one permission.
        int grantResult = grantResults[0];
        Log.i(TAG, "on request permission : " + grantResult);
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            tvResult.setText("No permission to test microphone!");
        } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // This re-runs onClick for the record button, where requestPermission now returns
            // false, so the test starts.
            mRecordButton.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets the loop in run end, and its finally block stops and releases the
        // recorder and player.
        if (null != microRunable) {
            microRunable.setRecording(false);
        }
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        microRunable = null;
        myThread = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recordButton:
                // A true result means the permission dialog is showing, and the grant handler
                // clicks this button again later.
                if (requestPermission()) {
                    return;
                }
                if (microRunable == null) {
                    microRunable = new MicropRunnable(this);
                }
                if (!microRunable.isRecording()) {
                    Log.i(TAG, "onClick: start recording");
                    // Set before the thread starts, so a second quick click sees it.
                    microRunable.setRecording(true);
                    myThread = new Thread(microRunable);
                    myThread.start();
                    tvResult.setText("Start microphone testing!");
                }
                break;
            case R.id.stopButton:
                if (null != microRunable) {
                    microRunable.setRecording(false);
                    tvResult.setText("Microphone test is stopped!");
                    // Its loop may still be finishing; the next record click builds a new one.
                    microRunable = null;
                }
                myThread = null;
                break;
        }
    }

    /**
     * The handler is created with the no-argument constructor while the activity is being
     * constructed, so it is bound to the main looper and handleMessage runs on the UI thread. A
     * message with what 0 means a new volume is in mVolume, and what 1 means an error text is in
     * mErrorContent.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mVUMeter.setmCurrentAngle(mVolume);
                mVUMeter.invalidate();
            } else if (msg.what == 1) {
                // After an error the runnable has already left run and released its audio objects,
                // so it is dropped and the next record click builds a fresh one.
                microRunable = null;
                tvResult.setText(mErrorContent);
            }
        }
    };

    @Override
    public void update_volume(float volume) {
        mVolume = volume;
        // Called on the recording thread. The value is stored first so the UI thread reads it when
        // the message arrives.
        // mHandler is null once the activity is destroyed.
        Handler handler = mHandler;
        if (null != handler) {
            handler.sendEmptyMessage(0);
        }
    }
    
    /**
     * Called from the recording thread when the audio objects are missing or the loop throws. It
     * stores the text first and then posts message 1, the same order update_volume uses.
     */
    @Override
    public void showError(String mContent) {
        mErrorContent = mContent;
        Handler handler = mHandler;
        if (null != handler) {
            handler.sendEmptyMessage(1);
        }
    }
}
