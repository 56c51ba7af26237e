package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrivel.AppUtils;
import com.dorratia.DictionaryManager;
import com.dorratia.StudySession;
import com.dorratia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class spell_seven_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private volatile boolean running = true;
	private volatile Thread drawThread = null;
	private SurfaceHolder holder = null;
	private long touchDownTime;
	private int touchDownX, touchDownY;

	private int tileSize;							// The size of the letter tiles.

	private ArrayList<Map<String,String>> wordList = null;	// The words we need to guess.
	private ArrayList<ArrayList<CompeteCell>> spellRows = null;	// One row of letters per word.
	private int currentRow = 0;
	private ArrayList<FloatingText> particles = null;
	private Rect boardRect = null;
	private Paint borderPaint = null;
	private Paint pathPaint = null;
	private CompeteCell draggedTile = null;			// The tile currently being dragged, if any.
	private ArrayList<CompeteCell> answerTiles = null;	// The dragged tiles for next guess.
	private ArrayList<CompeteCell> poolTiles = null;	// The tiles not yet used on the current guess.
	private Bitmap background = null;
	private Typeface font = null;
	private Path guidePath = null;
	private boolean alphabetOnly = true;			// Only alphabets?

	private int suspendCount = 0;					// Set to non-0 to temporarily suspend drawing.
    private boolean inputLocked = false;            // Block all incoming events

	static int screenWidth;
	static int screenHeight;

	// Notified whether more than two tiles are in the answer.
	public interface SpellStateListener{
		void onStateChanged(boolean state);
	}
	private SpellStateListener listener = null;
	private boolean dragging = false;

	public spell_seven_draw_word(Context context) {
		super(context);
		init(context);
	}

	public spell_seven_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public spell_seven_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void loadWords(){
		wordList = new ArrayList<Map<String,String>>(7);
		ArrayList<String> wrds = new ArrayList<String>(7);

		Pattern ptrn = Pattern.compile("^[a-zA-Z]*$");	// Test for letters only.
		int spellLen = 0;								// So we can shorten the pool to match.
		Map<String, String> anagramData;
		while(true){
			anagramData = StudySession.getInstance().nextPoolEntry();
			if(null == anagramData){
				break;				// We ran out of our words.
			}else{
				String wd = anagramData.get("ItemName");
				wd = AppUtils.stripHtmlTags(wd);
				// Pool words must have 3 to 15 letters, and others are skipped without being
				// counted.
				if(wd.length() > 2 && wd.length() < 16){
					wd = wd.toLowerCase(Locale.US);
					if(!alphabetOnly || ptrn.matcher(wd).matches()){
						wrds.add(wd);
						wordList.add(anagramData);
						spellLen += wd.length();
					}
				}
			}

			if(wrds.size() >= 7)
				break;						// All we need.
		}

		// If we couldn't find enough, just go for the dictionary.
		if(wrds.size() < 7){
			List<Map.Entry<String,Map<String,String>>> entries = DictionaryManager.getInstance().getEntryList();
            while(true){
                if(null == entries || entries.size() <= 0)
                    break;    // Nothing in the dictionary.

                int ndx = (int)(Math.random() * 500000) % entries.size();
                String wd = entries.get(ndx).getKey();
                anagramData = entries.get(ndx).getValue();
                // Dictionary words are held to 3 to 9 letters.
                if(wd.length() > 2 && wd.length() < 10){
                    if(null != anagramData){
                        wd = wd.toLowerCase(Locale.US);
                        if(!alphabetOnly || ptrn.matcher(wd).matches()){
                            wrds.add(wd);
                            wordList.add(anagramData);
                            spellLen += wd.length();
                            StudySession.getInstance().addToPool(entries.get(ndx).getKey());	// Save it for later.
                        }
                    }
                }
                // A key without data ends the search even when fewer than seven words were found.
                if(wrds.size() >= 7 || null == anagramData)
                    break;						// we have enough, or an entry has no data.
            }
		}

		// Sort the words by length, shortest first.
        Collections.sort(wrds, (o1, o2) -> o1.length() - o2.length());

		// Find the smallest usable row length.
		int spellRowLen = 1;
		// spellPoolLimit steps through 35, 42, 49 and so on (28 + 7 * rowLen) until it covers all
		// word letters. The rows then hold rowLen up to rowLen + 6 letters, 7 * rowLen + 21 in
		// total, which is spellPoolLimit - 7.
		int spellPoolLimit = 35;
        while(spellPoolLimit < spellLen){
			spellRowLen++;
			spellPoolLimit = 28 + (7 * spellRowLen);
		}
		String spellPool = "";
		// Random letters are added only until words plus pool reach spellPoolLimit - 7, the
		// letters all seven rows need. With 20 word letters, rowLen stays 1 and 8 letters are
		// added to reach 28. With 30, none are added and 2 stay in the pool once the rows are
		// filled.
		while((spellPoolLimit - 7) > (spellLen + spellPool.length())){
			// 97 is 'a', so the pad letters are lowercase a to z.
			char ch = (char)(97 + (int)(Math.random() * 26));
			spellPool = spellPool + String.valueOf(ch);
		}
		// Pad or cut each word to its row length, trading letters with the pool.
		for(int ndx = wrds.size() - 1; ndx >= 0; ndx--){
			String mod = wrds.get(ndx);
			int sl = spellRowLen - mod.length();
			if(sl > 0){
                int newLen = spellPool.length() - sl;
				// Pad letters come off the end of the pool.
				mod = mod + spellPool.substring(newLen);
				spellPool = spellPool.substring(0, newLen);
			}else if(sl < 0){
                int newLen = mod.length() + sl;
				// Letters cut from the end of the word go to the pool.
				spellPool = spellPool + mod.substring(newLen);
				mod = mod.substring(0, newLen);
			}
			wrds.set(ndx, mod);
			spellRowLen++;
		}

		spellRows = new ArrayList<ArrayList<CompeteCell>>(7);
		for(String wd : wrds){
			spellRows.add(createTiles(wd));
		}
		poolTiles = createTiles(spellPool);
		if(screenWidth > 0)
			layoutAllRows();
	}

	private ArrayList<CompeteCell> createTiles(String str){
		ArrayList<CompeteCell> tiles = new ArrayList<CompeteCell>(str.length());
		for(int ndx = 0; ndx < str.length(); ndx++){
			char ch = str.charAt(ndx);
			CompeteCell cell = new CompeteCell();
			cell.setup(ch, font);
			cell.setSelected(true);
			// Inserting each tile at a random index from 0 to size, inclusive, shuffles the
			// letters.
			int insertAt = (int)((Math.random() * 30000) % (tiles.size() + 1));
			tiles.add(insertAt, cell);
		}
		return tiles;
	}

	private void layoutAllRows(){
		if(null == spellRows || 0 == spellRows.size())
			return;
        // Word rows start two tiles below the board, one tile apart. In the 700 example the first
        // row is at 125 + 180 = 305.
        int y = boardRect.bottom + tileSize + tileSize;
        int ndx = 0;
		for(ArrayList<CompeteCell> row : spellRows){
			if(null != row && row.size() > 0)
				layoutRow(row, (tileSize * ndx) + y, false);
			ndx++;
		}
		// Only the tiles of the current row and the pool belong to the user.
		if(spellRows.size() > currentRow){
			ArrayList<CompeteCell> row = spellRows.get(currentRow);
			for(CompeteCell cell : row){
				cell.setOwner(CompeteCell.Owner.eUser);
			}
		}

        // The pool row sits at the board bottom plus half of (bottom - tileSize), which is 125 +
        // 17 = 142 in the 700 example.
        int y1 = boardRect.bottom + ((boardRect.bottom - tileSize) / 2);
        layoutRow(poolTiles, y1, false);	// The pool row.
		for(CompeteCell cell : poolTiles){
			cell.setOwner(CompeteCell.Owner.eUser);
		}
	}

	private void layoutRow(ArrayList<CompeteCell> row, int y, boolean animate){
		if(null == row || 0 == row.size())
			return;
        // A row wider than the screen shrinks its tiles to screenWidth / count, and the row is
        // centred.
        int tileWidth = Math.min(tileSize, screenWidth / row.size());
        int x = (screenWidth - (row.size() * tileWidth)) / 2;
        int ndx = 0;
		for(CompeteCell cell : row){
            cell.setSelected(false);
            int posX = x + (ndx * tileWidth);
            // Cutting 1 pixel leaves a gap between neighbouring tiles.
            cell.setSize(tileWidth-1, tileSize-1);			// All cells must be equal size
			if(animate){
				cell.setHome(posX, y);
				cell.startMoving();
			}else {
				cell.setPosition(posX, y);
			}
			ndx++;
		}
	}

	private void layoutBoard(){
		// Same size tiles, but reduce them a little for padding.
		tileSize = (int)((screenWidth / 7) * 0.9f);
        int padding = (screenWidth - (7 * tileSize)) / 2;
        boardRect.set(padding / 2, padding / 2, screenWidth - (padding / 2), tileSize + padding);

        // The guide line sits padding plus one tile below the board, at 250 in the 700 example.
        int y = boardRect.bottom + padding + tileSize;
		guidePath.reset();
		guidePath.moveTo(0.0f, y);
		guidePath.lineTo(screenWidth, y);
		guidePath.close();
	}

	void setInputLocked(boolean lk){this.inputLocked = lk;}

	// Marks a free tile for each letter of the word; returns the number of tiles, or -1.
	public int matchWord(String wd){
		// This is the same three-letter minimum the listener reports in layoutAnswer.
		if(wd.length() <= 2)
			return -1;				// Match is too short.
		if(spellRows.size() <= currentRow)
			return -1;					// No row left to spell.

		ArrayList<CompeteCell> currentSpellRow = spellRows.get(currentRow);
		int matchedTiles = 0;
		for(CompeteCell cell : currentSpellRow){
			cell.setSelected(false);
		}
		for(CompeteCell cell : poolTiles){
			cell.setSelected(false);
		}

		// Make sure there is a free letter tile for every letter in the match
		for(int ndx = 0; ndx < wd.length(); ndx++){
			char ch = wd.charAt(ndx);
			boolean found = false;
			for(CompeteCell cell : currentSpellRow){
				if(cell.isSelected())
					continue;
				if(cell.getLetter() == ch){
					cell.setSelected(true);
					matchedTiles++;
					found = true;
					break;
				}
			}
			if(!found){
				for(CompeteCell cell : poolTiles){
					if(cell.isSelected())
						continue;
					if(cell.getLetter() == ch){
						cell.setSelected(true);
						matchedTiles++;
						found = true;
						break;
					}
				}
				if(!found)
					return -1;					// Failed to match
			}
		}

		// On success this equals wd.length().
		return matchedTiles;
	}

	public synchronized void returnTiles(){
		// While suspendCount is above 0, the draw thread skips frames.
		suspendCount++;
		for(CompeteCell cell : answerTiles){
			// The width repeats the formula from layoutRow, so the tile goes home at the size of
			// its own row.
			int tileWidth = tileSize;
			ArrayList<CompeteCell> row = spellRows.get(currentRow);
			if(row.contains(cell)) {
				tileWidth = Math.min(tileSize, screenWidth / row.size());
			}else if(poolTiles.contains(cell)) {
				tileWidth = Math.min(tileSize, screenWidth / poolTiles.size());
			}
			tileWidth--;
			cell.setSize(tileWidth, tileSize-1);
			cell.startMoving();
		}
		answerTiles.clear();
		suspendCount--;
	}

	// Lays out the answer tiles, leaving a gap before the first tile right of insertAt.
	// Returns the index of that gap, or the number of tiles laid out if there is none.
	private int layoutAnswer(int insertAt, CompeteCell excludeCell){
		int tileCount = answerTiles.size();
		int count = tileCount - ((null == excludeCell) ? 0 : 1);	// Don't count the one we're moving out

		// Reports true once at least three tiles stay in the answer, the shortest word matchWord
		// accepts.
		if(null != listener)
			listener.onStateChanged(count > 2);

		if(count <= 0)
			return 0;

		// How many spaces for how many letters?
        int itemCount = (answerTiles.size() + ((insertAt == -1) ? 0 : 1)) - ((null == excludeCell) ? 0 : 1);
        // Counts the answer tiles, plus a gap slot when insertAt is set, less the tile being
        // dragged out. It is at least 1 here because count > 0.
        int maxTileSize = Math.min(tileSize, boardRect.width() / itemCount);
		// x is the first slot: half the spare width plus half a tile. On a board 666 wide with
		// four slots of 90, x is 17 + (666 - 360 + 90) / 2 = 215, and the slots are 215, 305, 395
		// and 485.
		int x = boardRect.left + ((boardRect.width() - (itemCount * maxTileSize) + maxTileSize) / 2);
		int y = boardRect.top + (boardRect.height() / 2);

        int ndx = 0;
		for(CompeteCell cell : answerTiles){
			if(null != excludeCell && excludeCell.equals(cell))
				continue;			// Skip the tile being moved.
            int newX = x + (ndx * maxTileSize);
            // The first tile whose slot lies right of insertAt moves on by one slot, and its index
            // becomes the return value. With three tiles and insertAt 300 in the example above,
            // the second tile moves from 305 to 395 and 1 is returned.
            if(-1 != insertAt && insertAt < newX){
				count = ndx;		// The gap goes here.
				ndx++;
				newX = x + (ndx * maxTileSize);
				insertAt = -1;
			}
            cell.setSize(maxTileSize -1, tileSize -1);
			cell.moveTo(newX, y, true);
			ndx++;
		}

		return count;
	}

	// Locks the answer into the current row and moves on to the next row.
	synchronized void commitRow(){
		suspendCount++;

		// Find which cells the word is made up of and remove those from the pool.
		Iterator<CompeteCell> pit = poolTiles.listIterator();
		while(pit.hasNext()){
			CompeteCell pCell = pit.next();
			if(answerTiles.contains(pCell)){
				pit.remove();
			}
		}

		// Place remaining letters into the pool.
		ArrayList<CompeteCell> rowTiles = spellRows.get(currentRow);
		for(CompeteCell cell : rowTiles){
			if(answerTiles.contains(cell))
				continue;
			poolTiles.add(cell);
		}

		// Move the guessed word to the results row, and mark the answer locked.
		int ansY = (boardRect.bottom + tileSize + tileSize) + (tileSize * currentRow);
		layoutRow(answerTiles, ansY, true);
		for(CompeteCell cell : answerTiles){
			cell.setOwner(CompeteCell.Owner.eComputer);
			cell.setLit(true);
		}
		spellRows.set(currentRow, answerTiles);

		// Put the pool in a place to play
        int poolY = boardRect.bottom + ((boardRect.bottom - tileSize) / 2);
		layoutRow(poolTiles, poolY, true);
		// A new list is made, not clear(), because the old list object is now stored as the
		// committed row.
		answerTiles = new ArrayList<CompeteCell>();
		answerTiles.clear();

		// currentRow may now equal spellRows.size(), after which matchWord returns -1.
		currentRow++;
		if(spellRows.size() > currentRow) {
            ArrayList<CompeteCell> newRow = spellRows.get(currentRow);
            for (CompeteCell cell : newRow) {
                cell.setOwner(CompeteCell.Owner.eUser);
            }
        }

		suspendCount--;
	}

	private synchronized void spawnParticle(int msgId, int destX, int destY, int height){
		ArrayList<FloatingText> fireworks = this.particles;
		FloatingText spark = new FloatingText();
		spark.setup(msgId, this.tileSize);
		// The text starts at the destination and aims height above it. flashAt passes the bottom
		// and height of the board, so the target is the top of the board.
		spark.setTarget(destX, destY - height);
		spark.moveTo(destX, destY);
		spark.start2();
		fireworks.add(spark);
	}

	public void flashAt(int msgId){
		spawnParticle(msgId, boardRect.centerX(), boardRect.bottom, boardRect.height());
	}

	protected synchronized void clearBoard(){
		currentRow = 0;
		if(null != spellRows){
			for(ArrayList<CompeteCell> row : spellRows) {
				for (CompeteCell cell : row) {
					if (null == cell)
						continue;
					// Running tile animations are stopped before the rows are emptied.
					if (cell.isAlive())
						cell.stop();
				}
				row.clear();
			}
		}
		if(null != answerTiles) {
			this.answerTiles.clear();
		}
		if(null != particles)
			particles.clear();	// remove them all.
	}

	public void release(){
		this.running = false;						// Thread stop
		if(null != this.holder)
			this.holder.removeCallback(this);

		clearBoard();

		if(null != background && !background.isRecycled())
			background.recycle();
		background = null;
	}

	public synchronized void startNewGame(){
		suspendCount++;

		if(0 < screenWidth)
			layoutBoard();
		loadWords();			// Load 7 words into 7 rows with pool.

		suspendCount--;
	}

	/**
	 * Counts the tiles in all word rows. Committed rows hold their answer tiles.
	 */
	int getSpellLetters(){
		int spellLen = 0;
		if(null == spellRows || 0 == spellRows.size())
			return spellLen;

		for(ArrayList<CompeteCell> row : spellRows){
			if(null == row)
				continue;
			spellLen += row.size();
		}

		return spellLen;
	}

	public String getText(){
        if(0 == answerTiles.size())
            return "";                      // no tiles started.
        StringBuilder sb = new StringBuilder();
        for(CompeteCell cell : answerTiles){
            sb.append(cell.getLetter());
        }
        return sb.toString();
    }

	public ArrayList<Map<String,String>> getWordList(){
		return wordList;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
	    if (inputLocked) return true;      // Input is locked.

		final int touchX = (int) event.getX();
		final int touchY = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A down event while already dragging is not handled here and falls through to the
				// move case.
				if (!dragging) {
					dragging = true;
					touchDownTime = System.currentTimeMillis();
					touchDownX = touchX;
					touchDownY = touchY;
					draggedTile = null;       // Haven't found one we hit yet.
					// The nearest hit across the current row and the pool wins. On a tie the first
					// tile found is kept.
					int dist = -1;
					ArrayList<CompeteCell> currentSpellRow = spellRows.get(currentRow);
					for (CompeteCell cell : currentSpellRow) {
						int newDist = cell.hitDistance(touchX, touchY);
						if (-1 != newDist) {                        // Hit it
							if (-1 == dist || dist > newDist) {     // And maybe closest.
								draggedTile = cell;
								dist = newDist;
							}
						}
					}
					for (CompeteCell cell : poolTiles) {            // ... and the pool
						int newDist = cell.hitDistance(touchX, touchY);
						if (-1 != newDist) {
							if (-1 == dist || dist > newDist) {
								draggedTile = cell;
								dist = newDist;
							}
						}
					}
					// Returning false on a miss means the view gets no more events for this
					// gesture.
					if (null != draggedTile)
						draggedTile.setMarked(true);    // Show that the pointer is down on it.
					else
						dragging = false;

					// If we didn't hit anything, don't take the gesture.
					return null != draggedTile;
				}
			case MotionEvent.ACTION_MOVE:
				// Change the drag and drop area if the current pointer is on the board.
				if (null != draggedTile) {
					draggedTile.moveTo(touchX, touchY, false);
					// The touch x counts as an insert position only while the tile overlaps the
					// board. A tile already in the answer is excluded so it isn't counted twice.
					layoutAnswer((draggedTile.intersects(boardRect)) ? touchX : -1,
							(answerTiles.contains(draggedTile) ? draggedTile : null));
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap toggles the tile between the end of the answer and its home. A drag
				// dropped off the board sends the tile home, and one dropped on the board inserts
				// it at the gap.
				if (dragging && isTapGesture(touchDownX, touchX, touchDownY, touchY)) {
					// A tile still animating ignores taps.
					if (null != draggedTile && !draggedTile.isMoving()) {    // Tile tapped
						if (answerTiles.contains(draggedTile)) {    // Send it back home.
							answerTiles.remove(draggedTile);
							layoutAnswer(-1, null);
							draggedTile.startMoving();
							int tileWidth = tileSize;
							ArrayList<CompeteCell> row = spellRows.get(currentRow);
							if(row.contains(draggedTile)) {
								tileWidth = Math.min(tileSize, screenWidth / row.size());
							}else if(poolTiles.contains(draggedTile)) {
								tileWidth = Math.min(tileSize, screenWidth / poolTiles.size());
							}
							tileWidth--;
							draggedTile.setSize(tileWidth, tileSize-1);
						} else {
							answerTiles.add(answerTiles.size(), draggedTile);
							layoutAnswer(-1, null);
						}
					}
				} else if (null != draggedTile) {
					if (!draggedTile.intersects(boardRect)) {    // Put it in its spot?
						if (answerTiles.contains(draggedTile)) {
							answerTiles.remove(draggedTile);
							layoutAnswer(-1, null);
						}
						draggedTile.startMoving();
						int tileWidth = tileSize;
						ArrayList<CompeteCell> row = spellRows.get(currentRow);
						if(row.contains(draggedTile)) {
							tileWidth = Math.min(tileSize, screenWidth / row.size());
						}else if(poolTiles.contains(draggedTile)) {
							tileWidth = Math.min(tileSize, screenWidth / poolTiles.size());
						}
						tileWidth--;
						draggedTile.setSize(tileWidth, tileSize-1);
					} else {
						// The gap index is worked out with the dragged tile excluded, so it stays
						// valid in the list after that tile is removed below.
						int startAt =
								(answerTiles.contains(draggedTile)
										? layoutAnswer(touchX, draggedTile)
										: layoutAnswer(touchX, null));
						if (answerTiles.contains(draggedTile)) {
							answerTiles.remove(draggedTile);
						}
						answerTiles.add(startAt, draggedTile);
						draggedTile.setMarked(false);
						layoutAnswer(-1, null);
					}
				}

				dragging = false;
				break;
			default:
				break;
		}
	    return true;
    }

	private boolean isTapGesture(float downX, float upX, float downY, float upY)
	{
		long upTime = System.currentTimeMillis();
		// A tap lasts under 200 ms and moves at most 25 pixels on each axis.
		if(upTime - touchDownTime < 200)
		{
			return (Math.abs(downX - upX) <= 25 && Math.abs(downY - upY) <= 25) ? true : false;
		}
		return false ;
	}

    private void init(Context context){
		spellRows = null;			// We won't have these until we get some words.
		poolTiles = new ArrayList<CompeteCell>();
		poolTiles.clear();
		answerTiles = new ArrayList<CompeteCell>();
		answerTiles.clear();
		particles = new ArrayList<FloatingText>();
		boardRect = new Rect();

		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3.0f);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);

		guidePath = new Path();
		pathPaint  = new Paint();
		pathPaint.setStrokeWidth(3.0f);
		pathPaint.setColor(Color.MAGENTA);
		pathPaint.setAntiAlias(true);
		pathPaint.setDither(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeWidth(6);
		Path pth = new Path();
		pth.addCircle(3.0f, 3.0f, 3.0f, Path.Direction.CCW);
		PathDashPathEffect pde = new PathDashPathEffect(pth, 12.0f, 6.0f, PathDashPathEffect.Style.ROTATE);
		pathPaint.setPathEffect(pde);

		this.holder = this.getHolder();
		try{
			holder.addCallback(this);

			font = AppUtils.getAppTypeface(context);
			if(null == font)
				font = Typeface.createFromAsset(context.getAssets(), "phonetic/courier.ttf");
		}catch(Exception e){

		}
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder){
		// Each surfaceCreated starts a new draw thread, and surfaceDestroyed or release ends it
		// through running.
		Thread th = new Thread(this);
		drawThread = th;
		running = true;
		th.start();
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		// screenWidth and screenHeight are static, so all instances share them. Layout is redone
		// only when the size changes.
		if(screenWidth != width || screenHeight != height) {
			suspendCount++;			// Stop drawing while we recalculate size.

			screenWidth = width;
			screenHeight = height;

			layoutBoard();
			layoutAllRows();

			suspendCount--;
		}

		try{
            if (null != background && !background.isRecycled()) {
                background.recycle();
            }
            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
            if (null != src) {
                background = Bitmap.createScaledBitmap(src, screenWidth, screenHeight, false);
                // createScaledBitmap may return the source itself, so src is recycled only when it
                // differs. The background is rescaled on every call.
                if (src != background && !src.isRecycled()) {
                    src.recycle();
                }
            }
		}catch(Exception e){

		}
    }

	@Override
    public void surfaceDestroyed(SurfaceHolder holder){
		this.running = false;					// Signal the thread that it is time to quit.
	}

	@Override
	public void run(){
		while(this.running && Thread.currentThread() == drawThread){

		    // Skip the frame until the surface is ready.
            Canvas canvas = null;
            try{
                if(null == this.holder || !this.holder.getSurface().isValid())
                    continue;
                // The 50 ms sleep caps drawing at about 20 frames a second.
                Thread.sleep(50);
                if(suspendCount > 0)
					continue;

                canvas = this.holder.lockCanvas();
                synchronized(this){
                canvas.drawBitmap(background, 0.0f, 0.0f, null);

	            if(null != boardRect){
                    canvas.drawRect(boardRect, borderPaint);
		            canvas.drawPath(guidePath, pathPaint);
				}

				if(null != spellRows && !spellRows.isEmpty()){
					for(ArrayList<CompeteCell> row : spellRows) {
						if (null != row && !row.isEmpty()) {
							for (CompeteCell cell : row) {
								// Busy tiles are drawn after the others in their list, so they end
								// up on top.
								if (!cell.isBusy())
									cell.draw(canvas);    // Draw anything but the active tile
							}
							for (CompeteCell cell : row) {
								if (cell.isBusy())
									cell.draw(canvas);    // Draw the active tile last
							}
						}
					}
				}

				if(null != poolTiles && !poolTiles.isEmpty()){
					for(CompeteCell cell : poolTiles) {
						if(!cell.isBusy())
							cell.draw(canvas);
					}
					for(CompeteCell cell : poolTiles) {
						if(cell.isBusy())
							cell.draw(canvas);
					}
				}

	            // The tiles that are currently in the word-in-progress go on top
	            if(null != answerTiles && !answerTiles.isEmpty()){
	                // Answer tiles also belong to a row or the pool, so they are drawn twice, and
	                // this last pass keeps them on top.
	                for(CompeteCell cell : answerTiles){
						cell.draw(canvas);
	                }
	            }

				if(null != particles && !particles.isEmpty()){  // Sparks come last
					Iterator<FloatingText> fit = particles.listIterator();
					while(fit.hasNext()){
						FloatingText ft = fit.next();
						if(ft.isRunning()){
							ft.draw(canvas);
						}else{
							// Finished particles are dropped while drawing.
							fit.remove();
						}
					}
				}
                }

            }catch(Exception e){

            }finally {
                if(null != canvas && null != this.holder)
                    this.holder.unlockCanvasAndPost(canvas);	// In case we broke in here, unlock here
            }
		}
	}
	public void setAlphabetOnly(boolean onlyAlphabet){
		alphabetOnly = onlyAlphabet;
	}

	public void setBroadcaseListener(SpellStateListener listener){
		this.listener = listener;
	}

}
