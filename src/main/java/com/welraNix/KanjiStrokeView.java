/*
 * A custom view that animates a character's template strokes appearing in writing order and draws
 * a user's strokes over them. `setChar` must come before layout, because `onSizeChanged` loads the
 * SVG through `KanjiPathLoader`. That load extracts the strokes sized to the content area and
 * builds a frame and dashed guide lines. An `ObjectAnimator` drives phase from 1 to 0 through
 * `setPhase`, which recomputes each stroke's dash so that strokes are revealed by length. `lock`
 * guards the paths and paints shared between the load callback and `onDraw`.
 */
package com.welraNix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import com.dorratia.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KanjiStrokeView extends View {
    /**
     * Strokes added by `commitCurrentPath`; each keeps its own paint copy and is drawn above the
     * template.
     */
    public LinkedList<KanjiPathLoader.StrokePath> finishedPaths;
    public Path currentPath;
    /**
     * Also the loader's base paint, so the width set in `onSizeChanged` before extraction is
     * copied into every template stroke.
     */
    public Paint strokePaint;
    /**
     * 1 shows no template stroke and 0 shows all of them; the animator reaches it by the property
     * name "phase".
     */
    private float phase;
    private float defaultPhase;
    private int duration;
    private char character;
    private Paint unfocusedPaint = null;
    private Paint guidePaint = null;
    private final KanjiPathLoader loader;
    private Path guidePath = new Path();
    private Rect bounds;
    private float strokeOffset = 0;
    private final Object lock = new Object();
    /**
     * Replaced by the loader's own list once loading succeeds; until then it is empty, so
     * `setPhase` only stores the value.
     */
    private List<KanjiPathLoader.StrokePath> paths = new ArrayList<>();
    private ObjectAnimator animator;
    private AnimationEndListener callback;

    public KanjiStrokeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KanjiStrokeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPhase(1f);
        defaultPhase = getPhase();
        duration = 3000;
        finishedPaths = new LinkedList<>();
        currentPath = new Path();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(null);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        loader = new KanjiPathLoader(strokePaint);
    }

    // Reveals the strokes in order up to the fraction given by the phase
    private void applyDashEffects() {
        float seenLength = 0f;
        float totalLength = 0f;

        for (KanjiPathLoader.StrokePath strokePath : paths) {
            totalLength += strokePath.length;
        }

        // Revealed length = total × (1 − phase); e.g. strokes of 100, 50 and 150 at phase 0.6
        // reveal 300 × 0.4 = 120.
        totalLength *= 1 - phase;

        for (KanjiPathLoader.StrokePath strokePath : paths) {
            // The dash is "on" for the revealed part of this stroke and "off" for its full length.
            // In the example above the dashes are [100,100] (fully shown), [20,50] (20 units
            // shown) and [0,150] (hidden).
            strokePath.paint.setPathEffect(new DashPathEffect(new float[]{Math.min(Math.max(totalLength - seenLength, 0), strokePath.length), strokePath.length}, 0));
            seenLength += strokePath.length;
        }
    }

    public void commitCurrentPath() {
        // A copy of the paint freezes the current look, no resampling keeps the path as drawn, and
        // the fresh `Path` keeps the next stroke from extending this one.
        finishedPaths.add(new KanjiPathLoader.StrokePath(currentPath, new Paint(strokePaint), false));
        currentPath = new Path();
    }

    /**
     * The template strokes and guides are left untouched.
     */
    public void clear() {
        currentPath.reset();
        finishedPaths.clear();
        invalidate();
    }

    /**
     * Each call replays 1→0 over `duration`, because the animator's start and end values are fixed
     * when it is first created.
     */
    public void startAnimation() {
        phase = defaultPhase;
        if (animator == null) {
            // "phase" is resolved to `setPhase`/`getPhase` by name, so renaming those methods
            // breaks the animation.
            animator = ObjectAnimator.ofFloat(this, "phase", new float[]{phase, 0f});
            animator.setDuration(duration);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (callback != null)
                        callback.onEnd();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
        } else {
            animator.start();
        }
        invalidate();
    }

    public float getPhase() {
        return phase;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing under the lock stops the load callback from replacing `paths` or the paints in
        // the middle of a frame.
        synchronized (lock) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // `guidePaint` and `bounds` are set together in the load callback, so `bounds` is
            // non-null here.
            if (guidePaint != null) {
                canvas.drawRect(bounds, unfocusedPaint);
                canvas.drawPath(guidePath, guidePaint);
            }

            KanjiPathLoader.StrokePath strokePath;
            float width;
            int color;
            int size = paths.size();

            for (int i = 0; i < size; ++i) {
                strokePath = paths.get(i);
                canvas.drawPath(strokePath.path, strokePath.paint);
                width = strokePath.paint.getStrokeWidth();

                // The second, narrower white pass leaves only a coloured rim: width 30 with offset
                // 12 gives an 18-wide white core and a 6-wide rim on each side. The dash effect
                // applies to both passes, and the width and colour are restored because the paint
                // is reused every frame.
                if (width - strokeOffset > 0) {
                    color = strokePath.paint.getColor();
                    strokePath.paint.setStrokeWidth(width - strokeOffset);
                    strokePath.paint.setColor(Color.WHITE);
                    canvas.drawPath(strokePath.path, strokePath.paint);
                    strokePath.paint.setStrokeWidth(width);
                    strokePath.paint.setColor(color);
                }
            }

            for (KanjiPathLoader.StrokePath finishedPath : finishedPaths) {
                canvas.drawPath(finishedPath.path, finishedPath.paint);
            }

            canvas.drawPath(currentPath, strokePaint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(final int width, final int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // After the first successful load, `loadSvg` returns without calling back, so later size
        // changes do not redo this setup.
        loader.loadSvg(character, (isSuccess, path) -> {
            if (isSuccess) {
                synchronized (lock) {
                    int[] bounds = new int[]{0, 0, 0, 0};

                    float density = KanjiStrokeView.this.getContext().getResources().getDisplayMetrics().density;
                    // A twentieth of the smaller side; e.g. 400×300 gives 15.
                    strokePaint.setStrokeWidth(Math.min(width, height) / 20f);
                    int padding = 0;

                    if (character < '\uff00') {
                        // Density is truncated before multiplying, so a density of 2.625 gives a
                        // padding of 24.
                        padding = (int) density * 12;
                    }

                    // Sized to the content area so the strokes line up with the padding translate
                    // in `onDraw`.
                    paths = loader.extractPaths(width - getPaddingLeft() - getPaddingRight() - padding,
                            height - getPaddingTop() - getPaddingBottom() - padding,
                            bounds);
                    strokeOffset = 6 * density;
                    applyDashEffects();

                    KanjiStrokeView.this.bounds = character < '\uff00' ? new Rect(bounds[0], bounds[1], bounds[2], bounds[3]) :
                            new Rect(bounds[0] + (int) strokeOffset, bounds[1] + (int) strokeOffset, bounds[2] - (int) strokeOffset, bounds[3] - (int) strokeOffset);

                    guidePath = new Path();
                    // Guide lines sit at fractions of the box height; e.g. a height of 200 puts
                    // the 0.32 and 0.68 lines at top+64 and top+136.
                    float rectHeight = KanjiStrokeView.this.bounds.bottom - KanjiStrokeView.this.bounds.top;
                    if (character < '\uff00') {
                        guidePath.moveTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.32f));
                        guidePath.lineTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.32f));

                        guidePath.moveTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.68f));
                        guidePath.lineTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.68f));
                    } else {
                        guidePath.moveTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.12f));
                        guidePath.lineTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.12f));

                        if (character > '\uff40') {
                            guidePath.moveTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.3f));
                            guidePath.lineTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.3f));

                            guidePath.moveTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.58f));
                            guidePath.lineTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.58f));
                        } else {
                            guidePath.moveTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.48f));
                            guidePath.lineTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.48f));
                        }

                        guidePath.moveTo(KanjiStrokeView.this.bounds.right, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.87f));
                        guidePath.lineTo(KanjiStrokeView.this.bounds.left, KanjiStrokeView.this.bounds.top + (int) (rectHeight * 0.87f));
                    }

                    // Copied from `strokePaint`, so the frame is stroked rather than filled;
                    // `guidePaint` is taken from it before its width changes and then given its
                    // own 1dp dashed width.
                    unfocusedPaint = new Paint(strokePaint);
                    unfocusedPaint.setColor(KanjiStrokeView.this.getResources().getColor(R.color.unfocused));
                    guidePaint = new Paint(unfocusedPaint);
                    unfocusedPaint.setStrokeWidth(density * 4f);
                    unfocusedPaint.setPathEffect(null);
                    guidePaint.setStyle(Paint.Style.STROKE);
                    guidePaint.setPathEffect(new DashPathEffect(new float[]{density * 15, density * 12}, 0));
                    guidePaint.setStrokeWidth(density * 1);
                }
            }
        });
    }

    public void setCallback(AnimationEndListener callback) {
        this.callback = callback;
    }

    public void setChar(char ch) {
        this.character = ch;
    }

    /**
     * Called on each animator frame; dashes are recomputed only once template strokes exist.
     */
    public void setPhase(float phase) {
        this.phase = phase;
        if (paths.size() > 0) {
            synchronized (lock) {
                applyDashEffects();
            }
            invalidate();
        }
    }

    /**
     * Told when a run of the stroke animation ends.
     */
    public interface AnimationEndListener {
        public void onEnd();
    }
}
