package com.dorrorio;

/**
 * One web dictionary: a name, an explanation, a URL template with "%s" for the word, the letter
 * of the folder that keeps saved pages, the scroll shift applied after a page loads, and whether
 * it is offered in the dictionary spinner.
 */
public class WebDictEntry {
	public String name;
	public String explain;
	public char letter = 'Z';
	public int shiftPos = 0;
	public boolean enabled = true;
	private String url;

	public WebDictEntry(String name) {
		this.name = name;
	}

	WebDictEntry(String name, String explain, String url, char letter, int shiftPos) {
		this.name = name;
		this.explain = explain;
		this.url = url;
		this.letter = letter;
		this.shiftPos = shiftPos;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The template for String.format, or null when the entry is disabled or has no "%s".
	 */
	public String urlFormat() {
		if (!enabled || url == null || !url.contains("%s"))
			return null;
		return url;
	}
}
