/*
 * Checks Utils's EXIF reading, crop mapping and orientation turns on Robolectric bitmaps. It also
 * provides photo() and assertColor(), which the activity tests import to build the captured JPEG
 * and to compare its colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * A 1920x1080 sensor photo, left half green and right half red, with the EXIF orientation
     * given (0: no EXIF).
     */
    public static byte[] photo(int exifOrientation) throws IOException {
        // Green left, red right, so after a turn the halves show which way the image went.
        final Bitmap photo = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        final Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(960, 0, 1920, 1080, red);
        // Written to a file because ExifInterface edits the tag through a path; the bytes are read
        // back after saveAttributes.
        final File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (exifOrientation != 0) {
            final ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }

    public static void assertColor(int expected, int actual) {
        // JPEG compression shifts colours, so each channel may differ by less than 60; alpha is
        // not compared, and the message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 60
                && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
    }

    @Test
    public void exifRotation() throws IOException {
        // photo(0) has no orientation tag, so getAttributeInt falls back to ORIENTATION_NORMAL and
        // the result is 0.
        assertEquals(0, Utils.getRotation(RuntimeEnvironment.getApplication(), photo(0)));
        assertEquals(180, Utils.getRotation(RuntimeEnvironment.getApplication(), photo(ExifInterface.ORIENTATION_ROTATE_180)));
        assertEquals(270, Utils.getRotation(RuntimeEnvironment.getApplication(), photo(ExifInterface.ORIENTATION_ROTATE_270)));
    }

    /**
     * A landscape 320x270 frame shows a 480x270 preview reaching 80 px past each side; the photo
     * is twice the preview's size.
     */
    @Test
    public void cropMapsThroughThePreviewAndStaysInsideThePhoto() {
        final Bitmap photo = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        final Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(photo).drawRect(160, 70, 480, 470, green);

        // Landscape: previewWidth = 270 × 16/9 = 480, previewLeft = (320 - 480) / 2 = -80, scale
        // 960/480 = 2 both ways, so (0,35)-(160,235) maps to (160,70)-(480,470), exactly the green
        // rectangle.
        final Bitmap crop = Utils.crop(RuntimeEnvironment.getApplication(), photo, new Rect(0, 35, 160, 235), 320, 270);
        assertEquals(320, crop.getWidth());
        assertEquals(400, crop.getHeight());
        assertEquals(Color.GREEN, crop.getPixel(0, 0));
        assertEquals(Color.GREEN, crop.getPixel(319, 399));

        // (200,-100)-(320,370) maps to (560,-200)-(800,740), and intersect cuts it to
        // (560,0)-(800,540), which is 240x540.
        final Bitmap clipped = Utils.crop(RuntimeEnvironment.getApplication(), photo, new Rect(200, -100, 320, 370), 320, 270);
        assertEquals(240, clipped.getWidth());
        assertEquals(540, clipped.getHeight());
    }

    /**
     * A 2x1 crop, red on the left: the marker's orientation is undone.
     */
    @Test
    public void markerOrientationTurnsThePlateUpright() {
        final Bitmap crop = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        crop.setPixel(0, 0, Color.RED);
        crop.setPixel(1, 0, Color.BLUE);

        // Orientation 0 means a 0 degree turn, which returns the bitmap unchanged.
        assertEquals(Color.RED, Utils.rotateByOrientation(crop, 0).getPixel(0, 0));
        // 270: turned 90 degrees clockwise, so the left side comes to the top
        final Bitmap clockwise = Utils.rotateByOrientation(crop, 270);
        assertEquals(1, clockwise.getWidth());
        assertEquals(Color.RED, clockwise.getPixel(0, 0));
        // 90 turns the crop 270 degrees clockwise, so the left pixel ends at the bottom of the 1x2
        // result.
        assertEquals(Color.RED, Utils.rotateByOrientation(crop, 90).getPixel(0, 1));
        // 180 swaps left and right.
        assertEquals(Color.RED, Utils.rotateByOrientation(crop, 180).getPixel(1, 0));
    }
}
