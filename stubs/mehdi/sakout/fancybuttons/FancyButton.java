package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the FancyButtons library's FancyButton: a LinearLayout holding one TextView,
 * drawn with a rounded, bordered GradientDrawable. Pressed or focused, it shows the focus colour,
 * so a tap is seen. The text is white and grey when disabled; until the app sets colours, the button is blue. Only the members
 * the app calls are here. From a layout it reads android:text; the text sits in the middle.
 */
public class FancyButton extends LinearLayout {
    private final TextView textView;
    private final GradientDrawable normalShape = new GradientDrawable();
    private final GradientDrawable focusShape = new GradientDrawable();
    private int borderWidth = 0;
    private int borderColor = 0;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setDuplicateParentStateEnabled(true);
        textView.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{Color.LTGRAY, Color.WHITE}));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            textView.setText(a.getText(0));
            a.recycle();
        }
        normalShape.setColor(0xFF1E88E5);
        focusShape.setColor(0xFF64B5F6);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, focusShape);
        states.addState(new int[]{android.R.attr.state_focused}, focusShape);
        states.addState(new int[]{}, normalShape);
        setBackground(states);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** Size in sp. */
    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /** Colour of the button at rest; the drawn states stay in place. */
    @Override
    public void setBackgroundColor(int color) {
        normalShape.setColor(color);
    }

    /** Colour shown while the button is pressed or focused. */
    public void setFocusBackgroundColor(int color) {
        focusShape.setColor(color);
    }

    /** Border width in pixels. */
    public void setBorderWidth(int width) {
        borderWidth = width;
        applyBorder();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        applyBorder();
    }

    /** Corner radius in pixels. */
    public void setRadius(int radius) {
        normalShape.setCornerRadius(radius);
        focusShape.setCornerRadius(radius);
    }

    private void applyBorder() {
        normalShape.setStroke(borderWidth, borderColor);
        focusShape.setStroke(borderWidth, borderColor);
    }
}
