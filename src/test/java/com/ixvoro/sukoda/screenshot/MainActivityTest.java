/*
 * Checks MainActivity under Robolectric: its start screen, the permission and consent requests
 * made on launch, the device-specific alert, sharing, and how a capture-consent result reaches
 * CaptureState. CaptureState is static, so a @Before method resets it for every test. Started
 * activities are read in launch order, so the tests depend on the sequence of requests the
 * activity makes.
 */
package com.ixvoro.sukoda.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CaptureState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * CaptureState keeps static fields that persist between tests, so each test starts with
     * overlayState 0 and no result intent.
     */
    @Before
    public void resetState() {
        CaptureState.overlayState = 0;
        CaptureState.setResultIntent(null);
    }

    /**
     * getDrawable returns a new Drawable on each call, so this compares ConstantState, which is
     * the same when both come from the same resource.
     */
    static boolean shows(View view, int drawable) {
        return view.getBackground().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    @Test
    public void launchShowsStartAndAsksForPermissionsAndConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        Button button = activity.findViewById(R.id.startstopbutton);
        assertEquals("Start", button.getText().toString());
        assertTrue(shows(button, R.drawable.mtrl_button_green));
        // Before consent, the notification switch is off limits.
        assertFalse(((Switch) activity.findViewById(R.id.notification_switch)).isEnabled());

        ShadowActivity shadow = shadowOf(activity);
        // Storage write permission is the first permission requested.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadow.getLastRequestedPermission().requestedPermissions[0]);
        Intent expected = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // The activities started on launch come in order: the screen-capture consent request
        // first, another activity second (skipped unchecked at the next call), then the
        // overlay-permission settings page for this package.
        assertEquals(expected.getComponent(), shadow.getNextStartedActivity().getComponent());
        shadow.getNextStartedActivity();
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), overlay.getData());
    }

    @Test
    public void xiaomiDeviceShowsTheAlert() {
        // Reporting the manufacturer as Xiaomi makes launch show an alert with an OK button.
        ShadowBuild.setManufacturer("Xiaomi");
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted during setup finish before the toolbar menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // performIdentifierAction returns true only if the share item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text carries the Play
        // Store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.ixvoro.sukoda.screenshot"));
    }

    @Test
    public void consentIsKeptOnOkAndClearedOnCancel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The first started activity is the consent request, and both results below are delivered
        // against it.
        Intent request = shadow.getNextStartedActivity();

        // RESULT_OK with granted data lets createProjection build a projection.
        shadow.receiveResult(request, Activity.RESULT_OK, Consent.granted());
        CaptureState.createProjection();
        assertNotNull(CaptureState.getProjection());

        // A later cancel with no data clears the stored consent, so createProjection then leaves
        // the projection null.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        CaptureState.createProjection();
        assertNull(CaptureState.getProjection());
    }
}
