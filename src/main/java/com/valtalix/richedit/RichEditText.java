package com.valtalix.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for styled notes. The toggles switch a format over the selection; links and images
 * are set with UrlSpanEditor and ImageSpanEditor.
 */
public class RichEditText extends EditText {
    public static final ToggleAction<Boolean> BOLD = new StyleToggle(Typeface.BOLD);
    public static final ToggleAction<Boolean> ITALIC = new StyleToggle(Typeface.ITALIC);
    public static final ToggleAction<Boolean> UNDERLINE = new SpanToggle<>(UnderlineSpan.class);
    public static final ToggleAction<Boolean> STRIKETHROUGH = new SpanToggle<>(StrikethroughSpan.class);

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
