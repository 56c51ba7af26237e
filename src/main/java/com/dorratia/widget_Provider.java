/*
 * A home-screen widget that shows one word and explanation pair per widget, keeping each widget's
 * settings in its own preferences file named "rm_prefer" plus the widget id. Updates, option
 * changes and the configuration screen's OK broadcast all lead to refreshWidgets. refreshWidgets
 * rebuilds the views of every widget of this provider, fills in the text through bindViews and
 * loadDictEntry, and attaches the tap actions each widget's preferences choose. Entries are cached
 * in preferences as one '='-separated string and stepped through with a stored display counter.
 */
package com.dorratia;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.service.OverlayWindow;
import com.service.VoiceService;

/**
 * 単語帳 Widget
 */
public class widget_Provider extends AppWidgetProvider {

    /**
     * bindViews writes this word and buildPendingIntent reads it in the same loop pass, so for
     * each widget the text must be bound before the tap actions are built.
     */
    String searchWord_wgt = "";

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager,
                appWidgetId, newOptions);

        refreshWidgets(context, appWidgetManager, appWidgetId, false);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears each removed widget's own preferences file so that its settings and cached lists
        // do not remain.
        for (int id : appWidgetIds) {
            // prefの削除
            SharedPreferences prefs = context.getSharedPreferences("rm_prefer" + id, Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
            }
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // 設定画面でOKが押されたときに呼ばれる
        if (action.equals("ACTION_PREFERENCE_OK_BUTTON")) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            Bundle extras = intent.getExtras();
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            refreshWidgets(context, appWidgetManager, appWidgetId, false);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Only the first id counts as the changed widget, so only that widget's counter moves
        // forward.
        int appWidgetId = appWidgetIds[0];

        refreshWidgets(context, appWidgetManager, appWidgetId, true);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * All of this provider's widgets are redrawn on every call, but the counter advances only for
     * the widget whose id equals changeId and only when updateCount is true. Any exception stops
     * the refresh silently, so widgets that have not been reached keep their old views.
     */
    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int changeId, boolean updateCount) {
        try {
            // In a process started for the widget alone, nothing else has bound the dictionary
            // to a context and loaded it.
            DictionaryManager.getInstance().initialize(context.getApplicationContext());

            ComponentName thisWidget = new ComponentName(context,
                    widget_Provider.class);

            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int widgetId : allWidgetIds) {

                RemoteViews remoteViews = new RemoteViews(
                        context.getPackageName(), R.layout.widget_layout);

                final SharedPreferences prefs = context.getSharedPreferences("rm_prefer" + widgetId, Activity.MODE_PRIVATE);

                // WidgetSetting呼び出しIconの設定
                Intent wdgtConfIntent = new Intent(context, widget_configure.class);
                //widgetIdの伝達
                wdgtConfIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Turning the intent into its own data URI makes it differ for each widget id, so
                // the PendingIntent with request code 0 is not shared between widgets.
                wdgtConfIntent.setData(Uri.parse(wdgtConfIntent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent wdgtSettingP = PendingIntent.getActivity(context, 0, wdgtConfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                //対象VIEW(コンポーネント)にWidgetSetting呼び出しPendingIntentを設定
                remoteViews.setOnClickPendingIntent(R.id.option_icon, wdgtSettingP);

                // 要素の設定
                bindViews(context, remoteViews, widgetId, updateCount && (changeId == widgetId));

                // アクションの設定
                String iconInvoke = prefs.getString("prefIconInvoke", "1");
                if (!iconInvoke.equals("0")) {
                    remoteViews.setOnClickPendingIntent(R.id.main_icon, buildPendingIntent(iconInvoke, context, widgetId));
                }

                String englishInvoke = prefs.getString("prefEnglishInvoke", "2");
                if (!englishInvoke.equals("0")) {
                    remoteViews.setOnClickPendingIntent(R.id.tv_name, buildPendingIntent(englishInvoke, context, widgetId));
                }

                String explainInvoke = prefs.getString("prefExplainInvoke", "3");
                if (!explainInvoke.equals("0")) {
                    remoteViews.setOnClickPendingIntent(R.id.tv_info, buildPendingIntent(explainInvoke, context, widgetId));
                }

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }

        } catch (Exception ignored) {
            // ignore
        }
    }

    private void bindViews(Context context, RemoteViews remoteViews, int widgetId, boolean updateCount) {
        // 文字色配列
        final int[] TextColors = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN,
                Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW,
                Color.DKGRAY, Color.GRAY, Color.LTGRAY};

        // 表示する辞書（Prefから読み込み）
        final SharedPreferences prefs = context.getSharedPreferences("rm_prefer" + widgetId, Activity.MODE_PRIVATE);

        // 辞書から要素を取得
        int dsp_cnt = prefs.getInt("widget_dsp_cnt", 0);
        String[] titles = {null,null};
        // The status is 0 for a freshly built list, 1 for a cached entry at the counter, 2 for the
        // old list with the counter wrapped, and negative when there is nothing to show.
        int dataStatus = loadDictEntry(widgetId, prefs, dsp_cnt, titles);
        if (dataStatus >= 0) {
            searchWord_wgt = titles[0];
            // 要素を設定
            if (titles[0] != null) {
                remoteViews.setTextViewText(R.id.tv_name, titles[0]);
            }
            if( titles[1] != null ) {
                remoteViews.setTextViewText(R.id.tv_info, titles[1]);
            }

            // 呼び出し回数を加算
            if ((updateCount) || (dataStatus == 0)) {
                // A fresh list restarts at the beginning. For example, with a counter of 7, a
                // fresh list and updateCount true, 1 is stored; a cached hit with updateCount true
                // stores 8 instead.
                if (dataStatus == 0) dsp_cnt = 0;
                if (updateCount) dsp_cnt = dsp_cnt + 1;
                // 回数を保存
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("widget_dsp_cnt", dsp_cnt);
                editor.apply();
            }
        } else {
            searchWord_wgt = "";
            remoteViews.setTextViewText(R.id.tv_name, context.getString(R.string.app_name));
            remoteViews.setTextViewText(R.id.tv_info, context.getString(R.string.first_run));
        }

        // 文字色を設定
        int color_id_str = Integer.valueOf(prefs.getString("prefTextColor", "0"));
        if (color_id_str >= TextColors.length) color_id_str = 0;
        remoteViews.setTextColor(R.id.tv_name, TextColors[color_id_str]);
        remoteViews.setTextColor(R.id.tv_info, TextColors[color_id_str]);

    }

    /**
     * The cache key is shared per book, except for book "20", which is keyed per widget because
     * each widget picks its own classify name there. The result array receives the word and its
     * explanation.
     */
    private int loadDictEntry(int widgetId, SharedPreferences prefs, int index, String[] result) {

        String dispBook = prefs.getString("prefDispBook", "0");
        String classifyName = null;
        String prefKey = dispBook.equals("20") ? "getDictData20_" + widgetId : "getDictData" + dispBook;

        // 前回の辞書データを取得
        String previousDict = prefs.getString(prefKey, null);
        if(previousDict != null) {
            String[] entries = previousDict.split("=");
            // The entries are word and explanation pairs. With "a=b=c=d", index 1 reads c and d,
            // while index 2 fails this test and falls through to rebuilding the list.
            if (index * 2 + 1 < entries.length) {
                result[0] = entries[index * 2];
                result[1] = entries[index * 2 + 1];
                return 1;
            }
        }
        // 見つからない場合は抽出する
        if(dispBook.equals("20")){
            classifyName = prefs.getString("widget_classify" + widgetId, null);
        }

        // If the book id is not numeric, the parse throws, and refreshWidgets catches it.
        String currentDict = StudySession.getInstance().buildQuickSummary(Integer.valueOf(dispBook), classifyName);
        if (currentDict != null) {
            // 今回の辞書データを設定
            SharedPreferences.Editor editor = prefs.edit();
            String key = dispBook.equals("20") ? "getDictData20_" + widgetId : "getDictData" + dispBook;
            editor.putString(key, currentDict);
            editor.apply();
            String[] entries = currentDict.split("=");
            if (1 < entries.length) {
                result[0] = entries[0];
                result[1] = entries[1];
                return 0;
            }
        }
        if(previousDict != null) {
            String[] entries = previousDict.split("=");
            if (1 < entries.length) {
                // 要素ゼロの辞書に対処
                index = index % (entries.length / 2);
                if (index * 2 < entries.length) {
                    result[0] = entries[index * 2];
                    result[1] = entries[index * 2 + 1];
                    return 2;
                }
            }
        }
        return -1;
    }

    /**
     * Maps an invoke code to a tap action. Code 2 opens the overlay service with the current word,
     * code 3 re-updates this widget alone, code 4 starts the voice service with the word, and any
     * other code opens MainActivity.
     */
    private PendingIntent buildPendingIntent(String iconInvoke, Context context, int widgetId) {
        switch (iconInvoke) {
            case "2": {
                Intent wdgtIntent = new Intent(context, OverlayWindow.class);
                // データを引き渡す（もしあれば）
                wdgtIntent.putExtra("search_key", searchWord_wgt);
                wdgtIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // A data URI that carries the widget id keeps each widget's service intent
                // separate, even though all of them use request code 0.
                wdgtIntent.setData(Uri.withAppendedPath(Uri.parse("webcall_widget://buttontwo/widgetid"), String.valueOf(widgetId)));
                return PendingIntent.getService(context, 0, wdgtIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case "3": {
                Intent wdgtIntent = new Intent(context, widget_Provider.class);
                // AppWidgetProviderを呼出
                wdgtIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                // データを引き渡す（もしあれば）
                wdgtIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                // The widget id as request code keeps each widget's update broadcast distinct.
                wdgtIntent.setData(Uri.parse(wdgtIntent.toUri(Intent.URI_INTENT_SCHEME)));
                // onUpdate receives just this one id, so a tap advances only this widget's
                // counter.
                return PendingIntent.getBroadcast(context, widgetId, wdgtIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case "4": {
                Intent wdgtIntent = new Intent(context, VoiceService.class);
                // データを引き渡す（もしあれば）
                wdgtIntent.putExtra("word", searchWord_wgt);
                wdgtIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                wdgtIntent.setData(Uri.withAppendedPath(Uri.parse("webcall_widget://buttonfour/widgetid"), String.valueOf(widgetId)));
                return PendingIntent.getService(context, 0, wdgtIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            default: {
                Intent wdgtConfIntent = new Intent(context, MainActivity.class);
                wdgtConfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                return PendingIntent.getActivity(context, 0, wdgtConfIntent, 0);
            }
        }
    }

}
