package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers for the marker's size and the photo's rotation, crop and write
 */
public class Utils {

    public static float dpToPx(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The clockwise degrees that the JPEG's EXIF orientation asks for; 0 when it has none.
     */
    public static int getRotation(Context context, byte[] jpeg) {
        try {
            final ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The photo is what the 16:9 preview showed, and the preview is centred in the width×height
     * frame the same way as CameraView lays it out, so it can stand out past the frame. The crop
     * area is mapped through the preview onto the photo and kept inside it.
     */
    public static Bitmap crop(Context context, Bitmap photo, Rect cropArea, int width, int height) {
        int previewWidth = width;
        int previewHeight = height;
        if (width > height) {
            previewWidth = (int) (height * 16f / 9f);
        } else {
            previewHeight = (int) (width * 16f / 9f);
        }
        final int previewLeft = (width - previewWidth) / 2;
        final int previewTop = (height - previewHeight) / 2;
        final float scaleX = (float) photo.getWidth() / previewWidth;
        final float scaleY = (float) photo.getHeight() / previewHeight;
        final Rect area = new Rect(
                Math.round((cropArea.left - previewLeft) * scaleX),
                Math.round((cropArea.top - previewTop) * scaleY),
                Math.round((cropArea.right - previewLeft) * scaleX),
                Math.round((cropArea.bottom - previewTop) * scaleY));
        area.intersect(0, 0, photo.getWidth(), photo.getHeight());
        return Bitmap.createBitmap(photo, area.left, area.top, area.width(), area.height());
    }

    /**
     * Turns the crop back against the marker's orientation, so 270 (device turned clockwise)
     * turns it 90 degrees clockwise and 90 turns it 90 degrees counter-clockwise.
     */
    public static Bitmap rotateByOrientation(Bitmap bitmap, int markerOrientation) {
        return rotate(bitmap, (360 - markerOrientation) % 360);
    }

    /**
     * Writes the bitmap as a JPEG to the uri; false when there is no uri or it can't be written.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, Uri uri) {
        if (uri == null) {
            return false;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
