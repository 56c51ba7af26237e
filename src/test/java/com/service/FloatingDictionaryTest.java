package com.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.os.Environment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorratia.DictionaryManager;
import com.dorratia.MainActivity;
import com.dorratia.R;
import com.dorratia.dict_list_activity;
import com.dorratia.widget_Provider;
import com.dorratia.word_notebook;
import com.dorrorio.to_web_activity;
import com.ralrodor.ClassifyManager;
import com.dorratia.star_dictionary;
import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import floating.view.display.cutout.util.CutoutHelper;
import network.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class FloatingDictionaryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.setBaseDir(app, true);
        DictionaryManager.getInstance().initialize(app);
    }

    /** The popup that a service put in the window manager, or null. */
    private static DictPopupView popup() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name);
            if (view instanceof DictPopupView)
                return (DictPopupView) view;
        }
        return null;
    }

    /** Starts the service as the copy_dict_service button does once its licence gate is passed. */
    private ServiceController<ClipboardService> startFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // OK of the confirm dialog: the chosen StarDict is loaded, the channel made, the service started.
        String name = AppUtils.getAppPrefs(main).getString("m_dictName", null);
        if (name != null) {
            boolean[] loaded = {false};
            star_dictionary.buildSearchTableAsync(name, () -> loaded[0] = true);
            waitFor(() -> loaded[0]);
        }
        String id = main.getString(R.string.default_floatingview_channel_id);
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(id, main.getString(R.string.copy_dict_service), NotificationManager.IMPORTANCE_MIN));
        Intent intent = new Intent(main, ClipboardService.class);
        intent.putExtra("cutout_safe_area", CutoutHelper.findSafeArea(main));
        ContextCompat.startForegroundService(main, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardService.class.getName(), started.getComponent().getClassName());
        ServiceController<ClipboardService> controller = Robolectric.buildService(ClipboardService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void homeButtonIsLicenceGated() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(6);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.app_license_hint), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void copiedWordShowsItsEntry() throws Exception {
        installStarDict();
        ServiceController<ClipboardService> controller = startFromHome();
        DictPopupView view = popup();
        assertNotNull(view);
        assertEquals(View.GONE, view.getVisibility());

        copy(" Apple ");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("apple", text(view, R.id.tvWord));
        assertEquals("/ ˈæpl /", text(view, R.id.tvPhonetic));
        assertTrue(text(view, R.id.tvInfo).contains("蘋果"));
        assertTrue(text(view, R.id.tvInfo).contains("[Test StarDict]"));
        assertTrue(text(view, R.id.tvInfo).contains("a round fruit"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivWebDict).getVisibility());
        // iCIBA's translation comes over the network after the local text.
        waitFor(() -> text(view, R.id.tvInfo).contains("[iCIBA.com]"));
        controller.destroy();
    }

    @Test
    public void popupRules() {
        ServiceController<ClipboardService> controller = startFromHome();
        DictPopupView view = popup();
        // Blank text opens nothing.
        copy("   ");
        assertEquals(View.GONE, view.getVisibility());
        // The same text again while the popup shows is ignored; after closing, it opens again.
        copy("apple");
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivStar).getVisibility());
        ((TextView) view.findViewById(R.id.tvWord)).setText("-");
        copy("apple");
        assertEquals("-", text(view, R.id.tvWord));
        view.findViewById(R.id.ivClose).performClick();
        copy("apple");
        assertEquals("apple", text(view, R.id.tvWord));
        // A word that the dictionary lacks gets no star, and the machine translation fills the text.
        copy("hello");
        assertEquals(View.GONE, view.findViewById(R.id.ivStar).getVisibility());
        waitFor(() -> text(view, R.id.tvInfo).contains("[" + app.getString(R.string.translate_google) + "]"));
        assertTrue(text(view, R.id.tvInfo).contains("你好"));
        controller.destroy();
    }

    @Test
    public void popupButtonsOpenTheWordElsewhere() throws Exception {
        installStarDict();
        ServiceController<ClipboardService> controller = startFromHome();
        DictPopupView view = popup();
        Object[][] actions = {
                {R.id.ivDictionary, dict_list_activity.class, "search_key"},
                {R.id.ivWebDict, to_web_activity.class, "searchkey"},
                {R.id.ivStarDict, star_dictionary.class, "searchkey"}};
        for (Object[] action : actions) {
            copy("apple");
            assertEquals(View.VISIBLE, view.getVisibility());
            view.findViewById((Integer) action[0]).performClick();
            assertEquals(View.GONE, view.getVisibility());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) action[1]).getName(), next.getComponent().getClassName());
            assertEquals("apple", next.getStringExtra((String) action[2]));
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        copy("apple");
        view.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.destroy();
    }

    @Test
    public void popupNoteAndWordBook() throws Exception {
        File book = new File(AppUtils.getUserClassifyDir(app, true), "fruits");
        assertTrue(book.createNewFile());
        new ClassifyManager().addBook("fruits", book);
        Method clear = ClassifyManager.class.getDeclaredMethod("clearCache");
        clear.setAccessible(true);
        clear.invoke(null);
        ServiceController<ClipboardService> controller = startFromHome();
        DictPopupView view = popup();

        copy("apple");
        view.findViewById(R.id.ivNote).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // TEXT
        ShadowLooper.idleMainLooper();
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals(word_notebook.class.getName(), note.getComponent().getClassName());
        assertTrue(note.getStringExtra("a_name").contains("apple"));
        assertTrue(note.getStringExtra("a_info").contains("蘋果"));

        copy("apple");
        view.findViewById(R.id.ivAddClassify).performClick();
        AlertDialog books = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("fruits", books.getListView().getAdapter().getItem(0).toString());
        shadowOf(books).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).contains("apple"));
        controller.destroy();
    }

    @Test
    public void popupSpeaksTheWordWithAWebVoice() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ServiceController<ClipboardService> controller = startFromHome();
        DictPopupView view = popup();
        copy("book");
        File speaker = app.getFileStreamPath("speaker.mp3");
        speaker.delete();
        view.findViewById(R.id.ivSpeak).performClick();
        waitFor(speaker::exists);
        byte[] voice = Files.readAllBytes(new File("stubs/network/data/voice/us/book.mp3").toPath());
        waitFor(() -> speaker.length() == voice.length);
        assertArrayEquals(voice, Files.readAllBytes(speaker.toPath()));
        controller.destroy();
    }

    @Test
    public void stopFromTheNotificationOrTheTrash() {
        ServiceController<ClipboardService> controller = startFromHome();
        ClipboardService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.close_copy_dict_service),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(ClipboardStopActivity.class, tap).setup();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.stop_dict_service), ShadowToast.getTextOfLatestToast());
        controller.destroy();
        assertNull(popup());

        // Dragging the head onto the trash ends the service too.
        controller = startFromHome();
        service = controller.get();
        View head = head();
        assertNotNull(head);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        WindowManager.LayoutParams hp = (WindowManager.LayoutParams) head.getLayoutParams();
        int startX = hp.x, startY = hp.y;
        float x = 10, y = 10;
        touch(head, MotionEvent.ACTION_DOWN, x, y);
        touch(head, MotionEvent.ACTION_MOVE, x - 100, y + 100);
        // The trash shows at the bottom while the head is dragged: the head is dropped on it.
        View trash = null;
        for (String name : windows.getViewRootNames())
            if (windows.getRootView(name) instanceof ImageView && windows.getRootView(name) != head)
                trash = windows.getRootView(name);
        assertNotNull(trash);
        WindowManager.LayoutParams tp = (WindowManager.LayoutParams) trash.getLayoutParams();
        float dx = tp.x + trash.getMeasuredWidth() / 2f - head.getWidth() / 2f - startX;
        float dy = tp.y + trash.getMeasuredHeight() / 2f - head.getHeight() / 2f - startY;
        touch(head, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(head, MotionEvent.ACTION_UP, x + dx, y + dy);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void tapOnTheHeadReadsTheClipboardThroughAnActivity() {
        ServiceController<ClipboardService> controller = startFromHome();
        DictPopupView view = popup();
        copy("book");
        view.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, view.getVisibility());

        head().performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(GetClipboardActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue((reader.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent bind = new Intent(app, ClipboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ClipboardService.class), controller.get().onBind(bind));
        GetClipboardActivity activity = Robolectric.buildActivity(GetClipboardActivity.class, reader).setup()
                .windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("book", text(view, R.id.tvWord));
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void widgetWordOpensTheLookUpOverlayAndSpeaks() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(widget_Provider.class, R.layout.widget_layout);
        View widget = shadowOf(widgets).getViewFor(id);
        String word = text(widget, R.id.tv_name);
        assertNotEquals(app.getString(R.string.app_name), word);

        // Tapping the word (default action "2") opens the look-up overlay.
        widget.findViewById(R.id.tv_name).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayWindow.class.getName(), started.getComponent().getClassName());
        ServiceController<OverlayWindow> overlay = Robolectric.buildService(OverlayWindow.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.load_data), ShadowToast.getTextOfLatestToast());
        DictPopupView view = popup();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(AppUtils.stripHtmlTags(word).toLowerCase(), text(view, R.id.tvWord));
        // Closing the popup ends the service; an empty key only hides it.
        view.findViewById(R.id.ivClose).performClick();
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.withIntent(new Intent(app, OverlayWindow.class).putExtra("search_key", "")).startCommand(0, 2);
        assertEquals(View.GONE, view.getVisibility());
        overlay.destroy();
        assertNull(popup());

        // With the icon set to "4" in the widget's settings, it speaks the word through the engine.
        app.getSharedPreferences("rm_prefer" + id, Context.MODE_PRIVATE).edit().putString("prefIconInvoke", "4").commit();
        AppUtils.getPrefsEditor(app).putBoolean("UseWebSpeak", false).putBoolean("UseTTSSpeak", true).commit();
        new widget_Provider().onReceive(app, new Intent("ACTION_PREFERENCE_OK_BUTTON").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        widget = shadowOf(widgets).getViewFor(id);
        word = text(widget, R.id.tv_name);
        widget.findViewById(R.id.main_icon).performClick();
        started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        ServiceController<VoiceService> voice = Robolectric.buildService(VoiceService.class, started).create();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        voice.startCommand(0, 1);
        assertEquals(AppUtils.stripHtmlTags(word).toLowerCase(), tts.getLastSpokenText());
        voice.destroy();
        assertTrue(tts.isShutdown());
    }

    private static View head() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            if (windows.getRootView(name) instanceof ImageView)
                return windows.getRootView(name);
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("word", text));
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A StarDict dictionary of two words in the user classify folder, chosen in the app's prefs. */
    private void installStarDict() throws Exception {
        File dir = new File(AppUtils.getUserClassifyDir(app, true));
        String[][] words = {{"apple", "a round fruit"}, {"book", "pages bound together"}};
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        for (String[] w : words) {
            byte[] body = w[1].getBytes(StandardCharsets.UTF_8);
            idx.write(w[0].getBytes(StandardCharsets.UTF_8));
            idx.write(0);
            idx.write(ByteBuffer.allocate(8).putInt(dict.size()).putInt(body.length).array());
            dict.write(body);
        }
        File base = new File(dir, "popup_test");
        Files.write(new File(dir, "popup_test.ifo").toPath(),
                "StarDict's dict ifo file\nversion=2.4.2\nwordcount=2\nbookname=Test StarDict\nsametypesequence=m\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "popup_test.idx").toPath(), idx.toByteArray());
        Files.write(new File(dir, "popup_test.dict").toPath(), dict.toByteArray());
        AppUtils.getPrefsEditor(app).putString("m_dictName", base.getAbsolutePath())
                .putString("m_dictBookName", "Test StarDict").putString("m_dictSameType", "m").commit();
    }
}
