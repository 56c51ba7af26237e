/*
 * Static helpers for an Android study app: preference access, storage directories, cleanup of
 * dictionary entry text, dialogs (about, test size, colour, number range, star menu), level
 * thresholds and icons, star swatch tinting, random backgrounds and toasts. Most methods read the
 * private "root_memo" preferences through getAppPrefs. Directory getters resolve paths through
 * getStorageDir when given a context, and otherwise fall back to basePath, which only setBaseDir
 * fills, so a context-free call returns null until setBaseDir has run with a context. The class
 * also holds static state that its methods share: the current toast, the license counter, the
 * cached typeface, the picker colour and the last icon download name.
 */
package com.valrivel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import common.app.rating.ReviewPrompt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valtalix.NumberPickerView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.dorratia.FileDownloader;
import com.dorratia.StudySession;
import com.dorratia.R;
import com.belrevel.BelreVelPopup;
import com.belrevel.BelreVelSwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for common UI operations and platform-compatibility helpers.
 */
public class AppUtils {

    /**
     * Packed RGB values that getStarColor converts through Color.colorToHSV. Index 0 is never
     * tinted by setStarImage, and the array length fixes how many star bits readStarMask and
     * allStarsMask use.
     */
    public static int[] starColors = {16711422, 15335424, 15492608, 15724288, 55808, 234, 8388847, 16419971,
            16623920, 15990655, 8780381, 6908410, 16744703, 15663200, 8388608, 10131995, 32768, 33023, 16711935};

    /**
     * Evaluated once at class load. With the 19 colours above it is (1 << 19) - 1 = 524287, which
     * is the value readStarMask returns when every star flag is on and btnStar0 is included.
     */
    public static final int allStarsMask = (1 << starColors.length) - 1;

    /**
     * Item count for the next test. chooseTestCount writes it; it starts at 10.
     */
    public static int testCount = 10;
    /**
     * Font cached by getAppTypeface; clearTypeface resets it to null so the next call reloads it.
     */
    static Typeface customTypeface = null;
    /**
     * Colour held while a picker dialog is open. Both the listener and the OK button read and
     * write this one static.
     */
    private static int selectedColor = 0;
    /**
     * Storage root saved by setBaseDir. The directory getters and replacePathPrefix use it when no
     * context is given.
     */
    private static String basePath;
    public static int maxImageWidth = 480;
    public static int fontSize = 18;
    public static boolean isTestStarted = false;
    public static boolean isTestRunning = false;
    public static boolean isBackgroundRandom = false;

    /**
     * The toast currently shown. showToast and checkLicense cancel it before making a new one, so
     * only one of their toasts is visible at a time.
     */
    private static Toast currentToast = null;
    /**
     * Zero means not loaded yet. Once loaded, 99 marks a licensed install and any other value an
     * unlicensed one.
     */
    private static int licenseCounter = 0;

    // Saturation factor applied to unchecked star colour.
    private static final float STAR_UNCHECK_DARK = 0.4f;
    // Value (brightness) factor applied to unchecked star colour.
    private static final float STAR_UNCHECK_LIGHT = 0.8f;

    /**
     * The index wraps modulo the array length. An unchecked star keeps its hue but scales
     * saturation s to 0.4s and value v to 0.8v. Both states use alpha 0x9F (159 of 255), so the
     * tint stays partly transparent over the swatch drawable.
     */
    private static int getStarColor(final int idx, final boolean checked) {
        final float[] hsv = new float[3];
        Color.colorToHSV(starColors[idx % starColors.length], hsv);
        if (!checked) {
            hsv[1] *= STAR_UNCHECK_DARK;
            hsv[2] *= STAR_UNCHECK_LIGHT;
        }
        return Color.HSVToColor(0x9F, hsv);
    }

    /**
     * If the resource id is bad, getString throws; the exception is only logged and no toast
     * appears.
     */
    public static void showToastResource(final Context context, final int resId) {
        try {
            showToast(context, context.getString(resId));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every preference read in this class goes through these private "root_memo" preferences,
     * except getStarMask when it is given a file name.
     */
    public static SharedPreferences getAppPrefs(final Context context) {
        return context.getSharedPreferences("root_memo", Activity.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so the caller must apply or commit on that same instance.
     */
    public static SharedPreferences.Editor getPrefsEditor(final Context context) {
        return getAppPrefs(context).edit();
    }

    /**
     * Build a star bitmask from the preferences, optionally including the btnStar0 flag as the highest bit.
     */
    private static int readStarMask(final SharedPreferences prefs, final boolean useBtnStar0) {
        int mask = 0;
        // Star i (1 to 18) maps to bit i - 1, so btnStar1 is bit 0. A missing key counts as
        // checked, so fresh preferences give all bits set.
        for (int i = 1; i < starColors.length; i++) {
            if (prefs.getBoolean("btnStar" + i, true)) mask |= 1 << (i - 1);
        }
        // btnStar0 takes the top bit, 1 << 18 with 19 colours. When useBtnStar0 is false that bit
        // stays clear whatever the flag says.
        if (useBtnStar0 && prefs.getBoolean("btnStar0", true)) mask |= 1 << (starColors.length - 1);
        return mask;
    }

    public static int getStarMask(final Context context, final String prefsName, final boolean useBtnStar0) {
        // A null name reads the default app preferences; any other name opens that private
        // preference file.
        final SharedPreferences prefs = prefsName != null
                ? context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE)
                : AppUtils.getAppPrefs(context);
        return readStarMask(prefs, useBtnStar0);
    }

    /**
     * Check for an active network connection via ConnectivityManager.
     */
    public static boolean isNetworkAvailable(final Context context) {
        try {
            final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                final NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                // Reports false when there is no active network at all, and also when one exists
                // but is not connected. Any exception also ends in false.
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (final Exception ignored) {
        }
        return false;
    }

    /**
     * Collect the leading characters above 'z' (such as CJK text) of a dictionary word,
     * skipping bracketed parts and ASCII characters.
     */
    public static String getLeadingText(String word) {
        // Worked example: for "ab(xy)漢字c" the bracket group is jumped over, the ASCII letters are
        // skipped, and the result is "漢字".
        final StringBuilder result = new StringBuilder(word.length());
        int idx = 0, closeIdx;
        char ch;
        while (idx < word.length()) {
            ch = word.charAt(idx);
            if (ch == '{' || ch == '(' || ch == '[' || ch == '<') {
                if (ch == '{') closeIdx = word.indexOf('}', idx);
                else if (ch == '[') closeIdx = word.indexOf(']', idx);
                else if (ch == '(') closeIdx = word.indexOf(')', idx);
                else closeIdx = word.indexOf('>', idx);
                if (closeIdx == -1) break;  // unclosed bracket, stop scanning
                // Setting idx to the closing bracket lets the ++idx below step past it, so the
                // bracket and its contents are dropped.
                idx = closeIdx;
            } else if (ch > 'z') { // keep only characters above 'z'
                // The scan stops before a sixth character is appended, so at most five characters
                // are collected. ASCII characters between them are skipped rather than ending the
                // run.
                if (result.length() > 4) break;
                result.append(ch);
            }
            ++idx;
        }
        return result.toString();
    }

    /**
     * Check whether a market app that handles market:// links is installed.
     */
    public static boolean isMarketAvailable(Context context) {
        boolean marketAvailable = false;
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
        final PackageManager manager = context.getPackageManager();
        // Queries every activity that can handle a market: search URI. The query only asks;
        // nothing is launched.
        final List<ResolveInfo> resolvedInfos = manager.queryIntentActivities(marketIntent, 0);
        ComponentName target = null;
        if (!resolvedInfos.isEmpty()) {
            for (final ResolveInfo resolved : resolvedInfos) {
                final ActivityInfo activityInfo = resolved.activityInfo;
                final String pkg = activityInfo.applicationInfo.packageName;
                // An activity counts only if its package name contains "android", and the first
                // match ends the loop. An empty list or no match leaves target null, so the result
                // is false.
                if (pkg.contains("android")) {
                    target = new ComponentName(pkg, activityInfo.name);
                    break;
                }
            }
        }
        if (null != target) marketAvailable = true;
        return marketAvailable;
    }

    /**
     * Open the Play Store for this app, falling back to the web if unavailable.
     */
    private static void openStore(final Context context) {
        final Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme is used when isMarketAvailable finds a suitable handler; otherwise
        // the same app id is opened as a web page.
        String url = "market://details?id=com.dorratia";
        if (!isMarketAvailable(context)) {
            url = "https://play.google.com/store/apps/details?id=com.dorratia";
        }
        storeIntent.setData(Uri.parse(url));
        // NEW_TASK is needed because context may be a non-activity context; the other two flags
        // clear the task top and suppress the transition.
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(storeIntent);
    }

    /**
     * Build a mailto intent with fallback to chooser.
     */
    static Intent createMailIntent(final Context context, final String recipient, final String subject, final String body) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Each part is percent-encoded, so spaces, '&' and '?' in the subject or body cannot break
        // the mailto query.
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(recipient) + "?"
                + "subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        final PackageManager manager = context.getPackageManager();
        final List<ResolveInfo> activities = manager.queryIntentActivities(emailIntent, 0);
        // The ACTION_SENDTO intent is returned only when some app resolves it. Otherwise a generic
        // ACTION_SEND of type message/rfc822 carrying the same fields is wrapped in a chooser
        // titled with the subject.
        if (!activities.isEmpty()) return emailIntent;
        final Intent chooser = new Intent(Intent.ACTION_SEND);
        chooser.setType("message/rfc822");
        chooser.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        chooser.putExtra(Intent.EXTRA_SUBJECT, subject);
        chooser.putExtra(Intent.EXTRA_TEXT, body);
        return Intent.createChooser(chooser, subject);
    }

    /**
     * Build a mail intent, sending a large extra text as a file attachment.
     */
    public static Intent createMailIntentWithBody(final Context context, final String recipient, final String subject, final String body, final String attachmentBody) {
        Intent mailIntent;
        try {
            // Only text over 50000 characters goes into a file. Shorter text, and any exception on
            // the file path, reach the last line, which joins body and attachmentBody inline.
            if (attachmentBody.length() > 50000) {
                // createTempFile inserts a unique part between "word_list" and ".txt", so repeated
                // exports do not overwrite each other.
                final File wordListFile = File.createTempFile("word_list", ".txt", context.getExternalCacheDir());
                // try-with-resources closes and flushes the writer before the file is attached.
                try (FileWriter writer = new FileWriter(wordListFile)) {
                    writer.write(attachmentBody);
                }
                mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                String attachmentUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    attachmentUri = "com.dorratia.provider";
                    mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, attachmentUri, wordListFile));
                } else {
                    mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(wordListFile));
                }
                return Intent.createChooser(mailIntent, subject);
            }
        } catch (final Exception ignored) {
        }
        return createMailIntent(context, recipient, subject, body + attachmentBody);
    }

    public static File getCacheDirectory(final Context context) {
        File cacheDir = null;
        try {
            // Prefers the external cache when external storage is mounted. It returns null if the
            // chosen call yields null or throws.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = context.getExternalCacheDir();
            } else {
                cacheDir = context.getCacheDir();
            }
        } catch (Exception ignored) {
        }
        return cacheDir;
    }

    // Returns true while unlicensed; a counter of 99 marks a licensed install.
    public static boolean checkLicense(Context context, boolean checkNow) {
        // Loaded once: the stored int plus one. With nothing stored that is 3 + 1 = 4, unlicensed;
        // after setLicensed(true) the stored 98 loads back as 99.
        if (licenseCounter == 0) {
            licenseCounter = AppUtils.getAppPrefs(context).getInt("dilavesnecil", 3) + 1;
        }
        // The hint toast appears only when checkNow is set and the install is unlicensed. It
        // reuses currentToast, so it replaces any toast from showToast.
        if (checkNow && licenseCounter != 99) {
            if (currentToast != null) {
                currentToast.cancel();
            }
            currentToast = Toast.makeText(context, R.string.app_license_hint, Toast.LENGTH_LONG);
            currentToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            currentToast.show();
        }
        return licenseCounter != 99;
    }

    public static void setLicensed(final Context context, final boolean licensed) {
        // Stores the counter minus one (98 or 2), so checkLicense's +1 on a later cold load
        // restores 99 or 3. The in-memory counter changes at once.
        licenseCounter = (licensed ? 99 : 3);
        final SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
        editor.putInt("dilavesnecil", licenseCounter - 1);
        editor.apply();
    }

    /**
     * The review prompt starts only when a market app is found. The dialog then gets storage
     * diagnostics on the positive button, an update button only when the network is up, and a
     * cancel button.
     */
    public static void showAboutDialog(final Activity activity) {
        if (isMarketAvailable(activity)) {
            ReviewPrompt reviewPrompt = new ReviewPrompt(activity);
            reviewPrompt.setMode(1);
            reviewPrompt.start();
        }
        String version;
        try {
            version = "version:" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            version = "version:Unknown";
        }
        version += "\nlicense:";
        // checkNow is false here, so the license state is read without showing the hint toast.
        version += activity.getString(checkLicense(activity, false) ? R.string.app_not_allow_license : R.string.app_allow_license);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.about_content) + version);
        builder.setPositiveButton(R.string.store_place, (dialog, which) -> {
            dialog.dismiss();
            String version12 = "";
            // do { } while (false) runs once. Each break jumps to the shared voice-id line,
            // skipping the file checks that need a writable save path.
            do {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        version12 += "\nStorage info:\n*.external storage readonly";
                    } else {
                        version12 += "\nStorage info:\n*.no external storage";
                    }
                    File fileDir = activity.getExternalFilesDir(null);
                    if (fileDir != null) {
                        version12 += "\n*.external file dir\n*.file dir = " + fileDir.getAbsolutePath();
                    } else {
                        version12 += "\n*.no external file dir";
                    }
                    break;
                }
                version12 += "\nStorage info:\n*.external storage writable";
                // A null prefix asks getStorageDir for the root itself, created if absent. A null
                // result means it is not mounted, could not be created or the lookup failed.
                String path = getStorageDir(activity, null, true);
                if (path != null) {
                    version12 += "\n*.save path:" + path;
                } else {
                    version12 += "\n*.can not create dictdata_rm";
                    break;
                }
                // Each of the mark and score files and their .bak copies is listed only if it
                // exists, with its size in bytes and its last-modified date in the default date
                // format.
                File fileMark = new File(path, "marks_record.dat");
                if (fileMark.exists()) {
                    version12 += "\n*.mark file:" + fileMark.getName() + ", size:" + fileMark.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(fileMark.lastModified()));
                }
                File backup = new File(path, "marks_record.bak");
                if (backup.exists()) {
                    version12 += "\n*.backup mark file:" + backup.getName() + ", size:" + backup.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(backup.lastModified()));
                }
                File scoreFile = new File(path, "test_dict_cnt.dat");
                if (scoreFile.exists()) {
                    version12 += "\n*.score file:" + scoreFile.getName() + ", size:" + scoreFile.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(scoreFile.lastModified()));
                }
                File scoreBack = new File(path, "test_dict_cnt.bak");
                if (scoreBack.exists()) {
                    version12 += "\n*.backup score file:" + scoreBack.getName() + ", size:" + scoreBack.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(scoreBack.lastModified()));
                }
            } while (false);
            // This line runs on every path, including after a break.
            version12 += "\n*.web voice id:" + SpeechHelper.getWebServiceIndex();
            new AlertDialog.Builder(activity).setMessage(version12).setNeutralButton(R.string.quit, (inner, id1) -> inner.cancel()).show();
        });
        if (isNetworkAvailable(activity)) {
            builder.setNegativeButton(R.string.updateversion, (dialog, which) -> {
                openStore(activity);
                dialog.dismiss();
            });
        }
        builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Picks the mission text for today. Most paths return the generic festival-day string, and a
     * matching entry in mission_festival_array gives a composed festival message instead.
     */
    public static String getMissionFestivalText(final Context context) {
        String festivalText = null;
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat yFmt = new SimpleDateFormat("yyyy", Locale.getDefault());
        // The year comes from parsing a "yyyy" format of now. Up to and including 2014 the generic
        // text is always returned, without reading preferences.
        int year = Integer.valueOf(yFmt.format(now)), sinceYear = 2014;
        if (sinceYear >= year) {
            festivalText = context.getResources().getString(R.string.mission_festivalday);
        } else {
            SharedPreferences prefs = AppUtils.getAppPrefs(context);
            // When nothing is stored, the default is now itself, so the strict < below fails and
            // the date lookup runs.
            long freeday = prefs.getLong("mission_everyday", now.getTime());
            if (now.getTime() < freeday) {
                festivalText = context.getResources().getString(R.string.mission_festivalday);
            } else {
                // The per-day flag key is the date as year_month_day without zero padding. A
                // stored true returns the generic text.
                String freeKey = "mission_festival_" + new SimpleDateFormat("yyyy_M_d", Locale.getDefault()).format(now);
                if (prefs.getBoolean(freeKey, false)) {
                    festivalText = context.getResources().getString(R.string.mission_festivalday);
                } else {
                    // The key is "C" followed by month/day without padding, from the
                    // default-locale formatter.
                    String key = "C" + new SimpleDateFormat("M/d", Locale.getDefault()).format(now);
                    DateHelper dateHelper = new DateHelper(now);
                    String lkey = "L";
                    // When DateHelper reports a leap case, lkey stays the bare "L", so it can only
                    // match an entry whose prefix is exactly "L".
                    if (!dateHelper.isLeap()) {
                        lkey += dateHelper.getDateKey();
                    }
                    String[] ff = context.getResources().getStringArray(R.array.mission_festival_array);
                    // Entries have the form PREFIX=text, and entries without '=' are skipped. The
                    // first entry whose prefix equals key or lkey wins; its text is placed between
                    // the mission_festival1 and mission_flearn2 strings.
                    for (final String f : ff) {
                        int epos = f.indexOf('=');
                        if (epos == -1) continue;
                        final String pre = f.substring(0, epos);
                        if (!(pre.equals(key) || pre.equals(lkey))) continue;
                        festivalText = context.getResources().getString(R.string.mission_festival1);
                        festivalText += f.substring(epos + 1);
                        festivalText += context.getResources().getString(R.string.mission_flearn2);
                        break;
                    }
                    // No entry matched, so the generic festival-day text is used.
                    if (festivalText == null) {
                        festivalText = context.getResources().getString(R.string.mission_festivalday);
                    }
                }
            }
        }
        return festivalText;
    }

    /**
     * Returns the start of a definition with every bracketed group removed, cut at the first ','
     * or ';' met once more than limit + 4 characters are collected. The result is trimmed.
     */
    public static String truncateText(final String word, final int limit) {
        String text = stripFooterTag(word);
        // A null word makes stripFooterTag return null, so null is returned.
        if (null == text) return word;
        final StringBuilder result = new StringBuilder(text.length());
        int idx = 0;
        int closeIdx;
	char ch;

	while (idx < text.length()) {
		ch = text.charAt(idx);
        switch (ch) {
            case ',':
            case ';':
                // Example with limit 10, so the threshold is 14: a comma met after 15 collected
                // characters returns those 15 trimmed; a comma met after 12 is appended and the
                // scan goes on.
                if (result.length() > limit + 4) return result.toString().trim();
                break;
            case '(':
                // Each bracket type skips its whole group, closing character included. An unclosed
                // opener ends the scan with what has been collected so far.
                closeIdx = text.indexOf(')', idx);
                if (closeIdx == -1) return result.toString().trim();
                idx = closeIdx + 1;
                continue;
            case '[':
                closeIdx = text.indexOf(']', idx);
                if (closeIdx == -1) return result.toString().trim();
                idx = closeIdx + 1;
                continue;
            case '<':
                closeIdx = text.indexOf('>', idx);
                if (closeIdx == -1) return result.toString().trim();
                idx = closeIdx + 1;
                continue;
            case '{':
                closeIdx = text.indexOf('}', idx);
                if (closeIdx == -1) return result.toString().trim();
                idx = closeIdx + 1;
                continue;
            // Char code 12304 opens a group that closes at char code 12305. It is handled like the
            // ASCII brackets.
            case 12304:
                closeIdx = text.indexOf(12305, idx);
                if (closeIdx == -1) return result.toString().trim();
                idx = closeIdx + 1;
                continue;
        }
        result.append(ch);
        ++idx;
    }
        return result.toString().trim();
    }

    public static String stripFooterTag(final String word) {
        if (word == null) {
            return null;
        }
        // Uses the last "</f> " match, five characters including the trailing space, so everything
        // up to it is dropped. Example: "<f>x</f> word " becomes "word".
        int pos = word.lastIndexOf("</f> ");
        if (pos == -1) {
            return word;
        }
        return word.substring(pos + 5).trim();
    }

    public static String stripHtmlTags(final String word) {
        if (word == null) {
            return null;
        }
        // Text without '<' is returned as the same instance, with no copy made.
        if (-1 == word.indexOf('<')) {
            return word;
        }
        int length = word.length();
        final StringBuilder result = new StringBuilder(length);
        int idx = 0;
        while (idx < length) {
            char ch = word.charAt(idx);
            if (ch != '<') {
                result.append(ch);
            } else {
                // Jumping to the '>' lets the ++idx below skip it. An unclosed '<' drops the rest
                // of the string: "a<b>c" gives "ac" and "a<bc" gives "a".
                idx = word.indexOf('>', idx);
                if (idx == -1) break;
            }
            ++idx;
        }
        return result.toString();
    }

    public static Spanned toSpanned(final String text) {
        Spanned spannedText;
        // FROM_HTML_MODE_LEGACY parses like the one-argument form used below N, so both branches
        // give the same markup handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedText = Html.fromHtml(text);
        }

	return spannedText;
    }

    static public void clearTypeface() {
        customTypeface = null;
    }

    /**
     * Sets testCount and then calls callback, either at once or after the user picks a size. If
     * the dialog is dismissed without a pick, the callback never runs. Every exception, including
     * one from the callback, is swallowed.
     */
    public static void chooseTestCount(final Activity parent, boolean next, final AppUtils.DoneCallback callback) {
        try {
            if (StudySession.getInstance().isCandidatesEmpty()) {
                showToastResource(parent, R.string.no_data);
                return;
            }
            int count = StudySession.getInstance().getCandidates().size();
            if (next) {
                // next uses every candidate as the test size.
                testCount = count;
                callback.onFinished();
                return;
            }
            SharedPreferences prefs = getAppPrefs(parent);
            // With the fixed-count option on, the stored test_count is used (10 if absent) and no
            // dialog appears.
            if (prefs.getBoolean("m_bBtnTestCount", false)) {
                testCount = prefs.getInt("test_count", 10);
                callback.onFinished();
                return;
            }
            final int divisor = 10;
            // Pages of ten items, at most nine: 35 candidates give (35 - 1) / 10 + 1 = 4 choices,
            // and 200 give 9. With ten or fewer candidates the size is ten and no dialog appears.
            int pageCount = Math.min(9, (count - 1) / divisor + 1);
            if (pageCount <= 1) {
                testCount = divisor;
                callback.onFinished();
                return;
            }
            String[] cArray = new String[pageCount];
            // Copies the first pageCount labels. test_num_array must hold that many entries, or
            // arraycopy throws and the catch silently skips the dialog.
            System.arraycopy(parent.getResources().getTextArray(R.array.test_num_array), 0, cArray, 0, cArray.length);
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle(R.string.test_items);
            builder.setIcon(R.drawable.quiz_item1);
            builder.setItems(cArray, (dialog, which) -> {
                dialog.dismiss();
                // Choice index i gives (i + 1) * 10, so with 35 candidates the third choice gives
                // 30. Index 8, the ninth choice, means all candidates, for example 200.
                testCount = which != 8 ? (which + 1) * divisor : count;
                callback.onFinished();
            });
            builder.show();
        } catch (Exception ex) {
            // Swallow any UI exception
        }
    }

    /**
     * Loads the font from the file path in m_fontTypeFace on first use and caches it. With no
     * path, null is returned and not cached, so the preference is read again on the next call; a
     * failed load also leaves null.
     */
    public static Typeface getAppTypeface(final Context context) {
        if (customTypeface == null) {
            try {
                SharedPreferences prefs = AppUtils.getAppPrefs(context);
                String fontFile = prefs.getString("m_fontTypeFace", null);
                if (fontFile != null) {
                    customTypeface = Typeface.createFromFile(new File(fontFile));
                } else {
                    return customTypeface;
                }
            } catch (Exception ignored) {
            }
        }
        return customTypeface;
    }

    /**
     * The result goes through the static selectedColor, which is reset to oldColor on each show.
     * OK therefore reports the last colour the picker reported, or oldColor if nothing moved.
     */
    public static void showColorPicker(final Context context, final int oldColor, final AppUtils.ColorCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pickcolor);
        dialog.findViewById(R.id.btnOK).setOnClickListener(v -> {
            dialog.dismiss();
            callback.onColorPicked(selectedColor);
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.cancel());
        ColorPicker colorPicker = dialog.findViewById(R.id.picker);
        OpacityBar opacityBar = dialog.findViewById(R.id.opacitybar);
        SaturationBar saturationBar = dialog.findViewById(R.id.saturationbar);
        ValueBar valueBar = dialog.findViewById(R.id.valuebar);
        // Linking the bars to the picker lets them change the wheel colour, and those changes
        // reach the same colour listener.
        colorPicker.addOpacityBar(opacityBar);
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.setColor(oldColor);
        selectedColor = oldColor;
        // The old-colour centre keeps oldColor visible next to the new choice.
        colorPicker.setOldCenterColor(oldColor);
        colorPicker.setOnColorChangedListener(color1 -> selectedColor = color1);
        colorPicker.setShowOldCenterColor(true);
        dialog.show();
    }

    /**
     * Decodes in two passes: a bounds-only pass to read the size, then a real decode subsampled
     * toward reqWidth by reqHeight. Any exception or OutOfMemoryError gives null.
     */
    private static Bitmap decodeSampledBitmap(final String path, final int reqWidth, final int reqHeight) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight and returns
                // no bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                // Below Honeycomb the bounds pass is skipped and a fixed sample size of 6 is used.
                options.inSampleSize = 6;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The result is the smaller rounded ratio, so the bitmap stays at least about the requested
     * size on one side. Example: a 2000x1500 image with a 480x800 request gives widthRatio
     * round(4.17) = 4 and heightRatio round(1.875) = 2, so 2 is returned. An image within both
     * limits gives 1.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * With a context, getStorageDir resolves the directory and optionally creates it; basePath is
     * ignored then. Without a context, the path is built from basePath with no existence check,
     * and null results until setBaseDir has stored a root. The other getters below follow the same
     * pattern with their own subdirectory.
     */
    public static String getDictDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "dict", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "dict";
        }
        return null;
    }

    /**
     * When no custom font is set, defaultIt applies Typeface.DEFAULT, which resets the views;
     * otherwise the views keep their current font. Null views are skipped, and the first exception
     * stops the rest.
     */
    public static void applyTypefaceToViews(final Activity context, final boolean defaultIt, final TextView... views) {
        Typeface tface = getAppTypeface(context.getApplicationContext());
        if (defaultIt && tface == null) {
            tface = Typeface.DEFAULT;
        }
        if (tface != null) {
            try {
                for (TextView view : views) {
                    if (view != null) {
                        view.setTypeface(tface);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each id has its own try, so a missing view or a view that is not a TextView skips only that
     * id.
     */
    public static void applyTypefaceToIds(final Activity context, final boolean defaultIt, final int[] stuff) {
        Typeface tface = getAppTypeface(context.getApplicationContext());
        if (defaultIt && tface == null) {
            tface = Typeface.DEFAULT;
        }
        if (tface != null) {
            TextView view;
            for (int resourceId : stuff) {
                try {
                    view = (TextView) context.findViewById(resourceId);
                    view.setTypeface(tface);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static String getNotesDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "notes", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "notes";
        }
        return null;
    }

    public static String getFontDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "font", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "font";
        }
        return null;
    }

    public static String getGrammarDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "grammar", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "grammar";
        }
        return null;
    }

    public static String getHistoryDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "history", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "history";
        }
        return null;
    }

    public static String getSvgDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "svg", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "svg";
        }
        return null;
    }

    public static String getUserClassifyDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "user_classify", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "user_classify";
        }
        return null;
    }

    /**
     * Saves the root from getStorageDir with no prefix for later context-free calls. A null
     * context returns the earlier value unchanged; a failed lookup with a context sets it to null.
     */
    public static String setBaseDir(final Context context, final boolean create) {
        if (context != null) {
            basePath = getStorageDir(context, null, create);
        }
        return basePath;
    }

    public static String getWebDictDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "webdict", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "webdict";
        }
        return null;
    }

    public static String getVoiceDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "voice", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "voice";
        }
        return null;
    }

    /**
     * Keys are bare file names, so files with the same name in different directories share one
     * entry.
     */
    public static HashMap<String, List<Long>> markTimesCache = null;

    /**
     * Reduces the path to its name before the lookup. It returns null when the cache is unset, the
     * path is null or no entry exists.
     */
    public static List<Long> getCachedTimestamps(final String file) {
        if (markTimesCache != null && file != null) {
            String name = new File(file).getName();
            if (markTimesCache.containsKey(name)) {
                return markTimesCache.get(name);
            }
        }
        return null;
    }

    public static String getIconDir(final Context context, final boolean create) {
        if (context != null) {
            return getStorageDir(context, "icon", create);
        }
        if (basePath != null) {
            return basePath + File.separator + "icon";
        }
        return null;
    }

    /**
     * Name of the last icon file a download was started for, kept for the life of the process.
     * loadLevelIcon therefore starts at most one download per name in a row, whether or not that
     * download succeeded.
     */
    private static String lastIconName = null;

    /**
     * Shows the icon for a level as the left compound drawable of textView, downloading it when
     * missing. Nothing happens unless external storage is mounted, and every exception is
     * swallowed.
     */
    public static void loadLevelIcon(final Context context, int level, int size, final TextView textView) {
        boolean iconsAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!iconsAvailable) {
            return;
        }
        // The index comes from the same table as getLevelName. Example: 1200 marks give index 4
        // and icon "04". Indexes 0 to 2 all fall to the default entry "01".
        final int lvIndex = getLevelIndex(level);
        String gFileID, name;
        switch (lvIndex) {
        case 3:
            gFileID = "0B2IVF8Wfy4JbWTJ5Y2dSbFBSNGM";
            name = "03";
            break;
        case 4:
            gFileID = "0B2IVF8Wfy4JbOHlMcVh2OWVHVXc";
            name = "04";
            break;
        case 5:
            gFileID = "0B2IVF8Wfy4JbV2NHYzdBNzZDQWc";
            name = "05";
            break;
        case 6:
            gFileID = "0B2IVF8Wfy4JbVFJocWczZXA1T1E";
            name = "06";
            break;
        case 7:
            gFileID = "0B2IVF8Wfy4JbeWg1T21WSjVyVU0";
            name = "07";
            break;
        case 8:
            gFileID = "0B2IVF8Wfy4JbWkxScHFsOFdpdGc";
            name = "08";
            break;
        case 9:
            gFileID = "0B2IVF8Wfy4JbbDN6bUdVVlk0YlU";
            name = "09";
            break;
        case 10:
            gFileID = "0B2IVF8Wfy4JbTVhySjZlWXZObEE";
            name = "10";
            break;
        case 11:
            gFileID = "0B2IVF8Wfy4JbVFFTdGNMVUwyVFk";
            name = "11";
            break;
        case 12:
            gFileID = "0B2IVF8Wfy4JbdTRxNnViUjBRS1E";
            name = "12";
            break;
        case 13:
            gFileID = "0B2IVF8Wfy4JbSEtNdEM0QmNQNzA";
            name = "13";
            break;
        case 14:
            gFileID = "0B2IVF8Wfy4JbZHJyWVJhUUFYSmM";
            name = "14";
            break;
        case 15:
            gFileID = "0B2IVF8Wfy4JbeWNBM3lnZkNRbWs";
            name = "15";
            break;
        case 16:
            gFileID = "0B2IVF8Wfy4JbcVFpM3k5N1pCTzg";
            name = "16";
            break;
        case 17:
            gFileID = "0B2IVF8Wfy4Jba0FBNFdvU1Z1aXM";
            name = "17";
            break;
        case 18:
            gFileID = "0B2IVF8Wfy4JbcXVadVpibGdqM28";
            name = "18";
            break;
        case 19:
            gFileID = "0B2IVF8Wfy4JbS3VEdm1nOXJvVjQ";
            name = "19";
            break;
        case 20:
            gFileID = "0B2IVF8Wfy4JbRHFmeVEyOUw4c0U";
            name = "20";
            break;
        case 21:
            gFileID = "0B2IVF8Wfy4JbM2tzel9sOHVjNjQ";
            name = "21";
            break;
        case 22:
            gFileID = "0B2IVF8Wfy4JbaGhSdUVyZkQtQjQ";
            name = "22";
            break;
        case 23:
            gFileID = "0B2IVF8Wfy4JbdHN0OWNZcGpnRmc";
            name = "23";
            break;
        case 24:
            gFileID = "0B2IVF8Wfy4JbTEdOUjdJR2ZUZ0U";
            name = "24";
            break;
        case 25:
            gFileID = "0B2IVF8Wfy4JbQjlpRGFLSnlJVkk";
            name = "25";
            break;
        case 26:
            gFileID = "0B2IVF8Wfy4JbWmxnYkdZcDBaaUk";
            name = "26";
            break;
        case 27:
            gFileID = "0B2IVF8Wfy4Jbdlp6d2pVaWloTFE";
            name = "27";
            break;
        case 28:
            gFileID = "0B2IVF8Wfy4JbNTB5TmlXbFNmakU";
            name = "28";
            break;
        case 29:
            gFileID = "0B2IVF8Wfy4JbcnRvT2ZaOEVpakU";
            name = "29";
            break;
        default:
            gFileID = "0B2IVF8Wfy4JbbElsc2l5X1NnQ3c";
            name = "01";
            break;
        }
        try {
            // The local name is "icon", two digits and "._png", for example "icon04._png".
            final File iconfile = new File(getIconDir(context, true), "icon" + name + "._png");
            if (iconfile.exists()) {
                // A size of -1 means 32 dp in pixels from getIconSizePx. A size of 0 or below, or
                // a null view, loads nothing.
                if (size == -1) size = getIconSizePx(context);
                if (size > 0 && textView != null) {
                    // Glide decodes the file into a size x size target. onLoadCleared installs
                    // whatever drawable Glide passes, so the view never keeps a recycled resource.
                    Glide.with(textView.getContext())
                                .load(iconfile)
                                .placeholder(R.drawable.dummy_icon)
                                .error(R.drawable.dummy_icon).into(new CustomTarget<Drawable>(size, size) {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                            }

                            @Override
                            public void onLoadCleared(final Drawable drawable) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            }
                        });
                }
            } else { // delete older icon files
                try {
                    final File dir = new File(getIconDir(context, true));
                    if (dir.exists()) {
                        boolean fullImage;
                        // Deletes every "icon…png" file except the wanted name (the "._png" names
                        // also end in "png"), and "current_level.png". The file
                        // "current_level.png_" matches neither rule and is kept.
                        for (final File f : dir.listFiles()) {
                            String nm = f.getName();
                            if (nm.startsWith("icon") && nm.endsWith("png")) fullImage = !nm.equals(iconfile.getName());
                            else fullImage = nm.equals("current_level.png");
                            if (!fullImage) continue;
                            f.delete();
                        }
                    }
                } catch (Exception ignored) {
                }
                // Starts the download only when the wanted name differs from the last one tried.
                // lastIconName is set right after starting, so a failed download is not retried
                // until another name is tried in between.
                if (lastIconName == null || !iconfile.getName().equals(lastIconName)) {
                    new FileDownloader(gFileID, 1, iconfile.getName(), (success, result) -> {
                        if (success) {
                            try {
                                // On success the downloaded file is copied beside itself as
                                // "current_level.png_" with FileChannel.transferTo. A failed copy
                                // only prints the stack trace.
                                final File dest = new File(result.getParent(), "current_level.png_");
                                try (FileChannel src = new FileInputStream(result).getChannel();
                                     FileChannel dst = new FileOutputStream(dest).getChannel()) {
                                    src.transferTo(0, src.size(), dst);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    lastIconName = iconfile.getName();
                }
                // Meanwhile the copy left by an earlier download, if any, is shown, so the
                // previous level's icon appears until the new icon file exists.
                File f = new File(getIconDir(context, true), "current_level.png_");
                if (f.exists()) {
                    if (size == -1) size = getIconSizePx(context);
                    if (size > 0 && textView != null) {
                        Glide.with(textView.getContext())
                                .load(f)
                                .placeholder(R.drawable.dummy_icon)
                                .error(R.drawable.dummy_icon).into(new CustomTarget<Drawable>(size, size) {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                            }

                            @Override
                            public void onLoadCleared(final Drawable drawable) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            }
                        });
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a modal number picker. valueCallback receives the value only on OK; cancel just closes
     * the dialog, and the dialog is returned already shown.
     */
    public static AlertDialog showRangePicker(final Context context, final int minVal, final int maxVal, final int curVal, final String name, final AppUtils.ValueCallback valueCallback) {
        RelativeLayout subView = new RelativeLayout(context);
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(150, 150);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        subView.setLayoutParams(parentParams);
        View picker;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A negative minimum needs the custom NumberPickerView, because the platform NumberPicker
        // throws IllegalArgumentException for a negative minimum value.
        if (minVal < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final NumberPickerView numPicker = new NumberPickerView(context);
            numPicker.setMinValue(minVal);
            numPicker.setMaxValue(maxVal);
            numPicker.setValue(curVal);
            picker = numPicker;
            subView.addView(picker, params);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                if (valueCallback != null) {
                    valueCallback.onValueSet(numPicker.getValue());
                }
                dialog.dismiss();
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final NumberPicker numPicker = new NumberPicker(context);
            // Setting the maximum before the minimum keeps the range valid while the current value
            // is clamped.
            numPicker.setMaxValue(maxVal);
            numPicker.setMinValue(minVal);
            numPicker.setValue(curVal);
            picker = numPicker;
            subView.addView(picker, params);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // clearFocus commits a value typed into the picker's edit field before getValue
                // reads it.
                numPicker.clearFocus();
                if (valueCallback != null) {
                    valueCallback.onValueSet(numPicker.getValue());
                }
                dialog.dismiss();
            });
        }
        // Example title: "Range: 1 ~ 50(speed)" when name is "speed"; a null name adds nothing.
        builder.setTitle("Range: " + minVal + " ~ " + maxVal + (name != null ? "(" + name + ")" : ""));
        builder.setView(subView);
        // setCancelable(false) blocks back and outside taps, so the buttons are the only way out.
        builder.setCancelable(false).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    public static String getLevelName(final Context context, final int marks) {
        final int levelIndex = getLevelIndex(marks);
        final Resources res = context.getResources();
        final String[] levelStrings = res.getStringArray(R.array.level_name_array);
        // Indexes past the end of level_name_array take its last name, so a shorter array still
        // covers the top levels.
        return levelIndex >= levelStrings.length ? levelStrings[levelStrings.length - 1] : levelStrings[levelIndex];
    }

    /**
     * Lowest mark count for each level index, matching the bounds in getLevelIndex:
     * getLevelThreshold(i) <= marks < getLevelThreshold(i + 1) whenever getLevelIndex(marks) is i
     * < 29. Index 0 and unknown indexes give 0.
     */
    public static int getLevelThreshold(final int levelIndex) {
        switch (levelIndex) {
        case 1:
            return 100;
        case 2:
            return 250;
        case 3:
            return 500;
        case 4:
            return 1000;
        case 5:
            return 1500;
        case 6:
            return 2000;
        case 7:
            return 3000;
        case 8:
            return 4000;
        case 9:
            return 5000;
        case 10:
            return 6000;
        case 11:
            return 7000;
        case 12:
            return 8000;
        case 13:
            return 9000;
        case 14:
            return 10000;
        case 15:
            return 12000;
        case 16:
            return 15000;
        case 17:
            return 20000;
        case 18:
            return 25000;
        case 19:
            return 30000;
        case 20:
            return 40000;
        case 21:
            return 50000;
        case 22:
            return 75000;
        case 23:
            return 100000;
        case 24:
            return 150000;
        case 25:
            return 200000;
        case 26:
            return 300000;
        case 27:
            return 500000;
        case 28:
            return 750000;
        case 29:
            return 1000000;
        }
        return 0;
    }

    private static int getIconSizePx(final Context context) {
        DisplayMetrics dpiStats = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        if (windowMgr != null) {
            windowMgr.getDefaultDisplay().getMetrics(dpiStats);
            // 32 dp in pixels: a density of 2.0 gives 64. Without a WindowManager, a fixed 36 px
            // is returned.
            return (int) (32 * dpiStats.density);
        }
        return 36;
    }

    /**
     * Maps marks to 0 through 29 by the first bound it is below. Example: 999 gives 3 and 1000
     * gives 4; a negative value gives 0, and a million or more gives 29.
     */
    private static int getLevelIndex(final int marks) {
        return marks < 100 ? 0
                : marks < 250 ? 1
                : marks < 500 ? 2
                : marks < 1000 ? 3
                : marks < 1500 ? 4
                : marks < 2000 ? 5
                : marks < 3000 ? 6
                : marks < 4000 ? 7
                : marks < 5000 ? 8
                : marks < 6000 ? 9
                : marks < 7000 ? 10
                : marks < 8000 ? 11
                : marks < 9000 ? 12
                : marks < 10000 ? 13
                : marks < 12000 ? 14
                : marks < 15000 ? 15
                : marks < 20000 ? 16
                : marks < 25000 ? 17
                : marks < 30000 ? 18
                : marks < 40000 ? 19
                : marks < 50000 ? 20
                : marks < 75000 ? 21
                : marks < 100000 ? 22
                : marks < 150000 ? 23
                : marks < 200000 ? 24
                : marks < 300000 ? 25
                : marks < 500000 ? 26
                : marks < 750000 ? 27
                : marks < 1000000 ? 28
                : 29;
    }

    public static void showStarMenu(final Context context, SharedPreferences pref, final View target, final boolean isXLeft, final int initVal, final boolean blank, final BelreVelSwatch.SwatchListener onClickListener) {
        // The side flag is inverted before it is passed to the popup; pref, initVal and blank are
        // passed through unchanged.
        BelreVelPopup popup = new BelreVelPopup(context, pref, 6, initVal, !isXLeft, blank);
        popup.setOnPickListener(onClickListener);
        popup.showAt(target);

    }

    /**
     * Returns the absolute path of the directory, or null when external storage is not mounted,
     * the directory is missing and create is false, mkdirs fails, or a call throws.
     */
    private static String getStorageDir(final Context context, final String prefix, final boolean create) {
        String storageRoot;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // From Q on, the app-specific external files directory is used, with prefix as its
                // subdirectory (null gives the root). If getExternalFilesDir yields null, getPath
                // throws and the method returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    storageRoot = context.getExternalFilesDir(prefix).getPath();
                } else {
                    // Before Q, the root is the "dictdata_rm" folder at the top of external
                    // storage, with prefix appended as a subfolder.
                    storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dictdata_rm";
                    if (prefix != null) {
                        storageRoot += (File.separator + prefix);
                    }
                }
                File dir = new File(storageRoot);
                if (!dir.exists()) {
                    if (create) {
                        if (dir.mkdirs()) {
                            return dir.getAbsolutePath();
                        }
                    }
                } else {
                    return dir.getAbsolutePath();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Replace the part of a path up to "dictdata_rm" with the current base directory;
     * returns the original string if unchanged.
     */
    public static String replacePathPrefix(String oldPath) {
        // Example: with basePath "/new/root", "/old/dictdata_rm/dict/a.txt" becomes
        // "/new/root/dict/a.txt". Paths without the marker are returned unchanged, and so is every
        // path while basePath is unset.
        if (basePath != null) {
            final int pos = oldPath.indexOf("dictdata_rm");
            if (pos != -1) {
                return basePath + oldPath.substring(pos + "dictdata_rm".length());
            }
        }
        return oldPath;
    }

    /**
     * Selected and unselected stars use different swatch drawables. Index 0 shows the drawable
     * untinted, and every other index gets the semi-transparent colour from getStarColor.
     */
    public static void setStarImage(final ImageView view, final int idx, final boolean isSelected) {
        if (isSelected) {
            view.setImageResource(R.drawable.star_check_swatch);
            if (idx == 0)
                view.clearColorFilter();
            else
                view.setColorFilter(getStarColor(idx, true));
        } else {
            view.setImageResource(R.drawable.star_uncheck_swatch);
            if (idx == 0)
                view.clearColorFilter();
            else
                view.setColorFilter(getStarColor(idx, false));
        }
        view.setBackgroundResource(R.drawable.iv_bg_oval);
    }

    /**
     * Prepares plain text for toSpanned. Both '=' and the fullwidth '＝' become '≈', each newline
     * becomes "<br>", and other ISO control characters such as '\r' and '\t' are dropped.
     */
    public static String formatForHtml(String word) {
        final StringBuffer buf = new StringBuffer();
        char ch;
        for (int i = 0; i < word.length(); ++i) {
            if (word.charAt(i) == '=' || word.charAt(i) == '＝') {
                ch = '≈';
            } else if (word.charAt(i) == '\n') {
                buf.append("<br>");
                continue;
            } else if (Character.isISOControl(word.charAt(i))) {
                continue;
            } else {
                ch = word.charAt(i);
            }
            buf.append(ch);
        }
        // An angle-bracket group holding no lowercase letter and no '/' is rewritten with
        // fullwidth brackets, so HTML parsing shows it as text: "<1>" becomes "＜1＞". Real tags
        // such as "<br>" or "</b>" contain lowercase or '/' and are kept.
        return buf.toString().replaceAll("<([^a-z/]*?)>", "＜$1＞");
    }

    /**
     * Sets the background of container from background_style: 1 gives a random gradient, 2 gives
     * the user's image file, and any other value, or a failure to build either, falls back to a
     * random resource from colors.
     */
    public static void applyRandomBackground(final Context context, final View container, final int[] colors, final int w, final int h) {
        try {
            Drawable bgDrawable = null;
            SharedPreferences prefs = AppUtils.getAppPrefs(context);
            switch (prefs.getInt("background_style", 0)) {
            case 1:
                // Red falls in 64 to 127, and green and blue in 55 to 254.
                final int r = 64 + ((int) (Math.random() * 1024) % 64);
                final int g = 55 + ((int) (Math.random() * 1024) % 200);
                final int b = 55 + ((int) (Math.random() * 1024) % 200);
                // The bottom colour is derived from the top one. Example: g = 100 and b = 200 give
                // rgb(38, (int) 33.6 = 33, (int) 93.6 = 93).
                int[] grad = new int[]{Color.rgb(r, g, b), Color.rgb(38, (int) ((256 - (double) b) * 0.6), (int) ((256 - (double) g) * 0.6))};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, grad);
                gd.setCornerRadius(0f);
                bgDrawable = gd;
                break;
            case 2:
                // The stored image path is decoded subsampled toward w by h. A blank path, a
                // missing file or a failed decode leaves bgDrawable null.
                String file = prefs.getString("m_sBackground", null);
                if (file != null && !file.equals("")) {
                    if (new File(file).exists()) {
                        Bitmap bitmap = decodeSampledBitmap(file, w, h);
                        if (bitmap != null) {
                            bgDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        }
                    }
                }
                break;
            default:
                break;
            }
            if (bgDrawable != null) {
                // setBackground exists from Jelly Bean on; the deprecated setBackgroundDrawable is
                // used only below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.setBackground(bgDrawable);
                } else {
                    container.setBackgroundDrawable(bgDrawable);
                }
            } else {
                // Fall back to one of the given background resources.
                int rindex = ((int) (Math.random() * 9)) % colors.length;
                container.setBackgroundResource(colors[rindex]);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show a centered toast with the app icon, replacing any toast still shown.
     * @param context a {@link Context} instance
     * @param text a string of text to display in the toast
     */
    public static void showToast(final Context context, final String text) {
        try {
            if (null != currentToast) {
                currentToast.cancel();
            }
            currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            // The toast is centred, 50 px above the middle.
            currentToast.setGravity(Gravity.CENTER, 0, -50);
            // The toast view is assumed to be a LinearLayout. From API 30 a text toast has no
            // view (getView() is null), so it is shown without the icon.
            LinearLayout viewGroup = (LinearLayout)currentToast.getView();
            if (viewGroup != null) {
                ImageView icon_iv = new ImageView(context);
                icon_iv.setImageResource(R.mipmap.ic_launcher);
                // Index 0 puts the launcher icon before the toast text.
                viewGroup.addView(icon_iv,0);
            }
            currentToast.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls only when needed. An out-of-range position or a null list does nothing, and a fully
     * inside position leaves the list alone.
     */
    public static void ensureItemVisible(ListView list, int position) {
	if (list == null) {
            return;
        }
	if (position < 0 || position >= list.getCount()) {
            return;
	}

	int firstPos = list.getFirstVisiblePosition();
	int lastPos = list.getLastVisiblePosition();

	if (position < firstPos) {
            list.setSelection(position);
	    return;
	}

	// Positions at or after the last visible row are also moved to the top, since that row may be
	// only partly visible. Example: with rows 10 to 20 visible, position 20 scrolls and position
	// 15 does not.
	if (position >= lastPos) {
            list.setSelection(position);
        }
    }

    /**
     * Called by chooseTestCount once testCount is set.
     */
    public interface DoneCallback {
        void onFinished();
    }

    /**
     * Receives the picker value when OK is pressed in showRangePicker.
     */
    public interface ValueCallback {
        void onValueSet(int value);
    }

    /**
     * Receives the colour held in selectedColor when OK is pressed in showColorPicker.
     */
    public interface ColorCallback {
        void onColorPicked(int color);
    }
}
