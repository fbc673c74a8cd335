package com.telrotro.alpr.ui;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera device, which the Robolectric host lacks: camera 0 is a back
 * camera with its sensor turned 90 degrees, it has the parameters of a plain phone back camera,
 * and a capture hands over, unchanged, the JPEG it was given with setPhoto.
 */
@Implements(Camera.class)
public class ShadowBackCamera extends ShadowCamera {

    private static final String BACK_CAMERA_PARAMETERS = "picture-format=jpeg;preview-format=yuv420sp"
            + ";picture-size=4160x3120;picture-size-values=4160x3120,4160x2340,3840x2160,3264x2448,"
            + "2560x1440,1920x1080,1600x1200,1280x720,640x480"
            + ";preview-size=1440x1080;preview-size-values=1920x1080,1440x1080,1280x720,960x720,960x540,"
            + "640x480,640x360,320x240"
            + ";antibanding=off;antibanding-values=off,auto,50hz,60hz"
            + ";focus-mode=auto;focus-mode-values=auto,continuous-picture,continuous-video,infinity,macro"
            + ";flash-mode=off;flash-mode-values=off,on,auto";

    private static byte[] photo = new byte[0];

    @RealObject
    private Camera camera;

    public static void setPhoto(byte[] jpeg) {
        photo = jpeg;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, CameraInfo info) {
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    /**
     * The parameters live as long as the test, so a test may change them before the screen
     * opens the camera.
     */
    @Implementation
    protected Parameters getParameters() {
        final Parameters parameters = super.getParameters();
        if (parameters.get("picture-format") == null) {
            parameters.unflatten(BACK_CAMERA_PARAMETERS);
        }
        return parameters;
    }

    @Implementation
    protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(photo, camera);
        }
    }
}
