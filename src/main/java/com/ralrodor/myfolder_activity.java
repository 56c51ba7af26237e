/*
 * Shows the entries of one folder list in a drag-sortable list and lets the user browse nested
 * folders and open, add, create, edit, import, share, delete, copy, cut, paste and reorder those
 * entries. A stack of FolderInfo levels drives a title spinner. Selecting a level saves the
 * previous level's entries if the adapter's modified flag is set, loads the level's XML into the
 * static ClassifyXmlStore, and refreshes the adapter through filterItems. Clicks push folders onto
 * the stack, send word books through openWordBook to the study screen, open text and HTML files in
 * the notebook screen, and hand other files and links to other apps. Results of started activities
 * (pickers, Drive sign-in, imports, downloads, next-book requests) return by request code to
 * onActivityResult, and onStop saves pending changes and persists the stack below the root for
 * onCreate to restore.
 */
package com.ralrodor;

import static com.ralrodor.FileType.eAuto;
import static com.ralrodor.FileType.eDirectory;
import static com.ralrodor.FileType.eDocx;
import static com.ralrodor.FileType.eGoogleDrive;
import static com.ralrodor.FileType.eHtml;
import static com.ralrodor.FileType.eText;
import static com.ralrodor.FileType.eURL;
import static com.ralrodor.FileType.eWordBook;
import static com.ralrodor.FileType.eWordFolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Task;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.TouchListView;
import com.dorratia.DictionaryManager;
import com.dorratia.FileDialog;
import com.dorratia.StudySession;
import com.dorratia.R;
import com.dorratia.SettingActivity;
import com.dorratia.editUserGroup_activity;
import com.dorratia.explain_activity;
import com.dorratia.pickerDriveFile;
import com.dorratia.word_notebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Extends ListActivity so getListView returns the layout's list, which is cast to TouchListView
 * for drag sorting. Most handlers read listAdapter and currentFolder, which stay null until the
 * spinner's first onItemSelected call, so they assume that selection has already happened.
 */
public class myfolder_activity extends ListActivity {
    /**
     * Becomes true only when the refresh action (menu id 13) finds a file named debug_mode in the
     * user classify directory. It then lets a numeric title in the New dialog set the score total
     * instead of creating a file.
     */
    private boolean debugMode = false;
    /**
     * Created on the first spinner selection and reused for every later level. Its modified flag
     * means the store differs from the folder's XML on disk. It is cleared after each save in
     * onItemSelected, onStop and the download result.
     */
    private FolderListAdapter listAdapter = null;
    private TouchListView listView = null;
    /**
     * Shared by the item menu, the New dialog and the Add dialog. Each entry point checks
     * isShowing first, so only one of these dialogs is up at a time.
     */
    private AlertDialog dialog = null;
    /**
     * Defaults come from preferences in onStart. The toggles in handleMenuAction flip them, push
     * them into the adapter and write them back.
     */
    private boolean showExplain = true;
    private boolean showLastDay = true;
    /**
     * When true inside a word folder, openWordBook starts the study screen for result 895 so the
     * previous or next word book can be opened on return.
     */
    private boolean backToNext = false;

    /**
     * The spinner's selected level. It is set only in onItemSelected and read for isWordFolder by
     * nearly every add, delete and paste path to decide whether ClassifyManager's cache must be
     * cleared.
     */
    private FolderInfo currentFolder = null;
    /**
     * Index 0 is the root built from the intent extras. Later indexes are folders the user
     * entered, and onStop saves them to preferences. Selecting an earlier spinner position cuts
     * the list back to that level.
     */
    private List<FolderInfo> folderStack = null;

    /**
     * Entries waiting to be pasted: copies for Copy, the removed originals for Cut. Null means
     * nothing is pending; the Close, Trash and onResume paths reset it to null.
     */
    private ArrayList<ClassifyEntry> clipboardItems = null;
    EditText searchEdit = null;
    /**
     * Null or empty means no filtering. It only takes the search box text while the search frame
     * is visible, and it is forced to null when the frame is hidden or manual sort starts.
     */
    private String searchKeyword = null;
    private MenuPopup popupMenu = null;

    /**
     * Installed on the list only during manual sort. It moves the dragged entry within the
     * adapter's own list, not the store. The OK button later writes the adapter order back with
     * setEntries. Example: dragging from 0 to 2 in [A,B,C] removes A and inserts it at 2, giving
     * [B,C,A].
     */
    private TouchListView.DropListener dropListener = (from, to) -> {
        ClassifyEntry item = listAdapter.getItem(from);

        listAdapter.remove(item);
        listAdapter.insert(item, to);

        listAdapter.modified = true;
    };

    /**
     * Blocks a second click while one is being handled. Every return path in itemClickListener
     * sets it back to false, including both catch branches.
     */
    private boolean clickLocked = false;
    /**
     * Decides what a tap on an entry does: toggle or navigate in select mode, push a folder, open
     * a word book, open or create a text or HTML file, or hand the file or link to another app.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        //---------------------------------------------------------------
        // Event Handler: Open File...
        //---------------------------------------------------------------
        @Override
        public void onClick(View v) {
            if (clickLocked) return;
            clickLocked = true;

            // Rows carry their ClassifyEntry under this tag, set by the adapter.
            ClassifyEntry item = (ClassifyEntry) v.getTag(R.id.tag_show_content);
            // In select mode, taps never open entries. In paste mode they only move into directory
            // or word-folder entries so the user can pick where to paste. Otherwise they toggle
            // the check mark.
            if (listAdapter.selectMode) {
                if (listAdapter.pasteMode) {
                    if (item.type == eDirectory || item.type == eWordFolder) {
                        // Pushing the level and then selecting the last spinner position makes
                        // onItemSelected save the current folder and load the new one. The same
                        // sequence is used for normal navigation below.
                        folderStack.add(new FolderInfo(item.title, item.path, item.type == eWordFolder));
                        titleAdapter.add(item.title);
                        titleAdapter.notifyDataSetChanged();

                        Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
                        if (spinner != null) {
                            spinner.setSelection(folderStack.size() - 1, true);
                        }
                    }
                } else {
                    item.checked = !item.checked;
                    listAdapter.notifyDataSetChanged();
                }
                clickLocked = false;
                return;
            }
            try {
                // Records the entry as FolderListAdapter's static current item.
                // updateCurrentBookCount and the next-book search in the 895 result use it to find
                // the entry opened last.
                listAdapter.setCurrentItem(item);
                Intent intent = new Intent();

                Uri uri = null;
                // Any path containing "://" is treated as a URI, such as a web link, a Drive link
                // or a content URI, and skips the local file checks and folder handling below.
                if (item.path.contains("://")) {
                    uri = Uri.parse(item.path);
                } else {
                    final File file = new File(item.path);

                    if (item.type == eDirectory || item.type == eWordFolder) {
                        folderStack.add(new FolderInfo(item.title, item.path, item.type == eWordFolder));
                        titleAdapter.add(item.title);
                        titleAdapter.notifyDataSetChanged();

                        Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
                        if (spinner != null) {
                            spinner.setSelection(folderStack.size() - 1, true);
                        }
                        clickLocked = false;
                        return;
                    } else if (item.type == eWordBook) {
                        // openWordBook returns false when the file is missing or holds no words.
                        // In that case the user is offered the classify editor for the same path
                        // instead.
                        if (!openWordBook(file, item)) {
                            new AlertDialog.Builder(myfolder_activity.this)
                                    .setIcon(R.drawable.descript)
                                    .setTitle(R.string.edit_user_classify)
                                    .setNeutralButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.ok, (dlg, which) -> {
                                        Intent i = new Intent(myfolder_activity.this, editUserGroup_activity.class);
                                        i.putExtra("a_file", item.path);
                                        i.putExtra("title", item.title);
                                        startActivity(i);
                                    })
                                    .create().show();
                        }
                        clickLocked = false;
                        return;
                    } else if (item.type == eText || item.type == eHtml) {
                        // A text or HTML entry whose file does not exist yet is created empty
                        // here, so a newly added entry opens in the notebook screen instead of
                        // failing.
                        if (!file.exists()) {
                            if (!file.createNewFile()) {
                                Toast.makeText(myfolder_activity.this, "Can not create file!", Toast.LENGTH_SHORT).show();
                                clickLocked = false;
                                return;
                            }
                        }
                        intent.setClass(myfolder_activity.this, word_notebook.class);
                        intent.putExtra("a_file", item.path);
                        // Only plain text gets a mimeType extra; HTML entries open the notebook
                        // without it.
                        if (item.type == eText)
                            intent.putExtra("mimeType", "plain");
                        intent.putExtra("title", item.title);
                        startActivity(intent);
                        clickLocked = false;
                        return;
                    } else if (!file.exists()) {
                        Toast.makeText(myfolder_activity.this, "File not found.", Toast.LENGTH_SHORT).show();
                        clickLocked = false;
                        return;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(file);
                    } else {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The authority string must match the provider declared for the app, or
                        // getUriForFile throws. That exception falls into the generic catch and
                        // shows the not-found toast.
                        uri = FileProvider.getUriForFile(myfolder_activity.this, "com.dorratia.provider", file);
                    }
                }
                intent.setAction(Intent.ACTION_VIEW);

                String mimeType = null;
                // Web and Drive links carry only data, so the system picks a handler by scheme.
                // Web links also get CATEGORY_BROWSABLE.
                if (item.type == eURL || item.type == eGoogleDrive) {
                    if (item.type == eURL)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(uri);
                } else {
                    // Typed entries use their type's MIME type. For eAuto the type comes from the
                    // path's extension, e.g. ".../Book.PDF?x=1" gives "pdf" and MimeTypeMap maps
                    // that to application/pdf.
                    if (item.type != eAuto) {
                        mimeType = item.type.getMimeType();
                    } else {
                        String fileType = getFileExtension(item.path);
                        if (fileType != null)
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
                    }
                    // If neither source gave a MIME type, the content resolver is asked. That
                    // mainly helps content URIs and may still return null.
                    if (mimeType == null)
                        mimeType = getContentResolver().getType(uri);

                    // A null or empty MIME type falls back to data only, so handler matching is by
                    // URI alone.
                    if (mimeType != null && mimeType.length() > 0) {
                        intent.setDataAndType(uri, mimeType);
                    } else
                        intent.setData(uri);
                }
                // NEW_TASK lets the viewer run in its own task rather than stacking on this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // ActivityNotFoundException means no installed app handles the intent. Any other
                // exception, such as an IOException from createNewFile or a FileProvider failure,
                // is reported as file not found.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(myfolder_activity.this, "No application found which can open the file", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(myfolder_activity.this, "File not found.", Toast.LENGTH_SHORT).show();
            }
            clickLocked = false;
        }
    };

    /**
     * Per-row menu button. Properties and delete are always offered. Classify editing, trash and
     * share appear only for word books. The chosen id picks a dialog that is built in the switch
     * and shown after it.
     */
    private View.OnClickListener itemMenuListener = new View.OnClickListener() {
        //---------------------------------------------------------------
        // Event Handler: Show Popup Menu...
        //---------------------------------------------------------------
        @Override
        public void onClick(View v) {
            final ClassifyEntry item = (ClassifyEntry) v.getTag(R.id.tag_show_content);

            // Each id given to addItem is matched by the switch in the listener below: 0
            // properties, 1 delete, 2 classify editor, 3 share, 4 trash.
            ChoiceDialog menu = new ChoiceDialog(myfolder_activity.this, 0);
            menu.addItem(0, R.string.properties_name);
            if (item.type == eWordBook)
                menu.addItem(2, R.string.edit_user_classify);
            menu.addItem(1, R.string.delete_name);
            if (item.type == eWordBook) {
                menu.addItem(4, R.string.trash_name);
                menu.addItem(3, R.string.share_user_book);
            }
            menu.setOnItemClickListener((choiceDlg, which) -> {
                switch (which) {
                    case 0:
                        // Edit Item Data
                        if (dialog != null && dialog.isShowing())
                            return;
                        // The itemType field is seeded from the entry before the rows are built.
                        // buildPathRow reads itemType.selectable, and the OK handler compares the
                        // field with the entry's type to detect a change.
                        itemType = item.type;
                        AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
                        builder.setTitle(R.string.myfolder_edit_data);
                        LinearLayout lay = new LinearLayout(myfolder_activity.this);
                        lay.setOrientation(LinearLayout.VERTICAL);
                        TextView tView1 = new TextView(myfolder_activity.this);
                        tView1.setText(R.string.major_name);
                        lay.addView(tView1);

                        final EditText edtLabel = new EditText(myfolder_activity.this);
                        if (item.title != null)
                            edtLabel.setText(item.title);
                        lay.addView(edtLabel);

                        tView1 = new TextView(myfolder_activity.this);
                        tView1.setText(R.string.explain_name);
                        lay.addView(tView1);

                        final EditText edtExplain = new EditText(myfolder_activity.this);
                        if (item.explain != null) {
                            edtExplain.setText(item.explain);
                        }
                        lay.addView(edtExplain);

                        // The path row is built before the type row because the type button's
                        // handler toggles folderIcon, which only exists once buildPathRow has run.
                        lay.addView(buildPathRow());

                        // pathEdit is a field rather than a local because the picker results (888
                        // and the Drive code) write the chosen path into it from onActivityResult.
                        pathEdit = new EditText(myfolder_activity.this);
                        if (item.path != null)
                            pathEdit.setText(item.path);
                        lay.addView(pathEdit);

                        lay.addView(buildDataTypeRow(false, null));

                        ScrollView scroll = new ScrollView(myfolder_activity.this);
                        scroll.addView(lay);
                        builder.setView(scroll);
                        // Fields are applied one by one. An empty label or path keeps the old
                        // value and shows a toast, while the other fields still change. Any change
                        // marks the adapter modified so the store is saved later.
                        builder.setPositiveButton(R.string.ok, (dialog1, which1) -> {
                            dialog1.dismiss();

                            boolean changed = false;
                            String tmp = edtLabel.getText().toString().trim();
                            if (tmp.length() == 0)
                                showResToast(R.string.empty_major_name, 0);
                            else if (!tmp.equals(item.title)) {
                                item.title = tmp;
                                changed = true;
                            }

                            tmp = pathEdit.getText().toString().trim();
                            if (tmp.length() == 0) {
                                showResToast(R.string.empty_file_or_that_is_directory, 0);
                            } else
                            if (!tmp.equals(item.path)) {
                                item.path = tmp;
                                changed = true;
                            }

                            tmp = edtExplain.getText().toString().trim();
                            // The comparison is against the stored explain, which may be null. An
                            // empty box compared with a null explain counts as a change and stores
                            // an empty string.
                            if (!tmp.equals(item.explain)) {
                                item.explain = tmp;
                                changed = true;
                            }

                            // itemType may have been changed through the type button while the
                            // dialog was open.
                            if (itemType != item.type) {
                                item.type = itemType;
                                changed = true;
                            }
                            if (changed && listAdapter != null) {
                                listAdapter.modified = true;
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, (dialog12, which2) -> dialog12.cancel());

                        // This case only builds the dialog. It is shown once, after the switch;
                        // cases that return early never reach that show call.
                        dialog = builder.create();
                        break;
                    case 1:
                        // Delete...
                        if (dialog != null && dialog.isShowing())
                            return;
                        builder = new AlertDialog.Builder(myfolder_activity.this)
                                .setTitle("Confirm Delete...")
                                .setMessage(getString(R.string.confirm_delete_item1) + item.title + getString(R.string.confirm_delete_item3))
                                .setIcon(2131165356)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                        // Local entries offer two choices: remove the entry only, or delete its
                        // file too. Web and Drive links have no local file, so only the entry is
                        // removed.
                        if (item.type != eURL && item.type != eGoogleDrive) {
                            builder.setNeutralButton(R.string.delete_spot, (dialog13, which14) -> {
                                listAdapter.remove(item);
                                listAdapter.modified = true;
                                // The adapter holds its own list copied by filterItems, so the
                                // entry has to be removed from both the adapter and the store.
                                ClassifyXmlStore.getEntries().remove(item);

                                // Every path that deletes or trashes a book resets
                                // DictionaryManager's picks and current file after changing the
                                // list.
                                DictionaryManager.getInstance().resetPicks();
                                DictionaryManager.getInstance().clearCurrentFile();

                                // Changes to a word folder's list clear ClassifyManager's cache.
                                // The same check follows every store change in this class.
                                if (currentFolder.isWordFolder)
                                    ClassifyManager.clearCache();
                            }).setPositiveButton(R.string.delete_file_also, (dialog14, which15) -> {
                                // The file is deleted only if it exists, and the result of delete
                                // is not checked before the entry is removed.
                                File file16 = new File(item.path);
                                if (file16.exists()) {
                                    file16.delete();
                                }
                                listAdapter.remove(item);
                                listAdapter.modified = true;
                                ClassifyXmlStore.getEntries().remove(item);

                                DictionaryManager.getInstance().resetPicks();
                                DictionaryManager.getInstance().clearCurrentFile();

                                if (currentFolder.isWordFolder)
                                    ClassifyManager.clearCache();
                            });
                        } else {
                            builder.setPositiveButton(R.string.ok, (dialog15, which16) -> {
                                listAdapter.remove(item);
                                listAdapter.modified = true;
                                ClassifyXmlStore.getEntries().remove(item);

                                DictionaryManager.getInstance().resetPicks();
                                DictionaryManager.getInstance().clearCurrentFile();
                            });
                        }
                        dialog = builder.create();
                        break;
                    //---------------------------------------------------------------
                    case 2:
                        // Edit User Classify
                        listAdapter.setCurrentItem(item);

                        Intent i = new Intent(myfolder_activity.this, editUserGroup_activity.class);
                        i.putExtra("a_file", item.path);
                        i.putExtra("title", item.title);

                        startActivity(i);

                        return;
                    //---------------------------------------------------------------
                    case 3:
                        // Share word book by mail
                        if (dialog != null && dialog.isShowing())
                            return;
                        // Share loads the book into DictionaryManager first. A missing file or a
                        // book with zero words ends the action silently, without a dialog.
                        final File userClassifyFile = new File(item.path);
                        if (!userClassifyFile.exists())
                            return;
                        DictionaryManager.getInstance().loadFileByName(userClassifyFile);
                        if (DictionaryManager.getInstance().getIdCounter() <= 0)
                            return;
                        dialog = (new AlertDialog.Builder(myfolder_activity.this)
                                .setMessage(R.string.share_book_info)
                                .setPositiveButton(R.string.ok, (dialog1, whichButton) -> {
                                    dialog1.dismiss();

                                    // The body lists only entries whose Pk value starts with '1',
                                    // one "ItemName=info" per line, preferring UsI over ItemInfo.
                                    // Example: ItemName apple, Pk "1", ItemInfo fruit gives
                                    // "apple=fruit". An exception stops the loop, and whatever was
                                    // built by then is sent.
                                    Map<String, Map<String, String>> dictionary = DictionaryManager.getInstance().getDictionary();

                                    StringBuilder content = new StringBuilder();
                                    try {
                                        for (Map.Entry<String, Map<String, String>> entry : dictionary.entrySet()) {
                                            Map<String, String> map = entry.getValue();
                                            if (map != null && map.containsKey("Pk")
                                                    && map.get("Pk").charAt(0) == '1') {
                                                content.append(map.get("ItemName")).append("=").append(map.containsKey("UsI") ? map.get("UsI") : map.get("ItemInfo")).append("\n");
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    // Subject is the share label followed by the app name in
                                    // square brackets. The body text fills the mail template with
                                    // the entry's title and explain.
                                    String subject = getString(R.string.share_user_book) + "[" + getString(R.string.app_name) + "]";
                                    String text = String.format(getString(R.string.share_book_mail), item.title, item.explain);
                                    startActivity(AppUtils.createMailIntentWithBody(myfolder_activity.this, "feedback@mail.example", subject, text, content.toString()));
                                })
                                .setNegativeButton(R.string.cancel, (dialog12, whichButton) -> dialog12.cancel()))
                                .create();
                        break;
                    //---------------------------------------------------------------
                    case 4:
                        // Delete to Trash
                        if (dialog != null && dialog.isShowing())
                            return;
                        // Trash deletes the book file but keeps the entry, setting its word count
                        // to 0 and marking the list modified so the new count is saved.
                        dialog = (new AlertDialog.Builder(myfolder_activity.this).setTitle(R.string.trash_name)
                                .setMessage(R.string.confirm_delete_item4)
                                .setIcon(2131165356)
                                .setNegativeButton(R.string.cancel, (dialog1, which1) -> dialog1.cancel())
                                .setPositiveButton(R.string.ok, (dialog12, which1) -> {
                                    File trashFile = new File(item.path);
                                    if (trashFile.exists()) {
                                        trashFile.delete();
                                    }
                                    item.setWordCount(0);

                                    DictionaryManager.getInstance().resetPicks();
                                    DictionaryManager.getInstance().clearCurrentFile();

                                    if (listAdapter != null) {
                                        listAdapter.modified = true;
                                        listAdapter.notifyDataSetChanged();
                                    }
                                }))
                                .create();
                        break;
                    default:
                        return;
                }
                dialog.show();
            });
            // Position is set after show, matching the order used for the main menu popup.
            menu.show(v);
            menu.setPosition(4);
        }
    };

    //-------------------------------------------------------------------------
    // Build the "Data Type" selectable Row (used in Dialogs)
    //-------------------------------------------------------------------------
    private FileType itemType;
    /**
     * Set by buildPathRow and shown or hidden by the type button when the dialog scope is eAll.
     * Entry types whose selectable flag is set get the icon that opens a picker.
     */
    private ImageView folderIcon;
    private Button typeButton;

    /**
     * Builds the "data type" row: a label plus a button that opens the list of types allowed in
     * the scope. Word folders force word books. createScope (the New dialog) uses eNew, and every
     * other dialog uses eAll.
     */
    private View buildDataTypeRow(boolean createScope, final EditText txtDirectory)
    {
        final FileType.FileTypeScope scope = currentFolder.isWordFolder ? FileType.FileTypeScope.eWord :
                (createScope ? FileType.FileTypeScope.eNew : FileType.FileTypeScope.eAll);
        // Inside a word folder the type is fixed to word book before the button text is set,
        // overriding what the caller seeded.
        if (scope == FileType.FileTypeScope.eWord)
            itemType = eWordBook;

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(this);
        label.setText(R.string.data_type_name);
        panel.addView(label);

        typeButton = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels, not dp.
        params.setMargins(40, 0, 10, 0);
        typeButton.setLayoutParams(params);
        // Clearing the transformation method shows the label as written rather than with the
        // button's default text transform.
        typeButton.setTransformationMethod(null);
        if (itemType != null)
            typeButton.setText(itemType.labelResId);
        typeButton.setOnClickListener(view1 -> new AlertDialog.Builder(this)
                .setItems(FileType.getLabels(this, scope), (dialog, which) -> {
                    // The tapped index is mapped back to a type within the same scope. The scope's
                    // label order and fromGroup have to stay aligned.
                    itemType = FileType.fromGroup(scope, which);
                    typeButton.setText(itemType.labelResId);
                    try {
                        // Only the eAll scope has a path row with a picker icon; for eNew and
                        // eWord folderIcon may belong to an earlier dialog, so it is left alone.
                        if (scope == FileType.FileTypeScope.eAll)
                            folderIcon.setVisibility(itemType.selectable ? View.VISIBLE : View.GONE);

                        // In the New dialog, picking a type also resets the directory box: word
                        // books and word folders go to the user classify directory, everything
                        // else to the grammar directory.
                        if (txtDirectory != null) {
                            String dir;
                            if (itemType == eWordBook || itemType == eWordFolder)
                                dir = AppUtils.getUserClassifyDir(this, true);
                            else
                                dir = AppUtils.getGrammarDir(this, true);
                            txtDirectory.setText(dir);
                        }
                    } catch (Exception ignored) {
                    }
                }).create().show());
        panel.addView(typeButton);

        return panel;
    }

    //-------------------------------------------------------------------------
    // Filter current items follow "searchEdit.getText()"
    //-------------------------------------------------------------------------
    private List<ClassifyEntry> filterItems(boolean show_alert)
    {
        // Always returns a new list, never the store's own, so the adapter can be edited without
        // touching the store. With no keyword it copies every stored entry; if the store is null
        // it returns an empty list.
        List<ClassifyEntry> filter_items = new ArrayList<ClassifyEntry>();
        if (searchKeyword == null || searchKeyword.length() == 0) {
            if (ClassifyXmlStore.getEntries() != null && ClassifyXmlStore.getEntries().size() > 0)
                filter_items.addAll(ClassifyXmlStore.getEntries());
        } else {
            if (ClassifyXmlStore.getEntries() == null)
                return filter_items;

            Pattern p = null;
            // 如果有通配符
            if (searchKeyword.indexOf('?') != -1 ||
                    searchKeyword.indexOf('？') != -1 ||
                    searchKeyword.indexOf('*') != -1 ||
                    searchKeyword.indexOf('[') != -1) {
                // A keyword containing ?, a full-width ？, * or [ becomes a case-insensitive regex.
                // The question marks become ".", "*" becomes ".*", and "].*" becomes "]*" so a
                // bracket class followed by * repeats the class. Example: "[ae]*x" becomes
                // "[ae].*x", then "[ae]*x".
                String reg = searchKeyword.replaceAll("[?？]", ".");
                reg = reg.replaceAll("\\*", ".*");

                reg = reg.replaceAll("]\\.\\*", "]*");
                try {
                    // If the converted text is not a valid regex, p stays null and the code falls
                    // back to plain substring matching of the raw keyword.
                    p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e) {
                    // invalid pattern: fall back to plain matching
                }
            }

            // Plain matching lowercases both sides with Locale.US. A field shorter than the
            // keyword is skipped without searching.
            final String toMatch = searchKeyword.toLowerCase(Locale.US);
            final int maxTest = searchKeyword.length();

            boolean match;
            try {
                ClassifyEntry clEntry;
                for (Iterator<ClassifyEntry> i = ClassifyXmlStore.getEntries().iterator(); i.hasNext(); ) {
                    clEntry = i.next();

                    match = false;
                    // The title is tested first; explain is tested only when the title did not
                    // match. A regex matches anywhere in the text because it uses find.
                    if (clEntry.title != null) {
                        if (p != null) {
                            match = p.matcher(clEntry.title).find();
                        } else if (maxTest <= clEntry.title.length())
                            match = clEntry.title.toLowerCase(Locale.US).contains(toMatch);
                    }
                    if (!match && clEntry.explain != null) {
                        if (p != null) {
                            match = p.matcher(clEntry.explain).find();
                        } else if (maxTest <= clEntry.explain.length()) {
                            match = clEntry.explain.toLowerCase(Locale.US).contains(toMatch);
                        }
                    }

                    if (match) {
                        filter_items.add(clEntry);
                    }
                }
            } catch (Exception e) {
            }

            // The match-count toast is only shown when a keyword is set. An exception during the
            // loop ends it early and returns the entries matched so far.
            if (show_alert) {
                String message = getString(R.string.match_head) + String.valueOf(filter_items.size()) + getString(R.string.match_tail);
                showToastText(message, 0, Gravity.CENTER_VERTICAL);
            }
        }
        return filter_items;
    }

    //-------------------------------------------------------------------------
    // Selected the Popup Menu Item
    //-------------------------------------------------------------------------
    private void handleMenuAction(int which) {
        // which is the id given to addItem in showMainMenu; ids not listed are ignored.
        switch (which) {
            // Refresh rebuilds the user classify index from the files in the classify directory
            // and replaces the loaded store with it. Existing titles, explains and counts are not
            // kept.
            case 13: {
                // 刷新所有本地文件索引
                AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
                builder.setTitle("Confirm Refresh...");
                builder.setMessage(getString(R.string.alert_refresh));
                builder.setIcon(R.drawable.refresh);
                builder.setPositiveButton(R.string.ok, (dialog, which1) -> {
                    String groupsDir = AppUtils.getUserClassifyDir(this, false);
                    if (groupsDir == null)
                        return;
                    File[] files = new File(groupsDir).listFiles();
                    if (files == null)
                        return;

                    File file;
                    String fileName;
                    String fileLabel;

                    ClassifyEntry item;
                    FileType itemType;

                    List<ClassifyEntry> clEntries = new ArrayList<ClassifyEntry>();
                    // Directories and files ending in .rc or .bak are skipped. Every other file
                    // becomes one entry, including a file named debug_mode, which also switches
                    // debugMode on.
                    for (File value : files) {
                        file = value;
                        if (file.isDirectory())
                            continue;
                        fileName = file.getName();
                        if (fileName.endsWith(".rc") || fileName.endsWith(".bak"))
                            continue;

                        item = new ClassifyEntry(fileName);
                        item.path = file.getAbsolutePath();
                        // XML files become word folders titled without the extension, e.g.
                        // "Verbs.xml" becomes "Verbs"; any other file becomes a word book.
                        if (fileName.endsWith(".xml")) {
                            fileLabel = fileName.substring(0, fileName.length() - 4);
                            item.title = fileLabel;

                            itemType = eWordFolder;
                        } else
                            itemType = eWordBook;
                        item.type = itemType;
                        clEntries.add(item);

                        if (listAdapter != null)
                            listAdapter.modified = true;
                        if (fileName.equals("debug_mode"))
                            debugMode = true;
                    }

                    // The rebuilt list is written to user_classify_list.xml, then the static store
                    // is cleared and that file reloaded, so the list shows the new index.
                    File userClassifyFile = new File(AppUtils.setBaseDir(this, true), "user_classify_list.xml");

                    ClassifyXmlStore xmlStore = new ClassifyXmlStore();
                    xmlStore.write(userClassifyFile, clEntries);
                    ClassifyXmlStore.clear();
                    ClassifyXmlStore.load(userClassifyFile);
                    if (currentFolder.isWordFolder)
                        ClassifyManager.clearCache();

                    // The refreshed list is pushed with filterItems(true), so a match-count toast
                    // appears if a keyword is active.
                    if (listAdapter != null)
                        listAdapter.setItems(filterItems(true));
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which12) -> dialog.cancel());
                builder.show();
            }
            break;
            // Import menu. Choice 5 picks a StarDict .idx file (result 893) and choice 0 a .txt
            // file (result 892). Choices 4, 3 and 2 collect candidates from StudySession in
            // different learn modes and then ask for a book name. Choice 1 opens the Drive picker
            // screen (result 894).
            case 7: {
                // 导入文件...
                AlertDialog.Builder builder = (new AlertDialog.Builder(this))
                        .setTitle(R.string.ugp_imports)
                        .setIcon(R.drawable.import_file)
                        .setItems(R.array.myfolder_import_array, (dialog, choice) -> {
                            dialog.dismiss();
                            String path;
                            switch (choice) {
                                // The file dialog starts in the dictionary directory and lists
                                // only .idx files. A missing directory shows the no-data toast
                                // instead.
                                case 5:
                                    path = AppUtils.getDictDir(this, false);
                                    if (path != null) {
                                        Intent intent = new Intent(getBaseContext(), FileDialog.class);
                                        intent.putExtra("START_PATH", path);
                                        intent.putExtra("CAN_SELECT_DIR", false);
                                        String[] filter = new String[1];
                                        filter[0] = "idx";
                                        intent.putExtra("FORMAT_FILTER", filter);
                                        startActivityForResult(intent, 893);
                                    } else
                                        showResToast(R.string.no_data, 0);
                                    break;
                                case 4:
                                    // Each candidate-based import clears StudySession items and
                                    // reloads candidates for its mode before promptSearchImport.
                                    // promptSearchImport shows a not-found toast when the result
                                    // is empty.
                                    DictionaryManager.getInstance().closeAllBooks();
                                    StudySession.getInstance().setScoreRangeIndex(0);
                                    StudySession.getInstance().collectAllWords();
                                    StudySession.getInstance().clearItems();

                                    StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
                                    promptSearchImport();
                                    break;
                                case 3:
                                    DictionaryManager.getInstance().resetPicks();
                                    StudySession.getInstance().collectAllWords();
                                    StudySession.getInstance().clearItems();

                                    StudySession.getInstance().loadCandidates(StudySession.LearnMode.eWrongRec);
                                    promptSearchImport();
                                    break;
                                case 2:
                                    DictionaryManager.getInstance().resetPicks();
                                    StudySession.getInstance().collectAllWords();
                                    StudySession.getInstance().clearItems();
                                    StudySession.getInstance().loadCandidates(StudySession.LearnMode.eMarkOnly);
                                    promptSearchImport();
                                    break;
                                case 1:
                                    if (AppUtils.isNetworkAvailable(this)) {
                                        // Its result is handled by the IMPORT_DATA_FOR_CREATE
                                        // branch in onActivityResult.
                                        startActivityForResult(new Intent(this, pickerDriveFile.class), IMPORT_DATA_FOR_CREATE);
                                    } else
                                        showResToast(R.string.NetUnconnect, 0);
                                    break;
                                // An explanation dialog comes first; its OK button opens the file
                                // dialog at the external storage root, filtered to .txt, for
                                // result 892.
                                case 0: {
                                    AlertDialog.Builder builderInner = new AlertDialog.Builder(this);
                                    builderInner.setIcon(R.drawable.descript);
                                    builderInner.setTitle("Import Data");
                                    builderInner.setMessage(R.string.alert_import);
                                    builderInner.setNeutralButton(R.string.ok, (dialog1, whichButton) -> {
                                        // When button is clicked, launch FileDialog
                                        Intent intent = new Intent(getBaseContext(), FileDialog.class);
                                        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
                                        intent.putExtra("CAN_SELECT_DIR", false);
                                        String[] filter = new String[1];
                                        filter[0] = "txt";
                                        intent.putExtra("FORMAT_FILTER", filter);
                                        startActivityForResult(intent, 892);

                                        dialog1.cancel();
                                    });
                                    builderInner.show();
                                }
                                break;
                                default:
                                    break;
                            }
                        });
                builder.create().show();
            }
            break;
            case 5: {
                // Add an existing item
                showAddItemDialog();
            }
            break;
            // Clipboard mode swaps in the clipboard toolbar, clears every check and turns on
            // select mode, so taps toggle checks instead of opening entries.
            case 11: {
                // 剪贴板
                findViewById(R.id.SelectPathTools).setVisibility(View.GONE);
                findViewById(R.id.NormalTools).setVisibility(View.GONE);
                findViewById(R.id.ClipboardTools).setVisibility(View.VISIBLE);
                findViewById(R.id.ClipboardMainGroup).setVisibility(View.VISIBLE);
                findViewById(R.id.ivPaste).setVisibility(View.GONE);

                listAdapter.setAllChecked(false);
                listAdapter.setSelectMode(true);
            }
            break;
            case 12: {
                // 设置...
                startActivity(new Intent(this, SettingActivity.class));
            }
            break;
            case 8: {
                // 问题回溯
                backToNext = !backToNext;
                showResToast(backToNext ? R.string.on : R.string.off, 0);
                SharedPreferences.Editor e = AppUtils.getPrefsEditor(this);
                e.putBoolean("myfolder_back_to_next", backToNext);
                e.apply();
            }
            break;
            // Add the "my classify" folder
            case 19: {
                // Adds a "my classify" word-folder entry pointing at user_classify_list.xml in the
                // base directory, but only when ClassifyManager.saveBooks succeeds; otherwise a
                // copy-failure toast is shown. showMainMenu offers this only at the root of a
                // non-word folder with no classify file.
                if ((listAdapter != null) && (new ClassifyManager()).saveBooks()) {
                    ClassifyEntry clEntry = new ClassifyEntry(getString(R.string.myclassify));
                    clEntry.path = new File(AppUtils.setBaseDir(this, false), "user_classify_list.xml").getAbsolutePath();
                    clEntry.type = eWordFolder;

                    ClassifyXmlStore.add(clEntry);

                    listAdapter.add(clEntry);
                    listAdapter.modified = true;

                    AppUtils.ensureItemVisible(listView, listAdapter.getCount() - 1);
                } else
                    showResToast(R.string.copy_failure, 0);
            }
            break;
            // The last-day and explain toggles both update the adapter at once and save their
            // preference keys, which onStart reads back.
            case 3: {
                showLastDay = !showLastDay;
                showResToast(showLastDay ? R.string.on : R.string.off, 0);
                if (listAdapter != null)
                    listAdapter.setShowLastDay(showLastDay, true);
                SharedPreferences.Editor e = AppUtils.getPrefsEditor(this);
                e.putBoolean("myfolder_show_lastday", showLastDay);
                e.apply();
            }
            break;
            // 显示类别说明
            case 4: {
                showExplain = !showExplain;
                showResToast(showExplain ? R.string.on : R.string.off, 0);
                if (listAdapter != null)
                    listAdapter.setShowExplain(showExplain, true);
                SharedPreferences.Editor e = AppUtils.getPrefsEditor(this);
                e.putBoolean("myfolder_show_explain", showExplain);
                e.apply();
            }
            break;
            // 自定义排序
            case 10: {
                // Sort choices: 0 ascending and 1 descending by title, ignoring case, both sorting
                // the store in place and marking it modified; 2 starts manual drag sorting.
                new AlertDialog.Builder(this)
                        .setItems(R.array.sort_classify, (dlg, which1) -> {
                            dlg.dismiss();
                            if (listAdapter == null) return;
                            if (which1 == 2) {
                                // Manual sort does not start while the adapter reports sorting
                                // blocked.
                                if (listAdapter.isSortBlocked())
                                    return;

                                // Switch to the manual sort toolbar
                                findViewById(R.id.SearchFrame).setVisibility(View.GONE);
                                // The search and top frames are replaced by the sort toolbar. The
                                // keyword is cleared so the adapter holds every entry: OK later
                                // stores the adapter's list as the folder's entries, so a filtered
                                // list would lose the hidden ones.
                                findViewById(R.id.TopFrame).setVisibility(View.GONE);
                                findViewById(R.id.llManSort).setVisibility(View.VISIBLE);

                                // Force clear search filter...
                                searchKeyword = null;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                                }

                                listAdapter.setSortMode(true);
                                if (listView != null) {
                                    // The first row is measured with unspecified specs so the drag
                                    // list knows its row height before the drop listener is
                                    // installed.
                                    View item = listAdapter.getView(0, null, listView);
                                    item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    listView.setItemHeight(item.getMeasuredHeight());
                                    listView.setDropListener(dropListener);
                                }

                                listAdapter.setItems(filterItems(false));
                            } else {
                                // Descending
                                final boolean descending = (which1 == 1);
                                // descending simply negates the comparison, e.g.
                                // compareToIgnoreCase("apple","Banana") is negative, so descending
                                // puts Banana first.
                                Collections.sort(ClassifyXmlStore.getEntries(), (o1, o2) -> {
                                    int ret = o1.title.compareToIgnoreCase(o2.title);

                                    return descending ? (ret * -1) : ret;
                                });
                                listAdapter.setItems(filterItems(false));
                                listAdapter.modified = true;
                            }
                        }).show();
            }
            break;
            // The guide text is passed through ChineseConverter when the default locale's ISO3
            // country is CHN.
            case 20: {
                // 使用指南
                String msg = getString(R.string.my_folder_info);
                if (Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN"))
                    msg = ChineseConverter.create(this).convert(msg, false);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(msg)
                        .setNeutralButton(R.string.quit, (dialog, which14) -> dialog.cancel())
                        .show();
            }
            break;
            // The search toolbar preference is treated as off when absent. Turning it on stores
            // true and takes the box's current text as the keyword. Turning it off removes the
            // key, clears the keyword and hides the keyboard.
            case 2: {
                SharedPreferences prefs = AppUtils.getAppPrefs(myfolder_activity.this);
                boolean searchState = !prefs.getBoolean("search_folder_toolbar", false);

                SharedPreferences.Editor e = prefs.edit();
                String state = getString(searchState?R.string.on:R.string.off);

                LinearLayout lay = (LinearLayout)findViewById(R.id.SearchFrame);
                if (lay != null) {
                    if (searchState) {
                        lay.setVisibility(View.VISIBLE);
                        e.putBoolean("search_folder_toolbar", true);

                        if (searchEdit != null) {
                            searchKeyword = searchEdit.getText().toString().trim();
                        }
                    }
                    else {
                        lay.setVisibility(View.GONE);
                        e.remove("search_folder_toolbar");

                        searchKeyword = null;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        }
                    }

                    if (listAdapter != null)
                        listAdapter.setItems(filterItems(false));

                    // The toast shows the new state and the number of entries now listed.
                    final String message = state + "\n" + getString(R.string.total_head) + String.valueOf(listAdapter.getCount()) + getString(R.string.total_tail);
                    showToastText(message, 0, Gravity.CENTER_VERTICAL);
                }
                e.apply();
            }
            break;
        }
    }

    /**
     * Static, so a new toast from any instance of this screen cancels the one still showing
     * instead of queuing behind it.
     */
    private static Toast lastToast;
    /**
     * message is a string resource id. offset is the vertical pixel offset given to setGravity,
     * with no horizontal offset.
     */
    private void showToastAt(int message, int offset, int gravity) {
        // 1st, cancel previous (existed) message...
        if (lastToast != null)
            lastToast.cancel();

        // Make text, position & show it...
        lastToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        lastToast.setGravity(gravity, 0, offset);
        lastToast.show();
    }
    //-------------------------------------------------------------------------
    // Show message with MIDDLE style
    //-------------------------------------------------------------------------
    private void showResToast(int message, int offset) {
        showToastAt(message, offset, Gravity.CENTER_VERTICAL);
    }

    /**
     * Same as showToastAt but takes ready-made text, used for counts built at runtime.
     */
    private void showToastText(String message, int offset, int gravity) {
        // 1st, cancel previous (existed) message...
        if (lastToast != null)
            lastToast.cancel();

        // Make text, position & show it...
        lastToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        lastToast.setGravity(gravity, 0, offset);
        lastToast.show();
    }

    //-------------------------------------------------------------------------
    // Start Sign-in to Google Account
    //-------------------------------------------------------------------------
    private static final int REQUEST_CODE_DRIVE_SIGN_IN = 890;
    protected void startDriveSignIn() {
        // Only the drive.file scope is required. An account that already holds it skips the
        // sign-in screen and goes straight to the Drive picker.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            launchDrivePicker(signInAccount);
        } else {
            // Otherwise a sign-in intent asking for that scope is started. Its result arrives as
            // REQUEST_CODE_DRIVE_SIGN_IN, and a successful sign-in continues to launchDrivePicker.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);

            startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_DRIVE_SIGN_IN);
        }
    }

    //-------------------------------------------------------------------------
    // Open Google Drive File By Picker Mode
    //-------------------------------------------------------------------------
    private static final int REQUEST_CODE_OPEN_ITEM = 889;
    private void launchDrivePicker(GoogleSignInAccount account) {
        // Asks the Drive client for the file picker's IntentSender and starts it once the task
        // completes. The picked DriveId returns as REQUEST_CODE_OPEN_ITEM and is turned into a
        // Drive edit URL in pathEdit.
        DriveClient driveClient = Drive.getDriveClient(getApplicationContext(), account);
        driveClient.newOpenFileActivityIntentSender(new OpenFileActivityOptions.Builder().setActivityTitle("Selected a file").build())
                .continueWith(result -> {
                    IntentSender intentSender = result.getResult();
                    startIntentSenderForResult(intentSender, REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                    return null;
                });
    }

    //-------------------------------------------------------------------------
    // Create user defined data file (*.txt, *.xml, *.docx)
    //-------------------------------------------------------------------------
    private boolean createDataFile(String filename, FileType itemType) {
        // Returns true when the file was created. It returns false with a toast if the file
        // already exists, and without one if creation or copying throws.
        try {
            File dataFile = new File(filename);
            if (dataFile.exists()) {
                showResToast(R.string.file_existed, 0);
                return false;
            }
            // Copy the empty *.docx template from the raw resources
            if (itemType == eDocx) {
                // .docx files cannot be empty, so the empty_root raw resource is copied in as a
                // template in 1 KB chunks; any other type is created as an empty file.
                final FileOutputStream fos = new FileOutputStream(dataFile);
                final InputStream is = getResources().openRawResource(R.raw.empty_root);
                try {
                    byte[] buf = new byte[1024];
                    int n;
                    // read returns -1 at end of stream, so the loop stops there. A zero count
                    // could only come from a zero-length buffer.
                    while ((n = is.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    // A failed copy deletes the partial file so no broken document is left behind.
                    dataFile.delete();
                    return false;
                } finally {
                    try {
                        is.close();
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // The createNewFile result is ignored; the existence check above already covered
                // the usual failure.
                dataFile.createNewFile();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    // Update the word count of the word book opened last
    //-------------------------------------------------------------------------
    public static void updateCurrentBookCount(int count) {
        // Static so other screens can update the count of the entry FolderListAdapter last marked
        // current. It changes only word-book entries, and only when the count differs.
        ClassifyEntry current = FolderListAdapter.currentItem;
        if (current != null && current.type == eWordBook && FolderListAdapter.currentItem.getWordCount() != count) {
            FolderListAdapter.currentItem.setWordCount(count);
        }
    }

    //-------------------------------------------------------------------------
    // Get the file extension (without dot) from a path or URL
    //-------------------------------------------------------------------------
    private String getFileExtension(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        }
        String ext = url.substring(url.lastIndexOf(".") + 1);
        // Text after the first % is cut, e.g. "a.pdf%20copy" gives "pdf".
        if (ext.contains("%")) {
            ext = ext.substring(0, ext.indexOf("%"));
        }
        return (ext.contains("/") ? ext.substring(0, ext.indexOf("/")) : ext).toLowerCase();
    }

    //-------------------------------------------------------------------------
    // Show "New" Dialog, for Creating new user items (*.txt, *.doc, *.xml)
    //-------------------------------------------------------------------------
    private void showNewItemDialog() {
        // The New dialog seeds HTML as the type. buildDataTypeRow then forces word book inside a
        // word folder before the directory default is chosen below.
        if (dialog != null && dialog.isShowing())
            return;
        itemType = eHtml;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.myfolder_new_data);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        TextView tView1 = new TextView(this);
        tView1.setText(R.string.file_name);
        lay.addView(tView1);

        final EditText edtLabel = new EditText(this);
        lay.addView(edtLabel);

        LinearLayout layChild = new LinearLayout(this);
        layChild.setOrientation(LinearLayout.VERTICAL);

        final EditText edtPath = new EditText(this);
        // The type row gets edtPath, so changing the type also resets the directory box to the
        // matching default directory.
        layChild.addView(buildDataTypeRow(true, edtPath));

        tView1 = new TextView(this);
        tView1.setText(R.string.file_directory);
        layChild.addView(tView1);
        String dir = AppUtils.getGrammarDir(this, true);
        // This check runs after the type row is built, so a type forced there picks the user
        // classify directory as the default.
        if (itemType != null)
            if (itemType == eWordBook || itemType == eWordFolder)
                dir = AppUtils.getUserClassifyDir(this, true);
        edtPath.setText(dir);
        layChild.addView(edtPath);

        tView1 = new TextView(this);
        tView1.setText(R.string.major_name);
        layChild.addView(tView1);

        final EditText edtTitle = new EditText(this);
        layChild.addView(edtTitle);

        tView1 = new TextView(this);
        tView1.setText(R.string.explain_name);
        layChild.addView(tView1);

        final EditText edtExplain = new EditText(this);
        layChild.addView(edtExplain);

        lay.addView(layChild);
        // In word folders only the file name box shows at first. The Advanced button reveals the
        // directory, title and explain fields.
        if (currentFolder.isWordFolder)
            layChild.setVisibility(View.GONE);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(lay);
        // The empty button handlers only make the buttons exist. The real handlers are attached
        // after show so a failed check keeps the dialog open instead of the default
        // dismiss-on-click.
        builder.setView(scroll)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                })
                .setNegativeButton(R.string.cancel, (dialog12, which) -> dialog12.cancel());
        if (currentFolder.isWordFolder)
            builder.setNeutralButton(R.string.advanced, (dialog13, which12) -> {
            });
        dialog = builder.create();
        dialog.show();
        edtLabel.requestFocus();

        if (currentFolder.isWordFolder) {
            // Pressing Advanced hides itself and shows the extra fields without closing the
            // dialog.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                v.setVisibility(View.GONE);
                layChild.setVisibility(View.VISIBLE);
            });
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String path = edtPath.getText().toString().trim();
            String name = edtLabel.getText().toString().trim();
            // The new file is directory plus name. An empty name, or a name that is an existing
            // directory, is rejected and the dialog stays open.
            File folder = new File(path, name);
            if (name.length() == 0 || folder.isDirectory()) {
                showResToast(R.string.empty_file_or_that_is_directory, 0);
                return;
            }
            // 如果没有指定用户分类名称，就用文件名称
            String groupName = edtTitle.getText().toString().trim();
            // Without a title the file name minus its last extension is used, e.g. "Lesson1.txt"
            // gives "Lesson1".
            if (groupName.length() == 0) {
                groupName = folder.getName();
                int pos = groupName.lastIndexOf('.');
                if (pos != -1) {
                    groupName = groupName.substring(0, pos);
                }
            } else if (debugMode) {
                try {
                    int score = Integer.valueOf(groupName);
                    DictionaryManager.getInstance().setScoreTotal(score);
                    Toast.makeText(getApplicationContext(), "Set Score to " + score, Toast.LENGTH_SHORT).show();
                    return;
                } catch (NumberFormatException e) {
                }
            }
            try {
                String filePath = folder.getCanonicalPath();
                // An extension is added only when the name has no dot: directories and word
                // folders get ".xml", word books get none, and other types get "." plus their key.
                // So "notes" stays "notes" for a word book and becomes "notes.xml" for a word
                // folder.
                int pos = folder.getName().lastIndexOf('.');
                if (pos == -1) {
                    if (itemType == eDirectory || itemType == eWordFolder)
                        filePath = filePath + ".xml";
                    else if (itemType != eWordBook)
                        filePath = filePath + "." + itemType.getKey();
                }
                // If creation fails, the dialog stays open so the name can be changed.
                if (!createDataFile(filePath, itemType))
                    return;
                // The entry is added to both the store and the adapter and scrolled into view. The
                // store is written to disk later through the modified flag.
                ClassifyEntry item = new ClassifyEntry(groupName);
                item.path = filePath;

                String explain = edtExplain.getText().toString().trim();
                if (explain.length() > 0)
                    item.explain = explain;
                item.type = itemType;
                ClassifyXmlStore.add(item);

                listAdapter.add(item);
                listAdapter.modified = true;

                if (currentFolder.isWordFolder)
                    ClassifyManager.clearCache();

                AppUtils.ensureItemVisible(listView, listAdapter.getCount() - 1);
            } catch (IOException e) {
            }
            // An IOException from getCanonicalPath skips the entry creation, but the dialog still
            // closes here.
            dialog.dismiss();
        });
    }

    private EditText pathEdit;
    /**
     * Builds the path label row with a picker icon. The icon reads itemType.selectable, so
     * itemType must be set before this is called.
     */
    private View buildPathRow() {
        LinearLayout.LayoutParams params;

        LinearLayout panel = new LinearLayout(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setLayoutParams(params);
        panel.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(this);
        label.setText(R.string.data_spot_name);
        // Weight 1 with zero width lets the label take all the space left of the icon.
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        label.setLayoutParams(params);
        panel.addView(label);

        // add a folder icon if necessary
        folderIcon = new ImageView(this);
        folderIcon.setImageResource(R.drawable.folder);
        folderIcon.setPadding(10, 2, 10, 2);
        folderIcon.setVisibility(itemType.selectable ? View.VISIBLE : View.GONE);
        folderIcon.setOnClickListener(view -> {
            // The Drive type goes through Google sign-in and the Drive picker. Any other type
            // opens a local file picker whose result arrives as request 888.
            if (itemType == eGoogleDrive)
                startDriveSignIn();
            else {
                try {
                    // The custom PICK_DATA action is tried first. If no app handles it,
                    // ACTION_GET_CONTENT for openable local files of any type is used instead.
                    // Other exceptions are ignored and nothing opens.
                    final Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                    intent.putExtra("CONTENT_TYPE", "*/*");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(intent, 888);
                } catch (ActivityNotFoundException e) {
                    Intent fsIntent = new Intent();
                    fsIntent.setAction(Intent.ACTION_GET_CONTENT);
                    fsIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    fsIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    fsIntent.setType("*/*");
                    startActivityForResult(fsIntent, 888);
                } catch (Exception e) {
                }
            }
        });
        panel.addView(folderIcon);

        return panel;
    }

    //-------------------------------------------------------------------------
    // Show "Add" Dialog, for Adding existing files or links
    //-------------------------------------------------------------------------
    private void showAddItemDialog() {
        // Add starts with eAuto so the MIME type is worked out from the path when the entry is
        // opened. Inside a word folder, buildDataTypeRow switches it to word book.
        if (dialog != null && dialog.isShowing())
            return;
        itemType = eAuto;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.myfolder_add_data);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);

        // The type row is built before the path row here, so the icon's first visibility reflects
        // any type forced by the word-folder scope.
        lay.addView(buildDataTypeRow(false, null));

        lay.addView(buildPathRow());

        pathEdit = new EditText(this);
        lay.addView(pathEdit);

        TextView tView1 = new TextView(this);
        tView1.setText(R.string.major_name);
        lay.addView(tView1);

        final EditText edtLabel = new EditText(this);
        lay.addView(edtLabel);

        tView1 = new TextView(this);
        tView1.setText(R.string.explain_name);
        lay.addView(tView1);

        final EditText edtExplain = new EditText(this);
        lay.addView(edtExplain);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(lay);
        builder.setView(scroll);
        builder.setPositiveButton(R.string.ok, (dialog1, which) -> {
        });
        builder.setNegativeButton(R.string.cancel, (dialog12, which) -> dialog12.cancel());
        dialog = builder.create();
        dialog.show();
        // Both the label and path are required. The path is stored exactly as typed, with no check
        // that the file or link exists.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String tmp = edtLabel.getText().toString().trim();
            if (tmp.length() == 0) {
                showResToast(R.string.empty_major_name, 0);
                return;
            } else {
                tmp = pathEdit.getText().toString().trim();
                if (tmp.length() == 0) {
                    showResToast(R.string.empty_file_or_that_is_directory, 0);
                    return;
                }
            }
            // The label is read again here because tmp now holds the path.
            ClassifyEntry item = new ClassifyEntry(edtLabel.getText().toString().trim());

            item.path = tmp;

            String explain = edtExplain.getText().toString().trim();
            if (explain.length() > 0)
                item.explain = explain;
            item.type = itemType;

            ClassifyXmlStore.add(item);

            listAdapter.add(item);
            listAdapter.modified = true;

            if (currentFolder.isWordFolder)
                ClassifyManager.clearCache();
            AppUtils.ensureItemVisible(listView, listAdapter.getCount() - 1);

            dialog.dismiss();
        });
    }

    private void updateAddDownloadButtons() {
        if (currentFolder != null) {
            // Word folders hide the add-existing button and show the download button; other
            // folders do the reverse.
            findViewById(R.id.ivAddItem).setVisibility(currentFolder.isWordFolder ? View.GONE : View.VISIBLE);
            findViewById(R.id.ivDownloadItem).setVisibility(currentFolder.isWordFolder ? View.VISIBLE : View.GONE);
        }
    }

    //-------------------------------------------------------------------------
    // Show Main Menu
    //-------------------------------------------------------------------------
    private void showMainMenu(View anchor) {
        if (popupMenu != null && popupMenu.isShowing()) {
            return;
        }
        // The popup is rebuilt on every open so its toggle labels show the current on/off states;
        // the isShowing check keeps a second tap from stacking popups.
        popupMenu = new MenuPopup(this, 1);
        popupMenu.setOnItemClickListener((t, which) -> handleMenuAction(which));
        popupMenu.addItem(0, 2, 0, R.string.searchState);

        // Add, import and back-jump exist only in word folders. Refresh is added only at the root
        // level.
        if (currentFolder.isWordFolder) {
            popupMenu.addItem(1, 5, 0, R.string.myfolder_add_data);
            popupMenu.addItem(1, 7, 0, R.string.ugp_imports);
            if (folderStack.size() <= 1)
                popupMenu.addItem(0, 13, 0, R.string.ugp_refresh);
            popupMenu.addItem(2, 8, 0, getString(R.string.myfolder_back_jump) + ":" + getString(backToNext ? R.string.on : R.string.off));
        }
        popupMenu.addItem(2, 3, 0, getString(R.string.test_date) + ":" + getString(showLastDay ? R.string.on : R.string.off));
        popupMenu.addItem(2, 4, 0, getString(R.string.explain_name) + ":" + getString(showExplain ? R.string.on : R.string.off));
        popupMenu.addItem(3, 10, 0, R.string.ugp_sort);
        popupMenu.addItem(3, 11, 0, R.string.mynote_clipboard);
        popupMenu.addItem(3, 12, 0, R.string.setting);

        // At the root of a non-word folder, "add my classify" appears only while no classify file
        // exists, followed by the guide.
        if (!currentFolder.isWordFolder && folderStack.size() <= 1) {
            if (!new ClassifyManager().hasClassifyFile())
                popupMenu.addItem(4, 19, 0, R.string.myfolder_add_classify);
            popupMenu.addItem(4, 20, 0, R.string.readme);
        }
        popupMenu.show(anchor);
        popupMenu.setPosition(4);
    }

    boolean openWordBook(File file, ClassifyEntry item) {
        if (file.exists()) {
            // Loads the book so its word count can be read. A changed count is stored on the entry
            // and marks the list modified so the new count is saved.
            DictionaryManager.getInstance().loadFileByName(file);

            int wordCount = DictionaryManager.getInstance().getIdCounter();
            if (wordCount != item.getWordCount()) {
                item.setWordCount(wordCount);
                listAdapter.modified = true;
            }
            // A book with zero words is not opened and the method returns false, so callers can
            // offer the classify editor.
            if (wordCount > 0) {
                StudySession.getInstance().setScoreRangeIndex(0);
                // The study session is reset to score range 0, given the user-classify star mask
                // and filter preferences, and filled with this book's candidates before the
                // explain screen starts.
                StudySession.getInstance().setMask(AppUtils.getStarMask(this, "user_classify", true));
                StudySession.getInstance().loadFilterPrefs(this, "user_classify");

                StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);

                Intent intent = new Intent(this, explain_activity.class);

                // The explain screen reads its arguments from a HashMap under "HashObject";
                // editable is "1" for user books.
                HashMap<String, String> item_data = new HashMap<String, String>();
                item_data.put("ItemName", "user_classify");
                item_data.put("ItemInfo", item.title);
                item_data.put("filepath", item.path);
                item_data.put("editable", "1");
                // NoJumpPage is set unless back-jump is active in a word folder. Only then is the
                // screen started for result 895, whose command_pos moves to the previous or next
                // book.
                if (!(currentFolder.isWordFolder && backToNext))
                    item_data.put("NoJumpPage", "1");
                intent.putExtra("HashObject", item_data);

                if (currentFolder.isWordFolder && backToNext)
                    startActivityForResult(intent, 895);
                else
                    startActivity(intent);
                // The grow and shrink animation pair replaces the default transition for this
                // launch.
                overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_top);
                return true;
            }
        }
        // Also returned when the file does not exist.
        return false;
    }

    private static final int IMPORT_DATA_FOR_CREATE = 894;
    /**
     * Asks for a book name, then exports StudySession's candidates as a new word book and adds an
     * entry for it once the export finishes.
     */
    public void promptSearchImport() {
        // Needs a non-empty selection in StudySession.
        if (StudySession.getInstance().isCandidatesEmpty()) {
            showResToast(R.string.unfound_data, 0);
            return;
        }
        final EditText input = new EditText(this);
        input.setHint(R.string.search_hint4);
        (new AlertDialog.Builder(this))
                .setTitle(R.string.ugp_imports)
                .setMessage(R.string.search_hint4)
                .setIcon(R.drawable.import_file)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    // An empty name closes the dialog without exporting.
                    String name = input.getText().toString().trim();
                    if (name.length() != 0) {
                        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
                        Map<String, String> item;
                        // Each candidate's Pk is set to "1" before export, the same flag the share
                        // action uses to choose which entries go into the mail body.
                        for (String key : StudySession.getInstance().getCandidates()) {
                            item = DictionaryManager.getInstance().getEntry(key);
                            if (item != null)
                                item.put("Pk", "1");
                        }
                        // Export runs with a completion callback. The progress marker stays
                        // visible until the callback hides it and adds the entry pointing at the
                        // classify directory plus the name.
                        DictionaryManager.getInstance().exportWordbook(StudySession.getInstance().getCandidates(), name, false, () -> {
                            findViewById(R.id.marker_progress).setVisibility(View.GONE);

                            if (listAdapter != null) {
                                ClassifyEntry item1 = new ClassifyEntry(name);

                                String mark_path = AppUtils.getUserClassifyDir(this, true);
                                File mark_file = new File(mark_path, name);
                                item1.path = mark_file.getAbsolutePath();
                                item1.type = eWordBook;

                                ClassifyXmlStore.add(item1);
                                listAdapter.add(item1);
                                listAdapter.modified = true;

                                if (currentFolder.isWordFolder)
                                    ClassifyManager.clearCache();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel())
                .create()
                .show();
    }

    //-------------------------------------------------------------------------
    // Handle results of the started activities
    //-------------------------------------------------------------------------
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only RESULT_OK results are handled. Each handled code returns without calling super, so
        // super only sees cancelled results and unknown codes.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            int position;
            String filename = null;
            switch (requestCode) {
                // StarDict import: the .idx extension is stripped, e.g. "/d/dict.idx" gives
                // "/d/dict". A file without that extension is ignored.
                case 893:
                    filename = data.getStringExtra("RESULT_PATH");
                    if (filename.endsWith(".idx")) {
                        filename = filename.substring(0, filename.length() - 4);
                        final String targetFilename = filename;

                        // A one-element array lets readBookName add to the message while also
                        // returning the book name. A null name falls back to the base file name,
                        // e.g. "dict".
                        final String[] message = { getString(R.string.ugp_import_stardict_msg1) + "\n" };
                        String bookName = (new StarDictConverter(null)).readBookName(targetFilename, message);
                        if (bookName == null)
                            bookName = (new File(targetFilename)).getName();
                        final String name = bookName;

                        (new AlertDialog.Builder(this))
                                .setMessage(message[0] + getString(R.string.ugp_import_stardict_msg2))
                                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                    findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
                                    // Conversion runs with a callback. The callback hides the
                                    // progress marker and adds a word-book entry named after the
                                    // book in the user classify directory.
                                    StarDictConverter converter = new StarDictConverter(() -> {
                                        try {
                                            findViewById(R.id.marker_progress).setVisibility(View.GONE);
                                            ClassifyEntry item1 = new ClassifyEntry(name);

                                            String user_classify_path = AppUtils.getUserClassifyDir(myfolder_activity.this, true);
                                            File user_classify_file = new File(user_classify_path, name);
                                            item1.path = user_classify_file.getAbsolutePath();
                                            item1.type = eWordBook;

                                            ClassifyXmlStore.add(item1);
                                            listAdapter.add(item1);
                                            listAdapter.modified = true;

                                            if (currentFolder.isWordFolder)
                                                ClassifyManager.clearCache();
                                        } catch (Exception ignored) {
                                        }
                                    });
                                    converter.execute(targetFilename, name);
                                })
                                .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel())
                                .show();
                    }
                    return;
                // Text import. Files DictionaryManager does not recognise as text are rejected.
                // The book name is the file name minus its last extension, e.g. "words.v2.txt"
                // gives "words.v2".
                case 892:
                    final String importPath = data.getStringExtra("RESULT_PATH");
                    if (!DictionaryManager.getInstance().isTextFile(importPath)) {
                        showResToast(R.string.not_text_data, 0);
                        return;
                    }
                    filename = (new File(importPath)).getName();
                    if ((position = filename.lastIndexOf(".")) != -1) {
                        filename = filename.substring(0, position);
                    }
                    // If a book with that name already exists, the user chooses Replace, Merge or
                    // Cancel; otherwise the file is copied in and a new entry added.
                    if (new File(AppUtils.getUserClassifyDir(this, true), filename).exists()) {
                        final String filename_merge = filename;
                        (new AlertDialog.Builder(this))
                                .setTitle(R.string.ugp_imports)
                                .setIcon(R.drawable.import_file)
                                .setMessage(R.string.file_exist)
                                .setPositiveButton(R.string.replace, (dialog, whichButton) -> {
                                    dialog.dismiss();
                                    // Replace deletes the stored book and copies the import over
                                    // it. No new entry is added, since one with that name already
                                    // exists.
                                    DictionaryManager.getInstance().deleteFile(filename_merge);
                                    listAdapter.modified = true;

                                    if (!DictionaryManager.getInstance().copyToStorage(importPath, filename_merge)) {
                                        showResToast(R.string.copy_failure, 0);
                                    }
                                    DictionaryManager.getInstance().clearCurrentFile();
                                })
                                .setNeutralButton(R.string.merge, (dialog, whichButton) -> {
                                    dialog.dismiss();
                                    findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);

                                    // Merge loads the stored book, loads the import on top of it,
                                    // then exports the combined list in the background, clearing
                                    // the current file once done.
                                    DictionaryManager.getInstance().loadFromStorage(filename_merge);
                                    DictionaryManager.getInstance().loadUserFile(importPath, false);

                                    DictionaryManager.getInstance().exportList(null, () -> {
                                        DictionaryManager.getInstance().clearCurrentFile();
                                        findViewById(R.id.marker_progress).setVisibility(View.GONE);
                                    });
                                })
                                .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel())
                                .show();
                    } else if (DictionaryManager.getInstance().copyToStorage(importPath, filename)) {
                        ClassifyEntry item = new ClassifyEntry(filename);
                        item.path = new File(AppUtils.getUserClassifyDir(this, true), filename).getAbsolutePath();
                        item.type = eWordBook;

                        ClassifyXmlStore.add(item);
                        listAdapter.add(item);
                        listAdapter.modified = true;

                        AppUtils.ensureItemVisible(listView, listAdapter.getCount() - 1);
                    } else
                        showResToast(R.string.copy_failure, 0);
                    return;
                // The Drive picker screen's result: candidates are collected in user-classify mode
                // and then offered for export under a new name.
                case IMPORT_DATA_FOR_CREATE:
                    StudySession.getInstance().collectAllWords();
                    StudySession.getInstance().clearItems();
                    StudySession.getInstance().setScoreRangeIndex(0);

                    StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
                    promptSearchImport();
                    return;
                // Add file from local storage
                case 888: {
                    try {
                        uri = data.getData();
                        if (uri != null) {
                            // For types other than word book and word folder, the type is derived
                            // from the picked file: the MIME type's extension for content URIs,
                            // the URL's extension otherwise. The type button is updated to match.
                            if (itemType != eWordBook && itemType != eWordFolder) {
                                String fileType;
                                if (uri.getScheme().equals("content"))
                                    fileType = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
                                else {
                                    fileType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                                }
                                if (fileType != null) {
                                    itemType = FileType.fromMimeType(fileType);
                                    typeButton.setText(itemType.labelResId);
                                }
                            }

                            Cursor cursor = null;
                            try {
                                // Document URIs have IDs like "image:42" or
                                // "primary:Download/a.txt". They are split on ":" into the kind
                                // and the rest; an ID with no colon or with several colons is used
                                // whole.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)) {
                                    String id = "";
                                    String docId = DocumentsContract.getDocumentId(uri);
                                    String[] split = docId.split(":");
                                    if (split.length == 2) {
                                        id = split[0];
                                        docId = split[1];
                                    }
                                    final String column = "_data";
                                    final String[] projection = {
                                            column
                                    };
                                    switch (uri.getAuthority()) {
                                        // Media documents are looked up in the image, video or
                                        // audio collection by _id and resolved through the _data
                                        // column. Other kinds leave filename null.
                                        case "com.android.providers.media.documents":
                                            // MediaStore (and general)
                                            Uri mediaContentUri = null;
                                            if ("image".equals(id)) {
                                                mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                            } else if ("video".equals(id)) {
                                                mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                            } else if ("audio".equals(id)) {
                                                mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                            }
                                            if (mediaContentUri != null) {
                                                cursor = getContentResolver().query(mediaContentUri, projection, "_id=?", new String[]{docId}, null);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    final int column_index = cursor.getColumnIndexOrThrow(column);
                                                    filename = cursor.getString(column_index);
                                                }
                                            }
                                            break;
                                        case "com.android.providers.downloads.documents":
                                            // DownloadsProvider
                                            mediaContentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                                            // Downloads use the numeric ID against the public
                                            // downloads URI. A non-numeric ID throws
                                            // NumberFormatException, which the catch below logs,
                                            // so filename stays null.
                                            cursor = getContentResolver().query(mediaContentUri, projection, null, null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                final int column_index = cursor.getColumnIndexOrThrow(column);
                                                filename = cursor.getString(column_index);
                                            }
                                            break;
                                        default:
                                            // Other providers try the ID as an absolute path, then
                                            // relative to external storage. Example:
                                            // "primary:Download/a.txt" checks "Download/a.txt",
                                            // then external storage plus "Download/a.txt".
                                            File grantedFile = new File(docId);
                                            if (grantedFile.exists() || (grantedFile = new File(Environment.getExternalStorageDirectory(), docId)).exists()) {
                                                filename = grantedFile.getAbsolutePath();
                                            }
                                            break;
                                    }
                                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                                    final String column = "_data";
                                    final String[] projection = {
                                            column
                                    };
                                    // Plain content URIs are asked for their _data column
                                    // directly.
                                    cursor = getContentResolver().query(uri, projection, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        final int column_index = cursor.getColumnIndexOrThrow(column);
                                        filename = cursor.getString(column_index);
                                    }
                                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                                    filename = uri.getPath();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null)
                                    cursor.close();
                            }
                        }
                        // When no file path could be found, the URI string itself goes into the
                        // path box.
                        if (filename == null)
                            filename = data.getDataString();
                        if (filename != null)
                            pathEdit.setText(filename);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return;
                }
                case REQUEST_CODE_OPEN_ITEM: {
                    // Add File From Google Drive(Mime: docx/pdf)
                    DriveId remoteID = data.getParcelableExtra("response_drive_id");
                    // The Drive resource ID is formatted into a Drive edit link and put in the
                    // path box, like any typed path.
                    String fileDriveURL = String.format("https://drive.google.com/file/d/%s/edit", remoteID.getResourceId());
                    pathEdit.setText(fileDriveURL);
                }
                return;
                // After sign-in succeeds, the Drive picker opens with the returned account;
                // failure shows a toast.
                case REQUEST_CODE_DRIVE_SIGN_IN: {
                    Task<GoogleSignInAccount> getSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (getSignInAccountTask.isSuccessful()) {
                        launchDrivePicker(getSignInAccountTask.getResult());
                    } else {
                        Toast.makeText(this, "Sign-in failed.", Toast.LENGTH_LONG).show();
                    }
                }
                return;
                // Download result: the download button filled ClassifyManager's two static lists
                // before starting the screen. Each name becomes a word-book entry at the classify
                // directory plus the name, with the matching description as its explain.
                case 891:
                    if (listAdapter == null)
                        return;
                    String localPath = AppUtils.getUserClassifyDir(this, true);

                    for (int i1 = 0; i1 < ClassifyManager.folderNames.size(); i1++) {
                        ClassifyEntry item1 = new ClassifyEntry(ClassifyManager.folderNames.get(i1));
                        item1.path = new File(localPath, item1.title).getAbsolutePath();
                        String desc = ClassifyManager.pendingNames.get(i1);
                        if (desc.length() > 0) {
                            // Everything up to and including the last comma is dropped, then every
                            // parenthesised part, then the rest is trimmed. Example: "cat,Verbs
                            // (300)" becomes "Verbs (300)", then "Verbs ", then "Verbs". An empty
                            // result leaves explain unset.
                            desc = desc.replaceAll(".*?,", "");
                            desc = desc.replaceAll("\\(.*?\\)", "");
                            desc = desc.trim();
                            if (desc.length() > 0)
                                item1.explain = desc;
                        }
                        item1.type = eWordBook;

                        ClassifyXmlStore.add(item1);

                        listAdapter.add(item1);
                        listAdapter.modified = true;
                    }

                    if (listAdapter.modified) {
                        // New downloads are saved right away rather than at onStop, and the flag
                        // is cleared.
                        ClassifyXmlStore.save();
                        if (currentFolder.isWordFolder)
                            ClassifyManager.clearCache();
                    }
                    listAdapter.modified = false;
                    AppUtils.ensureItemVisible(listView, listAdapter.getCount() - 1);

                    // The static lists are set to null so a later download starts from fresh
                    // lists.
                    ClassifyManager.folderNames = null;
                    ClassifyManager.pendingNames = null;
                    return;
                case 895:
                    // command_pos 1 walks backward from the end and 2 walks forward from the
                    // start. Other values do nothing.
                    position = data.getIntExtra("command_pos", 0);
                    if (position >= 1 && 2 >= position && ClassifyXmlStore.getEntries() != null) {
                        int count = ClassifyXmlStore.getEntries().size();
                        int step = position == 1 ? -1 : 1;
                        int idx = position == 1 ? count - 1 : 0;
                        try {
                            // Move past the word book opened last
                            while (idx >= 0 && idx < count) {
                                // The first loop advances past the entry opened last. If it is
                                // never found, idx leaves the range and nothing opens.
                                ClassifyEntry entry = ClassifyXmlStore.getEntries().get(idx);
                                idx += step;
                                if (entry == FolderListAdapter.currentItem)
                                    break;
                            }
                            if (idx >= 0 && idx < count) {
                                // From there the search continues in the same direction to the
                                // first word book. Example: [A book, B folder, C book], current C,
                                // backward: C is found, idx 1; B is skipped; A opens.
                                for (; (idx >= 0 && idx < count); idx += step) {
                                    ClassifyEntry entry = ClassifyXmlStore.getEntries().get(idx);
                                    if (entry.type == eWordBook) {
                                        listAdapter.setCurrentItem(entry);
                                        // openWordBook again uses the 895 request code when
                                        // back-jump is on, so the user can keep stepping through
                                        // books.
                                        openWordBook(new File(entry.path), entry);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                        }
                    }
                    return;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-------------------------------------------------------------------------
    // onCreate the ListActivity
    //-------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.my_folder_activity);
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(v -> finish());

        // 允许搜索
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
        View searchView = findViewById(R.id.SearchFrame);
        searchEdit = (EditText)findViewById(R.id.search_keyword5);
        // The search frame's visibility and the initial keyword follow the saved toolbar
        // preference.
        if (prefs.getBoolean("search_folder_toolbar", false)) {
            if (searchView != null) searchView.setVisibility(View.VISIBLE);
            searchKeyword = searchEdit.getText().toString().trim();
        } else {
            if (searchView != null) searchView.setVisibility(View.GONE);
            searchKeyword = null;
        }
        searchEdit.setOnKeyListener((v1, keyCode, event) -> {
            // For IME Search Button...(.... workaround)
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Hide the keyboard and consume the key.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Enter from the IME hides the keyboard and is consumed, so it adds no newline and
                // the filtering stays with the text watcher.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering only reacts while the search frame is visible. Each edit updates the
                // keyword, shows the erase button when text is present and refilters with a
                // match-count toast.
                if (findViewById(R.id.SearchFrame).getVisibility() == View.VISIBLE) {
                    searchKeyword = searchEdit.getText().toString().trim();

                    ((Button)findViewById(R.id.btnErase5)).setVisibility(((searchKeyword.length()==0) ? View.GONE:View.VISIBLE));
                    if (listAdapter != null)
                        listAdapter.setItems(filterItems(true));
                }
            }
        });
        ((Button) findViewById(R.id.btnErase5)).setOnClickListener(v -> {
            // 1st, reset searchKeyword...
            searchEdit.setText("");
            // setText("") already runs the text watcher. The keyword is then set to null and the
            // list refiltered again before the keyboard is reopened for new input.
            searchKeyword = null;
            if (listAdapter != null)
                listAdapter.setItems(filterItems(true));

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchEdit, 0);
            }
        });
        // The "folder" extra names the root XML file in the base directory and is also the
        // preference key for the saved sub-path, e.g. "myfolder" maps to myfolder.xml.
        folderName = getIntent().getStringExtra("folder");
        folderStack = new ArrayList<>();
        File folderFile = new File(AppUtils.setBaseDir(this, false), folderName + ".xml");
        folderStack.add(new FolderInfo(getIntent().getStringExtra("title"),
                folderFile.getAbsolutePath(),
                getIntent().getBooleanExtra("wordfolder", false)));

        // 在恢复之前保存的位置
        String titles = prefs.getString(folderName, null);
        // The saved sub-path is read as triples split on "','": title, path, and a flag whose
        // first character 'T' marks a word folder. Example: "Verbs','/d/v.xml','T" adds one
        // word-folder level.
        if (titles != null) {
            try {
                String title[] = titles.split("','");
                for (int i = 0; i < title.length; i += 3) {
                    folderStack.add(new FolderInfo(title[i], title[i + 1], title[i + 2].charAt(0) == 'T'));
                }
            } catch (Exception e) {
                // A malformed value, such as a missing part of a triple, drops the saved
                // preference. Levels added before the failure stay on the stack.
                SharedPreferences.Editor e1 = prefs.edit();
                e1.remove(folderName);
                e1.apply();
            }
        }
        ListView listView1 = getListView();
        listView = (TouchListView) listView1;

        // The store is cleared before the spinner's first selection loads the deepest level's
        // file.
        ClassifyXmlStore.clear();
        Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
        List<String> folderTitles = new ArrayList<>(folderStack.size());
        for (FolderInfo info : folderStack) {
            folderTitles.add(info.title);
        }

        // Dropdown rows below the root get a folder-tree icon. The closed spinner reuses the
        // dropdown view with white single-line marquee text.
        titleAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, folderTitles) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setCompoundDrawablesWithIntrinsicBounds(position > 0 ? R.drawable.folder_tree : 0, 0, 0, 0);
                view.setCompoundDrawablePadding(position > 0 ? 10 : 0);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    view.setTextColor(Color.WHITE);
                view.setSingleLine();
                view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                return view;
            }
        };
        titleAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(titleAdapter);
        spinner.setVisibility(View.VISIBLE);
        // Every level change goes through here: pending changes are saved, the chosen level's XML
        // is loaded, and the adapter is created on first use or refilled.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listAdapter != null) {
                    // Saving before currentFolder changes writes the previous level's entries to
                    // its own file. This is what lets entries cut in one folder be pasted into
                    // another.
                    if (listAdapter.modified) {
                        ClassifyXmlStore.save();
                        if (currentFolder.isWordFolder)
                            ClassifyManager.clearCache();
                    }
                    listAdapter.modified = false;
                }

                currentFolder = folderStack.get(position);
                ClassifyXmlStore.load(new File(currentFolder.path));

                if (listAdapter == null) {
                    listAdapter = new FolderListAdapter(myfolder_activity.this,
                            filterItems(false));
                    setListAdapter(listAdapter);

                    listAdapter.setShowExplain(showExplain, false);
                    listAdapter.setShowLastDay(showLastDay, false);
                    listAdapter.setItemClickListener(itemClickListener);
                    listAdapter.setItemMenuListener(itemMenuListener);
                } else {
                    listAdapter.setItems(filterItems(false));
                }
                // The adapter is told to use word-classify mode when the current level is a word
                // folder and any level on the stack is user_classify_list.xml.
                boolean isWordClassify = false;
                if (currentFolder.isWordFolder) {
                    for (FolderInfo folder : folderStack) {
                        if (folder.path.endsWith("user_classify_list.xml")) {
                            isWordClassify = true;
                            break;
                        }
                    }
                }
                listAdapter.setWordClassify(isWordClassify);
                updateAddDownloadButtons();

                // Choosing an earlier level drops the deeper ones and rebuilds the spinner titles
                // to match.
                if (position < folderStack.size() - 1) {
                    folderStack = folderStack.subList(0, position + 1);

                    List<String> titles = new ArrayList<>();
                    for (FolderInfo info : folderStack) {
                        titles.add(info.title);
                    }
                    titleAdapter.clear();
                    if (titles.size() > 0)
                        titleAdapter.addAll(titles);
                    titleAdapter.notifyDataSetChanged();
                }
                // The back arrow hides at the root, where there is no earlier level.
                findViewById(R.id.ivBack2Prev).setVisibility((position == 0) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting the deepest level runs onItemSelected, which creates the adapter and loads
        // that level's entries.
        spinner.setSelection(folderStack.size() - 1, true);
        ((ImageView) findViewById(R.id.ivBack2Prev)).setOnClickListener(v1 -> {
            // Back selects the second-to-last level, which triggers the usual save, load and stack
            // cut-back.
            int i2 = folderStack.size() - 2;
            if (i2 >= 0) {
                Spinner spinner1 = (Spinner) findViewById(R.id.spItemTitle);
                if (spinner1 != null)
                    spinner1.setSelection(i2, true);
            }
        });
        ImageView menu = (ImageView) findViewById(R.id.ivMenu);
        if (menu != null)
            menu.setOnClickListener(v1 -> showMainMenu(v1));

        // 添加新条目(文档)
        ImageView addItem = (ImageView) findViewById(R.id.ivNewItem);
        if (addItem != null) {
            addItem.setOnClickListener(v1 -> showNewItemDialog());
        }
        addItem = (ImageView) findViewById(R.id.ivAddItem);
        if (addItem != null)
            addItem.setOnClickListener(v1 -> showAddItemDialog());

        ImageView downloadItem = (ImageView) findViewById(R.id.ivDownloadItem);
        if (downloadItem != null)
            downloadItem.setOnClickListener(view -> {
                // When checkLicense returns true the download is not started.
                if (AppUtils.checkLicense(this, true))
                    return;

                if (AppUtils.isNetworkAvailable(this)) {
                    // Fresh static lists are set up for the download screen to fill. The 891
                    // result reads them and then sets them to null.
                    ClassifyManager.folderNames = new ArrayList<String>();
                    ClassifyManager.pendingNames = new ArrayList<String>();
                    this.startActivityForResult(new Intent(this, drive_main_list.class), 891);
                } else
                    showResToast(R.string.NetUnconnect, 0);
            });

        // 手动分类-全选, 选消
        ImageView imgCheck = (ImageView) findViewById(R.id.ivCBCheck);
        if (imgCheck != null) {
            // Check-all and uncheck-all swap which of the two icons is visible.
            imgCheck.setOnClickListener(v1 -> {
                listAdapter.setAllChecked(true);
                listAdapter.notifyDataSetChanged();
                v1.setVisibility(View.GONE);
                findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
            });
        }
        imgCheck = (ImageView) findViewById(R.id.ivCBUncheck);
        if (imgCheck != null) {
            imgCheck.setOnClickListener(v1 -> {
                listAdapter.setAllChecked(false);
                listAdapter.notifyDataSetChanged();
                v1.setVisibility(View.GONE);
                findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
            });
        }
        // 用户文件夹, 剪贴板-复制,剪切
        ImageView img = (ImageView) findViewById(R.id.ivCopy);
        if (img != null) {
            img.setOnClickListener(v1 -> {
                if (ClassifyXmlStore.getEntries() == null)
                    return;
                // Copy keeps the store unchanged and puts copies of the checked entries on the
                // clipboard. With something copied, paste mode starts, hiding the exit button so
                // the user can only navigate and paste.
                this.clipboardItems = new ArrayList<>();
                for (ClassifyEntry info : ClassifyXmlStore.getEntries()) {
                    if (info.checked)
                        this.clipboardItems.add(info.copy());
                }
                if (this.clipboardItems.size() > 0) {
                    listAdapter.pasteMode = true;
                    listAdapter.notifyDataSetChanged();

                    findViewById(R.id.ivBack2Main).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ClipboardMainGroup).setVisibility(View.GONE);
                    findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivPaste).setVisibility(View.VISIBLE);
                } else
                    this.clipboardItems = null;
            });
        }
        img = (ImageView) findViewById(R.id.ivCut);
        if (img != null) {
            // Cut removes checked entries from the store through the iterator, which keeps the
            // loop valid, and holds the originals for pasting. The modified flag is used as the
            // signal that something was cut.
            img.setOnClickListener(v1 -> {
                if (ClassifyXmlStore.getEntries() == null)
                    return;
                this.clipboardItems = new ArrayList<>();
                for (Iterator<ClassifyEntry> i = ClassifyXmlStore.getEntries().iterator(); i.hasNext(); ) {
                    ClassifyEntry info = i.next();
                    if (info.checked) {
                        this.clipboardItems.add(info);
                        i.remove();
                        listAdapter.modified = true;
                    }
                }
                if (listAdapter.modified) {
                    listAdapter.pasteMode = true;

                    // The adapter is refilled because the cut entries are gone from the store.
                    listAdapter.setItems(filterItems(false));

                    findViewById(R.id.ivBack2Main).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ClipboardMainGroup).setVisibility(View.GONE);
                    findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivPaste).setVisibility(View.VISIBLE);

                    if (currentFolder.isWordFolder)
                        ClassifyManager.clearCache();
                } else
                    this.clipboardItems = null;
            });
        }
        img = (ImageView) findViewById(R.id.ivTrash);
        if (img != null) {
            // Trash removes the checked entries and deletes their files, and throws away any
            // clipboard content.
            img.setOnClickListener(v1 -> {
                if (ClassifyXmlStore.getEntries() == null)
                    return;
                this.clipboardItems = null;

                for (Iterator<ClassifyEntry> i = ClassifyXmlStore.getEntries().iterator(); i.hasNext(); ) {
                    ClassifyEntry info = i.next();
                    if (info.checked) {
                        i.remove();
                        File file = new File(info.path);
                        if (file.exists())
                            file.delete();
                        listAdapter.modified = true;
                    }
                }
                if (listAdapter.modified) {
                    listAdapter.setItems(filterItems(false));
                    if (currentFolder.isWordFolder)
                        ClassifyManager.clearCache();
                } else
                    listAdapter.notifyDataSetChanged();
            });
        }
        img = (ImageView) findViewById(R.id.ivPaste);
        if (img != null) {
            // Paste appends the clipboard to the store of the folder now shown, then ends paste
            // mode and restores the clipboard toolbar. With nothing pending it only ends paste
            // mode.
            img.setOnClickListener(v1 -> {
                if (ClassifyXmlStore.getEntries() == null)
                    return;
                if (this.clipboardItems != null) {
                    if (this.clipboardItems.size() > 0)
                        ClassifyXmlStore.addAll(this.clipboardItems);

                    listAdapter.setItems(filterItems(false));
                    listAdapter.modified = true;

                    this.clipboardItems = null;
                    if (currentFolder.isWordFolder)
                        ClassifyManager.clearCache();
                }

                listAdapter.pasteMode = false;
                listAdapter.setAllChecked(false);
                listAdapter.notifyDataSetChanged();

                findViewById(R.id.ivBack2Main).setVisibility(View.VISIBLE);
                findViewById(R.id.ClipboardMainGroup).setVisibility(View.VISIBLE);
                findViewById(R.id.SelectPathTools).setVisibility(View.GONE);
                findViewById(R.id.ivPaste).setVisibility(View.GONE);
            });
        }
        img = (ImageView) findViewById(R.id.ivClose);
        if (img != null) {
            img.setOnClickListener(v1 -> {
                // Close leaves clipboard mode entirely, dropping pending entries and restoring the
                // normal toolbars.
                this.clipboardItems = null;

                findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
                findViewById(R.id.NormalTools).setVisibility(View.VISIBLE);
                findViewById(R.id.ClipboardTools).setVisibility(View.GONE);
                findViewById(R.id.ivBack2Main).setVisibility(View.VISIBLE);

                listAdapter.pasteMode = false;
                listAdapter.setAllChecked(false);
                listAdapter.setSelectMode(false);
            });
        }
        img = (ImageView) findViewById(R.id.toolbar_hide);
        if (img != null) {
            // Hiding the toolbar clears the saved preference and the keyword, so the full list
            // returns along with a count toast.
            img.setOnClickListener(v1 -> {
                LinearLayout lay = (LinearLayout)findViewById(R.id.SearchFrame);
                if (lay != null) {
                    lay.setVisibility(View.GONE);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                SharedPreferences.Editor e = AppUtils.getPrefsEditor(this);
                e.remove("search_folder_toolbar");
                e.apply();

                // Hidden tools need set searchKeyword = null
                searchKeyword = null;
                if (listAdapter != null) {
                    listAdapter.setItems(filterItems(false));

                    String message = getString(R.string.off) + "\n" + getString(R.string.total_head) + String.valueOf(listAdapter.getCount()) + getString(R.string.total_tail);
                    showToastText(message, 1, Gravity.CENTER_VERTICAL);
                }
            });
        }
        Button btn = (Button) findViewById(R.id.btnOK);
        if (btn != null) {
            // OK makes the dragged order the store's order. Manual sort cleared the keyword, so
            // the adapter holds every entry; a still-enabled search toolbar is then shown and its
            // text applied again.
            btn.setOnClickListener(v1 -> {
                findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
                findViewById(R.id.llManSort).setVisibility(View.GONE);
                ClassifyXmlStore.setEntries(listAdapter.getItems());

                listAdapter.setSortMode(false);
                listView.setDropListener(null);

                SharedPreferences prefs1 = AppUtils.getAppPrefs(myfolder_activity.this);
                if (prefs1.getBoolean("search_folder_toolbar", false)) {
                    findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);

                    searchKeyword = searchEdit.getText().toString().trim();
                    listAdapter.setItems(filterItems(false));
                } else
                    listAdapter.notifyDataSetChanged();
            });
        }
        btn = (Button) findViewById(R.id.btnCancel);
        if (btn != null) {
            // Cancel discards the dragged order by refilling the adapter from the unchanged store.
            btn.setOnClickListener(v1 -> {
                findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
                findViewById(R.id.llManSort).setVisibility(View.GONE);

                listAdapter.setSortMode(false);
                listView.setDropListener(null);

                SharedPreferences prefs1 = AppUtils.getAppPrefs(myfolder_activity.this);
                if (prefs1.getBoolean("search_folder_toolbar", false)) {
                    findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);

                    searchKeyword = searchEdit.getText().toString().trim();
                }
                listAdapter.setItems(filterItems(false));
            });
        }
    }

    @Override
    public void onDestroy() {
        // The store is static, so it is cleared here so no other screen sees this folder's
        // entries.
        ClassifyXmlStore.clear();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same popup as the menu icon.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View v = findViewById(R.id.ivMenu);
            if (v != null)
                v.callOnClick();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in paste mode goes up one folder through the back arrow; otherwise it closes
            // the screen.
            if (listAdapter.pasteMode) {
                View v = findViewById(R.id.ivBack2Prev);
                if (v != null)
                    v.callOnClick();
            } else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listAdapter != null && !listAdapter.pasteMode) {
            // Returning from another screen ends clipboard, sort and select modes, unless entries
            // are waiting to be pasted. The list is rebuilt when its count no longer matches the
            // store.
            this.clipboardItems = null;
            findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
            findViewById(R.id.NormalTools).setVisibility(View.VISIBLE);
            findViewById(R.id.ClipboardTools).setVisibility(View.GONE);
            listAdapter.setSortMode(false);
            listView.setDropListener(null);
            listAdapter.setSelectMode(false);

            // Example: after another screen deletes a book from the store, the counts 10 and 9
            // differ and the adapter is refilled; equal counts only redraw the rows.
            if (listAdapter.getCount() > 0 &&
                    (ClassifyXmlStore.getEntries() != null &&
                            listAdapter.getCount() != ClassifyXmlStore.getEntries().size()))
                listAdapter.setItems(filterItems(false));
            else
                listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
        // On the first start of the "myfolder" screen the guide opens once, and the firsttime33
        // flag stops it from opening again.
        if (prefs.getBoolean("firsttime33", true) &&
                folderName.equals("myfolder")) {
            handleMenuAction(20);

            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("firsttime33", false);
            e.apply();
        }

        // The display toggles are read here, so changes made in the settings screen take effect on
        // return.
        showExplain = prefs.getBoolean("myfolder_show_explain", true);
        showLastDay = prefs.getBoolean("myfolder_show_lastday", true);
        backToNext = prefs.getBoolean("myfolder_back_to_next", false);
    }

    @Override
    public void onStop() {

        // Pending changes are saved when the screen leaves view. This is the last save point
        // besides the level switch and the download result.
        if (listAdapter != null) {
            if (listAdapter.modified) {
                ClassifyXmlStore.save();
                if (currentFolder.isWordFolder)
                    ClassifyManager.clearCache();
            }
            listAdapter.modified = false;
        }

        SharedPreferences.Editor e = AppUtils.getPrefsEditor(this);
        // Levels after the root are saved as appendTo strings joined by "','", the format onCreate
        // reads back; a stack holding only the root removes the key.
        if (folderStack.size() > 1) {
            StringBuilder builder = new StringBuilder();

            int pos = 1;
            folderStack.get(pos++).appendTo(builder);
            for (; pos < folderStack.size(); pos++) {
                builder.append("','");
                folderStack.get(pos).appendTo(builder);
            }
            e.putString(folderName, builder.toString());
        } else {
            e.remove(folderName);
        }
        e.apply();

        super.onStop();
    }

    @Override
    public void openOptionsMenu() {
        // While super.openOptionsMenu runs, the screen size is reported as LARGE for screens
        // bigger than that, and the original value is restored afterwards.
        Configuration config = getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;
        if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Set from the "folder" intent extra. Used as the root file name, as the preference key for
     * the saved stack, and to pick the first-run guide screen.
     */
    private String folderName;
    /**
     * Backs the spinner of level titles. Clicks append to it and the level switch rebuilds it
     * after cutting the stack back.
     */
    private ArrayAdapter<String> titleAdapter;
}
