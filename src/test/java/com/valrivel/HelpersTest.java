package com.valrivel;

import static com.ralrodor.FoldersKit.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.dorratia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import network.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.setBaseDir(app, true);
        // FileProvider keeps its roots from the first use in the process; each test has new folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void levelNameAndIconFromTheNetwork() throws Exception {
        // 5000 marks is level 9: its name, and its icon fetched once and then shown beside the name.
        String[] names = app.getResources().getStringArray(R.array.level_name_array);
        assertEquals(names[Math.min(9, names.length - 1)], AppUtils.getLevelName(app, 5000));
        assertEquals(names[0], AppUtils.getLevelName(app, 99));
        assertEquals(names[names.length - 1], AppUtils.getLevelName(app, 2_000_000));
        assertEquals(5000, AppUtils.getLevelThreshold(9));

        TextView level = new TextView(app);
        AppUtils.loadLevelIcon(app, 5000, 32, level);
        File icon = new File(AppUtils.getIconDir(app, false), "icon09._png");
        File current = new File(AppUtils.getIconDir(app, false), "current_level.png_");
        waitFor(() -> current.exists());
        assertArrayEquals(Files.readAllBytes(new File("stubs/network/data/drive/icon09.png").toPath()),
                Files.readAllBytes(icon.toPath()));
        assertArrayEquals(Files.readAllBytes(icon.toPath()), Files.readAllBytes(current.toPath()));
        AppUtils.loadLevelIcon(app, 5000, 32, level);
        waitFor(() -> level.getCompoundDrawables()[0] != null);
        assertEquals(32, level.getCompoundDrawables()[0].getBounds().width());
    }

    @Test
    public void festivalMissionText() {
        String text = AppUtils.getMissionFestivalText(app);
        Date now = new Date();
        String solar = "C" + new SimpleDateFormat("M/d", Locale.getDefault()).format(now);
        DateHelper lunar = new DateHelper(now);
        String lunarKey = "L" + (lunar.isLeap() ? "" : lunar.getDateKey());
        String expected = app.getString(R.string.mission_festivalday);
        for (String f : app.getResources().getStringArray(R.array.mission_festival_array)) {
            String key = f.substring(0, f.indexOf('='));
            if (key.equals(solar) || key.equals(lunarKey)) {
                expected = app.getString(R.string.mission_festival1) + f.substring(f.indexOf('=') + 1) + app.getString(R.string.mission_flearn2);
                break;
            }
        }
        assertEquals(expected, text);
        // Once today's reward is taken only the plain text is left.
        AppUtils.getPrefsEditor(app).putBoolean("mission_festival_" + new SimpleDateFormat("yyyy_M_d", Locale.getDefault()).format(now), true).commit();
        assertEquals(app.getString(R.string.mission_festivalday), AppUtils.getMissionFestivalText(app));

        // Lunar dates: Spring Festival 2024, Dragon Boat 2023, Mid-Autumn 2025; a leap month in 2020.
        assertEquals("1/1", new DateHelper(new GregorianCalendar(2024, Calendar.FEBRUARY, 10).getTime()).getDateKey());
        assertEquals("5/5", new DateHelper(new GregorianCalendar(2023, Calendar.JUNE, 22).getTime()).getDateKey());
        assertEquals("8/15", new DateHelper(new GregorianCalendar(2025, Calendar.OCTOBER, 6).getTime()).getDateKey());
        assertTrue(new DateHelper(new GregorianCalendar(2020, Calendar.JUNE, 1).getTime()).isLeap());
        assertFalse(new DateHelper(new GregorianCalendar(2020, Calendar.MAY, 1).getTime()).isLeap());
    }

    @Test
    public void longWordListIsMailedAsAnAttachment() throws Exception {
        StringBuilder words = new StringBuilder();
        while (words.length() <= 50000)
            words.append("apple=n.蘋果\n");
        Intent chooser = AppUtils.createMailIntentWithBody(app, "me@mail.example", "words", "my list", words.toString());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("my list", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        assertEquals("com.dorratia.provider", attachment.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
            assertEquals(words.toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A short list goes into the mail text itself.
        Intent shortMail = AppUtils.createMailIntentWithBody(app, "me@mail.example", "words", "my list\n", "apple");
        Intent inner = Intent.ACTION_CHOOSER.equals(shortMail.getAction()) ? shortMail.getParcelableExtra(Intent.EXTRA_INTENT) : shortMail;
        String body = inner.getStringExtra(Intent.EXTRA_TEXT) != null ? inner.getStringExtra(Intent.EXTRA_TEXT)
                : Uri.decode(inner.getData().getEncodedQuery());
        assertTrue(body, body.contains("my list\napple"));
    }

    @Test
    public void chineseConversionAndPhonetics() {
        Locale saved = Locale.getDefault();
        try {
            // Simplified text becomes traditional outside mainland China, and back there.
            Locale.setDefault(Locale.TAIWAN);
            assertEquals("傳備ＡＢ", ChineseConverter.create(app).convert("传备ＡＢ", false));
            assertEquals("傳備AB", ChineseConverter.create(app).convert("传备Ａ Ｂ", true));
            String mixed = "電腦學習时的例子，動物园，會議記录與说明";
            assertEquals("電腦學習時的例子，動物園，會議記錄與說明", ChineseConverter.create(app).convert(mixed, false));
            Locale.setDefault(Locale.CHINA);
            assertEquals("传备", ChineseConverter.create(app).convert("傳備", false));
            assertEquals("电脑学习时的例子，动物园，会议记录与说明", ChineseConverter.create(app).convert(mixed, false));
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("ˈæpl;ˈæpl", PhoneticLookup.find(app, "Apple"));
        assertEquals("bʊk;buk", PhoneticLookup.find(app, "book"));
        assertNotNull(PhoneticLookup.find(app, "teacher"));
        assertNull(PhoneticLookup.find(app, "zzzq"));
    }
}
