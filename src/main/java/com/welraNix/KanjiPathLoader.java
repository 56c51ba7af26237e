/*
 * Loads the SVG outline of one character and keeps it in `svg`, then turns that document into
 * either a bitmap or a list of `StrokePath` objects. It looks for a loose file in the SVG
 * directory first and then for a matching entry in `svg.zip`; `loadSvg` can also download the
 * file. `extractPaths` needs `svg` to be set by one of the load methods. It renders through a
 * `Canvas` subclass that records every path drawn, already transformed into target coordinates,
 * and gives each one a copy of the shared base paint in a rotating colour. The `paths` list is
 * reused, so each `extractPaths` call clears the list it returned before.
 */
package com.welraNix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.valrivel.AppUtils;
import com.dorratia.FileDownloader2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KanjiPathLoader {
    /**
     * The same list instance is returned from `extractPaths`, so callers keep a live reference
     * that the next call clears and refills.
     */
    final private List<StrokePath> paths = new ArrayList<>();
    /**
     * Template copied for every captured stroke, so stroke width and cap set on it before
     * `extractPaths` carry over into each stroke.
     */
    final private Paint basePaint;
    /**
     * Cached document from the last successful load; once it is set, `loadSvg` returns at once and
     * this loader stays on that character.
     */
    private SVG svg;

    public KanjiPathLoader(Paint paint) {
        this.basePaint = paint;
    }

    /**
     * Looks for the loose file first, then for any zip entry whose name ends with the file name,
     * and renders the document at its intrinsic size. Returns null if the directory is unavailable
     * or if no document is loaded and none is cached from an earlier call.
     */
    public Bitmap loadBitmap(char ch) {
        String dirSvg = AppUtils.getSvgDir(null, true);
        if (dirSvg == null) return null;

        // The char code becomes five lowercase hex digits, e.g. 0x4e00 gives "04e00.svg" and
        // 0x3042 gives "03042.svg".
        String svgName = String.format("%05x.svg", (int) ch);
        File fileSvg = new File(dirSvg, svgName);

        if (fileSvg.exists()) {
            try (InputStream stream = new FileInputStream(fileSvg)) {
                svg = SVG.getFromInputStream(stream);
                // `UNSCALED` keeps the document in its own coordinates instead of stretching it to
                // a viewport.
                svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
            } catch (Exception exc) {
            }
        } else {
            File fileZip = new File(dirSvg, "svg.zip");

            if (fileZip.exists()) {
                try (ZipFile zipFile = new ZipFile(fileZip)) {
                    ZipEntry entry;
                    String entryName;
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();

                    while (entries.hasMoreElements()) {
                        entry = entries.nextElement();
                        if (entry.isDirectory()) continue;
                        entryName = entry.getName();
                        // Matching by suffix accepts the entry in any folder inside the zip; the
                        // first match ends the scan.
                        if (entryName.length() < svgName.length() || !entryName.endsWith(svgName))
                            continue;

                        InputStream stream = zipFile.getInputStream(entry);
                        svg = SVG.getFromInputStream(stream);
                        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
                        stream.close();
                        break;
                    }
                } catch (Exception exc) {
                    Log.e("MyLog", "Could not load specified SVG resource", exc);
                }
            }
        }

        if (svg != null) {
            Picture picture = svg.renderToPicture();
            PictureDrawable pictureDrawable = new PictureDrawable(picture);
            // The picture is used only to measure the size; the bitmap is filled by a second
            // render below.
            int width = pictureDrawable.getIntrinsicWidth();
            int height = pictureDrawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Clears the bitmap to fully transparent so areas without strokes stay see-through.
            bitmap.eraseColor(0);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);
            return bitmap;
        } else
            return null;
    }

    /**
     * Fits the view box into w×h with the aspect ratio kept and centred, then writes the fitted
     * box as left, top, right, bottom into `bounds`, which needs at least four slots. `svg` must
     * already be loaded.
     */
    public List<StrokePath> extractPaths(final int w, final int h, int[] bounds) {
        paths.clear();
        // Captures every path the SVG renderer draws instead of painting it
        Canvas canvas = new Canvas() {
            // Colours are assigned by capture order, so the eighth path starts again at black.
            int[] colors = {Color.BLACK, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.RED, Color
                    .CYAN, Color.YELLOW};
            private final Matrix matrix = new Matrix();

            @Override
            public void drawPath(Path path, Paint basePaint) {
                Path pathNew = new Path();
                // Reading the canvas matrix bakes the translate and scale below, plus any
                // transform the renderer adds, into a fresh path, so the stored path no longer
                // depends on canvas state.
                getMatrix(matrix);
                path.transform(matrix, pathNew);
                // Each stroke gets its own paint so that its colour and, later, its dash effect
                // stay separate.
                Paint paint = new Paint(KanjiPathLoader.this.basePaint);
                paint.setColor(colors[paths.size() % colors.length]);
                paths.add(new StrokePath(pathNew, paint, true));
            }

            // Text drawn by the document is dropped, so only paths are collected.
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
            }

            @Override
            public int getWidth() {
                return w;
            }

            @Override
            public int getHeight() {
                return h;
            }
        };

        RectF rect = svg.getDocumentViewBox();
        float scaleX = w / rect.width();
        float scaleY = h / rect.height();
        // With a 109×109 view box and w=300, h=200: scaleX≈2.75 and scaleY≈1.83, so the scale is
        // about 1.83, left=(300−200)/2=50 and top=0.
        float scale = Math.min(scaleX, scaleY);
        float left = (w - scale * rect.width()) / 2f;
        float top = (h - scale * rect.height()) / 2f;
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        // Continuing that example with the view box at 0,0, the bounds come out as about 50, 0,
        // 250, 200.
        bounds[0] = (int) (scale * rect.left + left);
        bounds[1] = (int) (scale * rect.top + top);
        bounds[2] = (int) (scale * rect.right + left);
        bounds[3] = (int) (scale * rect.bottom + top);
        RectF viewbox = new RectF(0f, 0f, w, h);
        svg.renderToCanvas(canvas, viewbox);

        return paths;
    }

    /**
     * Each source calls the callback only on success, with the loose file, the zip file itself or
     * the downloaded path. Any failure, or a zip with no matching entry, leaves the callback
     * uncalled.
     */
    public void loadSvg(char ch, FileDownloader2.DownloadCallback callback) {
        if (svg != null) return;
        String dirSvg = AppUtils.getSvgDir(null, true);
        if (dirSvg == null) return;

        String svgName = String.format("%05x.svg", (int) ch);
        File fileSvg = new File(dirSvg, svgName);

        if (fileSvg.exists()) {
            try (InputStream stream = new FileInputStream(fileSvg)) {
                svg = SVG.getFromInputStream(stream);
                svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
                callback.onFinished(true, fileSvg);
            } catch (Exception exc) {
                Log.e("MyLog", "Could not load specified SVG resource", exc);
            }
        } else {
            File fileZip = new File(dirSvg, "svg.zip");

            if (fileZip.exists()) {
                try (ZipFile zipFile = new ZipFile(fileZip)) {
                    ZipEntry entry;
                    String entryName;
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();

                    while (entries.hasMoreElements()) {
                        entry = entries.nextElement();
                        if (entry.isDirectory()) continue;
                        entryName = entry.getName();
                        if (entryName.length() < svgName.length() || !entryName.endsWith(svgName))
                            continue;

                        InputStream stream = zipFile.getInputStream(entry);
                        svg = SVG.getFromInputStream(stream);
                        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
                        callback.onFinished(true, fileZip);
                        stream.close();
                        break;
                    }
                } catch (Exception exc) {
                    Log.e("MyLog", "Could not load specified SVG resource", exc);
                }
            } else {
                String url = "https://raw.githubusercontent.com/KanjiVG/kanjivg/master/kanji/" + svgName;

                // Download is the last resort, used only when neither the loose file nor the zip
                // exists in the directory.
                new FileDownloader2(url, dirSvg, svgName, (isSuccess, path) -> {
                    if (isSuccess) {
                        try (InputStream stream = new FileInputStream(path)) {
                            svg = SVG.getFromInputStream(stream);
                            svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
                            callback.onFinished(true, path);
                        } catch (Exception exc) {
                            Log.e("MyLog", "Could not load specified SVG resource", exc);
                        }
                    }
                }
                );
            }
        }
    }

    /**
     * Holds a path, its paint and its measured length; all three are final.
     */
    public static class StrokePath {
        private static final Region emptyRegion = new Region();
        private static final Region boundsRegion = new Region(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        public final Path path;
        public final Paint paint;
        public final float length;

        public StrokePath(Path path, Paint paint, boolean resample) {
            this.paint = paint;
            PathMeasure pathMeasure = new PathMeasure(path, false);
            // `PathMeasure` measures only the first contour, so both the length and the resampled
            // path cover that contour alone.
            this.length = pathMeasure.getLength();
            if (resample) {
                float[] coordinates = new float[2];
                float[] tangent = new float[2];
                Path pathResample = new Path();
                // Rebuild the path as straight segments one unit apart
                for (float x = 0f; x < length; x += 1f) {
                    pathMeasure.getPosTan(x, coordinates, tangent);
                    if (x == 0f)
                        pathResample.moveTo(coordinates[0], coordinates[1]);
                    else {
                        pathResample.lineTo(coordinates[0], coordinates[1]);
                    }
                }

                this.path = pathResample;
            } else this.path = path;

            emptyRegion.setPath(this.path, boundsRegion);
            emptyRegion.getBounds();
        }
    }
}
