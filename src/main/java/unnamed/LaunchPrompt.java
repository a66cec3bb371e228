/*
 * Keeps four values in the launch_prompt preferences: the launch count, the start of the current
 * waiting period, whether the user asked to be reminded and whether the prompt is finished.
 * onLaunch updates the counters on every call and shows the dialog once the active thresholds are
 * met. The dialog's buttons then either end the cycle for good or restart it with the remind
 * thresholds.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.ixvoro.sukoda.screenshot.R;

/**
 * Asks the user to rate the app once enough days and launches have passed since the first launch,
 * or since the user chose "Later".
 */
public class LaunchPrompt {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "launch_prompt";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String REMIND = "remind";
    private static final String DONE = "done";

    /**
     * False until setEnabled(true); while it is off, launches are still counted but the dialog
     * never appears.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Counts this launch, then shows the prompt while enabled once both thresholds are met: the
     * first pair until the user chose "Later", the remind pair after that.
     */
    public static void onLaunch(Context context, int daysUntilPrompt, int launchesUntilPrompt,
                                int daysForRemind, int launchesForRemind) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once Rate or No thanks has been chosen, nothing is counted or shown again.
        if (prefs.getBoolean(DONE, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // On the first call the missing key defaults to now, which is then stored, so later calls
        // measure from this launch.
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putLong(FIRST_LAUNCH, firstLaunch).putInt(LAUNCHES, launches).apply();

        boolean remind = prefs.getBoolean(REMIND, false);
        int days = remind ? daysForRemind : daysUntilPrompt;
        int launchesNeeded = remind ? launchesForRemind : launchesUntilPrompt;
        // DAY_MILLIS is a long, so days * DAY_MILLIS can't overflow an int. With 3 days and 5
        // launches, a fifth launch two days in does not show the dialog, and a sixth launch after
        // three days does. The dialog comes back on every later qualifying launch until a button
        // is pressed, because dismissing it stores nothing.
        if (enabled && launches >= launchesNeeded && now - firstLaunch >= days * DAY_MILLIS) {
            showPrompt(context, prefs);
        }
    }

    private static void showPrompt(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked done before the store is opened, so the prompt ends even if no
                        // app can open the market link.
                        prefs.edit().putBoolean(DONE, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts both counts from now and switches to the remind thresholds.
                        prefs.edit().putBoolean(REMIND, true).putInt(LAUNCHES, 0)
                                .putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONE, true).apply();
                    }
                })
                .show();
    }
}
