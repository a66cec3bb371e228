/*
 * Runs a draggable overlay bubble; tapping it captures one screenshot through MediaProjection and
 * saves it as a PNG. A tap hides the bubble, then startCapture gets a projection from CaptureState
 * and mirrors the screen into an ImageReader through a virtual display. ImageAvailableListener
 * keeps the latest frame and writes it on the third callback, then releases the reader, the
 * display and the projection. With no projection, RelaunchRunnable opens the relaunch activity and
 * waits on CaptureState.projectionLock before repeating that setup. The start extras "stopself"
 * and "destroy" control the notification and stopping, and overlayState is the running flag shared
 * with MainActivity.
 */
package com.ixvoro.sukoda.screenshot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.CaptureState;
import unnamed.NotificationTask;

public class MyService extends Service
{
    /**
     * Screen height, width and density are measured once in onCreate and reused for every reader,
     * virtual display and bitmap.
     */
    int screenHeight;
    int screenWidth;
    int screenDensity;
    /**
     * Handler on LooperThread's looper. It is null until that thread has run, and both the frame
     * callbacks and the long-press NotificationTask use it.
     */
    Handler workerHandler;
    DisplayMetrics displayMetrics;
    File outputFile;
    /**
     * Receives the mirrored frames; it is created for each capture and closed after the save.
     */
    public ImageReader imageReader;
    private WindowManager windowManager;
    private ImageView bubbleView;
    MediaProjection mediaProjection;
    /**
     * Number of frames acquired in the current capture; each setup resets it to 0.
     */
    int imageCount;
    int captureCount = 0;
    VirtualDisplay virtualDisplay;
    /**
     * The newest frame acquired so far; it is kept across callbacks and closed after it is
     * written.
     */
    Image latestImage;

    /**
     * Marks the service as running, then reads the control extras. A true "stopself" posts a
     * NotificationTask with argument 0 and stops the service; a false one posts it with argument 1
     * and keeps running. "destroy" clears the state, cancels the notification, broadcasts the
     * state and stops. A start with neither extra, such as the one from ClickImage, only sets the
     * flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Set before the extras are read, so even a "destroy" start passes through 1 before being
        // cleared below.
        CaptureState.overlayState = 1;
        if(intent != null)
        {
                    if(intent.hasExtra("stopself"))
                    {
                        boolean hide = intent.getBooleanExtra("stopself", false);
                        Log.d("Boolean", String.valueOf(hide));
                        if(hide)
                        {
                            Log.d("peda:", "sent 0" + intent.toString());
                            // Posted to the main looper, so it runs after stopSelf has been
                            // requested; it is given the application context, so it does not
                            // depend on this service.
                            new Handler().post(new NotificationTask(MyApp.getContext(), 0));
                            stopSelf();
                        }
                       else
                        {
                            Log.d("peda:", "sent 1" + intent.toString());
                            new Handler().post(new NotificationTask(MyApp.getContext(), 1));
                        }
                    }
                    else if(intent.hasExtra("destroy"))
                    {
                        CaptureState.overlayState = 0;
                        NotificationTask.cancel(MyApp.getContext());
                        broadcastState();
                        stopSelf();
                    }

        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Measures the real display, then adds the launcher icon as an overlay in the top-start
     * corner, 100 pixels down. If overlay permission is missing, addView throws SecurityException
     * and only a toast is shown, and the service runs on with no visible bubble.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        CaptureState.overlayState = 1;
        bubbleView = new ImageView(this);
        bubbleView.setImageResource(R.mipmap.ic_launcher);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        displayMetrics = new DisplayMetrics();


        // getRealMetrics includes the system bars, so the capture covers the whole screen.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        screenDensity = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // FLAG_NOT_FOCUSABLE keeps key focus away from the bubble and lets touches outside it
        // reach the apps beneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;
        try
        {

            windowManager.addView(bubbleView, params);
        }
       catch (SecurityException e)
        {
            Toast.makeText(getApplicationContext(), "Please permit drawing over other apps permission in your Settings", Toast.LENGTH_LONG).show();
        }

        // workerHandler is assigned on that new thread, so it may still be null for a short time
        // after onCreate returns.
        new LooperThread().start();

        try {
            bubbleView.setOnTouchListener(new BubbleTouchListener(params));
        }
        catch(Exception e)
        {
            Log.d("caught exception","exception");
            e.printStackTrace();
        }
        Log.d("MyService", "Service Oncreate completed");
    }

    /**
     * Uses any projection still held, or asks CaptureState to build one. With a projection, it
     * creates a reader the size of the screen, resets the frame count, attaches the listener and
     * creates a mirroring virtual display that draws into the reader. Without one, consent is
     * asked for again on a separate thread.
     */
    public void startCapture()
    {
        if (mediaProjection == null)
        {
            CaptureState.createProjection();
             mediaProjection = CaptureState.getProjection();
        }

        if (mediaProjection != null)
        {
            // RGBA_8888 has 4 bytes per pixel, which matches the ARGB_8888
            // bitmap copy later. At most 2 images can be held at once.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);

            imageCount = 0;

            // Attached before the virtual display exists, so no early frame arrives without a
            // listener.
            registerImageListener();

            virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            Log.d("4",String.valueOf(13));

        }
        else {
            // Given its own thread because RelaunchRunnable blocks while it waits for consent.
            new Thread(new RelaunchRunnable()).start();

        }
    }


    /**
     * Frames are delivered on the worker looper; a null handler makes ImageReader use the calling
     * thread's looper instead.
     */
    void registerImageListener()
    {
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), workerHandler);

    }

    @Override
    public IBinder onBind(Intent intent)
    {

        return null;
    }

    @Override
    public void onDestroy()
    {
        // Sent first, with whatever the state and notification flag hold at this moment;
        // MainActivity resets only when both read as off.
        broadcastState();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A bubble that addView refused in onCreate has no parent and nothing to remove.
        if (bubbleView.getParent() != null)
            windowManager.removeView(bubbleView);
        // Ends LooperThread; messages already due, such as a posted NotificationTask, still run.
        if (workerHandler != null)
            workerHandler.getLooper().quitSafely();
        stopSelf();
        super.onDestroy();

    }

    /**
     * Shares the running flag and the notification flag with MainActivity through a local
     * broadcast.
     */
    public void broadcastState(){
        Intent intent = new Intent("send");
        // isNotificationEnabled yields a Boolean object that may be null, and the receiver reads a
        // null value as false.
        intent.putExtra("Notificationisenabled",CaptureState.isNotificationEnabled());
        intent.putExtra("OverlayisVisible",CaptureState.overlayState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }


    /**
     * Handles drag, tap and long press on the bubble. DOWN records the start positions and hides
     * the bubble. MOVE follows the finger, and a move of more than 12 pixels on either axis shows
     * the bubble again and cancels the long press. UP starts a capture unless the finger moved far
     * enough on both axes.
     */
    class BubbleTouchListener implements View.OnTouchListener {
        final WindowManager.LayoutParams layoutParams;
        private int startX;
        private int startY;
        private float downX;
        private float downY;
        private long pressTime;
        /**
         * Attached again on every DOWN rather than only once.
         */
        View.OnLongClickListener longClickListener;

        BubbleTouchListener(WindowManager.LayoutParams params) {
            this.layoutParams = params;
            pressTime = 0;
            longClickListener = new LongPressListener();
        }

        /**
         * If the notification flag is known and true, posts a NotificationTask with argument 0 to
         * the worker looper. If it is known and false, marks the overlay as stopped. Then it
         * vibrates for 100 ms and stops the service, whose onDestroy broadcasts the state.
         * Returning true consumes the long click.
         */
        class LongPressListener
               implements View.OnLongClickListener{

            @Override
            public boolean onLongClick(View view)
            {
                if(CaptureState.isNotificationEnabled() != null) {
                    if(CaptureState.isNotificationEnabled())
                    {
                        workerHandler.post(new NotificationTask(MyApp.getContext(), 0));
                    }
                    else
                    {
                        CaptureState.overlayState = 0;
                    }
                }
                Vibrator vibe = (Vibrator) MyApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(100);
                stopSelf();

                return true;
            }

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                // Returning false lets the view's own touch handling run, and that handling is
                // what schedules the long-press callback.
                case MotionEvent.ACTION_DOWN:
                    bubbleView.setOnLongClickListener(longClickListener);
                    pressTime= System.currentTimeMillis();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Hidden as soon as the finger goes down, so a capture started on release does
                    // not include the bubble.
                    bubbleView.setVisibility(View.INVISIBLE);
                    return false;
                case MotionEvent.ACTION_UP:
                    // An unchanged raw X, or a move of under 12 pixels on either axis, falls
                    // through to the capture; only a move of 12 or more on both axes breaks out.
                    if(downX == event.getRawX()) {
                    }
                    else if(Math.abs(downX - event.getRawX()) >= 12 && Math.abs(downY - event.getRawY()) >= 12)
                    {
                        break;
                    }

                    CaptureState.hideView(bubbleView);
                    Log.d("MyService","View invisble executed");
                    // The capture goes ahead only if the bubble is still hidden after hideView.
                    if(bubbleView.getVisibility()==View.INVISIBLE) {
                        Log.d("1",String.valueOf(13));
                        Toast toast = Toast.makeText(getApplicationContext(), "Capturing...Please wait", Toast.LENGTH_LONG);
                        toast.show();
                        Handler handler = new Handler();
                        // The toast is cancelled after 100 ms instead of lasting its long
                        // duration.
                        handler.postDelayed(new ToastDismisser(toast), 100);
                        startCapture();
                        // With a capture under way the bubble stays hidden until its frames are
                        // taken; while consent is asked for again it shows at once.
                        if (mediaProjection == null)
                            bubbleView.setVisibility(View.VISIBLE);
                    }
                    return false;
                // The position follows the finger's raw offset from the DOWN point. For example,
                // with the bubble at (0,100) and the finger moving from (40,140) to (90,200), the
                // bubble goes to (50,160). Returning true consumes the move.
                case MotionEvent.ACTION_MOVE:
                    if(Math.abs(downX -  event.getRawX()) > 12 || Math.abs(downY - event.getRawY()) > 12)
                    {
                        bubbleView.setVisibility(View.VISIBLE);
                        bubbleView.cancelLongPress();
                    }
                    layoutParams.x = startX + (int) (event.getRawX() - downX);
                    layoutParams.y = startY + (int) (event.getRawY() - downY);
                    windowManager.updateViewLayout(v, layoutParams);
                    return true;
            }
            // Reached by an UP that breaks out of its case and by any other action, such as
            // CANCEL.
            return false;
        }

        class ToastDismisser implements Runnable {
            final Toast toast;

            ToastDismisser(Toast t) {
                toast = t;
            }

            @Override
            public void run() {
                toast.cancel();
            }
        }
    }

    /**
     * Gives the service a background looper: it prepares the looper, publishes its Handler in
     * workerHandler, then loops until onDestroy quits it.
     */
    class LooperThread extends Thread
    {
        @Override
        public void run() {
            Looper.prepare();

            workerHandler = new Handler();

            Looper.loop();
        }
    }


        /**
         * Collects the frames for one capture. The first two callbacks each take the newest frame
         * and keep the previous one if the acquire returns null. The third callback reads a count
         * of 2, shows the bubble and saves the kept frame. For example, the counts read 0, 1 and
         * 2, so frames are taken on the first two callbacks and saved on the third.
         */
        class ImageAvailableListener implements ImageReader.OnImageAvailableListener
    {

        @Override
        public void onImageAvailable(ImageReader imageReader)
        {
            Log.d("tag2",""+latestImage);
            // The count checked below is the one read before this call's increment
            int count = imageCount;
            if(imageCount < 2)
            {
                // acquireLatestImage drops older queued frames and returns null if none is ready.
                Image acquired = imageReader.acquireLatestImage();
                if(acquired != null)
                    latestImage = acquired;
                // A second try is made only when no frame has been kept yet.
                if(latestImage == null)
                {
                    latestImage = imageReader.acquireLatestImage();
                    Log.d("tag", latestImage + " ");
                }
                imageCount++;
                Log.d("tag",imageCount+"");


            }
            if(count == 2)
            {
                // The frames are taken, so the bubble can show again.
                bubbleView.post(new Runnable() {
                    @Override
                    public void run() {
                        bubbleView.setVisibility(View.VISIBLE);
                    }
                });
                Image image = latestImage;
                if(image == null)
                {
                    Toast.makeText(getApplicationContext(), "Sorry something went wrong1", Toast.LENGTH_SHORT).show();
                }


                else {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = null;
                    if(planes[0].getBuffer() == null)
                    {
                        Toast.makeText(getApplicationContext(), "Sorry something went wrong2", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The row stride can be larger than width times pixelStride, so the bitmap
                        // is made one full row wide and cropped afterwards. For example, width
                        // 1080, pixelStride 4 and rowStride 4352 give rowPadding 32 and realWidth
                        // 1088.
                        int pixelStride = planes[0].getPixelStride();
                        int rowPadding = planes[0].getRowStride() - screenWidth * pixelStride;
                        int realWidth = screenWidth + rowPadding / pixelStride;
                        Log.d("8",String.valueOf(image.getWidth()));
                        buffer = planes[0].getBuffer();
                        Bitmap bitmap = Bitmap.createBitmap(realWidth, screenHeight, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        // Drops the padding columns on the right, leaving exactly the screen size.
                        Bitmap cropped  = Bitmap.createBitmap(bitmap, 0,0,screenWidth,screenHeight);
                        Log.d("9",String.valueOf(13));
                        // Named after the current time in milliseconds.
                        String fname  = System.currentTimeMillis() + ".png";
                        captureCount++;
                        // A folder named after the app at the root of external storage, the same
                        // folder that OpenGallery lists.
                        File myDir = new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.app_name));



                        if(myDir.exists())
                        {

                            outputFile = new File(myDir, fname);
                        }
                        else
                        {
                            // mkdir creates only the app folder, not its parents, and its result
                            // is not checked; a failure shows up as FileNotFoundException below.
                            myDir.mkdir();
                            outputFile = new File(myDir, fname);
                        }


                        Log.i("xxxxxxxxxxxxxxxxxxxxx","image saved in"+  myDir + "/" +  fname );
                        FileOutputStream out = null;
                        try {

                            out = new FileOutputStream(outputFile);
                            // PNG is lossless, so compress ignores the quality value of 100.
                            cropped.compress(Bitmap.CompressFormat.PNG,100, out);
                            out.close();
                        }
                        catch(FileNotFoundException e)
                        {
                            Log.d("FilenotfoundException","exception");
                            e.printStackTrace();
                            CaptureState.overlayState = 0;
                            Intent intent = new Intent(getApplicationContext(), MyService.class);
                            stopService(intent);
                            Log.i("abcdefg","image saved in"+  myDir  + fname );


                            // Releasing the image, display and projection
                            latestImage.close();
                            imageReader.close();
                            virtualDisplay.release();
                            Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.vibrate(100);

                            Log.d("10",String.valueOf(13));
                            mediaProjection.stop();
                            mediaProjection = null;
                            return;

                        }
                        catch(IOException e)
                        {
                            // The PNG is written; only closing failed. Release goes on as below.
                            e.printStackTrace();
                        }

                        // On the success path the frame, reader, display and projection are
                        // released and mediaProjection is set to null, so the next tap builds a
                        // fresh projection in startCapture.
                        Log.i("abcdefgh","image saved in"+  myDir  + fname );

                        latestImage.close();
                        imageReader.close();
                        virtualDisplay.release();
                        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(100);

                        Log.d("10",String.valueOf(13));
                        mediaProjection.stop();
                        mediaProjection = null;
                    }

                }
            }
        }
    }

    /**
     * Starts the relaunch activity, then blocks on CaptureState.projectionLock until a notify on
     * that lock arrives. It then repeats startCapture's setup with the projection that
     * CaptureState builds. An interrupt is only printed, and the setup goes on anyway.
     */
    class RelaunchRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(MyApp.getContext(), relaunch.class);
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            MyApp.getContext().startActivity(intent);

            synchronized (CaptureState.projectionLock) {
                try {
                    CaptureState.projectionLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            CaptureState.createProjection();
            mediaProjection = CaptureState.getProjection();

            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);

            imageCount = 0;


            registerImageListener();

            virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            Log.d("5",String.valueOf(13));
        }
    }
}
