package com.dorratia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrivel.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Online translation and word lookup. Each request runs on its own thread; the listener is called
 * on the main thread with the text that was asked, so callers can drop answers for a word they no
 * longer show.
 * <p>
 * eGoogle, translation:
 * GET http://translate.example/translate?sl=FROM&amp;tl=TO&amp;q=TEXT
 * (TEXT URL-encoded UTF-8). The answer is 200 with the translation as plain UTF-8 text, line for
 * line, so "1= apple\n2= pear\n" comes back as "1= ...\n2= ...\n". FROM/TO are "en" and "zh-TW"
 * ("zh-CN" when the device country is CHN); text holding Chinese characters goes to English,
 * any other text to Chinese.
 * <p>
 * eiCIBA, dictionary page of one word:
 * GET http://wap.iciba.com/cword/WORD
 * The answer is 200 with an HTML page; the text of each &lt;li&gt; inside &lt;div class="box j"&gt;
 * is one line of the result (the page layout quiz_hdlsentence_activity reads too).
 * <p>
 * Any other status, an empty result or no network gives succeed=false.
 */
public class TranslationService {

    public enum TranslationEngine {
        eGoogle,
        eiCIBA
    }

    public interface LookupListener {
        void onResult(boolean succeed, String lookupText, String result);
    }

    private static final String TRANSLATE_URL = "http://translate.example/translate?sl=%s&tl=%s&q=%s";
    private static final String ICIBA_URL = "http://wap.iciba.com/cword/%s";
    private static final int TIMEOUT_MS = 5000;

    public static void lookup(Context context, final TranslationEngine engine, final String text,
                              final LookupListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (text == null || !AppUtils.isNetworkAvailable(context)) {
            handler.post(() -> listener.onResult(false, text, null));
            return;
        }
        new Thread(() -> {
            String result = null;
            try {
                if (engine == TranslationEngine.eGoogle)
                    result = translate(text);
                else
                    result = lookupWord(text);
            } catch (Exception ignored) {
            }
            final String answer = result;
            handler.post(() -> listener.onResult(answer != null && answer.length() > 0, text, answer));
        }).start();
    }

    private static String translate(String text) throws Exception {
        String chinese = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN") ? "zh-CN" : "zh-TW";
        boolean fromChinese = false;
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                fromChinese = true;
                break;
            }
        }
        String url = String.format(TRANSLATE_URL, fromChinese ? chinese : "en", fromChinese ? "en" : chinese,
                URLEncoder.encode(text, "UTF-8"));
        String body = httpGet(url);
        return body == null ? null : body.trim();
    }

    private static String lookupWord(String word) throws Exception {
        String url = String.format(ICIBA_URL, URLEncoder.encode(word.trim(), "UTF-8").replace("+", "%20"));
        String body = httpGet(url);
        if (body == null)
            return null;
        Document doc = Jsoup.parse(body, url);
        StringBuilder sb = new StringBuilder();
        for (Element li : doc.select("div[class=box j] li")) {
            String line = li.text().trim();
            if (line.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * The body of a 200 answer as UTF-8, else null.
     */
    private static String httpGet(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
