package com.valtalix;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Number picker that, unlike the platform NumberPicker, also takes a negative minimum: a plus
 * button, an editable number and a minus button. Values are kept within min..max.
 */
public class NumberPickerView extends LinearLayout {
	private int minValue = 0;
	private int maxValue = 100;
	private int value = 0;
	private EditText valueText;

	public NumberPickerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(v -> setValue(getValue() + 1));
		addView(plus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		valueText = new EditText(context);
		valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		valueText.setGravity(Gravity.CENTER);
		valueText.setEms(4);
		addView(valueText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(v -> setValue(getValue() - 1));
		addView(minus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setValue(value);
	}

	public void setMinValue(int min) {
		minValue = min;
		setValue(value);
	}

	public void setMaxValue(int max) {
		maxValue = max;
		setValue(value);
	}

	public void setValue(int newValue) {
		value = Math.max(minValue, Math.min(maxValue, newValue));
		valueText.setText(String.valueOf(value));
	}

	/** The typed number within min..max; text that is not a number gives the last set value. */
	public int getValue() {
		try {
			value = Math.max(minValue, Math.min(maxValue, Integer.parseInt(valueText.getText().toString().trim())));
		} catch (NumberFormatException e) {
		}
		return value;
	}
}
