/*
 * Builds a table of star swatches in rows of a set column count, padding the last row with blank
 * spacers. configure stores the column count, the modes, the listener and the swatch sizes, and
 * must run before populate or populateWithDescriptions. Those two clear the table and rebuild all
 * rows. refreshSelection later updates the existing swatches' checked and chosen state in place.
 */
package com.belrevel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valrivel.AppUtils;
import com.dorratia.R;

public class BelreVelPalette extends TableLayout {
    /**
     * Each swatch gets this listener when it is created, so replacing it affects only swatches
     * built later.
     */
    public BelreVelSwatch.SwatchListener listener;
    private int swatchSize;
    private int swatchMargin;
    private int columns;
    private boolean selectable;
    private boolean cyclic;

    public BelreVelPalette(Context context) {
        super(context);
    }

    public BelreVelPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View createSwatch(int position, int color, boolean selected, boolean highlighted) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        View swatch = new BelreVelSwatch(getContext(), position, selected, selectable, highlighted, listener);
        swatch.setLayoutParams(params);
        return swatch;
    }

    private ImageView createSpacer() {
        ImageView spacer = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        spacer.setLayoutParams(params);
        return spacer;
    }

    /**
     * Descriptions are looked up by placement order, not star number: in cyclic layout entry 0
     * describes star 1. A null or short array leaves the view without one.
     */
    private void setDescription(int row, int index, int column, boolean selected, View colorView,
                                String[] colorContentDescriptions) {
        if (colorContentDescriptions != null && colorContentDescriptions.length > index) {
            colorView.setContentDescription(colorContentDescriptions[index]);
        }
    }

    private static void addToRow(TableRow row, View colorView, int colorIndex) {
        row.addView(colorView);
    }

    private TableRow createRow() {
        TableRow row = new TableRow(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        return row;
    }

    public void configure(int columns, boolean cyclic, boolean selectable, BelreVelSwatch.SwatchListener listener) {
        this.columns = columns;
        this.cyclic = cyclic;
        this.selectable = selectable;

        Resources res = getResources();
        // These are pixel sizes; until configure runs they stay 0, and swatches get zero-size
        // layout params.
        swatchSize = res.getDimensionPixelSize(R.dimen.star_swatch_small);
        swatchMargin = res.getDimensionPixelSize(R.dimen.star_swatch_margins_small);

        this.listener = listener;
    }

    public void populate(boolean[] checked, int select) {
        populateWithDescriptions(checked, select, null);
    }

    /**
     * checked is indexed by star number, so it needs an entry for every star color; a choice of -1
     * matches no star.
     */
    public void populateWithDescriptions(boolean[] checked, int choice, String[] colorContentDescriptions) {
        removeAllViews();
        int i;
        TableRow row = createRow();
        int index = 0;
        int colorCount = 1;
        // index counts placed swatches, tableElements counts the current row's swatches, and
        // colorCount is the 1-based row number.
        int tableElements = 0;

        // stars 1..n-1 first; star 0 is appended last when cyclic
        for (i = 1; i <= AppUtils.starColors.length; i += 1) {
            // When cyclic, reaching the end wraps i to 0, so star 0 is placed last and the check
            // below ends the loop. For eight colors the order is 1..7 then 0.
            if (i == AppUtils.starColors.length)
                if (!cyclic)
                    break;
                else   i = 0;
            View colorSwatch = createSwatch(i, AppUtils.starColors[i], checked[i], i == choice);
            setDescription(colorCount, index, tableElements, i == choice, colorSwatch, colorContentDescriptions);
            addToRow(row, colorSwatch, colorCount);
            index++;
            tableElements++;
            if (tableElements == columns) {
                addView(row);
                row = createRow();
                colorCount++;
                tableElements = 0;
            }
            if (i == 0)
                break;
        }
        if (tableElements > 0) {
            // A short last row is padded only if a full row precedes it, so columns stay aligned.
            // Seven swatches in four columns give one full row, then three swatches plus one
            // spacer.
            if (colorCount > 1) {
                while (tableElements != columns) {
                    addToRow(row, createSpacer(), colorCount);
                    tableElements++;
                }
            }
            addView(row);
        }
    }

    public void refreshSelection(boolean[] checked, int choice) {

        // Spacers are plain ImageViews, so the type checks skip them; each swatch supplies its own
        // star number for indexing checked.
        for (int i = 0; i < getChildCount(); i++) {
            View maybeRow = getChildAt(i);
            if (maybeRow instanceof TableRow) {
                for (int j = 0; j < ((TableRow) maybeRow).getChildCount(); j++) {
                    View maybeSwatch = ((TableRow) maybeRow).getChildAt(j);
                    if (maybeSwatch instanceof BelreVelSwatch) {
                        int pos = ((BelreVelSwatch) maybeSwatch).getIndex();
                        ((BelreVelSwatch) maybeSwatch).setChecked(checked[pos]);
                        ((BelreVelSwatch) maybeSwatch).setChoice(pos == choice);
                    }
                }
            }
        }
    }
}
