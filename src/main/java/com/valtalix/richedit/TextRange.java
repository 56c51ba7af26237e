/*
 * Holds an ordered pair of text offsets, always normalised by the constructors so that start <=
 * end. It can split a range into per-line pieces at '\n' characters and widen a range to whole
 * lines.
 */
package com.valtalix.richedit;

import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;

public class TextRange {
    /**
     * Fields are package-visible; writing them directly skips the swap the constructor performs.
     */
    int start = 0;
    int end = 0;

    public TextRange(int start, int end) {
        this.start = start;
        this.end = end;
        // Keep start <= end
        if (this.start > this.end) {
            int tmp = this.end;
            this.end = this.start;
            this.start = tmp;
        }
    }

    public TextRange(EditText view) {
        this(view.getSelectionStart(), view.getSelectionEnd());
    }

    /**
     * Newlines are excluded from the pieces. For example, "ab\ncd" over 0..5 gives 0..2 and 3..5.
     * A trailing newline yields a final empty range, and a range with no newline yields one range.
     */
    public static ArrayList<TextRange> splitLinesIn(CharSequence text, int pStart, int pEnd) {
        ArrayList<TextRange> ranges = new ArrayList<>();
        int lPos;
        int start;
        start = pStart;
        while (true) {
            lPos = TextUtils.indexOf(text, '\n', start, pEnd);
            if (lPos <= -1) {
                break;
            }
            ranges.add(new TextRange(start, lPos));
            start = lPos + 1;
        }
        ranges.add(new TextRange(start, pEnd));
        return ranges;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Does the same split as splitLinesIn, over this range's own bounds.
     */
    public ArrayList<TextRange> splitLines(CharSequence text) {
        ArrayList<TextRange> ranges = new ArrayList<>();

        int lPos;
        int start;
        start = this.start;
        while (true) {
            lPos = TextUtils.indexOf(text, '\n', start, this.end);
            if (lPos <= -1) {
                break;
            }
            ranges.add(new TextRange(start, lPos));
            start = lPos + 1;
        }
        ranges.add(new TextRange(start, this.end));
        return ranges;

    }

    public int getStart() {
        return start;
    }

    /**
     * Start moves back to just after the preceding '\n' or to 0. End moves forward until the
     * character at end is '\n' or end reaches length.
     */
    public TextRange expandToLines(CharSequence text) {
        int start;
        int end;
        start = this.start;
        while (start > 0) {
            if (text.charAt(start - 1) == '\n') {
                break;
            }
            start--;
        }
        // End stops on the '\n' itself, so the newline is excluded. For example, in "ab\ncd\nef"
        // the range 4..4 widens to 3..5.
        end = this.end;
        while (end < text.length()) {
            if (text.charAt(end) == '\n') {
                break;
            }
            end++;
        }
        return new TextRange(start, end);
    }
}
