/*
 * A span that sets one fixed typeface on the paint both when text is drawn and when it is
 * measured. Layout widths are therefore computed with the same typeface that is rendered.
 */
package com.valtalix;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSpan extends MetricAffectingSpan {
	
	private final Typeface typeface;

	public FontSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	private static void applyTypeface(Paint paint, Typeface typeface){
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint drawState) {
		applyTypeface(drawState, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, typeface);
	}
}
