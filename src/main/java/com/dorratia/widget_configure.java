/*
 * A preference screen that configures one widget and writes to the same "rm_prefer" plus widget id
 * file that widget_Provider reads. Changing the displayed book removes that book's cached list so
 * the widget rebuilds it. Choosing "20" also opens a list of classify book names and stores the
 * pick for this widget. OK broadcasts ACTION_PREFERENCE_OK_BUTTON so the provider refreshes, and
 * then returns RESULT_OK; Cancel just finishes.
 */
package com.dorratia;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrodor.ClassifyManager;

import java.util.ArrayList;

public class widget_configure extends PreferenceActivity {

    /**
     * Set to INVALID_APPWIDGET_ID when the extras lack an id, and left at 0 when there are no
     * extras at all.
     */
    private int widgetId;   //ウィジェット割り当て用魔法のID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            widgetId = bundle.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID	);

        // Must come before addPreferencesFromResource so that the loaded preferences read and
        // write this widget's file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("rm_prefer" + widgetId);
        addPreferencesFromResource(R.xml.widget_prefer);

        DictionaryManager.getInstance().initialize(this);

        ListView listView = getListView();

        ListPreference lp = (ListPreference)findPreference("prefDispBook");
        // リスナの登録
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // The dialog is shown without blocking, so the listener returns and the value is
                // saved before a book is picked. If nothing is picked, no classify name is stored.
                if (newValue.toString().equals("20")){
                    ClassifyManager classifyManager = new ClassifyManager();
                    ArrayList<CharSequence> arrayList = new ArrayList<>(classifyManager.getBookNames());
                    final CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);
                    // ダイアログ表示
                    new AlertDialog.Builder(preference.getContext())
                            // リストアイテム設定
                            .setItems(items,
                                    // 列挙リスナ登録
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // ダイアログ閉じる
                                            dialog.dismiss();
                                            SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                                            editor.putString("widget_classify" + widgetId, items[which].toString());
                                            // Removes this widget's cached list so that
                                            // loadDictEntry builds a new one from the chosen
                                            // classify name.
                                            editor.remove("getDictData20_" + widgetId);
                                            editor.apply();
                                        }
                                    }
                            )
                            .show();
                }
                SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                // For "20" this removes the shared "getDictData20" key, while the per-widget key
                // is removed in the dialog above.
                editor.remove("getDictData" + newValue.toString());
                editor.apply();
                // 常にTrue
                return true;
            }
        });

        // Cancell,OKボタンの設定
        LinearLayout linearLayout = new LinearLayout(this);
        // 水平方向に変える
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        //「OK」ボタン
        final Button dckButton = new Button(this);
        //Buttonの表示文字列(@strings.xmlに格納)
        dckButton.setText(R.string.ok);
        //ボタンのサイズ
        dckButton.setWidth(180);
        dckButton.setHeight(50);
        //四隅への余白制定
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.addView(dckButton);

        //「Cancel」ボタン
        final Button canButton = new Button(this);
        //Buttonの表示文字列(@strings.xmlに格納)
        canButton.setText(R.string.cancel);
        //ボタンのサイズ
        canButton.setWidth(180);
        canButton.setHeight(50);
        //四隅への余白制定
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.addView(canButton);

        //ListView配下へButtonのLinearLayoutを設置
        listView.addFooterView(linearLayout);

        //「OK」ボタンのリスナ設定
        dckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An explicit component, so the broadcast reaches this app's provider, whose
                // onReceive matches on the action.
                Intent okIntent = new Intent(getApplicationContext(), widget_Provider.class);
                okIntent.setAction("ACTION_PREFERENCE_OK_BUTTON");
                okIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                sendBroadcast(okIntent);
                // The result carries the widget id that the provider refreshed. Cancel finishes
                // with the default result, RESULT_CANCELED.
                setResult(RESULT_OK, okIntent);

                finish();

            }
        });

        //「Cancel」ボタンのリスナ設定
        canButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

    }
}
