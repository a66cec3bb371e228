/*
 * Requests screen-capture consent as soon as it is created and finishes as soon as the answer
 * comes back, so it never stays on screen. An accepted answer stores a clone of the result and the
 * manager in CaptureState before notifying projectionLock; a refusal changes nothing and wakes no
 * one.
 */
package com.ixvoro.sukoda.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import unnamed.CaptureState;

/**
 * Started by MyService when a capture finds no projection: asks for the screen-capture consent
 * again, keeps it in CaptureState as MainActivity does and wakes the waiting capture.
 */
public class relaunch extends Activity {

    MediaProjectionManager projectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), MainActivity.projectionRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.projectionRequestCode && resultCode == RESULT_OK) {
            CaptureState.setResultIntent((Intent) data.clone());
            CaptureState.setProjectionManager(projectionManager);
            // notify must hold the lock's monitor and wakes only a thread that is already waiting,
            // so the waiter has to be blocked before the consent is answered.
            synchronized (CaptureState.projectionLock) {
                CaptureState.projectionLock.notify();
            }
        }
        finish();
    }
}
