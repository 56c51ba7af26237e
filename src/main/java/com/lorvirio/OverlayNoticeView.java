/*
 * Overlay panel shown at the top centre for the alarm service, reporting back through
 * AfterHideListener. show() adds it to the window and makes it visible; the close icon dismisses
 * it, and the action button also opens the learning progress screen. onHide and dismiss both hide
 * the view but signal different callbacks.
 */
package com.lorvirio;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.dorratia.R;
import com.dorratia.learningProgress;
import com.service.NotificationBaseService;
import com.service.OverlayView;

public class OverlayNoticeView extends OverlayView
{
    private AfterHideListener listener = null;

    public OverlayNoticeView(NotificationBaseService service)
    {
        super(service, R.layout.notification_alarm, 1);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected void initViews()
    {
        findViewById(R.id.ivClose).setOnClickListener(v -> {
            dismiss();
        });
        // NEW_TASK is required because the activity is started from a service context, not an
        // activity.
        findViewById(R.id.btOverlayAlarm).setOnClickListener(v -> {
            dismiss();
            Intent newIntent = new Intent(getService(), learningProgress.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getService().startActivity(newIntent);
        });
    }

    @Override
    public int getLayoutGravity()
    {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected void onHide()
    {
        setVisibility(View.GONE);

        if (listener != null)
            listener.onHidden();
    }

    /**
     * Unlike onHide, reports onDismissed, which the service answers by stopping itself.
     */
    protected void dismiss()
    {
        setVisibility(View.GONE);

        if (listener != null)
            listener.onDismissed();
    }

    protected void show()
    {
        addToWindow();

        setVisibility(View.VISIBLE);
    }

    public void setAfterHideListener(AfterHideListener listener)
    {
        this.listener = listener;
    }

    public interface AfterHideListener
    {
        void onHidden();
        void onDismissed();
    }
}
