/*
 * Draws a centered capture box, dims everything outside it with translucent gray and gives the box
 * a 10-pixel green outline. The box is 280x140 dp for orientation 0 or 180 and 140x280 dp for 90
 * or 270. It is recomputed on each draw and cached, and CameraView reads it with the orientation
 * when a picture is taken.
 */
package com.telrotro.alpr.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import unnamed.Utils;

public class LicensePlateMarkerView extends View {

    private Paint borderPaint = new Paint();
    private Paint dimPaint = new Paint();
    /**
     * Holds a 1x1 box until the first draw replaces it.
     */
    private Rect cropArea = new Rect(0, 0, 1, 1);
    private int orientation = 0;

    public LicensePlateMarkerView(Context context) {
        super(context);
        initPaints();
    }

    public LicensePlateMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LicensePlateMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setupBorderPaint();
        setupDimPaint();
    }

    private void setupBorderPaint() {
        borderPaint.setColor(Color.GREEN);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(10);
    }

    private void setupDimPaint() {
        dimPaint.setColor(Color.GRAY);
        // Alpha 200 of 255 leaves the preview faintly visible under the dimmed area.
        dimPaint.setAlpha(200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cached box follows the last drawn canvas size and orientation; setOrientation
        // invalidates the view so the box is recomputed.
        cropArea = computeCropArea(canvas);
        drawDim(canvas, cropArea);
        drawBorder(canvas, cropArea);
    }

    public Rect getCropArea() {
        return cropArea;
    }

    private void drawDim(Canvas canvas, Rect markerArea) {
        // DIFFERENCE removes the box from the clip, so the full-canvas rectangle dims only the
        // area outside it. The clip is restored so the border is drawn whole.
        canvas.save();
        canvas.clipRect(markerArea.left, markerArea.top, markerArea.right, markerArea.bottom, Region.Op.DIFFERENCE);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), dimPaint);
        canvas.restore();
    }

    private void drawBorder(Canvas canvas, Rect markerArea) {
        canvas.drawRect(markerArea, borderPaint);
    }

    private Rect computeCropArea(Canvas canvas) {
        // Any orientation other than the four right angles keeps a 1x1 box.
        int width = 1;
        int height = 1;
        if (orientation == 0 || orientation == 180) {
            width = (int) Utils.dpToPx(280);
            height = (int) Utils.dpToPx(140);
        } else if (orientation == 90 || orientation == 270){
            width = (int) Utils.dpToPx(140);
            height = (int) Utils.dpToPx(280);
        }
        // The halves use integer division around the canvas center. On a 1080-wide canvas, an
        // 840-pixel box spans 120 to 960; an odd width loses one pixel.
        final int left = canvas.getWidth() / 2 - width / 2;
        final int top = canvas.getHeight() / 2 - height / 2;
        final int right = canvas.getWidth() / 2 + width / 2;
        final int bottom = canvas.getHeight() / 2 + height / 2;
        return new Rect(left, top, right, bottom);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public int getOrientation() {
        return orientation;
    }
}
