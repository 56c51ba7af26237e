/*
 * Dialog click listener that hands the dialog, the clicked button and the settings controls it was
 * built with to MainActivity.saveReviewWordSettings, so the activity reads the controls itself
 * when the dialog is confirmed.
 */
package com.dorratia;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

/**
 * Passes the dialog click together with the dialog's controls on to the activity.
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {

	private final MainActivity activity;
	private final RadioButton nearRadioButton;
	private final RadioButton rangeRadioButton;
	private final Button dayInButton;
	private final Button date1Button;
	private final Button date2Button;
	private final Button dayButton;
	private final Button minButton;
	private final Button maxButton;
	private final CheckBox minMaxCheckBox;
	
	/**
	 * The parameter order puts dayInButton before rangeRadioButton, unlike the field order, so
	 * callers must follow this signature.
	 */
	public SettingsClickListener(MainActivity activity,
			RadioButton nearRadioButton, Button dayInButton, RadioButton rangeRadioButton,
			Button date1Button, Button date2Button,
			Button dayButton,
			Button minButton, Button maxButton,
			CheckBox minMaxCheckBox) {
		this.activity = activity;
		this.nearRadioButton = nearRadioButton;
		this.dayInButton = dayInButton;
		this.rangeRadioButton = rangeRadioButton;
		this.date1Button = date1Button;
		this.date2Button = date2Button;
		this.dayButton = dayButton;
		this.minButton = minButton;
		this.maxButton = maxButton;
		this.minMaxCheckBox = minMaxCheckBox;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Forwards dialog and which unchanged, together with the controls, in the same order the
		// constructor takes them.
		activity.saveReviewWordSettings(nearRadioButton, dayInButton, rangeRadioButton, date1Button, date2Button, 
				dayButton,
				minButton, maxButton, minMaxCheckBox, dialog, which);
	}
}
