/*
 * Runs a letter-tapping game on a SurfaceView. setText hands over a text, and loadNext releases it
 * in chunks whose sizes grow along iLevel; each chunk's non-space letters become FallingLetter
 * tiles, mixed with decoy letters and placed on a shuffled grid. A thread running run() redraws
 * the background and the running tiles about every 125 ms, and it prunes stopped tiles.
 * onTouchEvent checks taps against strHolding, the chunk letters still to tap in order. Results go
 * out through GameListener, and the synchronized methods and the pruning block share the lock on
 * this view.
 */
package com.dorratia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * The view never starts run() itself; a caller must give it to a thread, and stop() ends its loop.
 */
public class diamond_draw_word extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	/**
	 * Read by the drawing thread and cleared by stop() from another thread, hence volatile;
	 * nothing here sets it back to true.
	 */
	private volatile boolean bRun = true;
	/**
	 * The nth chunk takes up to iLevel[n] characters; once the last entry is reached, every later
	 * chunk takes up to 20.
	 */
	private int[] iLevel = { 1, 2, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20 };
	private int iLevelIdx = 0;
	private SurfaceHolder holder;
	private ArrayList<FallingLetter> childs;
	private Bitmap bgDiamond;
	private Bitmap bgBomb;
	private Bitmap bgRedDiamond;
	private Bitmap bgGlassDiamond;
	/**
	 * Static, so every instance shares them; layoutTiles does nothing while screenW is still 0.
	 */
	static int screenW;
	static int screenH;
	private GameListener mListener = null;
	private int iNumOfWrong = 0;

	private Bitmap backgroundBitmap = null;

	/**
	 * Text not yet released; null once the final chunk has been taken.
	 */
	private String strUnloaded = null;
	/**
	 * The current chunk's letters still to tap, next one first; null after the chunk is finished.
	 */
	private String strHolding = null;

	public diamond_draw_word(Context context) {
		super(context);

		initView();
	}

	public diamond_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initView();
	}

	public diamond_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	private void initView() {
		getHolder().addCallback(this);

		holder = getHolder();
		bgDiamond = BitmapFactory.decodeResource(getResources(),
				R.drawable.widgetdiamond);
		bgBomb = BitmapFactory.decodeResource(getResources(),
				R.drawable.widgetbom);
		bgRedDiamond = BitmapFactory.decodeResource(getResources(),
				R.drawable.widgetreddiamond);
		
		bgGlassDiamond = BitmapFactory.decodeResource(getResources(),
				R.drawable.widgetglassdiamond);
    
		childs = new ArrayList<FallingLetter>();
		childs.clear();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Tiles are laid out again only on a real size change, but the background is decoded and
	 * scaled on every call, after the previous copy is recycled.
	 */
	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (screenW != width || screenH != height) {
			screenW = width;
			screenH = height;
			layoutTiles();
		}

		// Load and scale background bitmap to match surface size
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		}

		Bitmap temp = BitmapFactory.decodeResource(getResources(),
				R.drawable.pagesky_bg);

		if (temp != null) {
			// Scale bitmap to match surface dimensions
			backgroundBitmap = Bitmap.createScaledBitmap(temp, screenW, screenH,
					false);
			// Recycle original if scaled is different
			if (backgroundBitmap != temp && !temp.isRecycled()) {
				// createScaledBitmap can return its source when the size already matches, so the
				// decoded bitmap is recycled only if a separate copy was made.
				temp.recycle();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Ends the draw loop, stops and drops every tile, then frees the background; bRun stays false
	 * afterward.
	 */
	public synchronized void stop() {

		bRun = false;
		for (FallingLetter c : childs) {
			if (c.isRunning())
				c.stop();
		}

		childs.clear();
		
		// Cleanup background bitmap to free memory
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		}
		backgroundBitmap = null;
	}

	private void clearSelections() {

		for (FallingLetter c : childs) {
			if (c.isRunning()) {
				c.setAltMode(false);
				c.setHold(false);
				c.setPaused(false);
				c.pickDelay();
			}
		}
	}

	/**
	 * With iLevelIdx 0 and "hello world", successive calls take "h", "el", "lo", then " wo"; the
	 * rest, "rld", is no longer than the chunk size of 4, so it is taken whole and strUnloaded
	 * becomes null.
	 */
	private void loadNext() {
		int itemCnt = strUnloaded.length();
		String req = null;

		if (itemCnt > iLevel[iLevelIdx]) {
			req = strUnloaded.substring(0, iLevel[iLevelIdx]);
			strUnloaded = strUnloaded.substring(iLevel[iLevelIdx]);
		} else {
			req = strUnloaded;
			strUnloaded = null;
		}
		// The index advances before the decoy loop, so the decoy count follows the next chunk's
		// size.
		++iLevelIdx;

		if (iLevelIdx >= iLevel.length)
			iLevelIdx = iLevel.length - 1;

		strHolding = "";
		for (int i = 0; i < req.length(); i++) {

			if (req.charAt(i) != ' ') {
				FallingLetter newChild = new FallingLetter(bgDiamond);
				newChild.setLetter(req.charAt(i));
				// Math.random() * size gives an index from 0 to size-1, or 0 on an empty list, so
				// each tile is inserted at a random place.
				childs.add((int) (Math.random() * childs.size()), newChild);
				strHolding += req.charAt(i);
			}
		}
		// A chunk of spaces only, as at the start of " lot of", has nothing to tap; the next chunk
		// loads in its place.
		if (strHolding.length() == 0 && strUnloaded != null) {
			loadNext();
			return;
		}
		// Each pass adds a decoy with a chance of one half, because only the five odd values of
		// 0..9 pass; a level size of 2 gives 0 to 2 decoys here.
		for (int i = 0; i < iLevel[iLevelIdx]; i++) {
			int iExt = (int) (Math.random() * 10);
			if (iExt % 2 == 1)
				addResidue();
		}
		addResidue(); // add at least one

		layoutTiles();
	}

	private void layoutTiles() {
		int divw = 0;
		int divh = 0;
		if (screenW == 0 || childs == null || bgDiamond == null)
			return;

		// The tile bitmap's height plus one sets the cell width: 720/(79+1) gives 9 columns, and
		// 10 tiles then need 10/9+1 = 2 rows.
		divw = screenW / (bgDiamond.getHeight() + 1);
		divh = (childs.size() / divw) + 1;
		int[][] grid = new int[divh][divw];

		// Cells get the numbers childs.size() down to 1, each used once, and 0 in every cell left
		// over; 10 tiles in 18 cells leave eight zeros.
		int ix = childs.size();
		for (int i = 0; i < divh; i++) {
			for (int j = 0; j < divw; j++) {
				grid[i][j] = ix;
				if (ix > 0)
					--ix;
			}
		}

		// Swapping each cell with a random cell scatters the numbers and the empty 0 cells across
		// the grid.
		Random rnd = new Random();
		for (int i = 0; i < divh; i++) {
			for (int j = 0; j < divw; j++) {
				int k = rnd.nextInt(divh);
				int t = rnd.nextInt(divw);

				if (i != k || j != t) {
					ix = grid[i][j];
					grid[i][j] = grid[k][t];
					grid[k][t] = ix;
				}
			}
		}

		// The nth running tile in list order takes the cell that holds n, and setting i to divh
		// ends both loops. Stopped tiles use up no number.
		ix = 1;
		for (FallingLetter c : childs) {
			if (c.isRunning()) {
				boolean blSpan = false;
				for (int i = 0; i < divh; i++) {
					for (int j = 0; j < divw; j++) {
						if (grid[i][j] == ix) {
							// blSpan is true only on an odd row whose last cell is empty; reset
							// also gets half the level size, for example 8/2 = 4 or 1/2 = 0.
							blSpan = (i % 2 == 1) && grid[i][divw - 1] == 0;
							c.reset(j, i, blSpan, iLevel[iLevelIdx] / 2);
							i = divh;
							break;
						}
					}
				}
				++ix;
			}
		}
	}

	// Adds the first letter of a rotated set that is not already falling
	private void addResidue() {
		// A shift of 3 turns "aeioucrsnwhdpt" into "oucrsnwhdptaei", so o is tried first; if all
		// 14 letters are already on running tiles, nothing is added.
		int iFallIdx = (int) (Math.random() * (double) 14);
		String fig = "aeioucrsnwhdpt";
		String check_str = null;
		FallingLetter newChild = null;

		if (iFallIdx > 0 && iFallIdx < 14)
			fig = fig.substring(iFallIdx) + fig.substring(0, iFallIdx);

		try {
			for (int i = 0; i < fig.length(); i++) {
				boolean blAdd = true;
				check_str = fig;
				for (FallingLetter item : childs) {
					if (item.isRunning())
						if (item.getLetter() == check_str.charAt(i)) {
							blAdd = false;
							break;
						}
				}
				if (blAdd) {
					newChild = new FallingLetter(bgDiamond);
					newChild.setLetter(check_str.charAt(i));
					childs.add(
							(int) (Math.random() * (double) childs.size()),
							newChild);
					break;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * iLevelIdx is not reset, so chunk sizes carry on from the current level.
	 */
	public synchronized void setText(String strText) {
		strUnloaded = strText;
		loadNext();
	}

	/**
	 * With blChkSolution, the listener is also asked for a one-second delay.
	 */
	public synchronized void showHints(boolean blChkSolution) {
		for (FallingLetter item : childs) {
			if (item.isRunning())
				item.setPaused(true);
		}
		if (blChkSolution && mListener != null)
			mListener.onDelay(1000);
	}

	public interface GameListener {

		void onCharMatched(char letter);

		void onWrongTap(boolean[] hint_shown);

		void onDelay(int milliseconds);

		void onHintRequested();
	}

	/**
	 * clearSelections undoes the alt mode and the pause after the next correct tap.
	 */
	private void setHintChar(char charTarget) {

		for (FallingLetter item : childs) {
			if (item.isRunning()) {
				if (item.getLetter() == charTarget)
					item.setAltMode(true);
				item.setPaused(true);
			}
		}
	}

	/**
	 * Only ACTION_DOWN is handled, but true is always returned so that the view keeps receiving
	 * the gesture.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			int x = (int) event.getX();
			int y = (int) event.getY();

			int cmin = -1;
			int cmin2 = -1;
			FallingLetter sel = null;
			FallingLetter sel2 = null;

			for (FallingLetter item : childs) {
				if (item.isRunning()) {
					if (item.getLetter() == '=') {
						if (item.onTap(x, y) == true)
							if (mListener != null)
								mListener.onHintRequested();
						continue;
					}

					if (strHolding != null && strHolding.length() > 0) {
						// distanceTo gives -1 for a miss. Among the hits, the nearest tile with
						// the expected letter becomes sel and the nearest other tile becomes sel2,
						// so a match wins even when a wrong tile is closer.
						int comp = item.distanceTo(x, y);
						if (comp != -1) {
							if (strHolding.charAt(0) == item.getLetter()) {
								if (cmin == -1 || cmin > comp) {
									cmin = comp;
									sel = item;
								}
							} else if (cmin2 == -1 || cmin2 > comp) {
								cmin2 = comp;
								sel2 = item;
							}
						}
					}
				}
			}
			if (sel != null) {
				iNumOfWrong = 0;
				clearSelections();
				char now = sel.getLetter();
				sel.stop();
				if (mListener != null)
					mListener.onCharMatched(now);
				// The last letter of the chunk was tapped. The remaining tiles switch to the glass
				// bitmap, then either the next chunk loads or, with no text left, the listener
				// gets a one-second delay.
				if (strHolding.length() == 1) {
					strHolding = null;
					for (FallingLetter c : childs) {
						if (c.isRunning()) {
							c.setBitmap(bgGlassDiamond);
						}
					}
					if (strUnloaded != null)
						loadNext();
					else {
						if (mListener != null)
							mListener.onDelay(1000);
					}
				} else
					strHolding = strHolding.substring(1);
			} else if (sel2 != null) {
				// If the listener leaves hint_shown[0] false, the wrong tap is counted. The second
				// wrong tap since the last match highlights the expected letter, and later wrong
				// taps do not, because the count keeps rising.
				sel2.setHold(true);
				if (mListener != null) {
					boolean[] hint_shown = new boolean[1];
					hint_shown[0] = false;
					mListener.onWrongTap(hint_shown);
					if (!hint_shown[0]) {
						iNumOfWrong++;
						if (iNumOfWrong == 2)
							setHintChar(strHolding.charAt(0));
					}
				}
			}
		}

		return true;
	}

	@Override
	public void run() {
		Canvas canvas;

		while (bRun) {
			if (!holder.getSurface().isValid())
				continue;

			canvas = null;
			try {
				// drawSelf can report through hint_shown, and that report is counted like a wrong
				// tap. Exceptions, including a null canvas when locking fails, are printed and the
				// loop goes on.
				Thread.sleep(125);

				canvas = holder.lockCanvas();

				// Draw background bitmap at origin (0, 0)
				canvas.drawBitmap(backgroundBitmap, 0, 0, null);

				for (FallingLetter c : childs) {
					if (c.isRunning()) {
						boolean[] hint_shown = new boolean[1];
						hint_shown[0] = false;
						c.drawSelf(canvas, bgBomb, bgRedDiamond, hint_shown);
						if (hint_shown[0] && mListener != null) {
							boolean[] overhint_shown = new boolean[1];
							overhint_shown[0] = false;
							mListener.onWrongTap(overhint_shown);
							if (!overhint_shown[0]) {
								iNumOfWrong++;
								if (iNumOfWrong == 2)
									setHintChar(strHolding.charAt(0));
							}
						}
					}
				}

				synchronized (this) {
					Iterator<FallingLetter> it = childs.iterator();
					while (it.hasNext()) {
						if (!it.next().isRunning()) {
							it.remove();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Each use of the listener checks it for null, so passing null turns off every callback.
	 */
	public void setBroadcaseListener(GameListener listener) {
		mListener = listener;
	}
}
