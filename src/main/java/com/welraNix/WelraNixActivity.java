/*
 * Lets the user trace one character over an animated stroke view. The code comes from the "Key"
 * extra. The screen closes early if external storage is not mounted or no SVG directory exists.
 * onCreate builds the layout: a KanjiStrokeView taking the free space, plus controls for colour,
 * clear, speech and replay. onResume registers the speech engine and starts the animation after a
 * delay. onTouch draws finger strokes into drawView.currentPath. The speech engine is created in
 * onCreate and shut down in onDestroy.
 */
package com.welraNix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;
import com.valrivel.TtsSpeaker;
import com.dorratia.R;

public class WelraNixActivity extends Activity implements View.OnTouchListener {

    /**
     * Created in onCreate, handed to SpeechHelper on each resume, and shut down in onDestroy.
     */
    private TtsSpeaker ttsSpeaker = null;
    /**
     * lastX and lastY hold the last accepted touch point. They change only when movement reaches
     * the 4 px threshold.
     */
    private float lastY;
    private float lastX;
    private KanjiStrokeView drawView;

    /**
     * Stays hidden and disabled until the drawView callback shows it. Tapping it hides it again.
     */
    private ImageView resetButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        setContentView(R.layout.svg_activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        Intent intent = getIntent();
        // This is 0 when the extra is missing.
        int keyChar = intent.getIntExtra("Key", 0);
        // Both checks finish and return before any view is built, so drawView and resetButton stay
        // null on these paths.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (AppUtils.getSvgDir(this, false) == null) {
            Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final LinearLayout mainLayout = findViewById(R.id.MyLinearLayout);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Landscape places the stroke view and the controls side by side; portrait stacks them.
        if (metrics.widthPixels > metrics.heightPixels) {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        drawView = new KanjiStrokeView(mainLayout.getContext(), null);
        drawView.setChar((char) keyChar);
        drawView.setCallback(() -> {
            resetButton.setEnabled(true);
            resetButton.setVisibility(View.VISIBLE);
        });
        drawView.setOnTouchListener(this);
        LinearLayout.LayoutParams layoutParams;
        // A zero size on the layout axis with weight 1 makes the stroke view take all space left
        // after the controls.
        if (metrics.widthPixels > metrics.heightPixels) {
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        layoutParams.weight = 1.0f;
        mainLayout.addView(drawView, layoutParams);
        LinearLayout controlLayout = new LinearLayout(mainLayout.getContext());
        LinearLayout.LayoutParams controlParams;
        // Controls form a column in landscape and a row in portrait, with margins along that axis.
        if (metrics.widthPixels > metrics.heightPixels) {
            controlLayout.setOrientation(LinearLayout.VERTICAL);
            controlLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            controlLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            controlParams.setMargins(0, 20, 0, 20);
        } else {
            controlLayout.setOrientation(LinearLayout.HORIZONTAL);
            controlLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            controlLayout.setGravity(Gravity.CENTER_VERTICAL);
            controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            controlParams.setMargins(20, 0, 20, 0);
        }
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
        // The stroke colour comes from "SvgDrawColor", defaulting to red. The label below uses the
        // same colour.
        drawView.strokePaint.setColor(prefs.getInt("SvgDrawColor", Color.RED));
        TextView textView = new TextView(controlLayout.getContext());
        // Full-width forms lie 65248 code points above their ASCII counterparts
        textView.setText(Character.toString((char) (keyChar > 65248 ? keyChar : 65248 + keyChar)));
        textView.setTextColor(drawView.strokePaint.getColor());
        textView.setBackgroundResource(R.drawable.svg_bg);
        // Text size is a fifteenth of the shorter side; for example, 1080 gives 72, in
        // setTextSize's default sp units.
        textView.setTextSize(Math.min(metrics.widthPixels, metrics.heightPixels) / 15.0f);
        AppUtils.applyTypefaceToViews(this, false, textView);
        // A picked colour updates the label and the stroke paint, and is saved to "SvgDrawColor"
        // with apply().
        textView.setOnClickListener(view -> AppUtils.showColorPicker(this, drawView.strokePaint.getColor(), (color) -> {
            ((TextView) view).setTextColor(color);
            drawView.strokePaint.setColor(color);
            SharedPreferences.Editor edt = AppUtils.getPrefsEditor(this);
            edt.putInt("SvgDrawColor", color);
            edt.apply();
        }));
        controlLayout.addView(textView, controlParams);
        ImageView imageView = new ImageView(controlLayout.getContext());
        imageView.setImageResource(R.drawable.ic_backspace_white_48dp);
        imageView.setOnClickListener(view -> drawView.clear());
        controlLayout.addView(imageView, controlParams);
        ttsSpeaker = SpeechHelper.initEngine(this);
        ImageView imageView2 = new ImageView(controlLayout.getContext());
        imageView2.setImageResource(R.drawable.ic_volume_up_white_48dp);
        // Speech uses the ASCII form: full-width 65345 is spoken as 97 ('a'), and ASCII codes pass
        // through unchanged.
        imageView2.setOnClickListener((v) -> SpeechHelper.speakTextNoWeb(Character.toString(keyChar > 65248 ? (char) (keyChar - 65248) : (char) keyChar), true));
        controlLayout.addView(imageView2, controlParams);
        resetButton = new ImageView(controlLayout.getContext());
        resetButton.setImageResource(R.drawable.ic_replay_white_48dp);
        resetButton.setEnabled(false);
        resetButton.setVisibility(View.INVISIBLE);
        // The button hides and disables itself before replaying, until the callback shows it
        // again.
        resetButton.setOnClickListener(v -> {
            v.setEnabled(false);
            v.setVisibility(View.INVISIBLE);
            drawView.startAnimation();
        });
        controlLayout.addView(resetButton, controlParams);
        mainLayout.addView(controlLayout);
    }

    @Override
    public void onDestroy() {
        // Nulling the field after shutdown keeps a second call from reaching the same engine.
        if (ttsSpeaker != null) {
            ttsSpeaker.shutdown();
            ttsSpeaker = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen's engine with SpeechHelper each time the screen comes to the
        // front.
        SpeechHelper.setEngine(ttsSpeaker);
        Handler handle = new Handler();
        // The animation starts 800 ms after every resume, so returning to this screen replays it.
        handle.postDelayed(() -> drawView.startAnimation(), 800);
    }

    @Override
    public boolean onTouch(View sender, MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawView.currentPath.moveTo(touchX, touchY);
                lastX = touchX;
                lastY = touchY;
                drawView.invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                float moveX = Math.abs(touchX - lastX);
                float moveY = Math.abs(touchY - lastY);
                // For example, with last point (10,10) and touch (13,16), moveY is 6. This adds a
                // curve with control point (10,10) ending at (11.5,13).
                if (moveX >= 4 || moveY >= 4) {
                    // Smooth the stroke through the midpoint of the last two points
                    drawView.currentPath.quadTo(lastX, lastY, (touchX + lastX) / 2, (touchY + lastY) / 2);
                    lastX = touchX;
                    lastY = touchY;
                }
                drawView.invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // Only ACTION_UP commits the stroke. Other actions fall through to return false.
                drawView.commitCurrentPath();
                return true;
        }
        return false;
    }
}
