package com.dorrorio;

import android.content.Context;
import android.util.Xml;

import com.valrivel.AppUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The web dictionary list. The user's list is &lt;webdict dir&gt;/web_dictionary.xml:
 * <pre>
 * &lt;webdict&gt;
 *   &lt;site name="..." explain="..." url="http://host/path?w=%s" letter="i" shift="0" enabled="true"/&gt;
 * &lt;/webdict&gt;
 * </pre>
 * Without that file the built-in list below is used. The spinner of to_web_activity shows the
 * enabled entries; getNames and getEntry use the same filtered list, so a spinner position is an
 * index for getEntry.
 */
public class WebDictConfig {
	/**
	 * Enabled entries in list order; null until first needed and after clearCache.
	 */
	public static List<WebDictEntry> cache = null;

	// Indexes into the built-in list written to m_nWebDictSelect on a game's first web lookup.
	// They name the pattern search, which takes the games' '?' wildcards.
	public static final int GAME_DICT_INDEX = 4;
	public static final int PUZZLE_WORD_DICT = 4;
	public static final int competeDictIndex = 4;
	public static final int defaultIndex = 4;

	private static List<WebDictEntry> getDefaults() {
		List<WebDictEntry> list = new ArrayList<>();
		list.add(new WebDictEntry("iCIBA", "English-Chinese dictionary", "http://wap.iciba.com/cword/%s", 'i', 0));
		list.add(new WebDictEntry("Dr.eye", "English-Chinese dictionary", "http://www.dreye.com/mws/dict.php?ua=dc_cont&w=%s", 'd', 0));
		list.add(new WebDictEntry("ichacha", "Example sentences", "http://tw.ichacha.net/m/%s.html", 'c', 0));
		list.add(new WebDictEntry("websaru", "Example sentences", "http://tw.websaru.com/%s.html", 'w', 0));
		list.add(new WebDictEntry("Word pattern", "Words matching a pattern, ? for one letter", "http://wordpattern.example/search?q=%s", 'p', 0));
		return list;
	}

	public static void clearCache() {
		cache = null;
	}

	private static List<WebDictEntry> getCache(Context context) {
		if (cache == null) {
			List<WebDictEntry> all = new WebDictConfig().load(context,
					new File(AppUtils.getWebDictDir(context, false), "web_dictionary.xml"));
			List<WebDictEntry> list = new ArrayList<>();
			for (WebDictEntry e : all) {
				if (e.enabled)
					list.add(e);
			}
			cache = list;
		}
		return cache;
	}

	/**
	 * A new list on every call, so the caller may change it.
	 */
	public static List<String> getNames(Context context) {
		List<String> names = new ArrayList<>();
		for (WebDictEntry e : getCache(context))
			names.add(e.name);
		return names;
	}

	public static WebDictEntry getEntry(int index) {
		List<WebDictEntry> list = getCache(null);
		if (index < 0 || index >= list.size())
			return null;
		return list.get(index);
	}

	/**
	 * All entries of the file, enabled or not, or the built-in list when the file is missing.
	 */
	public List<WebDictEntry> load(Context context, File file) {
		if (file == null || !file.exists())
			return getDefaults();
		List<WebDictEntry> list = new ArrayList<>();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "site".equals(parser.getName())) {
					WebDictEntry e = new WebDictEntry(parser.getAttributeValue(null, "name"));
					e.explain = parser.getAttributeValue(null, "explain");
					e.setUrl(parser.getAttributeValue(null, "url"));
					String letter = parser.getAttributeValue(null, "letter");
					if (letter != null && letter.length() > 0)
						e.letter = letter.charAt(0);
					try {
						e.shiftPos = Integer.parseInt(parser.getAttributeValue(null, "shift"));
					} catch (Exception ignored) {
					}
					e.enabled = !"false".equals(parser.getAttributeValue(null, "enabled"));
					list.add(e);
				}
				event = parser.next();
			}
		} catch (Exception ignored) {
			// A broken file keeps the entries read before the error.
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception ignored) {
			}
		}
		return list;
	}

	public void save(File file, List<WebDictEntry> entries) {
		OutputStream out = null;
		File tmp = new File(file.getPath() + ".tmp");
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			out = new FileOutputStream(tmp);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "webdict");
			for (WebDictEntry e : entries) {
				xml.startTag(null, "site");
				if (e.name != null) xml.attribute(null, "name", e.name);
				if (e.explain != null) xml.attribute(null, "explain", e.explain);
				if (e.getUrl() != null) xml.attribute(null, "url", e.getUrl());
				xml.attribute(null, "letter", String.valueOf(e.letter));
				xml.attribute(null, "shift", String.valueOf(e.shiftPos));
				xml.attribute(null, "enabled", String.valueOf(e.enabled));
				xml.endTag(null, "site");
			}
			xml.endTag(null, "webdict");
			xml.endDocument();
			out.flush();
			out.close();
			if (!tmp.renameTo(file))
				tmp.delete();
		} catch (Exception ignored) {
			tmp.delete();
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ignored) {
			}
		}
	}
}
