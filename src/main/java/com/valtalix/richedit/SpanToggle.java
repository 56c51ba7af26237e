/*
 * Toggles one span class over a range. spanClass instances are created reflectively. applySpan
 * first removes every overlapping span and records how far they reached. It then adds one merged
 * span, or only the outside leftovers. checkSpan reports whether the selection or caret lies
 * inside such a span.
 */
package com.valtalix.richedit;

import android.text.Spannable;
import android.text.Spanned;

public class SpanToggle<T> extends ToggleAction<Boolean> {
    /**
     * newInstance needs an accessible no-arg constructor. If it fails, the exception is swallowed
     * after the loop has already removed the overlapping spans.
     */
    private Class<T> spanClass;

    SpanToggle(Class<T> spanclass) {
        this.spanClass = spanclass;
    }

    /**
     * Removes every overlapping span and remembers how far they reached outside the range. Turning
     * on covers start..end joined with those outside parts. Turning off rebuilds only the outside parts, e.g. a span 2..10
     * with range 4..6 becomes 2..4 and 6..10.
     */
    void applySpan(Spannable s, final int start, final int end, final Boolean param) {
        // The sentinels mean that no span started left of start (MAX_VALUE) or ran past end (-1).
        // Math.min and Math.max with start and end make them harmless when turning on.
        int leftEdge = Integer.MAX_VALUE;
        int rightEdge = -1;
        for (Object span : s.getSpans(start, end, this.spanClass)) {
            int spanStart = s.getSpanStart(span);
            if (spanStart < start) {
                leftEdge = Math.min(leftEdge, spanStart);
            }
            int spanEnd = s.getSpanEnd(span);
            if (spanEnd > end) {
                rightEdge = Math.max(rightEdge, spanEnd);
            }
            s.removeSpan(span);
        }
        try {
            if (param) {
                // For example, a span 2..10 with range 4..12 is replaced by one span 2..12.
                s.setSpan(spanClass.newInstance(), Math.min(start, leftEdge), Math.max(end, rightEdge), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (leftEdge < Integer.MAX_VALUE) {
                    s.setSpan(spanClass.newInstance(), leftEdge, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (rightEdge > -1) {
                    s.setSpan(spanClass.newInstance(), end, rightEdge, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
        }
    }

    void applySpanToRange(Spannable s, TextRange range, final Boolean param) {
        applySpan(s, range.getStart(), range.getEnd(), param);
    }

    @Override
    public void applyToRange(RichEditText editor, final int start, final int end, final Boolean param) {
        applySpan(editor.getText(), start, end, param);
    }

    @Override
    public void applyToSelection(RichEditText editor, final Boolean param) {
        this.applySpanToRange(editor.getText(), new TextRange(editor), param);
    }

    /**
     * A non-empty selection counts if any span of the class overlaps it. A caret must find spans
     * both one character before and one character after it; for example, a caret at 5 inside a
     * span 2..10 gives true.
     */
    @Override
    public boolean checkSpan(RichEditText editor) {
        TextRange range = new TextRange(editor);
        Spannable lSpannable = editor.getText();
        if (range.getStart() != range.getEnd()) {
            if (lSpannable.getSpans(range.getStart(), range.getEnd(), this.spanClass).length < 1) {
                return false;
            }
        } else {
            Object[] spansLeft = lSpannable.getSpans(range.getStart() - 1, range.getEnd(), this.spanClass);
            Object[] spansRight = lSpannable.getSpans(range.getStart(), range.getEnd() + 1, this.spanClass);
            return spansLeft.length > 0 && spansRight.length > 0;
        }
        return true;
    }

    @Override
    public Boolean isSpanActive(RichEditText editor) {
        return checkSpan(editor);
    }
}
