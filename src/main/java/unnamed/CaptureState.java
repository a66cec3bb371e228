/*
 * Keeps process-wide static fields that the activities, the service and the notification task read
 * and write directly, with no locking of their own. Consent comes in through the two setters, but
 * a projection exists only after createProjection runs with both of them set. getProjection
 * returns whatever the last createProjection produced, so a new consent takes effect only on the
 * next createProjection call.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.View;

/**
 * State shared by MainActivity, MyService, NotificationTask and relaunch: whether the bubble runs,
 * whether the notification is up, and the screen-capture consent that projections are made from.
 */
public class CaptureState {

    /**
     * 1 while the bubble service runs, else 0.
     */
    public static int overlayState = 0;

    /**
     * RelaunchRunnable waits on it; relaunch notifies it once a new consent is kept.
     */
    public static final Object projectionLock = new Object();

    /**
     * Null until NotificationTask first posts or cancels the notification.
     */
    static Boolean notificationEnabled;

    private static Intent resultIntent;
    private static MediaProjectionManager projectionManager;
    private static MediaProjection projection;

    /**
     * Returns the boxed value, so it can be null; a caller that unboxes it before NotificationTask
     * has run or cancelled gets a NullPointerException.
     */
    public static Boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    /**
     * The consent result; null when the user refused.
     */
    public static void setResultIntent(Intent intent) {
        resultIntent = intent;
    }

    public static void setProjectionManager(MediaProjectionManager manager) {
        projectionManager = manager;
    }

    /**
     * Makes a new projection from the kept consent, or none while no consent is kept.
     */
    public static void createProjection() {
        // If either part is missing, any earlier projection is cleared too, so getProjection then
        // returns null.
        if (projectionManager == null || resultIntent == null) {
            projection = null;
        } else {
            // The result code is always RESULT_OK here; a refusal is represented only by a null
            // intent.
            projection = projectionManager.getMediaProjection(Activity.RESULT_OK, resultIntent);
        }
    }

    public static MediaProjection getProjection() {
        return projection;
    }

    /**
     * Keeps the bubble out of the shot while it keeps its place on the screen.
     */
    public static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }
}
