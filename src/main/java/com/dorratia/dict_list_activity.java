/*
 * Shows the shared dictionary as a searchable word list, filters it as the search text changes,
 * and fills a detail pane when nothing in the list matches. onCreate reads the launch intent and
 * preferences, onStart builds the list adapter once, and onResume pushes the display preferences
 * into that adapter. onCreateOptionsMenu installs the SearchView; each text change runs
 * filterWords and then showWord. When the filtered list is empty, showWord shows the local entry
 * at once and schedules delayedLookup, which adds offline-dictionary and online-translation
 * results. The fields adapter, searchWord and exactMatchPos are shared between these callbacks,
 * and onDestroy saves marks and exports the word list.
 */
package com.dorratia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dict.lookup.WordLookup;

import com.valrivel.AppUtils;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class dict_list_activity extends Activity {

    float               fontSize            = 3;
    EditText            searchInput         = null;
    private WordListAdapter adapter         = null;
    /**
     * Index in the most recent filterWords result of the key that equals the query ignoring case,
     * or -1 when there is none; the query listener reads it right after filtering to scroll that
     * row into view.
     */
    private int exactMatchPos               = -1;
    /**
     * Chooses which activity a submitted query opens: to_web_activity when true, star_dictionary
     * otherwise.
     */
    private boolean   useWebDict            = true;
    /**
     * Set when a submitted query is an existing dictionary key; onDestroy then exports the word
     * list.
     */
    private boolean   historyDirty          = false;
    private String    initialSearchKey      = null;
    /**
     * True only for a shared text/plain intent or a non-empty "search_key" extra; onStart then
     * builds the first list from filterWords instead of all keys.
     */
    private boolean   hasInitialQuery       = false;
    private SearchView searchView           = null;
    private TtsSpeaker ttsSpeaker        = null;
    /**
     * Created while the activity is constructed on the main thread, so delayedLookup runs on the
     * UI thread and may touch views directly.
     */
    private Handler    handler              = new Handler();
    /**
     * Trimmed word shown in the detail pane, or null while the list is visible; lookup callbacks
     * compare against it to drop replies for an older query.
     */
    private String     searchWord;

    /**
     * Returns the dictionary keys matching input in the dictionary's iteration order, or null when
     * input or the dictionary is null. ?, the full-width ？, * and [ switch to case-insensitive
     * regex matching anywhere in the text: "ab*" becomes "ab.*", and "[ae]*" becomes "[ae].*",
     * which the third replacement turns back into "[ae]*" so it repeats the class. A pattern that
     * fails to compile leaves pattern null, and plain substring matching is used instead.
     */
    private List<String> filterWords(String input, boolean showCount) {
        Map<String, Map<String, String>> dictionary = DictionaryManager.getInstance().getDictionary();
        if (input == null || dictionary == null)
            return null;
        // True when the default charset gives one byte per char, which holds for plain ASCII under
        // UTF-8: "cat" gives 3 bytes for 3 chars. ASCII input is matched against keys; any other
        // input is matched against each entry's info text.
        boolean ascii_head = input.getBytes().length == input.length();
        List<String> filtered = new ArrayList<String>();
        Pattern pattern = null;
        if (input.indexOf('?') != -1
                || input.indexOf('？') != -1
                || input.indexOf('*') != -1
                || input.indexOf('[') != -1
            ) {
            String regex = input.replaceAll("[?？]", ".")
                    .replaceAll("\\*", ".*")
                    .replaceAll("]\\.\\*", "]*");
            try {
                pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            } catch(PatternSyntaxException e) {
                pattern = null;
            }
        }

        String search_lower = input.toLowerCase(Locale.US);
        int search_length = input.length();
        try {
            // Reset before the scan so a query without an exact match never keeps a stale position
            // from the previous call.
            exactMatchPos = -1;
            StudySession learnSelector = StudySession.getInstance();
            for(Map.Entry<String, Map<String, String>> item : dictionary.entrySet() ) {
                Map<String, String> map = item.getValue();
                if (map == null)
                    continue;
                boolean matched = false;
                String key, content = "";
                if (ascii_head) {
                    key = item.getKey();
                    if (key != null) {
                        if (pattern != null)
                            matched = pattern.matcher(key).find();
                        else if (search_length == key.length()) {
                            matched = key.equalsIgnoreCase(search_lower);
                            if (matched)
                                exactMatchPos = filtered.size();
                        } else if (search_length <= key.length()) {
                            matched = key.toLowerCase(Locale.US).contains(search_lower);
                        }
                    }
                }
                // Only non-ASCII input reaches this branch. The text comes from
                // StudySession.getItemInfo, so the same query can match a word through its
                // description.
                if (!matched && !ascii_head) {
                    content = learnSelector.getItemInfo(map);
                    if (content != null) {
                        if (pattern != null)
                            matched = pattern.matcher(content).find();
                        else if (search_length <= content.length()) {
                            matched = content.toLowerCase(Locale.US).contains(search_lower);
                        }
                    }
                }
                if (matched) {
                    filtered.add(item.getKey());
                }
            }
        } catch (Exception e) {
        }
        // Only the initial query from onStart asks for the count toast; filtering on each
        // keystroke stays silent.
        if (showCount) {
            String result = getString(R.string.match_head) + String.valueOf(filtered.size()) + getString(R.string.match_tail);
            Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        return filtered;
    }

    /**
     * API 24 and later use the overload that takes a mode flag; older releases only have the
     * one-argument form.
     */
    private Spanned toSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    // 延迟1.5s再查词，避免输入时反复查询
    Runnable delayedLookup = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the query was cleared, or if the list now has rows because the user
            // kept typing within the delay.
            if (searchWord == null || adapter == null || adapter.getCount() > 0)
                return;
            final TextView tv = (TextView) findViewById(R.id.show_content);
            if (tv == null)
                return;
            // The two online requests are sent only with a network connection. Each reply is
            // appended in arrival order and only if searchWord still equals the reply's word
            // ignoring case and the list is still hidden.
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                TranslationService.lookup(getApplicationContext(), TranslationService.TranslationEngine.eGoogle, searchWord, (success, word, content) -> {
                    if (!success)
                        return;
                    if (searchWord == null || !searchWord.equalsIgnoreCase(word))
                        return;
                    try {
                        View v = findViewById(R.id.list5);
                        if (v == null || v.getVisibility() != View.GONE)
                            return;
                        // The first result to arrive clears the old text and makes the pane
                        // visible; later results are appended after a blank line.
                        if (tv.getVisibility() == View.GONE) {
                            tv.setText("");
                            tv.setVisibility(View.VISIBLE);
                        } else
                            tv.append("\n\n");
                        tv.append(toSpanned("<font color=\"#797979\"><small>[" + getString(R.string.translate_google) + "]</small></font><br>"));
                        tv.append(content);
                        tv.setTextIsSelectable(true);
                    } catch (Exception e) {
                    }
                });
                TranslationService.lookup(getApplicationContext(), TranslationService.TranslationEngine.eiCIBA, searchWord, (success, word, content) -> {
                    if (!success)
                        return;
                    if (searchWord == null || !searchWord.equalsIgnoreCase(word))
                        return;
                    try {
                        View v = findViewById(R.id.list5);
                        if (v == null || v.getVisibility() != View.GONE)
                            return;
                        if (tv.getVisibility() == View.GONE) {
                            tv.setText("");
                            tv.setVisibility(View.VISIBLE);
                        } else
                            tv.append("\n\n");
                        tv.append(toSpanned("<font color=\"#797979\"><small>[iCIBA.com]</small></font><br>"));
                        tv.append(content);
                        tv.setMovementMethod(new ScrollingMovementMethod());
                        tv.setTextIsSelectable(true);
                    } catch (Exception e) {
                    }
                });
            }

            try {
                // The offline dictionary result is appended whether or not the online requests
                // were sent. Its label uses the stored book name, or "StarDict" when none is
                // stored.
                String content = star_dictionary.lookupWord(getApplicationContext(), searchWord);
                CharSequence text = content;
                if (content != null) {
                    if (tv.getVisibility() == View.GONE) {
                        tv.setText("");
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.append("\n\n");
                    }
                    SharedPreferences settings = AppUtils.getAppPrefs(getApplicationContext());
                    String bookName = settings.getString("m_dictBookName", null);
                    tv.append(toSpanned("<font color=\"#797979\"><small>[" + (bookName == null? "StarDict" : bookName) + "]</small></font><br>"));
                    String dictSameType = settings.getString("m_dictSameType", null);
                    // Unless m_dictSameType contains "h", in which case the text is parsed as
                    // HTML, plain text is reshaped. If a NUL char appears after index 1, only the
                    // text after it is kept. Otherwise, text starting with '/' loses its leading
                    // /…/ part, each ": " becomes a newline bullet, and a space before a space or
                    // '*' starts a new line. For example, "/ket/ n: a cat" becomes " n\n * a cat"
                    // after the first two steps.
                    if (dictSameType == null || !dictSameType.contains("h")) {
                        int split = content.indexOf(0);
                        if (split != -1 && split > 1)
                            content = content.substring(split + 1);
                        else if (content.charAt(0) == '/') {
                            split = content.indexOf("/", 1);
                            if (split != -1)
                                content = content.substring(split + 1);
                            content = content.replaceAll(": ", "\n * ");
                            content = content.replaceAll(" (?=[ *])", "\n ");
                        }
                        text = content;
                    } else {
                        text = toSpanned(content);
                    }
                    tv.append(text);
                    tv.setMovementMethod(new ScrollingMovementMethod());
                    tv.setTextIsSelectable(true);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * If the list is empty and word is non-null, the list is hidden and the detail pane is filled.
     * Any other case shows the list, cancels the pending lookup and clears searchWord, so the next
     * empty result starts a fresh lookup.
     */
    void showWord(String word) {
        if (adapter.getCount() <= 0 && word != null) {
            findViewById(R.id.list5).setVisibility(View.GONE);
            // Only a changed word restarts the 1.5 s timer and reloads the local entry; repeating
            // the same word just shows the pane again.
            if (searchWord == null || !searchWord.equals(word.trim())) {
                searchWord = word.trim();
                // The pending lookup is removed first, so at most one is queued and each change of
                // word restarts the delay.
                handler.removeCallbacks(delayedLookup);
                handler.postDelayed(delayedLookup, 1500);
                TextView tv = (TextView)findViewById(R.id.show_content);
                Map<String, String> map = WordLookup.findEntry(this, searchWord, true);
                if (map != null) {
                    String s = StudySession.getInstance().getItemInfo(map);
                    // Inserts a line break after the last "</f>" and drops the space after it:
                    // "x</f> y" becomes "x</f><br>y".
                    int split = s.lastIndexOf("</f> ");
                    if (split != -1)
                        s = s.substring(0, split + 4) + "<br>" + s.substring(split + 5);
                    tv.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(s)));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    // With no local entry the pane stays hidden until delayedLookup appends
                    // something.
                    findViewById(R.id.show_content).setVisibility(View.GONE);
                    tv.setText("");
                }
            } else {
                findViewById(R.id.show_content).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.list5).setVisibility(View.VISIBLE);
            findViewById(R.id.show_content).setVisibility(View.GONE);
            handler.removeCallbacks(delayedLookup);
            searchWord = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9288 is the request code used by the edit-dictionary menu item. After a successful edit
        // the list is rebuilt from the current query, or from all keys when the query is empty or
        // the SearchView does not exist yet.
        if(resultCode == Activity.RESULT_OK && requestCode == 9288) {
            try {
                if(adapter != null) {
                    findViewById(R.id.list5).setVisibility(View.VISIBLE);
                    findViewById(R.id.show_content).setVisibility(View.GONE);
                    String s = null;
                    if (searchView != null)
                        s = searchView.getQuery().toString();
                    if (s == null || s.length() == 0)
                        adapter.setWords(DictionaryManager.getInstance().getKeys());
                    else
                        adapter.setWords(filterWords(s, false));
                }
            } catch (Exception e) {
                // Any failure while refiltering falls back to the full key list.
                adapter.setWords(DictionaryManager.getInstance().getKeys());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dictionary);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The dictionary must be initialized before onStart and filterWords read it.
        DictionaryManager.getInstance().initialize(this);

        Intent intent = getIntent();
        // Only plain-text shares are accepted; any other type, or a share with no text, ends the
        // activity at once.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String type = intent.getType();
            if (type == null || !"text/plain".equals(type)) {
                finish();
                return;
            }
            // 接收词典查询请求
            initialSearchKey = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (initialSearchKey == null) {
                finish();
                return;
            }
            hasInitialQuery = true;
        } else {
            initialSearchKey = intent.getStringExtra("search_key");
            // An empty "search_key" is treated as no initial query.
            hasInitialQuery = initialSearchKey != null && initialSearchKey.length() > 0;
        }

        SharedPreferences settings = AppUtils.getAppPrefs(this);
        if (settings != null) {
            fontSize = settings.getInt("font_size", AppUtils.fontSize);
            useWebDict = settings.getBoolean("m_bWebDict", true);
            StudySession.getInstance().useUserInfo = settings.getBoolean("user_priority", true);
        }

        ttsSpeaker = SpeechHelper.initEngine(this);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_search)));
        }

        ListView listView = (ListView) findViewById(R.id.list5);
        // Fast scrolling comes from the stored "fastscrolld" flag and defaults to off; the menu
        // item with id 3 toggles it.
        listView.setFastScrollEnabled(settings != null && settings.getBoolean("fastscrolld", false));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Any scroll state other than idle hides the keyboard. It uses the SearchView once
                // the menu exists, and otherwise the input method manager with searchInput.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    return;
                if (searchView != null)
                    searchView.clearFocus();
                else if (searchInput != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null)
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        if (settings != null) {
            String dict_name = settings.getString("m_dictName", null);
            // Starts building the search table for the stored dictionary name, which
            // star_dictionary.lookupWord later uses in delayedLookup.
            if (dict_name != null)
                star_dictionary.buildSearchTableAsync(dict_name, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // searchView stays null until the menu is built, so every earlier use checks it for null.
        searchView = new SearchView(this);
        // The query is set before the listener is attached, so no change event fires for it;
        // onStart has already filtered the list for this key.
        if (hasInitialQuery && initialSearchKey != null) {
            searchView.setQuery(initialSearchKey, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                if(adapter != null) {
                    adapter.setWords(filterWords(newText, false));
                    // exactMatchPos comes from the filterWords call just above, so it matches the
                    // list the adapter now holds.
                    if(exactMatchPos != -1)
                        AppUtils.ensureItemVisible((ListView) findViewById(R.id.list5), exactMatchPos);
                    showWord(newText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false for an empty query leaves the submit to the SearchView's default
                // handling.
                if(query == null || query.length() == 0)
                    return false;
                Map<String, Map<String, String>> dictionary = DictionaryManager.getInstance().getDictionary();
                // The key check is case-sensitive. A hit sets the entry's "Pk" and "Id" fields and
                // marks the history as changed for onDestroy.
                if(dictionary.containsKey(query)) {
                    Map<String, String> map = dictionary.get(query);
                    map.put("Pk", "1");
                    map.put("Id", "0");
                    historyDirty = true;
                }
                searchView.clearFocus();
                Intent intent = new Intent(dict_list_activity.this, useWebDict? to_web_activity.class: star_dictionary.class);
                Bundle bundle = new Bundle();
                bundle.putString("searchkey", query);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
        });
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_hint6));
        searchView.setSubmitButtonEnabled(true);
        // search_plate and submit_area are looked up by name among the framework ids. If either
        // view cannot be found, the exception is swallowed and its default background stays.
        try {
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            searchView.findViewById(id).setBackgroundColor(Color.WHITE);
            id = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
            searchView.findViewById(id).setBackgroundColor(Color.WHITE);
        } catch(Exception e) {
        }
        // The item ids 7, 4, 2, 6, 0, 8, 3 and 5 are the values onMenuItemSelected dispatches on;
        // the settings and option items share group 1.
        MenuItem item = menu.add(Menu.NONE, 7, 0, null).setActionView(searchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, 4, 0, getString(R.string.translateEC));

        menu.add(Menu.NONE, 2, 0, getString(R.string.reviewHistory));
        menu.add(Menu.NONE, 6, 0, getString(R.string.edit_dictionary));
        menu.add(1, 0, 0, getString(R.string.setting));
        menu.add(1, 8, 0, getString(R.string.priority_user_classify));
        menu.add(1, 3, 0, getString(R.string.speedscroll));
        menu.add(1, 5, 0, getString(R.string.setbackgroudcolor));
        return true;
    }

    @Override
    public void onDestroy() {
        // The pending lookup is cancelled first so it cannot run against a destroyed activity.
        handler.removeCallbacks(delayedLookup);
        DictionaryManager.getInstance().saveMarks(false);
        DictionaryManager.getInstance().saveIfPending();
        // The word list is exported when a submit changed the history or the adapter's selected
        // index is above 0; the selection is then reset.
        if(historyDirty || (adapter != null && adapter.getSelectedIndex() > 0)) {
            DictionaryManager.getInstance().exportWordList((List<String>) null, true);
            if (adapter != null)
                adapter.resetSelection();
            historyDirty = false;
        }
        if (ttsSpeaker != null) {
            ttsSpeaker.shutdown();
            ttsSpeaker = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode) {
            // Back finishes the activity directly, with no other back handling.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == 0) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        } else if(id == 8) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.priority_user_classify);
            // Item 1 is preselected when user info has priority, item 0 otherwise. The choice is
            // stored under "user_priority", the same key onCreate reads.
            builder.setSingleChoiceItems(R.array.priority_classify_array,
                    StudySession.getInstance().useUserInfo? 1: 0,
                    (dlg, which) -> {
                        StudySession.getInstance().useUserInfo = which == 1;
                        SharedPreferences.Editor settings = AppUtils.getPrefsEditor(dict_list_activity.this);
                        settings.putBoolean("user_priority", which == 1);
                        settings.apply();
                        if (adapter != null) { // 重新过滤
                            String s = null;
                            if (searchView != null)
                                s = searchView.getQuery().toString();
                            // With an empty query the list already holds all keys, so a redraw is
                            // enough; otherwise the current query is filtered again.
                            if (s == null || s.length() == 0)
                                adapter.notifyDataSetChanged();
                            else
                                adapter.setWords(filterWords(s, false));
                        }
                        dlg.dismiss();
                    }
            );
            builder.show();
            return true;
        } else if(id == android.R.id.home) {
            finish();
            return true;
        } else if(id == 4) {
            if(AppUtils.isNetworkAvailable(this)) {
                Intent intent = new Intent(this, translate_activity.class);
                startActivity(intent);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            return true;
        } else if(id == 2) {
            // The score range, mask and filters are reset before loading user-classified
            // candidates. The review screen opens only when at least one candidate was loaded.
            StudySession.getInstance().setScoreRangeIndex(0);
            StudySession.getInstance().resetMask();
            StudySession.getInstance().resetFilters();
            StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
            if(!StudySession.getInstance().isCandidatesEmpty()) {
                Intent intent = new Intent(this, review_history.class);
                startActivity(intent);
            } else
                Toast.makeText(getApplicationContext(), R.string.unfound_data, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == 6) {
            startActivityForResult(new Intent(this, editDictionary.class), 9288);
            return true;
        } else if (id == 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.setbackgroudcolor);
            builder.setIcon(R.drawable.rowcolor);
            builder.setItems(R.array.bgcolor_ary, (dialog, which) -> {
                    dialog.dismiss();
                    SharedPreferences settings = AppUtils.getAppPrefs(this);
                    // These defaults match the ones onResume uses for rowcolor0 to rowcolor3.
                    int [] bgcolor = { 0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0E3F7F7};
                    // Choice 4 deletes all four stored row colors and restores the defaults. Only
                    // the last setColor call passes true, just as onResume passes true only on its
                    // final setter.
                    if(which == 4) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove("rowcolor0");
                        editor.remove("rowcolor1");
                        editor.remove("rowcolor2");
                        editor.remove("rowcolor3");
                        editor.apply();
                        adapter.setColor(0, bgcolor[0], false);
                        adapter.setColor(1, bgcolor[1], false);
                        adapter.setColor(2, bgcolor[2], false);
                        adapter.setColor(3, bgcolor[3], true);
                    } else {
                        // Choices 0 to 3 open the picker at that row's stored color, or its
                        // default, and save the picked color under "rowcolor" plus the choice
                        // index.
                        AppUtils.showColorPicker(this, settings.getInt("rowcolor" + which, bgcolor[which]), (color) -> {
                                SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
                                editor.putInt("rowcolor" + which, color);
                                editor.apply();
                                adapter.setColor(which, color, true);
                        });
                    }
            });
            builder.show();
            return true;
        } else if (id == 3) {
            SharedPreferences settings = AppUtils.getAppPrefs(this);
            if (settings != null) {
                // Negates the stored flag, applies it to the list, shows on/off and stores the new
                // value.
                boolean fast = !settings.getBoolean("fastscrolld", false);
                ((ListView) findViewById(R.id.list5)).setFastScrollEnabled(fast);
                Toast.makeText(getApplication(), fast? R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("fastscrolld", fast);
                editor.apply();
            }
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = this.getResources().getConfiguration();
        int oldScreen = config.screenLayout;
        // While the menu opens, the shared Configuration reports a large screen instead of
        // extra-large. The whole screenLayout value is replaced, not just the size bits, so the
        // old value is put back right after.
        if ((oldScreen & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // XLarge is 0x04, and Large 0x03
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = oldScreen;
        } else
            super.openOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        DictionaryManager.getInstance().setContext(this);
        SharedPreferences settings = AppUtils.getAppPrefs(this);
        // Preferences are read again on each resume so changes made in SettingActivity take
        // effect. Every adapter setter except the final setTextSize passes false.
        fontSize = settings.getInt("font_size", AppUtils.fontSize);
        // adapter is created in onStart, which always runs before onResume.
        adapter.setWebDict(settings.getBoolean("m_bWebDict", true));
        adapter.setWordRootColor(settings.getBoolean("m_bWordRootColor", true), false);
        adapter.setDescriptionRoot(settings.getBoolean("m_bDispDescriptionRoot", true), false);
        adapter.setPhoneticDisplay(settings.getInt("show_phonetic", 10), false);
        adapter.setModifyNumber(settings.getBoolean("m_bModifyNumber", false), false);
        adapter.setShowNumber(settings.getBoolean("m_bDispNumber", true), false);
        adapter.setShowLastDay(settings.getBoolean("m_bDispLastday", true), false);
        adapter.setShowStar(settings.getBoolean("m_bDispStar", true), false);
        adapter.setColor(0, settings.getInt("rowcolor0", 0xFF000000), false);
        adapter.setColor(1, settings.getInt("rowcolor1", 0xFF1C3C1C), false);
        adapter.setColor(2, settings.getInt("rowcolor2", 0xFFFFFFFF), false);
        adapter.setColor(3, settings.getInt("rowcolor3", 0xE0E3F7F7), false);
        adapter.setTextSize(fontSize, true);
        // A negative selected index means selection is off, so it is turned back on.
        if (adapter.getSelectedIndex() < 0)
            adapter.setSelectionEnabled(true); // default to enable selction
        AppUtils.applyTypefaceToViews(this, false, searchInput);

        // The speech engine made in onCreate is handed back to SpeechHelper on each resume.
        SpeechHelper.setEngine(ttsSpeaker);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Initialized again on each start, so the dictionary is available after returning from
        // other screens.
        DictionaryManager.getInstance().initialize(this);

        try {
            // The adapter is built only on the first start; later starts keep the current list and
            // filter.
            if (adapter == null) {
                if (hasInitialQuery) {
                    // The initial query uses filterWords with the count toast; without one, the
                    // list shows every key.
                    List<String> filtered = filterWords(initialSearchKey, true);
                    adapter = new WordListAdapter(this, filtered, fontSize);
                } else
                    adapter = new WordListAdapter(this, DictionaryManager.getInstance().getKeys(), fontSize);
                ((ListView) findViewById(R.id.list5)).setAdapter(adapter);
                adapter.setSelectionEnabled(true); // default to enable selction
                adapter.setPanelCallback(true, false, (flags, map, extra) -> {
                    // Bit 2 in the panel flags means the entry was changed. It is written to the
                    // user dictionary and the list is redrawn.
                    if ((flags & 2) != 0) {
                        DictionaryManager.getInstance().updateUserDictionaryEntry(map);
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
                // 后台读取历史记录
                new Thread() {
                    @Override
                    public void run() {
                        DictionaryManager.getInstance().loadQueryHistory();
                    }
                }.start();
            }
        } catch (Exception e) {
            // Any failure while building the list ends the activity.
            finish();
        }
    }
}
