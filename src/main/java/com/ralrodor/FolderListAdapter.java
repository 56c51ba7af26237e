package com.ralrodor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratia.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of one folder level in myfolder_activity. Each row shows a check box (select mode), the
 * type icon, title, explanation, last-test date and word count, the menu button and the drag
 * handle R.id.icon (sort mode). The text part and the menu button carry the entry under
 * R.id.tag_show_content for the click listeners.
 */
public class FolderListAdapter extends ArrayAdapter<ClassifyEntry> {
    /**
     * The entry opened last; other screens update its word count.
     */
    public static ClassifyEntry currentItem = null;

    public boolean modified = false;
    public boolean selectMode = false;
    public boolean pasteMode = false;
    private boolean sortMode = false;
    private boolean showExplain = true;
    private boolean showLastDay = true;
    private boolean wordClassify = false;
    private View.OnClickListener itemClickListener = null;
    private View.OnClickListener itemMenuListener = null;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    private static class RowViews {
        CheckBox check;
        ImageView typeIcon;
        LinearLayout texts;
        TextView title;
        TextView explain;
        TextView info;
        ImageView menu;
        ImageView handle;
    }

    public FolderListAdapter(Context context, List<ClassifyEntry> items) {
        super(context, 0, new ArrayList<ClassifyEntry>(items));
    }

    public void setCurrentItem(ClassifyEntry item) {
        currentItem = item;
    }

    public void setItems(List<ClassifyEntry> items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The rows in their shown order, as a new list.
     */
    public List<ClassifyEntry> getItems() {
        List<ClassifyEntry> list = new ArrayList<>(getCount());
        for (int i = 0; i < getCount(); i++)
            list.add(getItem(i));
        return list;
    }

    public void setAllChecked(boolean checked) {
        for (int i = 0; i < getCount(); i++)
            getItem(i).checked = checked;
    }

    public void setSelectMode(boolean mode) {
        selectMode = mode;
        notifyDataSetChanged();
    }

    public void setSortMode(boolean mode) {
        sortMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Manual sorting needs at least one row to measure and no select or paste mode running.
     */
    public boolean isSortBlocked() {
        return getCount() == 0 || selectMode || pasteMode;
    }

    public void setShowExplain(boolean show, boolean refresh) {
        showExplain = show;
        if (refresh) notifyDataSetChanged();
    }

    public void setShowLastDay(boolean show, boolean refresh) {
        showLastDay = show;
        if (refresh) notifyDataSetChanged();
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemMenuListener(View.OnClickListener listener) {
        itemMenuListener = listener;
    }

    /**
     * True inside the word-book classify lists: word books then show their word counts.
     */
    public void setWordClassify(boolean set) {
        wordClassify = set;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews rv;
        if (convertView == null) {
            convertView = buildRow(getContext());
        }
        rv = (RowViews) convertView.getTag();
        ClassifyEntry item = getItem(position);

        rv.check.setVisibility(selectMode && !sortMode ? View.VISIBLE : View.GONE);
        rv.check.setChecked(item.checked);

        int icon;
        if (item.type == FileType.eDirectory || item.type == FileType.eWordFolder)
            icon = R.drawable.folder;
        else if (item.type == FileType.eWordBook)
            icon = R.drawable.note_book;
        else if (item.type == FileType.eURL || item.type == FileType.eGoogleDrive)
            icon = R.drawable.web_link;
        else
            icon = android.R.drawable.ic_menu_agenda;
        rv.typeIcon.setImageResource(icon);

        rv.title.setText(item.title);
        if (showExplain && item.explain != null && item.explain.length() > 0) {
            rv.explain.setText(item.explain);
            rv.explain.setVisibility(View.VISIBLE);
        } else
            rv.explain.setVisibility(View.GONE);

        StringBuilder info = new StringBuilder();
        if (showLastDay) {
            String day = getLastDay(item);
            if (day != null)
                info.append(getContext().getString(R.string.test_date)).append(": ").append(day);
        }
        if (wordClassify && item.type == FileType.eWordBook) {
            if (info.length() > 0) info.append("   ");
            info.append(getContext().getString(R.string.total_head)).append(item.getWordCount())
                    .append(getContext().getString(R.string.total_tail));
        }
        rv.info.setText(info);
        rv.info.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);

        rv.menu.setVisibility(sortMode || selectMode ? View.GONE : View.VISIBLE);
        rv.handle.setVisibility(sortMode ? View.VISIBLE : View.GONE);

        rv.texts.setTag(R.id.tag_show_content, item);
        rv.menu.setTag(R.id.tag_show_content, item);
        rv.texts.setOnClickListener(sortMode ? null : itemClickListener);
        rv.texts.setClickable(!sortMode);
        rv.menu.setOnClickListener(itemMenuListener);
        return convertView;
    }

    /**
     * A word book's last test is when its record file (.rc) was written; other local entries show
     * when their file changed. Links have no date.
     */
    private String getLastDay(ClassifyEntry item) {
        if (item.path == null || item.path.contains("://"))
            return null;
        File file = new File(item.path);
        if (item.type == FileType.eWordBook) {
            File rc = new File(item.path + ".rc");
            if (rc.exists())
                file = rc;
        }
        if (!file.exists())
            return null;
        return dateFormat.format(new Date(file.lastModified()));
    }

    private View buildRow(Context context) {
        RowViews rv = new RowViews();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (6 * density);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);

        rv.check = new CheckBox(context);
        rv.check.setClickable(false);
        rv.check.setFocusable(false);
        row.addView(rv.check);

        rv.typeIcon = new ImageView(context);
        int size = (int) (32 * density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(0, 0, pad, 0);
        row.addView(rv.typeIcon, lp);

        rv.texts = new LinearLayout(context);
        rv.texts.setOrientation(LinearLayout.VERTICAL);
        rv.title = new TextView(context);
        rv.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rv.texts.addView(rv.title);
        rv.explain = new TextView(context);
        rv.explain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rv.explain.setTextColor(Color.GRAY);
        rv.texts.addView(rv.explain);
        rv.info = new TextView(context);
        rv.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        rv.info.setTextColor(Color.GRAY);
        rv.texts.addView(rv.info);
        row.addView(rv.texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        rv.menu = new ImageView(context);
        rv.menu.setImageResource(android.R.drawable.ic_menu_more);
        rv.menu.setPadding(pad, 0, pad, 0);
        row.addView(rv.menu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));

        rv.handle = new ImageView(context);
        rv.handle.setId(R.id.icon);
        rv.handle.setImageResource(R.drawable.sorting);
        row.addView(rv.handle, new LinearLayout.LayoutParams(size, size));

        row.setTag(rv);
        return row;
    }
}
