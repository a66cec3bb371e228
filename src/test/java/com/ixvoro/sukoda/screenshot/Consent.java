/*
 * Builds a consent result Intent by hand: a Bundle under EXTRA_MEDIA_PROJECTION that holds a Token
 * binder, which CaptureState passes to getMediaProjection. Token implements the projection
 * interface with no-ops and fixed answers, which is enough for a projection to be made and a
 * virtual display to be created.
 */
package com.ixvoro.sukoda.screenshot;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * The system's part in a screen-capture consent: the result Intent of an accepted consent dialog,
 * holding a projection token that MediaProjectionManager turns into a MediaProjection.
 */
class Consent {

    static Intent granted() {
        Bundle extras = new Bundle();
        // getMediaProjection reads the binder from this key; an intent without it yields no
        // projection.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        return new Intent().putExtras(extras);
    }

    static class Token extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { }
        @Override public boolean canProjectAudio() { return false; }
        /**
         * Video only: capturing audio and secure content is refused.
         */
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        /**
         * Returns the caller's display flags unchanged.
         */
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return 0; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        /**
         * Reports itself as valid every time it is asked.
         */
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
