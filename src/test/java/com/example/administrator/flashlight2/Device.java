/*
 * Sets up a Robolectric device for the tests. withFlashCamera enables the camera feature,
 * registers camera "0" with a flash unit and starts its torch off. serveMainService grants the
 * camera permission, creates the real service from an intent carrying the wheel index, and
 * registers its binder so the screen's bindService connects to that instance. torch reads the fake
 * torch state of the same camera.
 */
package com.example.administrator.flashlight2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part under Robolectric: a device with a flash camera, and the real MainService served
 * to bindService, which Robolectric does not start by itself.
 */
final class Device {

    /**
     * MainService finds this id through CameraUtils.flashCameraId, and torch() reads the same one,
     * so the two must match.
     */
    static final String CAMERA_ID = "0";

    static Application withFlashCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(CAMERA_ID, characteristics);
        try {
            // Gives the camera a known off torch before any test reads it.
            app.getSystemService(CameraManager.class).setTorchMode(CAMERA_ID, false);
        } catch (CameraAccessException e) {
            // The checked exception becomes an AssertionError, so a broken setup fails the test at
            // once.
            throw new AssertionError(e);
        }
        return app;
    }

    static ServiceController<MainService> serveMainService(String item) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, MainService.class).putExtra("result", item);
        // create() runs onCreate, which looks up the flash camera, so withFlashCamera must have
        // run first, as setUp does.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, intent).create();
        // onBind reads the same "result" extra, so the binder handed out belongs to a service
        // whose item is already set.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.get().onBind(intent));
        return service;
    }

    static boolean torch() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode(CAMERA_ID);
    }
}
