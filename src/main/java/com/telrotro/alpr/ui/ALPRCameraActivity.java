/*
 * Runs a capture screen around a CameraView: when the camera reports ready it sets preview size,
 * picture size, antibanding, focus and display orientation, and sets up the flash toggle. A tap on
 * the shutter view or either volume key takes a picture. Its bytes go through Utils rotation, crop
 * and orientation steps using the marker's box, and the result is saved to the caller's
 * MediaStore.EXTRA_OUTPUT Uri; the activity then finishes with RESULT_OK or RESULT_CANCELED. An
 * orientation sensor listener, live from onCreate to onDestroy, snaps device tilt to a right angle
 * and turns the marker.
 */
package com.telrotro.alpr.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.util.List;

import unnamed.R;
import unnamed.Utils;

public class ALPRCameraActivity extends Activity implements CameraView.CameraListener {

    private CameraView cameraView;
    private ImageView takePhotoButton;
    private ToggleButton flashToggle;
    private OrientationEventListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alpr_camera);
        // findViewById only finds these views after setContentView has inflated the layout.
        bindViews();
        startOrientationListener();
    }

    /**
     * stopOrientationListener null-checks and clears the field, so a second call does nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopOrientationListener();
    }

    private void bindViews() {
        cameraView = findViewById(R.id.cv_camera_view);
        takePhotoButton = findViewById(R.id.iv_take_photo);
        cameraView.setListener(this);
        flashToggle = findViewById(R.id.tb_flash);
    }

    @Override
    public void onTextureUpdated(TextureView textureView) {

    }

    @Override
    public void onLayoutChanged(FrameLayout.LayoutParams params) {

    }

    /**
     * CameraView.startCamera calls this right after the camera opens and before its preview
     * starts, so these settings apply without a preview restart. Flash setup comes here because
     * getFlashModes returns an empty list while no camera is open.
     */
    @Override
    public void onCameraReady() {
        cameraView.updatePreviewSize();
        cameraView.selectMiddlePictureSize();
        cameraView.applyAntibanding();
        cameraView.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        cameraView.updateDisplayOrientation();

        setupFlashToggle();
    }

    /**
     * The boolean from Utils.saveBitmap alone decides between finishWithOk and finishWithCancel.
     */
    private boolean saveResult(Bitmap result) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        Uri fileUri = bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
        return Utils.saveBitmap(this, result, fileUri);
    }

    private void finishWithOk() {
        // The result Intent carries no data; the caller reads the image from the Uri it supplied.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void finishWithCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void onTakePhoto(View view) {
        takePhoto();
    }

    private void takePhoto() {
        cameraView.takePicture(new CameraView.PhotoCallback() {
            @Override
            public void onPhotoTaken(final byte[] data, final Rect cropArea, int width, int height, int orientation) {
                // The rotation is read from the raw bytes before decoding and applied first. The
                // crop box is applied next; it is in marker-view pixels and comes with that view's
                // width and height. Only then is the crop turned by the marker orientation.
                final int rotation = Utils.getRotation(ALPRCameraActivity.this, data);
                final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                final Bitmap rotated = Utils.rotate(image, rotation);
                final Bitmap cropped = Utils.crop(ALPRCameraActivity.this, rotated, cropArea, width, height);
                final Bitmap finalImage = Utils.rotateByOrientation(cropped, orientation);
                final boolean saved = saveResult(finalImage);
                if (saved) {
                    finishWithOk();
                } else {
                    finishWithCancel();
                }
            }
        }, true);
    }

    // Volume keys act as a shutter button
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Only the first ACTION_DOWN of a press shoots, so one press takes one photo even
                // when the key is held. ACTION_UP is still consumed so the system volume never
                // changes.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    takePhoto();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    takePhoto();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Enabled only when the device can report orientation; otherwise the marker keeps orientation
     * 0.
     */
    private void startOrientationListener() {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

            // Starts at 0 to match the marker's initial orientation, so a first upright reading
            // sends nothing.
            private int lastOrientation = 0;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                // Readings within 25 degrees of a right angle snap to it, with 90 mapped to 270
                // and 270 mapped to 90. Readings in the gaps, such as 40 or 130, keep -1 and are
                // ignored, so the marker holds its last value while the device is held at a slant.
                int newOrientation = -1;

                if (orientation >= 335 || orientation < 25) {
                    newOrientation = 0;
                } else if (orientation >= 65 && orientation < 115) {
                    newOrientation = 270;
                } else if (orientation >= 155 && orientation < 205) {
                    newOrientation = 180;
                } else if (orientation >= 245 && orientation < 295) {
                    newOrientation = 90;
                }

                if (newOrientation == -1 || newOrientation == lastOrientation) {
                    return;
                }

                lastOrientation = newOrientation;

                cameraView.setMarkerOrientation(newOrientation);
            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    private void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * The toggle is hidden unless both FLASH_MODE_ON and FLASH_MODE_OFF are listed; the null check
     * covers a camera that reports no supported flash modes.
     */
    private void setupFlashToggle() {
        final List<String> modes = cameraView.getFlashModes();

        if (modes == null || modes.isEmpty() ||
                !modes.contains(Parameters.FLASH_MODE_ON) ||
                !modes.contains(Parameters.FLASH_MODE_OFF)) {
            flashToggle.setVisibility(View.GONE);
            return;
        }

        // Unchecked means flash on and checked means off, both here and in the listener, so the
        // mode set matches the toggle's current state.
        if (!flashToggle.isChecked()) {
            cameraView.setFlashMode(Parameters.FLASH_MODE_ON);
        } else {
            cameraView.setFlashMode(Parameters.FLASH_MODE_OFF);
        }

        flashToggle.setVisibility(View.VISIBLE);
        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    cameraView.setFlashMode(Parameters.FLASH_MODE_ON);
                } else {
                    cameraView.setFlashMode(Parameters.FLASH_MODE_OFF);
                }
            }
        });
    }
}
