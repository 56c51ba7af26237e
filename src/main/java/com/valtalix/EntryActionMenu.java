/*
 * Builds the action menu for one dictionary entry and handles its choices. The constructor fills a
 * ChoiceDialog with one item per available MenuAction and routes clicks to web lookup, star
 * dictionary, explanation, notes, reversed lookup, book filing, edit or delete. Entries are string
 * maps whose keys (ItemName, ItemInfo, UsI, USER, Pk, Id, Mk) decide what each dialog shows and
 * writes. showMenu stores the entry in the item field, and each click handler reads it from there.
 * Edits and deletes go back through the listeners, and book filing goes through DictionaryManager.
 */
package com.valtalix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;
import com.dorratia.R;
import com.dorratia.explain_activity;
import com.dorratia.StudySession;
import com.dorratia.star_dictionary;
import com.dorratia.DictionaryManager;
import com.dorratia.word_notebook;
import com.dorrorio.to_web_activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EntryActionMenu {
    private Context context = null;
    private ChoiceDialog menuList = null;
    /**
     * The entry the menu currently acts on. It is set by showMenu or showItem, and the click
     * handlers and dialogs read and modify it.
     */
    private Map<String , String> item = null;

    public interface DeleteListener {
        void onDelete(Map<String , String> item);
    }

    public interface EditListener {
        //itemDirty: 1 = user explanation changed; 2 = ItemInfo changed; 4 = ItemName changed
        void onEdit(int itemDirty, Map<String , String> itemOld, Map<String , String> itemNew);
    }

    /**
     * Ordinals serve as ChoiceDialog item ids and as indexes into both flag arrays and
     * getItemView. The click handler maps an id back with values()[id], so reordering the
     * constants changes which row runs which action.
     */
    private enum MenuAction {
        eWebDict, eStarDict, eRoot, eNote, eReverse, eAddClassify, eEdit, eDelete
    }
    /**
     * Row visibility used when showMenu is called with adjusted true. Edit, delete and reverse are
     * recomputed at that point; the other entries keep their constructor values.
     */
    private boolean[] enabledFlags = null;
    /**
     * Row visibility used when adjusted is false. It is true only for web dictionary (when the
     * network was available), star dictionary (when installed) and root.
     */
    private boolean[] defaultFlags = null;
    /**
     * -1 turns off the Pk/Id marking in openToWeb and openStarDict. Any other value is incremented
     * once per marked lookup.
     */
    private int position = -1;//local

    private DeleteListener deleteListener = null;
    private EditListener editListener = null;
    /**
     * When non-null, every started activity gets FLAG_ACTIVITY_NEW_TASK and every picker or note
     * dialog gets an overlay window type.
     */
    private View anchorView = null;
    private boolean editAllowed = false;
    private boolean writable = false;

    public EntryActionMenu(Context ct) {
        context = ct;

        // Both arrays are sized to the enum, so every ordinal has a slot even when its row is
        // never added.
        enabledFlags = new boolean[MenuAction.values().length];
        Arrays.fill(enabledFlags, true);
        defaultFlags = new boolean[MenuAction.values().length];
        Arrays.fill(defaultFlags, false);

        menuList = new ChoiceDialog(context, 0);
        //Add ChoiceDialog items.
        if(AppUtils.isNetworkAvailable(context)) {
            menuList.addItem(MenuAction.eWebDict.ordinal(), R.string.dictionary);
            defaultFlags[MenuAction.eWebDict.ordinal()] = true;
        } else {
            enabledFlags[MenuAction.eWebDict.ordinal()] = false;
        }
        if(isStarDictInstalled()) {
            menuList.addItem(MenuAction.eStarDict.ordinal(), R.string.star_dict);
            defaultFlags[MenuAction.eStarDict.ordinal()] = true;
        } else {
            enabledFlags[MenuAction.eStarDict.ordinal()] = false;
        }
        menuList.addItem(MenuAction.eRoot.ordinal(), R.string.root_relative);

        String state = Environment.getExternalStorageState();
        // The note, reverse, book, edit and delete rows exist only when external storage is
        // mounted. For rows that were never added, showMenu skips any index whose view is null.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            menuList.addItem(MenuAction.eNote.ordinal(),R.string.notebook);
            menuList.addItem(MenuAction.eReverse.ordinal(),R.string.invert_word);
            menuList.addItem(MenuAction.eAddClassify.ordinal(), R.string.put_on_classify);
            menuList.addItem(MenuAction.eEdit.ordinal(), R.string.edit_name);
            menuList.addItem(MenuAction.eDelete.ordinal(), R.string.delete_name);
        }

        // Root is shown in the default set but hidden in the adjusted set. Edit and delete stay
        // hidden until setDeleteListener or showMenu's edit check turns them on.
        defaultFlags[MenuAction.eRoot.ordinal()] = true;
        enabledFlags[MenuAction.eRoot.ordinal()] = false;
        enabledFlags[MenuAction.eEdit.ordinal()] = false;
        enabledFlags[MenuAction.eDelete.ordinal()] = false;

        //Set listener.
        menuList.setOnItemClickListener((dlg,item) -> {
            // item here is the click id, which is the MenuAction ordinal passed to addItem.
            MenuAction ma = MenuAction.values()[item];
            switch(ma) {
                case eWebDict:
                    openToWeb(this.item,false);
                    break;
                case eStarDict:
                    openStarDict(this.item);
                    break;
                case eRoot://explain
                    openExplain(this.item);
                    break;
                case eNote:
                    showNoteOptions(this.item);
                    break;
                case eReverse:
                    openToWeb(this.item,true);
                    break;
                case eAddClassify:
                    showClassifyPicker();
                    break;
                case eEdit:
                    showEditDialog();
                    break;
                case eDelete:
                    showDeleteDialog();
                    break;
            }
        });

        menuList.setPosition(4);
    }

    /**
     * Supplying a view switches activity starts and dialogs into the anchor-view mode described at
     * the anchorView field.
     */
    public EntryActionMenu(Context ct,View view) {
        this(ct);
        anchorView = view;
    }

    public int getPosition() {
        return position;
    }

    public EntryActionMenu setPosition(int pos) {
        position = pos;
        return this;
    }

    /**
     * allowed shows or hides the delete row in adjusted mode. The listener receives the current
     * item once the delete is confirmed.
     */
    public EntryActionMenu setDeleteListener(boolean allowed,DeleteListener listener) {
        enabledFlags[MenuAction.eDelete.ordinal()] = allowed;
        deleteListener = listener;
        return this;
    }

    /**
     * Stored for showMenu and showEditDialog. writable also decides whether the name and
     * user-explanation fields can be edited and whether rename logic runs.
     */
    public EntryActionMenu setEditOptions(boolean allowed,boolean writable,EditListener listener) {
        editAllowed = allowed;
        this.writable = writable;
        editListener = listener;
        return this;
    }

    public void showMenu(View view, Map<String , String> item, boolean adjusted) {
        // A null entry leaves the menu closed and keeps the previous item.
        if(item == null) return;
        this.item = item;

        // The local array shadows the field, but the updates just below write to the field, so
        // they take effect only in adjusted mode.
        boolean[] enabledFlags = (adjusted? this.enabledFlags : defaultFlags);
        if(adjusted) {
            this.enabledFlags[MenuAction.eReverse.ordinal()] = hasReversedEntry(this.item);
            // Edit is offered when it is allowed and either edits are writable or the entry has no
            // USER key.
            this.enabledFlags[MenuAction.eEdit.ordinal()]=(editAllowed &&
                    (writable || !this.item.containsKey("USER")));
        }

        final int length = MenuAction.values().length;
        for(int i=0; i < length; ++i) {
            View v = menuList.getItemView(i);
            if(v == null) continue;
            boolean visible = (v.getVisibility()==View.VISIBLE);
            // XOR is true only when the wanted and current visibility differ, so a view is touched
            // only when it must change. Example: flag false with a visible view sets GONE; flag
            // true with a visible view is left alone.
            if(enabledFlags[i] ^ visible) {
                v.setVisibility(enabledFlags[i] ? View.VISIBLE : View.GONE);
            }
        }
        menuList.show(view);
    }

    /**
     * Sets the entry and goes straight to the book picker, without showing the menu.
     */
    public void showItem(Map<String , String> item) {
        this.item = item;
        showClassifyPicker();
    }

    /**
     * If a .docx note exists under the stripped name, opens it with ACTION_VIEW. From Android N
     * onward it uses a FileProvider content URI with read/write grants; before that it uses a file
     * URI. Without a .docx file, it starts word_notebook with the raw name and any item info.
     * created marks a .docx that was just written, which is removed if no app can open it.
     */
    private void openItem(Map<String, String> word, boolean created) {
        String item_name = word.get("ItemName");
        if(item_name == null) return;
        String name = AppUtils.stripHtmlTags(item_name);

        String dirPath = AppUtils.getNotesDir(context,false);
        File docFile = new File(dirPath, name + ".docx");
        try {
            Intent intent = new Intent();
            if (docFile.exists()) {
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(context, "com.dorratia.provider",docFile);
                } else {
                    uri = Uri.fromFile(docFile);
                }
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else {//No file
                intent.setClass(context, word_notebook.class);// Specify the class
                intent.putExtra("a_name", item_name);
                String info = StudySession.getInstance().getItemInfo(word);
                if(info != null) {
                    intent.putExtra("a_info", info);
                }
            }

            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
            // that is not an Activity.
            if(anchorView != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException errAct) {
            Toast.makeText(context, "No application found which can open the file", Toast.LENGTH_SHORT).show();
            if(created && docFile.exists()) {//Delete the invalid '.docx' file.
                docFile.delete();
            }
        } catch (Exception e) {
            AppUtils.showToastResource(context,R.string.err);
        }
    }

    /**
     * Lists the book names. The index tapped is the index passed to cm.getFile, and the current
     * item is added to that book. With no books, a hint toast is shown instead.
     */
    private void showClassifyPicker() {
        ClassifyManager cm = new ClassifyManager();
        ArrayList list = cm.getBookNames();
        if(list.size() == 0) {
            AppUtils.showToastResource(context,R.string.no_word_book_hint);
            return;
        }
        final CharSequence names[]=(CharSequence[])(list.toArray(new CharSequence[list.size()]));
        AlertDialog ad=new AlertDialog.Builder(context)
                .setTitle(R.string.put_on_classify)
                .setIcon(R.drawable.import_file)
                .setItems(names, (dlg, which) -> {
                    dlg.dismiss();
                    if(!DictionaryManager.getInstance().addUserWord(item,
                            cm.getFile(which))) {
                        AppUtils.showToastResource(context,R.string.copy_failure);
                    }
                })
                .create();

        // The overlay type lets the dialog show without an activity window. A failure to set it is
        // ignored, and the dialog is shown with its default type.
        if(anchorView != null) {
            try {
                Window wnd = ad.getWindow();
                if(wnd != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wnd.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        wnd.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
            } catch (Exception r) {
            }
        }
        if(!ad.isShowing()) {
            ad.show();
        }
    }

    private void showDeleteDialog() {
        AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_name)
                .setIcon(R.drawable.delete_dark)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    d.dismiss();
                    // Hands over the shared item as it is when OK is pressed.
                    deleteListener.onDelete(item);
                })
                .setNegativeButton(R.string.cancel, (d, w) -> d.cancel())
                .show();
    }

    /**
     * The fields depend on the entry kind. The name is read-only unless writable. The system
     * explanation appears only for non-USER entries. The user explanation appears when writable or
     * when UsI exists, and is read-only when not writable. The OK handler turns the field changes
     * into a dirty bit mask for editListener.
     */
    private void showEditDialog() {
        final LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
            TextView aword = new TextView(context);
            aword.setText(R.string.aword);
            ll.addView(aword);
            final EditText itemName = new EditText(context);
            itemName.setText(item.get("ItemName"));
            if(!writable) {
                itemName.setInputType(InputType.TYPE_NULL);
                itemName.setTextIsSelectable(true);
                itemName.setTextColor(Color.GRAY);
            }
            ll.addView(itemName);
            TextView sysWord = new TextView(context);
            sysWord.setText(R.string.sys_explain);
            final EditText sysExplain = new EditText(context);
            if(item.containsKey("ItemInfo")) {
                sysExplain.setText(item.get("ItemInfo"));
            }
            if(!item.containsKey("USER")) {
                ll.addView(sysWord);
                ll.addView(sysExplain);
                sysExplain.requestFocus();
            }
            TextView wordExplain = new TextView(context);
            wordExplain.setText(R.string.user_explain);
            final EditText userExplain = new EditText(context);
            if(item.containsKey("UsI")) {
                userExplain.setText(item.get("UsI"));
            } else if (item.containsKey("USER") && item.containsKey("ItemInfo")) {
                userExplain.setText(item.get("ItemInfo"));
            }
            if(writable || item.containsKey("UsI")) {
                if(!writable) {
                    userExplain.setInputType(InputType.TYPE_NULL);
                    userExplain.setTextIsSelectable(true);
                    userExplain.setTextColor(Color.GRAY);
                }
                ll.addView(wordExplain);
                ll.addView(userExplain);
                userExplain.requestFocus();
            }

        ScrollView sv = new ScrollView(context);
        sv.addView(ll);

        final AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle(R.string.edit_name)
                .setIcon(R.drawable.baseline_create_18)
                .setView(sv)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    d.dismiss();
                    int dirty = 0;
                    // Both names start on the same map. Later code compares them by identity to
                    // see whether a different map was produced.
                    Map<String, String> itemOld = item;
                    Map<String, String> itemNew = item;
                    if (writable) {
                        String newName = itemName.getText().toString().trim();
                        // An empty name shows an error toast and ends the handler without calling
                        // the listener.
                        if (newName.length() <= 0) {
                            Toast.makeText(context, R.string.err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String oldName = itemOld.get("ItemName");
                        // A system name may carry HTML, so it is stripped before the comparison. A
                        // USER name is compared as stored.
                        if(!itemOld.containsKey("USER")) {
                            oldName = AppUtils.stripHtmlTags(oldName);
                        }
                        if (!newName.equals(oldName)) {
                            Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
                            if (itemOld.containsKey("USER")) {
                                // A renamed USER entry is removed under its old key before it is
                                // stored again under the new one.
                                dict.remove(AppUtils.stripHtmlTags(oldName));
                            }
                            String name = AppUtils.stripHtmlTags(newName);//remove html tags.
                            // The new name matches an existing entry, so that entry becomes
                            // itemNew. It takes the old Id and Pk 1 and receives the old user
                            // text: UsI is moved (and cleared from a non-USER original), or a
                            // differing ItemInfo is copied into UsI. The old entry gets Pk 0.
                            if (dict.containsKey(name)) {//map
                                itemNew = dict.get(name);
                                itemNew.put("Id", item.get("Id"));
                                itemNew.put("Pk", "1");
                                if(item.containsKey("UsI")) {
                                    itemNew.put("UsI", item.get("UsI"));
                                    if(!item.containsKey("USER")) {
                                        item.remove("UsI");
                                    }
                                } else if(item.containsKey("ItemInfo")
                                        && !item.get("ItemInfo").equals(itemNew.get("ItemInfo"))){
                                    itemNew.put("UsI", item.get("ItemInfo"));
                                }
                                itemOld.put("Pk", "0");
                            } else {
                                // A renamed system entry becomes a new USER copy without Hd, while
                                // the original keeps its map with Pk 0 and loses UsI.
                                if(!itemOld.containsKey("USER")) {//not a user entry
                                    itemNew = new HashMap<String, String>();
                                    itemNew.putAll(itemOld);
                                    itemNew.put("ItemName", newName);
                                    itemOld.put("Pk", "0");
                                    itemNew.put("USER", "1");
                                    if(itemOld.containsKey("UsI")) {
                                        item.remove("UsI");
                                    }
                                    if(itemNew.containsKey("Hd")) {
                                        itemNew.remove("Hd");
                                    }
                                } else {
                                    // A USER entry is renamed in place, so itemNew is still the
                                    // same map as itemOld.
                                    itemNew.put("ItemName", newName);
                                }
                                dict.put(name, itemNew);
                            }
                            // This is an assignment, which is fine because no other bit has been
                            // set yet.
                            dirty = 4;//name changed
                        }
                        // A non-USER entry stores user text in UsI. A USER entry stores it in
                        // ItemInfo and drops UsI. An empty field removes UsI. Text is formatted
                        // with formatForHtml before it is compared or stored.
                        String explain = userExplain.getText().toString().trim();
                        if (explain.length() > 0) {
                            String newExplain = AppUtils.formatForHtml(explain);
                            if(!itemNew.containsKey("USER")) {
                                if(!itemNew.containsKey("UsI") || !newExplain.equals(itemNew.get("UsI"))) {
                                    itemNew.put("UsI",newExplain);
                                    dirty |= 1;//explain dirty
                                }
                            } else if(!newExplain.equals(itemNew.get("ItemInfo"))) {//UsI -> ItemInfo
                                itemNew.put("ItemInfo", newExplain);
                                if(itemNew.containsKey("UsI")) itemNew.remove("UsI");
                                dirty |= 1;
                            }
                        } else if(itemNew.containsKey("UsI")){
                            itemNew.remove("UsI");
                            dirty |= 1;
                        }

                    }//if(writable)
                    // This is true when itemNew is the original map or a non-USER entry. Together
                    // with the next check, system text is applied only when the original is not a
                    // USER entry.
                    if(itemNew == itemOld || (itemNew != itemOld && !itemNew.containsKey("USER"))) {
                        if(!itemOld.containsKey("USER")) {//system, inter etc. Not 'user'
                            String sysInfo = sysExplain.getText().toString().trim();
                            if (sysInfo.length() > 0) {
                                String newInfo = AppUtils.formatForHtml(sysInfo);
                                if (itemNew.containsKey("ItemInfo")) {
                                    if (!newInfo.equals(itemNew.get("ItemInfo"))) {
                                        itemNew.put("ItemInfo", newInfo);//Edit system map, or put a new map.
                                        dirty |= 2;//ItemInfo dirty
                                        // When not writable and useUserInfo is on, a changed
                                        // system text also drops UsI.
                                        if (!writable && StudySession.getInstance().useUserInfo && itemNew.containsKey("UsI")) {
                                            itemNew.remove("UsI");
                                        }
                                    }
                                } else {
                                    itemNew.put("ItemInfo", newInfo);
                                    dirty |= 2;//ItemInfo dirty
                                }
                            }
                        }
                    }
                    if (dirty != 0) {
                        // itemNew is passed as null when it is the same map as item. Example: a
                        // USER entry renamed in place reports onEdit(4, item, null).
                        editListener.onEdit(dirty, item, itemNew == item? null : itemNew);
                    }
                })
                .setNegativeButton(R.string.cancel, (d, w) -> d.cancel())
                .show();
    }

    /**
     * Strips and lowercases the name, reverses it, and looks the result up in the dictionary.
     * Example: "Stop" gives "pots". A palindrome or a null dictionary returns false.
     */
    private boolean hasReversedEntry(Map<String, String> item) {
        Map<String , Map<String, String>> mItems = DictionaryManager.getInstance().getDictionary();
        if(mItems != null) {
            String aword = AppUtils.stripHtmlTags(item.get("ItemName")).toLowerCase();
            StringBuffer stringBuffer = new StringBuffer(aword);
            String reversed = stringBuffer.reverse().toString();
            if(!reversed.equals(aword)) {
                return mItems.containsKey(reversed);
            }
        }
        return false;
    }

    private void openExplain(Map<String , String> item) {
        Map<String, String> obj = new HashMap<String,String>(2);
        // The explanation activity gets a two-key map with ItemName and ItemInfo swapped.
        obj.put("ItemName", item.get("ItemInfo"));
        obj.put("ItemInfo", item.get("ItemName"));
        Intent intent = new Intent(context, explain_activity.class);
        intent.putExtra("HashObject",(HashMap)obj);
        if(anchorView != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A reversed search uses the stripped name reversed with its case kept, and it never marks the
     * entry. A plain search with position not -1 sets Pk 1 and Id 0 on the entry and advances
     * position.
     */
    public void openToWeb(Map<String , String> item,boolean reverse) {
        String word = AppUtils.stripHtmlTags(item.get("ItemName"));
        if(reverse) {
            StringBuffer stringBuffer = new StringBuffer(word);
            word = stringBuffer.reverse().toString();
        } else if(-1 != position) {
            item.put("Pk","1");
            item.put("Id","0");
            ++position;
        }
        Intent intent = new Intent(context, to_web_activity.class);
        Bundle bundle = new Bundle();//Create bundle with data
        bundle.putString("searchkey",word);
        intent.putExtras(bundle);
        if(anchorView != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Checks for a .txt or .docx note under the given name as passed, without stripping HTML. A
     * null or empty name, or a null notes directory, gives false.
     */
    public boolean hasWordFile(String mAword) {
        boolean bHave = false;
        if(mAword != null && mAword.length() != 0) {
            String dirPath = AppUtils.getNotesDir(context, false);
            if(dirPath != null) {
                File txtFile = new File(dirPath, mAword + ".txt");
                File docFile = new File(dirPath,mAword+ ".docx");
                if (txtFile.exists()||docFile.exists()) {
                    bHave = true;
                }
            }
        }
        return bHave;
    }

    /**
     * Dialog for filing a new USER entry into a book. The spinner lists the book names with the
     * current dictionary file preselected when it appears in the list. Rows include a star mark,
     * the name, a read-only system text when both UsI and ItemInfo exist, and the user text,
     * prefilled from UsI, else ItemInfo, else empty.
     */
    public void showClassifyEditor(Map<String,String> wordMap) {
        final ClassifyManager cm = new ClassifyManager();
        ArrayList<CharSequence> list = new ArrayList<>(cm.getBookNames());
        if(list.size() == 0) {
            AppUtils.showToastResource(context,R.string.no_word_book_hint);
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LinearLayout ll = new LinearLayout(builder.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
            TextView txtClassify = new TextView(builder.getContext());
            txtClassify.setText(R.string.myclassify);
            ll.addView( txtClassify );
            final Spinner classifyCombo = new Spinner(builder.getContext());
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(builder.getContext(),
                    android.R.layout.simple_spinner_dropdown_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            classifyCombo.setAdapter(adapter);
            classifyCombo.setPromptId(R.string.myclassify);
            String curBook = DictionaryManager.getInstance().getCurrentFile();
            if(curBook != null) {
                int index = list.indexOf(curBook);
                if(index != -1) {
                    classifyCombo.setSelection(index);
                }
            }
            ll.addView( classifyCombo );

        final LinearLayout llEdit = new LinearLayout(builder.getContext());
        llEdit.setOrientation(LinearLayout.HORIZONTAL);
        TextView txtWord = new TextView(builder.getContext());
        txtWord.setText(R.string.aword);
        final ImageView starMark = new ImageView(builder.getContext());
        // Mk stores the level as one digit character, so "3" gives 3. A missing Mk gives 0.
        markLevel = wordMap.containsKey("Mk") ? (wordMap.get("Mk").charAt(0)-'0') : 0;
        AppUtils.setStarImage(starMark,markLevel,true);
        llEdit.addView( txtWord );
        int buttonSize = context.getResources().getDimensionPixelSize(R.dimen.main_button_size);
        LinearLayout.LayoutParams paramStarMK = new LinearLayout.LayoutParams(buttonSize,buttonSize);//Wrap
        paramStarMK.leftMargin = buttonSize * 1;//just sit between left padding
        llEdit.addView(starMark,paramStarMK);
        ll.addView(llEdit);
        // The star menu updates the markLevel field and redraws the star only when the level
        // changes.
        starMark.setOnClickListener(v -> {
            AppUtils.showStarMenu(context,null,v,true, markLevel, true, (q)-> {
                if(q != markLevel) {
                    markLevel = q;
                    AppUtils.setStarImage(starMark, markLevel, true);
                }
            });
        });
        final EditText itemName = new EditText(builder.getContext());// EditText
        itemName.setText(wordMap.get("ItemName"));
        ll.addView(itemName);
        if(wordMap.containsKey("UsI") && wordMap.containsKey("ItemInfo")) {
            TextView sysWord = new TextView(builder.getContext());
            sysWord.setText(R.string.sys_explain);
            ll.addView(sysWord);
            EditText sysExplain = new EditText(builder.getContext());
            sysExplain.setText(wordMap.get("ItemInfo"));
            sysExplain.setInputType(InputType.TYPE_NULL);
            sysExplain.setTextIsSelectable(true);
            sysExplain.setTextColor(Color.GRAY);
            ll.addView(sysExplain);
        }
        TextView wordExplain = new TextView(builder.getContext());
        wordExplain.setText(R.string.user_explain);
        ll.addView(wordExplain);
        final EditText userExplain = new EditText(builder.getContext());
        userExplain.setText(wordMap.containsKey("UsI") ? wordMap.get("UsI") :
                wordMap.containsKey("ItemInfo") ? wordMap.get("ItemInfo") : "");
        userExplain.setHint(R.string.clipboard_auto_paste);
            ll.addView(userExplain);
        ScrollView sv = new ScrollView(builder.getContext());
        sv.addView(ll);

        AlertDialog ad =
        builder.setTitle(R.string.put_on_classify)
                .setIcon(R.drawable.import_file)
                .setView(sv)
                .setPositiveButton(R.string.ok, (d,w) -> {
                    d.dismiss();
                    try {
                        String itemWord = userExplain.getText().toString().trim();
                        // Requires both a non-empty explanation and a non-empty name. The new map
                        // holds the name, the formatted text and Mk as a digit: markLevel 2 is
                        // stored as "2". An empty field or any exception falls through to the
                        // error toast.
                        if (itemWord.length() != 0) {
                            String name = itemName.getText().toString().trim();
                            if (name.length() != 0) {
                                itemWord = AppUtils.formatForHtml(itemWord);
                                HashMap<String, String> wordMap1 = new HashMap<>();
                                wordMap1.put("ItemName", name);
                                wordMap1.put("ItemInfo", itemWord);
                                wordMap1.put("Mk", String.valueOf((char)(markLevel+'0')));
                                if(!DictionaryManager.getInstance().addUserWord(wordMap1,
                                        cm.getFile(classifyCombo.getSelectedItemPosition()))) {
                                    AppUtils.showToastResource(context,R.string.copy_failure);
                                }
                                // Returning here skips the error toast below, even when
                                // addUserWord reports failure.
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    AppUtils.showToastResource(context,R.string.err);
                }).setNegativeButton(R.string.cancel, (d,w) -> {
                    d.cancel();
                }).create();
        if(anchorView != null) {
            try {
                Window wnd = ad.getWindow();
                if(wnd != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wnd.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        wnd.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
            } catch (Exception r) {
            }
        }
        ad.show();
        userExplain.requestFocus();

    }

    /**
     * Static cache shared by all instances: -1 means not checked, 0 means none found, 1 means
     * found. No shown code resets it, so the check runs once per process.
     */
    private static int starDictState = -1;
    public boolean isStarDictInstalled() {
        if(starDictState == -1) {
            SharedPreferences sharedPrefer=AppUtils.getAppPrefs(context);
            // A stored dictionary name counts as installed. Otherwise a found name is saved and
            // m_dictBookName is cleared.
            String stardict_dir=sharedPrefer.getString("m_dictName",null);
            if(stardict_dir == null) {
                stardict_dir=star_dictionary.findIfoBaseName(context);
                if(stardict_dir != null) {
                    SharedPreferences.Editor editor = sharedPrefer.edit();
                    editor.putString("m_dictName", stardict_dir);
                    editor.remove("m_dictBookName");
                    editor.apply();
                    starDictState = 1;
                } else {
                    starDictState = 0;
                }
            } else {
                starDictState = 1;
            }
        }
        return starDictState>0;
    }

    /**
     * An existing .docx or .txt note is opened directly. Otherwise the dialog asks for a format.
     * WORD copies a blank raw resource into a new .docx in the notes directory, then opens it with
     * created true. TEXT calls openItem, which finds no .docx and starts word_notebook.
     */
    public void showNoteOptions(Map<String , String> item) {
        String item_name = item.get("ItemName");
        if(item_name == null) return;
        String name = AppUtils.stripHtmlTags(item_name);

        String dirPath = AppUtils.getNotesDir(context,false);
        File txtFile = new File(dirPath, name + ".txt");
        File docFile = new File(dirPath, name + ".docx");
        if(docFile.exists() || txtFile.exists()) {
            openItem(item, false);
            return;
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog ad = alertDialogBuilder.setTitle(R.string.select_editor_notes)
                .setPositiveButton("WORD", (d,w) -> {
                    d.dismiss();
                    try {
                        boolean createWord = false;
                        //best dir
                        String dirPath1 = AppUtils.getNotesDir(context,true);
                        String name1 = AppUtils.stripHtmlTags(item.get("ItemName"));
                        File docFile1 = new File(dirPath1, name1 + ".docx");
                        if (!docFile1.exists()) {
                            InputStream inputStream = context.getResources()
                                    .openRawResource(R.raw.empty_root);//blank
                            FileOutputStream out = null;
                            byte[] buff = new byte[1024];
                            try {
                                out = new FileOutputStream(docFile1);
                                int read = 0;
                                // Copies in 1024-byte chunks. read returns -1 at the end of the
                                // stream, which ends the loop.
                                while ((read = inputStream.read(buff))>0) {
                                    out.write(buff, 0, read);
                                }
                            } catch (Exception ev) {
                                // A failed copy deletes the partial file and rethrows. The outer
                                // catch then shows the error toast.
                                docFile1.delete();
                                throw ev;
                            } finally {
                                try {
                                    inputStream.close();
                                    if(out != null) out.close();
                                } catch (Exception ev) {

                                }
                            }
                            createWord = true;
                        }
                        openItem(item,createWord);
                    } catch (Exception ex) {
                        AppUtils.showToastResource(context,R.string.err);

                    }
                }).setNegativeButton("TEXT", (d,w) -> {
                    d.dismiss();
                    openItem(item, false);
                }).setNeutralButton(R.string.cancel, (d,w) -> {
                    d.cancel();
                }).create();

        if(anchorView != null) {
            try {
                Window wnd = ad.getWindow();
                if(wnd != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wnd.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        wnd.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
            } catch (Exception r) {
            }
        }
        ad.show();
    }

    public void openStarDict(Map<String , String> mItem) {
        // Same Pk/Id marking and position advance as a plain web search.
        if(-1 != position) {
            mItem.put("Pk","1");
            mItem.put("Id","0");
            ++position;
        }
        String word = AppUtils.stripHtmlTags(mItem.get("ItemName"));
        Intent intent = new Intent(context, star_dictionary.class);
        Bundle bundle = new Bundle();//Create bundle with data
        bundle.putString("searchkey",word);
        intent.putExtras(bundle);
        if(anchorView != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Star level edited in showClassifyEditor. It is a field so that the star-menu callback can
     * change it and the OK handler can read it.
     */
    private int markLevel = 0;
}
