/*
 * A clickable star tile that draws the star for its index as checked or unchecked and can show a
 * mark for the chosen star. Clicks go to a listener; in toggleable mode a click flips the checked
 * state before notifying.
 */
package com.belrevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrivel.AppUtils;
import com.dorratia.R;

public class BelreVelSwatch extends FrameLayout implements View.OnClickListener {
    private ImageView drawView;
    private int index;
    private boolean checked;
    private boolean toggleable;
    private ImageView markView;
    private SwatchListener listener;

    public BelreVelSwatch(Context context, int position, boolean selected, boolean selectable, boolean highlighted,
                            SwatchListener swatchSelectionListener) {
        super(context);
        index = position;
        checked = selected;
        toggleable = selectable;
        listener = swatchSelectionListener;

        LayoutInflater.from(context).inflate(R.layout.star_picker_swatch, this);
        drawView = (ImageView) findViewById(R.id.ivStar_picker_draw);
        markView = (ImageView) findViewById(R.id.ivStar_picker_mark);

        // The views must be found before setChecked and setChoice run, since both draw into them.
        drawView.setClickable(false);
        setChecked(selected);
        setChoice(highlighted);
        setOnClickListener(this);
    }

    int getIndex() {
        return index;
    }

    @Override
    public void onClick(View v) {
        // With no listener a click does nothing, not even the toggle.
        if (listener != null) {
            if (toggleable) {
                setChecked(!checked);
            }

            listener.onPick(index);
        }
    }

    public void setChecked(boolean selected) {
        checked = selected;
        AppUtils.setStarImage(drawView, index, checked);
    }

    public void setChoice(boolean choice) {
        // The choice mark appears only in non-toggleable mode, so toggleable swatches never show
        // it.
        markView.setVisibility(choice && !toggleable ? View.VISIBLE : View.GONE);
    }

    public interface SwatchListener {
        void onPick(int star);
    }
}
