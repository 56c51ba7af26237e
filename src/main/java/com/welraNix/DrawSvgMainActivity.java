/*
 * Shows a grid of glyph images for full-width and ASCII Latin letters. Tapping a cell opens
 * WelraNixActivity with the character code in the "Key" extra. onCreate fills charCodes. onResume
 * sizes cells from the screen, rebuilds the table only when the column count changes, and
 * reapplies the background when the stored style changes. populateTable and createRow share
 * nextIndex as a cursor over charCodes.
 */
package com.welraNix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;

import com.valrivel.AppUtils;
import com.dorratia.R;

import java.util.ArrayList;

public class DrawSvgMainActivity extends Activity {
    /**
     * A value of 0 means no table has been built yet, so the first onResume always populates it.
     */
    private int columns = 0;
    private KanjiPathLoader glyphRenderer;
    /**
     * This cursor is reset by populateTable and advanced by createRow, so rows consume consecutive
     * entries.
     */
    private int nextIndex = 0;
    /**
     * The list holds 104 entries: 26 each of full-width lowercase, ASCII lowercase, full-width
     * uppercase and ASCII uppercase, in that order.
     */
    private ArrayList<Integer> charCodes;
    private float cellSize;
    /**
     * A value of -1 differs from any stored style other than -1, so the first onResume applies a
     * background.
     */
    private int backgroundStyle = -1;

    private View createGlyphView(Context context, int index) {
        ImageView view = new ImageView(context);
        int charCode = charCodes.get(index);
        view.setImageBitmap(glyphRenderer.loadBitmap((char) charCode));
        view.setScaleType(ScaleType.FIT_CENTER);
        view.setBackgroundResource(R.drawable.svg_bg);
        // The tag stores the Integer code that itemClickListener reads back.
        view.setTag(charCodes.get(index));
        view.setOnClickListener(itemClickListener);
        return view;
    }

    private TableRow createRow(Context context) {
        TableRow row = new TableRow(context);
        // Each cell is a square 90% of cellSize; for example, cellSize 216 gives 194 px.
        TableRow.LayoutParams lp = new TableRow.LayoutParams((int)(cellSize * 0.9), (int)(cellSize * 0.9));
        // This gives 1 for 5 columns and 0 for 8 columns, which is raised to 1.
        int margins = (8 - columns) / 2;
        if (margins < 1) margins = 1;
        lp.setMargins(margins, margins, margins, margins);
        // The loop stops when the list is used up, so the last row may be short. With 5 columns,
        // 104 entries give 20 full rows and one row of 4.
        for (int i = 0; i < columns; ++i) {
            row.addView(createGlyphView(row.getContext(), nextIndex), lp);
            ++nextIndex;
            if (nextIndex >= charCodes.size()) {
                break;
            }
        }
        return row;
    }

    private void populateTable() {
        // The +1 leaves room for a partial row. With 8 columns this gives 14, but the loop breaks
        // after 13 because nextIndex reaches 104.
        int rowCount = charCodes.size() / columns + 1;
        nextIndex = 0;
        TableLayout tl = (TableLayout) findViewById(R.id.MyTableLayout);
        // Old rows are cleared, because the table is rebuilt whenever the orientation changes the
        // column count.
        tl.removeAllViews();
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < rowCount; ++i) {
            if (nextIndex >= charCodes.size()) {
                break;
            } else {
                tl.addView(createRow(tl.getContext()), lp);
            }
        }
    }

    private OnClickListener itemClickListener = v -> {
        Intent i = new Intent(DrawSvgMainActivity.this, WelraNixActivity.class);
        i.putExtra("Key", ((Integer) v.getTag()).intValue());
        startActivity(i);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        setContentView(R.layout.activity_svgmain);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyphRenderer = new KanjiPathLoader(p);
        charCodes = new ArrayList<>();
        for (char ch = '\uFF41'; ch <= '\uFF5A'; ch++) {
            charCodes.add((int)ch);
        }
        for (char ch = 'a'; ch <= 'z'; ch++) {
            charCodes.add((int)ch);
        }
        for (char ch = '\uFF21'; ch <= '\uFF3A'; ch++) {
            charCodes.add((int)ch);
        }
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            charCodes.add((int)ch);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int newColumns;
        // cellSize is a fifth of the shorter screen side; for example, 1080x1920 gives 216.
        // Landscape uses 8 columns and portrait uses 5.
        cellSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 5.0f;
        if (metrics.widthPixels > metrics.heightPixels) {
            newColumns = 8;
        } else {
            newColumns = 5;
        }
        // The grid is rebuilt only when the column count changed. Returning from the drawing
        // screen in the same orientation keeps the existing views.
        if (newColumns != columns) {
            columns = newColumns;
            populateTable();
        }
        int rnd = AppUtils.getAppPrefs(this).getInt("background_style", 0);
        if (backgroundStyle != rnd) {
            backgroundStyle = rnd;
            // Runs only when the stored "background_style" value differs from the last one
            // applied.
            AppUtils.applyRandomBackground(this, findViewById(R.id.maincontainer), new int[]{R.drawable.default_background1, R.drawable.default_background2, R.drawable.default_background4}, metrics.widthPixels, metrics.heightPixels);
        }
    }
}
