package com.dorratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import network.NetworkStandIn;

/**
 * Host side of ./start (not a test: surefire runs it only when asked by name).
 * Opens the manifest's launcher activity, or the activity named by -Dstart.activity, the way Android does,
 * with the manifest's permissions granted as a user answering the prompts would; runs the main looper,
 * draws every window into target/start.png and prints the texts of the visible views.
 * The hosts that the app's code names are answered by the network stand-in (stubs/network).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        NetworkStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);

        // The home screen starts first, as on a device, so that a named screen finds what it sets up.
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(launchable(pm, intent), intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        String name = System.getProperty("start.activity", "");
        Class<? extends Activity> type = home.getClass();
        View under = null;  // the home screen, once a named screen covers it
        if (!name.isEmpty()) {
            // the home screen's first-run notes are closed, as a user would close them
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) dialog.dismiss();
            intent = new Intent().setClassName(app, name);
            // as on Android, a screen that finishes in onCreate is destroyed without being started or shown
            ActivityController<? extends Activity> named = Robolectric.buildActivity(launchable(pm, intent), intent);
            int toasts = ShadowToast.shownToastCount();
            if (named.create().get().isFinishing()) {
                named.destroy();
                ShadowLooper.idleMainLooper();
                String toast = ShadowToast.shownToastCount() > toasts ? ", toast: " + ShadowToast.getTextOfLatestToast() : "";
                System.out.println("== " + name + " finished in onCreate" + toast);
            } else {
                named.start().postCreate(null).resume().visible();
                ShadowLooper.idleMainLooper();
                type = named.get().getClass();
                under = home.getWindow().getDecorView();
            }
        }

        // The activity's window is the largest; dialogs and popups are drawn over it, centred.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> shown = new ArrayList<>();
        for (String root : windows.getViewRootNames()) {
            View view = windows.getRootView(root);
            if (view != null && view != under && view.isShown()) shown.add(view);
        }
        if (shown.isEmpty()) throw new IllegalStateException("no window shown");
        shown.sort(Comparator.comparingInt((View v) -> -v.getWidth() * v.getHeight()));
        StringBuilder texts = new StringBuilder();
        for (View view : shown) collect(view, texts);
        int width = shown.get(0).getWidth(), height = shown.get(0).getHeight();
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        for (View view : shown) {
            int save = canvas.save();
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restoreToCount(save);
        }
        File out = new File(System.getProperty("start.png", "target/start.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== " + type.getName() + " (screenshot: " + out.getPath() + ")");
        System.out.print(texts);
    }

    private static Class<? extends Activity> launchable(PackageManager pm, Intent intent) throws ClassNotFoundException {
        ResolveInfo resolved = pm.resolveActivity(intent, 0);
        if (resolved == null) throw new IllegalArgumentException("not in the manifest: " + intent.getComponent());
        return Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
