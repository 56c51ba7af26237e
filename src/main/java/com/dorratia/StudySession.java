/*
 * Builds word lists for study and tests from the dictionary held by DictionaryManager, and steps
 * through them. A selection mode picks the entries: loadCandidates does it directly, while
 * prepareCandidates and preparePlanDayCandidates read saved learning preferences. Most gatherers
 * pass each entry through matchAndAdd, which applies the star-tag mask and the score, day, text
 * and notes filters that loadFilterPrefs or the public fields set. After markPending, beginSession
 * orders the candidates into the pool by score band, and nextPoolEntry walks that pool with a
 * cursor while userItems collects items added during the test. One shared instance carries this
 * state between calls, so the mask and filters must be set before candidates are loaded.
 */
package com.dorratia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valrivel.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Its state is shared through getInstance, so each field keeps whatever value the last caller
 * left.
 */
public class StudySession {
	/**
	 * Created on the first getInstance call.
	 */
	private static StudySession instance;

	/**
	 * Chooses the gatherer in loadCandidates; eLearnPlan has no case there, so it leaves
	 * candidates null.
	 */
	public enum LearnMode {
		eLearnPlan,
		eAny,
		eHomophonic,
		eLevel,
		eUnfamiliar,
		eWrongRec,
		eKeyWord,
		eNumber,
		eMarkOnly,
		eReviewWord,
		eToeic,
		eRoot,
		eUserClassify
	}

	/**
	 * One bit per star colour, all set; a mask equal to this turns off tag filtering in
	 * matchAndAdd. With 5 colours it is 31.
	 */
	private final int allMask = (1 << AppUtils.starColors.length) - 1;
	/**
	 * Highest colour bit (16 with 5 colours); in matchAndAdd it decides whether entries without a
	 * positive "Mk" tag pass.
	 */
	private final int topBit = 1 << (AppUtils.starColors.length - 1);
	/**
	 * Set by setMask or resetMask and handed to every tag-aware gatherer in loadCandidates.
	 */
	private int currentMask;
	/**
	 * Result of the last load; shuffleByPriority reads it and beginSession turns it into the pool.
	 */
	private List<String> candidates;
	/**
	 * Index of the next pool entry nextPoolEntry returns.
	 */
	private int cursor;
	/**
	 * Days before each month in a 365-day year, with the year total last. "3/15" becomes 59 + 15 =
	 * 74.
	 */
	private int[] monthOffsets ={0,31,59,90,120,151,181,212,243,273,304,334,365};

	/**
	 * Read as the first-character group for eLevel, as 'P' or 'R' in collectByReviewRange, and as
	 * 'T' in prepareCandidates to skip the plan.
	 */
	private char scopeMode;
	/**
	 * Search text for eKeyWord, the category for eToeic (null means all), the pattern for eRoot,
	 * and "low~high" for review mode 'P'.
	 */
	private String keyword;
	/**
	 * Reused by each mode: word length for eNumber, selection for eUserClassify, packed limits for
	 * eReviewWord, score band in prepareCandidates and plan day in preparePlanDayCandidates.
	 */
	private int scoreRangeIndex;
	/**
	 * Today's day of the year, computed in loadFilterPrefs; it stays 0 until that runs, which
	 * skews every day comparison.
	 */
	private int todayNumber = 0;

	/**
	 * Regex built from wildText when it holds wildcard characters; null makes matchAndAdd use a
	 * plain substring test.
	 */
	private Pattern wildPattern = null;
	public boolean wildOn = false;
	public String wildText = null;

	public boolean dayFilterOn = false;
	public int dayLimit = 3;
	public boolean dayWithin = false;

	public boolean rangeFilterOn = false;
	/**
	 * Picks the comparison in matchAndAdd (0 to 5); only 5 uses rangeMin, and the others compare
	 * against rangeMax.
	 */
	public int rangeOperator = 5;
	public int rangeMin = -5, rangeMax = 50;

	public boolean notesFilterOn = false;
	/**
	 * Lower bound for the band threshold in shuffleByPriority.
	 */
	int minLevel = 0;
	/**
	 * Set by markPending and consumed by the next beginSession, so one mark builds one pool.
	 */
	private boolean pendingLoad = false;

	/**
	 * Ordered words of the current test; nextPoolEntry and getPoolEntry read it, and
	 * filterByLength reorders it.
	 */
	private List<String> pool = null;
	int doneCount;
	/**
	 * Set by beginSession when a pool is built, or directly by setStartTime.
	 */
	private long startTime = 0;
	private long stamp = 0;
	/**
	 * Makes getItemInfo prefer the "UsI" value over "ItemInfo".
	 */
	public boolean useUserInfo = false;
	/**
	 * Items gathered during a test, without duplicates by map equality; created lazily by addItem.
	 */
	private ArrayList<Map<String, String>> userItems = null;

	public StudySession() {
		this.doneCount = 0;
	}

	/**
	 * Keeps entries whose "Hd" starts with prefix; some prefixes also take other first characters.
	 * For example, '7' accepts '1', '$', '&', '2', '%' and '*'. Entries without "Hd" are skipped,
	 * and an empty "Hd" would throw at charAt.
	 */
	private List<String> collectByFirstChar(char prefix, int tagMask) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> entry : dict.entrySet()) {
			Map<String, String> item = entry.getValue();
			if (item == null) continue;
			if (!item.containsKey("Hd")) continue;

			String head = item.get("Hd");
			char c = head.charAt(0);
			boolean match = (prefix == c);

			if (!match) {
				if (prefix == '%') match = (c == '#' || c == '&');
				else if (prefix == '1') match = (c == '$' || c == '&');
				else if (prefix == '2') match = (c == '%' || c == '*');
				else if (prefix == '7') match = (c == '1' || c == '$' || c == '&' || c == '2' || c == '%' || c == '*');
				else if (prefix == '8') match = (c == '3' || c == '4');
				else if (prefix == '9') match = (c == '5' || c == '6');
			}

			if (match) {
				matchAndAdd(entry.getKey(), item, tagMask, result);
			}
		}
		return result;
	}

	/**
	 * Returns the slice of source for one plan day, or null when there is no begin date or the day
	 * starts past the end. With unit 1 (7 days per step), a begin date 20 days ago and 5 words per
	 * day: dayIndex 20, day 20/7+1 = 3, so indices 10 to 14 are picked, cut to 10 and 11 if source
	 * holds only 12.
	 */
	private List<String> applyLearningPlan(Activity activity, List<String> source, int todayNo) {
		SharedPreferences prefs = AppUtils.getAppPrefs(activity);
		if (prefs == null || source == null) return null;

		List<String> planned = null;
		int day = todayNo;
		// A todayNo of 0 means the day is derived from the stored begin date and unit; any other
		// value is used as given.
		if (day == 0) {
			int unit = prefs.getInt("m_nLearningUnit", 0);
			int daysPerUnit = 1;
			if (unit == 1) daysPerUnit = 7;
			else if (unit == 2) daysPerUnit = 30;

			long schedule = prefs.getLong("m_beginningDate", 0);
			if (schedule == 0) return null;

			long diffMs = System.currentTimeMillis() - schedule;
			// 86,400,000 ms per day still fits in an int; integer division counts only whole days.
			int dayIndex = (int)(diffMs / (24 * 3600 * 1000));
			day = (dayIndex / daysPerUnit) + 1;
		}
		// A begin date far enough in the future makes day zero or negative; the clamp turns that
		// into day 1.
		if (day < 1) day = 1;

		int wordsPerDay = prefs.getInt("m_nLearningQuality", 5);
		int order = prefs.getInt("m_nLearningCType", 0);

		int from = (day - 1) * wordsPerDay;
		int to = day * wordsPerDay;

		if (to > source.size()) to = source.size();
		// to is 0 only when wordsPerDay is 0, which gives an empty plan and so null.
		if (from >= source.size() || from < 0 || to == 0) return null;

		if (order == 0) {
			// subList is a view backed by source, not a copy.
			planned = source.subList(from, to);
		} else {
			int size = source.size();
			List<Integer> indices = new ArrayList<>(size);
			for (int i = 0; i < size; i++) indices.add(i);
			// The seed is the list size, so the same list yields the same permutation each time
			// and consecutive days take disjoint slices of one fixed shuffle.
			Collections.shuffle(indices, new Random(size));

			planned = new ArrayList<>();
			for (int i = from; i < to; i++) {
				planned.add(source.get(indices.get(i)));
			}
		}
		return planned;
	}

	/**
	 * Case-insensitive substring search over dictionary keys. query must not be null, so eKeyWord
	 * needs setKeyword first. The result is null only when no dictionary is loaded.
	 */
	private List<String> collectByKeyword(String query, int tagMask) {
		Map<String, Map<String, String>> dictionary = DictionaryManager.getInstance().getDictionary();
		List<String> matches = null;
		if (dictionary != null) {
			matches = new ArrayList<>();
			int tokenLen = query.length();
			query = query.toLowerCase();

			for (Map.Entry<String, Map<String, String>> entry : dictionary.entrySet()) {
				String word = entry.getKey();
				if (word != null) {
					// The length check is taken on the query before lowercasing and skips keys too
					// short to contain it.
					if ((tokenLen <= word.length()) && word.toLowerCase().contains(query)) {
						matchAndAdd(word, entry.getValue(), tagMask, matches);
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Runs the entry through the tag, score, day, text and notes stages in order; a stage runs
	 * only if all earlier ones kept the entry. Adds word to out when it passes, otherwise sets
	 * filtered, and returns whether it was kept.
	 */
	private boolean matchAndAdd(String word, Map<String, String> entry, int tagMask, List<String> out) {
		boolean keep = true;
		try {
			// When the mask is narrowed, entries without a positive tag pass only if topBit is
			// set, and tag t needs bit t-1. Tag 3 needs bit value 4. An exception leaves keep at
			// the value reached so far.
			if (tagMask != allMask) {
				keep = (topBit & tagMask) != 0;
				if (entry.containsKey("Mk")) {
					int tag = entry.get("Mk").charAt(0) - '0';
					if (tag > 0) {
						int bit = (tag > 1) ? (1 << (tag - 1)) : 1;
						keep = ((tagMask & bit) != 0);
					}
				}
			}
		} catch (Exception ignored) {}

		if (keep && rangeFilterOn) {
			int score = 0;
			// A missing "So" counts as score 0. With operator 4 and rangeMax 50, only scores of 50
			// or more pass.
			if (entry.containsKey("So")) score = Integer.valueOf(entry.get("So"));
			switch (rangeOperator) {
				case 5: keep = (rangeMin <= score) && (score <= rangeMax); break;
				case 4: keep = score >= rangeMax; break;
				case 3: keep = score <= rangeMax; break;
				case 2: keep = score > rangeMax; break;
				case 1: keep = score < rangeMax; break;
				case 0: keep = score == rangeMax; break;
			}
		}

		if (keep && dayFilterOn) {
			// Entries without "Da" are dropped. A dated entry passes when at least dayLimit days
			// have passed. With today 74, date "3/10" (69) and limit 3: 72 ≤ 74 keeps it, and
			// dayWithin turns that into a drop.
			if (entry.containsKey("Da")) {
				int num = parseDayNumber(entry.get("Da"));
				if (num != -365) {
					keep = (num + dayLimit) <= todayNumber;
					if (dayWithin) keep = !keep;
				} else {
					keep = !dayWithin;
				}
			} else {
				keep = false;
			}
		}

		if (keep && wildOn) {
			// A compiled pattern may match anywhere in the tag-stripped name. Otherwise wildText
			// is matched as a case-insensitive substring, tested only when it is no longer than
			// the name.
			String name = AppUtils.stripHtmlTags(entry.get("ItemName"));
			if (wildPattern != null) {
				Matcher m = wildPattern.matcher(name);
				keep = m.find();
			} else if (wildText != null && wildText.length() <= name.length()) {
				String pattern = wildText.toLowerCase(Locale.US);
				String target = name.toLowerCase(Locale.US);
				keep = target.contains(pattern);
			}
		}

		if (keep && notesFilterOn) {
			String base = AppUtils.stripHtmlTags(entry.get("ItemName"));
			if (base != null) {
				String notesDir = AppUtils.getNotesDir(null, false);
				// The entry passes only if "<stripped name>.txt" exists in the notes directory.
				File noteFile = new File(notesDir, base + ".txt");
				keep = noteFile.exists();
			} else {
				keep = false;
			}
		}

		if (keep) {
			out.add(word);
		} else {
			// Lets callers tell after a load that some entry was excluded by the filters.
			filtered = true;
		}
		return keep;
	}

	/**
	 * Selection 2 returns all keys unfiltered when the mask is full, or the tagged entries through
	 * collectMarked. Selection 0 takes entries whose "Pk" starts with '1', and selection 1 takes
	 * all others, including those without "Pk".
	 */
	private List<String> collectByMark(int selection, int tagMask) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		if (selection == 2) {
			List<String> list = (tagMask != allMask) ? collectMarked(tagMask) : new ArrayList<>(dict.keySet());
			return list;
		}

		List<String> bucket = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> entry : dict.entrySet()) {
			Map<String, String> item = entry.getValue();
			if (item == null) continue;

			boolean packed = false;
			if (item.containsKey("Pk")) {
				packed = item.get("Pk").charAt(0) == '1';
			}
			if (selection == 1) packed = !packed;

			if (packed) {
				matchAndAdd(entry.getKey(), item, tagMask, bucket);
			}
		}
		return bucket;
	}

	/**
	 * A null category takes the whole list; words that have no dictionary entry are skipped.
	 */
	private List<String> collectByCategory(String category, int tagMask) {
		List<String> list = (category == null)
				? DictionaryManager.getInstance().getAllToeicWords()
				: DictionaryManager.getInstance().getToeicWordsFor(category);

		if (list == null) return null;

		List<String> filtered2 = new ArrayList<>();
		for (String word : list) {
			Map<String, String> item = DictionaryManager.getInstance().getEntry(word);
			if (item == null) continue;
			matchAndAdd(word, item, tagMask, filtered2);
		}
		return filtered2;
	}

	public static StudySession getInstance() {
		if (instance == null) instance = new StudySession();
		return instance;
	}

	// Turns an "M/D" date into a day of the year (shifted back a year if it lies after today); -365 for the "\u221E" marker.
	int parseDayNumber(String token) {
		int out = 0;
		int partial = 0;
		for (int idx = 0; idx < token.length(); idx++) {
			char c = token.charAt(idx);
			if (c == '\u221E') {
				return -365;
			}
			if ((c >= '0') && (c <= '9')) {
				partial = partial * 10 + (c - '0');
			} else if (c == '/') {
				// A '/' ends the month digits; the month indexes monthOffsets at month - 1, so
				// month 0 or one above 13 throws.
				out = monthOffsets[partial - 1];
				partial = 0;
			}
		}
		out += partial;
		// With today 74, "12/20" gives 334 + 20 = 354, which is after today, so it becomes 354 -
		// 365 = -11, a date in the previous year.
		return (todayNumber >= out) ? out : (out - 365);
	}

	/**
	 * Maps a menu choice from 1 to 20 to a mode and its parameter, then loads and orders
	 * candidates. Joins up to 30 items as "name=detail=" and returns null when there is nothing to
	 * list. The mask is reset first, but the filters stay as they were set.
	 */
	String buildQuickSummary(int choice, String storagePath) {
		LearnMode mode = LearnMode.eAny;
		resetMask();

		switch (choice) {
		case 1:
			mode = LearnMode.eAny;
			break;
		case 2:
			mode = LearnMode.eMarkOnly;
			break;
		case 3:
			mode = LearnMode.eWrongRec;
			break;
		case 4:
			setScopeMode('$');
			mode = LearnMode.eLevel;
			break;
		case 5:
			setScopeMode('%');
			mode = LearnMode.eLevel;
			break;
		case 6:
			setScopeMode('*');
			mode = LearnMode.eLevel;
			break;
		case 7:
			setScopeMode('1');
			mode = LearnMode.eLevel;
			break;
		case 8:
			setScopeMode('2');
			mode = LearnMode.eLevel;
			break;
		case 9:
			setScopeMode('3');
			mode = LearnMode.eLevel;
			break;
		case 10:
			setScopeMode('4');
			mode = LearnMode.eLevel;
			break;
		case 11:
			setScopeMode('5');
			mode = LearnMode.eLevel;
			break;
		case 12:
			setScopeMode('6');
			mode = LearnMode.eLevel;
			break;
		case 13:
			setScopeMode('7');
			mode = LearnMode.eLevel;
			break;
		case 14:
			setScopeMode('8');
			mode = LearnMode.eLevel;
			break;
		case 15:
			setScopeMode('9');
			mode = LearnMode.eLevel;
			break;
		case 16:
			setScoreRangeIndex(3);
			mode = LearnMode.eNumber;
			break;
		case 17:
			setScoreRangeIndex(4);
			mode = LearnMode.eNumber;
			break;
		case 18:
			setScoreRangeIndex(5);
			mode = LearnMode.eNumber;
			break;
		case 19:
			mode = LearnMode.eHomophonic;
			break;
		case 20: {
			try {
				// An exception while loading is ignored and the summary goes on with whatever
				// dictionary is present; only a loaded id counter of 0 or less returns null.
				DictionaryManager.getInstance().loadFromStorage(storagePath);
				if (DictionaryManager.getInstance().getIdCounter() <= 0) {
					return null;
				}
			} catch (Exception ignored) {}
			setScoreRangeIndex(0);
			mode = LearnMode.eUserClassify;
			break;
		}
		default:
			// Unknown choices keep eAny, the whole dictionary.
			break;
		}

		loadCandidates(mode);
		// A weight of 1 makes the band threshold the larger of minLevel and 1.
		List<String> ordered = shuffleByPriority(1);
		if (ordered != null) {
			int limit = ordered.size();
			if (limit > 30) limit = 30;
			String summary = "";
			for (int i = 0; i < limit; i++) {
				Map<String, String> entry = DictionaryManager.getInstance().getEntry(ordered.get(i));
				if (entry != null) {
					summary = summary + AppUtils.stripHtmlTags(entry.get("ItemName")) + "=";
					String detail = AppUtils.truncateText(getItemInfo(entry), 2);
					if (detail != null) {
						summary = summary + detail + "=";
					}
				}
			}
			return summary;
		}
		return null;
	}

	/**
	 * With forDisplay set, writes the stripped name and, if "ItemInfo" exists, "=" with truncated
	 * info. Otherwise writes the raw name, and "=" with the raw info only for entries made by
	 * addUserItem. Writes one line per item and returns null when there are no items.
	 */
	public String exportItems(boolean forDisplay) {
		String result = null;
		if ((userItems != null) && (userItems.size() != 0)) {
			StringBuilder sb = new StringBuilder();
			try {
				for (Map<String, String> entry : userItems) {
					if (entry == null) continue;
					if (forDisplay) {
						sb.append(AppUtils.stripHtmlTags(entry.get("ItemName")));
						if (entry.containsKey("ItemInfo")) {
							sb.append('=');
							String info = AppUtils.truncateText(getItemInfo(entry), 8);
							sb.append(info);
						}
					} else {
						sb.append(entry.get("ItemName"));
						if (entry.containsKey("USER")) {
							sb.append('=');
							sb.append(entry.get("ItemInfo"));
						}
					}
					sb.append('\n');
				}
			} catch (Exception ignored) {}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Returns a new list of candidates in three randomly ordered bands. Band 0 holds missing or ≤1
	 * scores, band 1 scores up to the threshold, and band 2 higher ones; the bands are joined low
	 * first. With minLevel 0 and focusWeight 3, scores 1, 3 and 5 fall in bands 0, 1 and 2.
	 */
	List<String> shuffleByPriority(int focusWeight) {
		if (isCandidatesEmpty()) return null;

		int threshold = minLevel >= focusWeight ? minLevel : focusWeight;
		List<String> bucket0 = new ArrayList<>();
		List<String> bucket1 = new ArrayList<>();
		List<String> bucket2 = new ArrayList<>();

		for (int i = 0; i < candidates.size(); i++) {
			String w = candidates.get(i);
			Map<String, String> item = DictionaryManager.getInstance().getEntry(w);
			// Candidates with no dictionary entry are left out of the result.
			if (item == null) continue;

			int band = 0;
			if (item.containsKey("So")) {
				int sc = Integer.valueOf(item.get("So"));
				if (sc > 1) {
					band = (sc > threshold) ? 2 : 1;
				}
			}

			double rnd = Math.random() * 30000;
			if (band == 0) {
				// Inserting at a random index in [0, size] builds each band in shuffled order as
				// it fills.
				bucket0.add(((int) rnd) % (bucket0.size() + 1), w);
			} else if (band == 1) {
				bucket1.add(((int) rnd) % (bucket1.size() + 1), w);
			} else {
				bucket2.add(((int) rnd) % (bucket2.size() + 1), w);
			}
		}

		bucket0.addAll(bucket1);
		bucket0.addAll(bucket2);
		return bucket0;
	}

	/**
	 * Gathers words for the saved learning objective; objective -1 first loads the saved user file
	 * and returns null if none is stored. An optional name filter is then applied. An empty gather
	 * returns null.
	 */
	List<String> loadLearnList(Activity activity) {
		SharedPreferences prefs = AppUtils.getAppPrefs(activity);
		List<String> out = null;
		if (prefs != null) {
			int mode = prefs.getInt("m_nLearningObjectSelect", 0);
			if (mode == -1) {
				String file = prefs.getString("m_sUserClassifyObjective", null);
				if (file == null) return null;
				DictionaryManager.getInstance().loadFromStorage(file);
			}
			out = collectByObjective(mode);
			if ((out != null) && (out.size() != 0)) {
				if (prefs.getBoolean("cb_learn_filter", false)) {
					Pattern regex = null;
					String clue = prefs.getString("ed_learn_filter", null);
					if ((clue != null) && (clue.length() > 0)) {
						List<String> trimmed = new ArrayList<>();
						int clueLen = clue.length();
						clue = clue.toLowerCase();
						// When the clue has a '?', a full-width question mark, '*' or '[', the
						// lines below turn it into a case-insensitive regex: question marks become
						// '.' and '*' becomes '.*'. A ']' followed by the produced '.*' becomes
						// ']*' so a bracket class repeats.
						if ((clue.indexOf(63) != -1) || (clue.indexOf('\uFF1F') != -1) || (clue.indexOf(42) != -1) || (clue.indexOf(91) != -1)) {
							String regexText = clue.replaceAll("[\\?\uFF1F]", ".");
							regexText = regexText.replaceAll("\\*", ".*");
							regexText = regexText.replaceAll("\\]\\.\\*", "]*");

							try {
								regex = Pattern.compile(regexText, Pattern.CASE_INSENSITIVE);
							} catch (PatternSyntaxException e) {
								e.printStackTrace();
							}
						}

						for (String word : out) {
							Map<String, String> item = DictionaryManager.getInstance().getEntry(word);
							String meaning = (String) item.get("ItemName");
							meaning = AppUtils.stripHtmlTags(meaning);
							if (meaning != null) {
								// If compiling failed, regex is null and the lowercased clue is
								// used as a plain substring instead.
								if (regex != null) {
									Matcher m = regex.matcher(meaning);
									if (m.find()) {
										trimmed.add(word);
									}
								} else if ((clueLen <= meaning.length())
										&& (meaning.toLowerCase().contains(clue))) {
									trimmed.add(word);
								}
							}
						}

						out = trimmed;
					}
				}
			} else {
				out = null;
			}
		}
		return out;
	}

	public void clearItems() {
		userItems = null;
	}

	void setScopeMode(char mode) {
		scopeMode = mode;
	}

	/**
	 * Keeps pool words whose length lies in [minLen, maxLen], ordered by how far their length is
	 * from the first word's. Probed lengths run exact, +1, -1, +2, -2, and so on. Lengths
	 * [5,3,6,4,5] with range 3 to 6 come out as 5, 5, 6, 4, 3.
	 */
	public void filterByLength(int minLen, int maxLen) {
		if ((pool == null) || (pool.size() == 0)) return;

		int probe = 0;
		int startLen = pool.get(0).length();
		List<String> collected = new ArrayList<>();
		// The loop ends only once pool is empty; each probe inside the range moves the matches out
		// and also drops out-of-range words.
		while (pool.size() != 0) {
			if ((minLen <= startLen + probe) && (startLen + probe <= maxLen)) {
				List<String> remain = new ArrayList<>();
				for (String w : pool) {
					if (w.length() == startLen + probe) {
						collected.add(w);
					} else if ((minLen <= w.length()) && (w.length() <= maxLen)) {
						remain.add(w);
					}
				}
				pool = remain;
			}
			if (probe != 0) {
				if ((minLen <= startLen - probe) && (startLen - probe <= maxLen)) {
					List<String> remain = new ArrayList<>();
					for (String w : pool) {
						if (w.length() == startLen - probe) {
							collected.add(w);
						} else if ((minLen <= w.length()) && (w.length() <= maxLen)) {
							remain.add(w);
						}
					}
					pool = remain;
				}
			}
			probe++;
		}
		pool = collected;
	}

	void setStamp(long onValue) {
		stamp = onValue;
	}

	/**
	 * label names a separate preferences file; null uses the app preferences. Reads every filter
	 * field, then sets todayNumber from the formatted "M/D" date and rebuilds wildPattern.
	 */
	public void loadFilterPrefs(Context ctx, String label) {
		SharedPreferences prefs = null;
		if (label != null) {
			prefs = ctx.getSharedPreferences(label, Context.MODE_PRIVATE);
		} else {
			prefs = AppUtils.getAppPrefs(ctx);
		}
		wildOn = prefs.getBoolean("filter_text_wild_on", false);
		wildText = prefs.getString("filter_text_wild", null);

		dayFilterOn = prefs.getBoolean("filter_word_day_on", false);
		dayLimit = prefs.getInt("filter_word_day", 3);
		dayWithin = prefs.getBoolean("filter_day_within", false);

		rangeFilterOn = prefs.getBoolean("filter_word_range_on", false);
		rangeOperator = prefs.getInt("filter_word_operator", 5);
		rangeMin = prefs.getInt("filter_word_min", -5);
		rangeMax = prefs.getInt("filter_word_max", 50);
		notesFilterOn = prefs.getBoolean("filter_notes_book_on", false);

		String today = DictionaryManager.getInstance().formatToday();
		int mark = 0;
		todayNumber = 0;
		for (int idx = 0; idx < today.length(); idx++) {
			char c = today.charAt(idx);
			if ((c >= '0') && (c <= '9')) {
				mark = mark * 10 + (c - '0');
			} else if (c == '/') {
				// Same conversion as parseDayNumber but without the year shift; "3/15" gives 59,
				// then 74 after the last digits are added.
				todayNumber = monthOffsets[mark - 1];
				mark = 0;
			}
		}

		todayNumber += mark;
		if (wildOn) {
			if ((wildText != null) && (wildText.length() > 0)) {
				wildPattern = null;
				// Same wildcard-to-regex conversion as in loadLearnList; a bad pattern leaves
				// wildPattern null, so matchAndAdd falls back to a substring test.
				if ((wildText.indexOf(63) != -1) || (wildText.indexOf('\uFF1F') != -1) || (wildText.indexOf(42) != -1) || (wildText.indexOf(91) != -1)) {
					String regexp = wildText.replaceAll("[\\?\uFF1F]", ".");
					regexp = regexp.replaceAll("\\*", ".*");
					regexp = regexp.replaceAll("\\]\\.\\*", "]*");

					try {
						wildPattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
					} catch (PatternSyntaxException ignored) {}
				}
			}
		}
	}

	/**
	 * Clears candidates and filtered, then gathers for the mode. eAny, eRoot, eWrongRec and
	 * eUnfamiliar do not go through matchAndAdd, so the mask and filters do not affect them.
	 */
	public void loadCandidates(LearnMode mode) {
		candidates = null;
		filtered = false;
		switch (mode) {
		case eHomophonic:
			candidates = collectHomophonic(currentMask);
			break;
		case eWrongRec:
			candidates = collectWrongRecords();
			break;
		case eKeyWord:
			candidates = collectByKeyword(keyword, currentMask);
			break;
		case eNumber:
			candidates = collectByLength(scoreRangeIndex, currentMask);
			break;
		case eAny:
			candidates = DictionaryManager.getInstance().getKeys();
			break;
		case eLevel:
			candidates = collectByFirstChar(scopeMode, currentMask);
			break;
		case eMarkOnly:
			candidates = collectMarked(currentMask);
			break;
		case eReviewWord:
			candidates = collectByReviewRange(scoreRangeIndex, currentMask);
			break;
		case eToeic:
			candidates = collectByCategory(keyword, currentMask);
			break;
		case eUserClassify:
			candidates = collectByMark(scoreRangeIndex, currentMask);
			break;
		case eRoot:
			candidates = DictionaryManager.getInstance().searchByPattern(keyword);
			break;
		case eUnfamiliar:
			candidates = collectUnfamiliar();
			break;
		}
	}

	/**
	 * Uses the dictionary entry for the tag-stripped word when there is one. Otherwise it builds
	 * an entry flagged "USER", which exportItems then writes with its info.
	 */
	public void addUserItem(String word, String text) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		Map<String, String> entry = null;
		if (dict != null) {
			entry = (Map<String, String>) dict.get(AppUtils.stripHtmlTags(word));
		}
		if (entry == null) {
			entry = new HashMap<>(5);
			entry.put("ItemName", word);
			entry.put("ItemInfo", text);
			entry.put("USER", "1");
		}
		addItem(entry);
	}

	/**
	 * Takes entries that have an "Ne" key and either no score or one below negThreshold. An
	 * exception ends the scan and returns what was found so far.
	 */
	private List<String> collectWrongRecords() {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		int limit = DictionaryManager.getInstance().negThreshold;
		List<String> records = new ArrayList<>();
		try {
			for (Map.Entry<String, Map<String, String>> entry : dict.entrySet()) {
				Map<String, String> item = entry.getValue();
				if (item == null) continue;

				if (!item.containsKey("Ne")) continue;

				boolean withinLimit = true;
				if (item.containsKey("So")) {
					int score = Integer.valueOf(item.get("So"));
					withinLimit = score < limit;
				}

				if (withinLimit) {
					records.add(entry.getKey());
				}
			}
		} catch (Exception ignored) {}
		return records;
	}

	/**
	 * Sorts list in place by crit: 0 id, 1 name, 2 leading info text, 3 tag, 4 notes file, 5
	 * score, 6 or other date. Descending order negates each result. Lists shorter than 2 are left
	 * alone.
	 */
	void sortCandidates(List<String> list, boolean ascending, int crit) {
		if (list == null) return;
		if (list.size() < 2) return;

		final String path = AppUtils.getNotesDir(null, false);
		final DictionaryManager manager = DictionaryManager.getInstance();

		Collections.sort(list, new Comparator<String>() {
			// Reused scratch fields for the stripped names.
			String item1;
			String item2;

			@Override
			public int compare(String id1, String id2) {
				Map<String, String> m1 = manager.getEntry(id1);
				Map<String, String> m2 = manager.getEntry(id2);

				boolean order = ascending;
				int diff = compareMaps(m1, m2);
				return order ? diff : (diff * -1);
			}

			int compareMaps(Map<String, String> a, Map<String, String> b) {
				int r = 0;
				switch (crit) {
				case 0:
					try {
						if (a.containsKey("Id")) {
							if (b.containsKey("Id")) {
								int x = Integer.valueOf(a.get("Id"));
								int y = Integer.valueOf(b.get("Id"));
								// Ids compare numerically, so "3" against "10" gives -7. Entries
								// with an id go before those without, and two without fall back to
								// name order.
								return x - y;
							}
							return -1;
						}
						if (b.containsKey("Id")) return 1;
					} catch(Exception ignored) {}
					item1 = AppUtils.stripHtmlTags(a.get("ItemName"));
					item2 = AppUtils.stripHtmlTags(b.get("ItemName"));
					return item1.compareToIgnoreCase(item2);

				case 1:
					item1 = AppUtils.stripHtmlTags(a.get("ItemName"));
					item2 = AppUtils.stripHtmlTags(b.get("ItemName"));
					return item1.compareToIgnoreCase(item2);

				case 2:
					String s1 = AppUtils.getLeadingText(getItemInfo(a));
					String s2 = AppUtils.getLeadingText(getItemInfo(b));
					return s1.compareToIgnoreCase(s2);

				case 3:
					try {
						if (a.containsKey("Mk")) {
							if (b.containsKey("Mk")) {
								int n1 = a.get("Mk").charAt(0);
								int n2 = b.get("Mk").charAt(0);
								// Raw tag characters compared in reverse, so a higher tag sorts
								// first in ascending order; tagged entries go before untagged
								// ones.
								return n2 - n1;
							}
							return -1;
						}
						if (b.containsKey("Mk")) return 1;
					} catch(Exception ignored) {}
					return 0;

				case 4:
					if (path == null) return 0;

					item1 = AppUtils.stripHtmlTags(a.get("ItemName"));
					item2 = AppUtils.stripHtmlTags(b.get("ItemName"));
					boolean f1 = (item1 != null) && (new File(path, item1 + ".txt").exists());
					boolean f2 = (item2 != null) && (new File(path, item2 + ".txt").exists());
					if (f1) {
						// Entries that have a notes file sort before those that do not.
						if (f2) r = 0; else r = -1;
					} else {
						if (f2) r = 1; else r = 0;
					}
					break;

				case 5:
					try {
						String v1 = a.get("So");
						String v2 = b.get("So");
						if (v1 != null) {
							// A missing score counts as 0; a parse failure is printed and leaves r
							// at 0.
							if (v2 != null) r = Integer.valueOf(v1) - Integer.valueOf(v2);
							else r = Integer.valueOf(v1);
						} else if (v2 != null) {
							r = -Integer.valueOf(v2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
				case 6:
					String v1 = a.get("Da");
					String v2 = b.get("Da");
					// The missing-date branches pre-compensate for the negation in compare, so
					// entries without a date go after dated and "∞" ones in either order. "∞"
					// entries sort ahead of dated ones in ascending order. Two undated or two "∞"
					// entries are equal.
					if ((v2 != null) && (v2.length() != 0)) {
						if ((v1 == null) || (v1.length() == 0)) {
							r = (ascending ? 1 : -1);
						} else if (v2.charAt(0) == '\u221E') {
							r = (v1.charAt(0) == '\u221E') ? 0 : 1;
						} else if (v1.charAt(0) == '\u221E') {
							r = -1;
						} else {
							// Day numbers are relative to today, so a date after today counts as
							// last year and sorts earlier.
							r = parseDayNumber(v1) - parseDayNumber(v2);
						}
					} else if ((v1 != null) && (v1.length() != 0)) {
						r = (ascending ? -1 : 1);
					}
					break;
				}
				return r;
			}
		});
	}

	/**
	 * Makes the list on first use; contains compares maps by content, so an equal map is not added
	 * twice.
	 */
	public void addItem(Map<String, String> item) {
		try {
			if (userItems == null) userItems = new ArrayList<>();
			if (!userItems.contains(item)) {
				userItems.add(item);
			}
		} catch (Exception ignored) {}
	}

	void resortCandidates(boolean ascending, int crit) {
		if (isCandidatesEmpty()) return;
		sortCandidates(candidates, ascending, crit);
	}

	/**
	 * Returns the "UsI" value when useUserInfo is on and the entry has one, otherwise "ItemInfo";
	 * either may be null.
	 */
	public String getItemInfo(Map<String, String> item) {
		String key = "ItemInfo";
		if (useUserInfo) {
			if (item.containsKey("UsI")) {
				key = "UsI";
			}
		}
		return item.get(key);
	}

	/**
	 * Picks up to 13 other dictionary words as distractors. The text after the first '.' and
	 * before the first ',' of misspelled supplies up to three characters. A word qualifies when
	 * its info holds an odd number of them, as each test flips match. Holding only the second
	 * character qualifies; holding the first and third does not.
	 */
	List<String> suggestSpelling(String correct, String misspelled) {
		if ((correct == null) || (misspelled == null)) return null;
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		correct = correct.toLowerCase();
		List<String> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// The correct word and every word already picked are held in lowercase so none repeats.
		seen.add(correct);
		String remainder = misspelled;
		int comma = remainder.indexOf('.');
		if (comma != -1) {
			remainder = remainder.substring(comma + 1);
		}
		int clip = remainder.indexOf(',');
		if (clip != -1) {
			remainder = remainder.substring(0, clip);
		}
		int size = remainder.length();
		// Returns null when nothing is left after the cuts.
		if (size < 1) return null;

		char c0 = remainder.charAt(0);
		char c1 = 0;
		char c2 = 0;
		int seed = 0;
		if (size > 1) c1 = remainder.charAt(1);
		if (size > 2) c2 = remainder.charAt(2);

		for (Map.Entry<String, Map<String, String>> pair : dict.entrySet()) {
			String key = pair.getKey().toLowerCase();
			if (!seen.contains(key)) {
				String item = getItemInfo(pair.getValue());
				if (item != null) {
					boolean match = false;
					if ((size > 1) && (item.contains(String.valueOf(c1)))) {
						match = true;
					}
					if (size > 0) {
						if (match) {
							if (item.contains(String.valueOf(c0))) match = false;
						} else {
							match = item.contains(String.valueOf(c0));
						}
					}
					if (size > 2) {
						if (match) {
							if (item.contains(String.valueOf(c2))) match = false;
						} else {
							match = item.contains(String.valueOf(c2));
						}
					}
					if (match) {
						seen.add(key);
						seed = (int) (Math.random() * 100);
						// Random insertion index, so the suggestions come back in shuffled order.
						out.add(seed % (out.size() + 1), pair.getKey());
					}
				}
			}
			if (out.size() > 12) break;
		}
		return out;
	}

	/**
	 * Switches the four filters off but keeps their values, so saving or reloading can turn them
	 * back on.
	 */
	public void resetFilters() {
		wildOn = false;
		dayFilterOn = false;
		rangeFilterOn = false;
		notesFilterOn = false;
	}

	// Starts a selection from every dictionary word: all star tags and no filters, so the mode
	// chosen next narrows the whole dictionary and not what an earlier page left set.
	public void collectAllWords() {
		resetMask();
		resetFilters();
		candidates = DictionaryManager.getInstance().getKeys();
	}

	/**
	 * Does nothing unless markPending ran since the last call. Otherwise builds the pool from
	 * candidates by priority and resets the cursor, counters, start time and test items only when
	 * there was something to order.
	 */
	public void beginSession(int relax) {
		if (!pendingLoad) return;
		pendingLoad = false;

		pool = shuffleByPriority(relax);
		if ((pool != null) && (!isCandidatesEmpty())) {
			startTime = System.currentTimeMillis();
			cursor = 0;
			wrongCount = 0;
			skipCount = 0;
			hintCount = 0;
			doneCount = 0;
			userItems = null;
		}
	}

	public void setStartTime(long when) {
		startTime = when;
	}

	/**
	 * Loads the learning list, sorts it per preferences and takes today's plan slice unless
	 * scopeMode is 'T'. The slice is then narrowed by the score band in scoreRangeIndex. If the
	 * plan gives null, candidates keep the sorted list without band filtering.
	 */
	void prepareCandidates(Activity act) {
		candidates = loadLearnList(act);

		SharedPreferences prefs = AppUtils.getAppPrefs(act);
		if (prefs != null) {
			boolean order = prefs.getInt("m_nLearningAscendDescend", 0) == 0;
			int field = prefs.getInt("m_nLearningSorting", 0);
			resortCandidates(order, field);
		}

		List<String> planned = (scopeMode == 'T') ? candidates : applyLearningPlan(act, candidates, 0);
		if (planned != null) {
			candidates = new ArrayList<>();
			int low = 0;
			int high = 0;
			// Bands: 0 undated with score 0 or none; 1 dated with score ≤ 0; 2 1–5; 3 6–10; 4
			// 11–20; 5 21–30; 6 31 and up. Other values keep low = high = 0.
			switch (scoreRangeIndex) {
			case 3:
				low = 6;
				high = 10;
				break;
			case 2:
				low = 1;
				high = 5;
				break;
			case 6:
				low = 31;
				high = 100000;
				break;
			case 5:
				low = 21;
				high = 30;
				break;
			case 4:
				low = 11;
				high = 20;
				break;
			case 1:
				low = -100000;
				high = 0;
				break;
			case 0:
				low = 0;
				high = 0;
				break;
			}

			for (String key : planned) {
				Map<String, String> item = DictionaryManager.getInstance().getEntry(key);
				if (item == null) continue;
				if (scoreRangeIndex == 0) {
					if (item.containsKey("Da")) continue;
				} else if (scoreRangeIndex == 1) {
					if (!item.containsKey("Da")) continue;
				}

				if (item.containsKey("So")) {
					int score = Integer.valueOf(item.get("So"));
					if ((low > score) || (score > high)) continue;
				} else if (scoreRangeIndex != 0) {
					continue;
				}

				candidates.add(key);
			}
		}
	}

	/**
	 * Writes the filter fields to the named or app preferences and removes the text key when the
	 * text is empty, so a later load gets null. It then rebuilds wildPattern the same way
	 * loadFilterPrefs does, so matchAndAdd sees the new text at once.
	 */
	void saveFilterPrefs(Context ctx, String label) {
		SharedPreferences.Editor editor;
		if (label != null) {
			editor = ctx.getSharedPreferences(label, Context.MODE_PRIVATE).edit();
		} else {
			editor = AppUtils.getPrefsEditor(ctx);
		}
		editor.putBoolean("filter_text_wild_on", wildOn);
		if ((wildText != null) && (wildText.length() != 0)) {
			editor.putString("filter_text_wild", wildText);
		} else {
			editor.remove("filter_text_wild");
		}

		editor.putBoolean("filter_word_day_on", dayFilterOn);
		editor.putInt("filter_word_day", dayLimit);
		editor.putBoolean("filter_day_within", dayWithin);
		editor.putBoolean("filter_word_range_on", rangeFilterOn);
		editor.putInt("filter_word_operator", rangeOperator);
		editor.putInt("filter_word_min", rangeMin);
		editor.putInt("filter_word_max", rangeMax);
		editor.putBoolean("filter_notes_book_on", notesFilterOn);
		editor.apply();
		if (wildOn) {
			if ((wildText != null) && (wildText.length() > 0)) {
				wildPattern = null;
				if ((wildText.indexOf(63) != -1) || (wildText.indexOf('\uFF1F') != -1) || (wildText.indexOf(42) != -1) || (wildText.indexOf(91) != -1)) {
					String regexp = wildText.replaceAll("[\\?\uFF1F]", ".");
					regexp = regexp.replaceAll("\\*", ".*");
					regexp = regexp.replaceAll("\\]\\.\\*", "]*");

					try {
						wildPattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
					} catch (PatternSyntaxException ignored) {}
				}
			}
		}
	}

	public void addToPool(String word) {
		if ((pool == null) || (word == null)) return;
		pool.add(word);
	}

	/**
	 * Reads any pool position without moving the cursor; returns null outside the pool.
	 */
	public HashMap<String, String> getPoolEntry(int index) {
		if (pool == null) return null;
		if ((index >= 0) && (index < pool.size())) {
			return (HashMap<String, String>) DictionaryManager.getInstance().getEntry(pool.get(index));
		}
		return null;
	}

	/**
	 * Collects up to about 6 words that start with query, then with shorter prefixes, dropping one
	 * character per pass down to two. Words already seen and entries whose footer-stripped info
	 * starts with exclude (cut at its first ',') are skipped. exclude must not be null. A single
	 * pass may push the count past 6.
	 */
	List<String> suggestPrefix(String query, String exclude) {
		if (query == null) return null;
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		String base = query.toLowerCase();
		List<String> hits = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		seen.add(base);
		int clip = exclude.indexOf(',');
		if (clip != -1) {
			exclude = exclude.substring(0, clip);
		}
		while ((hits.size() < 6) && (base.length() > 1)) {
			int size = base.length();
			for (Map.Entry<String, Map<String, String>> pair : dict.entrySet()) {
				String lower = pair.getKey().toLowerCase();
				// A key shorter than the current prefix cannot start with it.
				if ((size > lower.length()) || (seen.contains(lower)) || (!lower.toLowerCase().startsWith(base))) continue;
				Map<String, String> item = (Map<String, String>) pair.getValue();
				if (item != null) {
					String meaning = getItemInfo(item);
					meaning = AppUtils.stripFooterTag(meaning);
					if ((meaning == null) || (meaning.startsWith(exclude))) continue;
					seen.add(lower);
					double seed = Math.random() * 100;
					hits.add(((int) seed) % (hits.size() + 1), (String) pair.getKey());
				}
			}
			base = base.substring(0, base.length() - 1);
		}
		return hits;
	}

	public void clearPool() {
		pool = null;
	}

	// Drops a test in progress: its pool and the items it recorded.
	public void cancelTest() {
		clearPool();
		clearItems();
	}

	/**
	 * Maps a saved objective to a gatherer with the full mask; matchAndAdd filters still apply
	 * where the gatherer uses it. 16–19 load an asset set first and take its Pk group 0. 20
	 * returns the category list unfiltered, and unknown values give null.
	 */
	private List<String> collectByObjective(int objective){
		switch (objective) {
		case 0:
			return collectMarked(allMask);
		case -1:
			return collectByMark(0, allMask);
		case 1:
			return collectByLength(3, allMask);
		case 2:
			return collectByLength(4, allMask);
		case 3:
			return collectByLength(5, allMask);
		case 4:
			return collectByFirstChar('$', allMask);
		case 5:
			return collectByFirstChar('%', allMask);
		case 6:
			return collectByFirstChar('*', allMask);
		case 7:
			return collectByFirstChar('1', allMask);
		case 8:
			return collectByFirstChar('2', allMask);
		case 9:
			return collectByFirstChar('3', allMask);
		case 10:
			return collectByFirstChar('4', allMask);
		case 11:
			return collectByFirstChar('5', allMask);
		case 12:
			return collectByFirstChar('6', allMask);
		case 13:
			return collectByFirstChar('7', allMask);
		case 14:
			return collectByFirstChar('8', allMask);
		case 15:
			return collectByFirstChar('9', allMask);
		case 16:
			DictionaryManager.getInstance().loadAsset("vocation_high1.dat", false, null);
			return collectByMark(0, allMask);
		case 17:
			DictionaryManager.getInstance().loadAsset("vocation_high2.dat", false, null);
			return collectByMark(0, allMask);
		case 18:
			DictionaryManager.getInstance().loadAsset("vocation_high3.dat", false, null);
			return collectByMark(0, allMask);
		case 19:
			DictionaryManager.getInstance().loadAsset("vocation_high4.dat", false, null);
			return collectByMark(0, allMask);
		case 20:
			return DictionaryManager.getInstance().getAllToeicWords();
		case 21:
			return collectByFirstChar('+', allMask);
		case 22:
			return collectByFirstChar('0', allMask);
		}
		return null;
	}

	/**
	 * Set by matchAndAdd when any entry is dropped; cleared by loadCandidates.
	 */
	boolean filtered = false;
	/**
	 * Keeps keys of exactly length characters that start at or above 'a' and contain no space or
	 * '.'.
	 */
	private List<String> collectByLength(int length, int tagMask) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		List<String> out = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> pair : dict.entrySet()) {
			Map<String, String> item = pair.getValue();
			if (item == null) continue;

			String hw = pair.getKey();
			if (hw == null) continue;

			if ((length != hw.length()) || (hw.charAt(0) < 'a') || (hw.contains(" ")) || (hw.contains("."))) continue;

			matchAndAdd(hw, item, tagMask, out);
		}
		return out;
	}

	/**
	 * Entries with a negative score, taken without mask or filters.
	 */
	private List<String> collectUnfamiliar() {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		List<String> out = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> entry : dict.entrySet()) {
			Map<String, String> item = entry.getValue();
			if (item == null) continue;
			if (item.containsKey("So")) {
				if (Integer.valueOf(item.get("So")) < 0) {
					out.add(entry.getKey());
				}
			}
		}
		return out;
	}

	private List<String> collectMarked(int tagMask) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		List<String> out = new ArrayList<>();
		// Clearing topBit keeps the mask from ever equalling allMask, so the tag test always runs.
		// With 5 colours, 31 becomes 15, and a tag mapping to bit 16 is dropped.
		tagMask &= (topBit - 1);
		for (Map.Entry<String, Map<String, String>> pair : dict.entrySet()) {
			Map<String, String> item = pair.getValue();
			if (item == null) continue;

			boolean packed = false;
			if (item.containsKey("Mk")) {
				int tag = item.get("Mk").charAt(0) - '0';
				packed = tag > 0;
			}

			if (packed) {
				matchAndAdd(pair.getKey(), item, tagMask, out);
			}
		}
		return out;
	}

	/**
	 * Keeps entries whose info, or else "R" value, is at least 5 characters long and contains '{'.
	 */
	private List<String> collectHomophonic(int tagMask) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		List<String> out = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> pair : dict.entrySet()) {
			Map<String, String> item = pair.getValue();
			if (item == null) continue;

			boolean packed = false;
			String body = getItemInfo(item);
			if ((body != null) && 5 <= body.length() && body.contains("{")) {
				packed = true;
			}

			if ((!packed) && (item.containsKey("R"))) {
				String orig = item.get("R");
				if ((orig != null) && 5 <= orig.length() && orig.contains("{")) {
					packed = true;
				}
			}

			if (packed) {
				matchAndAdd(pair.getKey(), item, tagMask, out);
			}
		}
		return out;
	}

	private List<String> collectByReviewRange(int packed, int tagMask) {
		Map<String, Map<String, String>> dict = DictionaryManager.getInstance().getDictionary();
		if (dict == null) return null;

		List<String> out = new ArrayList<>();
		// packed: bits 16-23 minimum score + 50, bits 8-15 maximum score + 50, bits 0-7 days
		int ratio = ((0x00FF0000 & packed) >> 16) - 50;
		int favor = ((0x0000FF00 & packed) >> 8) - 50;
		int stable = 0x000000FF & packed;
		int split;
		String low;
		String high;
		boolean shuffle = false;
		if ((scopeMode == 'P') && ((split = keyword.indexOf("~")) != -1)) {
			low = keyword.substring(0, split);
			high = keyword.substring(split + 1);
			// When low sorts after high, the range wraps: stamps at or above low, or at or below
			// high, are kept.
			shuffle = low.compareTo(high) > 0;
		} else {
			low = "0";
			high = "A";
		}

		for (Map.Entry<String, Map<String, String>> pair : dict.entrySet()) {
			Map<String, String> item = pair.getValue();
			if ((item == null) || (!item.containsKey("Da"))) continue;
			String stamp = item.get("Da");
			boolean keep = true;
			if (scopeMode == 'P') {
				// Stamps of 3 characters or fewer never match a 'P' range.
				if (stamp.length() > 3) {
					if (stamp.compareTo(low) >= 0) {
						keep = (shuffle) || (stamp.compareTo(high) <= 0);
					} else {
						keep = (stamp.compareTo(high) <= 0) && (shuffle);
					}
				} else {
					keep = false;
				}
			} else {
				int num = parseDayNumber(stamp);
				if (num != -365) {
					int roundDass = num + stable;
					int baseDass = num + 273;
					boolean past = roundDass <= todayNumber;
					boolean expired = baseDass < todayNumber;
					// Mode 'R' keeps entries dated fewer than stable days ago; other modes keep
					// older ones.
					keep = scopeMode == 'R' ? past^true : past;
					if (expired) {
						item.put("Da", "\u221E");
					}
				} else if (scopeMode != 'R') {
					keep = true;
				} else {
					keep = false;
				}
			}
			if (!keep) continue;
			// -50..202 means no score limit
			if ((ratio != -50) || (favor != 202)) {
				int score = 0;
				if (item.containsKey("So")) {
					score = Integer.valueOf(item.get("So"));
				}

				// A missing score counts as 0 against the limits.
				if ((ratio > score) || (score > favor)) continue;
			}

			matchAndAdd(pair.getKey(), item, tagMask, out);
		}
		return out;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getCandidates() {
		return candidates;
	}

	void markPending() {
		pendingLoad = true;
	}

	/**
	 * Makes the following nextPoolEntry calls return null.
	 */
	void skipCursorToEnd() {
		cursor = getPoolSize();
	}

	void advanceCursor() {
		cursor++;
	}

	public void resetCursor() {
		cursor = 0;
	}

	public void setMask(int mask) {
		currentMask = mask;
	}

	public void setScoreRangeIndex(int value) {
		scoreRangeIndex = value;
	}

	/**
	 * Returns the entry at the cursor and advances it; past the end it returns null and leaves the
	 * cursor alone.
	 */
	public HashMap<String, String> nextPoolEntry() {
		if (pool == null) return null;
		if ((cursor >= 0) && (cursor < pool.size())) {
			return (HashMap<String, String>) DictionaryManager.getInstance()
					.getEntry(pool.get(cursor++));
		}
		return null;
	}

	boolean isPendingLoad() {
		return pendingLoad;
	}

	public int getCursor() {
		return cursor;
	}

	long getStamp() {
		return stamp;
	}


	public int getItemCount() {
		if (isItemsEmpty()) return 0;
		return userItems.size();
	}

	public long getStartTime() {
		return startTime;
	}

	public int getPoolSize() {
		return (pool == null) ? 0 : pool.size();
	}

	public boolean isCandidatesEmpty() {
		return (candidates == null) || (candidates.size() == 0);
	}

	public boolean isItemsEmpty() {
		return (userItems == null) || (userItems.size() == 0);
	}

	public boolean isPoolEmpty() {
		return (pool == null) || (pool.size() == 0);
	}

	boolean isUseUserInfo() {
		return useUserInfo;
	}

	/**
	 * Pool size capped at AppUtils.testCount.
	 */
	int poolLimit() {
		int limit = getPoolSize();
		if (AppUtils.testCount < limit) limit = AppUtils.testCount;
		return limit;
	}

	public void resetMask() {
		currentMask = allMask;
	}

	/**
	 * Removes one map equal by content, if present.
	 */
	void removeItem(Map<String, String> map) {
		try {
			if ((userItems != null) && (userItems.contains(map))) userItems.remove(map);
		} catch (Exception ignored) {}
	}

	/**
	 * Reset to 0 by beginSession.
	 */
	public int hintCount, wrongCount, skipCount;
	public void setKeyword(String phrase) {
		keyword = phrase;
	}

	// Uses the score range index as the learning-plan day.
	void preparePlanDayCandidates(Activity act) {
		candidates = loadLearnList(act);

		SharedPreferences prefs = AppUtils.getAppPrefs(act);
		if (prefs != null) {
			resortCandidates(prefs.getInt("m_nLearningAscendDescend", 0) == 0, prefs.getInt("m_nLearningSorting", 0));
		}
		// A missing begin date does not matter here since the day is given; candidates becomes
		// null when the day starts past the list's end.
		candidates = applyLearningPlan(act, candidates, scoreRangeIndex);
	}

}
