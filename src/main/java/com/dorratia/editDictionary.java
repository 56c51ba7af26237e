/*
 * Shows the user dictionary as a scrolling list where entries can be searched, added, renamed,
 * re-explained, deleted, sorted, imported from classify books or reset to defaults. Every edit is
 * applied straight to the shared map returned by DictionaryManager.getDictionary(), which is keyed
 * by HTML-stripped word names with per-word maps holding ItemName, ItemInfo, Mk and Id.
 * DictionaryAdapter holds the list of keys currently shown and re-reads each entry from that map
 * whenever a row is drawn. Edits set the dirty flag. finishEditing asks whether to save, abandon
 * or stay, and it runs when the user leaves through the back key or the back icon.
 * DictionaryManager is initialized in onCreate, given this context again in onResume and released
 * in onDestroy.
 */
package com.dorratia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.ralrodor.ClassifyManager;
import com.valrivel.TouchListView;
import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity keeps no copy of the dictionary; it only decides which keys the list shows and
 * whether unsaved edits exist.
 */
public class editDictionary extends ListActivity {
    /**
     * Text size for the explanation line of each row, read from the font_size preference; the name
     * line is drawn two units larger.
     */
    float fontSize = 3.0F;
    EditText searchBox = null;
    private DictionaryAdapter adapter = null;
    /**
     * Set by add, edit, delete and import, and cleared by save, reset and sort; while it is false,
     * leaving the screen skips the save prompt.
     */
    private boolean dirty = false;
    private TouchListView listView = null;
    private Typeface typeface = null;
    /**
     * Dictionary size captured in onCreate before any edit, so the save prompt can compare it with
     * the current size.
     */
    private int originalCount = 0;
    private MenuPopup menu = null;

    /**
     * Filters dictionary keys by the query and returns them in map iteration order; returns null
     * when the query or dictionary is null, which the adapter treats as an empty list.
     */
    private List<String> search(String searchWord, boolean notify) {
        Map<String, Map<String, String>> words = DictionaryManager.getInstance().getDictionary();
        if (searchWord != null && words != null) {
            // True only when the query encodes to one byte per character in the platform default
            // charset, such as plain ASCII: "cat" gives 3 bytes for 3 characters, so keys are
            // searched, while a query with non-ASCII characters encodes to more bytes than
            // characters and searches explanations instead.
            boolean isLetter = (searchWord.getBytes().length == searchWord.length());
            List<String> list = new ArrayList<>();
            int len = searchWord.length();
            String s = searchWord.toLowerCase();
            Iterator<Map.Entry<String, Map<String, String>>> it = words.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Map<String, String>> e = it.next();
                Map<String, String> h = (Map<String, String>) e.getValue();
                if (h != null) {
                    boolean found = false;
                    String ss;
                    // ASCII queries match the key case-insensitively as a substring; the length
                    // test skips keys shorter than the query without calling contains.
                    if (isLetter && (ss = e.getKey()) != null && len <= ss.length())
                        found = (ss.toLowerCase().contains(s));
                    // Non-ASCII queries never look at the key and match the raw ItemInfo text
                    // case-sensitively, so HTML markup stored in the explanation is part of what
                    // is matched.
                    if (!found && isLetter == false) {
                        if ((ss = h.get("ItemInfo")) != null && len <= ss.length())
                            found = ss.contains(searchWord);
                    }
                    if (found)
                        list.add(e.getKey());
                }
            }
            // Only callers that pass true show the match count; the live filter and refresh pass
            // false to avoid a toast on every keystroke.
            if (notify) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.match_head) + String.valueOf(list.size()) + getString(R.string.match_tail), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            return list;
        }
        return null;
    }

    /**
     * Handles the popup menu choice; only item 0 (reset to default) is acted on, and any other id
     * returns false.
     */
    private boolean confirmReset(int menuItemId) {
        boolean processed = false;
        switch (menuItemId) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.reset_default)
                        .setPositiveButton(R.string.ok, (dialog, id) -> {
                            DictionaryManager.getInstance().deleteUserDictionary();
                            DictionaryManager.getInstance().reload();
                            if (adapter != null) adapter.refresh();
                            dirty = false;
                        });
                builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                });
                builder.show();
                processed = true;
                break;
        }
        return processed;
    }

    private boolean showMenu(View clicker) {
        // A second tap while the popup is open does nothing instead of stacking another popup.
        if (menu != null && menu.isShowing()) return true;
        menu = new MenuPopup(this, 1);
        menu.setOnItemClickListener((popup, menuItemId) -> confirmReset(menuItemId));
        menu.addItem(0, 0, 0, getString(R.string.reset_default));
        menu.show(clicker);
        // The position is set after show, once the popup is attached to the clicker view.
        menu.setPosition(4);
        return true;
    }

    /**
     * With confirmFirst true this is the exit path: a dirty dictionary gets Save, Abandon and
     * Cancel, and a clean one finishes at once with RESULT_OK; with false only Save and Cancel are
     * offered and the activity stays open.
     */
    public void finishEditing(boolean confirmFirst) {
        if (dirty) {
            // The message pairs the size captured at creation with the current map size; for
            // example 120 words at start and 2 added shows 120 and 122.
            String newItems = String.format(getString(R.string.original_words), originalCount) + "\n" +
                    String.format(getString(R.string.new_add_words), DictionaryManager.getInstance().getDictionary().size());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edit_dictionary)
                    .setIcon(2131165534)
                    .setMessage(newItems)
                    .setPositiveButton(R.string.save, (dialog, id) -> {
                        AppUtils.showToastResource(this, R.string.treatingData);
                        dialog.dismiss();
                        DictionaryManager.getInstance().saveUserDictionary();
                        DictionaryManager.getInstance().setModified(false);
                        DictionaryManager.getInstance().saveScoreRecord();
                        dirty = false;
                        if (confirmFirst) {
                            setResult(RESULT_OK, null);
                            finish();
                        }
                    });
            // Abandon reloads the stored dictionary so in-memory edits are discarded before the
            // activity finishes.
            if (confirmFirst) builder.setNeutralButton(R.string.abandon, (dialog, id) -> {
                dialog.dismiss();
                AppUtils.showToastResource(this, R.string.treatingData);
                DictionaryManager.getInstance().reload();
                setResult(RESULT_OK, null);
                finish();
            });
            // Cancel leaves dirty set, so the next exit prompts again.
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                dialog.cancel();
            });
            builder.show();
        } else if (confirmFirst) {
            setResult(RESULT_OK, null);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_user_group);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        // Keeps the keyboard hidden when the screen opens so the list is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run before anything below reads getDictionary() or getKeys(), including
        // originalCount and the adapter.
        DictionaryManager.getInstance().initialize(this);
        SharedPreferences p = AppUtils.getAppPrefs(this);
        if (p != null) fontSize = p.getInt("font_size", AppUtils.fontSize);
        TextView title = (TextView) findViewById(R.id.ItemTitle);
        title.setText(R.string.edit_dictionary);
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener((View v) -> {
            finishEditing(true);
        });
        ImageView menu = findViewById(R.id.ivMenu);
        if (menu != null) menu.setOnClickListener((View v) -> {
            showMenu(v);
        });
        Button btn = findViewById(R.id.btnImportStar);
        if (btn != null) btn.setVisibility(View.GONE);
        searchBox = (EditText) findViewById(R.id.search_keyword5);
        searchBox.clearFocus();
        // Enter hides the keyboard and either reports the match count or, when the current filter
        // shows no rows, treats the text as a new entry.
        searchBox.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    // An empty list means the typed word is not a key, so the text is offered as a
                    // new word instead of a search.
                    if (adapter.getCount() == 0) {
                        String nw = searchBox.getText().toString();
                        // The text splits at the first ASCII '=' or, failing that, the first
                        // full-width equals sign: "apple=a fruit" gives word "apple" and
                        // explanation "a fruit", and "a=b=c" gives "a" and "b=c".
                        int onE = nw.indexOf('=');
                        if (onE == -1) onE = nw.indexOf('\uFF1D');
                        if (onE != -1) {
                            final String word = nw.substring(0, onE);      //word
                            final String expl = nw.substring(onE + 1);           //explanation
                            String newWord = AppUtils.stripHtmlTags(word);
                            // When the stripped word already exists no dialog appears, and the box
                            // is still cleared below.
                            if (!DictionaryManager.getInstance().getDictionary().containsKey(newWord)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.new_item);
                                builder.setIcon(R.drawable.prac_add_normal);
                                LinearLayout ll = new LinearLayout(this);
                                ll.setOrientation(LinearLayout.VERTICAL); //by default LinearLayout.HORIZONTAL
                                TextView textView0 = new TextView(this);
                                textView0.setText(R.string.aword);
                                ll.addView(textView0);
                                final EditText editText1 = new EditText(this);
                                editText1.setText(word);
                                ll.addView(editText1);
                                TextView textView1 = new TextView(this);
                                textView1.setText(R.string.sys_explain);
                                ll.addView(textView1);
                                final EditText editText2 = new EditText(this);
                                editText2.setText(expl);
                                ll.addView(editText2);
                                builder.setView(ll);
                                // The entry is built from the edited fields, not from the parsed
                                // text; the explanation is stored in HTML form and Id is the map
                                // size plus one, so a 50-word map gives Id "51".
                                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                    Map<String, String> mm = new HashMap<>();
                                    String s = editText1.getText().toString().trim();
                                    if (s.length() != 0) mm.put("ItemName", s);
                                    String t = editText2.getText().toString().trim();
                                    if (t.length() != 0) mm.put("ItemInfo", AppUtils.formatForHtml(t));
                                    mm.put("Mk", "0");
                                    Map<String, Map<String, String>> wds = DictionaryManager.getInstance().getDictionary();
                                    mm.put("Id", String.valueOf(wds.size() + 1));
                                    // The key is the trimmed name with HTML tags stripped,
                                    // matching how other keys are normalized; an empty key or a
                                    // key added since the dialog opened is rejected with an error
                                    // toast.
                                    String key = AppUtils.stripHtmlTags(s);
                                    if (key.length() == 0 || wds.containsKey(key)) {
                                        Toast.makeText(getApplicationContext(), R.string.err, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    wds.put(key, mm);
                                    dirty = true;
                                    // The new key is appended to whatever list the adapter holds,
                                    // and notifyDataSetChanged is needed because addWord does not
                                    // notify.
                                    if (adapter != null) {
                                        adapter.addWord(key);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                                    dialog.cancel();
                                });
                                builder.show();
                            }
                            // Clearing the box fires onTextChanged, which hides the erase button;
                            // the dialog above is not modal to this code and still runs afterward.
                            searchBox.setText("");
                            if (adapter != null) adapter.setWords(DictionaryManager.getInstance().getKeys());
                        } else {
                            // Text without an equals sign gets a hint dialog explaining the
                            // word=explanation format.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setIcon(R.drawable.descript);
                            builder.setTitle("Add New Word");
                            builder.setMessage(R.string.alert_newword_item);
                            builder.setNeutralButton(R.string.ok, (dialog, id) -> {
                                dialog.cancel();
                            });
                            builder.show();
                        }
                    }
                    else {
                        // When rows are shown, Enter only reports how many match.
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.match_head) + String.valueOf(adapter.getCount()) + getString(R.string.match_tail), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                    return true;
                }
            }
            return false;
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Filters on every change: non-empty text shows the search result and the erase
            // button, empty text restores all keys and hides the button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String nw = searchBox.getText().toString();
                if (nw.length() != 0) {
                    if (adapter != null) {
                        adapter.setWords(search(nw, false));
                        Button btn = findViewById(R.id.btnErase5);
                        btn.setVisibility(View.VISIBLE);
                    }
                } else {
                    Button btn2 = findViewById(R.id.btnErase5);
                    btn2.setVisibility(View.GONE);
                    if (adapter != null) adapter.setWords(DictionaryManager.getInstance().getKeys());
                }
            }
        });
        AppUtils.applyTypefaceToViews(this, false, title, searchBox);
        Button btn3 = findViewById(R.id.btnErase5);
        // The erase button clears the filter, restores the full key list and reopens the keyboard
        // for a new query.
        btn3.setOnClickListener((View v) -> {
            searchBox.setText("");
            if (adapter != null) adapter.setWords(DictionaryManager.getInstance().getKeys());
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(searchBox, 0);
        });
        btn = findViewById(R.id.btnDispMethod);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.sorting);
            // Sorting reorders the dictionary through the manager, redraws with the current filter
            // and clears dirty, so a later exit does not prompt.
            btn.setOnClickListener((View v) -> {
                AppUtils.showToastResource(this, R.string.treatingData);
                DictionaryManager.getInstance().sortDictionary();
                if (adapter != null) adapter.refresh();
                dirty = false;
            });
        }
        btn = findViewById(R.id.btnImportClassify);
        // Offers every classify book name as a multi-choice list and merges each checked book into
        // the dictionary.
        btn.setOnClickListener((View v) -> {
            ClassifyManager usergp = new ClassifyManager();
            ArrayList<String> allUsergroups = usergp.getBookNames();
            CharSequence[] groups = new CharSequence[allUsergroups.size()];
            groups = allUsergroups.toArray(groups);
            // The flags array is created at the same size as the names list, so index k in checked
            // matches book k in allUsergroups.
            final boolean[] checked = new boolean[allUsergroups.size()];
            Arrays.fill(checked, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ugp_imports)
                    .setIcon(R.drawable.import_file)
                    .setCancelable(false)
                    .setMultiChoiceItems(groups, checked, (DialogInterface dialog, int which, boolean isChecked) -> {
                        checked[which] = isChecked;
                    })
                    .setPositiveButton(R.string.ok, (DialogInterface dialog, int id) -> {
                        dialog.dismiss();
                        boolean hasNewItemAdded = false;
                        // Each checked book is loaded with the merge flag true; one checked book
                        // is enough to mark the dictionary dirty and pending save.
                        for (int k = 0; k < checked.length; k++) {
                            if (checked[k]) {
                                DictionaryManager.getInstance().loadStorageFile(allUsergroups.get(k), true);
                                hasNewItemAdded = true;
                            }
                        }
                        if (hasNewItemAdded) {
                            dirty = true;
                            DictionaryManager.getInstance().markPendingSave();
                            if (adapter != null) adapter.refresh();
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    String.format(getString(R.string.new_add_words), DictionaryManager.getInstance().getDictionary().size()), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        dialog.cancel();
                    });
            builder.show();
        });
        // Captured after initialize and before any edit, so finishEditing compares against the
        // size the screen opened with.
        originalCount = DictionaryManager.getInstance().getDictionary().size();
        adapter = new DictionaryAdapter(this, DictionaryManager.getInstance().getKeys());
        // The layout's list must be a TouchListView, since onResume calls setItemHeight on it.
        listView = (TouchListView) getListView();
        setListAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scrolling hides the keyboard so it does not cover the list.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
            }
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with initialize in onCreate.
        DictionaryManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed so unsaved edits go through the save prompt instead of closing the
            // screen directly.
            case KeyEvent.KEYCODE_BACK:
                finishEditing(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens the same popup as the menu icon.
            case KeyEvent.KEYCODE_MENU:
                View view = findViewById(R.id.ivMenu);
                // The else belongs to the inner version check, so older platforms use
                // performClick, and a missing view does nothing.
                if (view != null) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) view.callOnClick();
                else view.performClick();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context is set again on resume, since the manager is a shared instance.
        DictionaryManager.getInstance().setContext(this);
        // Preferences are read again so a font size or typeface changed elsewhere applies when
        // returning.
        fontSize = AppUtils.getAppPrefs(this).getInt("font_size", AppUtils.fontSize);
        typeface = AppUtils.getAppTypeface(getApplicationContext());
        if (adapter != null && listView != null) {
            // Row 0 is built and measured unconstrained to give the list a fixed item height; with
            // an empty list getView still inflates a row, just without text.
            View itemView = adapter.getView(0, null, listView);
            if (itemView != null) {
                itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                listView.setItemHeight(itemView.getMeasuredHeight());
            }
            // Rebinds visible rows so the new font size and typeface take effect.
            listView.invalidateViews();
        }
    }

    /**
     * Holds the keys to display and reads each entry from the dictionary when a row is drawn, so
     * edits made to an entry map show up after the next redraw.
     */
    public class DictionaryAdapter extends BaseAdapter {
        /**
         * Rows alternate by position: even rows are white and odd rows get the second color, so
         * row 3 uses index 3 % 2 = 1.
         */
        private int[] rowColors = {Color.WHITE, 0xE0E3F7F7};
        private LayoutInflater inflater;
        private List<String> words;
        /**
         * One holder field is reused across rows and reassigned on each getView, so it is only
         * meaningful during a single bind.
         */
        private ViewHolder holder;

        DictionaryAdapter(Context context, List<String> s) {
            inflater = LayoutInflater.from(context);
            words = s;
        }

        private Spanned toSpanned(String html) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(html);
            }
        }

        /**
         * Looks the word up again at call time, so a position outside the current list or a word
         * no longer in the dictionary yields null.
         */
        HashMap<String, String> getEntry(int nth) {
            String word = (String) getItem(nth);
            if (word != null) return (HashMap<String, String>) DictionaryManager.getInstance().getEntry(word);
            return null;
        }

        /**
         * Reapplies the current search text, or shows all keys when the box is empty; any
         * exception while reading falls back to all keys.
         */
        void refresh() {
            String searchWord = null;
            try {
                if (searchBox != null) searchWord = searchBox.getText().toString();
                if (searchWord == null || searchWord.length() == 0) {
                    setWords(DictionaryManager.getInstance().getKeys());
                } else {
                    setWords(search(searchWord, false));
                }
            } catch (Exception e) {
                setWords(DictionaryManager.getInstance().getKeys());
            }
        }

        /**
         * Neither addWord nor removeWord notifies the list; callers call notifyDataSetChanged
         * themselves.
         */
        void addWord(String s) {
            words.add(s);
        }

        /**
         * The list is replaced rather than copied, and a null list counts as zero rows.
         */
        void setWords(List<String> s) {
            words = s;
            notifyDataSetChanged();
        }

        void removeWord(String s) {
            words.remove(s);
        }

        public int getCount() {
            return words == null ? 0 : words.size();
        }

        public Object getItem(int position) {
            return ((words != null && position >= 0 && position < words.size()) ? words.get(position) : null);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows whose entry can't be found keep whatever recycled or empty content they had, but
         * still get the alternating background.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
                holder = new ViewHolder();
                holder.texts = (TableLayout) convertView.findViewById(R.id.ItemTexts);
                holder.name = (TextView) convertView.findViewById(R.id.ItemName);
                holder.info = (TextView) convertView.findViewById(R.id.ItemInfo);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (words == null) return convertView;
            HashMap<String, String> h = getEntry(position);
            if (h != null) {
                String name = h.get("ItemName");
                String info = h.get("ItemInfo");
                // Both name and info go through htmlTagsToFont and are then parsed as HTML, so
                // stored markup is rendered rather than shown raw.
                holder.name.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(name)));
                holder.info.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(info)));
                if (typeface != null) {
                    holder.name.setTypeface(typeface);
                    holder.info.setTypeface(typeface);
                }
                holder.checkBox.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                // The name is drawn two units larger than the explanation; with the default size 3
                // that is 5 and 3.
                holder.name.setTextSize(fontSize + 2.0F);
                holder.info.setTextSize(fontSize);
                // The listener captures the row's position, not its word, so the entry is resolved
                // again when the row is tapped.
                holder.texts.setOnClickListener(new RowClickListener(position));
            }
            convertView.setBackgroundColor(rowColors[position % rowColors.length]);
            return convertView;
        }

        private class ViewHolder {
            TableLayout texts;
            TextView name, info;
            CheckBox checkBox;
            ImageView icon;
        }

        /**
         * Opens an edit or delete choice for the tapped row and applies the result directly to the
         * shared dictionary map.
         */
        class RowClickListener implements View.OnClickListener {
            private int position;

            RowClickListener(int pos) {
                position = pos;
            }

            @Override
            public void onClick(View v) {
                Map<String, String> m = getEntry(position);
                // A tap on a position no longer backed by an entry does nothing.
                if (m == null) return;
                ChoiceDialog popup = new ChoiceDialog(inflater.getContext(), 0);
                popup.addItem(0, R.string.edit_name);
                popup.addItem(1, R.string.delete_name);
                popup.setOnItemClickListener((item, menuItemId) -> {
                    switch (menuItemId) {
                        case 1:
                            AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this);
                            String name = m.get("ItemName");
                            // Map keys are normalized with stripHtmlTags, so the title and the removal
                            // both use the normalized form.
                            String newName = AppUtils.stripHtmlTags(name);
                            builder.setTitle(getString(R.string.confirm_delete_item1) + newName + "\"?");
                            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                dialog.dismiss();
                                // Removing by the stripped name deletes the map key, and refresh
                                // reruns the current filter so the row disappears.
                                DictionaryManager.getInstance().getDictionary().remove(AppUtils.stripHtmlTags(m.get("ItemName")));
                                dirty = true;
                                refresh();
                            });
                            builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                                dialog.cancel();
                            });
                            builder.show();
                            break;
                        case 0:
                            AlertDialog.Builder builder0 = new AlertDialog.Builder(inflater.getContext());
                            builder0.setTitle(R.string.edit_name);
                            builder0.setIcon(R.drawable.prac_add_normal);
                            LinearLayout ll = new LinearLayout(inflater.getContext());
                            ll.setOrientation(LinearLayout.VERTICAL); //by default LinearLayout.HORIZONTAL
                            TextView textView0 = new TextView(inflater.getContext());
                            textView0.setText(R.string.aword);
                            ll.addView(textView0);
                            final EditText editText1 = new EditText(inflater.getContext());
                            editText1.setText(m.get("ItemName"));
                            ll.addView(editText1);
                            TextView textView1 = new TextView(inflater.getContext());
                            textView1.setText(R.string.sys_explain);
                            ll.addView(textView1);
                            final EditText editText2 = new EditText(inflater.getContext());
                            // The explanation is shown in its stored HTML form, and saving passes
                            // the text through formatForHtml again.
                            editText2.setText(m.get("ItemInfo"));
                            ll.addView(editText2);
                            builder0.setView(ll);
                            editText2.requestFocus();
                            builder0.setPositiveButton(R.string.ok, (dialog, id) -> {
                                // A non-empty explanation updates the entry map in place before
                                // the name is checked, so it sticks even when the rename below
                                // fails.
                                String t = editText2.getText().toString().trim();
                                if (t.length() != 0) {
                                    m.put("ItemInfo", AppUtils.formatForHtml(t));
                                    dirty = true;
                                }
                                String s = editText1.getText().toString().trim();
                                if (s.length() != 0) {
                                    String old = m.get("ItemName");
                                    // A rename happens only when the trimmed text differs from the
                                    // stored name; changing only tags, such as "<b>cat</b>" to
                                    // "cat", still removes and re-adds the entry under the same
                                    // stripped key.
                                    if (!s.equals(old)) {
                                        Map<String, Map<String, String>> wds = DictionaryManager.getInstance().getDictionary();
                                        // The map and the adapter list both hold normalized keys,
                                        // so the old name must go through stripHtmlTags before removing it
                                        // from either.
                                        old = AppUtils.stripHtmlTags(old);
                                        // The old key is removed before the new key is checked, so
                                        // renaming to a name that strips to the same key takes the
                                        // insert branch, not the merge branch.
                                        wds.remove(old);
                                        String newName0 = AppUtils.stripHtmlTags(s);
                                        if (wds.containsKey(newName0)) {
                                            // the new name already exists: merge the explanation into it
                                            String info = m.get("ItemInfo");
                                            // Merging keeps the existing entry and drops the
                                            // edited one, copying only its explanation; refresh
                                            // then rebuilds the list so the old key disappears.
                                            wds.get(newName0).put("ItemInfo", info);
                                            refresh();
                                        } else {
                                            // The edited map keeps its Id and Mk and is re-keyed
                                            // under the stripped new name, and the adapter's list
                                            // is swapped in place so the row keeps the current
                                            // filter.
                                            m.put("ItemName", s);
                                            wds.put(newName0, m);
                                            if (adapter != null) {
                                                adapter.removeWord(old);
                                                adapter.addWord(newName0);
                                            }
                                        }
                                        dirty = true;
                                    }
                                } else {
                                    // An empty name leaves the entry under its old key and shows
                                    // an error, though an explanation change above is already
                                    // applied.
                                    Toast.makeText(inflater.getContext(), R.string.err, Toast.LENGTH_SHORT).show();
                                }
                                // Redraws after every OK, since removeWord and addWord do not
                                // notify.
                                notifyDataSetChanged();
                                dialog.dismiss();
                            });
                            builder0.setNegativeButton(R.string.cancel, (dialog, id) -> {
                                dialog.cancel();
                            });
                            builder0.show();
                            break;
                    }
                });
                // The popup opens anchored to the tapped row's text area.
                popup.setAnimated(false);
                popup.show(v);
            }
        }
    }
}
