/*
 * Runs whole captures through MainActivity, MyService and relaunch with native graphics, polling
 * with await because the capture works off the main thread. screenSaved draws frames into the
 * service's ImageReader and waits for the image count, the new PNG and the released projection.
 * The test then checks two saved shots, a refused consent that starts relaunch, and a third shot
 * once relaunch's new consent wakes the waiting capture.
 */
package com.ixvoro.sukoda.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNativeImageReader;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import unnamed.CaptureState;

/**
 * With no device here, the test plays the system's part: it answers the consent requests and
 * draws the "screen" into the capture's ImageReader surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.LatestImageReader.class)
public class CaptureTest {

    /** On SDK 35 the native acquireLatestImage never returns here; the next image is the latest. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class LatestImageReader extends ShadowNativeImageReader {
        /**
         * Robolectric injects the real ImageReader being shadowed, so the override can call its
         * acquireNextImage.
         */
        @RealObject ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            return reader.acquireNextImage();
        }
    }

    Application app;
    MyService service;
    File folder;

    /**
     * The change ID in setUp goes into the override's disabled set, and the enabled set is empty.
     */
    @Before
    public void setUp() {
        // A device asks for a projection callback before capture only from target 34 on.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(Arrays.asList(269849258L))));
        CaptureState.overlayState = 0;
        app = RuntimeEnvironment.getApplication();
        // The folder the service saves into: the app name under external storage, the same path
        // that GalleryTest reads.
        folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
    }

    @After
    public void tearDown() {
        // Clears the override so that it does not reach later tests.
        Compatibility.clearOverrides();
    }

    /**
     * Up to 1000 rounds with a 10 ms sleep, about ten seconds in all; each round first runs the
     * pending main-looper tasks that the capture may depend on.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static void tap(View bubble) {
        BubbleServiceTest.touch(bubble, MotionEvent.ACTION_DOWN, 50, 50);
        BubbleServiceTest.touch(bubble, MotionEvent.ACTION_UP, 50, 50);
    }

    /** Draws frames of one colour until the capture saves them in a new PNG. */
    void screenSaved(int color) throws InterruptedException {
        // The folder does not exist before the first save, so the count then starts at 0.
        int before = folder.exists() ? folder.list().length : 0;
        Surface surface = service.imageReader.getSurface();
        for (int frame = 1; frame <= 3; frame++) {
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(color);
            surface.unlockCanvasAndPost(canvas);
            // The count follows frames 1 and 2 and then stays at 2: it is 1 after frame 1, and 2
            // after frames 2 and 3.
            final int count = Math.min(frame, 2);
            await(() -> service.imageCount == count);
        }
        // Saved and released: the projection is gone once the capture is over.
        await(() -> folder.exists() && folder.list().length == before + 1 && service.mediaProjection == null);
        File newest = null;
        for (File file : folder.listFiles()) {
            // Picks the greatest file name by string order.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        assertTrue(newest.getName().matches("\\d+\\.png"));
        // Pixel (10, 10) has to carry the drawn colour into the saved file.
        assertEquals(color, BitmapFactory.decodeFile(newest.getPath()).getPixel(10, 10));
    }

    @Test
    public void tapSavesScreenAsPngAndAsksForConsentAgainWithoutProjection() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // MainActivity asks for consent when it is created; the test answers with a granted token.
        Intent consentRequest = shadow.getNextStartedActivity();
        shadow.receiveResult(consentRequest, Activity.RESULT_OK, Consent.granted());
        service = BubbleServiceTest.start(activity).get();
        // Taps start only once the service's worker handler exists.
        await(() -> service.workerHandler != null);
        View bubble = BubbleServiceTest.bubblesOf(app, activity).get(0);

        tap(bubble);
        // Out of the shot until its frames are taken, then back.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        screenSaved(Color.RED);
        await(() -> bubble.getVisibility() == View.VISIBLE);
        tap(bubble);
        screenSaved(Color.BLUE);
        assertEquals(2, folder.list().length);

        // Consent refused: the next tap has no projection and asks for consent again.
        shadow.receiveResult(consentRequest, Activity.RESULT_CANCELED, null);
        // Kept so the test can tell when RelaunchRunnable has made a new display after the refused
        // consent.
        VirtualDisplay oldDisplay = service.virtualDisplay;
        tap(bubble);
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && new ComponentName(app, relaunch.class).equals(next.getComponent());
        });
        // Granting has to wait until RelaunchRunnable is blocked in WAITING, because notify wakes
        // only a thread that is already waiting and an earlier notify would be lost.
        await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
                && Arrays.toString(e.getValue()).contains("RelaunchRunnable")));
        // Built from the started intent; setup runs onCreate, which asks for consent.
        ActivityController<relaunch> relaunched = Robolectric.buildActivity(relaunch.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity relaunchShadow = shadowOf(relaunched.get());
        // Answering relaunch's own request stores the consent and notifies projectionLock.
        relaunchShadow.receiveResult(relaunchShadow.getNextStartedActivity(), Activity.RESULT_OK, Consent.granted());
        // relaunch finishes right after the result.
        assertTrue(relaunched.get().isFinishing());

        // The capture goes on once its display exists, which RelaunchRunnable makes last.
        await(() -> service.virtualDisplay != oldDisplay);
        screenSaved(Color.GREEN);
        assertEquals(3, folder.list().length);
    }
}
