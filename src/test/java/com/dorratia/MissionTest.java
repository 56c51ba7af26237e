package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Missions dialog of the home screen and the mission board (mission_activity). */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        network.NetworkStandIn.start(); // the level icon of the home screen, the web voice of the word test
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.getPrefsEditor(app).putBoolean("firsttime07", false).commit();
    }

    private MainActivity startHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset(); // the licence dialog of the start
        return activity;
    }

    /** Clicks the score in the action bar and returns the missions dialog. */
    private static AlertDialog openMissions(MainActivity home) {
        shadowOf(home).getOptionsMenu().findItem(1).getActionView().performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    private static Intent pick(MainActivity home, int item) {
        AlertDialog dialog = openMissions(home);
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertMission(Intent intent, String title, int start, int step, int special1, int special2) {
        assertEquals(mission_activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(start, intent.getIntExtra("startval", 0));
        assertEquals(step, intent.getIntExtra("step", 0));
        assertEquals(special1, intent.getIntExtra("special1", 0));
        assertEquals(special2, intent.getIntExtra("special2", 0));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy_M_d", Locale.US).format(new Date());
    }

    @Test
    public void missionsDialogOpensEachMission() {
        String finished = app.getString(R.string.mission_flearn1) + "Book A" + app.getString(R.string.mission_flearn2);
        // the festival reward of today is already taken, so the festival entry explains the festivals
        AppUtils.getPrefsEditor(app).putStringSet("mission_finish_learn", new HashSet<>(Arrays.asList(finished)))
                .putBoolean("mission_festival_" + today(), true).commit();
        MainActivity home = startHome();

        AlertDialog dialog = openMissions(home);
        assertEquals(home.getString(R.string.mission_title), shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList(home.getString(R.string.mission_geteveryday), home.getString(R.string.mission_festivalday),
                finished, home.getString(R.string.learningRecord)), items(dialog));
        dialog.dismiss();

        assertMission(pick(home, 0), home.getString(R.string.mission_geteveryday), 8, 1, 100, 300);
        assertMission(pick(home, 2), finished, 40, 5, 500, 1000);
        assertEquals(learningRecord.class.getName(), pick(home, 3).getComponent().getClassName());
        assertNull(pick(home, 1));
        AlertDialog festivals = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.mission_festivalday), shadowOf(festivals).getTitle().toString());
        assertTrue(shadowOf(festivals).getMessage().toString().contains("Christmas"));
    }

    @Test
    public void dailyRewardWaitsForTheNextDay() {
        AppUtils.getPrefsEditor(app).putLong("mission_everyday", System.currentTimeMillis() - 3600_000L).commit();
        MainActivity home = startHome();
        assertEquals(home.getString(R.string.mission_expeveryday), items(openMissions(home)).get(0));
        assertNull(pick(home, 0));
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(wait).getMessage().toString();
        assertTrue(message, message.startsWith(home.getString(R.string.mission_expeveryday_describe) + "2"));
        assertTrue(message, message.contains(" hour, "));
    }

    @Test
    public void recoverScoreRestoresTheBackup() throws Exception {
        File base = new File(AppUtils.setBaseDir(app, true));
        HashMap<String, Integer> scores = new HashMap<>();
        scores.put("apple", 3);
        scores.put("book", -2);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(base, "test_dict_cnt.bak")))) {
            out.writeInt(7);
            out.writeInt(1234);
            out.writeObject(scores);
            out.writeObject(new ArrayList<>(Arrays.asList("book")));
        }
        MainActivity home = startHome();
        List<String> items = items(openMissions(home));
        assertEquals(home.getString(R.string.recoverscore), items.get(items.size() - 1));
        assertNull(pick(home, items.size() - 1));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String date = new SimpleDateFormat("yyyy/M/d", Locale.US).format(new Date());
        assertEquals(String.format(home.getString(R.string.recovermessage), date, 1234, 2, 1),
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1234, DictionaryManager.getInstance().getScoreValue());
        assertEquals("1234", ((TextView) shadowOf(home).getOptionsMenu().findItem(1).getActionView()).getText().toString());
        assertFalse(new File(base, "test_dict_cnt.bak").exists());
        assertTrue(new File(base, "test_dict_cnt.dat").exists());
    }

    private static List<Button> tiles(Activity board) {
        List<Button> tiles = new ArrayList<>();
        TableLayout table = board.findViewById(R.id.MyTableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) tiles.add((Button) row.getChildAt(c));
        }
        return tiles;
    }

    private static Intent missionIntent(String title, int start, int step, int special1, int special2) {
        return new Intent(RuntimeEnvironment.getApplication(), mission_activity.class).putExtra("title", title)
                .putExtra("startval", start).putExtra("step", step).putExtra("special1", special1).putExtra("special2", special2);
    }

    @Test
    public void festivalBoardGivesOneTileOnce() {
        DictionaryManager.getInstance().initialize(app);
        DictionaryManager.getInstance().setScoreTotal(100);
        String title = app.getString(R.string.mission_festival1) + "Christmas" + app.getString(R.string.mission_flearn2);
        mission_activity board = Robolectric.buildActivity(mission_activity.class,
                missionIntent(title, 16, 2, 200, 400)).setup().get();
        assertEquals(title, ((TextView) board.findViewById(R.id.tvTestTitle)).getText().toString());
        List<Button> tiles = tiles(board);
        assertEquals(28, tiles.size());
        for (Button tile : tiles) assertEquals("", tile.getText().toString());

        tiles.get(5).performClick();
        int value = Integer.parseInt(tiles.get(5).getText().toString());
        assertEquals(100 + value, DictionaryManager.getInstance().getScoreValue());
        assertEquals(String.valueOf(100 + value), ((TextView) board.findViewById(R.id.tvScore)).getText().toString());
        assertTrue(AppUtils.getAppPrefs(app).getBoolean("mission_festival_" + today(), false));

        // the others are shown after 300 ms, and no second tile can be taken
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<Integer> values = new ArrayList<>();
        for (Button tile : tiles) values.add(Integer.parseInt(tile.getText().toString()));
        List<Integer> expected = new ArrayList<>(Arrays.asList(200, 400));
        for (int v = 20; v <= 70; v += 2) expected.add(v);
        values.sort(null);
        expected.sort(null);
        assertEquals(expected, values);
        tiles.get(6).performClick();
        assertEquals(100 + value, DictionaryManager.getInstance().getScoreValue());
    }

    /** The daily mission as the missions dialog starts it, with an unfamiliar word in the dictionary. */
    private mission_activity startDailyMission() {
        DictionaryManager.getInstance().initialize(app);
        DictionaryManager.getInstance().updateWordScore("apple", -1, true);
        DictionaryManager.getInstance().updateWordScore("apple", -1, true);
        return Robolectric.buildActivity(mission_activity.class,
                missionIntent(app.getString(R.string.mission_geteveryday), 8, 1, 100, 300)).setup().get();
    }

    /** Spells the board's word by tapping its letter tiles (tiles stay put in sticky mode). */
    private static void spell(run_word_test_activity test, String word) throws Exception {
        run_draw_word board = test.findViewById(R.id.surfaceView1);
        java.lang.reflect.Field tilesField = run_draw_word.class.getDeclaredField("tiles");
        java.lang.reflect.Field boundsField = TargetSprite.class.getDeclaredField("bounds");
        tilesField.setAccessible(true);
        boundsField.setAccessible(true);
        String letters = word.length() > 6 ? word.substring(1) : word;
        for (char ch : letters.replace(" ", "").toCharArray()) {
            android.graphics.Rect where = null;
            for (Object tile : new ArrayList<>((List<?>) tilesField.get(board))) {
                TargetSprite sprite = (TargetSprite) tile;
                if (sprite.getSymbol() == ch && sprite.isRunning()) where = (android.graphics.Rect) boundsField.get(sprite);
            }
            assertNotNull("no tile " + ch, where);
            board.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                    where.centerX(), where.centerY(), 0));
        }
    }

    /**
     * The word test as its caller starts it. The host gives its board no drawing surface, so the
     * board's drawing loop (which only draws) is stopped at once; the tiles stay.
     */
    private static run_word_test_activity startWordTest(Intent request) throws Exception {
        org.robolectric.android.controller.ActivityController<run_word_test_activity> controller =
                Robolectric.buildActivity(run_word_test_activity.class, request).create();
        java.lang.reflect.Field running = run_draw_word.class.getDeclaredField("gameRunning");
        running.setAccessible(true);
        running.set(controller.get().findViewById(R.id.surfaceView1), false);
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Stops the board's tiles when the test is done with them. */
    private static void stopDrawing(run_word_test_activity test) {
        ((run_draw_word) test.findViewById(R.id.surfaceView1)).release();
    }

    @Test
    public void dailyMissionPassesItsWordTestFirst() throws Exception {
        mission_activity board = startDailyMission();
        Intent request = shadowOf(board).getNextStartedActivity();
        assertEquals(run_word_test_activity.class.getName(), request.getComponent().getClassName());
        assertEquals(971, shadowOf(board).getNextStartedActivityForResult().requestCode);
        String word = request.getStringExtra("ItemName");
        assertTrue(word, Integer.parseInt(DictionaryManager.getInstance().getEntry(word).get("So")) < 0);
        assertEquals(0, request.getIntExtra("ItemTotalCount", -1));
        assertTrue(tiles(board).isEmpty());

        // the word test, with its tiles standing still on a known screen
        AppUtils.getPrefsEditor(app).putBoolean("game_sticky_mode", true).commit();
        run_draw_word.nScrWidth = 720;
        run_draw_word.nScrHeight = 900;
        run_word_test_activity test = startWordTest(request);
        spell(test, AppUtils.stripHtmlTags(word));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        stopDrawing(test);
        assertTrue(test.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        assertEquals(1, shadowOf(test).getResultIntent().getIntExtra("itemscore", 0));

        // passed: the board is shown and its tile gives the daily reward
        shadowOf(board).receiveResult(request, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        List<Button> tiles = tiles(board);
        assertEquals(28, tiles.size());
        long before = System.currentTimeMillis();
        tiles.get(0).performClick();
        assertTrue(AppUtils.getAppPrefs(app).getLong("mission_everyday", 0) >= before);
        assertFalse(board.isFinishing());
    }

    @Test
    public void dailyMissionEndsWhenTheWordTestIsNotPassed() throws Exception {
        mission_activity board = startDailyMission();
        Intent request = shadowOf(board).getNextStartedActivity();
        run_word_test_activity test = startWordTest(request);
        long before = System.currentTimeMillis();
        test.findViewById(R.id.ivCrow).performClick(); // give up
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        stopDrawing(test);
        assertEquals(-1, shadowOf(test).getResultIntent().getIntExtra("itemscore", 0));
        shadowOf(board).receiveResult(request, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        assertEquals(app.getString(R.string.mission_expeveryday_nopass), ShadowToast.getTextOfLatestToast());
        assertTrue(board.isFinishing());
        assertTrue(tiles(board).isEmpty());
        assertTrue(AppUtils.getAppPrefs(app).getLong("mission_everyday", 0) >= before);

        // leaving the word test through its "record the page" answer sends OK without data
        board = startDailyMission();
        request = shadowOf(board).getNextStartedActivity();
        test = startWordTest(request);
        StudySession.getInstance().addUserItem("apple", "n.apple");
        test.findViewById(R.id.ivBack2Main).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        stopDrawing(test);
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        shadowOf(board).receiveResult(request, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        assertTrue(board.isFinishing());
        assertTrue(tiles(board).isEmpty());
    }

    @Test
    public void finishedPlanBoardIsTakenOnce() throws Exception {
        String done = app.getString(R.string.mission_flearn1) + "Book A" + app.getString(R.string.mission_flearn2);
        String other = app.getString(R.string.mission_flearn1) + "Book B" + app.getString(R.string.mission_flearn2);
        AppUtils.getPrefsEditor(app).putStringSet("mission_finish_learn", new HashSet<>(Arrays.asList(done, other))).commit();
        DictionaryManager.getInstance().initialize(app);
        mission_activity board = Robolectric.buildActivity(mission_activity.class,
                missionIntent(done, 40, 5, 500, 1000)).setup().get();
        tiles(board).get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new HashSet<>(Arrays.asList(other)), AppUtils.getAppPrefs(app).getStringSet("mission_finish_learn", null));
        // what is stored on disk, as the next start of the app reads it
        File stored = new File(app.getDataDir(), "shared_prefs/root_memo.xml");
        String xml = new String(java.nio.file.Files.readAllBytes(stored.toPath()), "UTF-8");
        assertTrue(xml.contains("Book B"));
        assertFalse(xml.contains("Book A"));
    }
}
