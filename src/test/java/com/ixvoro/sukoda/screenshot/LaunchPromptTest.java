/*
 * Checks when MainActivity shows its rate prompt and what the prompt's buttons do. It launches the
 * activity repeatedly and moves Robolectric's clock between launches. launch returns the running
 * total of dialogs shown during the test, so each assertion compares cumulative counts.
 * pressOnPrompt clicks a button on the newest dialog, then lets the main looper run whatever the
 * click posted.
 */
package com.ixvoro.sukoda.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** LaunchPrompt's package is instrumented so that its clock is Robolectric's, which the test moves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed")
public class LaunchPromptTest {

    /** Launches MainActivity as often as given; returns the prompts shown so far. */
    static int launch(int times) {
        for (int i = 0; i < times; i++) {
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        // The count is cumulative, not per call: in the second test launch(5) after Later still
        // returns 1, meaning no new prompt appeared.
        return ShadowDialog.getShownDialogs().size();
    }

    static void pressOnPrompt(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs work the click posted, such as starting the store activity, before the test
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fifthLaunchAfterTwoDaysAsksToRate() {
        // Launches one to four show nothing, even once two days have passed; the fifth launch
        // shows the first prompt.
        assertEquals(0, launch(1));
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertEquals(0, launch(3));
        assertEquals(1, launch(1));

        pressOnPrompt(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for the app's own package.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.ixvoro.sukoda.screenshot"), store.getData());
    }

    @Test
    public void laterWaitsForRemindDaysAndLaunchesAndNoThanksEndsPrompts() {
        launch(1);
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertEquals(1, launch(4));

        // After Later, five more launches in the same time add no prompt; two more days and one
        // launch bring the second prompt (total 2).
        pressOnPrompt(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, launch(5));
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertEquals(2, launch(1));

        // After No thanks, neither two days nor five launches raise the total above 2.
        pressOnPrompt(DialogInterface.BUTTON_NEGATIVE);
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertEquals(2, launch(5));
    }
}
