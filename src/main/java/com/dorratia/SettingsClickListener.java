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
	private final RadioButton he;
	private final RadioButton et;
	private final Button speed;
	private final Button type;
	private final Button review;
	private final Button direction;
	private final Button cl;
	private final Button test;
	private final CheckBox so;
	
	/**
	 * Holds the dialog's controls rather than their values, so the activity reads their state at
	 * click time.
	 */
	public SettingsClickListener(MainActivity activity,
			RadioButton he, Button speed, RadioButton et,
			Button type, Button review,
			Button direction,
			Button cl, Button test,
			CheckBox so) {
		this.activity = activity;
		this.he = he;
		this.speed = speed;
		this.et = et;
		this.type = type;
		this.review = review;
		this.direction = direction;
		this.cl = cl;
		this.test = test;
		this.so = so;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The button id in which is forwarded unchanged, along with the dialog, for the activity
		// to act on.
		activity.saveReviewWordSettings(he, speed, et, type, review, 
				direction,
				cl, test, so, dialog, which);
	}
}
