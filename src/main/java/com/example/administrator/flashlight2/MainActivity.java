/*
 * Main screen of a flashlight app, with an on/off switch, a cyclic wheel of modes "0" to "9" plus
 * "sos", and a compass. Switch and wheel changes go to a bound MainService, through setMode,
 * changeMode or its selectedItem field. StateEvents arriving over EventBus switch the screen
 * between its on and off looks or close it. The camera permission must be granted before
 * setupPreview runs and the service is bound. The static MainService.camera,
 * MainService.cameraHolder and the "flashlight2_is_service_running" preference are shared with the
 * service, while onResume and onPause start and stop the sensor listener and the 20 ms needle loop
 * through the paused flag.
 */
package com.example.administrator.flashlight2;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.flashlight.wheelview.AbstractWheel;
import com.example.flashlight.wheelview.ArrayWheelAdapter;
import com.example.flashlight.wheelview.OnWheelChangingListener;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import fenvaro.app.tools.light.flashlight.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvaro.android.xmlparser.AppInfo;
import net.fenvaro.android.xmlparser.AppInfoLoadedListener;
import net.fenvaro.android.xmlparser.BannerAdListener;
import net.fenvaro.android.xmlparser.GiftActivity;
import net.fenvaro.android.xmlparser.PromotionManager;
import net.fenvaro.android.xmlparser.ads.AdsManager;
import net.fenvaro.android.xmlparser.ads.InterstitialAdListener;
import net.fenvaro.android.xmlparser.application.AbstractApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements SurfaceHolder.Callback so the 1x1 surface from setupPreview can reattach the camera
 * preview, and AppInfoLoadedListener to receive the promotion list requested in onCreate.
 */
public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback, AppInfoLoadedListener {

    private LinearLayout adContainer;

    /**
     * Becomes true in the banner's onAdLoaded and false in onDestroy; showOffState reveals the ad
     * container only when this is true, so an empty container is never shown.
     */
    private boolean adLoaded = false;

    private final float scale = 1.0f;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private AbstractWheel wheel;
    private ImageView soundImage;
    private MySwitchButton switchButton;

    private RelativeLayout underLayout;

    Vibrator vibrator;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    public static MainActivity instance;
    /**
     * Set in onServiceConnected and nulled by stopFlashlight and onDestroy; every use first checks
     * it for null, because binding completes asynchronously after onCreate.
     */
    MainService mainService;
    private ImageView settingImage;

    /**
     * Flipped by the sound icon; gates the click sounds of both the wheel and the switch.
     */
    boolean soundEnabled = true;
    SoundPool soundPool;
    /**
     * Keys 1, 2 and 3 map to the SoundPool ids of the wheel tick, switch_in and switch_out sounds
     * loaded in onCreate.
     */
    HashMap<Integer, Integer> soundIds = new HashMap<>();
    private ImageView logoView;
    /**
     * Created on the main thread, so rotateRunnable runs there and may redraw compassView.
     */
    protected final Handler uiHandler = new Handler();

    private AdView adView;

    /**
     * Both hasCamera and cameraUsable must be true, or onCreate only shows the no-flashlight toast
     * instead of reading the flash state.
     */
    boolean hasCamera;
    boolean cameraUsable;

    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * targetAzimuth is the latest sensor heading in [0, 360); displayAzimuth is what the needle
     * shows and trails it a little each tick.
     */
    private float targetAzimuth;
    private float displayAzimuth;
    private AccelerateInterpolator interpolator;
    /**
     * True from onCreate until onResume and again after onPause; rotateRunnable stops reposting
     * itself while it is set.
     */
    private boolean paused;
    CompassView compassView;
    // Eases the compass needle toward the latest sensor heading every 20 ms.
    protected Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // Once paused is seen, the loop does not repost, so onResume must post the runnable
            // again to restart it.
            if (null != compassView && !paused) {
                if (displayAzimuth != targetAzimuth) {
                    float target = targetAzimuth;
                    // Takes the shorter way round the dial: with target 10 and display 350 the gap
                    // is -340, so target becomes 370 and the needle moves +20 through north
                    // instead of sweeping back 340 degrees.
                    if (target - displayAzimuth > 180) {
                        target -= 360;
                    } else if (target - displayAzimuth < -180) {
                        target += 360;
                    }
                    float offset = target - displayAzimuth;
                    // The clamp only picks the interpolation input below; the step itself is
                    // always computed from the unclamped gap.
                    if (Math.abs(offset) > 1) {
                        if (offset > 0) {
                            offset = 1;
                        } else {
                            offset = -1;
                        }
                    }
                    // With the default AccelerateInterpolator, getInterpolation(t) is t*t, so 0.3
                    // gives 0.09 and 0.4 gives 0.16. Each tick covers that share of the remaining
                    // gap, 0.16 once the clamped offset reaches 1 degree: a 20 degree gap moves
                    // 3.2 degrees, a 0.5 degree gap 0.045.
                    float diff = ((target - displayAzimuth) * interpolator
                            .getInterpolation(Math.abs(offset) >= 1 ? 0.4f
                                    : 0.3f));
                    // Adding 720 keeps the sum positive before %, because Java's % keeps the sign:
                    // display 2 with diff -3.2 gives 718.8 % 360 = 358.8.
                    displayAzimuth = ((displayAzimuth + diff) + 720) % 360;
                    compassView.azimuth = displayAzimuth;
                    compassView.invalidate();
                }
                // Reposts even when the needle has settled, so new sensor readings are picked up
                // within 20 ms.
                uiHandler.postDelayed(rotateRunnable, 20);
            }
        }
    };

    /**
     * Only CAMERA is needed; onRequestPermissionsResult retries with this same array.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA};
    Handler delayHandler = new Handler();
    /**
     * Holds the stream id returned by the last SoundPool.play call, which is 0 when playback could
     * not start.
     */
    int streamId = -1;
    Runnable soundRunnable = () -> noOp();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Published right after the layout is set, before any other setup can fail.
        instance = this;
        PackageManager pm = getPackageManager();
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        cameraUsable = CameraUtils.isCameraUsable(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (soundPool == null) {
            // Three simultaneous streams on the system stream; load returns ids at once while
            // decoding continues in the background.
            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
            soundIds.put(1, soundPool.load(this, R.raw.adjustment_move, 1));
            soundIds.put(2, soundPool.load(this, R.raw.switch_in, 1));
            soundIds.put(3, soundPool.load(this, R.raw.switch_out, 1));
        }
        // The isRegistered check keeps a second registration of the same subscriber from being
        // attempted.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        targetAzimuth = 0;
        displayAzimuth = 0;
        interpolator = new AccelerateInterpolator();
        // The needle loop stays stopped until onResume clears this flag.
        paused = true;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without this sensor type; onResume and onPause check for null before
        // registering and unregistering.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        adContainer = findViewById(R.id.googlead);
        findViewById(R.id.fl_gift_main).setOnClickListener(this::openGift);
        logoView = findViewById(R.id.logo);
        underLayout = findViewById(R.id.under_layout);

        soundImage = findViewById(R.id.sound_img);
        soundImage.setOnClickListener(this::toggleSound);

        settingImage = findViewById(R.id.setting_img);
        settingImage.setOnClickListener(this::openSettings);

        compassView = findViewById(R.id.compass_img);
        switchButton = findViewById(R.id.btn);
        switchButton.setOnSwitchStateListener(this::onSwitchChanged);
        try {
            // Without a usable camera only a toast is shown; the wheel, switch and service binding
            // below are still set up.
            if (!hasCamera || !cameraUsable) {
                Toast.makeText(AbstractApplication.getApplication(), getResources().getString(R.string.no_flashlight_tip), Toast.LENGTH_LONG).show();

            } else {
                // On N and later a "getState" StateEvent is posted instead of reading the camera;
                // this activity receives it too, and onEventMainThread ignores it because it acts
                // only on "on", "off" and "close".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    EventBus.getDefault().post(new StateEvent("getState"));
                } else {
                    // Below N the shared Camera is opened here if no one has opened it; a failed
                    // open or a flash mode of off shows the off state, and any other mode shows
                    // the on state.
                    if (MainService.camera == null) {
                        MainService.camera = MainService.openCamera();
                        if (MainService.camera == null || MainService.camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            showOffState();
                        } else {
                            showOnState();
                        }
                    } else {
                        if (MainService.camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            showOffState();
                        } else {
                            showOnState();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while opening or querying the camera, for example from getParameters,
            // ends in this toast rather than a crash.
            Toast.makeText(AbstractApplication.getApplication(), getString(R.string.camera_open_error_tip), Toast.LENGTH_SHORT).show();
        }

        wheel = findViewById(R.id.hour_horizontal);
        // Cyclic, so scrolling past "sos" wraps back to "0".
        wheel.setCyclic(true);
        // horizontal
        ArrayWheelAdapter adapter = new ArrayWheelAdapter<>(this, new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "sos"});
        adapter.applyItemStyle();
        adapter.applyTextStyle();
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(0);
        // Called for each item change while the wheel moves, so sound and vibration repeat per
        // step.
        wheel.addChangingListener(new OnWheelChangingListener() {
            @Override
            public void onChanging(AbstractWheel wheel) {
                // Any Exception or Error thrown by vibrate is swallowed so scrolling carries on
                // without vibration.
                try {
                    vibrator.vibrate(200);
                } catch (Exception e) {

                } catch (Error e) {

                }
                if (soundEnabled) {
                    streamId = soundPool.play(soundIds.get(1), 1, 1, 0, 0, 1);
                    delayHandler.post(soundRunnable);
                }
                // The mode is the index as a decimal string, so the "sos" item is sent as "10",
                // not as its label.
                String mode = String.valueOf(wheel.getCurrentItem());
                if (mainService != null) {
                    // While the on state is shown the new mode is applied at once with changeMode;
                    // otherwise only the service's selectedItem is recorded.
                    if (onStateShown) {
                        mainService.changeMode(mode);
                    } else {
                        mainService.selectedItem = mode;
                    }
                }
            }
        });
        // Request code 1 is the only code onRequestPermissionsResult handles.
        requestPermissionsAndBind(this, permissions, 1);
        PromotionManager.initAppList(this, "/ToolAppList.xml");
        PromotionManager.loadAppInfo(this, this);
        if (!PromotionManager.isAdFree(this)) {
            AdsManager.getInstance();
            // The banner is revealed on load only when the light is off, because showOnState hides
            // the container and showOffState re-shows it.
            adView = AdsManager.loadBanner(this, adContainer, new BannerAdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (null != adContainer && !PromotionManager.isAdFree(getApplication()) && !onStateShown) {
                        adContainer.setVisibility(View.VISIBLE);
                    }
                    adLoaded = true;
                }
            });
            // Preloads an interstitial so openSettings can show one before opening the settings
            // screen.
            if (!AdsManager.getInstance().isInterstitialLoaded()) {
                AdsManager.getInstance().loadInterstitial(getApplicationContext(), 5, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PromotionManager.onStart(this);
    }

    /**
     * Makes the preview surface 1x1 and transparent, so the camera has a preview display that
     * stays effectively invisible. The holder is published through MainService.cameraHolder, and
     * surface callbacks come back to this activity.
     */
    private void setupPreview() {
        surfaceView = findViewById(R.id.surface_view);
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = 1;
        layoutParams.height = 1;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setZOrderOnTop(true);
        surfaceView.setBackgroundColor(PixelFormat.TRANSPARENT);
        surfaceHolder = surfaceView.getHolder();
        MainService.cameraHolder = surfaceHolder;
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Only permissions not yet granted are requested, with requestCode, which the callers
     * always give as 1 and onRequestPermissionsResult checks. When all are granted, the preview
     * surface is set up and MainService is bound with BIND_AUTO_CREATE.
     */
    final void requestPermissionsAndBind(Activity activity, String[] permissions, int requestCode) {
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // When something is missing, binding waits until onRequestPermissionsResult gets the
        // user's answer.
        if (!permissionList.isEmpty()) {
            String[] array = new String[permissionList.size()];
            for (int i = 0; i < permissionList.size(); i++) {
                array[i] = permissionList.get(i);
            }
            ActivityCompat.requestPermissions(activity, array, requestCode);
        } else {
            // The current wheel index is sent to the service as the "result" extra.
            String mode = String.valueOf(wheel.getCurrentItem());
            Intent intent = new Intent(this, MainService.class);
            intent.putExtra("result", mode);
            setupPreview();
            // This path binds without calling startService here, whatever the preference says.
            boolean isServiceRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("flashlight2_is_service_running", false);
            if (isServiceRunning) {
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PromotionManager.onActivityResult(this, requestCode, resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, used by requestPermissionsAndBind, is handled.
        if (1 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // A grant repeats the binding done by requestPermissionsAndBind. It also calls
                // startService when the preference says the service is not running, so the service
                // is started as well as bound.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String mode = String.valueOf(wheel.getCurrentItem());
                    Intent intent = new Intent(this, MainService.class);
                    intent.putExtra("result", mode);
                    setupPreview();
                    boolean isServiceRunning = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("flashlight2_is_service_running", false);
                    if (isServiceRunning) {
                        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    } else {
                        startService(intent);
                        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    }
                } else {
                    // The index is copied to a final local because the dialog listener cannot
                    // capture the loop variable.
                    final int index = i;
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.tip));
                    dialog.setIcon(R.drawable.icon_logo_);
                    dialog.setMessage(getString(R.string.pemission_tip));
                    dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[index])) {
                                // The user chose "don't ask again": open the app's system settings page instead.
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // API 9 and later open the app-details settings page with a
                                // package: URI; older releases address the legacy settings
                                // component by class name with the package as an extra.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                                }
                                startActivity(intent);
                                // The activity closes after sending the user to settings.
                                finish();
                            } else {
                                // Asks again with the full permission array, which re-runs the
                                // checks and binds once everything is granted.
                                requestPermissionsAndBind(MainActivity.this, MainActivity.this.permissions, 1);
                            }
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // Not cancelable, so the user must pick either retry or exit.
                    dialog.setCancelable(false);
                    dialog.create().show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != orientationSensor) {
            // Game rate gives frequent headings for the 20 ms needle loop.
            sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        paused = false;
        // Restarts the needle loop that paused stopped in onPause.
        uiHandler.postDelayed(rotateRunnable, 20);
        MobclickAgent.onResume(this);
        PromotionManager.onResume(this);
        if (PromotionManager.hasPendingPrompt()) {
            PromotionManager.showPendingPrompt(this);
        }
        invalidateOptionsMenu();
        // Hides the banner when the app has become ad-free, for example after a purchase made
        // while away.
        if (PromotionManager.isAdFree(this)) {
            if (null != adContainer) {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so any closing of the screen is left to
        // PromotionManager.onBackPressed.
        PromotionManager.onBackPressed(this);
    }

    private static void noOp() {
    }

    private void openGift(View view) {
        startActivity(new Intent(this, GiftActivity.class));
    }

    private void toggleSound(View view) {
        if (soundEnabled) {
            soundImage.setImageResource(R.drawable.icon_close_sound_normal);
            soundEnabled = false;
        } else {
            soundImage.setImageResource(R.drawable.icon_sound_normal);
            soundEnabled = true;
        }
    }

    private void openSettings(View view) {
        // With ads, the settings screen opens directly while the light is on. While it is off, an
        // interstitial is tried first, and settings open when it closes or at once if
        // showInterstitial returns false.
        if (!PromotionManager.isAdFree(this)) {
            if (onStateShown) {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
            } else {
                if (!AdsManager.getInstance().showInterstitial(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdClosed() {
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        startActivity(intent);
                    }
                })) {
                    Intent intent = new Intent(this, SettingActivity.class);
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * True after showOnState and false after showOffState; it decides banner visibility, whether
     * wheel changes apply at once, and whether an interstitial precedes settings.
     */
    boolean onStateShown = false;

    /**
     * A state of true matches the close icon and switch state that showOffState sets, and plays
     * switch_out (key 3); false plays switch_in (key 2).
     */
    private void onSwitchChanged(boolean state) {
        switchButton.setSwitchImageResource(state ? R.drawable.switch_icon_close : R.drawable.switch_icon_open);
        if (soundEnabled) {
            streamId = soundPool.play(soundIds.get(state ? 3 : 2), 1, 1, 0, 0, 1);
            delayHandler.post(soundRunnable);
        }
        String mode = String.valueOf(wheel.getCurrentItem());
        if (mainService != null) {
            // Only the service is told; the on or off look changes when showOnState or
            // showOffState is called, not here.
            mainService.setMode(mode);
        }
    }

    /**
     * Turns the light off through the service, then either releases the shared Camera or, on N and
     * later without one, turns the flash off. It clears the shared holder, marks the service not
     * running in preferences, unbinds and stops the service. The preference is written through the
     * service context before unbinding.
     */
    public final void stopFlashlight() {
        if (mainService != null) {
            mainService.stopLight(false);
            if (MainService.camera != null) {
                MainService.camera.stopPreview();
                MainService.camera.release();
                MainService.camera = null;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mainService.setFlashOn(false, null);
                }
            }
            MainService.cameraHolder = null;
            mainService.lightOn = false;
            PreferenceManager.getDefaultSharedPreferences(mainService).edit().putBoolean("flashlight2_is_service_running", false).apply();
        }
        // Unbinding happens only when a connection exists, since unbindService is only valid for a
        // bound connection.
        if (mainService != null) {
            unbindService(serviceConnection);
        }
        mainService = null;
        // Called even when no service was bound.
        stopService(new Intent(this, MainService.class));
    }

    /**
     * Hides the banner, switches to the on background and sets the switch to the state
     * onSwitchChanged treats as on.
     */
    public final void showOnState() {
        onStateShown = true;
        if (null != adContainer) {
            adContainer.setVisibility(View.GONE);
        }
        underLayout.setBackgroundResource(R.drawable.bg_on);
        switchButton.setSwitchState(false);
        switchButton.setSwitchImageResource(R.drawable.switch_icon_open);
    }

    /**
     * The banner returns only when it has loaded and the app is not ad-free.
     */
    public final void showOffState() {
        onStateShown = false;
        if (adLoaded && !PromotionManager.isAdFree(getApplication())) {
            if (null != adContainer) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
        underLayout.setBackgroundResource(R.drawable.bg_off);
        switchButton.setSwitchState(true);
        switchButton.setSwitchImageResource(R.drawable.switch_icon_close);
    }

    /**
     * With no threadMode given, EventBus calls this on the posting thread, so the view changes
     * here rely on posts being made from the main thread.
     */
    @Subscribe
    public void onEventMainThread(StateEvent stateEvent) {
        String state = stateEvent.state;
        // "close" finishes the screen; any state other than "on" and "off", such as "getState",
        // leaves the screen unchanged.
        if (TextUtils.equals("close", stateEvent.state)) {
            this.finish();
            return;
        }
        if (state.equals("on")) {
            this.showOnState();
        } else if (state.equals("off")) {
            this.showOffState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting paused makes the next rotateRunnable tick stop without reposting.
        paused = true;
        if (null != orientationSensor) {
            sensorManager.unregisterListener(orientationListener);
        }
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        try {
            // The shared camera is released first and then checked again, so the stopPreview
            // branch below runs only if releaseCamera left it set.
            if (MainService.camera != null) {
                MainService.releaseCamera();
            }
            if (mainService != null) {
                mainService.stopLight(false);
                if (MainService.camera != null) {
                    MainService.camera.stopPreview();
                    MainService.camera.release();
                    MainService.camera = null;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mainService.setFlashOn(false, null);
                    }
                }
                MainService.cameraHolder = null;
                mainService.lightOn = false;
                // Stops the service, tears down its work and receiver, and records it as not
                // running before the connection is dropped.
                mainService.stopSelf();
                mainService.stopAll();
                mainService.unregisterReceiver(mainService.receiver);
                mainService.receiver = null;
                PreferenceManager.getDefaultSharedPreferences(mainService).edit().putBoolean("flashlight2_is_service_running", false).apply();
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            // Any failure during teardown shows this toast, and the cleanup below still runs.
            Toast.makeText(AbstractApplication.getApplication(), getString(R.string.camera_open_error_tip), Toast.LENGTH_SHORT).show();
        }
        // Cleared even when teardown failed, so getInstance no longer returns a destroyed
        // activity.
        instance = null;
        this.mainService = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        PromotionManager.release();
        if (null != adView) {
            adView.destroy();
        }
        adLoaded = false;
        if (null != adContainer) {
            adContainer.removeAllViews();
        }
        super.onDestroy();
    }

    /**
     * On connect, the wheel is synced to the service only when the preference says it was already
     * running. "sos" maps to index 10, and any other value must be a decimal index because
     * Integer.parseInt throws otherwise; for example, "3" selects item 3.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mainService = binder.getService();
            boolean isServiceRunning = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("flashlight2_is_service_running", false);
            if (isServiceRunning) {
                if (mainService.selectedItem.equals("sos")) {
                    wheel.setCurrentItem(10);
                } else {
                    wheel.setCurrentItem(Integer.parseInt(mainService.selectedItem));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (CameraUtils.isCameraReady()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mainService != null) {
                    mainService.updateFlash(false);
                } else {
                    if (MainService.camera != null) {
                        MainService.camera.stopPreview();
                        MainService.camera.setPreviewDisplay(surfaceHolder);
                        MainService.camera.startPreview();
                    }
                }
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (CameraUtils.isCameraReady()) {
            try {
                if (MainService.camera != null) {
                    MainService.camera.setPreviewDisplay(surfaceHolder);
                }
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onAppInfoLoaded(ArrayList<AppInfo> arrayList) {
        PromotionManager.setAppInfoList(arrayList);
        PromotionManager.applyAppInfo(this);
        return true;
    }

    private SensorEventListener orientationListener = new SensorEventListener() {
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            x *= -1.0f;
            targetAzimuth = ((x + 720) % 360);
        }
    };


}
