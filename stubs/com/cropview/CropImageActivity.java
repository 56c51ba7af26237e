package com.cropview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valrivel.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Replacement for a crop library's CropImageActivity, started by SettingActivity with the picked
 * background image as its data Uri. It shows the image under a frame of the screen's shape, which
 * the user drags and pinches. OK crops the image to the frame, writes it as "desktop._webp" in the
 * icon directory and points the background setting (m_sBackground, read by
 * AppUtils.applyRandomBackground) at it, then finishes with RESULT_OK. Cancel changes nothing.
 */
public class CropImageActivity extends Activity {
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        try {
            bitmap = decode(getIntent().getData(), dm.widthPixels, dm.heightPixels);
        } catch (Exception ignored) {
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = new CropView(this, bitmap, (float) dm.widthPixels / dm.heightPixels);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> saveCrop());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void saveCrop() {
        try {
            Rect frame = new Rect();
            cropView.frame.round(frame);
            frame.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Bitmap cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
            File file = new File(AppUtils.getIconDir(this, true), "desktop._webp");
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.WEBP, 100, out);
            }
            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
            editor.putString("m_sBackground", file.getAbsolutePath());
            editor.putInt("background_style", 2);
            editor.apply();
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Decodes the image down-sampled to no more than about twice the given size. */
    private Bitmap decode(Uri uri, int width, int height) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width * 2 || options.outHeight / (options.inSampleSize * 2) >= height * 2)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Shows the bitmap fitted in the view and the crop frame, kept in bitmap coordinates. */
    private static class CropView extends View {
        final RectF frame = new RectF();
        private final Bitmap bitmap;
        private final float aspect;
        private final Matrix toView = new Matrix();
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint();
        private final ScaleGestureDetector scaleDetector;
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            this.bitmap = bitmap;
            this.aspect = aspect;
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            // The largest frame of the screen's shape that fits the image, centred.
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float fw = Math.min(w, h * aspect), fh = fw / aspect;
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float maxW = Math.min(w, h * aspect);
                    float nw = Math.max(maxW / 5, Math.min(maxW, frame.width() * detector.getScaleFactor()));
                    float cx = frame.centerX(), cy = frame.centerY();
                    frame.set(cx - nw / 2, cy - nw / aspect / 2, cx + nw / 2, cy + nw / aspect / 2);
                    keepInside();
                    invalidate();
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, toView, null);
            RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF shown = new RectF(frame);
            toView.mapRect(image);
            toView.mapRect(shown);
            canvas.drawRect(image.left, image.top, image.right, shown.top, dimPaint);
            canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, dimPaint);
            canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, dimPaint);
            canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, dimPaint);
            canvas.drawRect(shown, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        // A move on screen, turned into bitmap pixels.
                        float[] scale = new float[9];
                        toView.getValues(scale);
                        frame.offset((event.getX() - lastX) / scale[Matrix.MSCALE_X], (event.getY() - lastY) / scale[Matrix.MSCALE_Y]);
                        keepInside();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
            }
            return super.onTouchEvent(event);
        }

        private void keepInside() {
            frame.offset(Math.max(0, -frame.left) - Math.max(0, frame.right - bitmap.getWidth()),
                    Math.max(0, -frame.top) - Math.max(0, frame.bottom - bitmap.getHeight()));
        }
    }
}
