/*
 * Holds one word entry: a long position, start and end indices, left and right counts and a limit,
 * plus text and phonetic strings. Its label helpers combine the phonetic and the text. Each
 * constructor derives the counts and the limit in a different way.
 */
package com.valrivel;

public class WordEntry {
	private long position;
	private String text;
	private String phonetic;
	private int startIndex;
	private int endIndex;
	private int leftCount;
	private int rightCount;
	private int limit;

	/**
	 * leftCount is min(end, halfSize), rightCount is the rest of end, and limit shrinks once end
	 * passes halfSize. With end 7 and halfSize 5, this gives left 5, right 2 and limit 3. With end
	 * 3, it gives left 3, right 0 and limit 5.
	 */
	public WordEntry(long position, int start, int end, int halfSize) {
		this.position = position;
		startIndex = start;
		endIndex = end;
		leftCount = Math.min(end, halfSize);
		rightCount = endIndex - leftCount;
		limit = end > halfSize? halfSize + halfSize - end: halfSize;
		phonetic = "";
		text = "";
	}

	public WordEntry(long position, int start, int end, int leftCount, int limit) {
		this.position = position;
		startIndex = start;
		endIndex = end;
		this.leftCount = leftCount;
		// rightCount is derived as end minus the given leftCount.
		rightCount = endIndex - this.leftCount;
		this.limit = limit;
		phonetic = "";
		text = "";
	}

	public WordEntry(long position, int start, int end, int leftCount, int rightCount, int limit) {
		this.position = position;
		startIndex = start;
		endIndex = end;
		this.leftCount = leftCount;
		this.rightCount = rightCount;
		this.limit = limit;
		phonetic = "";
		text = "";
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getLeftCount() {
		return leftCount;
	}

	public int getRightCount() {
		return rightCount;
	}

	public int getLimit() {
		return limit;
	}

	public long getPosition() {
		return position;
	}

	public void setText(String s) {
		// Drops a leading three-character tag whose third character is ':', so "ab:word" becomes
		// "word". The string "ab:" itself is kept whole, because it is not longer than 3.
		text = s.length() > 3 && s.charAt(2) == ':'? s.substring(3): s;
	}

	public void setPhonetic(String s) {
		phonetic = s;
	}

	/**
	 * Puts the first two phonetic characters and ':' before the text, so phonetic "xyz" with text
	 * "w" gives "xy:w". A phonetic shorter than two characters is left out.
	 */
	public String getLabel() {
		String s = "";

		if (phonetic != null && phonetic.length() > 1)
			s = phonetic.substring(0, 2) + ":";

		if (text != null && text.length() > 0)	
			s += text;

		return s;
	}

	/**
	 * Uses the first phonetic character, '/', and the first text character.
	 */
	public String getShortLabel() {
		String s = "";

		if (phonetic != null && phonetic.length() > 0)
			s = phonetic.charAt(0) + "/";

		if (text != null && text.length() > 0)	
			s += text.charAt(0);

		return s;
	}

	/**
	 * Never returns null; a null field reads as an empty string.
	 */
	public String getText() {
		return text != null? text: "";
	}

	public String getPhonetic() {
		return phonetic != null? phonetic: "";
	}
}
