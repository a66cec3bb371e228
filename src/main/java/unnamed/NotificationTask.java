/*
 * Each run records the bubble state, and that the notification is enabled, in CaptureState. It
 * then builds the notification and posts it under a fixed ID, replacing any earlier one. Its
 * actions are PendingIntents that start MyService with one boolean extra; cancel removes the same
 * ID and records the notification as disabled.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixvoro.sukoda.screenshot.MainActivity;
import com.ixvoro.sukoda.screenshot.MyService;
import com.ixvoro.sukoda.screenshot.R;

/**
 * Posts the ongoing notification that controls the bubble. State 1 (bubble shown) offers to hide
 * it, state 0 to show it again; both offer to quit. A tap on the notification opens MainActivity.
 */
public class NotificationTask implements Runnable {

    /**
     * Every post uses this one ID, so a new state replaces the notification and cancel always
     * finds it.
     */
    static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final int state;

    public NotificationTask(Context context, int state) {
        this.context = context;
        this.state = state;
    }

    @Override
    public void run() {
        CaptureState.overlayState = state;
        CaptureState.notificationEnabled = true;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_text))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Any state other than 1 gets the Show action.
        if (state == 1) {
            // Hide and Show share the stopself key with opposite values; Quit sends destroy.
            builder.addAction(0, context.getString(R.string.hide), serviceIntent(1, "stopself", true));
        } else {
            builder.addAction(0, context.getString(R.string.show), serviceIntent(2, "stopself", false));
        }
        builder.addAction(0, context.getString(R.string.quit), serviceIntent(3, "destroy", true));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Each action has its own request code, so each PendingIntent keeps its own extras.
     */
    private PendingIntent serviceIntent(int requestCode, String extra, boolean value) {
        Intent intent = new Intent(context, MyService.class).putExtra(extra, value);
        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same request
        // code already exists.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // overlayState is left as it was; only the enabled flag changes.
        CaptureState.notificationEnabled = false;
    }
}
