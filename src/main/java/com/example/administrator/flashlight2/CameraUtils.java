/*
 * Decides whether the flash can be used and finds the camera that has one. From N on it asks
 * CameraManager for the first camera that reports a flash unit. Below N it works through the
 * legacy camera kept in MainService's static field and opens it on demand, so a call can leave
 * that camera open for MainService to reuse. isCameraReady only checks whether either handle is
 * set.
 */
package com.example.administrator.flashlight2;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.List;

public class CameraUtils {

    /**
     * From N on, a camera whose characteristics report a flash unit. Below N, the legacy camera,
     * which stays open in MainService.camera, must offer the torch flash mode.
     */
    public static boolean isCameraUsable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return flashCameraId(context) != null;
        }
        if (MainService.camera == null) {
            // The opened camera is stored in the shared field, so a later MainService.setMode
            // reuses it and does not open a second one.
            MainService.camera = MainService.openCamera();
        }
        if (MainService.camera == null) {
            return false;
        }
        List<String> flashModes = MainService.camera.getParameters().getSupportedFlashModes();
        // getSupportedFlashModes can return null for a camera with no flash at all; the null check
        // turns that case into false.
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static boolean isCameraReady() {
        // True as soon as either handle exists; it does not check that the flash works.
        return MainService.camera != null || MainService.cameraId != null;
    }

    /**
     * Returns the id of the first camera with a flash unit, or null when there is none or the
     * camera service fails.
     */
    static String flashCameraId(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                // Boolean.TRUE.equals also treats a missing key, which reads as null, as no flash.
                if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    return id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
