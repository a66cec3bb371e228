/*
 * Drives MainActivity and MyService together under Robolectric, where started services are only
 * recorded. The helpers press Start, build the service from the recorded intent and idle the main
 * looper so that its views and notification appear. The tests then check the bubble window, the
 * notification's actions, and MainActivity's button and switch after starting, stopping, dragging,
 * long-pressing and each of the Hide, Show and Quit actions. A shadow window manager that refuses
 * phone-type windows stands in for a device without overlay permission.
 */
package com.ixvoro.sukoda.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.Button;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import unnamed.CaptureState;
import unnamed.NotificationTask;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {

    Application app;
    MainActivity activity;
    Button button;
    Switch notificationSwitch;

    @Before
    public void launch() {
        // CaptureState fields are static, so each test resets them before MainActivity reads them;
        // cancel also clears any notification and sets the flag to false.
        CaptureState.overlayState = 0;
        app = RuntimeEnvironment.getApplication();
        NotificationTask.cancel(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.startstopbutton);
        notificationSwitch = activity.findViewById(R.id.notification_switch);
    }

    /** Presses Start with the overlay permission and plays the host: runs the service it starts. */
    static ServiceController<MyService> start(MainActivity activity) {
        // Without this, Start opens the overlay settings instead of starting the service, as the
        // first test checks.
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.startstopbutton).performClick();
        // Robolectric only records the start; building the service from that intent is what
        // actually runs it.
        ServiceController<MyService> service = run(shadowOf(activity.getApplication()).getNextStartedService());
        idle();
        return service;
    }

    ServiceController<MyService> start() {
        return start(activity);
    }

    static ServiceController<MyService> run(Intent intent) {
        assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start ID 1.
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views MyService added to the window manager: those that are not an activity's window. */
    static List<View> bubblesOf(Application app, Activity activity) {
        // Copied so that removing the activity's decor view leaves the shadow's own list
        // untouched.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    List<View> bubbles() {
        return bubblesOf(app, activity);
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    String firstAction() {
        // The first action is Hide or Show, depending on the state that was posted.
        return notifications().get(0).actions[0].title.toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startNeedsOverlayPermissionThenShowsBubbleAndNotification() {
        // Without overlay permission, Start starts no service and sends the user to the overlay
        // settings.
        button.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Start", button.getText().toString());

        start();

        assertEquals(1, bubbles().size());
        assertEquals(1, notifications().size());
        assertEquals("Hide", firstAction());
        assertEquals("Stop", button.getText().toString());
        assertTrue(MainActivityTest.shows(button, R.drawable.mtrl_button_red));
        assertTrue(notificationSwitch.isChecked());
        assertTrue(notificationSwitch.isEnabled());
    }

    @Test
    public void stopRemovesBubbleAndNotification() {
        ServiceController<MyService> service = start();

        button.performClick();
        // Stopping is only recorded as well, so the test destroys the service itself to run its
        // teardown.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle();

        assertTrue(bubbles().isEmpty());
        assertTrue(notifications().isEmpty());
        assertEquals("Start", button.getText().toString());
        assertTrue(MainActivityTest.shows(button, R.drawable.mtrl_button_green));
        assertFalse(notificationSwitch.isChecked());
        assertFalse(notificationSwitch.isEnabled());
    }

    /** A device that refuses the overlay window, as one without the overlay permission does. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class OverlayRefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only TYPE_PHONE windows are refused; activity windows pass through, so MainActivity
            // still opens.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_PHONE) {
                throw new SecurityException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = OverlayRefusingWindowManager.class)
    public void serviceWithoutOverlayWindowStopsWithoutCrash() {
        // The bubble's addView throws SecurityException, and the service has to survive it, run
        // without a bubble and still be destroyable.
        ServiceController<MyService> service = start();
        assertTrue(bubbles().isEmpty());

        service.destroy();
    }

    @Test
    public void switchCancelsAndPostsNotification() {
        start();

        // Switching off is checked without idling, so the cancel has to happen at once; switching
        // on is checked only after the looper has been idled.
        notificationSwitch.setChecked(false);
        assertTrue(notifications().isEmpty());
        assertFalse(CaptureState.isNotificationEnabled());

        notificationSwitch.setChecked(true);
        idle();
        assertEquals(1, notifications().size());
        assertTrue(CaptureState.isNotificationEnabled());
    }

    @Test
    public void dragMovesBubbleWithoutCaptureAndLongPressStopsService() {
        MyService service = start().get();
        View bubble = bubbles().get(0);
        // A consent and a manager are in place, so a tap could capture; imageReader staying null
        // shows that the drag did not.
        CaptureState.setResultIntent(Consent.granted());
        CaptureState.setProjectionManager(app.getSystemService(MediaProjectionManager.class));

        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 130, 130);
        touch(bubble, MotionEvent.ACTION_UP, 130, 130);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // Moving 30 px on each axis ends at x 30 and y 130, so the bubble started at x 0, y 100.
        assertEquals(30, params.x);
        assertEquals(130, params.y);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertNull(service.imageReader);

        touch(bubble, MotionEvent.ACTION_DOWN, 130, 130);
        assertTrue(bubble.performLongClick());
        // The long press vibrates for 100 ms and makes the service stop itself.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationActionsHideShowAndQuit() throws Exception {
        ServiceController<MyService> service = start();

        // Sending Hide only records a start; the test feeds that intent to the running service as
        // its second start command.
        notifications().get(0).actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // stopSelf is only recorded, so destroy runs the teardown that removes the bubble.
        service.destroy();
        assertTrue(bubbles().isEmpty());
        // The notification has been reposted in state 0 and now offers Show.
        assertEquals("Show", firstAction());
        assertEquals(0, CaptureState.overlayState);

        notifications().get(0).actions[0].actionIntent.send();
        // Show starts a fresh service instance, built from the recorded intent.
        service = run(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(1, bubbles().size());
        assertEquals("Hide", firstAction());

        // actions[1] is Quit, which stops the service and also removes the notification and resets
        // MainActivity, which the test never touched.
        notifications().get(0).actions[1].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(notifications().isEmpty());
        assertEquals("Start", button.getText().toString());
        assertFalse(notificationSwitch.isEnabled());
    }
}
