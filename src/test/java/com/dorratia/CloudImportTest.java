package com.dorratia;

import static com.ralrodor.FoldersKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.valrivel.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import local.files.PickFileActivity;

/** Cloud and local import of a word list (pickerDriveFile) and its caller on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudImportTest {
    private Application app;
    private File sd;

    @Before
    public void setUp() throws Exception {
        app = device();
        sd = Environment.getExternalStorageDirectory();
    }

    private static Uri file(File f, String text, String charset) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(Charset.forName(charset)));
        }
        return Uri.fromFile(f);
    }

    private static ActivityController<pickerDriveFile> picker() {
        ActivityController<pickerDriveFile> c = Robolectric.buildActivity(pickerDriveFile.class).setup();
        idle();
        return c;
    }

    /** Answers the stand-in cloud picker (PickFileActivity) that the picker screen started, with file. */
    private static void answerCloudPicker(pickerDriveFile p, int requestCode, Uri file) {
        ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(requestCode, req.requestCode);
        PickFileActivity cloud = Robolectric.buildActivity(PickFileActivity.class, req.intent).setup().get();
        ShadowActivity.IntentForResult doc = shadowOf(cloud).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.intent.getAction());
        shadowOf(cloud).receiveResult(doc.intent, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(p).receiveResult(req.intent, shadowOf(cloud).getResultCode(), shadowOf(cloud).getResultIntent());
        idle();
    }

    /** J14: the home "my drive" button opens the picker; a document picked there is loaded and its words shown. */
    @Test
    public void myDriveButtonLoadsPickedDocument() throws Exception {
        Uri words = file(new File(sd, "Download/fruit.txt"), "apple=蘋果\nkiwi=奇異果\n", "UTF-8");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View button = findText(main.getWindow().getDecorView(), app.getString(R.string.my_drive));
        ((View) button.getParent()).performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(pickerDriveFile.class.getName(), req.intent.getComponent().getClassName());

        pickerDriveFile p = Robolectric.buildActivity(pickerDriveFile.class, req.intent).setup().get();
        all(p.getWindow().getDecorView(), ImageView.class).get(0).performClick();                     // the Drive icon: the document picker
        assertEquals(app.getString(R.string.alert_newword_item), toast());
        ShadowActivity.IntentForResult doc = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.intent.getAction());
        assertEquals("text/plain", doc.intent.getType());
        shadowOf(p).receiveResult(doc.intent, Activity.RESULT_OK, new Intent().setData(words));
        idle();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(2, DictionaryManager.getInstance().getIdCounter());

        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, null);
        idle();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), page.getComponent().getClassName());
        HashMap<?, ?> map = (HashMap<?, ?>) page.getSerializableExtra("HashObject");
        assertEquals("user_classify", map.get("ItemName"));
        assertEquals("1", map.get("LoadWord"));
    }

    /** J14: the OneDrive and Dropbox stand-ins hand back a copy of a local file, which is loaded. */
    @Test
    public void oneDriveAndDropboxLoadPickedFile() throws Exception {
        Uri words = file(new File(sd, "Download/zoo.txt"), "zebra=斑馬\nlion=獅子\nyak=犛牛\n", "UTF-8");
        pickerDriveFile p = picker().get();
        all(p.getWindow().getDecorView(), ImageView.class).get(1).performClick();                     // OneDrive
        answerCloudPicker(p, 721, words);
        waitFor(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("斑馬", DictionaryManager.getInstance().getEntry("zebra").get("ItemInfo"));

        p = picker().get();
        all(p.getWindow().getDecorView(), ImageView.class).get(2).performClick();                     // Dropbox
        answerCloudPicker(p, 722, file(new File(sd, "Download/two.txt"), "cat=貓\ndog=狗\n", "UTF-8"));
        waitFor(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(2, DictionaryManager.getInstance().getIdCounter());
    }

    /** J14: the charset button's choice is kept and used to read the file. */
    @Test
    public void charsetChoiceReadsBig5File() throws Exception {
        pickerDriveFile p = picker().get();
        View charset = findText(p.getWindow().getDecorView(), "UTF-8");
        ((View) charset.getParent()).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(2);                          // Big5
        idle();
        assertEquals("Big5", AppUtils.getAppPrefs(app).getString("connect_pre_charset", null));

        p = picker().get();
        assertNotNull(findText(p.getWindow().getDecorView(), "Big5"));
        all(p.getWindow().getDecorView(), ImageView.class).get(0).performClick();
        ShadowActivity.IntentForResult doc = shadowOf(p).getNextStartedActivityForResult();
        shadowOf(p).receiveResult(doc.intent, Activity.RESULT_OK,
                new Intent().setData(file(new File(sd, "big5.txt"), "tiger=老虎\n", "Big5")));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("老虎", DictionaryManager.getInstance().getEntry("tiger").get("ItemInfo"));
    }

    /** J14: a file with no words is refused with a hint and the picker cancels. */
    @Test
    public void emptyFileIsRefused() throws Exception {
        pickerDriveFile p = picker().get();
        all(p.getWindow().getDecorView(), ImageView.class).get(0).performClick();
        ShadowActivity.IntentForResult doc = shadowOf(p).getNextStartedActivityForResult();
        shadowOf(p).receiveResult(doc.intent, Activity.RESULT_OK,
                new Intent().setData(file(new File(sd, "empty.txt"), "", "UTF-8")));
        idle();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertEquals(app.getString(R.string.not_text_data), toast());
    }
}
