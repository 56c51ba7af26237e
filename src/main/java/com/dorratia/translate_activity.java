package com.dorratia;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.AppUtils;

/**
 * English-Chinese translation screen: the typed text goes to TranslationService (eGoogle), which
 * turns English into Chinese and Chinese into English; the answer is shown below.
 */
public class translate_activity extends Activity {
    private EditText inputEdit = null;
    private TextView resultView = null;
    /**
     * The text of the request still waited for; answers for older texts are dropped.
     */
    private String pendingText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.translateEC);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        inputEdit = new EditText(this);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputEdit.setGravity(Gravity.TOP | Gravity.START);
        inputEdit.setMinLines(3);
        inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtils.fontSize);
        layout.addView(inputEdit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button translateButton = new Button(this);
        translateButton.setText(R.string.translate_google);
        translateButton.setOnClickListener(v -> translate());
        layout.addView(translateButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        resultView = new TextView(this);
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtils.fontSize);
        resultView.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(resultView);
        layout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);
    }

    private void translate() {
        String text = inputEdit.getText().toString().trim();
        if (text.length() == 0)
            return;
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.NetUnconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        pendingText = text;
        resultView.setText(R.string.load_data);
        TranslationService.lookup(getApplicationContext(), TranslationService.TranslationEngine.eGoogle, text,
                (succeed, lookupText, result) -> {
                    if (isFinishing() || !lookupText.equals(pendingText))
                        return;
                    pendingText = null;
                    if (succeed)
                        resultView.setText(result);
                    else
                        resultView.setText(R.string.no_data);
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
