/*
 * Drives ALPRCameraActivity on Robolectric through CameraScreenStart, then checks the CameraView,
 * its camera parameters, the marker and the written result. Each test calls open(), which points
 * EXTRA_OUTPUT at a file in the rule's temporary folder, gives ShadowBackCamera a sensor photo
 * tagged EXIF rotate-90 and hands the preview a surface. Helpers reach the camera through the
 * view's private "camera" field, reach the camera's parameters directly, and send accelerometer
 * readings. ShadowBackCamera's parameters last for the whole test, so a test can change them
 * before open() and read the screen's choices from them afterwards.
 */
package com.telrotro.alpr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.UtilsTest.assertColor;
import static unnamed.UtilsTest.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBackCamera.class)
public class ALPRCameraActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File output;

    /**
     * Sets output before opening so tests can check or delete the file later; a second open() in
     * one test reuses the same path.
     */
    private ActivityController<ALPRCameraActivity> open() throws Exception {
        output = new File(folder.getRoot(), "plate.jpg");
        ShadowBackCamera.setPhoto(photo(ExifInterface.ORIENTATION_ROTATE_90));
        return CameraScreenStart.open(Uri.fromFile(output));
    }

    private static CameraView cameraView(Activity activity) {
        return activity.findViewById(R.id.cv_camera_view);
    }

    private static Camera camera(Activity activity) {
        // Reads the view's private field, which is null once the surface has been destroyed.
        return ReflectionHelpers.getField(cameraView(activity), "camera");
    }

    /**
     * The parameters of camera 0, which last while the test runs.
     */
    private static Camera.Parameters cameraParameters() {
        // Opening and releasing camera 0 is only a way to reach the Parameters object that
        // ShadowBackCamera fills on first read; callers edit that object in place and the screen
        // sees the changes.
        final Camera camera = Camera.open(0);
        camera.release();
        return camera.getParameters();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Sends one accelerometer reading of gravity, 9.8, turned by the given degrees: 0 gives (0,
     * 9.8, 0) and 90 gives (-9.8, 0, 0).
     */
    private static void tilt(int degrees) {
        final double angle = Math.toRadians(degrees);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{(float) -Math.sin(angle) * 9.8f, (float) Math.cos(angle) * 9.8f, 0})
                .build());
    }

    @Test
    @Config(qualifiers = "w1000dp-h1500dp")
    public void opensAndSetsUpTheBackCamera() throws Exception {
        final Activity activity = open().get();
        final CameraView cameraView = cameraView(activity);
        assertTrue(cameraView.getChildAt(0) instanceof TextureView);
        assertTrue(cameraView.getChildAt(1) instanceof LicensePlateMarkerView);
        // The 16:9 preview is 1000 × 16/9 = 1777.8 tall, truncated to 1777, so it is taller than
        // the 1500 frame.
        assertEquals(1000, cameraView.getChildAt(0).getWidth());
        assertEquals(1777, cameraView.getChildAt(0).getHeight());

        final Camera camera = camera(activity);
        final Camera.Parameters parameters = camera.getParameters();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // Turned by the sensor's 90 degrees, 1920x1080 is 1080 wide, more than the 1000 frame,
        // while 1280x720 becomes 720x1280 and fits.
        assertEquals("1280x720", parameters.get("preview-size"));
        // The five 16:9 picture sizes run 4160x2340, 3840x2160, 2560x1440, 1920x1080, 1280x720;
        // the expected one sits at index 5 / 2 = 2.
        assertEquals("2560x1440", parameters.get("picture-size"));
        assertEquals(Camera.Parameters.ANTIBANDING_AUTO, parameters.getAntibanding());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        // Back camera with its sensor at 90 and display rotation 0 gives 90, used for both the
        // preview and the JPEG's "rotation" parameter.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals("90", parameters.get("rotation"));
    }

    @Test
    public void markerDimsAllButItsBoxAndTurnsWithTheDevice() throws Exception {
        final Activity activity = open().get();
        final CameraView cameraView = cameraView(activity);
        final LicensePlateMarkerView marker = (LicensePlateMarkerView) cameraView.getChildAt(1);
        final Bitmap screen = Bitmap.createBitmap(marker.getWidth(), marker.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing once makes the marker compute its box, so getCropArea is read only after this.
        marker.draw(new Canvas(screen));

        final Rect box = marker.getCropArea();
        assertEquals(280, box.width());
        assertEquals(140, box.height());
        assertEquals(marker.getWidth() / 2, box.centerX());
        assertEquals(marker.getHeight() / 2, box.centerY());
        // A corner pixel lies outside the box: gray at alpha 200, compared with assertColor's
        // per-channel tolerance.
        assertColor(Color.GRAY, screen.getPixel(5, 5));
        assertEquals(200, Color.alpha(screen.getPixel(5, 5)));
        // The outline runs along the box's edge
        assertEquals(Color.GREEN, screen.getPixel(box.left - 2, box.centerY()));
        // Inside the box nothing is drawn, so the pixel stays fully transparent.
        assertEquals(0, screen.getPixel(box.centerX(), box.centerY()));

        cameraView.setMarkerOrientation(90);
        marker.draw(new Canvas(screen));
        // At orientation 90 the box swaps width and height.
        assertEquals(140, marker.getCropArea().width());
        assertEquals(280, marker.getCropArea().height());
    }

    /**
     * The sensor photo's left half is green: upright, it is the top half, and the marker's box
     * straddles the middle.
     */
    @Test
    public void shutterWritesTheUprightPlateCrop() throws Exception {
        final Activity activity = open().get();
        // With EXIF rotate-90 the 1920x1080 sensor image becomes 1080x1920 upright, its green left
        // half on top.
        CameraScreenStart.takePhoto(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        final Bitmap written = BitmapFactory.decodeFile(output.getPath());
        // The 280x140 box in the 320 px wide frame, scaled by 1080 / 320
        assertEquals(945, written.getWidth());
        // The default 320x414 frame holds a 320x568 preview starting at y = -77, scaled by 1920 /
        // 568; the box rows 137 and 277 map to 723 and 1197, which is 474 rows.
        assertEquals(474, written.getHeight());
        assertColor(Color.GREEN, written.getPixel(5, 5));
        // Rows 723 to 1197 of 1920 cross the middle at 960, so the crop's top is green and its
        // bottom red.
        assertColor(Color.RED, written.getPixel(940, 469));
    }

    @Test
    public void failedWriteCancels() throws Exception {
        final Activity activity = open().get();
        // The folder is still empty, so the delete succeeds and the output path can no longer be
        // opened for writing.
        output.getParentFile().delete();
        CameraScreenStart.takePhoto(activity);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysShootOncePerPress() throws Exception {
        // Each key gets a fresh activity, since a successful shot finishes the screen.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            final Activity activity = open().get();
            // Other keys are not consumed.
            assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

            // Key-up of a volume key is consumed but writes nothing and leaves the screen open;
            // only key-down shoots.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertFalse(output.exists());
            assertFalse(activity.isFinishing());

            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            // A true delete() proves the file was written and clears the path for the next key.
            assertTrue(output.delete());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void flashToggleSetsTheFlashMode() throws Exception {
        // Called before open(), so the feature is already reported when the screen starts.
        CameraScreenStart.reportFlash();
        final Activity activity = open().get();
        final ToggleButton toggle = activity.findViewById(R.id.tb_flash);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // The flash starts on although the camera's parameters begin with flash-mode=off.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(activity).getParameters().getFlashMode());

        toggle.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        toggle.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void flashToggleHiddenWithoutFlashOrWithoutOnAndOff() throws Exception {
        // Without the flash feature reported, the toggle is hidden.
        assertEquals(View.GONE, open().get().findViewById(R.id.tb_flash).getVisibility());

        CameraScreenStart.reportFlash();
        final Camera.Parameters parameters = cameraParameters();
        // The flash is reported, but the camera lists no "on" mode, so the toggle stays hidden.
        parameters.set("flash-mode-values", "off,auto");
        final Activity activity = open().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tb_flash).getVisibility());

        // A camera that lists no flash modes keeps its flash mode
        parameters.remove("flash-mode-values");
        cameraView(activity).setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void markerFollowsTheDeviceRotationUntilDestroyed() throws Exception {
        // The accelerometer is registered before open() so the screen finds it when it starts.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        final ActivityController<ALPRCameraActivity> controller = open();
        final LicensePlateMarkerView marker = (LicensePlateMarkerView) cameraView(controller.get()).getChildAt(1);

        tilt(90);
        // tilt(90) gives the marker 270, the angle counted the other way round.
        assertEquals(270, marker.getOrientation());
        controller.pause().stop().destroy();
        // Destroying the activity leaves no sensor listener behind.
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void orientationAnglesKeepTheLastValueNearDiagonals() throws Exception {
        // This first screen opens with no accelerometer registered.
        open();
        assertTrue("no listener without an orientation sensor", sensors().getListeners().isEmpty());

        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        final LicensePlateMarkerView marker = (LicensePlateMarkerView) cameraView(open().get()).getChildAt(1);
        // Pairs of tilt and expected marker orientation, applied in order so each case can depend
        // on the one before. Near a right angle the marker takes (360 - that angle) % 360, e.g. 80
        // → 90 → 270 and 250 → 270 → 90. The tilts 40 and 210 lie near the diagonals 45 and 225,
        // so they keep the previous 270 and 180.
        final int[][] angles = {{80, 270}, {40, 270}, {180, 180}, {210, 180}, {250, 90}, {340, 0}, {65, 270}};
        for (int[] angle : angles) {
            tilt(angle[0]);
            assertEquals("angle " + angle[0], angle[1], marker.getOrientation());
        }
    }

    @Test
    public void cameraReleasedWithTheSurfaceAndSetUpAgainWithANewOne() throws Exception {
        final Activity activity = open().get();
        final TextureView preview = CameraScreenStart.preview(activity);
        final Camera first = camera(activity);

        // onSurfaceTextureDestroyed returns true and releases the camera, and the view drops its
        // reference.
        assertTrue(preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera(activity));

        // 320x568 is the preview size in the default frame; the new surface opens a new camera and
        // sets it up again.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 568);
        final Camera second = camera(activity);
        assertNotSame(first, second);
        assertTrue(shadowOf(second).isPreviewing());
        assertEquals(90, shadowOf(second).getDisplayOrientation());
    }

    @Test
    public void antibandingPrefersAutoThen50Then60AndOnlyReplacesOff() throws Exception {
        final CameraView cameraView = cameraView(open().get());
        final Camera.Parameters parameters = cameraParameters();

        // current, supported, expected
        final String[][] cases = {{"off", "off,60hz,50hz", "50hz"}, {"off", "off,60hz", "60hz"},
                {"off", "off", "off"}, {"50hz", "off,auto,50hz", "50hz"}};
        // Each case sets current and supported values on the shared parameters and applies
        // antibanding again: off is replaced by the first of auto, 50hz, 60hz on the list, while a
        // current 50hz stays even though auto is offered.
        for (String[] c : cases) {
            parameters.set("antibanding", c[0]);
            parameters.set("antibanding-values", c[1]);
            cameraView.applyAntibanding();
            assertEquals(c[2], parameters.getAntibanding());
        }

        // A camera without antibanding
        parameters.remove("antibanding");
        parameters.remove("antibanding-values");
        // With neither key set, the call does not fail and antibanding stays null.
        cameraView.applyAntibanding();
        assertNull(parameters.getAntibanding());
    }

    /**
     * The default 320x414 frame holds no 16:9 preview size; of four 16:9 picture sizes the third
     * is taken; with no 16:9 picture size the picture size stays.
     */
    @Test
    public void previewSizeNoneWithinTheFrameAndUpperMiddlePictureSize() throws Exception {
        final Camera.Parameters parameters = cameraParameters();
        // Set before open(), because these shared parameters are what the screen reads.
        parameters.set("picture-size-values", "4160x3120,3840x2160,1920x1080,1280x720,640x360");
        final Activity activity = open().get();

        // No 16:9 preview size fits the 320 wide frame once turned (even 640x360 becomes 360
        // wide), so the camera's starting 1440x1080 stays.
        assertEquals("1440x1080", parameters.get("preview-size"));
        // The four 16:9 sizes are 3840x2160, 1920x1080, 1280x720, 640x360; index 4 / 2 = 2 gives
        // 1280x720.
        assertEquals("1280x720", parameters.get("picture-size"));

        // With only 4:3 sizes listed, the previous picture size is kept.
        parameters.set("picture-size-values", "4160x3120,640x480");
        cameraView(activity).selectMiddlePictureSize();
        assertEquals("1280x720", parameters.get("picture-size"));
    }

    @Test
    public void displayOrientationFollowsTheDisplayRotation() throws Exception {
        final Activity activity = open().get();
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The pairs follow (90 - display degrees + 360) % 360 for the back camera turned 90, e.g.
        // ROTATION_180 gives (90 - 180 + 360) % 360 = 270.
        final int[][] rotations = {{Surface.ROTATION_0, 90}, {Surface.ROTATION_90, 0},
                {Surface.ROTATION_180, 270}, {Surface.ROTATION_270, 180}};
        for (int[] rotation : rotations) {
            shadowOf(windowManager.getDefaultDisplay()).setRotation(rotation[0]);
            cameraView(activity).updateDisplayOrientation();
            assertEquals(rotation[1], shadowOf(camera(activity)).getDisplayOrientation());
            assertEquals(String.valueOf(rotation[1]), camera(activity).getParameters().get("rotation"));
        }
    }
}
