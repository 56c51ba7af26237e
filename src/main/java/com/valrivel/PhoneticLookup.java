/*
 * Finds a phonetic string for a word in a gzip-compressed asset of "key=value" lines. It skips
 * ahead by a per-letter character offset, then scans lines until one sorts at or after the key. It
 * returns the text after '=' on an exact match, and null otherwise, including on any exception.
 */
package com.valrivel;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class PhoneticLookup {
	
	public static String find(Context context, String text) {
		return new PhoneticLookup().lookup(context, text);
	}
	
	/**
	 * Indexed by the key's first letter from a to z. The value is the number of decompressed
	 * characters passed to skip before scanning starts.
	 */
	private static final long [] offsets = 
		new long[] { 0, 166606, 282342, 500856, 634311, 
					738942, 828587, 898031, 992875, 1106240, 
					1124922, 1144372, 1214944, 1340707, 1392608, 
					1451859, 1637111, 1649879, 1755643, 1990390, 
					2110110, 2198938, 2238368, 2289924, 2293422, 
					2299752};
	
	public String lookup(Context context, String text) {
		BufferedReader br = null;
		String result = null;
		String key;
        try {

        	InputStream stream = context.getAssets().open("phonetic/phonetic.dz");        	
        	br = new BufferedReader(new InputStreamReader(new GZIPInputStream(stream)));
	        // Lowercases and removes hyphens and spaces, so "Ice-Cream" becomes "icecream".
	        key = text.toLowerCase(Locale.US).replaceAll("[- ]", "");		        
	        if (offsets != null) {
		        // Keys that do not start with a to z are scanned from the start of the file. An
		        // empty key throws on charAt and yields null.
		        int slot = key.charAt(0) - 'a';
		        if (slot >= 0 && slot < 26) 
		        	br.skip(offsets[slot]);
	        }
	        int limit = key.length();
	        char mark = limit > 1 ? key.charAt(1): '=';
	        String line, index;
	        while ((line = br.readLine()) != null) {
	        	// Only lines with the key's second character at index 1 and '=' exactly at the
	        	// key's length are compared. For a one-letter key the mark is '=', which matches
	        	// lines like "x=...".
	        	if (line.length() > limit && line.charAt(1) == mark && line.charAt(limit) == '=') {
	        		index = key;
	        		if (index.compareTo(line) <= 0)
	        			break;
	        	}
	        }
	        // Because '=' sits at position limit, startsWith here amounts to an exact key match.
	        if (line != null && line.startsWith(key))
	        	result = line.substring(limit + 1);
        } catch (Exception e1) {
        } finally {
        	// br is null if the asset failed to open, and the resulting exception is swallowed.
        	try { br.close(); } catch(Exception e2){}
        }
        return result;
	}
}
