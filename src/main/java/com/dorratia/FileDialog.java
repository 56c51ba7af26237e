package com.dorratia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * File browser started for a result. Extras: START_PATH (directory to open, else the external
 * storage root), CAN_SELECT_DIR (a long press on a directory picks it), FORMAT_FILTER (extensions
 * without the dot; other files are not listed). A picked file comes back as RESULT_OK with its
 * absolute path in RESULT_PATH; Back leaves RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {
    private static final String PARENT_ENTRY = "../";

    private boolean canSelectDir;
    private String[] formatFilter;
    private final ArrayList<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
        String startPath = getIntent().getStringExtra("START_PATH");
        File start = (startPath != null) ? new File(startPath) : Environment.getExternalStorageDirectory();
        if (!start.isDirectory())
            start = Environment.getExternalStorageDirectory();
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            File f = entries.get(position);
            if (!canSelectDir || !f.isDirectory())
                return false;
            finishWith(f);
            return true;
        });
        browse(start);
    }

    private boolean accepts(File f) {
        if (f.isDirectory() || formatFilter == null)
            return true;
        String name = f.getName().toLowerCase(Locale.US);
        for (String ext : formatFilter) {
            if (name.endsWith("." + ext.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /** Lists dir: the parent entry first, then its directories, then the accepted files, by name. */
    private void browse(File dir) {
        setTitle(dir.getAbsolutePath());
        entries.clear();
        ArrayList<String> names = new ArrayList<>();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add(PARENT_ENTRY);
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> {
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (File f : files) {
                if (f.isHidden() || !accepts(f))
                    continue;
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory()) {
            browse(f);
        } else {
            finishWith(f);
        }
    }

    private void finishWith(File f) {
        Intent data = new Intent();
        data.putExtra("RESULT_PATH", f.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
