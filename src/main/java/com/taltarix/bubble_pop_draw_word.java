/*
 * Runs a letter-bubble word board on a SurfaceView. A render thread, started in surfaceCreated,
 * repaints about every 50 ms while the UI thread changes the bubbles and placedBubbles lists
 * through touch handling and the public methods. Methods that change those lists raise lockCount
 * around their work so the render loop skips frames meanwhile. Letters come from the study pool
 * and then from random dictionary entries through loadWords, which feeds fillFromWords and ends in
 * layoutBoard to stack bubbles in columns from the bottom. The tray row is laid out by
 * layoutPlaced, which also reports to the listener whether three or more letters are placed. Sizes
 * exist only once surfaceChanged has recorded the screen size; until then setColumns and loadWords
 * skip sizing and layout.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrivel.AppUtils;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.DictionaryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *  Bubble Pop (Drawn Word): 拼字游戏。
 *  上方是一个泡泡托盘（bubble tray），下方是一堆字母泡泡（word bubble）。
 *  玩家可以将字母泡泡拖放或点击移入托盘，组成一个词作为答案提交。
 *  玩家也可以将托盘中的泡泡拖回或点击移回泡泡堆。
 */
public class bubble_pop_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable
{	
	/**
	 * Callbacks to the host: onSelectionChanged tells whether the tray holds three or more
	 * letters, and onBoardFull fires when some pile column reaches rows - 1 bubbles after a moving
	 * layout.
	 */
	public interface BroadcastListener {
		public void onSelectionChanged(boolean canSubmit);  
		public void onBoardFull();
	}

	/**
	 * Read by the render loop and written from the UI thread, hence volatile; clearing it ends
	 * run() after the current frame.
	 */
	private volatile boolean running = true;
	private Thread renderThread = null;
	private SurfaceHolder holder = null;
	
	/**
	 * Static, so every instance shares the last surface size seen; zero until surfaceChanged runs,
	 * and layout is skipped while screenWidth is zero.
	 */
	static int screenWidth, screenHeight;
	static Bitmap swatchBitmap = null;

	/**
	 * Side of one grid cell in pixels, set in updateSize; a 600 px wide screen with 6 columns
	 * gives 90.
	 */
	private int tileSize;
	
	/**
	 * The whole pile; bubbles moved into the tray stay in this list too, so hit tests,
	 * countMatches and layoutBoard still see them.
	 */
	private ArrayList<BubbleSprite> bubbles = null;
	private ArrayList<FloatingText> effects = null;
	/**
	 * Tray bounds, set in updateSize; for a 600x1000 screen with 6 columns it spans (15,15) to
	 * (585,120).
	 */
	private RectF boardRect = null;
	private Paint borderPaint = null;
	private Paint pathPaint = null;
	/**
	 * Tray letters in reading order; getText joins them in this order and layoutPlaced assigns x
	 * positions by index.
	 */
	private ArrayList<BubbleSprite> placedBubbles = null;
	private Bitmap backgroundBitmap = null;
	private Typeface typeface = null;
	
	/**
	 * Number of pile columns; refill takes a modulus by columns - 2, so it must stay above 2.
	 */
	private int columns = 6;
	private Path boardPath = null;
	private boolean alphabetOnly = true;

	/**
	 * Positive while a UI-thread method reshapes the lists; run() skips drawing until it is back
	 * to zero.
	 */
	private int lockCount = 0;
	private boolean inputDisabled = false;
	private BroadcastListener listener = null;

	/**
	 * Bubble under the finger from ACTION_DOWN to ACTION_UP; dragging stays true only when a
	 * bubble was hit.
	 */
	private BubbleSprite selectedBubble = null;
	private boolean dragging = false;
	private long touchDownTime;
	private int touchDownX, touchDownY;

	public bubble_pop_draw_word(Context context) {
		super(context);
		init(context);
		return;
	}
	public bubble_pop_draw_word(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
		init(context);
		return;
	}
	public bubble_pop_draw_word(Context context, AttributeSet attributeSet, int defaultStyle) {
		super(context, attributeSet, defaultStyle);
		init(context);
		return;	
	}
	
	// Lays out the placed bubbles in the tray; returns the insert position for a new sprite at newSpriteX.
	private int layoutPlaced(int newSpriteX, BubbleSprite oldSprite) {
		// Counts tray bubbles without oldSprite, the one being dragged out of the tray; a slot is
		// reserved for an incoming bubble unless newSpriteX is -1.
		int bubbleCount = placedBubbles.size() - (oldSprite == null ? 0 : 1);
		if (listener != null) {
			// Submission needs at least three letters, counted without the dragged bubble.
			listener.onSelectionChanged(bubbleCount > 2);
		}
		// With no other bubble in the tray nothing is laid out; the caller inserts at 0 and a
		// later layoutPlaced(-1, null) positions it.
		if (bubbleCount <= 0) {
			return 0; // last position
		}
		int slotCount = placedBubbles.size() 
				+ (newSpriteX ==-1 ? 0 : 1) - (oldSprite == null ? 0 : 1);
		// Cells share the tray width but never grow past a tile: a 570 px tray with 4 slots and 90
		// px tiles gives 570 / 4 = 142, capped to 90.
		int cellSize = (int) (boardRect.width() / slotCount);
		if (cellSize > tileSize) {
			cellSize = tileSize;
		}
		
		int totalWidth = slotCount * cellSize;
		// x of the first slot, with the row of cells centred in the tray and shifted half a cell:
		// left 15, width 570, four cells of 90 give 15 + (570 - 360 + 90) / 2 = 165, then 255,
		// 345, 435.
		int boardFreeWidth = (int) (boardRect.left + (boardRect.width() - totalWidth + cellSize) /2);
		int y = (int) (boardRect.top + boardRect.height()/2);
		int i = 0;
		for (Iterator<BubbleSprite> it = placedBubbles.iterator(); it.hasNext();) {
			BubbleSprite sprite = it.next();
			if (oldSprite != null && oldSprite.equals(sprite)) {
				continue;
			}
			int oldX = boardFreeWidth + i * cellSize;
			// The first bubble whose slot lies right of newSpriteX gives up its slot: it moves one
			// slot right, its index becomes the insertion point and i skips the gap. With A, B, C
			// at 165, 255, 345 and newSpriteX 300, C moves to 435 and 2 is returned.
			if (newSpriteX != -1 && newSpriteX < oldX) {
				// insert new sprite
				int newX = boardFreeWidth + (i+1) * cellSize;
				newSpriteX = -1;
				sprite.setSize(cellSize, tileSize);
				sprite.moveTo(newX, y, true);
				bubbleCount = i;
				i += 2; // skip new sprite
				continue;
			}
			sprite.setSize(cellSize, tileSize);
			sprite.moveTo(oldX, y, true);
			
			i++;
		}
		// Without an insertion this is the count of remaining bubbles, so the new bubble is
		// appended.
		return bubbleCount;
	}
	/**
	 * Floating number shown at (startX, startY) that rises translationY pixels; run() drops it
	 * once it stops running.
	 */
	private void addEffect(int value, int startX, int startY, int translationY) {
		ArrayList<FloatingText> al = effects;
		FloatingText sprite = new FloatingText();
		sprite.setup(value, tileSize);
		sprite.setTarget(startX, startY - translationY);
		sprite.moveTo(startX, startY);
		sprite.start2(); // start moving
		al.add(sprite);;
		
	}	
	private void init(Context context) {
		bubbles = new ArrayList<BubbleSprite>();
		bubbles.clear();
		placedBubbles = new ArrayList<BubbleSprite>();
		placedBubbles.clear();
		effects = new ArrayList<FloatingText>();
		boardRect = new RectF();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		boardPath = new Path();
		pathPaint = new Paint();
		pathPaint.setStrokeWidth(5);
		pathPaint.setColor(Color.RED);
		pathPaint.setAntiAlias(true);
		pathPaint.setDither(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeWidth(8);
		Path circle = new Path();
		circle.addCircle(4, 4, 4, Path.Direction.CCW);
		// Stamps a 4 px-radius dot every 16 px along the path, giving the dotted line run() draws.
		PathDashPathEffect pathEffect = new PathDashPathEffect(circle, 16, 8, PathDashPathEffect.Style.ROTATE);
		pathPaint.setPathEffect(pathEffect);

		holder = getHolder();
		try {
			holder.addCallback(this);
			// Prefers the app typeface, then a bundled Courier asset; any failure is swallowed, so
			// typeface may stay null and is handed to new bubbles as is.
			this.typeface = AppUtils.getAppTypeface(context);
			if (this.typeface == null) {
				this.typeface = Typeface.createFromAsset(context.getAssets(),"phonetic/courier.ttf");
			}
		}
		catch(Exception ex)
		{
			// do nothing;
		}
	}

	/**
	 * Lets the pile spell wordToAnswer: each letter first claims an unclaimed bubble of that
	 * letter, highlighting it, and gets a new bubble only when none is left, so "tee" over a pile
	 * with one 'e' adds one 'e' and one 't'.
	 */
	private void fillFromWords(String wordToAnswer, int maxBubbles) {
		// mark used bubbles
		for (Iterator<BubbleSprite> it = bubbles.iterator(); it.hasNext();) {
			BubbleSprite bubble = it.next();
			bubble.setHighlighted(false);
		}
		for (int i = 0; i < wordToAnswer.length(); i++) {
			char letter = wordToAnswer.charAt(i);
			boolean add = true;
			for (BubbleSprite bubble : bubbles) {
				if (!bubble.isHighlighted() && bubble.getLetter() == letter) {
					add = false;
					bubble.setHighlighted(true);
					break;
				}
			}
			// Once the pile holds 49 or more bubbles a letter may get a fresh bubble even after a
			// reuse: (int)(random * 5) is 0 to 4 and the even values 0, 2, 4 give a 3 in 5 chance.
			if (add || (49 <= bubbles.size() && ((int) (Math.random() * 5)) % 2 == 0)) {
				BubbleSprite bubble = new BubbleSprite();
				bubble.setup(letter, this.typeface);
				bubble.setHighlighted(true);
				// Random insert index from 0 to size, so new letters are scattered through the
				// list and thus through the grid order.
				int n = (int) (Math.random() * 30000) % (bubbles.size()+1);
				bubbles.add(n, bubble);
				// Stops mid-word once the target count is reached, so a word can be only partly
				// added.
				if (bubbles.size() >= maxBubbles) {
					return;
				}
			}
		}
	}

	/**
	 * A tap lasts under 200 ms and moves at most 25 px on each axis, timed from touchDownTime set
	 * on ACTION_DOWN.
	 */
	private boolean isTapGesture(float downX, float upX, float downY, float upY) {
		final int tapTimeThreshold = 200; // Threshold for tap duration in milliseconds
		final int dismissRadiusThreshold = 25; // Threshold for tap radius

		long touchUpTime = System.currentTimeMillis();
		if (touchUpTime - this.touchDownTime < tapTimeThreshold) {
			float xDiff = Math.abs(downX - upX);
			float yDiff = Math.abs(downY - upY);
			if (xDiff > dismissRadiusThreshold || yDiff > dismissRadiusThreshold) {
				return false;
			}
			return true; // It's a tap
		}
		return false; // It's not a tap 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (inputDisabled) {
			return true;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A DOWN with no drag active picks the bubble with the smallest hitDistance; -1
				// means the point misses that bubble, and tray bubbles can be picked too.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !dragging) {
					this.dragging = true;
					// touch down on a bubble
					touchDownTime = System.currentTimeMillis();
					touchDownX = x;
					touchDownY = y;

					int shortest = -1;
					selectedBubble = null;
					for (Iterator<BubbleSprite> it = bubbles.iterator(); it.hasNext();) {
						BubbleSprite sprite = it.next();
						int result = sprite.hitDistance(x, y);
						if (result != -1 && (shortest == -1 || shortest > result)) {
							selectedBubble = sprite;
							shortest = result;
						}
					}
					if (selectedBubble != null) {
						selectedBubble.setMarked(true);
					}
					else {
						this.dragging = false;
					}
					// Returning false when nothing was hit tells Android not to send the rest of
					// this gesture.
					return (selectedBubble != null);
				}
				else {
					// drag a bubble
					if (selectedBubble != null) {
						// The bubble follows the finger; while it is off the tray x becomes -1 so
						// the tray closes its gap, and a bubble dragged out of the tray is left
						// out of the layout.
						selectedBubble.moveTo(x, y, false);
						if (!this.selectedBubble.intersects(boardRect)) {
							x = -1;
						}
						layoutPlaced(x, placedBubbles.contains(selectedBubble) ? selectedBubble : null);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				// Tap: a pile bubble goes to the end of the tray, a tray bubble leaves it and
				// falls through to be sent back; a bubble still moving is ignored.
				if (dragging && isTapGesture((float) touchDownX, (float) x, (float) touchDownY, (float) y)) {
					if (selectedBubble == null || selectedBubble.isMoving()) {
						dragging = false;
						return true;
					}
					// a tap gesture is detected
					if (!this.placedBubbles.contains(selectedBubble)) {
						this.placedBubbles.add(this.placedBubbles.size(), this.selectedBubble);
						layoutPlaced(-1, null);
						dragging = false;
						return true;
					}
					this.placedBubbles.remove(selectedBubble);
					layoutPlaced(-1, null);
				}
				else {
					if (selectedBubble == null) {
						dragging = false;
						return true;

					}
					// Drop on the tray: the slot under x becomes the insert index; a tray bubble
					// is removed only after the index is computed, which matches because
					// layoutPlaced counted without it.
					if (selectedBubble.intersects(boardRect)) {
						int pos = -1;
						if (placedBubbles.contains(selectedBubble)) {
							//replace
							pos = layoutPlaced(x, selectedBubble) ;
							placedBubbles.remove(selectedBubble);

						}
						else {
							pos = layoutPlaced(x, null) ;
						}
						placedBubbles.add(pos, selectedBubble);
						selectedBubble.setMarked(false);
						layoutPlaced(-1, null) ;
						dragging = false;
						return true;// no animation is needed
					}
					// Dropped outside the tray, a tray bubble leaves it; every case reaching the
					// end gets startMoving(true) and a full tile size, the same calls returnPlaced
					// makes.
					if (placedBubbles.contains(selectedBubble)) {
						placedBubbles.remove(selectedBubble);
						layoutPlaced(-1, null) ;
					}
				}
				// remove marker
				selectedBubble.startMoving(true);
				selectedBubble.setSize(tileSize,  tileSize);
				dragging = false;
		}
		return true;
	}

	/**
	 * Adds words until the pile holds maxBubbles bubbles, first from StudySession's pool and then
	 * from random dictionary entries; accepted words have 3 to maxBubbles - 1 letters and, with
	 * alphabetOnly set, only ASCII letters.
	 */
	private void loadWords(int maxBubbles, boolean animate) {
		Map entry = null;
		String letters = null;
		Pattern alpha = Pattern.compile("^[a-zA-Z]*$");
		do {
			entry = StudySession.getInstance().nextPoolEntry();
			if (entry == null) break;
			letters = AppUtils.stripHtmlTags((String) entry.get("ItemName"));
			// A target under 10 grows to a longer word's length: with 8 and a 9-letter word it
			// becomes 9, though that word still fails the length check below.
			if (maxBubbles < 10 && letters.length() > maxBubbles) {
				maxBubbles = letters.length();
			}
			if (letters.length() > 2 && letters.length() < maxBubbles) {
				letters = letters.toLowerCase(Locale.US);
				if (this.alphabetOnly == false || alpha.matcher(letters).matches()) {
					if (letters.length() <= maxBubbles) {
						this.fillFromWords(letters, maxBubbles);
					}
				}
			}
		} while (bubbles.size() < maxBubbles && entry != null);

		// Each dictionary word used is also added to the study pool.
		if (bubbles.size() < maxBubbles) {
			List<Map.Entry<String, Map<String, String>>> history = DictionaryManager.getInstance().getEntryList();
			if (history != null && history.size() > 0) {
				int misses = 0;
				do {
					int sizeBefore = bubbles.size();
					int index = (int) (Math.random() * 500000) % history.size();
					letters = history.get(index).getKey();
					entry = history.get(index).getValue();
					if (letters.length() > 2 && letters.length() < maxBubbles && entry != null) {
						letters = letters.toLowerCase(Locale.US);
						if (this.alphabetOnly == false || alpha.matcher(letters).matches()) {
							if (letters.length() <= maxBubbles) {
								this.fillFromWords(letters, maxBubbles);
								StudySession.getInstance().addToPool(history.get(index).getKey());
							}
						}
					}
					// misses counts consecutive picks that added nothing; the loop gives up after
					// as many misses as there are dictionary entries.
					misses = (bubbles.size() > sizeBefore) ? 0 : misses + 1;
				} while (bubbles.size() < maxBubbles && entry != null && misses < history.size());
			}
		}
		// Before the first surfaceChanged there is no size, so layout waits for it.
		if (bubble_pop_draw_word.screenWidth > 0) {
			this.layoutBoard(animate);
		}
	}

	private void layoutBoard(boolean changeLocation) {
		// freeWidth is the side margin, boardRectHeight the home y of the bottom row; 600x1000
		// with 6 columns gives tile 90, margin 30, bottom y 880 and rows (880 - 60 - 90) / 90 + 3
		// = 11.
		int freeWidth = (screenWidth - this.tileSize * columns) / 2;
		int boardRectHeight = screenHeight - freeWidth - tileSize;
		int rows =  ((boardRectHeight - freeWidth  - freeWidth - tileSize) / tileSize) + 3;
		// Grid cells hold bubble indexes, -1 for empty, with row 0 at the bottom; only bubbles
		// still alive are placed.
		if (changeLocation) {
			int[][] locations = new int[columns][rows];
			for (int c = 0; c < columns; c++) {
				Arrays.fill(locations[c], -1);
			}
			int i = 0;
			// New bubbles are dealt from a random column along the top row, wrapping across
			// columns and dropping a row each time the start column comes round again.
			int startColumn = (int)(Math.random() * 100) % columns;
			int c = startColumn;
			int r =  rows - 1;
			boolean someRowAreFull = false;
			for (i = 0; i < bubbles.size(); i++) {
				BubbleSprite bubble = bubbles.get(i);
				if (bubble.isAlive()) {
					// A home coordinate of 0 marks a bubble without a grid place; it starts at the
					// top centre without animation and takes the next dealt cell.
					if (bubble.getHomeX() == 0 || bubble.getHomeY() == 0) {
							bubble.setSize(tileSize, tileSize);
						bubble.setHome((screenWidth - tileSize) /2, 0, false);
						locations[c][r] = i;
						c++;
						if (c >= columns) {
							c = 0;
						}
						if (c == startColumn) {
							r--;
						}
					}
					else {
						// Placed bubbles map back from home to cell: home (210, 610) gives column
						// (210 - 30) / 90 = 2 and row (880 - 610) / 90 = 3.
						int tx = (bubble.getHomeX() - freeWidth) / tileSize;
						int ty = (boardRectHeight - bubble.getHomeY()) / tileSize;
						locations[tx][ty] = i;
					}
				}
			}
			// repair
			for (c = 0; c < columns; c++) {
				// r1 is the next free row from the bottom; each bubble found moves down to it, so
				// columns close gaps and new bubbles fall onto their column's stack.
				int r1 = 0;
				for (r = 0; r < rows; r++) {
					if (locations[c][r] != -1) {
						// find a bubble; a new one (home y 0) is placed even when it lands in its own slot
						if (r != r1 || bubbles.get(locations[c][r]).getHomeY() == 0) {
							// re-locate
							BubbleSprite bubble = bubbles.get(locations[c][r]);
							int x = freeWidth + c*tileSize;
							int y = boardRectHeight - r1 * tileSize;
							// Only a bubble whose home really changes is animated, with
							// startMoving(false).
							if (x != bubble.getHomeX() || y != bubble.getHomeY()) {
								bubble.setHome(x, y, true);
								bubble.startMoving(false);
							}
						}
						r1++;
					}
				}
				// The board counts as full when some column holds rows - 1 bubbles or more (10 in
				// the worked example); one refill can add two bubbles to a column.
				if (r1 >= rows - 1) {
					someRowAreFull = true;
				}
			}
			if (someRowAreFull && listener != null) {
				listener.onBoardFull();
			}
		} else {
			// Static layout: every bubble, alive or not, fills rows left to right from the bottom
			// without animation, and highlights are cleared.
			int c = 0, r = 0;
			for (BubbleSprite bubble : bubbles) {
				bubble.setHighlighted(false);
				bubble.setSize(tileSize, tileSize);
				bubble.setHome(freeWidth + c*tileSize, boardRectHeight - r*tileSize, false);
				c++;
				if (c >= columns) {
					r++;
					c = 0;
				}
			}
		}
	}
	
	/**
	 * The '=' bubble joins the pile at a random index and counts toward the pile size loadWords
	 * aims for.
	 */
	private void addEqualsBubble() {
		BubbleSprite equalsBubble = new BubbleSprite();
		equalsBubble.setup('=', this.typeface);
		int n = (int) (Math.random() * 30000) % (bubbles.size()+1);
		bubbles.add(n, equalsBubble);
	}
	/**
	 * tileSize is 90% of screenWidth / columns, with the integer division first: 600 / 6 = 100,
	 * then 90.
	 */
	private void updateSize() {
		//Calculate size of sprite based on screen size & width
		tileSize = (int)((bubble_pop_draw_word.screenWidth/ columns) * 0.9f);

		// The side margin beside the columns, 30 in the example; the tray is inset by half of it
		// and is one tile plus one margin tall.
		int boardRectWidth = (screenWidth - tileSize * columns) / 2;
		int boardRectHeight = (screenHeight - boardRectWidth - tileSize);
		boardRect.set(boardRectWidth/2,  boardRectWidth/2, screenWidth - boardRectWidth/2, boardRectWidth + tileSize);

		int rows =  ((boardRectHeight - boardRectWidth  - boardRectWidth - tileSize) / tileSize) + 3;
		// The dotted line sits 8 px above the home y of row rows - 3: 1000 - 30 - 90 - 8 * 90 =
		// 160, so y 152.
		int horizontalLineHeight = screenHeight - boardRectWidth - tileSize - (rows - 3) * tileSize;
		horizontalLineHeight -= 8;
		boardPath.reset(); // 清除所有的点
		boardPath.moveTo(0, horizontalLineHeight); // 设置开启点
		boardPath.lineTo(screenWidth, horizontalLineHeight); // 绘制水平线
		boardPath.close();

		try {
			// The shared static bitmap is recycled and rebuilt at two thirds of a tile on every
			// resize.
			if (swatchBitmap != null) {
				swatchBitmap.recycle();
			}
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.star_check_swatch);
			swatchBitmap = Bitmap.createScaledBitmap(bitmap, this.tileSize * 2 / 3, this.tileSize * 2 / 3, false);
		}
		catch (Exception ex) {

		}
	}
	// ---------------------------------------------------
	public int countMatches(String wordToAnswer) {
		// Returns the word length when each letter can claim its own pile bubble, else -1, also
		// for words of two letters or fewer; claimed bubbles stay highlighted, so a failed word
		// leaves a partial highlight.
		if (wordToAnswer.length() <= 2) {
			return -1;
		}
		// mark used bubbles
		for (Iterator<BubbleSprite> it = bubbles.iterator(); it.hasNext();) {
			BubbleSprite bubble = it.next();
			bubble.setHighlighted(false);
		}
		int matches = 0;
		for (int i = 0; i < wordToAnswer.length(); i++) {
			char letter = wordToAnswer.charAt(i);
			boolean found = false;
			for (BubbleSprite bubble : bubbles) {
				if (!bubble.isHighlighted() && bubble.getLetter() == letter) {
					found = true;
					bubble.setHighlighted(true);
					matches++;
					break;
				}
			}
			if (!found) {
				return -1;
			}

		}
		return matches;
	}
	///----------------------------------------
	public void returnPlaced() {
		// lockCount brackets the change so frames are skipped; each tray bubble gets a full tile
		// and startMoving(true) before the tray is emptied.
		lockCount++;
		for (Iterator<BubbleSprite> it = placedBubbles.iterator(); it.hasNext();) {
			BubbleSprite sprite = it.next();
			sprite.setSize(tileSize, tileSize);
			sprite.startMoving(true);
		}
		placedBubbles.clear();
		lockCount--;
	}
	public void showEffectAtCenter(int value) {
		// The effect starts at the tray's bottom centre and rises by the tray height to its top.
		addEffect(value,  (int) boardRect.centerX(), (int) boardRect.bottom, (int) boardRect.height());
	}
	public void refill(int minusCount, boolean addEqualBubble) { // fill to max
		lockCount++;
		// Bubbles no longer alive are stopped and dropped before new letters are loaded.
		for (Iterator<BubbleSprite> it = bubbles.iterator(); it.hasNext();) {
			BubbleSprite sprite = it.next();
			if (sprite.isAlive() == false) {
				sprite.stop();
				it.remove();
			}
		}
		// 3 plus 0 to columns - 3 plus minusCount, capped at two rows; 6 columns with minusCount 2
		// give 5 to 8.
		int fillCount = 3 + (int)(Math.random() * 100) % (columns-2) + minusCount;
		if (fillCount > columns + columns) {
			fillCount = columns + columns;
		}
		if (addEqualBubble) {
			// The '=' bubble takes one of the fill slots.
			fillCount--;
			addEqualsBubble();
		}
		loadWords(bubbles.size() + fillCount, true);
		lockCount--;
	}
	void setDragLocked(boolean locked) {
		// While locked, onTouchEvent swallows every event.
		this.inputDisabled = locked;
	}
	// ---------------------------------------------------
	public void popPlaced() {
		lockCount++;
		for (Iterator<BubbleSprite> it = placedBubbles.iterator(); it.hasNext();) {
			BubbleSprite sprite = it.next();
			// Each tray bubble heads to the right edge at its height and is deactivated;
			// layoutBoard then lets the rest of the pile settle before the tray list is cleared.
			sprite.setHome(screenWidth,sprite.getY(), true);
			sprite.startMoving(true);
			sprite.deactivate();
		}
		layoutBoard(true); // move remaining bubble to bottom
		placedBubbles.clear();
		lockCount--;
	}
	// ---------------------------------------------
	public void setColumns(int columns) {
		lockCount++;

		this.columns = columns;
		// Target pile size is columns times ceil(0.4 * columns) rows, e.g. 6 * 3 = 18.
		int tryToWordSize = columns * (int)Math.ceil((0.4f * columns));
		
		if (screenWidth > 0){
			updateSize();
		}
		addEqualsBubble();
		// false lays bubbles out in plain grid order without animation, once the screen size is
		// known.
		loadWords(tryToWordSize, false);
		lockCount--;
	}

	public void release() {
		// Stops the render loop and frees the background; unlike surfaceDestroyed, the thread is
		// not joined here.
		running = false;
		if (holder != null) {
			holder.removeCallback(this);
		}
		this.clearBubbles();
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		}
		this.backgroundBitmap = null;

	}

	/**
	 * Stops live bubbles, then empties the pile, tray and effects lists.
	 */
	protected void clearBubbles() {
		if (bubbles != null) {
			for (BubbleSprite bubble : bubbles) {
				if (bubble != null && bubble.isAlive()) {
					bubble.stop();
				}
			}
			bubbles.clear();
		}
		if (placedBubbles != null) {
			placedBubbles.clear();
		}
		if (effects != null) {
			effects.clear();
		}
	}
	// -----------------------------------------------------------
    public void spreadPlaced() {
        // Shifts each tray bubble's target by a fifth of its width per index from mid, towards the
        // middle; five bubbles of width 50 get +20, +10, 0, -10, -20.
        int mid = this.placedBubbles.size()/2;
        for (int i = 0; i < placedBubbles.size(); i++) {
            BubbleSprite bubble = placedBubbles.get(i);
			bubble.setTarget(bubble.getX() + (((mid - i) * bubble.getWidth()) / 5), bubble.getY(), true);
		}
    }
    
    public String getText() {
    	if (placedBubbles.size() == 0) {
    		return "";
    	}
    	StringBuilder sb = new StringBuilder();
    	for (BubbleSprite bubble : placedBubbles) {
    		sb.append(bubble.getLetter());
    	}
    	return sb.toString();
    }
	// -----------------------------------------------------------

	public void setAlphabetOnly(boolean alphabetOnly) {
		this.alphabetOnly = alphabetOnly;
	}
	public void setBroadcaseListener(BroadcastListener l) {
		this.listener = l;
	}
	// ------------------------------------------
	@Override
	public void run() {
		// Frames are skipped while lockCount is positive; exceptions in a frame are swallowed, and
		// a locked canvas is still posted in finally.
		while (this.running) {
			Canvas canvas = null;
			try {
				// skip the frame while the surface is not ready
				if (holder == null || holder.getSurface().isValid() == false) {
					continue;
				}

				Thread.sleep(50);

				if (lockCount > 0) {
					continue;
				}


				canvas = holder.lockCanvas();
				
				canvas.drawBitmap(backgroundBitmap, 0, 0, null);
				if (boardRect != null) {
					canvas.drawRect(boardRect, borderPaint);
					canvas.drawPath(boardPath, pathPaint);

				}
				if (bubbles != null && bubbles.isEmpty() == false) {
					for (Iterator<BubbleSprite> it = bubbles.iterator(); it.hasNext(); ) {
						BubbleSprite sprite = it.next();
						if (sprite.isBusy()) {
							continue;
						}
						sprite.draw(canvas);
					}
					//draw busy bubbles on top of others.
					for (Iterator<BubbleSprite> it = bubbles.iterator(); it.hasNext(); ) {
						BubbleSprite sprite = it.next();
						if (sprite.isBusy() == false) {
							continue;
						}
						sprite.draw(canvas);
					}
				}
				// Tray bubbles, also members of bubbles, are drawn again here last so they sit
				// over the pile.
				if (placedBubbles != null && placedBubbles.isEmpty() == false) {
					for (Iterator<BubbleSprite> it = placedBubbles.iterator(); it.hasNext(); ) {
						BubbleSprite sprite = it.next();
						sprite.draw(canvas);
					}
				}
				if (effects != null && effects.isEmpty() == false) {
					// Finished effects are removed through the iterator while drawing the rest.
					for(ListIterator<FloatingText> lit = effects.listIterator(); lit.hasNext();) {
						FloatingText sprite = lit.next();
						if (sprite.isRunning()) {
							sprite.draw(canvas);
						}
						else {
							lit.remove();
						}
					}
				}				
			}
			catch (Exception ex) {
			}
			finally {
				if (canvas != null && holder != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	// ------------------------------------------------
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only a real size change resizes and re-lays the grid without animation; the background
		// is rebuilt on every call, and the source is recycled when scaling made a copy.
		if (bubble_pop_draw_word.screenWidth != width || bubble_pop_draw_word.screenHeight != height) {
			lockCount++;
			bubble_pop_draw_word.screenWidth = width;
			bubble_pop_draw_word.screenHeight = height;

			updateSize();
			layoutBoard(false);
			lockCount--;
		}
		try {
			if (backgroundBitmap != null && backgroundBitmap.isRecycled() == false) {
				backgroundBitmap.recycle();
			}
			Bitmap textureBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.plain_sky_cloudy_bg);
			if (textureBmp != null) {
				backgroundBitmap = Bitmap.createScaledBitmap(textureBmp, screenWidth, screenHeight, false);
				if (backgroundBitmap != textureBmp && textureBmp.isRecycled() == false) {
					textureBmp.recycle();
				}
			}

		}
		catch (Exception ex) {
			// do nothing
		}
	}
	/**
	 * A new render thread per surface; surfaceDestroyed joins it, so the loop has ended before the
	 * surface goes away.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//Create and start gameloop thread
		Thread thread = new Thread(this);
		running = true;
		renderThread = thread;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Waits for run() to finish its frame so no canvas is locked on a destroyed surface; an
		// interrupt ends the wait early.
		running = false;
		if (renderThread != null) {
			try {
				renderThread.join();
			}
			catch (InterruptedException ex) {
				// do nothing
			}
			renderThread = null;
		}
	}
}
