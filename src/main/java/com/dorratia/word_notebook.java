package com.dorratia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.valrivel.AppUtils;
import com.valtalix.richedit.ImageSpanEditor;
import com.valtalix.richedit.RichEditText;
import com.valtalix.richedit.ToggleAction;
import com.valtalix.richedit.UrlSpanEditor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Note editor. Opened for a file of "my folder" (extras a_file, title, and mimeType "plain" for a
 * text file, else the file is HTML), or for a word's note (extras a_name, the word, and a_info,
 * its explanation): the note is the text file &lt;notes dir&gt;/&lt;word&gt;.txt, started with the
 * word and its explanation. HTML files are edited with styles (bold, italic, underline, strike,
 * link) and saved as HTML. Leaving with changes asks to save.
 */
public class word_notebook extends Activity {
    private static final int MENU_SAVE = 1;
    private static final int MENU_BOLD = 2;
    private static final int MENU_ITALIC = 3;
    private static final int MENU_UNDERLINE = 4;
    private static final int MENU_STRIKE = 5;
    private static final int MENU_LINK = 6;
    private static final int MENU_SETTING = 7;

    private File noteFile = null;
    private boolean htmlMode = false;
    private boolean modified = false;
    private EditText editor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title;
        String initialText = null;
        String path = intent.getStringExtra("a_file");
        if (path != null) {
            noteFile = new File(path);
            htmlMode = !"plain".equals(intent.getStringExtra("mimeType"));
            title = intent.getStringExtra("title");
        } else {
            String name = AppUtils.stripHtmlTags(intent.getStringExtra("a_name"));
            String dir = AppUtils.getNotesDir(this, true);
            if (name == null || dir == null) {
                Toast.makeText(this, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            noteFile = new File(dir, name + ".txt");
            title = name;
            // A new note starts with the word and its explanation.
            String info = intent.getStringExtra("a_info");
            initialText = name + "\n" + (info != null ? toSpanned(info, null).toString().trim() + "\n" : "");
        }
        if (title == null)
            title = noteFile.getName();
        setTitle(title);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        editor = htmlMode ? new RichEditText(this) : new EditText(this);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setMinLines(10);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(editor);
        setContentView(scroll);

        String content = readFile(noteFile);
        if (content != null) {
            if (htmlMode) {
                final ImageSpanEditor images = new ImageSpanEditor();
                editor.setText(toSpanned(content, source -> {
                    ImageSpan span = images.createSpan((RichEditText) editor, source);
                    return span != null ? span.getDrawable() : null;
                }));
            } else
                editor.setText(content);
        } else if (initialText != null) {
            editor.setText(initialText);
            modified = true;
        }
        editor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                modified = true;
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save)
                .setIcon(R.drawable.filesave).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (htmlMode) {
            menu.add(Menu.NONE, MENU_BOLD, Menu.NONE, "B");
            menu.add(Menu.NONE, MENU_ITALIC, Menu.NONE, "I");
            menu.add(Menu.NONE, MENU_UNDERLINE, Menu.NONE, "U");
            menu.add(Menu.NONE, MENU_STRIKE, Menu.NONE, "S");
            menu.add(Menu.NONE, MENU_LINK, Menu.NONE, "URL");
        }
        menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_SAVE:
                saveNote();
                return true;
            case MENU_BOLD:
                toggle(RichEditText.BOLD);
                return true;
            case MENU_ITALIC:
                toggle(RichEditText.ITALIC);
                return true;
            case MENU_UNDERLINE:
                toggle(RichEditText.UNDERLINE);
                return true;
            case MENU_STRIKE:
                toggle(RichEditText.STRIKETHROUGH);
                return true;
            case MENU_LINK:
                editLink();
                return true;
            case MENU_SETTING:
                startActivity(new Intent(this, word_nbPreferences.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the style off over the selection where it is on, else on.
     */
    private void toggle(ToggleAction<Boolean> action) {
        RichEditText rich = (RichEditText) editor;
        action.applyToSelection(rich, !action.isSpanActive(rich));
        modified = true;
    }

    /**
     * Links the selection to the typed URL; an empty URL removes the link.
     */
    private void editLink() {
        final RichEditText rich = (RichEditText) editor;
        final EditText urlEdit = new EditText(this);
        urlEdit.setSingleLine();
        urlEdit.setHint("http://");
        new AlertDialog.Builder(this)
                .setTitle("URL")
                .setView(urlEdit)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String url = urlEdit.getText().toString().trim();
                    new UrlSpanEditor().applyToSelection(rich, url.length() > 0 ? url : null);
                    modified = true;
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    @Override
    public void onBackPressed() {
        if (!modified) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getTitle())
                .setMessage(R.string.settingDataChanged)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    if (saveNote())
                        finish();
                })
                .setNeutralButton(R.string.abandon, (dialog, which) -> finish())
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    private boolean saveNote() {
        String text;
        if (htmlMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                text = Html.toHtml(editor.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
            else
                text = Html.toHtml(editor.getText());
        } else
            text = editor.getText().toString();
        OutputStream out = null;
        try {
            File dir = noteFile.getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            out = new FileOutputStream(noteFile);
            out.write(text.getBytes("UTF-8"));
            out.flush();
            modified = false;
            Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The file as UTF-8 text; null when it is missing or empty.
     */
    private static String readFile(File file) {
        if (file == null || !file.exists() || file.length() == 0)
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static Spanned toSpanned(String html, Html.ImageGetter imageGetter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        else
            return Html.fromHtml(html, imageGetter, null);
    }
}
