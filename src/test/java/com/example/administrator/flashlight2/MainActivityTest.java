/*
 * Robolectric tests that drive MainActivity against the real MainService and a fake flash camera.
 * Each test launches the screen, clicks buttons, taps the wheel and advances the main looper's
 * clock, then checks the torch, drawables, sounds, dialogs, notifications and stopped services.
 * setUp gives every test a flash camera. tearDown destroys what is still alive and clears the
 * ad-free flag, since MainService's camera fields and that flag are static and would otherwise
 * carry over to the next test.
 */
package com.example.administrator.flashlight2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.example.flashlight.wheelview.AbstractWheel;
import com.google.android.gms.ads.AdView;

import fenvaro.app.tools.light.flashlight.R;

import net.fenvaro.android.xmlparser.GiftActivity;
import net.fenvaro.android.xmlparser.PromotionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One full SOS cycle sampled every 100 ms: each 200-ms time gives two characters, each 600
     * gives six, the 1400-ms pause gives fourteen, and the final "11" is the cycle starting again.
     * That makes 68 samples for 6800 ms plus 2.
     */
    private static final String SOS_TRACE = "11001100110000001111110011111100111111000000"
            + "11001100110000000000000011";

    private Application app;
    private ServiceController<MainService> serviceController;
    private MainService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = Device.withFlashCamera();
    }

    @After
    public void tearDown() {
        PromotionManager.setAdFree(false);
        // Some tests finish or destroy the screen themselves, so it is destroyed here only if it
        // is still alive.
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    /**
     * Without the service the camera permission is not granted, and the permission tests expect
     * the screen to ask for it with request code 1.
     */
    private void launch(boolean withService) {
        if (withService) {
            serviceController = Device.serveMainService("0");
            service = serviceController.get();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void tapWheel(boolean right) {
        AbstractWheel wheel = activity.findViewById(R.id.hour_horizontal);
        // x = 1 or width - 1 falls outside the middle slot, so the tap moves the wheel one item
        // left or right.
        float x = right ? wheel.getWidth() - 1 : 1;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle runs whatever the click posted to the main looper before the test checks the
        // result.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The torch, read every 100 ms.
     */
    private String trace(int samples) {
        // Each sample is taken before the clock advances, so the first character is the state
        // right after the switch. Mode "1" gives "1111100000" for ten samples.
        StringBuilder trace = new StringBuilder();
        for (int i = 0; i < samples; i++) {
            trace.append(Device.torch() ? '1' : '0');
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return trace.toString();
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private int drawableOf(View view) {
        // The shadow's getCreatedFromResId shows which resource built the drawable; an ImageView
        // is checked by its image, any other view by its background.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private boolean played(int rawId) {
        return shadowOf(activity.soundPool).wasResourcePlayed(rawId);
    }

    @Test
    public void startShowsTheScreenWithoutToast() {
        launch(true);
        for (int id : new int[]{R.id.under_layout, R.id.googlead, R.id.fl_gift_main, R.id.logo, R.id.sound_img,
                R.id.setting_img, R.id.compass_img, R.id.btn, R.id.hour_horizontal, R.id.surface_view}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(R.drawable.bg_off, drawableOf(activity.findViewById(R.id.under_layout)));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startWithoutFlashShowsTip() {
        // With the only camera removed there is no flash, and the screen shows the no-flash tip.
        shadowOf(app.getSystemService(android.hardware.camera2.CameraManager.class)).removeCamera(Device.CAMERA_ID);
        launch(true);
        assertEquals(app.getString(R.string.no_flashlight_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionStartsAndBindsTheService() {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Tapping before the grant selects index 1, which is expected later as the "result" extra
        // of the start intent.
        tapWheel(true);

        // The user grants the camera at the prompt; the host serves MainService to bindService and
        // creates it when it is started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        serviceController = Robolectric.buildService(MainService.class);
        // onBind(null) is accepted because readSelectedItem tolerates a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), serviceController.get().onBind(null));
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("result"));
        // startService is followed by bindService, which Robolectric records as a start too.
        assertEquals(started, shadowOf(app).getNextStartedService());
        // Creating the service from the recorded intent and running its start command makes it
        // read "1" just as the system would.
        serviceController.withIntent(started).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // After idle, the screen's service connection has received this very instance.
        assertEquals(serviceController.get(), activity.mainService);
    }

    @Test
    public void deniedPermissionShowsTip() {
        launch(false);
        String[] camera = {Manifest.permission.CAMERA};
        // PERMISSION_DENIED is -1, the value passed literally in deniedPermissionExitCloses.
        int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        // OK asks again while the rationale may be shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(1, camera, denied);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A different request object shows that the screen asked for the permission again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // After "don't ask again", OK opens the app's settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(1, camera, denied);
        shadowOf(activity).clearNextStartedActivities();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionExitCloses() {
        launch(false);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchTurnsTheLightOnAndOff() {
        launch(true);
        click(R.id.btn);
        // The switch lights the real torch API, not the legacy camera, because Device sets up a
        // flash camera through CameraManager.
        assertTrue(Device.torch());
        assertEquals(R.drawable.bg_on, drawableOf(activity.findViewById(R.id.under_layout)));
        assertEquals(R.drawable.switch_icon_open, drawableOf(activity.findViewById(R.id.btn)));
        assertTrue(played(R.raw.switch_in));

        click(R.id.btn);
        assertFalse(Device.torch());
        assertEquals(R.drawable.bg_off, drawableOf(activity.findViewById(R.id.under_layout)));
        assertEquals(R.drawable.switch_icon_close, drawableOf(activity.findViewById(R.id.btn)));
        assertTrue(played(R.raw.switch_out));
    }

    @Test
    public void patternsFollowTheWheel() {
        launch(true);
        click(R.id.btn);
        // Mode "0" is steady, so all ten samples over one second are lit.
        assertEquals("1111111111", trace(10));
        click(R.id.btn);

        tapWheel(true);
        click(R.id.btn);
        // Index 1 blinks at 500 ms, five samples on and five off.
        assertEquals("11111000001111100000", trace(20));
        click(R.id.btn);

        // Three left taps from 1 go to 0, wrap to 10 and then reach 9, whose 100-ms times
        // alternate at every sample.
        tapWheel(false);
        tapWheel(false);
        tapWheel(false);
        click(R.id.btn);
        assertEquals("1010101010", trace(10));
        click(R.id.btn);

        // One right tap from 9 reaches 10, which MainService.patternOf maps to SOS.
        tapWheel(true);
        click(R.id.btn);
        assertEquals(SOS_TRACE, trace(SOS_TRACE.length()));
    }

    @Test
    public void wheelMoveChangesThePatternWhileOnAndIsKeptWhileOff() {
        launch(true);
        tapWheel(true);
        // While the light is off, a move only records the index and the torch stays dark.
        assertEquals("1", service.selectedItem);
        assertFalse(Device.torch());

        click(R.id.btn);
        assertEquals("1111100000", trace(10));
        tapWheel(true);
        // The move restarts at index 2, whose times are 333 ms: samples at 0 to 300 are on, 400 to
        // 600 off, and 700 to 900 on again.
        assertEquals("1111000111", trace(10));
    }

    @Test
    public void wheelMovesWrapWithVibration() {
        launch(true);
        AbstractWheel wheel = activity.findViewById(R.id.hour_horizontal);
        tapWheel(false);
        // A left tap from 0 lands on 10, showing that the wheel is cyclic with 11 items.
        assertEquals(10, wheel.getCurrentItem());
        // Each move vibrates for 200 ms and plays the move sound.
        assertEquals(200, shadowOf(activity.vibrator).getMilliseconds());
        assertTrue(played(R.raw.adjustment_move));
        tapWheel(true);
        assertEquals(0, wheel.getCurrentItem());
    }

    @Test
    public void soundButtonMutesAndUnmutes() {
        launch(true);
        click(R.id.sound_img);
        assertEquals(R.drawable.icon_close_sound_normal, drawableOf(activity.findViewById(R.id.sound_img)));
        tapWheel(true);
        click(R.id.btn);
        // While muted neither the move sound nor the switch sound plays.
        assertFalse(played(R.raw.adjustment_move));
        assertFalse(played(R.raw.switch_in));

        click(R.id.sound_img);
        assertEquals(R.drawable.icon_sound_normal, drawableOf(activity.findViewById(R.id.sound_img)));
        tapWheel(true);
        assertTrue(played(R.raw.adjustment_move));
    }

    @Test
    public void compassTurnsOnlyWhileResumed() {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // Registers an orientation sensor, so the screen has one to listen to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        launch(true);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[]{90, 0, 0}).build());
        controller.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of clock time while paused leave the dial at 0.
        assertEquals(0, activity.compassView.azimuth, 0);

        controller.resume();
        // A gap of over 1 degree eases at the faster 0.4: the first tick covers 0.16 of -90.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(360 - 90 * 0.16f, activity.compassView.azimuth, 0.01);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once settled, the dial shows the negative of the 90-degree reading, wrapped to 270,
        // within 1 degree.
        assertEquals(270, activity.compassView.azimuth, 1);
    }

    @Test
    public void settingsButtonOpensSettings() {
        launch(true);
        click(R.id.setting_img);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void giftButtonListsTheAppsAndOpensTheirStorePage() {
        launch(true);
        click(R.id.fl_gift_main);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        ListView list = gift.getListView();
        // The gift screen lists three apps, and choosing the second opens its store page by
        // package id.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertEquals("market://details?id=com.example.samples.timer", shadowOf(gift).getNextStartedActivity().getDataString());
    }

    @Test
    public void pendingPromptNamesAnAppNotInstalledOnce() {
        // With the notes app installed, the prompt must name an app that is not installed; Sample
        // Timer is the one expected.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.samples.notes";
        shadowOf(app.getPackageManager()).installPackage(installed);
        launch(true);
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sample Timer", shadowOf(prompt).getTitle().toString());
        controller.pause().resume();
        // The same dialog is still the latest after pause and resume, so no second prompt was
        // shown.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerShowsOnlyWhileOffAndNotAdFree() {
        launch(true);
        View banner = activity.findViewById(R.id.googlead);
        // The banner holds an AdView, hides while the light is on and stays hidden after a resume
        // once the app is ad-free.
        assertTrue(((android.view.ViewGroup) banner).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        click(R.id.btn);
        assertEquals(View.GONE, banner.getVisibility());
        click(R.id.btn);
        assertEquals(View.VISIBLE, banner.getVisibility());

        PromotionManager.setAdFree(true);
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void backLeavesTheScreen() {
        launch(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopeningShowsTheServiceState() {
        launch(true);
        tapWheel(true);
        tapWheel(true);
        click(R.id.btn);
        // A second screen, built while the light is still on, must take index 2 and the on state
        // from the running service.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(2, ((AbstractWheel) activity.findViewById(R.id.hour_horizontal)).getCurrentItem());
        assertEquals(R.drawable.bg_on, drawableOf(activity.findViewById(R.id.under_layout)));
    }

    @Test
    public void closeFromTheNotificationStopsEverything() throws Exception {
        launch(true);
        click(R.id.btn);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Sends the notification's Close action, which runs MainService.close, as a tap on the
        // notification would.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertFalse(Device.torch());
        assertTrue(activity.isFinishing());
        // Close stops the service and removes the notification, besides switching the torch off
        // and finishing the screen.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void teardownTurnsEverythingOff() {
        launch(true);
        click(R.id.btn);
        // Full teardown with the light on: the torch goes off, the service stops itself, the
        // running flag becomes false and the static instance is cleared.
        controller.pause().stop().destroy();
        assertFalse(Device.torch());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("flashlight2_is_service_running", true));
        assertNull(MainActivity.getInstance());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void teardownReleasesTheLegacyCameraWhenTheServiceWasNeverBound() {
        // Below N the legacy camera is opened at start; the permission is then denied.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The static field is set directly, as CameraUtils would set it below N; destroy must then
        // release the camera and clear the field.
        Camera camera = MainService.camera = MainService.openCamera();
        launch(false);
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(MainService.camera);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void legacyCameraTurnsItsFlashOn() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera, so Camera.open finds one.
        ShadowCamera.addCameraInfo(0, info);
        serviceController = Device.serveMainService("0");
        MainService.camera = MainService.openCamera();
        // A non-null legacy camera takes precedence over the torch API, so the flash mode
        // parameter is what changes.
        serviceController.get().setFlashOn(true, MainService.camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.camera.getParameters().getFlashMode());
        // Releasing clears the static field, so the open camera does not carry over into other
        // tests.
        MainService.releaseCamera();
    }
}
