/*
 * Adapts a list of word keys to list rows, where each key's data is a string-keyed entry map
 * fetched from DictionaryManager and read or edited in place. Display options are read from
 * SharedPreferences in the constructor and changed later through setters, most of which refresh
 * the list only when asked to. getView fills each recycled row and attaches listeners that carry
 * the row index. When a listener fires, it fetches the entry again by that index and then opens a
 * lookup activity, an EntryActionMenu popup or an edit dialog. Edits write straight into the live
 * map and then call notifyDataSetChanged. The adapter is also the Html.ImageGetter that supplies
 * the icon appended to each name.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valtalix.EntryActionMenu;
import com.valrivel.PhoneticLookup;
import com.valrivel.AppUtils;
import com.valrivel.SpeechHelper;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Html.ImageGetter so the fromHtml helper can turn the "<img src=...>" tag that getView
 * appends to each name into a drawable.
 */
class WordListAdapter extends BaseAdapter implements Html.ImageGetter {

    
    private LayoutInflater inflater           = null;
    private List<String>   wordKeys           = null;
    /**
     * Colors by index: 0 is the name text, 1 is the phonetic and description text, and 2 and 3 are
     * the row backgrounds, used in turn by row parity.
     */
    private int[]          colors             = new int[] { Color.BLACK, 0xff1c3c1c, Color.WHITE, 0xe0e3f7f7 };
    private float          textSize           = 2;
    /**
     * The mode is compared with 0, 1 and 2 in getView. Mode 0 shows only the name, mode 1 shows
     * only the description, and mode 2 shows both with no switch button. A row whose entry has
     * "dsp" shows both in any mode other than 2.
     */
    private int            displayMode        = 2;                                                       
    private boolean        wordRootColor      = true;
    private boolean        showDescriptionRoot= true;                                                       
    private boolean        modifyNumber       = false;                                                      
    private boolean        showNumber         = true;                                                       
    private boolean        showLastDay        = true;                                                       
    /**
     * An odd value turns the phonetic line on. Below 20 the part before ';' is shown, and at 20 or
     * above the part after it.
     */
    private int            phoneticDisplay    = 10;                                                       
    private boolean        showStar           = true;                                                       

    
    /**
     * Written by the star click and long-click handlers and read later by the star menu callback,
     * so it holds the entry of the most recent star tap.
     */
    private HashMap<String, String>     currentItem = null;    
    private EntryActionMenu             panel       = null;    
    /**
     * -1 means selection is off. Otherwise it is an offset that is added to the panel's position
     * in getSelectedIndex.
     */
    private int                         selectedIndex = -1;
    private boolean                     webDict       = true;
    private Typeface                    regularTypeface = null;    
    private Typeface                    phoneticTypeface = null;    
    /**
     * A tooltip equal to this text, ignoring case, is not shown as a popup, and the touch goes on
     * to a dictionary lookup instead.
     */
    private String                      highlightWord = null;     

    
    private OnChangedListener changeListener = null;

    
    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView      nameView;
        TextView      phoneticView;
        TextView      infoView;
        TextView      numberView;
        ImageView     starView;
        Button        speechButton;
        Button        switchButton;
    }



    /**
     * Returns the live entry map held by DictionaryManager, so changes to it are kept. An out-of-range
     * position gives null.
     */
    private HashMap<String, String> getItemMap(int position) {
        // getItem bounds-checks the index, so a stale index from a listener gives null here
        // instead of throwing.
        String key = (String) getItem(position);
        if (key != null) {
            //noinspection unchecked
            return (HashMap<String, String>) DictionaryManager.getInstance().getEntry(key);
        }
        return null;
    }



    
    /**
     * Opens a dialog that edits the "So" and "Da" values of one entry. Nothing is written unless
     * OK is pressed.
     */
    private class ScoreDateClickListener implements View.OnClickListener {
        private int  wordIndex = 0;

        ScoreDateClickListener(int index) {
            wordIndex = index;
        }


        @Override
        public void onClick(View v) {
            // The entry is looked up again when clicked, because the list may have changed since
            // the row was bound.
            final HashMap<String, String> map = getItemMap(wordIndex);
            if (null == map) {
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(inflater.getContext());
            LinearLayout vlay = new LinearLayout(inflater.getContext());
            vlay.setOrientation(LinearLayout.VERTICAL);

            LinearLayout hlay1 = new LinearLayout(inflater.getContext());
            hlay1.setOrientation(LinearLayout.HORIZONTAL);

            TextView  scoreLabel = new TextView(inflater.getContext());
            scoreLabel.setText(R.string.test_score);
            hlay1.addView(scoreLabel);
            final Button scoreEditView = new Button(inflater.getContext());
            if (map.containsKey("So")) {
                scoreEditView.setText(map.get("So"));
            }
            // Tapping the button opens a range picker seeded with the current integer. Text that
            // doesn't parse gives a selection of 0, and the chosen value is written back into the
            // button's text.
            scoreEditView.setOnClickListener(v1 -> {
                final int DEFAULT_BASE = -20;
                final int RANGE_SIZE = 60;
                int select_index = 0;
                try {
                    String text = scoreEditView.getText().toString().trim();
                    select_index = Integer.valueOf(text);
                }
                catch (Exception ignored) {
                    ;
                }
                AppUtils.showRangePicker(inflater.getContext(), DEFAULT_BASE, RANGE_SIZE, select_index,
                        "score", current -> {
                            try {
                                scoreEditView.setText(String.valueOf(current));
                            }
                            catch (Exception ignored) {
                                ;
                            }
                        });

            });
            hlay1.addView(scoreEditView);

            vlay.addView(hlay1);

            LinearLayout hlay2 = new LinearLayout(inflater.getContext());
            hlay2.setOrientation(LinearLayout.HORIZONTAL);

            TextView  dateLabel = new TextView(inflater.getContext());
            dateLabel.setText(R.string.test_date);
            hlay2.addView(dateLabel);
            final Button dateEditView = new Button(inflater.getContext());
            if (map.containsKey("Da")) {
                dateEditView.setText(map.get("Da"));
            }
            dateEditView.setOnClickListener((View v12) -> {
                try {
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    // The limit is a count of months, and it lies nine months before the current
                    // one.
                    final int latestMonth = year * 12 + month - 9;

                    Context                              context = inflater.getContext();
                    DatePickerDialog.OnDateSetListener   listener = (DatePicker datePicker, int yr, int mn, int dy) -> {
                        String date = "∞";
                        // A date earlier than the limit is shown as "∞". For example, a day ten
                        // months back gives yr*12+mn one less than latestMonth. A day nine months
                        // back is still formatted as month/day. mn is 0-based, so one is added for
                        // display.
                        if (yr * 12 + mn >= latestMonth) {
                            date = String.format(Locale.getDefault(), "%02d/%02d", mn + 1, dy);
                        }
                        dateEditView.setText(date);
                    };
                    new DatePickerDialog(context, listener, year, month, day).show();
                }
                catch (Exception ignored) {
                    ;
                }
            });
            hlay2.addView(dateEditView);

            vlay.addView(hlay2);

            dialog.setView(vlay);
            // On OK, text that doesn't parse as an integer stores "So" as "0". An empty date text
            // removes "Da". The entry is marked for saving, the list is redrawn and the change
            // listener is told.
            dialog.setPositiveButton(R.string.ok, (DialogInterface dialog1, int ordinal) -> {
                int new_score = 0;
                try {
                    String text = scoreEditView.getText().toString().trim();
                    new_score = Integer.valueOf(text);
                }
                catch (Exception ignored) {
                    ;
                }
                String new_date = "";
                try {
                    new_date = dateEditView.getText().toString().trim();
                    // The entry is fetched again here, because the list may have changed while the
                    // dialog was open.
                    HashMap<String, String>  map1 = getItemMap(wordIndex);
                    if (map1 != null) {
                        map1.put("So", String.valueOf(new_score));
                        if (new_date.length() == 0) {
                            if (map1.containsKey("Da")) {
                                map1.remove("Da");
                            }
                        }
                        else {
                            map1.put("Da", new_date);
                        }
                        DictionaryManager.getInstance().markPendingSave();
                        notifyDataSetChanged();
                        if (changeListener != null) {
                            changeListener.onUpdated();
                        }
                    }
                }
                catch (Exception ignored) {
                    ;
                }
            });
            dialog.setNegativeButton(R.string.cancel, (DialogInterface dl, int w) -> dl.cancel());

            dialog.show();

        }
    }




    
    /**
     * Tells a tap from a long press on the name. A tap over the word text opens a lookup, and a
     * tap on the trailing icon opens the entry menu.
     */
    private class ItemNameTouchListener implements View.OnTouchListener {

        private int            wordIndex  = 0;
        private int            downX      = 0;
        private int            downY      = 0;
        private long           downTime   = 0;
        /**
         * False when getView found no way to look the word up, so a tap on the word text does
         * nothing.
         */
        private boolean        allowSpeech = false;    

        ItemNameTouchListener(int index, boolean allow) {
            wordIndex = index;
            allowSpeech = allow;
        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // A finger that moved more than 5 pixels along either axis between down and up is
                // treated as a scroll, not a tap.
                if (Math.abs(x - downX) > 5 || Math.abs(y - downY) > 5) {
                    break;
                }
                // A press held longer than one second shows the note options instead of doing the
                // tap action.
                if (System.currentTimeMillis() - downTime > 1000) {
                    HashMap<String, String> map1   = getItemMap(wordIndex);
                    if (map1 != null && panel != null) {
                        panel.showNoteOptions(map1);
                    }
                    break;
                }
                TextView          nameView = (TextView) v;
                Layout            layout = nameView.getLayout();
                if (layout != null) {
                    int lineIndex = layout.getLineForVertical(y);
                    int wordEnd   = layout.getOffsetForHorizontal(lineIndex, x);
                    HashMap<String, String>  map   = getItemMap(wordIndex);
                    if (map != null) {
                        String   itemName = nameView.getText().toString();
                        // getView ends the name text with an image, which Html turns into one
                        // trailing character. A touch offset before that last character counts as
                        // a tap on the word. For example, "cat", the space and the image make 5
                        // characters, so offsets 0 to 3 open the word and 4 or more open the menu.
                        if (itemName.length() - 1 > wordEnd) {  
                            if (allowSpeech) {
                                openWord(map);
                            }
                        } else {
                            if (panel != null) {
                                panel.showMenu(v, map, true);
                            }
                        }
                    }
                }
                break;
            }

            // Every event is consumed, including the DOWN event, so the UP event reaches this
            // listener and no click listener on the name view fires.
            return true;
        }

    }




    /**
     * On release over the description, picks the word under the finger. It then shows that word's
     * root note, or opens it in the web or offline dictionary.
     */
    private class DescriptionTouchListener implements View.OnTouchListener {

        private int  wordIndex = 0;

        DescriptionTouchListener(int index) {
            wordIndex = index;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Only UP is acted on. Returning true for DOWN keeps the gesture coming to this
            // listener.
            if (ev.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }
            TextView          infoView = (TextView) v;
            Layout            layout = infoView.getLayout();
            if (layout != null) {
                int lineIndex  = layout.getLineForVertical((int)ev.getY());
                int touchOffset = layout.getOffsetForHorizontal(lineIndex, (int)ev.getX());
                String info       = infoView.getText().toString();
                int    index      = 0;
                int    wordStart  = 0;
                int    wordEnd    = -1;
                // find the space- or newline-delimited word under the touched offset
                while (index < touchOffset) {
                    index ++;
                    // Spaces are searched first. A newline is looked for only once no space
                    // follows, so a word is taken to end at the next space while any space
                    // remains.
                    int space = info.indexOf(" ", index);
                    if (-1 == space) { 
                        index = info.indexOf("\n", index);
                    }
                    else {
                        index = space;
                    }
                    if (-1 == index) { 
                        break;
                    }
                    // A delimiter before the touch moves the word start past it. The first
                    // delimiter at or after the touch ends the word and the loop. For example, in
                    // "to run fast" with offset 5, the space at 2 sets the start to 3 and the
                    // space at 6 ends it, giving "run".
                    if (index < touchOffset) {    
                        wordStart = index + 1;
                        continue;
                    }
                    wordEnd = index;
                }
                if (-1 != wordEnd) {
                    info = info.substring(wordStart, wordEnd);
                    // Only words made of ASCII letters, spaces, hyphens and parentheses are looked
                    // up. Words with digits or other characters are ignored.
                    if (info.matches("^[a-zA-Z \\-()]+$")) {
                        String   tooltip = RootNoteLoader.findNote(info, getItemMap(wordIndex));
                        if (tooltip != null) {
                            if (highlightWord == null || !tooltip.equalsIgnoreCase(highlightWord)) {
                                // A two-key map is built for the popup, so the word and its
                                // tooltip are shown in the same shape as a real entry.
                                HashMap<String, String> item_map = new HashMap<>(2);
                                item_map.put("ItemName", info);
                                item_map.put("ItemInfo", tooltip);
                                if (panel != null) {
                                    panel.showMenu(v, item_map, false);
                                }
                                return true;
                            }
                        }

                        if (!SpeechHelper.hasInternet && !panel.isStarDictInstalled()) {
                            return true;
                        }
                        int  type = 0;
                        // The web activity is used when the web option is on and there is
                        // internet, or when the offline dictionary isn't installed. Otherwise
                        // star_dictionary is opened.
                        if ((webDict && SpeechHelper.hasInternet) || !panel.isStarDictInstalled()){
                            type = 1;
                        }
                        Intent intent = new Intent(inflater.getContext(),
                                (type != 0 ? to_web_activity.class : star_dictionary.class));
                        Bundle bun = new Bundle();
                        bun.putString("searchkey", info);
                        intent.putExtras(bun);
                        inflater.getContext().startActivity(intent);
                    }
                }
            }
            return true;
        }


    }




    /**
     * The list is held by reference, not copied, so removeFiltered and setWords act on the
     * caller's list. Preference defaults match the field initializers, so a null preferences
     * object leaves the same settings.
     */
    WordListAdapter(Context context, List<String> words, float size) {
        inflater = LayoutInflater.from(context);
        wordKeys   = words;
        textSize = size; 
        SharedPreferences  settings = AppUtils.getAppPrefs(context);
        if (settings != null) {
            webDict = settings.getBoolean("m_bWebDict", true);
            wordRootColor = settings.getBoolean("m_bWordRootColor", true);
            showDescriptionRoot= settings.getBoolean("m_bDispDescriptionRoot", true);
            phoneticDisplay=settings.getInt("show_phonetic", 10);
            modifyNumber=settings.getBoolean("m_bModifyNumber",false);
            showNumber=settings.getBoolean("m_bDispNumber", true);
            showLastDay=settings.getBoolean("m_bDispLastday", true);
            showStar= settings.getBoolean("m_bDispStar", true);
        }
        regularTypeface = AppUtils.getAppTypeface(context);
        // This typeface is applied only to the phonetic line. Names and descriptions use the app
        // typeface.
        phoneticTypeface = Typeface.createFromAsset(context.getAssets(), "phonetic/phonetic.ttf");
        panel = new EntryActionMenu(inflater.getContext());
    }


    /**
     * Opens the lookup activity for an entry's name, with the HTML tags removed.
     */
    private void openWord(HashMap<String, String> item) {
        String   searchKey = item.get("ItemName");
        searchKey = AppUtils.stripHtmlTags(searchKey);
        // A name that is null or empty once the tags are removed opens nothing, and the entry
        // isn't touched.
        if (searchKey == null || searchKey.length() == 0) {
            return;
        }
        // With selection on, the entry is given "Pk" = "1" and "Id" = "0" in the live map, and the
        // selection offset moves forward by one.
        if (-1 != selectedIndex) {
            item.put("Pk", "1");
            item.put("Id", "0");
            selectedIndex += 1;
        }
        int  type = 0;
        if ((webDict && SpeechHelper.hasInternet) || !panel.isStarDictInstalled()){
            type = 1;
        }
        Intent intent = new Intent(inflater.getContext(),
                (type != 0 ? to_web_activity.class : star_dictionary.class));
        Bundle bun = new Bundle();
        bun.putString("searchkey", searchKey);
        intent.putExtras(bun);
        inflater.getContext().startActivity(intent);
    }



    /**
     * The first character of src picks the icon: '1' gives note_book, '2' gives arrow_right and
     * any other character gives no_wifi. A second character 'C' layers user_upright over it, so
     * "2C" gives the arrow with that overlay. An empty src would throw at charAt(0).
     */
    @Override
    public Drawable getDrawable(String source) {
        Drawable   drawable = null;
        char ch = source.charAt(0);
        switch(ch) {
            case '1':
                drawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.note_book);
                break;
            case '2':
                drawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.arrow_right);
                break;
            default:
                drawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.no_wifi);
                break;
        }

        // Both branches size the result to the same square, star_button_size on each side, so the
        // icon lines up with the text whether it is layered or not.
        if (source.length() > 1 && source.charAt(1) == 'C') {
            Drawable d2 = ContextCompat.getDrawable(inflater.getContext(), R.drawable.user_upright);
            Drawable [] ds = new Drawable[2];
            ds[0] = drawable; ds[1] = d2;
            drawable = new LayerDrawable(ds);
            drawable.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
        }
        else {
            drawable.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
        }
        return drawable;
    }



    /**
     * If source is not simply text, can use Html.fromHtml to get styled text.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String source) {
        // Both branches parse in legacy mode. The older overload is used below API N, where the
        // flags parameter doesn't exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(source, this, null);
        }
        else {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, this, null);
        }
    }



    /**
     * Applies a new mark to every listed entry and returns how many entries changed. Bit k of mask
     * allows an existing mark k+1 to be replaced. An unmarked entry always takes a positive new
     * mark. For example, with mask 5 (binary 101), marks 1 and 3 are replaced but mark 2 is kept.
     * A new mark of 0 removes "Mk" from the entries it is allowed to change.
     */
    int applyMark(int mask, int markNew) {
        int changeNumber = 0;
        for (String key : wordKeys) {
            Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
            if (entry == null) {
                continue;
            }
            int markOld = 0;
            if (entry.containsKey("Mk")) {
                // A mark is stored as one digit character, so values run from 0 to 9 and the digit
                // is read back by subtracting '0'.
                markOld = entry.get("Mk").charAt(0) - '0';
            }
            if (markOld == markNew) {
                continue;
            }
            if (markOld == 0 && markNew > 0) {
                entry.put("Mk", String.valueOf((char)(markNew + '0')));
                ++changeNumber;
                continue;
            }
            if (markOld > 0 && (mask & (1 << (markOld - 1))) != 0) {
                if (markNew > 0) {
                    entry.put("Mk", String.valueOf((char)(markNew + '0')));
                }
                else {
                    entry.remove("Mk");
                }
                ++changeNumber;
            }
        }
        // The marks-changed flag is raised only when at least one entry changed. The list is not
        // redrawn here.
        if (changeNumber > 0) {
            DictionaryManager.getInstance().setMarksChanged(true);
        }
        return changeNumber;
    }


    /**
     * Does nothing while selection is off. Otherwise the offset goes back to 0 and is sent to the
     * panel.
     */
    void resetSelection() {
        if (selectedIndex == -1) {
            return;
        }
        selectedIndex = 0;
        if (panel != null) {
            panel.setPosition(selectedIndex);
        }
    }



    /**
     * The app typeface is read again with the size, so a change to the app's font setting is
     * picked up on the next redraw.
     */
    void setTextSize(float size, boolean update) {
        textSize = size;
        regularTypeface = AppUtils.getAppTypeface(inflater.getContext());
        if (update) {
            notifyDataSetChanged();
        }

    }

    /**
     * Valid indexes are 0 to 3, matching the uses described on the colors field. Any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    void setColor(int index, int color, boolean update) {
        colors[index] = color;
        if (update) {
            notifyDataSetChanged();
        }
    }


    void setChangeListener(OnChangedListener updateListener) {
        changeListener = updateListener;
    }


    void setHighlight(String word) {
        highlightWord = word;
    }


    @Override
    public int getCount() {
        if (wordKeys != null) {
            return wordKeys.size();
        }
        return 0;
    }


    /**
     * An index out of range, or a null list, gives null instead of throwing. getItemMap relies on
     * this.
     */
    @Override
    public Object getItem(int index) {
        if (wordKeys != null && index >= 0 && index < wordKeys.size()) {
            return wordKeys.get(index);
        }
        return null;
    }


    @Override
    public long getItemId(int index) {
        return index;
    }


    /**
     * Every listener and visibility is set again on each call, because a recycled row still
     * carries the settings of the row it showed before.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int        syncLabel = 0;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row2, parent, false);
            holder = new ViewHolder();

            holder.nameView  = convertView.findViewById(R.id.ItemName);
            holder.phoneticView = convertView.findViewById(R.id.ItemPhonetic);
            holder.infoView  = convertView.findViewById(R.id.ItemInfo);
            holder.numberView   = convertView.findViewById(R.id.ItemNumber);
            holder.starView  = convertView.findViewById(R.id.ItemStar);
            holder.speechButton = convertView.findViewById(R.id.ItemSpeechBtn);
            holder.switchButton = convertView.findViewById(R.id.ItemSwitchTag);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        int flags = 0;
        // With no list, the row is returned as it was inflated or recycled. The background is not
        // set for it.
        if (wordKeys == null) {
            return convertView;
        }
        HashMap<String, String>   map = getItemMap(index);
        if (map != null) {
            String              itemName = map.get("ItemName");
            String              itemNameClean = AppUtils.stripHtmlTags(itemName);
            String              itemInfo = StudySession.getInstance().getItemInfo(map);
            if (null == itemInfo) {
                itemInfo = "";
            }

            // A "</f> " marker in the description moves the text after it onto a new line.
            // substring(0, pos+4) keeps "</f>" and substring(pos+5) drops the space, so "<f>x</f>
            // rest" becomes "<f>x</f><br>rest". With no marker, a non-empty "R" value is put on a
            // line above the description.
            if (showDescriptionRoot) {
                loc_1:
                {
                    int  pos = itemInfo.lastIndexOf("</f> ");
                    if (pos == -1) {
                        if (!map.containsKey("R") || map.get("R").length() <= 0) {
                            break loc_1;
                        }
                        itemInfo = map.get("R") + "<br>" + itemInfo;
                        break loc_1;
                    }
                    itemInfo = itemInfo.substring(0, pos + 4) + "<br>" + itemInfo.substring(pos + 5);
                }
            }
            else {
                itemInfo = AppUtils.stripFooterTag(itemInfo);
            }

            // with root coloring, a name without markup is replaced by the entry's "N" form
            if (wordRootColor) {
                // Equal lengths before and after stripping mean the name has no markup, and then
                // the entry's "N" form is used for coloring.
                if (itemName.length() == itemNameClean.length() && map.containsKey("N")) {
                    itemName = map.get("N");
                }
            }

            if ((phoneticDisplay % 2) > 0) {
                String   phonetic = null;
                if (map.containsKey("Ph")) {
                    phonetic = map.get("Ph");
                }
                else {
                    // The lookup result is cached in the live entry as "Ph". A failed lookup
                    // stores "", so the lookup isn't tried again for that entry.
                    phonetic = PhoneticLookup.find(inflater.getContext(), itemNameClean);
                    if (null == phonetic) {
                        phonetic = "";
                    }
                    map.put("Ph", phonetic);
                }
                // A phonetic value is shown only if it is longer than one character and has a ';'.
                // For example, with display value 21, "a;b" becomes "/ b /".
                if (phonetic != null && phonetic.length() > 1) {
                    int  pos = phonetic.indexOf(';');
                    if (-1 != pos) {
                        if (phoneticDisplay < 20) {
                            phonetic = phonetic.substring(0, pos);
                        }
                        else {
                            phonetic = phonetic.substring(pos + 1);
                        }
                        phonetic = "/ " + phonetic + " /";
                        holder.phoneticView.setTypeface(phoneticTypeface);
                        holder.phoneticView.setTextColor(colors[1]);
                        holder.phoneticView.setText(phonetic);
                        syncLabel = 1;
                    }
                }
            }

            // The name text set here is replaced further down by the same name with the source
            // icon appended.
            holder.nameView.setTextColor(colors[0]);
            if (wordRootColor) {
                holder.nameView.setText(fromHtml(DictionaryManager.getInstance().htmlTagsToFont(itemName)));
            }
            else {
                holder.nameView.setText(itemNameClean);
            }

            holder.infoView.setTextColor(colors[1]);
            String  sourceFormatted = itemInfo;
            if (showDescriptionRoot) {
                sourceFormatted = DictionaryManager.getInstance().htmlTagsToFont(sourceFormatted);
            }
            holder.infoView.setText(fromHtml(sourceFormatted));
            if (regularTypeface != null) {
                holder.nameView.setTypeface(regularTypeface);
                holder.infoView.setTypeface(regularTypeface);
            }

            if (displayMode != 2) {
                // flags becomes 1 when the entry has "dsp", and it then shows both name and
                // description.
                flags |= (map.containsKey("dsp") ? 1 : 0);
                holder.switchButton.setVisibility(View.VISIBLE);
                // The switch button adds or removes "dsp" on the live entry and redraws, which
                // switches the row between showing both parts and showing the mode's default.
                holder.switchButton.setOnClickListener((View v) -> {
                    HashMap<String, String>  itemMap = getItemMap(index);
                    if (itemMap != null) {
                        if (itemMap.containsKey("dsp")) {
                            itemMap.remove("dsp");
                        }
                        else {
                            itemMap.put("dsp", "1");
                        }
                        notifyDataSetChanged();
                    }
                });
            }
            else {
                holder.switchButton.setVisibility(View.GONE);
            }
            // The phonetic line is shown only when the name is shown and a phonetic was set above
            // (syncLabel is 1).
            if (0 == displayMode || 2 == displayMode || flags != 0) {
                holder.nameView.setVisibility(View.VISIBLE);
                if (syncLabel != 0) {
                    holder.phoneticView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.phoneticView.setVisibility(View.GONE);
                }
            }
            else {
                holder.nameView.setVisibility(View.GONE);
                holder.phoneticView.setVisibility(View.GONE);
            }
            if (displayMode == 1 || displayMode == 2 || flags != 0) {
                holder.infoView.setVisibility(View.VISIBLE);
            }
            else {
                holder.infoView.setVisibility(View.GONE);
            }
            // Names are drawn 2 units larger than the phonetic and description text.
            holder.nameView.setTextSize(textSize + 2);
            holder.phoneticView.setTextSize(textSize);
            holder.infoView.setTextSize(textSize);

            if (showNumber) {
                int score = 0;
                String scoreText = "";
                if (map.containsKey("So")) {
                    try {
                        scoreText = map.get("So");
                        // A "So" value that doesn't parse leaves the number at 0, which is drawn
                        // in blue, but the raw text is still shown.
                        score = Integer.valueOf(scoreText);
                    }
                    catch (Exception ignored) {
                        ;
                    }
                }
                // The "Da" value goes on a second line under the number.
                if (showLastDay && map.containsKey("Da")) {
                    scoreText = scoreText + "\n" + map.get("Da");
                }
                holder.numberView.setText(scoreText);
                // Values of -5 or less are drawn in red, other negative values in magenta and
                // everything else in blue. For example, "-3" is magenta.
                if (score <= -5) {
                    holder.numberView.setTextColor(Color.RED);
                }
                else if (score < 0){
                    holder.numberView.setTextColor(0xffff00ff);
                }
                else {
                    holder.numberView.setTextColor(Color.BLUE);
                }
            }
            else if (showLastDay && map.containsKey("Da")) {
                holder.numberView.setText(map.get("Da"));
                holder.numberView.setTextColor(Color.BLUE);
            }
            else {
                holder.numberView.setText("");
            }
            // The edit dialog can be opened only when editing is on and a number or date is shown.
            // Otherwise the recycled listener is removed.
            if (modifyNumber && (showNumber || showLastDay)) {
                holder.numberView.setOnClickListener(new ScoreDateClickListener(index));
            }
            else {
                holder.numberView.setOnClickListener(null);
            }
            holder.numberView.setVisibility(View.VISIBLE);

            if (showStar) {
                int star_index = 0;
                if (map.containsKey("Mk")) {
                    star_index = map.get("Mk").charAt(0) - '0';
                }
                AppUtils.setStarImage(holder.starView, star_index, true);
                // The star menu starts from the current mark. The chosen mark n is stored as the
                // digit character n+'0' in the entry held by currentItem.
                holder.starView.setOnClickListener((View v) -> {
                    currentItem = getItemMap(index);
                    if (currentItem == null) {
                        return;
                    }
                    int mask = 0;
                    if (currentItem.containsKey("Mk")) {
                        mask = currentItem.get("Mk").charAt(0) - '0';
                    }
                    AppUtils.showStarMenu(inflater.getContext(), null, v,
                            true, mask, true, n -> {
                                if (currentItem != null) {
                                    currentItem.put("Mk", String.valueOf((char)(n + '0')));
                                    DictionaryManager.getInstance().setMarksChanged(true);
                                    notifyDataSetChanged();
                                }
                            });

                });
                // A long press turns any nonzero mark into "0", and turns a mark that is missing
                // or "0" into "3".
                holder.starView.setOnLongClickListener((View v) -> {
                    currentItem = getItemMap(index);
                    if (currentItem != null) {
                        if (currentItem.containsKey("Mk") && '0' != currentItem.get("Mk").charAt(0)) {
                            currentItem.put("Mk", "0");
                        } else {
                            currentItem.put("Mk", "3");
                        }
                        DictionaryManager.getInstance().setMarksChanged(true);
                        notifyDataSetChanged();
                    }
                    return true;
                });
            }
            holder.starView.setVisibility(showStar ? View.VISIBLE : View.GONE);

            // icon source: 1 = local word file, 2 = online, 3 = offline dictionary
            boolean   canLookup = true;
            String src;
            // Priority order: a local word file gives "1", otherwise internet gives "2", otherwise
            // "3". Only in the last case does the ability to look up depend on the offline
            // dictionary being installed.
            if (panel.hasWordFile(itemNameClean)) {
                src = "1";
            }
            else if (SpeechHelper.hasInternet) {
                src = "2";
            }
            else {
                canLookup = panel.isStarDictInstalled();
                src = "3";
            }

            // The "C" suffix makes getDrawable layer the user overlay on the icon.
            if (StudySession.getInstance().isUseUserInfo() && map.containsKey("UsI")) {
                src += "C";
            }
            // The image is placed last in the name text. ItemNameTouchListener uses that last
            // character to tell a tap on the icon from a tap on the word.
            String nameHtml = (wordRootColor ? DictionaryManager.getInstance().htmlTagsToFont(itemName) : itemNameClean)
                    + "&ensp;<img src=" + src + "/>";
            holder.nameView.setText(fromHtml(nameHtml));

            holder.nameView.setOnTouchListener(new ItemNameTouchListener(index, canLookup));

            // When no lookup is possible, the description listener is removed so a recycled row
            // can't start one.
            if (canLookup) {
                holder.infoView.setOnTouchListener(new DescriptionTouchListener(index));
            }
            else {
                holder.infoView.setOnTouchListener(null);
            }

            if (SpeechHelper.canSpeak()) {
                holder.speechButton.setVisibility(View.VISIBLE);
                holder.speechButton.setOnClickListener((View v) -> {
                    // The entry is looked up again at click time and may be null if the list has
                    // shrunk since binding.
                    HashMap<String, String> item_map = getItemMap(index);
                    SpeechHelper.speakItem(item_map);
                });
            } else {
                holder.speechButton.setVisibility(View.GONE);
            }
        }

        // Rows alternate background by index parity. For example, row 5 uses colors[3] and row 4
        // uses colors[2].
        convertView.setBackgroundColor(colors[index % 2 + 2]);

        return convertView;

    }



    void setDisplayMode(int mode, boolean update) {
        displayMode = mode;
        if (update) {
            notifyDataSetChanged();
        }

    }

    interface OnChangedListener {
        void onUpdated();
    }


    /**
     * An empty string removes "Da" from every listed entry, and any other string is stored as
     * "Da". Nothing is marked for saving here.
     */
    void setDate(String today, boolean update) {
        boolean to_clean = today.equals("");
        for (String key : wordKeys) {
            Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
            if (entry == null) {
                continue;
            }
            if (to_clean) {
                if (entry.containsKey("Da")) {
                    entry.remove("Da");
                }
            } else {
                entry.put("Da", today);
            }
        }
        if (update) {
            notifyDataSetChanged();
        }
    }


    /**
     * The list is stored by reference, and the view is always refreshed.
     */
    void setWords(List<String> words) {
        wordKeys = words;
        notifyDataSetChanged();
    }

    void setWebDict(boolean web) {
        webDict = web;
    }

    void setPanelListener(boolean canDelete, EntryActionMenu.DeleteListener listener) {
        if (panel != null) {
            panel.setDeleteListener(canDelete, listener);
        }
    }

    void setDescriptionRoot(boolean on, boolean update) {
        showDescriptionRoot = on;
        if (update) {
            notifyDataSetChanged();
        }
    }


    void setPanelCallback(boolean delete, boolean long_tap, EntryActionMenu.EditListener listener) {
        if (panel != null) {
            panel.setEditOptions(delete, long_tap, listener);
        }
    }



    /**
     * Returns -1 while selection is off. Otherwise it returns the adapter's offset plus the
     * panel's position.
     */
    int getSelectedIndex() {
        if (-1 == selectedIndex) {
            return -1;
        }
        if (panel != null) {
            return selectedIndex + panel.getPosition();
        }
        return selectedIndex;
    }

    void setPhoneticDisplay(int pd, boolean update) {
        phoneticDisplay = pd; 
        if (update) {
            notifyDataSetChanged();
        }
    }

    /**
     * The string "0" removes "So" from every listed entry, and any other value is stored as it is.
     * The value isn't checked to be an integer.
     */
    void setScore(String score_s, boolean update) {
        boolean to_clean = score_s.equals("0");
        for (String key : wordKeys) {
            Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
            if (entry == null) {
                continue;
            }
            if (to_clean) {
                if (entry.containsKey("So")) {
                    entry.remove("So");
                }
            } else {
                entry.put("So", score_s);
            }
        }
        if (update) {
            notifyDataSetChanged();
        }
    }



    /**
     * Removing "dsp" returns every row to the layout of the current display mode.
     */
    void clearDisplayFlags(boolean update) {
        for (String key : wordKeys) {
            Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
            if (entry != null && entry.containsKey("dsp")) {
                entry.remove("dsp");
            }
        }
        if (update) {
            notifyDataSetChanged();
        }
    }


    void setShowLastDay(boolean on, boolean update) {
        showLastDay = on; 
        if (update) {
            notifyDataSetChanged();
        }
    }



    /**
     * Filter 1 drops keys whose "Pk" value starts with '0', and filter 2 drops keys with no "Ne"
     * value. Any other filter drops nothing. Only the shared key list shrinks. The entries in
     * DictionaryManager aren't changed here.
     */
    void removeFiltered(int filter, boolean erase) {
        List<String>    deletions = new ArrayList<>();
        for (String key : wordKeys) {
            Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
            if (entry == null) {
                continue;
            }
            if (filter == 1) {
                if (entry.containsKey("Pk") && entry.get("Pk").charAt(0) == '0') {
                    deletions.add(key);
                }
            }
            else if (filter == 2) {
                if (!entry.containsKey("Ne")) {
                    deletions.add(key);
                }
            }
        }
        // removeAll drops every occurrence of each matched key, so duplicated keys leave the list
        // together.
        wordKeys.removeAll(deletions);
        if (erase) {
            notifyDataSetChanged();
        }
    }


    /**
     * Enabling sets the offset to 0 and disabling sets it to -1. The panel gets the same value
     * either way.
     */
    void setSelectionEnabled(boolean enable) {
        selectedIndex = enable ? 0 : -1;
        if (panel != null) {
            panel.setPosition(selectedIndex);
        }
    }


    void setShowNumber(boolean on, boolean erase) {
        showNumber = on; 
        if (erase) {
            notifyDataSetChanged();
        }
    }


    void setShowStar(boolean on, boolean erase) {
        showStar = on; 
        if (erase) {
            notifyDataSetChanged();
        }
    }


    void setModifyNumber(boolean on, boolean erase) {
        modifyNumber = on; 
        if (erase) {
            notifyDataSetChanged();
        }
    }


    void setWordRootColor(boolean on, boolean erase) {
        wordRootColor = on; 
        if (erase) {
            notifyDataSetChanged();
        }
    }


}
