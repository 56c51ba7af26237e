/*
 * Shows a word's entry from a chosen web dictionary in a WebView, or one of four fixed help pages
 * selected by keyword. onCreate reads the word, loads the storage flags from preferences and
 * builds the popup menu. For a lookup it fills a dictionary spinner, and selecting an item calls
 * resolveDictUrl. resolveDictUrl picks a source: a saved copy on external storage, a network URL
 * (optionally saved in the background by DictDownloadTask), or a bundled asset page. The menu
 * dialog, the spinner and the resolver share selectedIndex, scrollY and the two storage flags as
 * fields, so a change takes effect on the next load.
 */
package com.dorrorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.EntryActionMenu;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.FileArchiver;
import com.dorratia.DictionaryManager;
import com.dorratia.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class to_web_activity extends Activity {
    /**
     * When true, each page loaded from the network is also saved to external storage by
     * DictDownloadTask. It is read from and written to the "m_bKeepInternetDict2SD" preference.
     */
    private boolean keepInternetInSd = false;
    /**
     * When true, a saved copy on external storage is tried before the network; otherwise saved
     * copies are only a fallback when the network branch can't be used. Stored as
     * "m_bPreferDictInSD".
     */
    private boolean preferDictInSd = false;

    /**
     * Set only for dictionary lookups, not the fixed help pages. It decides whether the menu shows
     * the classify, website-list and copy-page items.
     */
    private boolean webMode = false;
    private String word = null;
    private WebView webView = null;
    /**
     * Position in the web dictionary list. It picks the WebDictEntry whose letter names the
     * storage subfolder and whose format builds the URL.
     */
    private int selectedIndex = 0;
    private ArrayAdapter<String> adapter = null;
    private ProgressBar progressBar = null;
    /**
     * Vertical offset taken from the entry's shiftPos when a network URL is chosen; onPageFinished
     * scrolls to it. The other branches leave the earlier value in place.
     */
    private int scrollY = 0;


    /**
     * Tries the sources in priority order and returns the first that applies, or null. Example:
     * with preferDictInSd false and the network up, the entry's format gives the URL. Offline with
     * a saved copy present, a file URL under the letter folder is used instead. The caller shows a
     * null result as a no-connection toast.
     */
    private String resolveDictUrl(String word) {
        WebDictEntry entry = WebDictConfig.getEntry(selectedIndex);
        // 'Z' is the folder letter used when no entry exists at selectedIndex; DictDownloadTask
        // uses the same default, so saving and lookup agree on the folder.
        char letter = entry != null ? entry.letter : 'Z';
        String url = null;
        if (preferDictInSd && hasLocalCopy(word)) {
            url = "file://" + AppUtils.getWebDictDir(this, false) + File.separator
                    + letter + File.separator + word + ".htm";
        } else if (AppUtils.isNetworkAvailable(this) && entry != null) {
            String urlFormat = entry.urlFormat();
            if (urlFormat != null) {
                // Uri.encode escapes the word for the format's placeholder, so "ice cream" becomes
                // "ice%20cream".
                url = String.format(urlFormat, Uri.encode(word));
                // A copy is fetched only when storage is mounted; the task downloads the page
                // separately on a background thread, independent of the WebView load.
                if (keepInternetInSd && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    new DictDownloadTask().execute(url, word);
                scrollY = entry.shiftPos;
            }
        } else if (!preferDictInSd && hasLocalCopy(word)) {
            url = "file://" + AppUtils.getWebDictDir(this, false) + File.separator
                    + letter + File.separator + word + ".htm";
        } else if (hasAssetEntry(word)) {
            url = "file:///android_asset/dictdat/" + word + ".htm";        // view on asset offline dictionary
        }
        return url;
    }

    /**
     * Tests whether a bundled page exists by trying to open it. Opening a missing asset throws,
     * which is caught and reported as false. The stream is closed at once, since only existence
     * matters.
     */
    public boolean hasAssetEntry(String word) {
        InputStream is = null;
        try {
            is = getAssets().open("dictdat/" + word + ".htm");
            if (is != null) {
                is.close();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns false when external storage isn't mounted or no entry exists at selectedIndex.
     * Otherwise the file is looked up under the entry's letter folder and must stay inside that
     * folder.
     */
    public boolean hasLocalCopy(String word) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return false;

        WebDictEntry entry = WebDictConfig.getEntry(selectedIndex);
        if (entry == null)
            return false;
        File d = new File(AppUtils.getWebDictDir(this, false) + File.separator
                + entry.letter);
        File f = new File(d, word + ".htm");
        // The word comes from the launching intent, so a value such as "../x" could name a file
        // outside the folder; isInsideDir rejects that before exists is checked.
        return isInsideDir(d, f) && f.exists();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended before the prefix test so that folder "/a/Z" does not accept
     * "/a/Zed/file". Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Static, so it lasts across instances of this activity within the process. Once set, the
     * asset check and extraction in the copy-page dialog are skipped.
     */
    static boolean dictChecked = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 4888) {

            try {
                List<String> dictList = WebDictConfig.getNames(this);
                // Any exception while reloading is swallowed, and the spinner keeps whatever the
                // adapter holds.
                adapter.clear();
                if (dictList.size() > 0)
                    adapter.addAll(dictList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Downloads a dictionary page in the background, with params[0] as the URL and params[1] as
     * the word. The page is parsed with Jsoup and written as HTML to the word's file in the letter
     * folder. It returns null on every path and only prints failures, so the caller never learns
     * whether saving worked.
     */
    class DictDownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            Document doc = null;
            try {
                char dirStr=0;
                WebDictEntry entry = WebDictConfig.getEntry(selectedIndex);
                dirStr = entry != null ? entry.letter : 'Z';
                File path = new File(AppUtils.getWebDictDir(null, false) + File.separator + dirStr);
                if (!path.exists()) {
                    path.mkdirs();
                }
                // Fetches with a 3-second timeout. A timeout or HTTP error throws and is caught
                // below, leaving no file.
                doc = Jsoup
                        .connect(params[0])
                        .timeout(3000)
                        .userAgent(
                                "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (doc != null) {
                    File file = new File(path, params[1] + ".htm");
                    // Uses the same containment rule as hasLocalCopy, so a word with path segments
                    // can't write outside the letter folder.
                    if (!isInsideDir(path, file)) {
                        return null;
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // FileWriter truncates an existing file, so a saved page is replaced by the
                    // newest download. Closing in finally releases the file even if writing fails.
                    FileWriter fw = new FileWriter(file);
                    try {
                        fw.append(doc.outerHtml());
                        fw.flush();
                    } finally {
                        fw.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.awebview);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        Intent i = getIntent();
        String action = i.getAction();
        // A shared plain-text item supplies the word, and any other shared type closes the
        // activity. Otherwise the word comes from the "searchkey" extra.
        if (Intent.ACTION_SEND.equals(action)) {
            String type = i.getType();
            if (type == null || !"text/plain".equals(type)) {
                finish();
                return;
            }
            word = i.getStringExtra(Intent.EXTRA_TEXT);
        } else {
            word = i.getExtras().getString("searchkey");
        }
        // A missing word ends the activity before any view or preference work.
        if (word == null) {
            finish();
            return;
        }


        new DictDownloadTask();
        // If prefs is null, both storage flags keep their false defaults, selectedIndex stays 0
        // and no saved text zoom is applied.
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
        if (prefs != null) {
            keepInternetInSd = prefs.getBoolean("m_bKeepInternetDict2SD", false);
            preferDictInSd = prefs.getBoolean("m_bPreferDictInSD", false);
        }


        // Both the back image and the title close the screen.
        ImageView iv = (ImageView) findViewById(R.id.ivBack2Main);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView itemNameTv = (TextView) findViewById(R.id.ItemName);
        itemNameTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }

        });

        ImageView menuIv = (ImageView) findViewById(R.id.ivMenu);
        if (menuIv != null) {
            // The popup menu is hidden before Ice Cream Sandwich. On those versions the text-size
            // items would do nothing anyway, since setTextZoom is only called from that version
            // on.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                menuIv.setVisibility(View.GONE);
            } else {
                menuIv.setOnClickListener(v -> {
                    MenuPopup menuPopup = new MenuPopup(to_web_activity.this, 1);
                    // The ids given to addItem are the values the click listener switches on
                    // below: 2 classify, 3 and 4 text size, 5 copy-page settings, 6 website list.
                    // Items 2, 5 and 6 are added only in lookup mode.
                    if (webMode) {
                        menuPopup.addItem(2, R.string.put_on_classify, R.drawable.import_file, false);
                    }
                    menuPopup.addItem(3, R.string.word_plus, R.drawable.a_plus, true);
                    menuPopup.addItem(4, R.string.word_minus, R.drawable.a_minus, true);
                    if (webMode) {
                        menuPopup.addItem(6, R.string.edit_website_list, R.drawable.web_link, false);
                        menuPopup.addItem(5, R.string.copy_page, R.drawable.preference, false);
                    }

                    menuPopup.setOnItemClickListener((view, iItemResId) -> {
                        switch (iItemResId) {
                            // Builds a settings dialog with two checkboxes. The flags and
                            // preferences change only when OK is pressed; Cancel leaves them as
                            // they were.
                            case 5:
                                LinearLayout layout = new LinearLayout(to_web_activity.this);
                                layout.setOrientation(LinearLayout.VERTICAL);
                                final CheckBox cb = new CheckBox(to_web_activity.this);
                                cb.setText(R.string.save_dict2sd);
                                cb.setChecked(keepInternetInSd);
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)        // HONEYCOMB
                                    cb.setTextColor(Color.WHITE);
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // The first time saving is switched on while storage is
                                        // mounted, the code looks for "d/dict.php" under the web
                                        // dictionary folder and runs FileArchiver.extractImages if
                                        // it is absent. This happens on the checkbox change,
                                        // before OK, so it runs even if the dialog is then
                                        // cancelled.
                                        if (isChecked && !dictChecked && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            File hasset = new File(AppUtils.getWebDictDir(to_web_activity.this, false) + "/d/dict.php");
                                            if (!hasset.exists()) {
                                                FileArchiver zipmgr = new FileArchiver();
                                                zipmgr.extractImages(to_web_activity.this);
                                            }
                                            dictChecked = true;
                                        }
                                    }
                                });
                                layout.addView(cb);

                                final CheckBox cb0 = new CheckBox(to_web_activity.this);
                                cb0.setText(R.string.prefer_dictsd);
                                cb0.setChecked(preferDictInSd);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                                    cb0.setTextColor(Color.WHITE);
                                layout.addView(cb0);
                                new AlertDialog.Builder(to_web_activity.this)
                                        .setTitle(R.string.copy_page)
                                        .setIcon(R.drawable.preference)
                                        .setView(layout)
                                        .setPositiveButton(R.string.ok, (iDialog, iButton) -> {
                                            iDialog.dismiss();
                                            SharedPreferences.Editor ed = AppUtils.getPrefsEditor(to_web_activity.this);
                                            // The fields are updated along with the stored
                                            // preferences, so the next resolveDictUrl call uses
                                            // the new choice at once.
                                            keepInternetInSd = cb.isChecked();
                                            ed.putBoolean("m_bKeepInternetDict2SD", keepInternetInSd);
                                            preferDictInSd = cb0.isChecked();
                                            ed.putBoolean("m_bPreferDictInSD", preferDictInSd);
                                            ed.apply();
                                        }).setNegativeButton(R.string.cancel, (iDialog, iButton) -> {
                                    iDialog.cancel();
                                }).show();


                                break;
                            case 6:
                                // The result is handled in onActivityResult under the same request
                                // code.
                                startActivityForResult(new Intent(to_web_activity.this, editWebDict_activity.class),
                                        4888);
                                break;
                            case 2: {
                                // Builds a note for the classify editor from the clipboard text,
                                // converted with ChineseConverter and formatted for HTML. A
                                // leading "釋義" is wrapped in brackets. A missing or empty
                                // clipboard leaves the note empty, because any exception is
                                // swallowed.
                                String s2 = null;
                                try {
                                    ClipboardManager clipboardManager = (ClipboardManager) to_web_activity.this
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData = clipboardManager.getPrimaryClip();
                                    String gc = clipData.getItemAt(0).getText().toString();
                                    if (gc.length() > 0) {
                                        gc = ChineseConverter.convert(to_web_activity.this, gc);
                                        s2 = AppUtils.formatForHtml(gc.replaceAll("^釋義", "[$0]"));
                                    }
                                } catch (Exception e) {
                                }

                                // If the word already has an entry, the note goes under the key
                                // "UsI" of that entry. Otherwise a new two-key map holds the word
                                // under "ItemName" and the note under "ItemInfo".
                                Map<String, String> dict = DictionaryManager.getInstance().getEntry(word);
                                String s1;
                                if (dict != null) {
                                    s1 = "UsI";
                                } else {
                                    dict = new HashMap<>(2);
                                    dict.put("ItemName", word);
                                    s1 = "ItemInfo";
                                }
                                if (s2 == null) s2 = "";
                                dict.put(s1, s2);
                                new EntryActionMenu(to_web_activity.this).showClassifyEditor(dict);
                                break;
                            }
                            case 3:
                            case 4: {
                                WebSettings webSettings = webView.getSettings();
                                // Each press moves the text zoom by 3 percent: at 100, plus gives
                                // 103 and minus gives 97. A result of 5 or less is ignored, so the
                                // zoom stays above 5. An accepted value is saved as
                                // "webView_font_size".
                                int dsize = (iItemResId == 3) ? 3 : -3;
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {        // ICE_CREAM_SANDWICH
                                    dsize += webSettings.getTextZoom();
                                    if (dsize > 5) {
                                        webSettings.setTextZoom(dsize);
                                        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(to_web_activity.this);
                                        editor.putInt("webView_font_size", dsize);
                                        editor.apply();
                                    }
                                }

                                break;
                            }
                        }
                    });
                    menuPopup.show(v);
                    menuPopup.setPosition(4);
                });

            }
        }

        Spinner dictSelectSp = (Spinner) findViewById(R.id.webdict_spinner);
        String url = null;
        // Four fixed keywords open help pages instead of a lookup: two bundled assets and two
        // online pages. The dictionary spinner is hidden for them, and url is set here for the
        // direct load below.
        if (word.equals("read_me")) {
            itemNameTv.setText(R.string.readme);
            dictSelectSp.setVisibility(View.GONE);
            // The ISO3 country code picks the readme variant: "CHN" loads readme_cn.htm, and any
            // other country loads readme.htm.
            String countryName = Locale.getDefault().getISO3Country();
            url = String.format("file:///android_asset/readme%s.htm",
                    countryName.equalsIgnoreCase("CHN") ? "_cn" : "");
        } else if (word.equals("read_root_book")) {
            itemNameTv.setText(R.string.root_page);
            dictSelectSp.setVisibility(View.GONE);
            url = "file:///android_asset/greenrule.htm";
        } else if (word.equals("read_stardict")) {
            itemNameTv.setText(R.string.star_dict);
            dictSelectSp.setVisibility(View.GONE);
            url = "http://app-help.example/2014/09/app-star-dict.html";
        } else if (word.equals("read_voice_install")) {
            itemNameTv.setText(R.string.speakByZipFile);
            dictSelectSp.setVisibility(View.GONE);
            url = "http://app-help.example/2014/09/rmimportvoice.html#JUMP";
        } else {
            // Restores the last chosen dictionary. An index outside the current list, for example
            // 5 when only 3 names remain after edits, falls back to 0.
            if (prefs != null)
            {
                selectedIndex = prefs.getInt("m_nWebDictSelect", 0);
                if (selectedIndex < 0 || selectedIndex >= WebDictConfig.getNames(this).size())
                    selectedIndex = 0;
            }

            // A lookup started without a connection shows a toast and closes the activity.
            if (!AppUtils.isNetworkAvailable(this)) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                finish();
                return;
            }

            itemNameTv.setText(word);

            webMode = true;
            // getView reuses the drop-down row layout and forces white, single-line, marquee text
            // in the closed spinner.
            adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, WebDictConfig.getNames(this)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setTextColor(Color.WHITE);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    return v;
                }
            };
            adapter.setDropDownViewResource(R.layout.spinner_item);
            dictSelectSp.setAdapter(adapter);
            dictSelectSp.setVisibility(View.VISIBLE);
            dictSelectSp.setPromptId(R.string.webdictselect);

            dictSelectSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting a dictionary saves the choice and reloads the same word from that
                    // source. The spinner also calls this for its initial selection, which is how
                    // the first lookup gets loaded.
                    selectedIndex = position;
                    SharedPreferences.Editor editor = AppUtils.getPrefsEditor(to_web_activity.this);
                    editor.putInt("m_nWebDictSelect", selectedIndex);
                    editor.apply();

                    try {
                        String url = resolveDictUrl(word);
                        Toast toast = null;
                        // A null URL means no source was found, and it is shown as a no-connection
                        // toast.
                        if (url != null) {
                            webView.loadUrl(url);
                            toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.load_data), Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        }
                        toast.show();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            LinearLayout webLayout = (LinearLayout) findViewById(R.id.linearLayoutwebview);
            webLayout.setBackgroundColor(Color.WHITE);

            // The progress bar is set up only in lookup mode. Whether it is non-null later decides
            // between the spinner-driven load and the direct load.
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }

        webView = (WebView) findViewById(R.id.webView1);
        if (webView != null) {
            try {
                WebSettings webSettings = webView.getSettings();
                webSettings.setBuiltInZoomControls(true); // enable zoom

                // From Honeycomb on, the on-screen zoom buttons are hidden while pinch zoom stays
                // enabled, and software rendering is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webSettings.setDisplayZoomControls(false);
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                webSettings.setJavaScriptEnabled(true);

                // The readme keeps the default client. Every other page gets a client that applies
                // scrollY and keeps link clicks inside this WebView.
                if (!word.equals("read_me"))
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (scrollY != 0) {
                                // The 200 ms delay lets the page lay out before scrolling to the
                                // entry's offset; a scrollY of 0 skips the scroll.
                                new Handler().postDelayed(() -> {
                                    webView.scrollTo(0, scrollY);
                                }, 200);
                            }
                        }

                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Toast.makeText(to_web_activity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String linkUrl) {
                            view.loadUrl(linkUrl);      // keep navigation inside this WebView
                            return true; // then it is not handled by default action
                        }
                    });

                if (progressBar != null) {
                    webView.setWebChromeClient(new WebChromeClient() {
                        public void onProgressChanged(WebView view, int progress) {
                            progressBar.setProgress(progress);
                            // The bar is hidden once progress passes 98 rather than waiting for
                            // 100.
                            if (progress > 98)
                                progressBar.setVisibility(View.GONE);
                            super.onProgressChanged(view, progress);
                        }
                    });

                    // In lookup mode the first page loads through the spinner selection, which
                    // comes after webView is assigned above. Help pages load their fixed url
                    // directly.
                    dictSelectSp.setSelection(selectedIndex);
                } else {
                    webView.loadUrl(url);
                }

                // Reapplies a saved text zoom. A value of 0 (never saved) or any value of 5 or
                // less leaves the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (prefs != null) {
                        int zoomSize = prefs.getInt("webView_font_size", 0);
                        if (zoomSize > 5)
                            webSettings.setTextZoom(zoomSize);
                    }
                }
            } catch (Exception e) {
                // Any failure while configuring or loading shows a no-data toast; the activity
                // stays open.
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and closes the activity only when there is
        // nothing left to go back to. The key event is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


}
