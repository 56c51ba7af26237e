package com.dorratia;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

/**
 * Dialog click handler holding the plan dialog's controls. It hands them, with the dialog and the
 * pressed button, to studyplan_activity.saveReviewWordSettings, which does all the work.
 */
public final class StudyPlanDialogListener implements DialogInterface.OnClickListener {
	private final studyplan_activity activity;

	private final RadioButton radioOne;
	private final Button buttonOne;
	private final RadioButton radioTwo;
	private final Button buttonTwo;
	private final Button buttonThree;
	private final Button buttonFour;
	private final Button buttonFive;
	private final Button buttonSix;
	private final CheckBox checkBox;

	public StudyPlanDialogListener(studyplan_activity activity,
								   RadioButton radioOne, Button buttonOne,
								   RadioButton radioTwo, Button buttonTwo, Button buttonThree,
								   Button buttonFour, Button buttonFive, Button buttonSix, CheckBox chb) {
		this.activity = activity;

		this.radioOne = radioOne;
		this.buttonOne = buttonOne;
		this.radioTwo = radioTwo;
		this.buttonTwo = buttonTwo;
		this.buttonThree = buttonThree;
		this.buttonFour = buttonFour;
		this.buttonFive = buttonFive;
		this.buttonSix = buttonSix;
		this.checkBox = chb;
	}

	@Override
	public final void onClick(final DialogInterface dlg, int which) {
		// which is passed through unchanged, so the activity itself tells the pressed buttons
		// apart.
		activity.saveReviewWordSettings(radioOne, buttonOne, radioTwo, buttonTwo, buttonThree, buttonFour, buttonFive,
										buttonSix, checkBox, dlg, which);
	}
}
