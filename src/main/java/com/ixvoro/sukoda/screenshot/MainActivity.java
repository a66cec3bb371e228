/*
 * Runs the main screen: it loads ads when a network is connected, asks for overlay, storage and
 * screen-capture consent, and starts or stops MyService, which draws the capture bubble. The
 * consent result from startProjection arrives in onActivityResult and is stored in CaptureState,
 * where the service later reads it to build its projection. CaptureState.overlayState is a flag
 * that both sides read and write: it is 1 while the service runs and 0 once it stops. The service
 * reports a stop through a local "send" broadcast. ScreenStateReceiver handles that broadcast only
 * between onResume and onPause, and onResume repaints the button to cover any broadcast missed
 * while paused.
 */
package com.ixvoro.sukoda.screenshot;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;

import unnamed.CaptureState;
import unnamed.LaunchPrompt;
import unnamed.NotificationTask;

public class MainActivity extends AppCompatActivity

{
    /**
     * Request code for the screen-capture consent, which onActivityResult matches to store the
     * result. The overlay settings screen uses 121, which onActivityResult does not handle.
     */
    public static int projectionRequestCode = 1;
    /**
     * Tags the storage permission request made in onCreate.
     */
    int permissionRequestCode = 200;
    Switch notificationSwitch;
    /**
     * Created with the activity and registered for the "send" action only while resumed, so it
     * only touches views after onCreate has set them.
     */
    private BroadcastReceiver statusReceiver = new ScreenStateReceiver();
    Button startStopButton;
    AdView adView;
    MediaProjectionManager projectionManager;
    Intent captureIntent;
    /**
     * Application context used for the system-service lookup in startProjection, which onCreate
     * calls after this is set.
     */
    Context appContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        appContext = this.getApplicationContext();

        // An ad initialisation failure is printed and ignored, so the screen still opens.
        try {
            MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_id));
        }catch(Exception e)
        {
            e.printStackTrace();
        }


        adView = findViewById(R.id.adView);
        try {
            // With no connected network the banner is hidden rather than left as an empty space.
            if (isNetworkAvailable()) {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("652CEE2BE5D81BCF7F6FF667479B846A").build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The native ad follows the same rule and checks connectivity a second time.
        NativeExpressAdView nativeExpressAdView = findViewById(R.id.native_ad);
        if(isNetworkAvailable()) {
            try {
                AdRequest request = new AdRequest.Builder()

                        .addTestDevice("652CEE2BE5D81BCF7F6FF667479B846A").build();

                nativeExpressAdView.loadAd(request);
            }
            catch(Exception e)
            {e.printStackTrace();}

        }
        else
        {
            try {
                nativeExpressAdView.setVisibility(View.GONE);
            }
            catch(Exception e)
            {e.printStackTrace();}
        }

        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        startStopButton = findViewById(R.id.startstopbutton);

        notificationSwitch = findViewById(R.id.notification_switch);

        // isNotificationEnabled yields a Boolean object. When it is null the switch keeps its
        // layout default, and it is unboxed only after the null check.
        if(CaptureState.isNotificationEnabled()!= null)
        {
            if(CaptureState.isNotificationEnabled()){
                notificationSwitch.setChecked(true);
            }
            else{
                notificationSwitch.setChecked(false);
            }

        }

        // The switch can be used only while the service is marked as running, with overlayState at
        // 1.
        if(CaptureState.overlayState != 1)
            notificationSwitch.setEnabled(false);

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                          @Override
                                                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                              // Checking the switch posts a NotificationTask with
                                                              // argument 1 to the main looper, so it runs after
                                                              // this callback returns. Unchecking cancels through
                                                              // the static helper instead.
                                                              if (isChecked) {
                                                                  new Handler().post(new NotificationTask(getApplicationContext(), 1));
                                                              } else {
                                                                  NotificationTask.cancel(buttonView.getContext());
                                                              }

                                                          }
                                                      }
        );


        // First-launch order: overlay settings, then the storage permission, then capture consent,
        // then the alert and the launch prompt. Each one is started without waiting for the result
        // of the one before.
        requestOverlayPermission();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                // requestPermissions exists only from API 23 on, which the version check guards;
                // older versions grant the permission at install time.
                requestPermissions(permissions, permissionRequestCode);
            }
        }
        // Asks for capture consent each time this activity is created, including recreation such
        // as after a rotation.
        startProjection();

        showXiaomiAlert();


        LaunchPrompt.setEnabled(true);
        LaunchPrompt.onLaunch(this, 2, 5, 2, 5);



    }
    /**
     * On API 23 and later, opens the system overlay-permission screen for this package if the
     * permission is missing; on older versions it does nothing. It returns at once, and its result
     * under code 121 is not handled, so callers must check canDrawOverlays again later, as
     * ClickImage does.
     */
    public void requestOverlayPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 121);
            }
        }
    }



    /**
     * Logs the manufacturer and, when it equals the one name compared here exactly
     * (case-sensitive), shows a dialog that cannot be cancelled and closes only on OK. It is shown
     * on every onCreate, whether or not the permission has already been granted.
     */
    void showXiaomiAlert() {
        Log.d("Manufacturer:", Build.MANUFACTURER);
        if(Build.MANUFACTURER.equals("Xiaomi")) {


                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("Alert:")
                            .setMessage("We have detected that you are using a Xiaomi device." +
                                    "Please permit drawing over other apps permission by going to Settings." +
                                    "If already done ignore this message.")
                            .setCancelable(false).setPositiveButton("OK", new NoOpDialogClickListener());
                    dialog.create().show();

        }

    }

    /**
     * OK handler that does nothing; the AlertDialog dismisses itself when its button is tapped.
     */
    class NoOpDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    }


    /**
     * Handles only the capture-consent result. On OK the result and the manager from
     * startProjection are stored in CaptureState for MyService to use. On cancel the stored intent
     * is cleared. Any other result code leaves the earlier value in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == projectionRequestCode)
        {
            if (resultCode == RESULT_OK)
            {
                // clone gives CaptureState its own Intent object, separate from the one delivered
                // here.
                CaptureState.setResultIntent((Intent) data.clone());
                CaptureState.setProjectionManager(projectionManager);

            }
            else if(resultCode == RESULT_CANCELED)
            {
                CaptureState.setResultIntent(null);
            }
        }
    }


    /**
     * Gets the projection manager through the application context and opens the system consent
     * dialog. The answer comes back to onActivityResult under projectionRequestCode.
     */
    public void startProjection()
    {
        projectionManager = (MediaProjectionManager)appContext.getSystemService(MEDIA_PROJECTION_SERVICE);
        captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent,projectionRequestCode);

    }



    /**
     * Toggles the service. A non-zero overlayState counts as running: the switch is unchecked and
     * disabled, the service is stopped, the state is reset to 0, the button turns green with the
     * start label and the notification is cancelled. Otherwise, once overlay permission is
     * present, it does the reverse and posts a NotificationTask with argument 1.
     */
    public void ClickImage(View view)
    {
        Intent go =  new Intent(this, MyService.class);

        if(CaptureState.overlayState != 0)
        {
            notificationSwitch.setEnabled(false);
            // Unchecking also runs the switch listener, which cancels the notification; a disabled
            // switch still reports changes made in code.
            notificationSwitch.setChecked(false);
            stopService(go);
            CaptureState.overlayState = 0;
            view.setBackground(getResources().getDrawable(R.drawable.mtrl_button_green));
            startStopButton.setText(R.string.Startservice);
            NotificationTask.cancel(getApplicationContext());

        }
        else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                // Without overlay permission the service is not started. The user is sent to
                // settings and has to press the button again after granting it.
                if (!Settings.canDrawOverlays(getApplicationContext())) {

                    requestOverlayPermission();


                    return;
                }
            }

            Toast.makeText(getApplicationContext(), "Long press and hold overlay icon to hide it!", Toast.LENGTH_SHORT).show();
            notificationSwitch.setEnabled(true);
            notificationSwitch.setChecked(true);
            startService(go);
            view.setBackground(getResources().getDrawable(R.drawable.mtrl_button_red));
            startStopButton.setText(R.string.Stopservice);
            // Set here as well as in the service's onCreate, so the UI reads 1 even before the
            // service has been created.
            CaptureState.overlayState = 1;
            new Handler().post(new NotificationTask(getApplicationContext(), 1));
        }

    }

    /**
     * True only when there is an active network and it reports connected; getActiveNetworkInfo
     * returns null when there is no network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistered so the receiver, which changes this activity's views, runs only while the
        // activity is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restores the Stop look when returning while the service runs, and the Start look when it
        // stopped meanwhile, as the receiver was unregistered and missed its broadcast.
        if(CaptureState.overlayState == 1)
        {
            startStopButton.setBackground(getResources().getDrawable(R.drawable.mtrl_button_red));
            startStopButton.setText(R.string.Stopservice);
        }
        else
        {
            startStopButton.setBackground(getResources().getDrawable(R.drawable.mtrl_button_green));
            startStopButton.setText(R.string.Startservice);
        }
        // Listens for the action that MyService.broadcastState sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("send"));

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mymenu,menu);
        return true;
    }

    /**
     * Share sends a plain-text message with a store link built from this package name, through a
     * chooser. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_share:
                try {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + "Check this Awesome and Easy ScreenShot Capture Application: " + "\n\n" + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "\n\n");
                    startActivity(Intent.createChooser(i, "choose one"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Opens OpenGallery, which lists the saved screenshots.
     */
    public void Display_Screenshot(View view)
    {
        Intent go =  new Intent(this, OpenGallery.class);
        startActivity(go);

    }

    /**
     * Handles MyService's "send" broadcast. It resets the UI to the stopped look only when the
     * notification flag is false and the overlay value is 0; any other combination leaves the UI
     * as it is.
     */
    class ScreenStateReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent){


            // With defaults of false and 0, a broadcast that lacks these extras counts as a stop.
            boolean isNotification = intent.getBooleanExtra("Notificationisenabled",false);
            int isOverlay = intent.getIntExtra("OverlayisVisible",0);

            if(isNotification == false && isOverlay == 0)
            {
                notificationSwitch.setEnabled(false);
                notificationSwitch.setChecked(false);
                startStopButton.setBackground(getResources().getDrawable(R.drawable.mtrl_button_green));
                startStopButton.setText(R.string.Startservice);
            }

        }

    }


}
