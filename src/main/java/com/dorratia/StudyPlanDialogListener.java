/*
 * Forwards a button press in the review-word settings dialog to
 * studyplan_activity.saveReviewWordSettings. It passes on the two radio buttons, six buttons and
 * checkbox it captured when it was built. The listener holds no logic of its own. The widgets it
 * is given must be the ones inside the dialog it is attached to, because they are handed over
 * unchanged on every click.
 */
package com.dorratia;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

public final class StudyPlanDialogListener implements DialogInterface.OnClickListener {
	private final studyplan_activity activity;

	private final RadioButton rbNearDay;
	private final Button btnNearDay;
	private final RadioButton rbNearRange;
	private final Button btnRangeFrom;
	private final Button btnRangeTo;
	private final Button btnDay2Review;
	private final Button btnMinScore;
	private final Button btnMaxScore;
	private final CheckBox cbRange4Answer;

	public StudyPlanDialogListener(studyplan_activity activity,
								   RadioButton rbNearDay, Button btnNearDay,
								   RadioButton rbNearRange, Button btnRangeFrom, Button btnRangeTo,
								   Button btnDay2Review, Button btnMinScore, Button btnMaxScore, CheckBox cbRange4Answer) {
		this.activity = activity;

		this.rbNearDay = rbNearDay;
		this.btnNearDay = btnNearDay;
		this.rbNearRange = rbNearRange;
		this.btnRangeFrom = btnRangeFrom;
		this.btnRangeTo = btnRangeTo;
		this.btnDay2Review = btnDay2Review;
		this.btnMinScore = btnMinScore;
		this.btnMaxScore = btnMaxScore;
		this.cbRange4Answer = cbRange4Answer;
	}

	/**
	 * which is the DialogInterface button code; it and the dialog are passed through unchanged
	 * after the widgets.
	 */
	@Override
	public final void onClick(final DialogInterface dlg, int which) {
		activity.saveReviewWordSettings(rbNearDay, btnNearDay, rbNearRange, btnRangeFrom, btnRangeTo, btnDay2Review, btnMinScore,
										btnMaxScore, cbRange4Answer, dlg, which);
	}
}
