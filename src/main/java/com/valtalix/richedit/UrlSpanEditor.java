/*
 * Handles URL spans. A span's value is its URL, lookups return URLSpans overlapping a range, and
 * createSpan wraps the given string as-is, ignoring the view.
 */
package com.valtalix.richedit;

import android.text.Spannable;
import android.text.style.URLSpan;

public class UrlSpanEditor extends SpanEditor<URLSpan> {
    @Override
    public String getSpanValue(URLSpan span) {
        return span.getURL();
    }

    @Override
    URLSpan[] getSpans(Spannable spannable, int start, int end) {
        return spannable.getSpans(start, end, URLSpan.class);
    }

    @Override
    public URLSpan[] getSpansInRange(Spannable spannable, TextRange range) {
        return spannable.getSpans(range.getStart(), range.getEnd(), URLSpan.class);
    }

    @Override
    public URLSpan createSpan(RichEditText view, String url) {
        return new URLSpan(url);
    }
}
