package com.belrevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.BasePopup;
import com.valrivel.AppUtils;
import com.dorratia.R;
import com.dorratia.StudySession;

import java.util.Arrays;

/**
 * Popup holding the star palette. In filter mode it also shows the text, date, score and notes
 * filters. Filter changes go straight into StudySession.
 */
public class BelreVelPopup extends BasePopup {
    private BelreVelPalette palette;  //the palette of stars in the center
    private BelreVelSwatch.SwatchListener listener;       //the function called when the user selects a value
    private boolean animate;    //whether the palette is animated when the popup is shown
    private int popupPosition;  // animation side: left (1), right (2) or center (3) of the anchor;
    // 4 picks left, center or right from the anchor's position (set by the constructor)
    private int choice;         // index of the chosen star, -1 in filter mode
    private boolean filterEnabled = false;  // true only if this is the Filter belreVelPopup
    /**
     * One flag per star color. It is all true in picker mode and is loaded from preferences in
     * filter mode.
     */
    private boolean[] selected = new boolean[AppUtils.starColors.length];
    private SharedPreferences prefs;
    private Animation railAnimation;    // the rail animation applied to the palette when the popup is shown
    private ImageView arrowUp, arrowDown;
    private LayoutInflater inflater;

    public BelreVelPopup(Context context, SharedPreferences preferences, int columns, int highlighted,
                           boolean enableFilter, boolean includeAll) {
        super(context);

        prefs = preferences;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        railAnimation = AnimationUtils.loadAnimation(context, R.anim.rail);
        // f(x) = 1.2 - (1.55x - 1.1)^2. f(0) is about -0.01, it peaks at 1.2 near x = 0.71, and
        // f(1) is about 0.998, so the rail overshoots and then settles.
        railAnimation.setInterpolator((float input) -> {
            float result;
            result = (((1.55f * input) - 1.1f) * ((1.55f * input) - 1.1f)) * -1f + 1.2f;
            return result;
        });

        filterEnabled = enableFilter;
        if (filterEnabled){
            for (int i = 0; i < AppUtils.starColors.length; i++)
                selected[i] = preferences.getBoolean("btnStar" + i, true);
            // -1 matches no star index, so no swatch gets the choice mark.
            choice = -1;
        }else {
            Arrays.fill(selected, true);
            choice = highlighted;
        }

        int layoutResource = R.layout.star_picker_dialog;

        // popupPosition and animate are only read in showAt, so setting them after buildContent is
        // harmless.
        buildContent(layoutResource, columns, includeAll);
        popupPosition = 4;
        animate = true;
    }

    /**
     * positions the arrow of the popup window.
     *
     * @param whichArrow  identifies the up or down arrow
     * @param arrowPos    the x-coordinate where the arrow must be positioned
     * @param popupHeight the height of the popup window
     **/
    private void positionArrow(int whichArrow, int arrowPos, int popupHeight) {
        ImageView showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
        ImageView hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;

        final int arrowWidth = showArrow.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        // The up arrow sits at the top of the popup; the down arrow sits at its bottom edge, using
        // the popup height.
        int yPos = (whichArrow == R.id.arrow_up) ? 0 : popupHeight - showArrow.getMeasuredHeight();
        try {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(showArrow.getLayoutParams());
            // arrowPos is the arrow's centre, so the left margin is shifted back by half the arrow
            // width.
            lp.setMargins(arrowPos - arrowWidth / 2, yPos, 0, 0);
            showArrow.setLayoutParams(lp);
        } catch (Exception ignore) {
        }
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies an animation to the popup displayed on the screen,
     * depending on its position and relative to its anchor control.
     *
     * @param screenWidth    the width of the screen
     * @param requestedX     the x-coordinate of the anchor's center on the screen
     * @param onTop          flag to indicate where the popup should be displayed. Set TRUE if displayed on top of the anchor view
     *                       and FALSE if the popup should be displayed below the anchor view.
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // Unlike arrowPos in showAt, this value is in screen coordinates.
        int arrowPos = requestedX - (onTop ? arrowDown : arrowUp).getMeasuredWidth() / 2;
        switch (popupPosition) {
            case 1: // LEFT
                popupWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left));
                break;
            case 2: // RIGHT
                popupWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right));
                break;
            case 3: // CENTER
                popupWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center));
                break;

            case 4: // POP_DOWN
                // The screen is split into quarters. With a width of 1080, positions up to 270
                // count as left, 271 to 809 as centre, and the rest as right.
                if (arrowPos <= screenWidth / 4) {
                    popupWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left));
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    popupWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center));
                } else {
                    popupWindow.setAnimationStyle((!onTop ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right));
                }
                break;
        }
    }

    /**
     * Builds the content to be displayed inside the popup.
     *
     * @param layoutResource the resource id of the content to show inside the popup.
     * @param columns        the number of star swatches horizontally
     * @param includeAll     true to also show the star at index 0 after the others
     */
    private void buildContent(int layoutResource, int columns, boolean includeAll) {

        contentView = inflater.inflate(layoutResource, null);

        palette = (BelreVelPalette) contentView.findViewById(R.id.star_picker);
        arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

        // Runs after the swatch has already redrawn itself. Local state is updated before the
        // outer listener is called, so that listener sees the new state.
        palette.configure(columns, includeAll, filterEnabled, (int pick) -> {
            // The swatch toggled its own image when tapped, so flipping the flag here keeps the
            // flag and the image in step. apply() writes the preference asynchronously.
            if (filterEnabled) {    // filter mode
                selected[pick] ^= true;   // toggle the star
                // save the new state to the shared preferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("btnStar" + pick, selected[pick]);
                editor.apply();
            } else
            {   // this is an item button picker window
                // The new mark is shown before the popup closes.
                if (pick != choice) {
                    choice = pick;
                    palette.refreshSelection(selected, choice);
                }
                dismiss();
            }
            if (listener != null) {
                listener.onPick(pick);  // call the picker_listener function
            }
        });

        if (palette != null) {
            palette.setVisibility(View.VISIBLE);
            palette.populate(selected, choice);
        }

        // The filter controls are hidden in picker mode.
        contentView.findViewById(R.id.llFilter).setVisibility(filterEnabled ? View.VISIBLE : View.GONE);
        if (filterEnabled) {    // filter mode: wire up the filter controls
            setupFilters();
        }
        setContentView(contentView);
    }

    /**
     * Every control writes StudySession directly and reports onPick(-1), meaning a filter changed
     * rather than a star. Checkbox toggles always report. Value changes report only while their
     * own filter is switched on.
     */
    private void setupFilters() {
        //Text filter --------------------------------------------------------------------------
        CheckBox cbTextFilter = (CheckBox) contentView.findViewById(R.id.cbTextFilter);
        cbTextFilter.setChecked(StudySession.getInstance().wildOn);
        cbTextFilter.setOnClickListener((View v) -> {
            StudySession.getInstance().wildOn = ((CheckBox) v).isChecked();
            if (listener != null) {
                listener.onPick(-1);  // call the picker_listener function
            }
        });

        EditText edtTextFilter = (EditText) contentView.findViewById(R.id.edtTextFilter);
        if (StudySession.getInstance().wildText != null) {
            edtTextFilter.setText(StudySession.getInstance().wildText);
        }
        edtTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is stored as null, not as an empty string.
                StudySession.getInstance().wildText = s.length() != 0 ? s.toString() : null;
                if (listener != null && StudySession.getInstance().wildOn) {
                    listener.onPick(-1);  // call the picker_listener function
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextView tvWildHint = (TextView) contentView.findViewById(R.id.tvTextFilterHint);
        tvWildHint.setOnClickListener((View v) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(contentView.getContext());
            builder.setMessage(R.string.learn_filter_hint2);
            builder.setNeutralButton(R.string.ok, (DialogInterface dialog, int which) -> {
                dialog.cancel();
            });
            builder.show();
        });
        // Date filter --------------------------------------------------------------------------
        CheckBox cbDaysFilter = (CheckBox) contentView.findViewById(R.id.cbDateFilter);
        cbDaysFilter.setChecked(StudySession.getInstance().dayFilterOn);
        cbDaysFilter.setOnClickListener((View v) -> {
            StudySession.getInstance().dayFilterOn = ((CheckBox) v).isChecked();
            if (listener != null) {
                listener.onPick(-1);  // call the picker_listener function
            }
        });
        Button btnDays = (Button) contentView.findViewById(R.id.btnDateFilter);
        btnDays.setText(String.valueOf(StudySession.getInstance().dayLimit));
        btnDays.setOnClickListener((View v) -> {
            // The day limit can be picked from 0 to 180.
            AppUtils.showRangePicker(contentView.getContext(), 0, 180,
                    StudySession.getInstance().dayLimit, "days", (int newValue) -> {
                        ((Button) contentView.findViewById(R.id.btnDateFilter)).setText(String.valueOf(newValue));
                        StudySession.getInstance().dayLimit = newValue;
                        if (listener != null && StudySession.getInstance().dayFilterOn) {
                            listener.onPick(-1);  // call the picker_listener function
                        }
                    });

        });

        RadioGroup rgGroupBy = (RadioGroup) contentView.findViewById(R.id.rgDateTypeGroup);
        if (StudySession.getInstance().dayWithin) {
            rgGroupBy.check(R.id.RBbyWithin);
        }
        rgGroupBy.setOnCheckedChangeListener((RadioGroup rg, int checkedId) -> {
            StudySession.getInstance().dayWithin = checkedId == R.id.RBbyWithin;
            if (listener != null && StudySession.getInstance().dayFilterOn) {
                listener.onPick(-1);  // call the picker_listener function
            }
        });
        // Score filter -------------------------------------------------------------------------
        CheckBox cbRangeFilter = (CheckBox) contentView.findViewById(R.id.cbScoreFilter);
        cbRangeFilter.setChecked(StudySession.getInstance().rangeFilterOn);
        cbRangeFilter.setOnClickListener((View v) -> {
            StudySession.getInstance().rangeFilterOn = ((CheckBox) v).isChecked();
            if (listener != null) {
                listener.onPick(-1);  // call the picker_listener function
            }
        });

        Button btnMin = (Button) contentView.findViewById(R.id.btnScore1Filter);
        btnMin.setText(String.valueOf(StudySession.getInstance().rangeMin));
        btnMin.setOnClickListener((View v) -> {
            // Both score bounds can be picked from -20 to 200.
            AppUtils.showRangePicker(contentView.getContext(), -20, 200, StudySession.getInstance().rangeMin,
                    "times", (int newValue) -> {
                        ((Button) contentView.findViewById(R.id.btnScore1Filter)).setText(String.valueOf(newValue));
                        StudySession.getInstance().rangeMin = newValue;
                        if (listener != null && StudySession.getInstance().rangeFilterOn) {
                            listener.onPick(-1);  // call the picker_listener function
                        }
                    });
        });
        // The lower bound button is shown only for operator index 5. The operator dialog keeps
        // this in step when the operator changes.
        btnMin.setVisibility(StudySession.getInstance().rangeOperator == 5 ? View.VISIBLE : View.GONE);

        Button btnMax = (Button) contentView.findViewById(R.id.btnScore2Filter);
        btnMax.setText(String.valueOf(StudySession.getInstance().rangeMax));
        btnMax.setOnClickListener((View v) -> {
            AppUtils.showRangePicker(contentView.getContext(), -20, 200, StudySession.getInstance().rangeMax, "times",
                    (int newValue) -> {
                        ((Button) contentView.findViewById(R.id.btnScore2Filter)).setText(String.valueOf(newValue));
                        StudySession.getInstance().rangeMax = newValue;
                        if (listener != null && StudySession.getInstance().rangeFilterOn) {
                            listener.onPick(-1);  // call the picker_listener function
                        }
                    });
        });
        TextView tvOperate = (TextView) contentView.findViewById(R.id.tvOperate);
        // rangeOperator indexes a character of compare_operations, so it must be below that
        // string's length.
        tvOperate.setText(String.valueOf(contentView.getContext().getString(R.string.compare_operations)
                .charAt(StudySession.getInstance().rangeOperator)));
        tvOperate.setOnClickListener((View v) -> {
            String operations = contentView.getContext().getString(R.string.compare_operations);
            // Holds one symbol per operator index, so compare_operations must have at most six
            // characters.
            String[] operationSymbols = new String[6];
            for (int i = 0; i < operations.length(); i++)
                operationSymbols[i] = String.valueOf(operations.charAt(i));

            new AlertDialog.Builder(contentView.getContext()).setSingleChoiceItems(operationSymbols,
                    StudySession.getInstance().rangeOperator, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        StudySession.getInstance().rangeOperator = which;
                        ((TextView) contentView.findViewById(R.id.tvOperate)).setText(String.valueOf(contentView.getContext()
                                .getString(R.string.compare_operations).charAt(which)));
                        contentView.findViewById(R.id.btnScore1Filter).setVisibility(which == 5
                                ? View.VISIBLE : View.GONE);
                        if (listener != null && StudySession.getInstance().rangeFilterOn) {
                            listener.onPick(-1);  // call the picker_listener function
                        }
                    }).show();
        });
        // Notes filter ---------------------------------------------------------------------------
        CheckBox cbNotesFilter = (CheckBox) contentView.findViewById(R.id.cbNotesFilter);
        cbNotesFilter.setChecked(StudySession.getInstance().notesFilterOn);
        cbNotesFilter.setOnClickListener((View v) -> {
            StudySession.getInstance().notesFilterOn = ((CheckBox) v).isChecked();
            if (listener != null) {
                listener.onPick(-1);  // call the picker_listener function
            }
        });
    }

    /**
     * Sets a custom listener called when a user selects a swatch/color/value
     * @param listener the function that is called when a user selects a swatch/color
     */
    public void setOnPickListener(BelreVelSwatch.SwatchListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup at the specified location in the activity view.
     *
     * @param anchor the view on which to pin the popup window.
     */
    public void showAt(View anchor) {
        // Steps: measure the content, clamp its width to the screen, choose x and then y, place
        // the arrow, pick the animation, convert to root-view coordinates, and show.
        show2();
        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Content size: unspecified width, WRAP_CONTENT height
        int widthSpec = View.MeasureSpec.UNSPECIFIED;
        int heightSpec = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // get the preferred size of the popup window for subsequent animation ----v
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The first measure gives the preferred width. The second measure, after clamping, gives
        // the height at the width actually used.
        contentView.measure(widthSpec, heightSpec);

        int popupWidth = contentView.getMeasuredWidth();

        if (popupWidth < screenWidth) { // if the popup width is smaller than the screen width
            popupWindow.setWidth(popupWidth);     // set the same width
        } else {                        // if the popup width is larger
            popupWindow.setWidth(screenWidth);    // set the popup width to the screen width
            popupWidth = screenWidth;   // and measure again the popup window
        }
        contentView.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY), heightSpec);
        int height = contentView.getMeasuredHeight();

        int newX = 0; // Requested X position for the popup window

        // The popup is centred on the screen unless the anchor centre falls outside it. Then it is
        // aligned to the anchor's left or right edge. Example: screen 1080, popup 600, newX 240;
        // an anchor centred at 100 moves newX to the anchor's left edge.
        if (screenWidth > popupWidth) {
            // Centering the flyout on the key
            newX = (screenWidth - popupWidth) / 2;
            if (anchorRect.centerX() < newX) {
                newX = anchorRect.left;
            } else if (newX + popupWidth < anchorRect.centerX()) {
                newX = anchorRect.right - popupWidth;
            }
        }

        boolean onTop = false; // true if the popup is shown above the anchor view
        int newY = anchorRect.bottom; // Requested Y position for the popup window

        // Place the popup below the anchor unless it would run past the bottom of the screen;
        // in that case place it above the anchor.

        if (screenHeight < newY + height) {
            newY = anchorRect.top - height;
            onTop = true;
        }

        int elementSelected = onTop ? R.id.arrow_down : R.id.arrow_up;

        // The arrow's x is relative to the popup's left edge, so it points at the anchor centre
        // wherever the popup was placed.
        int arrowPos = anchorRect.centerX() - newX;  // compute the position of the arrow relative to the main view
        positionArrow(elementSelected, arrowPos, height);

        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        // we know the popup size: compute the position relative to the viewing component
        int[] xy = new int[2];
        anchor.getRootView().getLocationOnScreen(xy);
        // convert screen coordinates to coordinates relative to the root view
        if (xy[0] > 0)
            newX -= xy[0];
        if (xy[1] > 0)
            newY -= xy[1];
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, newX, newY);
        if (animate) {
            // Starts only after showAtLocation, so the rail animation runs on the palette that is
            // already visible.
            palette.startAnimation(railAnimation);
        }
    }

}
