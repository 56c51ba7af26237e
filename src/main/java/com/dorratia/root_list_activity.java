/*
 * Shows DictionaryManager's main entries in a list and lets the user narrow them either by a type
 * key picked from a popup or by text typed into an action-bar SearchView. Each filter replaces the
 * adapter's items outright, and a text search resets typePosition to 0, so the two never stack.
 * onPause saves the type position and the first visible row, loadPreferences reads them back in
 * onCreate, and onStart builds the adapter once from that type. onResume reapplies font size,
 * typeface and row colors. Tapping a row opens explain_activity with that entry's map; the options
 * menu also toggles fast scroll, edits row colors and opens a web screen.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mehdi.sakout.fancybuttons.FancyButton;

public class root_list_activity extends Activity {
    /**
     * Static, so the value is shared by every instance of this activity; getView sizes the info
     * text with it and the name two units larger.
     */
    private static int fontSize = 1;
    private ItemAdapter adapter = null;
    private ListView listView = null;
    private EditText searchInput = null;
    /**
     * Index into both typeKeys and the popup's items; it is saved as "m_nTypePos" in onPause.
     */
    private int typePosition = 0;
    private MenuPopup typeSelector = null;
    /**
     * First visible row from the last onPause; it is used only when onStart first builds the
     * adapter, to scroll back to that row.
     */
    private int previousPosition = 0;

    // 직접 생성한 버튼(FancyButton)
    private FancyButton typeButton = null;
    private SearchView searchView = null;

    /**
     * Loaded in onResume; while null, getView leaves each row's default typeface in place.
     */
    private Typeface typeface = null;

    /**
     * Parallel to the popup item ids: entry n is the key that filterByType receives when popup
     * item n is chosen.
     */
    ArrayList<String> typeKeys;

    /**
     * Does nothing until onCreate has built typeSelector; the popup is shown anchored to the
     * tapped button.
     */
    private View.OnClickListener typeButtonClickListener = view -> {
        if (typeSelector != null) {
            typeSelector.show(view);
            typeSelector.setPosition(4);
        }
    };

    /**
     * Returns the entries whose ItemName or ItemInfo contains the search text, case-sensitively. A
     * null search returns the source list itself rather than a new list. An empty search matches
     * every entry with a non-null name or info, because contains("") is true.
     */
    private List<Map<String, String>> filterByText(String search){

        List<Map<String, String>> srcList = DictionaryManager.getInstance().getMainEntries();

        if (search == null || srcList == null) return srcList;

        List<Map<String, String>> list = new ArrayList<>();
        int searchLen = search.length();

        for (Map<String, String> item : srcList) {
            boolean isMatched = false;

            // 항목 이름에서 먼저 찾고, 없으면 설명에서 찾는다.
            String str = item.get("ItemName");
            // The length check only skips strings too short to hold the search; contains would
            // return false for them anyway.
            if (str != null && searchLen <= str.length()) {
                isMatched = str.contains(search);
            }

            // Info is checked only when the name failed, so each entry is added at most once.
            if (!isMatched) {
                str = item.get("ItemInfo");
                if (str != null && searchLen <= str.length()) {
                    isMatched = str.contains(search);
                }
            }

            if (isMatched)
                list.add(item);
        }

        return list;
    }

    // find list
    private List<Map<String, String>> filterByType(String type, boolean isQuiet){
        // Splits each ItemName on '/' and normalizes each part. It keeps the entry if any
        // normalized part, wrapped in commas, occurs case-insensitively in the type string looked
        // up for the key. "all" returns the whole list with no toast. A missing type map or an
        // unknown key returns null; onStart then builds no adapter, and the popup listener passes
        // null to setItems, which shows an empty list.
        List<Map<String, String>> srcList = DictionaryManager.getInstance().getMainEntries();

        if (srcList == null || type.equals("all")) return srcList;

        Map<String, String> typeDic = DictionaryManager.getInstance().getTypeMap();
        if (typeDic == null) return null;

        String typeStr = typeDic.get(type);
        // Unknown key: toast "not found" unless quiet, and return null instead of an empty list.
        if (typeStr == null) {
            if (isQuiet == false) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unfound_data), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            return null;
        }

        List<Map<String, String>> list = new ArrayList<>();
        String item, subItem, backupItem;
        int pos = 0, posBack = 0;
        int typeStrLen = typeStr.length();

        for (Map<String, String> hitem : srcList) {
            item = hitem.get("ItemName");
            if (item == null) continue;

            // '/'로 구분된 각 부분을 차례로 검사한다.
            while(1<2) {
                // Takes the text before the first '/' for this pass and keeps the remainder in
                // backupItem for the next pass.
                posBack = item.indexOf('/');
                if (posBack != -1) {
                    backupItem = item.substring(posBack + 1);
                    item = item.substring(0, posBack);
                } else {
                    // No '/' left, so this is the last part; the loop ends at the posBack check
                    // below.
                    backupItem = item;
                }

                item = item.trim();
                // The isEmpty guard keeps charAt from failing on a part that trims to nothing.
                if (!item.isEmpty() && item.charAt(0) == '-') {
                    item = item.substring(1);
                }

                // Cuts from the last '-' and then from the last '.'. Example: " -ab-2.x" trims to
                // "-ab-2.x", loses the leading '-' to give "ab-2.x", the last '-' cut gives "ab",
                // and ",ab," is searched for.
                pos = item.lastIndexOf('-');
                if (pos != -1) item = item.substring(0, pos);

                pos = item.lastIndexOf('.');
                if (pos != -1) item = item.substring(0, pos);

                // The commas force a whole-token match: ",ab," is found in ",xab,ab," but not in
                // ",xab,". A first or last token can match only if the type string itself begins
                // or ends with a comma.
                subItem = "," + item + ",";
                if (typeStrLen >= subItem.length()) {
                    // Pattern.quote makes regex characters in names match literally; the regex is
                    // used only for case-insensitive matching. A new Pattern is compiled for each
                    // part.
                    if (Pattern.compile(Pattern.quote(subItem), Pattern.CASE_INSENSITIVE).matcher(typeStr).find()) {
                        list.add(hitem);
                        // Stops at the first matching part, so an entry is added once even if
                        // several parts match.
                        break;
                    }
                }

                // posBack is -1 only after the last part, so the loop ends once every part has
                // been tried.
                if(posBack == -1) break;
                item = backupItem;
            }
        }

        // The count toast is shown only for non-quiet calls; onStart passes quiet, and the popup
        // listener does not.
        if(isQuiet == false){
            subItem = getString(R.string.total_head) + String.valueOf(list.size()) + getString(R.string.total_tail);

            Toast toast = Toast.makeText(getApplicationContext(), subItem, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

        return list;
    }

    /**
     * Negative saved positions are clamped to 0 here. An upper bound for typePosition is checked
     * only later, in onResume.
     */
    private void loadPreferences() {
        SharedPreferences settings = AppUtils.getAppPrefs(this);
        fontSize = settings.getInt("font_size", AppUtils.fontSize);

        typePosition = settings.getInt("m_nTypePos", 0);
        if (typePosition < 0) typePosition = 0;

        previousPosition = settings.getInt("m_previousPos", 0);
        if (previousPosition < 0) previousPosition = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_list);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        DictionaryManager.getInstance().initialize(this);
        final SharedPreferences settings = AppUtils.getAppPrefs(this);
        loadPreferences();

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar background color is set only below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_search)));
        }

        typeKeys = new ArrayList<>();

        typeSelector = new MenuPopup(this, (AppUtils.isTestStarted==false ? 1 : 0));
        // Each item id equals its index in typeKeys, and the click listener uses the position to
        // index typeKeys, so the two must be added in the same order.
        typeSelector.addItem(0, R.string.allItem);typeKeys.add("all");
        typeSelector.addItem(1, R.string.preItem);typeKeys.add("pre");
        typeSelector.addItem(2, R.string.postItem);typeKeys.add("post");
        typeSelector.addItem(3, R.string.locationItem);typeKeys.add("location");
        typeSelector.addItem(4, R.string.levelItem);typeKeys.add("level");
        typeSelector.addItem(5, R.string.humanItem);typeKeys.add("human");
        typeSelector.addItem(6, R.string.senseItem);typeKeys.add("sense");
        typeSelector.addItem(7, R.string.conditionItem);typeKeys.add("condition");
        typeSelector.addItem(8, R.string.actionItem);typeKeys.add("action");
        typeSelector.addItem(9, R.string.behaviorItem);typeKeys.add("behavior");
        typeSelector.addItem(10, R.string.physicalItem);typeKeys.add("physical");
        typeSelector.addItem(11, R.string.numberItem);typeKeys.add("number");
        typeSelector.addItem(12, R.string.groupItem);typeKeys.add("group");

        // Stores the choice, relabels the action-bar button once it exists, and refilters with
        // toasts enabled.
        typeSelector.setOnItemClickListener((popup, position) -> {
            typePosition = position;
            if (typeButton != null) {
                typeButton.setText(typeSelector.getItem(position).getTitle());
            }
            if (adapter != null) {
                adapter.setItems(filterByType(typeKeys.get(position), false));
            }
        });

        listView = (ListView) findViewById(R.id.list);
        // Reads the same "fastscroll" flag that menu item 2 toggles and saves.
        listView.setFastScrollEnabled(settings.getBoolean("fastscroll", false));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // 스크롤의 상태 변화가 있을 때만 호출
            // SCROLL_STATE_IDLE ==> 스크롤이 멈춘 경우
            // SCROLL_STATE_TOUCH_SCROLL ==> 손이 닿은 채로 스크롤하는 경우
            // SCROLL_STATE_FLING ==> 손을 뗀 뒤 관성으로 스크롤하는 경우
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the start of a touch scroll or a fling hides the keyboard: clearing
                // SearchView focus dismisses it, or the InputMethodManager hides it for
                // searchInput when no SearchView exists.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
                        if (searchView != null) {
                            searchView.clearFocus();
                        } else if (searchInput != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // A new SearchView is built each time the options menu is created, and it replaces the
        // field's earlier value.
        searchView = new SearchView(this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            // 텍스트가 바뀔때마다 호출
            @Override
            public boolean onQueryTextChange(String search)
            {
                // Each keystroke refilters the full main list by text and ignores the current
                // type. The button shows the searchState label while text is present and allItem
                // when the query is empty or null. typePosition is reset to 0, so a pause after
                // searching saves "all".
                if (adapter != null) adapter.setItems(filterByText(search));
                if (typeButton != null){
                    int nID = R.string.searchState;
                    if(search != null){
                        if(search.length() == 0) nID = R.string.allItem;
                    }
                    else nID = R.string.allItem;

                    typeButton.setText(getString(nID));
                }
                typePosition = 0;

                return true;
            }

            // 검색 버튼이 눌러졌을 때 호출
            @Override
            public boolean onQueryTextSubmit(String search)
            {
                // Filtering has already happened in onQueryTextChange, so submitting only drops
                // focus to close the keyboard.
                searchView.clearFocus();
                return true;
            }
        });

        searchView.setIconified(true);
        searchView.setQueryHint(getString(R.string.search_hint1));
        try {
            // Looks up the platform's search_plate view by name; if it is absent, the resulting
            // exception is swallowed and the default background stays.
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlate = searchView.findViewById(id);
            searchPlate.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {}

        // 직접 생성한 SearchView를 액션바에 추가
        MenuItem itemSearch = menu.add(0, 5, 0, null)
                .setActionView(searchView);
        // SHOW_AS_ACTION_NEVER("never"), SHOW_AS_ACTION_IF_ROOM("ifRoom"), SHOW_AS_ACTION_ALWAYS("always");
        itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // 직접 생성한 Button을 액션바에 추가
        typeButton = new FancyButton(this);
        // The label comes from the current typePosition, so it matches the filter that is in
        // effect.
        typeButton.setText(typeSelector.getItem(typePosition).getTitle());
        typeButton.setOnClickListener(typeButtonClickListener);
        typeButton.setGravity(Gravity.CENTER);
        typeButton.setPadding(50,15,50,15);
        typeButton.setBorderWidth(4);
        typeButton.setRadius(30);
        typeButton.setBorderColor(getResources().getColor(R.color.fb_borderColor));
        typeButton.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
        typeButton.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
        MenuItem itemButton = menu.add(0, 0, 0, null)
                .setActionView(typeButton);
        itemButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        String string;
        // Menu item ids used here: 0 is the type button, 5 the search view, 6 the web screen, 1
        // settings, 2 fast scroll and 4 row colors; onMenuItemSelected dispatches on these
        // numbers.
        MenuItem itemTest = menu.add(2, 6, 0, null)
                .setIcon(R.drawable.webitem);
        itemTest.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        string = getString(R.string.setting);
        MenuItem item_setting = menu.add(1, 1, 0, string)
                .setIcon(R.drawable.settings);
        item_setting.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        string = getString(R.string.speedscroll);
        menu.add(1, 2, 0, string);

        string = getString(R.string.setbackgroudcolor);
        menu.add(1, 4, 0, string);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Ids 0 and 5 carry action views, so they have no case here; any unhandled id falls
        // through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 1:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case 2:
                final SharedPreferences settings = AppUtils.getAppPrefs(this);
                if(listView != null && settings != null) {
                    boolean bShow = settings.getBoolean("fastscroll", false);
                    // Inverts the stored flag and applies the same value to the list and to the
                    // preference, which keeps the two in step.
                    listView.setFastScrollEnabled(bShow == true ? false : true);
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putBoolean("fastscroll", bShow == true ? false : true);
                    ed.apply();
                }
                return true;

            case 4: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setbackgroudcolor);
                builder.setIcon(R.drawable.rowcolor);
                // Choices 0 to 3 edit one color slot (0 name text, 1 info text, 2 even-row
                // background, 3 odd-row background), and choice 4 resets all four.
                builder.setItems(R.array.bgcolor_ary, (dialog, which) -> {
                    dialog.dismiss();
                    final SharedPreferences settings1 = AppUtils.getAppPrefs(this);
                    // These are the same four defaults as ItemAdapter.rowColors and the fallbacks
                    // read in onResume.
                    int[] defaultColors = {-16777216, -14926820, -1, -521930761};

                    if (which == 4) {
                        SharedPreferences.Editor ed = settings1.edit();
                        ed.remove("rowcolor0");
                        ed.remove("rowcolor1");
                        ed.remove("rowcolor2");
                        ed.remove("rowcolor3");
                        ed.apply();

                        // Only the last call notifies, so the list redraws once after all four
                        // slots change.
                        adapter.setRowColor(0, defaultColors[0], false);
                        adapter.setRowColor(1, defaultColors[1], false);
                        adapter.setRowColor(2, defaultColors[2], false);
                        adapter.setRowColor(3, defaultColors[3], true);
                    } else {
                        // The picker opens on the saved color for this slot; for example, choice 2
                        // reads and writes "rowcolor2", which onResume reads back.
                        int color = settings1.getInt("rowcolor" + which, defaultColors[which]);
                        AppUtils.showColorPicker(this, color, selectedColor -> {
                            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
                            editor.putInt("rowcolor" + which, selectedColor);
                            editor.apply();
                            adapter.setRowColor(which, selectedColor, true);
                        });
                    }
                });
                builder.show();
                return true;
            }

            case 6: {
                // The "searchkey" extra tells to_web_activity what to open.
                Intent i = new Intent(this, to_web_activity.class);
                Bundle b = new Bundle();
                b.putString("searchkey", "read_root_book");
                i.putExtras(b);
                startActivity(i);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPause() {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);

        editor.putInt("m_nTypePos", typePosition);
        // Saved so that the next onCreate restores it through loadPreferences and onStart can
        // scroll back to it.
        editor.putInt("m_previousPos", listView.getFirstVisiblePosition());
        editor.apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The manager's context is pointed at this activity before the rest of resume runs.
        DictionaryManager.getInstance().setContext(this);
        super.onResume();

        SharedPreferences settings = AppUtils.getAppPrefs(this);
        fontSize = settings.getInt("font_size", AppUtils.fontSize);
        typeface = AppUtils.getAppTypeface(getApplicationContext());

        // Colors are set without notifying; the invalidateViews call below redraws the visible
        // rows with the new colors, font size and typeface.
        if (adapter != null) {
            adapter.setRowColor(0, settings.getInt("rowcolor0", -16777216), false);
            adapter.setRowColor(1, settings.getInt("rowcolor1", -14926820), false);
            adapter.setRowColor(2, settings.getInt("rowcolor2", -1), false);
            adapter.setRowColor(3, settings.getInt("rowcolor3", -521930761), false);
        }

        if (listView != null) {
            listView.invalidateViews();
        }

        // Clamps a saved position that is outside the popup's range back to "all".
        if (typePosition < 0 || typePosition >= typeSelector.getItemCount()) {
            typePosition = 0;
        }
        if (typeButton != null) {
            typeButton.setText(typeSelector.getItem(typePosition).getTitle());
        }

        AppUtils.applyTypefaceToViews(this, false, searchInput);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Initialized again on each start, not only in onCreate.
        DictionaryManager dicManager = DictionaryManager.getInstance();
        dicManager.initialize(this);

        try {
            // The adapter is built only once per instance; later starts keep it and its current
            // items. An out-of-range typePosition throws inside this try and finishes the
            // activity.
            if (adapter == null) {
                String type = typeKeys.get(typePosition);
                List<Map<String, String>> filterList = filterByType(type, true);
                // A null result, from an unknown key or a missing type map, leaves the list with
                // no adapter.
                if (filterList != null) {
                    adapter = new ItemAdapter(this, filterList);
                    listView.setAdapter(adapter);
                    AppUtils.ensureItemVisible(listView, previousPosition);
                }
            }
        } catch (Exception e) {
            // Any failure while building the list closes the screen.
            finish();
        }
    }

    @Override
    public void onStop() {
        // Marks are saved each time the screen stops.
        DictionaryManager.getInstance().saveMarks(false);
        super.onStop();
    }

    /**
     * Holds a reference to the list it is given rather than a copy. Color slots 0 and 1 are name
     * and info text colors; slots 2 and 3 alternate as row backgrounds.
     */
    public class ItemAdapter extends BaseAdapter {
        private int[] rowColors = {-16777216, -14926820, -1, -521930761};
        private LayoutInflater inflater;
        private List<Map<String, String>> items;
        /**
         * Reassigned on every getView call, so it is valid only for the row currently being bound.
         */
        private RowHolder holder;

        public ItemAdapter(Context context, List<Map<String, String>> list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        /**
         * Entry text is rendered as HTML; API N and above need the mode flag, and older versions
         * use the single-argument call.
         */
        private Spanned toSpanned(String text) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(text);
            }
        }

        /**
         * The HashMap cast lets the entry travel as a Serializable extra; it throws if the list
         * holds another Map type.
         */
        protected HashMap<String, String> getItemMap(int position) {
            return (HashMap<String, String>)getItem(position);
        }

        /**
         * Passing false lets a caller set several slots and notify only once.
         */
        public void setRowColor(int idx, int iColor, boolean bNotify) {
            rowColors[idx] = iColor;
            if (bNotify == true) notifyDataSetChanged();
        }

        /**
         * A null list is accepted and shows as empty, because getCount returns 0.
         */
        public void setItems(List<Map<String, String>> list){
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing.
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses its holder from the tag; only new rows are inflated and looked
            // up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row, parent, false);
                holder = new RowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.ItemName);
                holder.infoView = (TextView) convertView.findViewById(R.id.ItemInfo);
                holder.button = (Button) convertView.findViewById(R.id.ItemButton);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // With no items there is nothing to bind; getCount is 0 in that case anyway.
            if (items == null) return convertView;

            HashMap<String, String> item = (HashMap<String, String>)items.get(position);
            if (item != null) {
                String name = item.get("ItemName");
                String info = item.get("ItemInfo");

                holder.nameView.setTextColor(rowColors[0]);
                holder.nameView.setText(toSpanned(name));

                holder.infoView.setTextColor(rowColors[1]);
                holder.infoView.setText(toSpanned(info));

                // setTextSize(float) uses sp, so a fontSize of 14 gives a 16sp name and 14sp info.
                holder.nameView.setTextSize(fontSize+2);
                holder.infoView.setTextSize(fontSize);

                if(typeface != null){
                    holder.nameView.setTypeface(typeface);
                    holder.infoView.setTypeface(typeface);
                }

                // A fresh listener is bound each time, so a recycled row opens its current entry;
                // the button and the text area act alike.
                holder.button.setOnClickListener(new ItemClickListener(position));
                convertView.findViewById(R.id.ItemTexts).setOnClickListener(new ItemClickListener(position));
            }

            // 행 배경색은 짝수/홀수 행에 따라 번갈아 적용
            convertView.setBackgroundColor(rowColors[position % 2 + 2]);
            // The background line above uses slot 2 for even positions and slot 3 for odd ones,
            // e.g. position 5 gives 5 % 2 + 2 = 3.
            return convertView;
        }

        private class RowHolder {
            TextView nameView;
            TextView infoView;
            Button button;
        }

        /**
         * The position is resolved against the adapter's items at click time; an out-of-range
         * position gives null, and the click is ignored.
         */
        class ItemClickListener implements View.OnClickListener {
            private int position;

            ItemClickListener(int pos) {
                position = pos;
            }

            @Override
            public void onClick(View v) {
                HashMap<String, String> item = getItemMap(position);

                if(item != null) {
                    Intent nextScreen = new Intent(root_list_activity.this, explain_activity.class);
                    // The entry map is passed whole as a Serializable extra.
                    nextScreen.putExtra("HashObject", item);
                    startActivity(nextScreen);
                }
            }
        }
    }

    @Override
    public void openOptionsMenu() {
        // Changes the live resource Configuration object directly.
        Configuration config = getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;

        // Above LARGE, the size class is reported as LARGE only for the duration of the super
        // call, so the menu opens as it would on a large screen.
        if (((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)) {

            // 임시로 screenLayout을 LARGE 상태로 보이게 한다.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout; // openOptionsMenu를 했다면 반드시 원복해준다.
        } else {
            super.openOptionsMenu();
        }
    }
}
