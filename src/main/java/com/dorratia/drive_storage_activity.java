/*
 * Shows the items of one group as a list so the user can tick which ones to import, then downloads
 * each ticked item as a text file into the user classify directory. Each row's map carries a "Pk"
 * flag: 0 for unticked, 1 for ticked and 2 for a name that already matches an existing book, which
 * is shown in magenta and cannot be ticked. The OK button starts one DownloadTask per ticked item,
 * after first appending the item's name and info to the shared ClassifyManager lists. A static
 * counter tracks running tasks, and the last task to finish closes the progress dialog and ends
 * the activity with its result.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

public class drive_storage_activity extends Activity
{

    // ************************************************************************************
    // 内部类定义
    // ************************************************************************************
    // 自定义适配器
    public class DriveItemAdapter extends BaseAdapter
    {

        /**
         * Caches the row's views in the row's tag so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder
        {
            TableLayout texts;
            TextView nameView;
            TextView infoView;
            CheckBox checkBox;
        }

        // 自定义ItemClickListener
        class ItemClickListener implements View.OnClickListener
        {
            private int position;

            ItemClickListener(int pos)
            {
                position = pos;
            }

            @Override
            public void onClick(View v)
            {
                HashMap<String, String> item = getItemMap(position);
                if (item != null)
                {
                    // Any first character other than '0' counts as selected here, but rows flagged
                    // '2' never get this listener, so in practice only '0' and '1' reach this
                    // test.
                    boolean isSelected = (item.containsKey("Pk") && item.get("Pk").charAt(0) != '0');
                    if (isSelected)
                    {
                        item.put("Pk", "0");
                    }
                    else
                    {
                        item.put("Pk", "1");
                        if (okButton != null)
                        {
                            // Selecting enables the OK button; deselecting leaves the button as it
                            // is. The button is null until the options menu is created, hence the
                            // check.
                            okButton.setEnabled(true);
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }

        private LayoutInflater inflater;
        private List<Map<String, String>> items;
        /**
         * Alternating row backgrounds, picked by position modulo the array length.
         */
        private int[] rowColors = {0xFFFFFFFF, 0xE0E3F7F7};
        /**
         * Reassigned on each getView call, so it only holds the holder of the row most recently
         * bound.
         */
        private ViewHolder currentHolder;

        public DriveItemAdapter(Context context, List<Map<String, String>> itemList)
        {
            this.inflater = LayoutInflater.from(context);
            this.items = itemList;
        }

        /**
         * Casts the stored Map to HashMap; returns null for an out-of-range position because
         * getItem does.
         */
        protected HashMap<String, String> getItemMap(int position)
        {
            return (HashMap<String, String>) getItem(position);
        }

        @Override
        public int getCount()
        {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Bounds check makes getItem return null instead of throwing for a bad position or a
            // missing list.
            if ((items != null) && (position >= 0 && position < items.size()))
            {
                return items.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            HashMap<String, String> item;
            if (convertView == null)
            {
                // A new row is inflated only when the list has no recycled view to offer.
                convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
                currentHolder = new ViewHolder();
                currentHolder.texts = (TableLayout) convertView.findViewById(R.id.ItemTexts);
                currentHolder.nameView = (TextView) convertView.findViewById(R.id.ItemName);
                currentHolder.infoView = (TextView) convertView.findViewById(R.id.ItemInfo);
                currentHolder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);
                convertView.setTag(currentHolder);
            }
            else
            {
                currentHolder = (ViewHolder) convertView.getTag();
            }

            if (items != null)
            {
                item = (HashMap<String, String>) items.get(position);

                if (item != null)
                {
                    String itemName = item.get("ItemName");
                    currentHolder.nameView.setText(itemName);
                    // The item name is drawn two units larger than the info text, both driven by
                    // the activity's fontSize.
                    currentHolder.nameView.setTextSize(fontSize + 2);
                    if (typeface != null)
                    {
                        currentHolder.nameView.setTypeface(typeface);
                        currentHolder.infoView.setTypeface(typeface);
                    }

                    if (item.containsKey("ItemInfo"))
                    {
                        String itemInfo = item.get("ItemInfo");
                        currentHolder.infoView.setText(itemInfo);
                        currentHolder.infoView.setTextSize(fontSize);
                        currentHolder.infoView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Rows without an "ItemInfo" entry hide the info line entirely, so a
                        // recycled row does not keep text from the item it showed before.
                        currentHolder.infoView.setVisibility(View.GONE);
                    }

                    // A row without a "Pk" entry is treated as unselected.
                    char kchar = '0';
                    if (item.containsKey("Pk"))
                    {
                        kchar = item.get("Pk").charAt(0);
                    }
                    if (currentHolder.checkBox != null)
                    {
                        // Clearing the listener before setChecked stops a recycled row's old
                        // listener from firing and writing "Pk" into the item that row used to
                        // display.
                        currentHolder.checkBox.setOnCheckedChangeListener(null);
                        currentHolder.checkBox.setChecked(kchar != '0');
                    }
                    if (kchar != '2')
                    {
                        currentHolder.nameView.setTextColor(Color.BLACK);
                        currentHolder.texts.setOnClickListener(new ItemClickListener(position));
                        currentHolder.checkBox.setVisibility(View.VISIBLE);
                        // The checkbox writes the same "Pk" flag as the row-tap listener; it does
                        // not call notifyDataSetChanged because the box already shows the new
                        // state.
                        currentHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                        {
                            HashMap<String, String> item1 = getItemMap(position);
                            if (item1 != null)
                            {
                                if (isChecked)
                                {
                                    item1.put("Pk", "1");
                                    if (okButton != null)
                                    {
                                        okButton.setEnabled(true);
                                    }
                                }
                                else
                                {
                                    item1.put("Pk", "0");
                                }
                            }
                        });
                    }
                    else
                    {
                        // Already imported items (flag '2') are shown in magenta with no tap
                        // handling and a hidden checkbox, so they can never be selected.
                        currentHolder.nameView.setTextColor(Color.MAGENTA);
                        currentHolder.texts.setOnClickListener(null);
                        currentHolder.checkBox.setOnCheckedChangeListener(null);
                        currentHolder.checkBox.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else
            {
                // With no backing list the row is returned without its background color being set.
                return convertView;
            }

            // For example position 3 with two colors gives 3 % 2 = 1, the second color, so rows
            // alternate.
            int colorPos = position % rowColors.length;
            convertView.setBackgroundColor(rowColors[colorPos]);

            return convertView;
        }

    }

    /**
     * Expects four string parameters: destination directory, path appended to the source address,
     * output file name (the item's name) and a conversion flag whose first character '0' means no
     * conversion.
     */
    class DownloadTask extends AsyncTask<String, Void, Void>
    {
        // The output file name of a download that failed; onPostExecute takes it off the books to
        // register.
        private String failedName = null;

        @Override
        protected Void doInBackground(String... strings)
        {
            final String source = "https://content.example/memo/master/";
            BufferedReader reader = null;
            FileOutputStream out = null;
            try
            {
                // The destination directory is created on demand; mkdirs makes any missing parents
                // as well.
                File filDst = new File(strings[0]);
                if (!filDst.exists())
                {
                    filDst.mkdirs();
                }
                URL url = new URL(source + strings[1]);
                reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                File outputFile = new File(filDst, strings[2]);
                outputFile.createNewFile();
                out = new FileOutputStream(outputFile);

                String line;
                // Only the first character of the flag is read; downloadSelectedItems passes "0"
                // or "1".
                char conv = strings[3].charAt(0);
                while ((line = reader.readLine()) != null)
                {
                    // Each line is trimmed before writing, so leading and trailing whitespace in
                    // the source is dropped and every line ends with a single newline.
                    line = line.trim();
                    if ((conv != '0') && (valueTransformer != null))  // 需要转换
                    {
                        // The split is at the first '=', so "a=b=c" keeps key "a" and converts
                        // "b=c"; lines without '=' are written unchanged.
                        int pos = line.indexOf('=');
                        if (pos != -1)
                        {
                            String key = line.substring(0, pos);
                            String value = line.substring(pos + 1);
                            // valueTransformer is the activity field set in downloadSelectedItems
                            // just before the tasks start.
                            line = key + "=" + valueTransformer.convert(value);
                        }
                    }
                    // getBytes without an argument encodes with the platform default charset,
                    // while the input is decoded as UTF-8.
                    out.write(line.getBytes());
                    out.write("\n".getBytes());
                }
                reader.close();
                out.flush();
                out.close();

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Recording the item name lets onPostExecute remove the item from the pending
                // import lists on the UI thread.
                failedName = strings[2];
            }
            finally
            {
                try
                {
                    // The finally block closes whichever streams were opened when an exception cut
                    // the try block short.
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if (out != null)
                    {
                        out.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // onPreExecute runs inside execute() on the UI thread and onPostExecute is posted back
            // to that same thread, so the selection loop has counted every task before any task
            // can reach this line. The last task to finish closes the dialog and returns
            // RESULT_OK, or RESULT_CANCELED when no book is left to register. A failed download
            // still arrives here, so it still counts toward the batch.
            activeTaskCount--;
            try
            {
                if (failedName != null)
                {
                    // folderNames and pendingNames are appended together in downloadSelectedItems,
                    // so the same index removes the matching entry from both lists.
                    int index = ClassifyManager.folderNames.indexOf(failedName);
                    if (index != -1)
                    {
                        ClassifyManager.folderNames.remove(index);
                        ClassifyManager.pendingNames.remove(index);
                    }
                    Toast.makeText(drive_storage_activity.this, getString(R.string.download_failure, failedName), Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null && activeTaskCount == 0)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                    // The result tells the caller whether any downloaded item remains in
                    // ClassifyManager.folderNames to register.
                    setResult(ClassifyManager.folderNames.isEmpty() ? RESULT_CANCELED : RESULT_OK, null);
                    finish();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                // All tasks of one batch share a single dialog; only the first task to start
                // creates it.
                if (progressDialog == null)
                {
                    progressDialog = ProgressDialog.show(drive_storage_activity.this, "", "Loading. Please Wait..", true);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Counted before doInBackground runs, so the counter already includes this task when
            // any task finishes.
            activeTaskCount++;
        }

    }


    // ************************************************************************************
    // 内部变量定义
    // ************************************************************************************
    private static int activeTaskCount = 0;

    /**
     * Overwritten from preferences in onCreate and onResume; the adapter uses it for the text
     * sizes of each row.
     */
    private float fontSize = 3.0f;
    private DriveItemAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    private FancyButton okButton = null;
    private Typeface typeface = null;
    /**
     * Created on each OK press and read by every download task of that batch.
     */
    private ChineseConverter valueTransformer = null;


    // ************************************************************************************
    // 内部函数定义
    // ************************************************************************************

    private void downloadSelectedItems()
    {
        String state = Environment.getExternalStorageState();
        String dstDir;
        String driveFile;
        String itemName;
        String itemInfo;
        boolean isNoSelection = true;

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            int i, count;
            boolean useSimpleChar;

            try
            {
                // For example a device country of "TWN" makes useSimpleChar true, so an item file
                // ending in "_cn.txt" is downloaded with forConv "1".
                useSimpleChar = !Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN");  // 中國大陸
                valueTransformer = ChineseConverter.create(this);

                count = adapter.getCount();
                for (i = 0; i < count; i++)
                {
                    HashMap<String, String> item = adapter.getItemMap(i);
                    if ((item != null) && item.containsKey("Pk") && (item.get("Pk").charAt(0) == '1'))
                    {
                        itemName = item.get("ItemName");
                        driveFile = item.get("ItemFile");
                        // The name and info are added before the download starts; a failed task
                        // removes them again in onPostExecute.
                        ClassifyManager.folderNames.add(itemName);
                        itemInfo = item.containsKey("ItemInfo") ? item.get("ItemInfo") : "";
                        ClassifyManager.pendingNames.add(itemInfo);

                        String forConv = "0"; //不需繁简转换
                        if ((useSimpleChar && driveFile.endsWith("_cn.txt")) ||
                                (!useSimpleChar && driveFile.endsWith("_tw.txt")))
                        {
                            forConv = "1"; //需要繁简转换
                        }
                        // The directory is looked up again for each ticked item and passed to the
                        // task as its first parameter.
                        dstDir = AppUtils.getUserClassifyDir(this, true);
                        new DownloadTask().execute(dstDir, driveFile, itemName, forConv);
                        // Set only after a task has started, so an exception on the first ticked
                        // item still shows the selection toast.
                        isNoSelection = false;
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        if (isNoSelection)
        {
            Toast.makeText(this, R.string.sel_import_drive, Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Setting RESULT_CANCELED first means any exit by back, home or Cancel reports a cancel
        // unless the download batch later sets RESULT_OK.
        setResult(RESULT_CANCELED, null);
        setContentView(R.layout.drive_storage);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        DictionaryManager.getInstance().initialize(this);
        new DownloadTask();

        SharedPreferences sp = AppUtils.getAppPrefs(this);
        if (sp != null)
        {
            // Preferences supply the font size, falling back to AppUtils.fontSize when no value is
            // stored.
            this.fontSize = (float) sp.getInt("font_size", AppUtils.fontSize);
            this.typeface = AppUtils.getAppTypeface(getApplicationContext());
        }

        Intent intent = getIntent();
        // The group key selects both the subtitle and the items listed; it defaults to 0 when the
        // caller passes none.
        int gpKey = intent.getIntExtra("GroupKey", 0);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.ugp_import_drive);
            actionBar.setSubtitle(ClassifyManager.getNameByKey(gpKey));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        List<Map<String, String>> items = ClassifyManager.getItemsInGroup(gpKey);
        // An empty or missing group closes the screen at once with a cancel result.
        if (items == null || items.size() == 0)
        {
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
        // 已存在的手机用户词库，不需导入
        String itemName;
        ClassifyManager cm = new ClassifyManager();
        ArrayList<String> m_BookNames = cm.getBookNames();
        // Every item's "Pk" flag is reset here: "2" if its name equals any existing book name,
        // otherwise "0", so no item starts selected.
        for (Map<String, String> item : items)
        {
            itemName = item.get("ItemName");
            String isImported = "0"; // 未被选中
            for (String bookName : m_BookNames)
            {
                if (itemName.equals(bookName))
                {
                    isImported = "2"; // 已被导入
                    break;
                }
            }
            item.put("Pk", isImported);
        }
        adapter = new DriveItemAdapter(this, items);

        ListView listView = (ListView) (findViewById(R.id.list6));
        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapter);

        if (adapter.getCount() == 0)
        {
            AppUtils.showToastResource(this, R.string.no_data);
        }
    }

    /**
     * 创建菜单项
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The OK button is kept in a field because the adapter enables it once the user ticks an
        // item; it starts disabled.
        okButton = new FancyButton(this);
        okButton.setText(getString(R.string.ok));
        okButton.setOnClickListener((view) -> downloadSelectedItems());
        okButton.setGravity(Gravity.CENTER);
        okButton.setPadding(60, 15, 60, 15);
        okButton.setBorderWidth(4);
        okButton.setRadius(40);
        okButton.setBorderColor(getResources().getColor(R.color.fb_borderColor));
        okButton.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
        okButton.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
        okButton.setEnabled(false);
        // Both buttons are placed in the action bar as custom action views rather than plain menu
        // titles.
        menu.add(Menu.NONE, 5, Menu.NONE, null).setActionView(okButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        FancyButton cancelButton = new FancyButton(this);
        cancelButton.setText(getString(R.string.cancel));
        // Cancel only closes the screen, leaving the RESULT_CANCELED set in onCreate.
        cancelButton.setOnClickListener((view) -> finish());
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setPadding(60, 15, 60, 15);
        cancelButton.setBorderWidth(4);
        cancelButton.setRadius(40);
        cancelButton.setBorderColor(getResources().getColor(R.color.fb_borderColor));
        cancelButton.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
        cancelButton.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
        menu.add(Menu.NONE, 6, Menu.NONE, null).setActionView(cancelButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back closes the screen directly and reports the key as handled, so the result is
            // whatever was last set.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's up arrow, enabled in onCreate, closes the screen like Cancel.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    //  Called after onStart()
    @SuppressLint("NewApi")
    @Override
    public void onResume()
    {
        super.onResume();
        DictionaryManager.getInstance().setContext(this);
        SharedPreferences sp = AppUtils.getAppPrefs(this);
        // Font size is read again on resume so a change made in settings shows when the user
        // returns; the redraw below applies it to visible rows.
        this.fontSize = (float) sp.getInt("font_size", AppUtils.fontSize);
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        try
        {
            View drivecontainer = findViewById(R.id.drivecontainer);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFFDB9D, 0xFF38C3FE});
            gradient.setCornerRadius(0);
            drivecontainer.setBackground(gradient);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void openOptionsMenu()
    {
        // Temporarily report a large screen size while the menu opens on bigger screens
        Configuration config = getResources().getConfiguration();
        // The whole screenLayout value is kept so it can be restored after the menu opens, since
        // the line below replaces every bit of it, not only the size bits.
        int defaultSize = config.screenLayout;

        // Only sizes above LARGE are lowered; on LARGE or smaller screens the menu opens with the
        // configuration unchanged.
        if ((defaultSize & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = defaultSize;
        }
        else
        {
            super.openOptionsMenu();
        }
    }

}
