/*
 * Runs a word-quiz session that fetches an example sentence for each study-pool word from one of
 * four web dictionaries, then hands it to a quiz screen. nextItem drives the loop: it looks the
 * current word up, or reuses a sentence prefetched for it, while starting a background prefetch
 * for the following cursor position. HdlSentence picks a source, avoiding those whose failure
 * score in _score is above 10, and runs a DictionaryLookupTask whose listener either retries on
 * another source, stores the prefetched result, or opens the quiz. Each returning quiz with
 * RESULT_OK calls nextItem again, until the pool limit is reached and the session is recorded.
 */
package com.dorratia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class quiz_hdlsentence_activity extends Activity {

	/**
	 * Web dictionaries a sentence can come from; value is the slot in _score for that source and
	 * matches the declaration order.
	 */
	private enum Source {
		eIchacha(0), eDre(1), eIciba(2), eWebsaru(3);

		int value;

		Source(int initValue) {
			value = initValue;
		}
	}

	/**
	 * Refreshed from the session's pool limit on every nextItem call, so this starting value is
	 * only used before the first call.
	 */
	private int nTotalCount = 10;
	/**
	 * Set once in onCreate from the default locale; it picks which sources are drawn and which
	 * host variant each lookup uses.
	 */
	private boolean bChLanguage = false;
	/**
	 * Raised when a prefetch gives up on a word and cleared when a quiz opens, so the
	 * end-of-session toast shows only if the last word was skipped.
	 */
	private boolean bNotFound = false;
	/**
	 * True while a prefetch lookup is in flight; nextItem will not start a second prefetch until
	 * it clears.
	 */
	private boolean bSearching = false;

	/**
	 * Quiz mode from the launching intent: 1 or 2 open the sentence quiz with this value passed
	 * on, anything else opens the character quiz.
	 */
	private int _method = 1;
	/**
	 * Failure score per source, indexed by Source.value: each failed lookup adds 1 and each
	 * success subtracts 3 when at least 3, so a source above 10 is avoided and a total above 32
	 * ends the screen.
	 */
	private int _score[] = {5,5,5,5};
	// pre-loaded sentence for the next item.
	private int _index = -1;
	/**
	 * Prefetched word, info and sentences for the item at _index; all are reset to null before a
	 * new prefetch starts.
	 */
	private String _next_item = null;
	private String _next_info = null;
	private String _next_sentence = null;
	private String _next_second = null;

	/**
	 * Callbacks from DictionaryLookupTask; the last flag tells whether the lookup was a prefetch
	 * rather than the word about to be shown.
	 */
	public interface HdlSentenceListener {
		public void onFailed(Source src, String word, String desc, int retry, boolean bLoadNext);
		public void onFound(String desc, String word, String sentence,
				String second, boolean bLoadNext);
	}

	/**
	 * Starts the quiz for the item at the cursor, then prefetches the next one; called from
	 * onCreate, from onActivityResult and after a failed non-prefetch lookup.
	 */
	private void nextItem() {
		nTotalCount = StudySession.getInstance().poolLimit();
		int cur = StudySession.getInstance().getCursor();

		if(StudySession.getInstance().doneCount>=nTotalCount || cur>=StudySession.getInstance().getPoolSize())
		{
			// this is the end!
			StudySession.getInstance().clearPool();

			long now = System.currentTimeMillis();
			long took = now - StudySession.getInstance().getStartTime();

			// Session score is wrong answers minus skips plus hints, stored with the record below.
			int nTotalScore = StudySession.getInstance().wrongCount-StudySession.getInstance().skipCount+StudySession.getInstance().hintCount;
			DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"), StudySession.getInstance().getStartTime(), (int)took, nTotalCount, StudySession.getInstance().wrongCount, StudySession.getInstance().skipCount, nTotalScore, StudySession.getInstance().exportItems(false));

			StudySession.getInstance().clearItems();

			if(bNotFound)
				Toast.makeText(getApplicationContext(), R.string.unfound_websentence, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

        // With the starting scores of 5 each the sum is 20, or 26 outside China where the Iciba
        // slot starts at 11, so 13 or 7 net failures end the screen here.
        if(_score[Source.eIchacha.value]+
            _score[Source.eDre.value]+
            _score[Source.eIciba.value]+
            _score[Source.eWebsaru.value]>32)
        {
            if(AppUtils.isNetworkAvailable(this) == false)
                Toast.makeText(getApplicationContext(), R.string.NetUnconnect, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), R.string.unfound_websentence, Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

		Map<String, String> item = StudySession.getInstance().nextPoolEntry();
		if(item != null) {
			String word = AppUtils.stripHtmlTags(item.get("ItemName"));
			String desc = StudySession.getInstance().getItemInfo(item);
			desc = AppUtils.truncateText(desc, 12);

			// The prefetch is used only if it was made for the cursor position read at the top of
			// this call and actually produced a sentence.
			if((_index == cur) && (_next_item != null) && (_next_sentence != null))
				openNext(_next_item, _next_info, _next_sentence, _next_second);
			else {
				// pick a source at random.
				Source src = Source.eIchacha;
				// In China half the draws go to Iciba and half to Ichacha; elsewhere Dre gets
				// about half, and Ichacha is split again with Websaru, giving a quarter each.
				if(bChLanguage)
					src = (((int)(Math.random()*10)%2)==0)?Source.eIciba:Source.eIchacha;
				else {
					src = (((int) (Math.random() * 10) % 2) == 0) ? Source.eDre : Source.eIchacha;
					if ((((int) (Math.random() * 10) % 2) == 0) && (src == Source.eIchacha))
						src = Source.eWebsaru;
				}
				// Retry 2 allows up to three lookups in all before the word is given up and
				// nextItem moves on.
				HdlSentence(src, word, desc, 2, false);
			}
		}
		// After the current item is dispatched, the cursor now reported is prefetched, unless an
		// earlier prefetch has not yet answered.
		if(!bSearching) {
			_index = StudySession.getInstance().getCursor();

			item = StudySession.getInstance().getPoolEntry(_index);
			if(item != null) {
				String word = AppUtils.stripHtmlTags(item.get("ItemName"));
				String desc = StudySession.getInstance().getItemInfo(item);
				desc = AppUtils.truncateText(desc, 12);

				_next_item = null;
				_next_info = null;
				_next_sentence = null;
				_next_second = null;
				bSearching = true;

				Source src = Source.eIchacha;
				if(bChLanguage)
					src = (((int)(Math.random()*10)%2)==0)?Source.eIciba:Source.eIchacha;
				else {
					src = (((int) (Math.random() * 10) % 2) == 0) ? Source.eDre : Source.eIchacha;
					if ((((int) (Math.random() * 10) % 2) == 0) && (src == Source.eIchacha))
						src = Source.eWebsaru;
				}
				HdlSentence(src, word, desc, 2, true);
			}
		}
	}

	// switch to another source when this one has failed too often.
	private void HdlSentence(Source src, String next_item, String next_info, int retry, boolean bSearch)
	{
		// A source above 10 is swapped out; outside China a failing Dre first falls back to
		// Ichacha if that one is still at or below 10.
		if(_score[src.value]>10)
		{
			Source preferred = src;
			if(!bChLanguage && (src == Source.eDre))
			{
				preferred = Source.eIchacha;
				if(_score[preferred.value]>10)
					preferred = src;
			}
			// choose another one.
			if(preferred == src)
			{
				Source selected = src;
				// Draws at random until the pick differs from src; a pick above 10 is replaced by
				// the first other source at or below 10, or kept if none is, so the loop ends once
				// any other source is drawn.
				do
				{
					int n = (int)((double)Source.values().length*Math.random());
					selected = Source.values()[n];
					if((selected != src) && (_score[selected.value]>10))
					{
						for(Source s : Source.values()) {
							if((s != src) && (_score[s.value]<=10)) {
								selected = s;
								break;
							}
						}
					}
				}while(selected == src);
				src = selected;
			}
			else
				src = preferred;
		}

		new DictionaryLookupTask(src, bChLanguage, retry, bSearch, new HdlSentenceListener() {

			@Override
			public void onFailed(Source src, String word, String desc, int retry, boolean bSearch) {
				// With retries left, the next attempt always uses a different source from the one
				// that just failed, chosen the same way as above, and HdlSentence may swap it
				// again if it is over 10.
				if(retry>0) {
					Source selected = src;
					if(!bChLanguage && (src == Source.eDre))
					{
						selected = Source.eIchacha;
						if(_score[selected.value]>10)
							selected = src;
					}
					// choose another one.
					if(selected == src)
					{
						do
						{
							int n = (int)((double)Source.values().length*Math.random());
							selected = Source.values()[n];
							if((selected != src) && (_score[selected.value]>10))
							{
								for(Source s : Source.values()) {
									if((s != src) && (_score[s.value]<=10)) {
										selected = s;
										break;
									}
								}
							}
						}while(selected == src);
					}
					HdlSentence(selected, word, desc, retry-1, bSearch); // search again
				}
				else
				{
					// A failed prefetch skips its word by moving the cursor, but only if the
					// cursor still points at it; a failed lookup for the word being shown moves
					// straight on to the next item.
					if(bSearch) {
						bSearching = false;
						if(StudySession.getInstance().getCursor() == _index) // that word must be skipped.
							StudySession.getInstance().advanceCursor();
						bNotFound = true;
					}
					else
						nextItem();
				}
			}

			@Override
			public void onFound(String desc, String word, String sentence,
					String second, boolean bSearch) {

				//open activity.
				if(bSearch) {
					// Stored for nextItem to reuse when the cursor reaches _index.
					_next_item = word;
					_next_info = desc;
					_next_sentence = sentence;
					_next_second = second;
					bSearching = false;
				}
				else
					openNext(word, desc, sentence, second);

			}

		}).execute(new String[]{next_item, next_info});
	}

	/**
	 * doneCount is raised before being passed, so the quiz receives a 1-based position such as 1
	 * of 10 for the first item.
	 */
	private void openNext(String word, String info, String sentence, String second) {
		Intent intent;

		bNotFound = false;

		if((_method == 1) || (_method == 2)) {
			intent = new Intent(quiz_hdlsentence_activity.this, quiz_sentence_activity.class);
			intent.putExtra("TestMethod", _method);
		}
		else
			intent = new Intent(quiz_hdlsentence_activity.this, char_to_sentence_activity.class);
		intent.putExtra("TestKind", getIntent().getStringExtra("TestKind"));
		intent.putExtra("Book", getIntent().getStringExtra("Book"));
		intent.putExtra("ItemWord", word);
		intent.putExtra("ItemInfo", info);
		intent.putExtra("ItemEnSentence", sentence);
		intent.putExtra("ItemChSentence", second);
		intent.putExtra("ItemTotalCount", nTotalCount);
		StudySession.getInstance().doneCount++;
		intent.putExtra("ItemCurrentCount", StudySession.getInstance().doneCount);
		startActivityForResult(intent, 961);
		overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK from the quiz ends this screen and so the session loop.
		if (requestCode == 961) {
			if (resultCode == RESULT_OK) {
				nextItem();
			}
			else
			{
				quiz_hdlsentence_activity.this.finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref;
		_method = getIntent().getIntExtra("TestMethod", 1);

		// ProgressBar.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView label = new TextView(this);
		label.setText(R.string.search_websentence);
		label.setTextSize(20);
		layout.addView(label, params);
		ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		spinner.setIndeterminate(true);
		spinner.setVisibility(View.VISIBLE);

		layout.setGravity(Gravity.CENTER);
		layout.addView(spinner, params);

		int nTimeLimit = 2;

		try {
			// Channel ranges are 190 to 255, 240 to 255 and 190 to 205; the random swaps only
			// reorder them, so every channel stays at 190 or more and the gradient from white
			// stays pale.
			int nColor1 = (int) (Math.random() * 1024) % 66 + 190;
			int nColor2 = (int) (Math.random() * 1024) % 16 + 240;
			int nColor3 = (int) (Math.random() * 1024) % 16 + 190;

			int nTmp;
			if (Math.random() > 0.5) {
				nTmp = nColor1;
				nColor1 = nColor2;
				nColor2 = nTmp;
			}
			if (Math.random() <= 0.5) {
				nTmp = nColor3;
				nColor3 = nColor1;
				nColor1 = nTmp;
			}
			if (Math.random() <= 0.5) {
				nTmp = nColor2;
				nColor2 = nColor1;
				nColor1 = nTmp;
			}
			int nBackgroundColor = Color.rgb(nColor3, nColor1, nColor2);

			final int ColorGradient[] = new int[]{Color.WHITE,
					nBackgroundColor};
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, ColorGradient);
			gradientDrawable.setCornerRadius(0f);
			layout.setBackground(gradientDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(layout);

		DictionaryManager.getInstance().initialize(this);

		new DictionaryLookupTask();

         bChLanguage = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN");

		// Outside China the Iciba slot starts above 10, so HdlSentence steers away from it
		// whenever it is drawn.
		if(bChLanguage == false)
			_score[Source.eIciba.value]=11;

		if (StudySession.getInstance().isPendingLoad()) {
			pref = AppUtils.getAppPrefs(this);
			if (pref != null) {
				nTimeLimit = pref.getInt("m_nLearningAtleast", 2);
				int nTimeout = pref.getInt("test_timelimit", 60);
				// With the default of 60 the stamp is (60 + 1) * 1000 = 61000.
				StudySession.getInstance().setStamp((nTimeout + 1) * 1000);
			}

			if (AppUtils.isNetworkAvailable(this) == false) {
				Toast.makeText(getApplicationContext(), R.string.NetUnconnect, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// The session is only started when one is pending load; without that, onCreate shows
			// the spinner and starts no lookup.
			StudySession.getInstance().beginSession(nTimeLimit);

			if (StudySession.getInstance().isPoolEmpty()) {
				finish();
				return;
			}

			nextItem();
		}
	}

	/**
	 * Fetches one dictionary page off the main thread, collects candidate sentence entries into
	 * result, and on the main thread picks one, updates _score and calls the listener.
	 */
	class DictionaryLookupTask extends AsyncTask<String, Void, Void> {

		private Source src;
		private boolean bChLanguage = false;
		private boolean bSearch = false;
		private int retry = 0;
		private String word = null;
		private String desc = null;
		private List<String> result = null;
		HdlSentenceListener mListener = null;

		/**
		 * A task made this way has no listener, so onPostExecute returns without touching _score.
		 */
		DictionaryLookupTask() {
		}

		DictionaryLookupTask(Source src, boolean bChLanguage, int retry, boolean bSearch, HdlSentenceListener listener) {
			this.src = src;
			this.bChLanguage = bChLanguage;
			this.retry = retry;
			this.bSearch = bSearch;
			mListener = listener;
		}

		@SuppressWarnings("deprecation")
		private Spanned html_from(String html) {
			Spanned result;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			else
				result = Html.fromHtml(html);
			return result;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// params holds the word and its short info, in that order, as passed by
				// HdlSentence.
				word = params[0];
				desc = params[1];
				String content = null;

				if(src == Source.eIchacha) {
					content = String.format("http://%sichacha.net/m/%s.html", (bChLanguage)?"":"tw.", word);
				}
				else if(src == Source.eDre)
				{
					content = String.format("http://www.dreye.com%s/mws/dict.php?ua=dc_cont&w=%s", (bChLanguage)?".cn":"", word);
				}
				else if(src == Source.eIciba)
				{
					content = String.format("http://wap.iciba.com/cword/%s", word);
				}
				else if(src == Source.eWebsaru)
				{
					content = String.format("http://%s.websaru.%s/%s.html", (bChLanguage)?"www":"tw", (bChLanguage)?"net":"com", word);
				}

				if(content == null)
					return null;

				// spaces and '+' in the URL must be encoded before connecting.
				content = content.replaceAll("[ +]", "%20");
				// Any network or HTTP error is thrown here and caught below, leaving result null
				// so the lookup counts as a failure.
				Document doc = Jsoup.connect(content).timeout(3000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
				if(doc == null)
				{
					return null;
				}
				else
				{
					result = new ArrayList<String>();
				}

				//-----------------------------------------------------------------------------
				if(src == Source.eIchacha)
				{
					// Takes the list items of the first matching section that has any and stops
					// there.
					Elements alllE = doc.select("section[class=jkbox]");
					for(Element ele : alllE) {
						Elements listES = ele.select("li");
						for(Element e : listES)
							result.add(e.html());

						if(result.size()>0)
						{
							break;
						}
					}
				}
				//-----------------------------------------------------------------------------
				if(src == Source.eDre)
				{
					// Each matching div is one entry; onPostExecute reads them as sentence and
					// translation pairs at even and odd positions.
					Elements divlid = doc.select("div[id=dropdownid]");

					for(Element l : divlid) { // pair of sentences.
						result.add(l.html());
					}
				}
				//-----------------------------------------------------------------------------
				if(src == Source.eIciba)
				{
					Elements divlci = doc.select("div[class=box j]");
					for(Element b : divlci)
					{
						Elements listES = b.select("li");
						for(Element e : listES)
							result.add(e.html());

						if(result.size()>0)
						{
							break;
						}
					}
				}
				//-----------------------------------------------------------------------------
				if(src == Source.eWebsaru)
				{
					Elements dtlws = doc.select("dt");
					Elements ddlws = doc.select("dd");

					// Only when the two lists line up is each dd matched with its dt; a dd that
					// has bold text or contains the word is added followed by its dt text, so
					// result alternates sentence and translation.
					if(dtlws.size() == ddlws.size())
					{
						for(int n=0; n<ddlws.size(); n++) {
							String sentence = ddlws.get(n).html();
							if(sentence.contains("<b>") || sentence.contains(word))
							{
								result.add(sentence);
								Element dt = dtlws.get(n);
								String str = dt.text();
								result.add(str);
							}
						}
					}
				}
				//-----------------------------------------------------------------------------
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			// A task built with no listener, or finishing after the screen has closed, does nothing.
			if((mListener == null) || quiz_hdlsentence_activity.this.isFinishing())
				return;

			try {
				String sentence = null;
				String second = null;
				String new_word = null;

				if((result != null) && (result.size()>0))
				{
					// sequence lands in 0 to size-1, skewed toward early entries: for 4 entries
					// range is 16, and a random 0.5 gives sqrt(8) + 1 = 3.83, cast to 3, so
					// sequence is 4 - 3 = 1.
					int range = result.size()*result.size();
					int sequence = result.size();
					sequence = sequence - (int)(Math.sqrt(Math.random()*range)+1);

					if(src == Source.eIchacha)
					{
						int nTmp = result.size();
						// nTmp drops by 2 per pass, so roughly half the entries are tried,
						// starting at sequence and wrapping to 0.
						while(nTmp > 0) {
							nTmp -= 2;
							String str = result.get(sequence);
							str = str.replaceAll("\n", "");
							String grammar = str.replaceAll(".*>(.*)</.*", "$1");
							// The emphasized word becomes a blank; the sentence is the text before
							// the last tag and the translation is the text after the last tag.
							str = str.replaceAll("<em.*em>", "_____");
							sentence = str.replaceAll("(.*)<.*", "$1");
							sentence = html_from(sentence).toString();
							second = str.replaceAll(".*>(.*)", "$1");
							second = html_from(second).toString();

							if((grammar.length()>0) && (sentence.length()>0) && (second.length()>0) && !sentence.contains("miniclip") && (sentence.length()<130) && (second.length()<40))
							{
								new_word = grammar;
								// Keeps the quiz word's own spelling when it is capitalized but
								// the page's form is not.
								if(Character.isUpperCase(word.charAt(0)) && Character.isLowerCase(grammar.charAt(0)))
									new_word = word;
								break;
							}

							sequence ++;
							if(sequence >= result.size())
								sequence = 0;
						}
					}
					if(src == Source.eDre)
					{
						// Rounds down to the even, sentence half of a pair; for sequence 3 it
						// starts at 2, and a start with no partner entry is reset to 0.
						int nStart = sequence-sequence%2;
						if(nStart+1 >= result.size())
							nStart = 0;
						// nTmp starts at half the entry count and falls by 2, so 8 entries (4
						// pairs) get two attempts.
						int nTmp = result.size()/2;
						while(nTmp > 0) {
							nTmp -= 2;
							String str = result.get(nStart);

							str = str.replaceAll("\n", "");
							String grammar = str.replaceAll(".*>(.*)</.*", "$1");
							sentence = str.replaceAll("<span.*span>", "_____");
							sentence = html_from(sentence).toString();
							str = result.get(nStart+1);
							str = str.replaceAll("\n", "");
							second = html_from(str).toString();

							if((grammar.length()>0) && (sentence.length()>0) && (second.length()>0) && (sentence.length()<130) && (second.length()<40))
							{
								new_word = grammar;
								break;
							}

							nStart += 2;
							if(nStart+1 >= result.size())
								nStart = 0;
						}
					}
					if(src == Source.eIciba) {
						int nTmp = result.size();
						while(nTmp > 0) {
							nTmp -= 2;
							String str = result.get(sequence);
							str = str.replaceAll("\n", "");

							String grammar = str.replaceAll(".*<b>(.*)</b>.*", "$1");
							str = str.replaceAll("<b>.*</b>", "_____");

							// The sentence is taken from the dt text up to a link, or the whole dt
							// text when that leaves fewer than 2 characters.
							sentence = str.replaceAll(".*<dt>(.*)<a.*", "$1");
							sentence = html_from(sentence).toString().trim();
							if(sentence.length() < 2) // check again
							{
								sentence = str.replaceAll(".*<dt>(.*)</dt>.*", "$1");
								sentence = html_from(sentence).toString().trim();
							}
							// remove a leading number.
							int nPos = sentence.indexOf('.');
							if(nPos != -1) {
								// Drops a leading list number, so "3. He ran" becomes "He ran".
								if(sentence.substring(0, nPos).matches("[0-9 ]+"))
									sentence = sentence.substring(nPos + 1).trim();
							}
							second = str.replaceAll(".*<dd>(.*)</dd>.*", "$1");
							second = html_from(second).toString();

							if((grammar.length()>0) && (sentence.length()>0) && (second.length()>0) && (sentence.length()<130) && (second.length()<40))
							{
								new_word = grammar;
								// The longer of the quiz word and the page's bold form is kept as
								// the answer.
								if(word.length() > grammar.length())
									new_word = word;
								break;
							}

							sequence ++;
							if(sequence >= result.size())
								sequence = 0;
						}
					}
					if(src == Source.eWebsaru) {
						int nStart = sequence-sequence%2;
						int nTmp = result.size()/2;
						while(nTmp > 0) {
							nTmp -= 2;
							String str = result.get(nStart);

							str = str.replaceAll("\n", "");

							sentence = null;
							if(str.contains("<b>"))
							{
								// Overwrites the task's word field with the bold text, and that
								// value is the one passed on to onFailed if no pair qualifies.
								word = str.replaceAll(".*<b>(.*)</b>.*", "$1");
								sentence = str.replaceAll("<b>.*</b>", "_____");
								sentence = html_from(sentence).toString().trim();
							}
							else
							{
								int nPos = str.indexOf(word);
								if(nPos != -1) {
									// Without bold text only the first occurrence of the word is
									// blanked out.
									sentence = str.substring(0, nPos) + "_____";
									if(word.length() + nPos < str.length())
										sentence = sentence + str.substring(nPos + word.length());
								}
							}
							str = result.get(nStart+1);
							second = str.replaceAll("\n", "").trim();

							if((sentence != null) && (sentence.length()>0) && (second.length()>0) && (sentence.length()<130) && (second.length()<40))
							{
								new_word = word;
								break;
							}

							nStart += 2;
							if(nStart >= result.size())
								nStart = 0;
						}
					}
				}

				if(new_word != null) {
					// Success lowers the source's score by 3 but never below 0; e.g. 7 becomes 4
					// while 2 stays 2.
					if(_score[src.value] >= 3)
						_score[src.value] -= 3; // very fast to recover.
					mListener.onFound(desc, new_word, sentence, second, bSearch);
					return;
				}
			}
			catch(Exception e)
			{
				// a parse error counts as a failed lookup.
			}

			// Reached on an empty result, on no acceptable entry, or on any exception above; the
			// score rises by 1 and the listener decides whether to retry.
			_score[src.value] = _score[src.value]+1;
			mListener.onFailed(src, word, desc, retry, bSearch);
		}
	};

	@Override
	public void onDestroy() {
		// Scores are saved through the dictionary manager each time this screen is destroyed,
		// before the framework cleanup.
		DictionaryManager.getInstance().saveScoreRecord();
		super.onDestroy();
	}
}
