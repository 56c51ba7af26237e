package dict.lookup;

import android.content.Context;

import com.dorratia.DictionaryManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nlp.tense.DictLookup;

/**
 * Finds the dictionary entry of a typed or copied word: the exact key, then the key ignoring
 * case, then the entry of its base form ("went" finds "go"). An entry found through the base form
 * carries "Stemmer" = that base form.
 */
public class WordLookup {

    /**
     * Returns a copy of the entry, so callers may change it, or null when nothing is found. With
     * withRootNote the entry's root note "R" is put on a line before the explanation, as the word
     * lists show it, unless the explanation already holds its own root part ("</f> ").
     */
    public static Map<String, String> findEntry(Context context, String word, boolean withRootNote) {
        if (word == null)
            return null;
        String w = word.trim();
        if (w.length() == 0)
            return null;
        Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
        if (dict == null)
            return null;

        String base = null;
        Map<String, String> entry = dict.get(w);
        if (entry == null) {
            String lower = w.toLowerCase(Locale.US);
            entry = dict.get(lower);
            if (entry == null) {
                for (Map.Entry<String, Map<String, String>> e : dict.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase(w)) {
                        entry = e.getValue();
                        break;
                    }
                }
            }
            if (entry == null) {
                DictLookup lookup = new DictLookup(dict);
                lookup.setWord(lower);
                if (lookup.hasBaseForm()) {
                    base = lookup.getBaseForm();
                    entry = dict.get(base);
                }
            }
        }
        if (entry == null)
            return null;

        HashMap<String, String> result = new HashMap<>(entry);
        if (base != null)
            result.put("Stemmer", base);
        if (withRootNote) {
            String root = result.get("R");
            if (root != null && root.length() > 0) {
                for (String key : new String[]{"ItemInfo", "UsI"}) {
                    String info = result.get(key);
                    if (info != null && !info.contains("</f> "))
                        result.put(key, root + "<br>" + info);
                }
            }
        }
        return result;
    }
}
