/*
 * Shows the stored test history from DictionaryManager as a six-column grid, newest test first,
 * under a summary line of counts and score. buildRecordTable flattens the history into one string
 * array with a header row. RecordAdapter maps each grid position back to its history entry by
 * dividing by six. Tapping a row shows the test details, with options to delete it or, when a
 * per-test file exists in the history directory, open it in explain_activity; the clear action
 * prunes the history. Any deletion or pruning sets dataChanged, and onStop then saves the score
 * record.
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
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivel.AppUtils;
import com.valrivel.WordEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class learningRecord extends Activity {
    private RecordAdapter adapter = null;
    /**
     * Text size for every cell, loaded from preferences in onCreate and onResume and applied each
     * time getView builds a cell.
     */
    private float fontSize = 3;
    /**
     * Set after the history is edited on this screen; it gates the save in onStop.
     */
    private boolean dataChanged = false;

    /**
     * Backed by the flat array from buildRecordTable: cell i sits in row i / 6 and column i % 6,
     * with row 0 as the header.
     */
    private class RecordAdapter extends BaseAdapter {
        private Context context;
        private String[] items;

        RecordAdapter(Context _context, String[] _items) {
            context = _context;
            items = _items;
        }

        /**
         * Replaces the whole array and asks the grid to redraw; called after each delete or prune.
         */
        void setItems2(String[] _items) {
            try {
                items = _items;
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int arg0) {
            return items[arg0];
        }

        @Override
        public long getItemId(int arg0) {
            // With 3 records the count is 24, so position 6 gives 18 / 6 = 3 and position 23 gives
            // 1 / 6 = 0.
            return (getCount() - arg0) / 6;    // row id
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) convertView;
            if (tv == null) {
                tv = new TextView(context);
            }
            // Views are recycled, so both branches reset colours and the click listener; the
            // header clears any listener a reused data cell may still hold.
            if (position < 6) {    // header
                tv.setBackgroundColor(Color.rgb(0x82, 0x1, 0x1));
                tv.setTextColor(Color.GREEN);
                tv.setOnClickListener(null);
            } else {
                final ArrayList<WordEntry> recordWordList = DictionaryManager.getInstance().getHistory();
                // The position is stored on the view so the shared click listener can find its
                // row.
                tv.setTag(position);
                if ((position % 6) == 4) {
                    // Row 1 maps to the last list entry because buildRecordTable writes newest
                    // first; with 3 records position 22 gives 22 / 6 = 3 and index 3 - 3 = 0, the
                    // oldest.
                    WordEntry wordEntry = recordWordList.get(recordWordList.size() - position / 6);
                    File testRecord = new File(AppUtils.getHistoryDir(getApplicationContext(), true), String.valueOf(wordEntry.getPosition()));
                    // Magenta marks the fifth column of tests whose history file exists, the same
                    // cells that open that file directly when tapped.
                    tv.setTextColor(testRecord.exists() ? Color.MAGENTA : Color.BLACK);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                tv.setBackgroundColor(Color.WHITE);
                tv.setOnClickListener(itemClickListener);
            }
            tv.setTextSize(fontSize);
            tv.setGravity(Gravity.START);
            tv.setSingleLine();
            tv.setText((CharSequence) getItem(position));
            return tv;
        }

    }

    /**
     * Loads the test's saved file, named by the same value shown as its date, into
     * DictionaryManager before explain_activity starts. The 3482 request code makes
     * onActivityResult recreate this screen on return.
     */
    private void openRecordExplain(WordEntry wordEntry) {
        DictionaryManager.getInstance().loadNamedFile(String.valueOf(wordEntry.getPosition()));
        Intent ni = new Intent(learningRecord.this, explain_activity.class);
        HashMap<String, String> h = new HashMap<>();
        h.put("ItemName", "user_classify");
        h.put("ItemInfo", wordEntry.getLabel());
        h.put("LoadWord", "1");
        h.put("NoJumpPage", "1");
        ni.putExtra("HashObject", h);
        ni.putExtra("ForceItemDelete", true);
        startActivityForResult(ni, 3482);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            final ArrayList<WordEntry> recordWordList = DictionaryManager.getInstance().getHistory();
            // Same row-to-index mapping as getView.
            final WordEntry wordEntry = recordWordList.get(recordWordList.size() - position / 6);
            boolean testRecord = false;
            // A failure finding the history directory is treated as no saved file.
            try {
                testRecord = (new File(AppUtils.getHistoryDir(getApplicationContext(), true), String.valueOf(wordEntry.getPosition()))).exists();
            } catch (Exception e) {
            }
            // A tap on the fifth column of a test with a saved file opens it at once, skipping the
            // dialog.
            if (testRecord && (position % 6) == 4) {
                openRecordExplain(wordEntry);
                return;
            }
            // getPosition is read as the test time in milliseconds and getStartIndex as the time
            // spent; a spent value of 125000 gives 125000 / 60000 = 2 and 125 % 60 = 5, printed as
            // 02:05.
            Date dateTest = new Date(wordEntry.getPosition());
            Date dateSpend = new Date(wordEntry.getStartIndex());
            String msg = getString(R.string.test_date) + " : " + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(dateTest) + "\n"
                    + getString(R.string.test_time)+ " : " + new SimpleDateFormat("HH:mm", Locale.US).format(dateTest.getTime()) + "\n"
                    + getString(R.string.test_period) + " : " + String.format(Locale.US, "%02d:%02d", dateSpend.getTime() / 60000, dateSpend.getTime() / 1000 % 60) + "\n"
                    + getString(R.string.test_type) + " : " + wordEntry.getPhonetic() + "\n"
                    + getString(R.string.test_quiz) + " : " + wordEntry.getText() + "\n"
                    + getString(R.string.test_items) + " : " + wordEntry.getEndIndex() + "\n"
                    + getString(R.string.test_right) + " : " + wordEntry.getLeftCount() + "\n"
                    + getString(R.string.test_wrong) + " : " + wordEntry.getRightCount() + "\n"
                    + getString(R.string.test_score) + " : " + wordEntry.getLimit();

            // Not cancelable, so the dialog closes only through one of its buttons.
            AlertDialog.Builder dig = new AlertDialog.Builder(learningRecord.this).setMessage(msg).setCancelable(false)
                    .setNeutralButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(R.string.delete_name, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                ArrayList<WordEntry> recordWordList = DictionaryManager.getInstance().getHistory();
                                // The saved file is removed first, then the entry from the list
                                // DictionaryManager holds, and the table is rebuilt from that
                                // list; an exception stops the remaining steps silently.
                                File testRecord = new File(AppUtils.getHistoryDir(getApplicationContext(), true), String.valueOf(wordEntry.getPosition()));
                                if (testRecord.exists())
                                    testRecord.delete();
                                recordWordList.remove(wordEntry);
                                adapter.setItems2(buildRecordTable());
                                dataChanged = true;
                            } catch (Exception e) {
                            }
                        }
                    });
            // The open button is offered only when the file exists, matching the direct-open case
            // above.
            if (testRecord) {
                dig.setNegativeButton(R.string.on, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openRecordExplain(wordEntry);
                    }
                });
            }
            dig.show();
        }
    };
    /**
     * Ignores the view it receives, so onMenuItemSelected can call it with whatever findViewById
     * returns.
     */
    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder Dig = new AlertDialog.Builder(learningRecord.this).setIcon(2131165356);
            Dig.setTitle(R.string.clear_record_title).setItems(R.array.clear_record_array, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Choices 0, 1 and 2 pass 7, 30 and 0 to pruneHistory. Any other index leaves
                    // −1 and changes nothing.
                    int day_limit = -1;
                    switch (which) {
                        case 0:
                            day_limit = 7;
                            break;
                        case 1:
                            day_limit = 30;
                            break;
                        case 2:
                            day_limit = 0;
                            break;
                    }
                    if (day_limit != -1) {
                        DictionaryManager.getInstance().pruneHistory(day_limit);
                        adapter.setItems2(buildRecordTable());
                        dataChanged = true;
                    }
                }
            }).show();
        }
    };

    /**
     * Sizes the array as (records + 1) * 6 so the header row fits; with no records it holds just
     * the six header labels. Records are written from the end of the list backwards, so the newest
     * comes first, which getView and the click listener undo with size - position / 6.
     */
    private String[] buildRecordTable() {
        final ArrayList<WordEntry> recordWordList = DictionaryManager.getInstance().getHistory();
        int itemIndex = 0;
        String[] dataTable = new String[(recordWordList.size() + 1) * 6];
        dataTable[itemIndex++] = this.getString(R.string.test_date);    // header
        dataTable[itemIndex++] = this.getString(R.string.test_time);
        dataTable[itemIndex++] = this.getString(R.string.test_type);
        dataTable[itemIndex++] = this.getString(R.string.test_items);
        dataTable[itemIndex++] = this.getString(R.string.test_wrong);
        dataTable[itemIndex++] = this.getString(R.string.test_score);
        for (int i = recordWordList.size() - 1; i >= 0; i--) {
            WordEntry wordEntry = recordWordList.get(i);
            Date dateTest = new Date(wordEntry.getPosition());
            dataTable[itemIndex++] = new SimpleDateFormat("MM/dd", Locale.US).format(dateTest);
            dataTable[itemIndex++] = new SimpleDateFormat("HH:mm", Locale.US).format(dateTest.getTime());
            String title = wordEntry.getShortLabel();
            // A null or empty short label falls back to the generic test string.
            dataTable[itemIndex++] = (title != null && title.length() != 0) ? title : this.getString(R.string.test);
            dataTable[itemIndex++] = String.valueOf(wordEntry.getEndIndex());
            dataTable[itemIndex++] = String.valueOf(wordEntry.getRightCount());
            dataTable[itemIndex++] = String.valueOf(wordEntry.getLimit());
        }
        return dataTable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from explain_activity recreates the activity so the table and summary are
        // rebuilt from DictionaryManager. Below Honeycomb, where recreate is unavailable, the
        // result goes to the default handler instead.
        if (requestCode == 3482 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left window icon must be requested before setContentView, and its drawable can only
        // be set after it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.learning_record);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)    // support custom icon
            this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        // Must run before the summary and the table below read DictionaryManager.
        DictionaryManager.getInstance().initialize(this);
        final SharedPreferences globalPrefs = AppUtils.getAppPrefs(this);
        if (globalPrefs != null) {
            fontSize = globalPrefs.getInt("font_size", AppUtils.fontSize);
        }
        ActionBar actionBar = null;
        // With a real action bar the layout's own top bar is hidden. Without one, the block below
        // wires that bar's back, menu and clear buttons instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.learningRecord);
                actionBar.setSubtitle(R.string.bookplan_page);
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.findViewById(R.id.TopFrame).setVisibility(View.GONE);
            }
        }
        if (actionBar == null) {// Custom Action-Menu
            ImageView directionClick = (ImageView) findViewById(R.id.ivBack2Main);
            directionClick.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
            ImageView MenuClick = (ImageView) findViewById(R.id.ivMenu);
            if (MenuClick != null) {
                if (AppUtils.isBackgroundRandom) {
                    MenuClick.setVisibility(View.VISIBLE);
                    MenuClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            learningRecord.this.openOptionsMenu();
                        }
                    });
                } else {
                    MenuClick.setVisibility(View.GONE);
                }
            }
            Button exportBoxPlan = (Button) findViewById(R.id.btnSettingPlan);
            exportBoxPlan.setVisibility(View.GONE);
            // The clear button only exists in the custom bar; with an action bar the clear action
            // comes from menu item 2.
            Button clearRecord = (Button) findViewById(R.id.btnClearRecord);    // Clear Test Record
            clearRecord.setOnClickListener(clearClickListener);
        }
        View view = this.findViewById(R.id.learncontainer);
        GradientDrawable localGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFDB9D, 0xFF38C3FE });
        localGradientDrawable.setCornerRadius(0.0f);
        // setBackground exists from Jelly Bean on; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(localGradientDrawable);
        else
            view.setBackgroundDrawable(localGradientDrawable);
        // Built once here, so deletions and pruning on this screen do not refresh it until the
        // activity is recreated.
        final String info = getString(R.string.match_head) + String.valueOf(DictionaryManager.getInstance().loadedCount)
                + getString(R.string.test_title3) + String.valueOf(DictionaryManager.getInstance().loadedCount - DictionaryManager.getInstance().recordedCount)
                + getString(R.string.test_title4) + String.valueOf(DictionaryManager.getInstance().recordedCount)
                + getString(R.string.test_title5) + String.valueOf(DictionaryManager.getInstance().recordedCount)
                + getString(R.string.test_title6) + String.valueOf(DictionaryManager.getInstance().getScoreValue());
        ((TextView) (this.findViewById(R.id.SummaryScore2))).setText(info);
        GridView gridView = (GridView) this.findViewById(R.id.gridView);
        gridView.setFastScrollEnabled(true);
        // The adapter starts with the first table; later edits replace its array through
        // setItems2.
        adapter = new RecordAdapter(this, buildRecordTable());
        // Six columns match the six cells per row written by buildRecordTable.
        gridView.setNumColumns(6);
        gridView.setAdapter(adapter);
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Ids 2 and 0 are dispatched in onMenuItemSelected; the clear item sits in the action bar
        // when there is room.
        MenuItem clearRecord = menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.clear_record_title)).setIcon(2131165356);
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.setting)).setIcon(R.drawable.preference);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clearRecord.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(learningRecord.this, SettingActivity.class));
                return true;
            case android.R.id.home:    // Custom Action-Menu
                finish();
                return true;
            case 2:
                // The looked-up view only fills the listener's parameter, which it never reads.
                clearClickListener.onClick(this.findViewById(item.getItemId()));
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Picks up a font size changed in SettingActivity; it applies to cells drawn after
            // this, since getView reads the field each time.
            fontSize = AppUtils.getAppPrefs(this).getInt("font_size", AppUtils.fontSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Saving only after an edit here avoids rewriting the score record on every exit.
        if (dataChanged) {
            DictionaryManager.getInstance().saveScoreRecord();
        }
        super.onStop();
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // temporarily report a large screen layout while the options menu opens
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // The branch is taken only for sizes above large; the real value is kept so it can be
            // put back once super has opened the menu.
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
