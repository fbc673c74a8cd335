/*
 * Shows a centered 16:9 camera preview in a TextureView, layered under a full-size
 * LicensePlateMarkerView, and drives camera 0. Once the texture's surface is available,
 * startCamera opens the camera, lets the listener configure it through the public setters, binds
 * the texture and starts the preview; destroying the surface stops and releases the camera. Every
 * setter returns early while no camera is open, and each parameter change goes through
 * setCameraParameters. Size lists are filtered to the 16:9 ratio, and takePicture hands the JPEG
 * bytes to the caller with the marker's box, size and orientation.
 */
package com.telrotro.alpr.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private Camera camera;
    private TextureView textureView;
    private CameraListener listener;
    private LicensePlateMarkerView marker;
    /**
     * aspectWidth and aspectHeight set the 16:9 shape of the texture view and the ratio every size
     * list is filtered by.
     */
    private float aspectWidth = 16;
    private float aspectHeight = 9;
    /**
     * True from startPreview until stopCamera; setCameraParameters uses it to decide whether to
     * pause the preview.
     */
    private boolean previewing;

    public CameraView(Context context) {
        super(context);
        initView(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The marker is added with the FrameLayout default of matching the parent, so it covers
        // the whole view while the texture is later inserted beneath it.
        marker = new LicensePlateMarkerView(context);
        addView(marker);
        // Deferred with post because getWidth and getHeight are still 0 in the constructor, and
        // getTextureViewParams sizes the texture from them.
        post(new Runnable() {
            @Override
            public void run() {
                addTextureView();
            }
        });
    }

    private void addTextureView() {
        textureView = new TextureView(getContext());
        LayoutParams params = getTextureViewParams();
        if (listener != null) {
            // The listener sees these params only if it was set before the posted runnable ran.
            listener.onLayoutChanged(params);
        }
        textureView.setLayoutParams(params);
        textureView.setSurfaceTextureListener(new PreviewSurfaceListener());
        // Index 0 puts the texture below the marker, so the box draws over the preview.
        addView(textureView, 0);
    }

    /**
     * The short side is kept, and the long side is set to 16/9 of it and centered. For a 1080x2000
     * portrait view, height becomes 1080*16/9 = 1920, leaving 40 pixels above and below; a
     * 2000x1080 landscape view gets width 1920.
     */
    private LayoutParams getTextureViewParams() {
        int width = getWidth();
        int height = getHeight();
        LayoutParams params = new LayoutParams(width, height);
        if (width > height) {
            params.width = (int) (height * aspectWidth / aspectHeight);
        } else {
            params.height = (int) (width * aspectWidth / aspectHeight);
        }
        params.gravity = Gravity.CENTER;
        return params;
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * On the first call this opens camera 0 and calls onCameraReady while previewing is still
     * false, so the listener's settings are written directly; the texture is bound afterwards.
     * With the camera already open, only the preview is restarted. An IOException from binding is
     * printed, and the preview is still started.
     */
    public void startCamera() {
        if (camera == null) {
            camera = Camera.open(0);

            if (listener != null) {
                listener.onCameraReady();
            }
            try {
                camera.setPreviewTexture(textureView.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        camera.startPreview();
        previewing = true;
    }

    /**
     * Stops the preview before releasing the camera; clearing the field lets the next startCamera
     * reopen it.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            previewing = false;
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns an empty list with no open camera or when the device lacks the flash feature;
     * otherwise it returns the platform's list, which may be null.
     */
    public List<String> getFlashModes() {
        final List<String> modes = new ArrayList<>();

        if (camera == null) {
            return modes;
        }

        final boolean hasFlash = getContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!hasFlash) {
            return modes;
        }

        final Parameters parameters = camera.getParameters();
        return parameters.getSupportedFlashModes();
    }

    public void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        final Parameters parameters = camera.getParameters();
        final List<String> modes = parameters.getSupportedFlashModes();
        // Unsupported modes are ignored, and the current flash mode stays.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            setCameraParameters(parameters);
        }
    }

    /**
     * Acts only when antibanding is currently off, choosing auto, else 50Hz, else 60Hz; any other
     * current value is kept.
     */
    public void applyAntibanding() {
        if (camera == null) {
            return;
        }
        final Parameters parameters = camera.getParameters();
        final String currentAntibanding = parameters.getAntibanding();
        if (!Parameters.ANTIBANDING_OFF.equals(currentAntibanding)) {
            return;
        }
        final List<String> supportedAntibanding = parameters.getSupportedAntibanding();
        String antibanding = null;
        if (supportedAntibanding.contains(Parameters.ANTIBANDING_AUTO)) {
            antibanding = Parameters.ANTIBANDING_AUTO;
        } else if (supportedAntibanding.contains(Parameters.ANTIBANDING_50HZ)) {
            antibanding = Parameters.ANTIBANDING_50HZ;
        } else if (supportedAntibanding.contains(Parameters.ANTIBANDING_60HZ)) {
            antibanding = Parameters.ANTIBANDING_60HZ;
        }
        if (antibanding != null) {
            parameters.setAntibanding(antibanding);
            setCameraParameters(parameters);
        }
    }

    /**
     * Keeps supported picture sizes whose long-to-short ratio equals 16/9 exactly as a float, in
     * the camera's order. Both 1920x1080 and 1080x1920 match, since the ratio ignores orientation,
     * while 1920x1088 does not.
     */
    public List<CameraSize> getPictureSizes() {
        final List<CameraSize> result = new ArrayList<>();
        if (camera == null) {
            return result;
        }
        final float aspectRatio = getDefAspectRatio();
        final Parameters parameters = camera.getParameters();
        final List<Size> sizes = parameters.getSupportedPictureSizes();
        for (Size size : sizes) {
            final float currentRatio = computeAspectRatio(size.width, size.height);
            if (aspectRatio == currentRatio) {
                result.add(new CameraSize(size));
            }
        }
        return result;
    }

    public void setPictureSize(CameraSize result) {
        if (camera == null) {
            return;
        }
        final Parameters parameters = camera.getParameters();
        final List<Size> sizes = parameters.getSupportedPictureSizes();
        // Applied only if the size is in the supported list, where Camera.Size compares by width
        // and height.
        if (sizes.contains(result.getSize())) {
            parameters.setPictureSize(result.getSize().width, result.getSize().height);
            setCameraParameters(parameters);
        }
    }

    protected float getDefAspectRatio() {
        return computeAspectRatio(aspectWidth, aspectHeight);
    }

    private void setPreviewSize(Size size) {
        if (camera == null) {
            return;
        }
        final Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size.width, size.height);
        setCameraParameters(parameters);
    }

    // Picks the largest size with the given aspect ratio that fits into maxWidth x maxHeight
    private Size findBestSize(List<CameraSize> sizes,
                              int maxWidth,
                              int maxHeight,
                              float aspect) {
        // Among sizes of the given ratio that fit the bounds, a size replaces the best so far
        // unless it is smaller in either side. For a 1920x1080 frame and sizes 1280x720, 2560x1440
        // and 1920x1080, 2560x1440 is too large and 1920x1080 wins. Returns null when nothing
        // fits.
        int bestWidth = 0;
        int bestHeight = 0;
        Size result = null;

        for (CameraSize size : sizes) {
            final float currentAspect = computeAspectRatio(size.getSize().width, size.getSize().height);
            if (currentAspect != aspect) {
                continue;
            }
            if (size.getSize().width > maxWidth || size.getSize().height > maxHeight) {
                continue;
            }
            if (size.getSize().width < bestWidth || size.getSize().height < bestHeight) {
                continue;
            }
            result = size.getSize();
            bestWidth = size.getSize().width;
            bestHeight = size.getSize().height;
        }

        return result;
    }

    public List<CameraSize> getPreviewSizes() {
        final List<CameraSize> result = new ArrayList<>();
        if (camera == null) {
            return result;
        }
        final float aspectRatio = getDefAspectRatio();
        final Parameters parameters = camera.getParameters();
        final List<Size> sizes = parameters.getSupportedPreviewSizes();
        for (Size size : sizes) {
            final float currentRatio = computeAspectRatio(size.width, size.height);
            if (aspectRatio == currentRatio) {
                result.add(new CameraSize(size));
            }
        }
        return result;
    }

    public void updatePreviewSize() {
        if (camera == null) {
            return;
        }
        final List<CameraSize> previewSizes = getPreviewSizes();
        // The frame's long and short sides are the upper bounds for the preview size, whose
        // width is the camera's long side.
        final Size best = findBestSize(previewSizes, Math.max(getWidth(), getHeight()),
                Math.min(getWidth(), getHeight()), getDefAspectRatio());
        // With no fitting size, the preview size is left unchanged.
        if (best == null) {
            return;
        }
        setPreviewSize(best);
    }

    public void setFocusMode(String mode) {
        if (camera == null) {
            return;
        }
        final Parameters parameters = camera.getParameters();
        final List<String> modes = parameters.getSupportedFocusModes();
        if (modes.contains(mode)) {
            parameters.setFocusMode(mode);
        }
        // Parameters are written even when the mode is unsupported; this re-applies them unchanged
        // and, while previewing, restarts the preview.
        setCameraParameters(parameters);
    }

    /**
     * Takes the upper middle of the matching sizes in the camera's order: 5 sizes give index 2,
     * and 4 sizes also give index 2. With no matching size the picture size is left as is.
     */
    public void selectMiddlePictureSize() {
        if (camera == null) {
            return;
        }
        final List<CameraSize> sizes = getPictureSizes();
        if (sizes.isEmpty()) {
            return;
        }
        final int index = sizes.size() / 2;
        setPictureSize(sizes.get(index));
    }

    public void updateDisplayOrientation() {
        if (camera == null) {
            return;
        }
        final Parameters parameters = camera.getParameters();
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        final CameraInfo info = new CameraInfo();
        int degrees = 0;
        // Display rotation constants become degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.getCameraInfo(0, info);

        // Sensor orientation minus display rotation, kept in 0..359 by adding 360. A sensor at 90
        // gives 90 on a ROTATION_0 display and 0 on ROTATION_90; a sensor at 0 on ROTATION_270
        // gives 90. The same value turns the preview and is set as the picture rotation.
        final int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        parameters.setRotation(result);
        setCameraParameters(parameters);
    }

    public void takePicture(final PhotoCallback callback, boolean playSound) {
        if (this.camera == null) {
            return;
        }
        // A shutter callback is passed only when playSound is true; it does nothing itself.
        ShutterCallback shutterCallback = null;
        if (playSound) {
            shutterCallback = new ShutterCallback() {
                @Override
                public void onShutter() {
                    // Empty stub
                }
            };
        }

        // Only the JPEG callback is used; the raw-image callback is null.
        this.camera.takePicture(shutterCallback, null, new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (callback != null) {
                    // The crop box is in marker-view pixels, and that view spans the whole
                    // CameraView rather than only the centered texture. Its width and height are
                    // passed so the receiver has the box's reference size.
                    callback.onPhotoTaken(data, marker.getCropArea(), marker.getWidth(), marker.getHeight(), marker.getOrientation());
                }
            }
        });
    }

    private void setCameraParameters(Parameters parameters) {
        if (camera == null) {
            return;
        }
        // Some parameters, such as preview size, must not change while the preview runs. A running
        // preview is therefore stopped, updated and restarted.
        if (previewing) {
            camera.stopPreview();
            camera.setParameters(parameters);
            camera.startPreview();
        } else {
            camera.setParameters(parameters);
        }
    }

    public void setMarkerOrientation(int newOrientation) {
        marker.setOrientation(newOrientation);
    }

    /**
     * Returns the long side over the short one, so the result is at least 1 and portrait and
     * landscape sizes compare equal; 1280x720 gives about 1.778.
     */
    protected float computeAspectRatio(float w, float h) {
        if (w > h) {
            return w / h;
        } else {
            return h / w;
        }
    }

    public interface PhotoCallback {
        void onPhotoTaken(byte[] data, Rect cropArea, int width, int height, int orientation);
    }

    public interface CameraListener {
        void onCameraReady();

        void onTextureUpdated(TextureView textureView);

        void onLayoutChanged(LayoutParams params);
    }

    /**
     * Wraps a Camera.Size; toString gives forms like 1920x1080.
     */
    public class CameraSize {
        private Size size;

        public CameraSize(Size size) {
            this.size = size;
        }

        public Size getSize() {
            return size;
        }

        @Override
        public String toString() {
            return size.width + "x" + size.height;
        }
    }

    class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets TextureView release the SurfaceTexture itself.
            stopCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (listener != null) {
                listener.onTextureUpdated(textureView);
            }
        }
    }
}
