package com.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dict.lookup.WordLookup;

import com.valtalix.EntryActionMenu;
import com.valrivel.AppUtils;
import com.valrivel.PhoneticLookup;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.DictionaryManager;
import com.dorratia.TranslationService;
import com.dorratia.dict_list_activity;
import com.dorratia.star_dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Overlay popup for the clip text. It shows the local entry and phonetic, then appends StarDict
 * text and online translations.
 */
public class DictPopupView extends OverlayView {
    private TextView wordView, phoneticView, infoView;
    private ImageView starView;
    private TtsSpeaker ttsPlayer = null;
    private EntryActionMenu actionHelper = null;
    private Map<String, String> queryFields = null;
    private OnHideListener hideListener = null;
    /**
     * setClipString may store null; refreshContent and the translation callbacks check for it.
     */
    private String clipText = "";

    public DictPopupView(Service context) {
        super(context, R.layout.overlay, 1);
        this.ttsPlayer = SpeechHelper.initEngine(getService());
        this.actionHelper = new EntryActionMenu(getService(), this);
    }

    @Override
    public void release() {
        if (ttsPlayer != null) {
            ttsPlayer.shutdown();
            ttsPlayer = null;
        }
        super.release();
    }

    @Override
    protected void initViews() {
        wordView = findViewById(R.id.tvWord);
        phoneticView = findViewById(R.id.tvPhonetic);
        infoView = findViewById(R.id.tvInfo);
        starView = findViewById(R.id.ivStar);
        findViewById(R.id.ivClose).setOnClickListener(v -> hidePopup());
        wordView.setOnClickListener(v -> hidePopup());
        phoneticView.setOnClickListener(v -> hidePopup());

        findViewById(R.id.ivSpeak).setOnClickListener(v -> {
            if (ttsPlayer != null) {
                SpeechHelper.setEngine(ttsPlayer);
                SpeechHelper.speakTextNoWeb(clipText.toLowerCase(), false);
            }
        });

        findViewById(R.id.ivDictionary).setOnClickListener(v -> {
            hidePopup();
            Intent intent = new Intent(getService(), dict_list_activity.class);
            intent.putExtra("search_key", clipText.toLowerCase());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getService().startActivity(intent);
        });

        findViewById(R.id.ivWebDict).setOnClickListener(v -> {
            hidePopup();
            // queryFields normally comes from refreshContent. It is built here only when there was
            // no local entry and no translation: the lowercase word, a placeholder explanation and
            // USER "1".
            if (queryFields == null) {
                queryFields = new HashMap<>(5);
                queryFields.put("ItemName", clipText.toLowerCase());
                queryFields.put("ItemInfo", getService().getString(R.string.no_explain));
                queryFields.put("USER", "1");
            }
            actionHelper.openToWeb(queryFields, false);
        });

        findViewById(R.id.ivStarDict).setOnClickListener(v -> {
            hidePopup();
            if (queryFields == null) {
                queryFields = new HashMap<>(5);
                queryFields.put("ItemName", clipText.toLowerCase());
                queryFields.put("ItemInfo", getService().getString(R.string.no_explain));
                queryFields.put("USER", "1");
            }
            actionHelper.openStarDict(queryFields);
        });

        findViewById(R.id.ivNote).setOnClickListener(v -> {
            hidePopup();
            if (queryFields == null) {
                queryFields = new HashMap<>(5);
                queryFields.put("ItemName", clipText.toLowerCase());
                queryFields.put("ItemInfo", getService().getString(R.string.no_explain));
                queryFields.put("USER", "1");
            }
            actionHelper.showNoteOptions(queryFields);
        });

        findViewById(R.id.ivAddClassify).setOnClickListener(v -> {
            hidePopup();
            if (queryFields == null) {
                queryFields = new HashMap<>(5);
                queryFields.put("ItemName", clipText.toLowerCase());
                queryFields.put("ItemInfo", getService().getString(R.string.no_explain));
                queryFields.put("USER", "1");
            }
            actionHelper.showItem(queryFields);
        });
    }

    @Override
    public int getLayoutGravity() {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected void onHide() {
        hidePopup();
    }

    @Override
    protected void refreshContent() {
        if (clipText == null) return;
        DictionaryManager.getInstance().setContext(getService());
        // Display and all lookups use the lowercase form; e.g. "Apple" shows as "apple".
        String text = clipText.toLowerCase();
        wordView.setText(text);
        SharedPreferences prefs = AppUtils.getAppPrefs(getService());
        String phonetic = PhoneticLookup.find(getService(), text);
        phoneticView.setVisibility((phonetic != null) ? View.VISIBLE : View.GONE);
        if (phonetic != null) {
            android.graphics.Typeface tf = android.graphics.Typeface.createFromAsset(getService().getAssets(), "phonetic/phonetic.ttf");
            phoneticView.setTypeface(tf);
            String ipa = "";
            // Two transcriptions separated by ';'. show_phonetic below 20 (default 11) picks the
            // first, otherwise the second; e.g. "a;b" shows "/ a /" or "/ b /". Without ';' the
            // text is empty.
            int start = phonetic.indexOf(';');
            if (start != -1)
                ipa = "/ " + ((prefs.getInt("show_phonetic", 11) < 20) ? phonetic.substring(0, start) : phonetic.substring(start + 1)) + " /";
            phoneticView.setText(ipa);
        }
        boolean infoNote = prefs.getBoolean("m_bDispDescriptionRoot", true);
        queryFields = WordLookup.findEntry(getService(), text, infoNote);
        if (queryFields != null) {
            // Entries carrying "Stemmer" get no star and also request a Google translation.
            if (!queryFields.containsKey("Stemmer")) {
                int mk = 0;
                if (queryFields.containsKey("Mk")) {
                    String k = queryFields.get("Mk");
                    // The first char of Mk is read as a digit; e.g. "3" gives star level 3.
                    mk = k.charAt(0) - '0';
                }
                AppUtils.setStarImage(starView, mk, true);
                starView.setVisibility(View.VISIBLE);
            } else {
                starView.setVisibility(View.GONE);
                translateWithGoogle(text);
            }
            String all_info = StudySession.getInstance().getItemInfo(queryFields);
            if (infoNote) {
                // Breaks the line after the last "</f> ". pos + 4 keeps "</f>" and pos + 5 drops
                // the space; e.g. "..</f> root" becomes "..</f><br>root".
                int pos = all_info.lastIndexOf("</f> ");
                if (pos != -1) {
                    all_info = all_info.substring(0, pos + 4) + "<br>" + all_info.substring(pos + 5);
                }
                infoView.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(all_info)));
            } else {
                infoView.setText(AppUtils.stripFooterTag(all_info));
            }
            infoView.setVisibility(View.VISIBLE);
        } else {
            // infoView stays GONE as the marker for "no content yet", which the appending code
            // checks.
            starView.setVisibility(View.GONE);
            infoView.setText(R.string.no_data);
            infoView.setVisibility(View.GONE);
            translateWithGoogle(text);
        }

        // Results arrive asynchronously and are dropped unless lookupText still matches clipText,
        // ignoring case, so a stale lookup never lands on a newer word.
        if (AppUtils.isNetworkAvailable(getService())) {
            TranslationService.lookup(getService(), TranslationService.TranslationEngine.eiCIBA, text, (boolean succeed, final String lookupText, String result) -> {
                if (succeed && clipText != null && clipText.equalsIgnoreCase(lookupText)) {
                    try {
                        // GONE means nothing is shown yet, so it clears and shows; otherwise a
                        // blank line separates the sources.
                        if (infoView.getVisibility() == View.GONE) {
                            infoView.setText("");
                            infoView.setVisibility(View.VISIBLE);
                        } else
                            infoView.append("\n\n");
                        infoView.append(toSpanned("<font color=\"#797979\"><small>[iCIBA.com]</small></font><br>"));
                        infoView.append(result);
                        infoView.setMovementMethod(new ScrollingMovementMethod());
                    } catch (Exception ignore) {
                    }
                }
            });
        }
        // StarDict text is appended synchronously. Network results come later, so they follow it
        // in the view.
        showStarDict(text);
    }

    private void translateWithGoogle(String text) {
        if (AppUtils.isNetworkAvailable(getService())) {
            TranslationService.lookup(getService(), TranslationService.TranslationEngine.eGoogle, text, (boolean succeed, final String lookupText, String result) -> {
                if (succeed && clipText != null && clipText.equalsIgnoreCase(lookupText)) {
                    try {
                        // Without a local entry, fields are built so the action buttons carry the
                        // translation as ItemInfo.
                        if (queryFields == null) {
                            queryFields = new HashMap<>(5);
                            queryFields.put("ItemName", lookupText);
                            queryFields.put("USER", "1");
                        }
                        queryFields.put("ItemInfo", result);
                        if (infoView.getVisibility() == View.GONE) {
                            infoView.setText("");
                            infoView.setVisibility(View.VISIBLE);
                        } else
                            infoView.append("\n\n");
                        infoView.append(toSpanned("<font color=\"#797979\"><small>[" + getService().getString(R.string.translate_google) + "]</small></font><br>"));
                        infoView.append(result);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    private void showStarDict(String text) {
        String info = star_dictionary.lookupWord(getService(), text);
        if (info == null)
            return;
        if (infoView.getVisibility() == View.GONE) {
            infoView.setText("");
            infoView.setVisibility(View.VISIBLE);
        } else
            infoView.append("\n\n");
        SharedPreferences prefs = AppUtils.getAppPrefs(getService());
        String value = prefs.getString("m_dictBookName", null);
        infoView.append(toSpanned("<font color=\"#797979\"><small>[" + ((value == null) ? "StarDict" : value) + "]</small></font><br>"));
        value = prefs.getString("m_dictSameType", null);
        CharSequence word = info;
        // An "h" in m_dictSameType marks StarDict text as HTML.
        if (value != null && value.contains("h")) {
            word = toSpanned(info);
        } else {
            int pos;
            // indexOf(0) finds a NUL char. If one lies past index 1, only the text after it is
            // shown.
            if ((pos = info.indexOf(0)) != -1 && pos > 1) {
                word = info.substring(pos + 1);
            } else if (info.charAt(0) == '/') {
                pos = info.indexOf("/", 1);
                if (pos != -1)
                    info = info.substring(pos + 1);
                word = info.replaceAll(": ", "\n * ").replaceAll(" (?=[ *])", "\n ");
            }
        }
        infoView.append(word);
        infoView.setMovementMethod(new ScrollingMovementMethod());
    }

    @SuppressWarnings("deprecation")
    private android.text.Spanned toSpanned(String str) {
        // fromHtml(String) is deprecated from N; legacy mode gives the same result there.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) ? Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(str);
    }

    protected void hidePopup() {
        // Scrolling is removed while hidden; the content code sets it again when it appends.
        infoView.setMovementMethod(null);
        setVisibility(View.GONE);
        if (hideListener != null)
            hideListener.onHide();
    }

    protected void showPopup() {
        // Content is refreshed first. The web button then requires a network, and the StarDict
        // button requires it to be installed.
        refreshContent();
        findViewById(R.id.ivWebDict).setVisibility((actionHelper != null && AppUtils.isNetworkAvailable(getService())) ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivStarDict).setVisibility((actionHelper != null && actionHelper.isStarDictInstalled()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivNote).setVisibility((actionHelper != null) ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivAddClassify).setVisibility((actionHelper != null) ? View.VISIBLE : View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void setAfterHideListener(OnHideListener listener) {
        this.hideListener = listener;
    }

    void setClipString(String text) {
        clipText = text;
    }

    String getClipString() {
        return clipText;
    }

    public interface OnHideListener {
        void onHide();
    }
}
