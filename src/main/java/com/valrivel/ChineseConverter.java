/*
 * Converts Chinese text by greedy longest-match replacement, using a phrase table loaded from one
 * of two asset properties files. The constructor loads the table and then builds a set of key
 * prefixes from it. convert walks the text one character at a time and keeps a buffer while the
 * buffer is still a prefix of a longer key. When the buffer stops matching, flushBuffer writes out
 * mapped phrases or the original characters. Optionally, fullwidth ASCII forms become halfwidth,
 * and some whitespace is dropped.
 */
package com.valrivel;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ChineseConverter {
	private static final String [] dictFiles = new String[2];
	static {
		dictFiles[0] = "zh2Hant.properties";
		dictFiles[1] = "zh2Hans.properties";
	}
	
	private Properties table = new Properties();
	private Set<String> prefixes = new HashSet<String>();

	public static ChineseConverter create(Context context) {
		// Index 1 is chosen when the default locale's ISO3 country is "CHN", and index 0
		// otherwise.
		int index = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN")? 1: 0;
		return new ChineseConverter(context, dictFiles[index]);	
	}
	
	public static String convert(Context context, String sourceText) {
		return create(context).convert(sourceText, true);
	}

	public static String convertWithDict(Context context, String sourceText, int type) {
		// type indexes dictFiles directly, so any value other than 0 or 1 throws
		// ArrayIndexOutOfBoundsException.
		return new ChineseConverter(context, dictFiles[type]).convert(sourceText, true);
	}

	private ChineseConverter(Context context, String dict) {
		try {
			// If the asset cannot be opened or parsed, the exception is swallowed and the table
			// stays empty, so convert returns its input with only the full2Half changes applied.
			InputStream input = context.getResources().getAssets().open(dict);
			if (input != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				table.load(reader);
				reader.close();  
			}
		} catch (Exception e) {
		}
		loadPrefixes();
	}

	/**
	 * A prefix is kept when it is shorter than some key that starts with it. With keys "ab" and "abc", both "a"
	 * and "ab" are kept, so "ab" waits in case "abc" follows.
	 */
	@SuppressWarnings("unchecked")
	private void loadPrefixes() {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (String key : (Set<String>) (Set) table.keySet()) {
			if (key.length() < 1)
				continue;
			for (int len=0; len < key.length(); ) {
				String sub = key.substring(0, ++len);
				counts.put(sub, counts.containsKey(sub)? counts.get(sub) + 1: 1);
				if (len < key.length())
					prefixes.add(sub);
			}
		}
		for (String key: counts.keySet()) {
			if (counts.get(key) > 1)
				prefixes.add(key);
		}
	}
	
	/**
	 * Only the whole remaining buffer is tried as a key. On a miss, one character is emitted as-is
	 * and the rest is retried. For example, with buffer "xyz" and key "yz" present, the output is
	 * "x" followed by the value of "yz".
	 */
	private void flushBuffer(StringBuilder sb, StringBuilder key) {
		while (key.length() > 0) {	// Flush buffer
			if (table.containsKey(key.toString())) {
				sb.append(table.get(key.toString()));
				key.setLength(0);
			} else {
				sb.append(key.charAt(0));
				key.delete(0, 1); 
			}
		}
	}
	
	public String convert(String sourceText) {
		return convert(sourceText, true);
	}
	
	public String convert(String sourceText, boolean full2Half) {
		char c;
		StringBuilder sb = new StringBuilder();
		if (sourceText == null || sourceText.length() == 0) return sb.toString();
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < sourceText.length(); i++) {
			c = sourceText.charAt(i);
			if (full2Half) {
				// Subtracting 0xFF01 and adding 0x21 maps U+FF01..U+FF5E onto 0x21..0x7E, so
				// U+FF21 becomes 0x41 'A'. Ideographic space, ASCII space and line feed are then
				// dropped entirely.
				if (c >= 0xFF01 && c <= 0xFF5E) // full to half mode
					c = (char) (c - 0xFF01 + 0x21);
				else if (c == 0x3000 || c == 0x20 || c == 0xA)
					continue;
			}
			key.append(c);

			// The next character may still extend this buffer into a longer key, so output waits.
			if (prefixes.contains(key.toString())) 
				continue;

			if (table.containsKey(key.toString())) {
				sb.append(table.get(key.toString()));
				key.setLength(0);
			} else {
				// The new character broke the match, so everything before it is flushed and only
				// that character stays buffered. With keys "ab" and "abc", input "abd" emits the
				// value of "ab" and keeps "d".
				StringBuilder rest = new StringBuilder(key.subSequence(0, key.length() - 1));
				key.delete(0, key.length() - 1);
				flushBuffer(sb, rest);
			}
		}
		// Incomplete phrase
		flushBuffer(sb, key);
		return sb.toString();
	}
}
