package com.telrotro.alpr.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import unnamed.R;

/**
 * The start: runs ALPRCameraActivity on Robolectric, doing the host's part and no more, as the
 * calling app, the display and the user would. Robolectric never gives the preview a surface and
 * never draws on its own, so both are done here.
 * mvn test -Dtest=CameraScreenStart -Dphoto=IN.jpg -Doutput=OUT.jpg
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBackCamera.class)
public class CameraScreenStart {

    @Test
    public void start() throws Exception {
        final File output = new File(System.getProperty("output"));
        ShadowBackCamera.setPhoto(Files.readAllBytes(new File(System.getProperty("photo")).toPath()));
        reportFlash();
        final Activity activity = open(Uri.fromFile(output)).get();
        takePhoto(activity);
        final boolean ok = shadowOf(activity).getResultCode() == Activity.RESULT_OK;
        System.out.println(ok ? "RESULT_OK" : "RESULT_CANCELED");
        if (ok) {
            final Bitmap written = BitmapFactory.decodeFile(output.getPath());
            System.out.println("written " + output + ": " + written.getWidth() + "x" + written.getHeight());
        }
    }

    /**
     * The device reports a flash.
     */
    static void reportFlash() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /**
     * The calling app opens the screen with EXTRA_OUTPUT, then the preview surface comes.
     */
    static ActivityController<ALPRCameraActivity> open(Uri output) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
        final ActivityController<ALPRCameraActivity> controller =
                Robolectric.buildActivity(ALPRCameraActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final TextureView preview = preview(controller.get());
        preview.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
        return controller;
    }

    static TextureView preview(Activity activity) {
        final CameraView cameraView = activity.findViewById(R.id.cv_camera_view);
        return (TextureView) cameraView.getChildAt(0);
    }

    /**
     * The display draws the camera view once, on a canvas of its own size as a device's renderer
     * does, so the marker computes its box; then the shutter is pressed.
     */
    static void takePhoto(Activity activity) {
        final View screen = activity.findViewById(R.id.cv_camera_view);
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        activity.findViewById(R.id.iv_take_photo).performClick();
    }
}
