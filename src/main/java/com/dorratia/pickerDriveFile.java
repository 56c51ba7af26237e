/*
 * Lets the user pick a plain-text file, either through the system document picker or through the
 * flows started by launchOneDrive and launchDropbox. Its contents go to DictionaryManager, and the
 * activity then finishes with RESULT_OK or RESULT_CANCELED. onCreate builds the screen from three
 * elements: a row of three icons, a hidden progress bar and a charset button whose choice is saved
 * in preferences. Each icon starts a pick under its own request code, and onActivityResult routes
 * the answer by that code. Cloud files are first downloaded to the cache directory by
 * FileDownloader2 and then read through loadStream.
 */
package com.dorratia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import c.b.a.a.b_2;
import c.d.a.b.a_2;
import c.d.a.b.c_2;
import c.d.a.b.d_2;

import com.valrivel.AppUtils;

import java.io.FileInputStream;
import java.io.InputStream;

import mehdi.sakout.fancybuttons.FancyButton;

public class pickerDriveFile extends Activity {
    /**
     * Set by launchOneDrive and used again in the 721 branch of onActivityResult, so that result
     * is read through the same object that started the pick.
     */
    private a_2 oneDriveClient;
    private ProgressBar progressBar;
    /**
     * Name of the picked cloud file, passed to loadStream; only the 721 and 722 branches set it,
     * the document-picker branch does not.
     */
    private String fileName;
    /**
     * Charset used to decode the file. onCreate reads it from the "connect_pre_charset"
     * preference, defaulting to "UTF-8", and the charset button can change it.
     */
    private String charset;
    private FancyButton charsetButton;

    public pickerDriveFile() {
        charset = null;
        charsetButton = null;
    }

    /**
     * Success needs a true return and an id counter above zero afterwards, so a file that parses
     * but yields no entries still fails. Any exception lands on that same failure path: a centred
     * toast, RESULT_CANCELED and finish.
     */
    private void loadStream(InputStream inputStream) {
        boolean loaded = false;
        try {
            loaded = DictionaryManager.getInstance().loadStream(inputStream, charset, fileName);
            if (loaded && DictionaryManager.getInstance().getIdCounter() > 0) {
                setResult(Activity.RESULT_OK, null);
                finish();
                return;
            }
        } catch (Exception ignore) {
        }
        Toast toast = Toast.makeText(getApplicationContext(),
                com.dorratia.R.string.not_text_data, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Returns false after toasting the exception message if setup throws, and the icon's click
     * handler then leaves the row on screen. Request code 722 routes the answer to the matching
     * branch of onActivityResult.
     */
    private boolean launchDropbox() {
        try {
            b_2 dropboxLoader = new b_2("YOUR_DROPBOX_APP_KEY");
            dropboxLoader.a(b_2.c_2.FILE_CONTENT);
            dropboxLoader.a(this, 722);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void launchOneDrive() {
        // The 721 given here is the code the first branch of onActivityResult matches on.
        oneDriveClient = d_2.a("YOUR_ONEDRIVE_APP_ID");
        oneDriveClient.a(721);
        oneDriveClient.a(this, c_2.DownloadLink);
    }

    private void launchLocalPicker() {
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
        // Counts down the remaining help toasts. The value starts at 3, so the first launch stores
        // 2 and shows the toast, the third stores 0, and later launches skip it.
        int showHelpToast = prefs.getInt("show_connect_message", 3);
        if (showHelpToast > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("show_connect_message", showHelpToast - 1);
            editor.apply();
            Toast toast = Toast.makeText(getApplicationContext(),
                    com.dorratia.R.string.alert_newword_item, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        // Only openable text/plain documents are offered; code 1324 ties the answer to the last
        // branch of onActivityResult.
        Intent intentOpenDoc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentOpenDoc.addCategory(Intent.CATEGORY_OPENABLE);
        intentOpenDoc.setType("text/plain");
        startActivityForResult(intentOpenDoc, 1324);
    }

    /**
     * Switches the bar to a determinate range of 0 to 100 and shows it; the download callbacks in
     * this class only ever set it to 100, when they finish.
     */
    public void showProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every path of each known code finishes the activity, either directly here or inside
        // loadStream; unknown codes go to the superclass.
        switch (requestCode) {
            // OneDrive picker result
            case 721: {
                if (resultCode == Activity.RESULT_OK) {
                    // Needs the oneDriveClient set by launchOneDrive in this same instance; a null
                    // file cancels at once.
                    c.d.a.b.b_2 file = oneDriveClient.a(requestCode, resultCode, data);
                    if (file == null) {
                        Toast.makeText(this, "Did not get a file from the picker!", Toast.LENGTH_LONG).show();
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                        break;
                    }
                    showProgress();
                    fileName = file.getName();
                    Uri u = file.a();

                    // On success the cached copy is opened and handed to loadStream, which
                    // finishes the activity, and the return skips the cancel below. A failed
                    // download, or a file that cannot be opened, falls through to RESULT_CANCELED.
                    new FileDownloader2(u.toString(), AppUtils.getCacheDirectory(this), null, (status, outputFile) -> {
                        if (progressBar != null)
                            progressBar.setProgress(100);
                        if (status) {
                            try {
                                loadStream(new FileInputStream(outputFile));
                                // Removes the cached copy once loadStream has returned.
                                outputFile.delete();
                                return;
                            } catch (Exception ignore) {
                            }
                        }
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                    });
                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
                break;
            }
            // Dropbox chooser result
            case 722: {
                if (resultCode == Activity.RESULT_OK) {
                    // Built straight from the returned intent; the name and link it yields feed
                    // the same download-and-load path as the 721 branch.
                    b_2.b_3 driveObject = new b_2.b_3(data);
                    showProgress();

                    fileName = driveObject.b();
                    Uri u = driveObject.a();

                    // Same callback as in the 721 branch: on success it loads the file, deletes
                    // the cached copy and returns; anything else cancels.
                    new FileDownloader2(u.toString(), AppUtils.getCacheDirectory(this), null, (status, outputFile) -> {
                        if (progressBar != null)
                            progressBar.setProgress(100);
                        if (status) {
                            try {
                                loadStream(new FileInputStream(outputFile));
                                outputFile.delete();
                                return;
                            } catch (Exception ignore) {
                            }
                        }
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                    });
                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
                break;
            }
            // Document picker result
            case 1324: {
                // As in the cloud branches, a cancelled or empty result here sets a cancelled
                // result and finishes. An exception while opening the stream does the same.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            InputStream stream = getContentResolver().openInputStream(uri);
                            loadStream(stream);
                            // loadStream has already set the result and finished, so break skips
                            // the cancel below; an exception from openInputStream lands in the
                            // catch and reaches it instead.
                            break;
                        } catch (Exception ignore) {
                        }
                    }
                }
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final RelativeLayout mainLayout = new RelativeLayout(this);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // These params are shared by the progress bar and, later, the icon row, so both fill the
        // layout and sit centred on top of each other.
        RelativeLayout.LayoutParams pblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pblp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pblp.setMargins(20, 20, 20, 20);
        mainLayout.addView(progressBar, pblp);
        progressBar.setVisibility(View.INVISIBLE);

        LinearLayout iconsParent = new LinearLayout(mainLayout.getContext());
        // Icons sit side by side in landscape and are stacked otherwise.
        iconsParent.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        iconsParent.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(20, 20, 20, 20);

        ImageView driveIcon = new ImageView(mainLayout.getContext());
        driveIcon.setImageResource(com.dorratia.R.drawable.com_google_drive_logo);
        // Removes the icon row, then opens the system document picker through launchLocalPicker.
        driveIcon.setOnClickListener(view -> {
            mainLayout.removeView(iconsParent);
            launchLocalPicker();
        });
        iconsParent.addView(driveIcon, llp);

        ImageView oneDriveIcon = new ImageView(mainLayout.getContext());
        oneDriveIcon.setImageResource(com.dorratia.R.drawable.com_onedrivelogo);
        oneDriveIcon.setOnClickListener(view -> {
            mainLayout.removeView(iconsParent);
            pickerDriveFile.this.launchOneDrive();
        });
        iconsParent.addView(oneDriveIcon, llp);

        ImageView dropboxIcon = new ImageView(mainLayout.getContext());
        dropboxIcon.setImageResource(com.dorratia.R.drawable.com_drop_box);
        dropboxIcon.setOnClickListener(view -> {
            // The row is removed only when launchDropbox reports success, so after a failure the
            // icons stay and another source can be picked.
            if (launchDropbox())
                mainLayout.removeView(iconsParent);
        });
        iconsParent.addView(dropboxIcon, llp);

        mainLayout.addView(iconsParent, pblp);
        // Read before the button is built so the button can show it; with no saved value it is
        // "UTF-8".
        charset = AppUtils.getAppPrefs(this).getString("connect_pre_charset", "UTF-8");
        charsetButton = new FancyButton(mainLayout.getContext());
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rllp.setMargins(10, 10, 10, 10);
        charsetButton.setPadding(30, 10, 30, 10);
        charsetButton.setBorderWidth(2);
        charsetButton.setBorderColor(getResources().getColor(com.dorratia.R.color.fb_borderColor));
        charsetButton.setBackgroundColor(getResources().getColor(com.dorratia.R.color.fb_defaultColor));
        charsetButton.setFocusBackgroundColor(getResources().getColor(com.dorratia.R.color.fb_focusColor));
        charsetButton.setRadius(60);
        if (charset != null)
            charsetButton.setText(charset);
        charsetButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(com.dorratia.R.string.file_charset_select);
            builder.setItems(com.dorratia.R.array.file_charset_array, (dialogInterface, item) -> {
                // The chosen entry becomes the charset for later loads and the button label, and
                // is written under the same key that onCreate reads.
                charset = getResources().getStringArray(com.dorratia.R.array.file_charset_array)[item];
                charsetButton.setText(charset);
                SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
                editor.putString("connect_pre_charset", charset);
                editor.apply();
            });
            builder.show();
        });

        mainLayout.addView(charsetButton, rllp);
        setContentView(mainLayout);
    }
}
