/*
 * Toggles one StyleSpan style, such as bold or italic, over a range. Matching is done by
 * getStyle() against styleType, so spans of other styles are left alone. applyStyle follows the
 * same remove-and-rebuild scheme as the span toggle, building new StyleSpan objects directly.
 * checkSpan reports whether the selection or caret lies inside a matching style.
 */
package com.valtalix.richedit;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class StyleToggle extends ToggleAction<Boolean> {
    /**
     * This is compared with StyleSpan.getStyle(). getSpans returns every StyleSpan, so this filter
     * decides which ones are touched.
     */
    private int styleType;

    StyleToggle(int styleType) {
        this.styleType = styleType;
    }

    private StyleSpan[] getStyleSpans(Spannable s, TextRange range) {
        return s.getSpans(range.getStart(), range.getEnd(), StyleSpan.class);
    }

    /**
     * Turning on leaves one span over the range joined with the matching spans' outside parts.
     * Turning off re-creates them, e.g. a matching span 0..20 with range 5..8 becomes 0..5
     * and 8..20.
     */
    void applyStyle(Spannable s, TextRange range, final Boolean param) {
        // MAX_VALUE and -1 are "not found" markers for the left and right outside parts.
        int leftEdge = Integer.MAX_VALUE;
        int rightEdge = -1;
        for (StyleSpan span : getStyleSpans(s, range)) {
            if (span.getStyle() == styleType) {
                int spanStart = s.getSpanStart(span);
                if (spanStart < range.getStart()) {
                    leftEdge = Math.min(leftEdge, spanStart);
                }
                int spanEnd = s.getSpanEnd(span);
                if (spanEnd > range.getEnd()) {
                    rightEdge = Math.max(rightEdge, spanEnd);
                }
                s.removeSpan(span);
            }
        }
        // For example, a matching span 3..7 with range 5..9 becomes one span 3..9.
        if (param) {
            s.setSpan(new StyleSpan(styleType), Math.min(range.getStart(), leftEdge), Math.max(range.getEnd(), rightEdge), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (leftEdge < Integer.MAX_VALUE) {
                s.setSpan(new StyleSpan(styleType), leftEdge, range.getStart(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (rightEdge > -1) {
                s.setSpan(new StyleSpan(styleType), range.getEnd(), rightEdge, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void applyToRange(RichEditText editor, final int start, final int end, final Boolean param) {
        // The TextRange constructor swaps reversed bounds, so start > end is accepted.
        applyStyle(editor.getText(), new TextRange(start, end), param);
    }

    @Override
    public void applyToSelection(RichEditText editor, final Boolean param) {
        applyStyle(editor.getText(), new TextRange(editor), param);
    }

    /**
     * For a selection, the first overlapping span of this style returns true. For a caret, a
     * matching span must exist on the left side, and then also on the right. The right side is not
     * checked if the left fails.
     */
    @Override
    public boolean checkSpan(RichEditText editor) {
        TextRange range = new TextRange(editor);
        Spannable lSpannable = editor.getText();
        boolean styleFoundAtLeft = false;
        boolean styleFoundAtRight = false;
        if (range.getStart() != range.getEnd()) {
            for (StyleSpan span : getStyleSpans(lSpannable, range)) {
                if (span.getStyle() == styleType) {
                    return true;
                }
            }
        } else {
            StyleSpan[] spansLeft = lSpannable.getSpans(range.getStart() - 1, range.getEnd(), StyleSpan.class);
            StyleSpan[] spansRight = lSpannable.getSpans(range.getStart(), range.getEnd() + 1, StyleSpan.class);
            for (StyleSpan span : spansLeft) {
                if (span.getStyle() == styleType) {
                    styleFoundAtLeft = true;
                    break;
                }
            }
            if (!styleFoundAtLeft)
                return styleFoundAtLeft;
            for (StyleSpan span : spansRight) {
                if (span.getStyle() == styleType) {
                    styleFoundAtRight = true;
                    break;
                }
            }
            return styleFoundAtRight;
        }
        // Reached only for a non-empty selection with no span of this style.
        return false;
    }

    @Override
    public Boolean isSpanActive(RichEditText editor) {
        return checkSpan(editor);
    }
}
