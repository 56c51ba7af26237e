package com.welraNix;

import static com.ralrodor.FoldersKit.findText;
import static com.ralrodor.FoldersKit.all;
import static com.ralrodor.FoldersKit.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorratia.MainActivity;
import com.dorratia.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import network.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class StrokeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        AppUtils.setBaseDir(app, true);
        AppUtils.getPrefsEditor(app).putBoolean("UseWebSpeak", false).commit();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void letterStrokesFromTheHomePage() throws Exception {
        // The page is added to the home table by the user (all pages shown here).
        StringBuilder all = new StringBuilder("0");
        for (int i = 1; i < 100; i++) all.append(',').append(i);
        AppUtils.getPrefsEditor(app).putString("show_list_index", all.toString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View page = findText(main.getWindow().getDecorView(), main.getString(R.string.alphabet_stroke));
        ((View) page.getParent()).performClick();

        // First the letters are downloaded, then the page opens.
        File zip = new File(AppUtils.getSvgDir(app, false), "svg.zip");
        waitFor(() -> zip.exists() && ((View) page.getParent()).isEnabled());
        ((View) page.getParent()).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawSvgMainActivity.class.getName(), open.getComponent().getClassName());
        DrawSvgMainActivity grid = Robolectric.buildActivity(DrawSvgMainActivity.class, open).setup().get();
        List<ImageView> cells = all(grid.findViewById(R.id.MyTableLayout), ImageView.class);
        assertEquals(104, cells.size());
        for (ImageView cell : cells)
            assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());
        ImageView b = null;
        for (ImageView cell : cells)
            if ((Integer) cell.getTag() == 'b') b = cell;
        b.performClick();
        open = shadowOf(grid).getNextStartedActivity();
        assertEquals(WelraNixActivity.class.getName(), open.getComponent().getClassName());
        assertEquals('b', open.getIntExtra("Key", 0));

        WelraNixActivity draw = Robolectric.buildActivity(WelraNixActivity.class, open).setup().visible().get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        LinearLayout layout = draw.findViewById(R.id.MyLinearLayout);
        KanjiStrokeView strokes = (KanjiStrokeView) layout.getChildAt(0);
        ViewGroup controls = (ViewGroup) layout.getChildAt(1);
        View replay = controls.getChildAt(3);
        assertEquals(View.INVISIBLE, replay.getVisibility());
        // The strokes are drawn in 3 s after a short pause; then the replay button shows.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1f, strokes.getPhase(), 0f);
        for (int i = 0; i < 50 && replay.getVisibility() != View.VISIBLE; i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0f, strokes.getPhase(), 0f);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertEquals(View.INVISIBLE, replay.getVisibility());
        assertEquals(1f, strokes.getPhase(), 0f);

        // Tracing with a finger, then clearing.
        touch(strokes, MotionEvent.ACTION_DOWN, 50, 50);
        touch(strokes, MotionEvent.ACTION_MOVE, 60, 90);
        touch(strokes, MotionEvent.ACTION_UP, 60, 90);
        assertEquals(1, strokes.finishedPaths.size());
        controls.getChildAt(1).performClick();
        assertEquals(0, strokes.finishedPaths.size());

        // The letter is spoken, and a colour picked on its label is kept.
        controls.getChildAt(2).performClick();
        assertEquals("b", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        TextView label = (TextView) controls.getChildAt(0);
        assertEquals("ｂ", label.getText().toString());
        label.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xFF2040C0);
        picker.findViewById(R.id.btnOK).performClick();
        int color = ((ColorPicker) picker.findViewById(R.id.picker)).getColor();
        assertEquals(color, AppUtils.getAppPrefs(app).getInt("SvgDrawColor", 0));
        assertEquals(color, strokes.strokePaint.getColor());
        assertEquals(color, label.getCurrentTextColor());
    }

    @Test
    public void letterWithoutTheZipIsFetchedAlone() throws Exception {
        Intent open = new Intent(app, WelraNixActivity.class).putExtra("Key", (int) 'Q');
        WelraNixActivity draw = Robolectric.buildActivity(WelraNixActivity.class, open).setup().visible().get();
        File svg = new File(AppUtils.getSvgDir(app, false), "00051.svg");
        waitFor(svg::exists);
        KanjiStrokeView strokes = (KanjiStrokeView) ((LinearLayout) draw.findViewById(R.id.MyLinearLayout)).getChildAt(0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0f, strokes.getPhase(), 0f);
        View replay = ((ViewGroup) ((LinearLayout) draw.findViewById(R.id.MyLinearLayout)).getChildAt(1)).getChildAt(3);
        assertEquals(View.VISIBLE, replay.getVisibility());
    }
}
