/*
 * Looks up a word on an AsyncTask background thread and passes the entry to a callback on the UI
 * thread. It tries the exact key, then an optional base form from DictLookup, then a scan with
 * keys lowercased, then the phonetic lookup and, if enabled, starred words. The last two only
 * produce a stub map holding ItemName. Any exception ends the search with result as it stood, and
 * the callback gets null when nothing matched.
 */
package com.taltarix;

import android.content.Context;
import android.os.AsyncTask;

import nlp.tense.DictLookup;

import com.valrivel.PhoneticLookup;
import com.dorratia.DictionaryManager;
import com.dorratia.star_dictionary;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DictionaryLookupTask extends AsyncTask<Void, Void, Void> {
	public interface ResultCallback {
		void onResult(String word, Map<String, String> result);
	}

	/**
	 * A weak reference lets the context be collected; get() may then return null.
	 */
	WeakReference<Context> contextRef;
	String word;
	boolean searchStarred = false;
	boolean correctSpelling = false;
	Map<String, String> result;
	ResultCallback callback;

	DictionaryLookupTask(Context context, String word, ResultCallback callback) {
		contextRef = new WeakReference<>(context);
		this.word = word;
		result = null;
		this.callback = callback;
	}

	@SuppressWarnings("UnusedReturnValue")
	DictionaryLookupTask setSearchStarred(boolean set) {
		searchStarred = set;
		return this;
	}

	@SuppressWarnings("UnusedReturnValue")
	DictionaryLookupTask setCorrectSpelling(boolean set) {
		correctSpelling = set;
		return this;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			String spellingWord = null;
			if (correctSpelling) {
				DictLookup lookup = new DictLookup();
				lookup.setWord(word);
				if (lookup.hasBaseForm()) {
					spellingWord = lookup.getBaseForm();
					// Cleared when the base form equals the word, so later steps do not repeat the
					// same check.
					if (spellingWord != null && spellingWord.equals(word))
						spellingWord = null;
				}
			}

			Map<String, Map<String, String>> allWords = DictionaryManager.getInstance().getDictionary();
			if (allWords == null)
				return null;

			// The exact key comes first; for a word "running" with base form "run", the key "run"
			// is tried next.
			if (allWords.containsKey(word))
				result = allWords.get(word);
			else if (spellingWord != null && allWords.containsKey(spellingWord))
				result = allWords.get(spellingWord);
			else {
				// Only the keys are lowercased, so key "Apple" matches word "apple" but not
				// "APPLE".
				for (Map.Entry<String, Map<String, String>> one : allWords.entrySet()) {
					String key = one.getKey();
					if (key != null && (key.toLowerCase(Locale.US).equals(word)
							|| spellingWord != null && key.toLowerCase(Locale.US).equals(spellingWord))) {
						result = one.getValue();
						break;
					}
				}
			}

			if (result == null)
				if (PhoneticLookup.find(contextRef.get(), word) != null
						|| spellingWord != null && PhoneticLookup.find(contextRef.get(), spellingWord) != null) {
					// The stub keeps the original word as ItemName even when the hit came from the
					// base form.
					result = new HashMap<>(5);
					result.put("ItemName", word);
				}

			if (searchStarred && result == null) {
				if (star_dictionary.hasWord(contextRef.get(), word)
						|| spellingWord != null && star_dictionary.hasWord(contextRef.get(), spellingWord)) {
					result = new HashMap<>(5);
					result.put("ItemName", word);
				}
			}
		} catch (Exception ignored) {
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		// Exceptions thrown by the callback are swallowed.
		try {
			if (callback != null)
				callback.onResult(word, result);
		} catch (Exception ignored) {
		}
	}
}
