package com.valtalix.richedit;

import android.text.Spannable;
import android.text.Spanned;

/**
 * Edits spans of one kind that carry a string value, such as a link URL or an image path.
 */
public abstract class SpanEditor<T> {
    public abstract String getSpanValue(T span);

    abstract T[] getSpans(Spannable spannable, int start, int end);

    public abstract T[] getSpansInRange(Spannable spannable, TextRange range);

    public abstract T createSpan(RichEditText view, String value);

    /**
     * Removes the spans in the selection. Unless value is null, a new span made from it then
     * covers the selection.
     */
    public void applyToSelection(RichEditText view, String value) {
        TextRange range = new TextRange(view);
        Spannable text = view.getText();
        for (T span : getSpansInRange(text, range)) {
            text.removeSpan(span);
        }
        if (value != null) {
            text.setSpan(createSpan(view, value), range.getStart(), range.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
