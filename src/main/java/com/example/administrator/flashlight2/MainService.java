/*
 * Owns the flash for the app. setMode toggles the light, changeMode swaps the pattern while the
 * light is on, and a Runnable on the main looper walks the on and off times. The camera handles
 * are static fields shared with CameraUtils and the screen. The service answers state queries over
 * EventBus and keeps a preference flag that is true only between onCreate and onDestroy. A
 * broadcast receiver for the notification's Close action routes into close().
 */
package com.example.administrator.flashlight2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import androidx.core.app.NotificationCompat;

import fenvaro.app.tools.light.flashlight.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Drives the flash in the wheel's mode: "0" steady, "1" to "9" blinking, faster for higher
 * numbers, and "sos". MainActivity binds it; while the light is on an ongoing notification offers
 * Close.
 */
public class MainService extends Service {

    /**
     * Sent only by the notification's action, which is made explicit to this package; the receiver
     * registered in onCreate listens for this action alone.
     */
    static final String ACTION_CLOSE = "fenvaro.app.tools.light.flashlight.CLOSE";
    private static final String CHANNEL_ID = "flashlight";
    private static final int NOTIFICATION_ID = 1;
    /**
     * S-O-S in Morse code as on and off times in ms: dots of 200, dashes of 600, and a longer
     * pause before the pattern repeats.
     */
    private static final long[] SOS = {200, 200, 200, 200, 200, 600,
            600, 200, 600, 200, 600, 600,
            200, 200, 200, 200, 200, 1400};

    /**
     * The legacy camera below N, and the holder of MainActivity's preview surface.
     */
    public static Camera camera;
    /**
     * openCamera gives the preview to this holder when it is set; it is left null here and must be
     * set from outside.
     */
    public static SurfaceHolder cameraHolder;
    /**
     * The flash camera's id from N on; null when there is none.
     */
    static String cameraId;

    /**
     * The wheel's index as text. It starts as "0", the steady light, and is replaced by any
     * "result" extra in a start or bind intent.
     */
    public String selectedItem = "0";
    /**
     * Whether the switch is on; flashOn, below, says whether the current step lights the flash,
     * and updateFlash needs both.
     */
    public boolean lightOn;
    public BroadcastReceiver receiver;

    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so pattern steps run on the main thread; in Robolectric the main
     * looper's clock drives them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running pattern's times, starting with the flash on; null for the steady light.
     */
    private long[] pattern;
    /**
     * Index of the next time in pattern to apply. Even indices are on times and odd ones off
     * times.
     */
    private int step;
    private boolean flashOn;

    // Each step switches the flash and waits for its time; the pattern repeats until stopAll.
    private final Runnable patternRunnable = new Runnable() {
        @Override
        public void run() {
            // Every pattern has an even length (2 for a blink, 18 for SOS), so after wrapping step
            // 0 is again an on time.
            flashOn = step % 2 == 0;
            setFlashOn(flashOn, camera);
            // The delay is this step's own time. For mode "1", {500, 500}, the flash is on for 500
            // ms, then off for 500 ms, and so on.
            handler.postDelayed(this, pattern[step]);
            step = (step + 1) % pattern.length;
        }
    };

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Looked up once, so a camera that appears later is not seen until the service is
            // created again.
            cameraId = CameraUtils.flashCameraId(this);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                close();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        // From Tiramisu a runtime receiver must declare whether it is exported; it is kept
        // unexported because only this package's pending intent sends the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        EventBus.getDefault().register(this);
        // onDestroy writes false under the same key, so the flag shows whether a service instance
        // is alive.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("flashlight2_is_service_running", true).apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readSelectedItem(intent);
        // After the system kills the process, the service is not recreated by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readSelectedItem(intent);
        return binder;
    }

    private void readSelectedItem(Intent intent) {
        // A null intent is tolerated, because a bind can pass one. A missing extra keeps the
        // earlier item.
        String result = intent == null ? null : intent.getStringExtra("result");
        if (result != null) {
            selectedItem = result;
        }
    }

    @Override
    public void onDestroy() {
        // Passing false turns the flash off without posting an "off" event while the service goes
        // away.
        stopLight(false);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("flashlight2_is_service_running", false).apply();
        super.onDestroy();
    }

    /**
     * The switch: turns the light on in the given mode, or off when it is on.
     */
    public void setMode(String mode) {
        // While the light is on, the call switches it off and ignores mode.
        if (lightOn) {
            stopLight(true);
            return;
        }
        selectedItem = mode;
        // Below N the legacy camera must be open before startPattern can set its flash mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && camera == null) {
            camera = openCamera();
        }
        lightOn = true;
        // The first flash change comes before the notification and the "on" event, so listeners
        // hear "on" with the flash already set.
        startPattern(mode);
        showNotification();
        EventBus.getDefault().post(new StateEvent("on"));
    }

    public void changeMode(String mode) {
        selectedItem = mode;
        if (lightOn) {
            // While off, only the item is recorded; setMode takes its mode from its own argument.
            startPattern(mode);
        }
    }

    private void startPattern(String mode) {
        // Clearing queued steps first keeps an old pattern from running next to the new one, and
        // step 0 restarts the new one on an on time.
        stopAll();
        step = 0;
        pattern = patternOf(mode);
        if (pattern == null) {
            flashOn = true;
            setFlashOn(true, camera);
        } else {
            // Run directly rather than posted, so the first on step happens before this method
            // returns.
            patternRunnable.run();
        }
    }

    /**
     * Returns null for the steady light of "0"; "1" to "9" blink with equal on and off times,
     * shorter for higher numbers.
     */
    static long[] patternOf(String mode) {
        // The wheel hands on its index, so its last item, sos, arrives as "10".
        if ("sos".equals(mode) || "10".equals(mode)) {
            // The wheel's last index, "10", and the literal "sos" both select the Morse pattern.
            return SOS;
        }
        // Any mode that is neither numeric nor sos makes parseInt throw NumberFormatException.
        int speed = Integer.parseInt(mode);
        if (speed == 0) {
            return null;
        }
        // Integer division: "1" gives 1000 / 2 = 500 ms, "2" gives 333 ms and "9" gives 100 ms,
        // each used for both the on time and the off time.
        long time = 1000 / (speed + 1);
        return new long[]{time, time};
    }

    /**
     * Stops the pattern and turns the flash off; post says whether to post StateEvent("off").
     */
    public void stopLight(boolean post) {
        // Queued steps are removed before the flash is switched off; otherwise a step already
        // posted could light it again.
        stopAll();
        lightOn = false;
        flashOn = false;
        setFlashOn(false, camera);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (post) {
            EventBus.getDefault().post(new StateEvent("off"));
        }
    }

    public void stopAll() {
        handler.removeCallbacks(patternRunnable);
    }

    /**
     * Puts the flash back in the state that lightOn and the pattern say; post says whether to
     * post that state as a StateEvent.
     */
    public void updateFlash(boolean post) {
        // Both flags must hold: during the off time of a blink flashOn is false, so the flash
        // stays dark even though the light is on.
        setFlashOn(lightOn && flashOn, camera);
        if (post) {
            EventBus.getDefault().post(new StateEvent(lightOn ? "on" : "off"));
        }
    }

    /**
     * With a legacy camera, sets its flash mode; without one, from N on, the torch of the flash
     * camera.
     */
    public void setFlashOn(boolean on, Camera camera) {
        try {
            // A non-null legacy camera takes precedence even from N on; the torch API is used only
            // when no legacy camera is passed.
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cameraId != null) {
                ((CameraManager) getSystemService(CAMERA_SERVICE)).setTorchMode(cameraId, on);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so callers never see them and lightOn and
            // flashOn keep the values already set.
            e.printStackTrace();
        }
    }

    /**
     * Opens the legacy camera and starts its preview, on MainActivity's surface when it exists.
     * Returns null when no camera can be opened.
     */
    public static Camera openCamera() {
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none.
            Camera opened = Camera.open();
            if (opened != null) {
                if (cameraHolder != null) {
                    // The preview display is attached before startPreview, as the legacy camera
                    // requires.
                    opened.setPreviewDisplay(cameraHolder);
                }
                opened.startPreview();
            }
            return opened;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void releaseCamera() {
        // The preview is stopped before release, and the field is cleared so that a later
        // openCamera opens the camera again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Subscribe
    public void onStateEvent(StateEvent stateEvent) {
        // Only "getState" gets an answer. The service's own "on" and "off" posts also reach this
        // subscriber but are ignored, so answering does not loop.
        if ("getState".equals(stateEvent.state)) {
            EventBus.getDefault().post(new StateEvent(lightOn ? "on" : "off"));
        }
    }

    /**
     * The notification's Close: the light goes off, the screen stops the service and finishes.
     */
    private void close() {
        stopLight(false);
        // With a screen present, the screen stops the service; with none, the service stops
        // itself. Either way "close" is posted afterwards.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().stopFlashlight();
        } else {
            stopSelf();
        }
        EventBus.getDefault().post(new StateEvent("close"));
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so doing this
            // on every showNotification is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // setPackage makes the broadcast explicit, so it reaches the unexported receiver
        // registered in onCreate.
        Intent close = new Intent(ACTION_CLOSE).setPackage(getPackageName());
        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0, close, PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away; stopLight removes it by the same
        // NOTIFICATION_ID.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_logo_)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .addAction(0, getString(R.string.close), closeIntent)
                .build());
    }
}
