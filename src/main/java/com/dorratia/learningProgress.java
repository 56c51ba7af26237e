/*
 * Builds and shows a grid of the user's progress through the current study list, which is split
 * into fixed-size groups, each tied to a date range. onResume calls buildAdapter, which reads plan
 * settings from shared preferences, loads and sorts the list through StudySession, and sums each
 * word's capped "So" score from DictionaryManager. It writes five cells per group into one flat
 * string array, which PlanRowAdapter renders five columns wide, styling the header row, the icon
 * column and the group marked by currentGroup. Clicking a data cell or an icon opens
 * explain_activity for that group, and the options menu can clear the listed words' scores and
 * rebuild the grid.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivel.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Shows the learning progress for the current word list.
 *
 * Displays a table of start/end/object/ratio/icon rows and a summary line. Clicking a row
 * opens the words of that group in detail.
 */

public class learningProgress extends Activity {


    /**
     * Set in onResume and reused by the clear-score dialog to attach the rebuilt adapter.
     */
    private GridView gridView = null;
    private PlanRowAdapter adapter = null;
    /**
     * Text size for every grid cell, reloaded from the "font_size" preference in onCreate and
     * onResume.
     */
    private float fontSize = 3;
    /**
     * The sorted list from the last buildAdapter call; the clear-score dialog walks it, so
     * clearing does nothing until a build has loaded a list.
     */
    private List<String> items = null;
    //--------------------------------------------------------------------------------------
    // Get learning progress data.
    @SuppressLint({"NewApi", "SimpleDateFormat"})
    private PlanRowAdapter buildAdapter() {
        final SharedPreferences prefs = AppUtils.getAppPrefs(this);
        if (prefs == null)
            return null;

        int select = prefs.getInt("m_nLearningObjectSelect", 0);
        String Title = null;
        if (select == -1) {
            Title = prefs.getString("m_sUserClassifyObjective", null);
            if (Title == null)
                return null;
        }
        items = StudySession.getInstance().loadLearnList(this);
        if(items == null)
            return null;

        int sort = prefs.getInt("m_nLearningSorting", 0);
        int order = prefs.getInt("m_nLearningAscendDescend", 0);
        // A stored order of 0 is passed as true, and any other value as false.
        StudySession.getInstance().sortCandidates(items, order == 0, sort);

        int count = items.size();
        int perDay = prefs.getInt("m_nLearningQuality", 25);
        // Rounds the group count up so a partial last group still gets a row. With 101 words and
        // 25 per group, this gives 5 groups.
        int nDay = (count + perDay - 1) / perDay;
        // Five cells per group plus a five-cell header row: 5 groups need 30 entries.
        String[] entries = new String[5*(nDay + 1)];

        int format = prefs.getInt("m_nLearningCType", 0);
        ArrayList<Integer> numbers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            numbers.add(i);
        }
        // The Random is seeded with the list size, so the same size always gives the same shuffled
        // mapping and the shuffled-order percentages stay stable between rebuilds.
        Collections.shuffle(numbers, new Random(count));

        entries[0] = getString(R.string.plan_start);
        entries[1] = getString(R.string.plan_end);
        entries[2] = getString(R.string.plan_object);
        entries[3] = getString(R.string.plan_ratio);
        entries[4] = getString(R.string.plan_icon);

        // Group cells start right after the five header cells.
        int idx = 5;
        String unitstr = getString(R.string.learnunit_byday1);
        int unit = 1;
        // Cycle 0 means one day per group, 1 means 7 days, and 2 means 30 days.
        int cycle = prefs.getInt("m_nLearningUnit", 0);
        if (cycle == 1) {
            unitstr = getString(R.string.learnunit_byweek);
            unit = 7;
        }
        else if (cycle == 2) {
            unitstr = getString(R.string.learnunit_bymonth);
            unit = 30;
        }
        long timePoint = prefs.getLong("m_beginningDate", 0);
        // Milliseconds from a period's first day to its last day, one day less than the period:
        // for a week it is 6 days, so a group starting 03/01 ends 03/07.
        long next24 = (unit - 1) * 24 * 60 * 60 * 1000L;
        int atleast = prefs.getInt("m_nLearningAtleast", 10);

        // A preset objective takes its title from the string array; -1 keeps the custom title read
        // above.
        if (select >= 0) {
            String[] title = getResources().getStringArray(R.array.learningobject_array);
            Title = title[select];
        }
        // Show filter condition string.
        if (prefs.getBoolean("cb_learn_filter", false)) {
            Title += "{" + prefs.getString("ed_learn_filter", null) + "}";
        }

        // Summarises the groups: the first group sets 1 (fully scored), -2 (under 10%) or -1
        // (anything else). A later group that is incomplete but at least 10% forces -1, and other
        // later groups leave the value unchanged.
        int state = 0;
        String strTmp = Title + getString(R.string.plan_sum1) + unitstr + getString(R.string.plan_sum2) + String.valueOf(perDay) + getString(R.string.plan_sum3) + String.valueOf(atleast) + getString(R.string.plan_sum4) + String.valueOf(count) + getString(R.string.unit_words) + getString(R.string.plan_sum5);
        TextView TextInfo2 = findViewById(R.id.SummaryScore2);
        TextInfo2.setText(strTmp);

        // Row 1 is the first group; the loop moves this forward as periods end.
        currentGroup = 1;
        for(int nd = 0; nd < nDay; ++nd) {
            Date date = new Date(timePoint);
            entries[idx++] = new SimpleDateFormat("MM/dd").format(date);
            // The end date is the period's last day, not the day after it.
            timePoint += next24;
            date.setTime(timePoint);
            entries[idx++] = new SimpleDateFormat("MM/dd").format(date);

            // The last group gets the remainder: with 101 words and 25 per group, group nd=4 holds
            // 101-100=1 word.
            int icount = perDay;
            if ((nd+1)*perDay < count)
                icount = perDay;
            else
                icount = count-nd*perDay;
            entries[idx++] = String.valueOf(icount);

            // Calculate total score.
            int nups = (nd+1)*perDay;
            if(nups > count) nups = count;
            int nTot = 0;
            if(nd*perDay < count) {
                for (int n = nd * perDay; n < nups; n++) {
                    String key;
                    // Format 0 reads words in sorted order; any other format reads them through
                    // the shuffled index mapping.
                    if(format == 0)
                        key = items.get(n);
                    else
                        key = items.get(numbers.get(n));        // shuffled order
                    Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
                    // Words without a stored score add nothing to the total.
                    if(entry == null || !entry.containsKey("So")) continue;
                    int score = Integer.valueOf(entry.get("So"));
                    // Each word counts for at most atleast points, so one strong word cannot make
                    // up for others; a full group scores icount*atleast.
                    if(score > atleast)
                        score = atleast;
                    nTot += score;
                }

                // Integer percentage: 25 words, atleast 10 and nTot 180 give 180*100/250 = 72,
                // shown as "72%".
                int percent = nTot * 100 / (icount*atleast);
                entries[idx++] = String.valueOf(percent) + "%";

                if (nTot >= icount*atleast) {
                    if(state == 0)
                        state = 1;
                }
                else {
                    if (percent < 10) {
                        if(state == 0)
                            state = -2;
                    }
                    else
                        state = -1;
                }
            }
            else {
                entries[idx++] = "";
                state = -1;
            }

            long lCurrent = System.currentTimeMillis();
            // The period has already started.
            if (lCurrent > timePoint - next24) {
                // Maps the ratio to an icon code: 0.72 gives "7", and 0.995 gives "9".
                double ratio = (float) nTot / (icount*atleast);
                if (ratio > 0.99)
                    entries[idx++] = "9";
                else if(ratio >= 0.895)
                    entries[idx++] = "8";
                else if(ratio >= 0.695)
                    entries[idx++] = "7";
                else if(ratio >= 0.495)
                    entries[idx++] = "6";
                else {
                    // Below 0.495 the code is shown only once the period's last day has fully
                    // passed; before that the cell stays blank.
                    if (lCurrent > timePoint + 24*60*60*1000) {
                        if (ratio >= 0.3)
                            entries[idx++] = "5";
                        else
                            entries[idx++] = "3";
                    }
                    else
                        entries[idx++] = "";
                }
            }
            else
                entries[idx++] = "";

            // Moves to the first day of the next period, one day after this period's last day.
            timePoint += 24*60*60*1000;
            // Once this period has ended, idx/5 is the row of the next group, so it becomes the
            // highlighted one: after group nd=0 ends, idx is 10 and currentGroup becomes 2. If no
            // period has ended, the first group stays highlighted.
            if (lCurrent > timePoint)
                currentGroup = (idx/5);
        }

        // Only lists over 200 words affect missions. A state of 1 records a finished-learning
        // mission once, guarded by the Title+"lotto" flag, and a state of -2 removes the flag so
        // it can be earned again.
        if(count > 200) {
            if(state == 1) {
                // putStringSet and getStringSet exist only from API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !prefs.getBoolean(Title + "lotto", false)) {
                    // Copies the stored set, because the set returned by getStringSet must not be
                    // modified in place.
                    Set<String> nameset = new HashSet<>(prefs.getStringSet("mission_finish_learn", new HashSet<String>()));
                    nameset.add(getString(R.string.mission_flearn1) + Title + getString(R.string.mission_flearn2));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(Title + "lotto", true);
                    editor.putStringSet("mission_finish_learn", nameset);
                    editor.apply();
                }
            }
            else if(state == -2) {
                if (prefs.getBoolean(Title + "lotto", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(Title + "lotto");
                    editor.apply();
                }
            }
        }
        // The layout id only satisfies the ArrayAdapter constructor; getView inflates
        // learn_plan_row itself.
        return new PlanRowAdapter(this, android.R.layout.simple_list_item_1, entries);
    }
    //--------------------------------------------------------------------------------------
    // Initial processing of plan settings.
    private int currentGroup = 1;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, and the icon drawable can only be
        // set after it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.learning_record);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);

        // The dictionary must be ready before buildAdapter reads word entries in onResume.
        DictionaryManager.getInstance().initialize(this);
        // Apply font size.
        final SharedPreferences prefs = AppUtils.getAppPrefs(this);
        if (prefs != null) {
            fontSize = prefs.getInt("font_size", AppUtils.fontSize);
        }

        // getActionBar exists only from API 11, so older devices use the in-layout top frame and
        // its buttons instead.
        ActionBar actionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getActionBar() : null;
        if (actionBar != null) { // API level 11
            actionBar.setTitle(R.string.learningProgress);
            actionBar.setSubtitle(R.string.bookplan_page);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar takes over the title and navigation, so the in-layout top frame is
            // hidden.
            View topFrame =  findViewById(R.id.TopFrame);
            topFrame.setVisibility(View.GONE);
        }
        else {
            ImageView ivBack2Main = findViewById(R.id.ivBack2Main);
            // On devices without an action bar, these in-layout buttons stand in for its
            // navigation.
            ivBack2Main.setOnClickListener(view -> finish());

            ImageView ivMenu = findViewById(R.id.ivMenu);
            if(ivMenu != null) {
                if(AppUtils.isBackgroundRandom) {
                    ivMenu.setVisibility(View.VISIBLE);
                    ivMenu.setOnClickListener(view -> openOptionsMenu());
                }
                else
                    ivMenu.setVisibility(View.GONE);
            }

            Button button = findViewById(R.id.btnSettingPlan);
            button.setOnClickListener(v -> startActivity(new Intent(this, learningPlan.class)));

            // Clearing scores is offered only through the options menu, so this button stays
            // hidden.
            button = findViewById(R.id.btnClearRecord);
            button.setVisibility(View.GONE);

            TextView TextInfo1;
            TextInfo1 = findViewById(R.id.ItemTitle);
            TextInfo1.setText(R.string.learningProgress);
        }

        TextView TextInfo1 = findViewById(R.id.SummaryScore1);
        TextInfo1.setText(R.string.readme);
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item0, item1, item3;

        // Item ids 0, 3 and 1 are the cases handled in onMenuItemSelected; all share order 0, so
        // they appear in the order added.
        item0 = menu.add(0, 0, 0, getString(R.string.learningPlan)).setIcon(R.drawable.test);
        item3 = menu.add(0, 3, 0, getString(R.string.clear_wordscore)).setIcon(R.drawable.about);
        item1 = menu.add(0, 1, 0, getString(R.string.setting)).setIcon(R.drawable.preference);

        // setShowAsAction is available only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            item0.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    //--------------------------------------------------------------------------------------
    // Detected key events, use this to detect the return (back) key.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            // Back finishes this page directly instead of using the default handling.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
        }
        return super.onKeyDown(keyCode, event);
    }
    //--------------------------------------------------------------------------------------
    // Menu handler.
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(this, learningPlan.class));
                break;
            case 3:
                // Clearing asks for confirmation first, because it removes stored scores for every
                // word in the current list.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Clear...");
                builder.setMessage(R.string.confirm_clear_score);
                builder.setIcon(R.drawable.about);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the "So" score from each listed word, saves the score
                                // record, then rebuilds the grid so every group shows its cleared
                                // totals.
                                if(items != null) {
                                    for (String key : items) {
                                        Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
                                        if (entry == null || !entry.containsKey("So")) continue;
                                        if (entry.containsKey("So")) {
                                            entry.remove("So");
                                        }
                                    }
                                    DictionaryManager.getInstance().saveScoreRecord();

                                    adapter = buildAdapter();
                                    if (gridView != null && adapter != null) {
                                        gridView.setAdapter(adapter);
                                    }
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
                break;
            case 1:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            // The action bar's up arrow closes this page.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }
    //--------------------------------------------------------------------------------------
    // Refresh interface in onResume() whenever focus returns to the current page.
    @Override
    public void onResume() {
        // Rebuilds the grid each time the page returns to the foreground, so changes made in
        // learningPlan or SettingActivity appear. Any exception is printed and the old grid stays.
        super.onResume();
        // Points the dictionary at this activity before buildAdapter uses it.
        DictionaryManager.getInstance().setContext(this);
        try {
            SharedPreferences prefs = AppUtils.getAppPrefs(this);
            fontSize = prefs.getInt("font_size", AppUtils.fontSize);
            gridView = findViewById(R.id.gridView);
            adapter = buildAdapter();
            if (gridView != null && adapter != null) {
                // Five columns match the five cells written per group.
                gridView.setNumColumns(5);
                gridView.setAdapter(adapter);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Initializes the dictionary again on each start, since onCreate is not rerun when the
        // activity only restarts.
        DictionaryManager.getInstance().initialize(this);
    }
    //------------------------------------------------------------------------------------------
    // Adapter for the grid of plan rows.
    private class PlanRowAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater inflater;
        private String[] entries;

        PlanRowAdapter(Context context, int textViewResourceId, String[] objects)
        {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
            entries = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A recycled view keeps the previous position's styling and listeners, so each branch
            // below sets its own visibility, background and text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.learn_plan_row, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.drowimage);
                holder.text = (TextView) convertView.findViewById(R.id.drowtext);
                holder.text.setTextSize(fontSize);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position < 5)
            {
                holder.icon.setVisibility(View.GONE);
                holder.text.setTextSize(fontSize);
                holder.text.setBackgroundColor(Color.rgb(255, 219, 157));
                holder.text.setTextColor(Color.BLUE);
                holder.text.setGravity(Gravity.CENTER);
                holder.text.setClickable(false);
                holder.text.setSingleLine();
                holder.text.setText(entries[position]);
            }
            else if (position >= 5 && ((position % 5) == 4))
            {
                int nSmile = -1;
                switch (entries[position]) {
                    case "9":
                        nSmile = 0;
                        break;
                    case "8":
                        nSmile = 1;
                        break;
                    case "7":
                        nSmile = 2;
                        break;
                    case "6":
                        nSmile = 3;
                        break;
                    case "5":
                        nSmile = 4;
                        break;
                    case "3":
                        nSmile = 5;
                        break;
                }

                int image = 0;
                switch (nSmile) {
                    case 0:
                        image = R.drawable.sm9;
                        break;
                    case 1:
                        image = R.drawable.sm8;
                        break;
                    case 2:
                        image = R.drawable.sm7;
                        break;
                    case 3:
                        image = R.drawable.sm6;
                        break;
                    case 4:
                        image = R.drawable.sm5;
                        break;
                    case 5:
                        image = R.drawable.sm3;
                        break;
                }

                // Blanks the text so a recycled cell shows no leftover text beside the icon.
                holder.text.setText(" ");
                // position/5 is the grid row, so every cell of the current group's row is tinted.
                if(currentGroup == position/5)
                    holder.text.setBackgroundColor(Color.rgb(204, 255, 204));
                else
                    holder.text.setBackgroundColor(Color.WHITE);
                if (image == 0) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setImageResource(image);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setClickable(true);
                    // Tapping the icon opens the same group detail as tapping a text cell.
                    holder.icon.setOnClickListener(new RowClickListener(position));
                }
            }
            else
            {
                holder.icon.setVisibility(View.GONE);
                if(currentGroup == position/5)
                    holder.text.setBackgroundColor(Color.rgb(204, 255, 204));
                else
                    holder.text.setBackgroundColor(Color.WHITE);
                holder.text.setTextColor(Color.BLACK);
                // The count and percentage columns are right-aligned; the date columns are
                // left-aligned.
                if ((position % 5) == 2 || (position % 5) == 3)
                    holder.text.setGravity(Gravity.END);
                else
                    holder.text.setGravity(Gravity.START);
                holder.text.setClickable(true);
                holder.text.setOnClickListener(new RowClickListener(position));
                holder.text.setSingleLine();
                holder.text.setText(entries[position]);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView text;
        }

        /**
         * Opens explain_activity for the clicked group, passing its grid row as "ItemInfo":
         * position 12 sends "2", the second group.
         */
        class RowClickListener implements View.OnClickListener {
            private int position;
            RowClickListener(int pos) {
                position = pos;
            }
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(learningProgress.this, explain_activity.class);
                HashMap<String, String> objectMap = new HashMap<>();
                objectMap.put("ItemName", "userdefined");
                objectMap.put("ItemInfo", String.valueOf(position/5));
                objectMap.put("ShowTitle", getString(R.string.learningword_tail));
                    intent.putExtra("HashObject", objectMap);
                learningProgress.this.startActivity(intent);
            }
        }
    }
//------------------------------------------------------------------------------------------
    @Override
    public void openOptionsMenu() {
        // On screens larger than the large size class, the configuration briefly reports large
        // while the menu opens and is then restored; other screens open the menu unchanged.
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
