/*
 * Manages image spans in the rich text editor. applyToSelection first strips the image spans in
 * the selection; then, when given a path, it builds an img markup string, attaches a span from
 * createSpan to it, and inserts it at the selection start. createSpan decodes the file and shrinks
 * large bitmaps.
 */
package com.valtalix.richedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.valrivel.AppUtils;

public class ImageSpanEditor extends SpanEditor<ImageSpan> {
    @Override
    public String getSpanValue(ImageSpan span) {
        return span.getSource();
    }

    @Override
    public void applyToSelection(RichEditText view, String path) {
        TextRange range = new TextRange(view);
        Spannable spans = view.getText();
        // Only the span objects are removed; the characters they covered stay in the text.
        ImageSpan images[] = getSpansInRange(spans, range);
        for (ImageSpan span : images) {
            spans.removeSpan(span);
        }
        if (path != null) {
            ImageSpan imgSpan;
            // The span is set from index 1, so the leading newline stays plain text ahead of the
            // image.
            SpannableString source = new SpannableString("\n<img src=\"" + path + "\"/><br>");
            imgSpan = createSpan(view, path);
            // If the file cannot be decoded, nothing is inserted, although the old spans were
            // already removed above.
            if (imgSpan == null) {
                return;
            }
            source.setSpan(imgSpan, 1, source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.getText().insert(range.getStart(), source);
        }
    }

    @Override
    ImageSpan[] getSpans(Spannable spannable, int start, int end) {
        final ImageSpan[] spans = spannable.getSpans(start, end, ImageSpan.class);
        return spans;
    }

    @Override
    public ImageSpan[] getSpansInRange(Spannable spannable, TextRange range) {
        return spannable.getSpans(range.getStart(), range.getEnd(), ImageSpan.class);
    }

    @Override
    public ImageSpan createSpan(RichEditText view, String path) {
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        Drawable d = new BitmapDrawable(view.getResources(), bitmap);
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        // Either side, once doubled, must fit maxImageWidth; otherwise both sides are scaled by
        // one factor. For example, with a limit of 500, a 1200x600 image gets scale min(0.417,
        // 0.833) and becomes 500x250, keeping its aspect ratio.
        if (width * 2 > AppUtils.maxImageWidth || height * 2 > AppUtils.maxImageWidth) {
            float limit = AppUtils.maxImageWidth / 2;
            float scale = Math.min(limit / width, limit / height);
            width = Math.round(width * scale);
            height = Math.round(height * scale);
        }
        d.setBounds(0, 0, width, height);
        return new ImageSpan(d, path);
    }
}
