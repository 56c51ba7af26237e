/*
 * Shows a square grid of letter tiles with a word row above it, and runs a game in which the user
 * and the computer claim tiles by forming words. loadPuzzle fills the grid from the study pool and
 * then the dictionary, and layoutTiles places the tiles. Touches, selectLetters and selectDigits
 * move tiles into selectedTiles, and arrangeTiles lines them up in the row. settleSelection then
 * gives the row to an owner and recomputes which tiles are lit. A background thread in run()
 * redraws about every 50 ms. It holds the view's monitor, which the synchronized mutators share,
 * and it skips frames while busyDepth is above zero.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Letter grid board on which words are formed from tiles owned by the user, the computer or nobody */

public class compete_draw_word extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {

	/**
	 * Loop flag for the draw thread; release and surfaceDestroyed clear it, and surfaceCreated
	 * sets it again.
	 */
	private volatile boolean running = true;
	private Thread drawThread = null;
	private boolean inputEnabled = true;
	private SurfaceHolder holder = null;
	/**
	 * Grid tiles in row-major order: index i sits at column i % gridSize, row i / gridSize, and
	 * these indices are what getInputAu and selectDigits exchange.
	 */
	private ArrayList<CompeteCell> tiles = null;
	private ArrayList<FloatingText> trails = null;
	/**
	 * The word row: a strip above the grid that tiles are dropped into, set by layoutTiles.
	 */
	private Rect boardRect = null;
	private Paint borderPaint = null;
	/**
	 * Tiles in the word row, in the order they spell the word (getText reads them in this order).
	 */
	private ArrayList<CompeteCell> selectedTiles = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	private int gridSize = 5;
	private boolean alphabetOnly = true;
	/**
	 * Counts nested mutations in progress; run() skips drawing a frame while it is above zero.
	 */
	private volatile int busyDepth = 0;
	private boolean paused = false;
	private BroadcastListener listener = null;

	// Dragging
	private CompeteCell touchedTile = null;
	private boolean touching = false;
	/**
	 * Side of one grid tile in pixels, computed in layoutTiles; row tiles may be drawn narrower.
	 */
	private int tileSize;
	/**
	 * Time of the last ACTION_DOWN, used by isTap.
	 */
	private long lastTouchTime;
	private int downX;
	private int downY;

	/**
	 * Static, so every instance of the view shares it; it stays zero until surfaceChanged, which
	 * is why layout waits on screenWidth > 0.
	 */
	static int screenWidth;
	static int screenHeight;


	public compete_draw_word(Context context) {
		super(context);
		init(context);
	}

	public compete_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public compete_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// moveX != -1 leaves a hole at that x, -1 for a normal draw.
	// Returns the index of the hole, or the number of arranged tiles.
	private int arrangeTiles(int moveX, CompeteCell exclude) {
		int count = selectedTiles.size();
		int x0;
		int x1;
		int index;
		int y;
		int pitch;
		int total;

		// Counts only the tiles that stay in place; a tile being dragged that is already in the
		// row is not counted.
		count -= (exclude == null) ? 0 : 1;
		// Reports whether more than two tiles remain, before the empty check, so an emptied row
		// reports false too.
		if (listener != null && inputEnabled)
			listener.onStateChanged(count > 2);
		// An empty row gives hole index 0, so a dropped tile becomes the first entry.
		if (count <= 0) return 0;
		busyDepth++;
		// Slots to lay out: one for the hole, if one is requested, plus every tile except the
		// excluded one.
		total = (moveX != -1) ? 1 : 0;
		total += selectedTiles.size() - ((exclude == null) ? 0 : 1);
		// Slots shrink below tileSize when they don't fit: with a width of 500, tileSize 90 and 7
		// slots, the pitch is 71.
		pitch = Math.min(tileSize, boardRect.width() / total);
		y = boardRect.top + boardRect.height() / 2;
		// This is the left margin of the centred run plus half a pitch, the centre of the first
		// slot: (500 - 497 + 71) / 2 = 37 past the left edge.
		x0 = boardRect.left + (boardRect.width() - (pitch * total) + pitch) / 2;
		index = 0;
		for (CompeteCell cell : selectedTiles) {
			if (exclude != null && exclude.equals(cell))
				continue;
			x1 = x0 + index * pitch;
			// The first tile whose slot lies right of moveX is pushed one slot on, and its index
			// becomes the hole. With slots at 37, 108 and 179 and moveX 150, the hole is 2. If
			// moveX lies right of every slot, count keeps the tile count, so the hole is at the
			// end.
			if (moveX != -1 && moveX < x1) {
				count = index;
				index++;
				x1 = x0 + index * pitch;
				// Cleared so that only one hole is opened.
				moveX = -1;
			}
			cell.setSize(pitch, tileSize);
			cell.moveTo(x1, y, true);
			index++;
		}
		if (inputEnabled && listener != null)
			listener.onArranged();
		busyDepth--;

		return count;
	}

	/**
	 * Adds a floating score label that starts at (x0, y0) and heads for the point offsetY above
	 * it; run() drops it from trails once it stops running.
	 */
	private void addTrail(int value, int x0, int y0, int offsetY) {
		ArrayList<FloatingText> group;
		FloatingText ttdup;

		group = trails;
		ttdup = new FloatingText();
		ttdup.setup(value, tileSize);
		ttdup.setTarget(x0, y0 - offsetY);
		ttdup.moveTo(x0, y0);
		ttdup.start2();
		group.add(ttdup);
	}

	private void init(Context context) {
		tiles = new ArrayList<>();
		tiles.clear();
		selectedTiles = new ArrayList<>();
		selectedTiles.clear();
		trails = new ArrayList<>();
		boardRect = new Rect();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3.0f);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		holder = this.getHolder();
		// Any failure here is swallowed, which can leave typeface null for the tiles set up later.
		try {
			holder.addCallback(this);
			typeface = AppUtils.getAppTypeface(context);
			if (typeface == null)
				typeface = Typeface.createFromAsset(context.getAssets(), "phonetic/courier.ttf");
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * For each letter, it reuses an unselected tile with that letter; otherwise it inserts a new
	 * tile. The selected flag marks tiles this word has already taken, so "noon" on a grid holding
	 * one 'o' adds a second 'o'.
	 */
	private void fillTiles(String inputAu, int limit) {
		boolean noCell;
		char ch;

		for (CompeteCell cell : tiles)
			cell.setSelected(false);
		for (int i = 0; i < inputAu.length(); i++) {
			ch = inputAu.charAt(i);
			noCell = true;
			for (CompeteCell cell : tiles) {
				if (cell.isSelected() || cell.getLetter() != ch) continue;
				cell.setSelected(true);
				noCell = false;
				break;
			}
			if (noCell) {
				CompeteCell cell = new CompeteCell();

				cell.setup(ch, typeface);
				cell.setSelected(true);
				// The range is 0 to tiles.size() inclusive, so the new tile can also go at the
				// end.
				int r = (int) (Math.random() * 30000) % (tiles.size() + 1);
				tiles.add(r, cell);
				// The limit is checked only after a tile is added, so the grid never grows past
				// it.
				if (tiles.size() >= limit) break;
			}
		}
	}

	/**
	 * A tap is a release within 200 ms of the down event that moved no more than 25 pixels on
	 * either axis.
	 */
	private boolean isTap(float x0, float x1, float y0, float y1) {
		
		long timeDelta = System.currentTimeMillis() - lastTouchTime;
		float DragThreshold = 25.0f;

		if (timeDelta < 200) {
			if (Math.abs(x0 - x1) > DragThreshold ||
				Math.abs(y0 - y1) > DragThreshold)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Uses the same matching as fillTiles but adds nothing. It counts the letters that would need
	 * new tiles and reports whether they exceed the free slots: with limit 25 and 23 tiles, a word
	 * needing 3 new tiles returns true. The selected flags are left set, and fillTiles resets
	 * them.
	 */
	private boolean lacksLetters(String inputAu, int limit) {
		boolean noCell;
		char ch;
		int letterCount = 0;
		
		for (CompeteCell cell : tiles)
			cell.setSelected(false);
		for (int i = 0; i < inputAu.length(); i++) {
			ch = inputAu.charAt(i);
			noCell = true;
			for (CompeteCell cell : tiles) {
				if (cell.isSelected() || cell.getLetter() != ch) continue;
				cell.setSelected(true);
				noCell = false;
				break;
			}
			if (noCell) letterCount++; 
		}
		if (letterCount > (limit - tiles.size())) return true;
		return false;
	}

	private void layoutTiles() {
		Iterator<CompeteCell> itr;
		CompeteCell cell;
		int x;
		int y;
		int x0;
		int y0;

		// Example: a width of 500 and gridSize 5 give tileSize 90 and margin x0 25; a height of
		// 900 puts the grid top at 900 - 25 - 450 = 425. The row is then (12, 285, 488, 400).
		tileSize = (int) ((screenWidth / gridSize) * 0.9f);
		x0 = (screenWidth - tileSize * gridSize) / 2;
		y0 = screenHeight - x0 - tileSize * gridSize;
		boardRect.set(x0 / 2, Math.max(2, y0 - tileSize - x0 * 2),
					  screenWidth - x0 / 2, y0 - x0);
		x = 0;
		y = 0;
		for (itr = tiles.iterator(); itr.hasNext(); ) {
			cell = itr.next();
			// Layout also drops any selection marks.
			cell.setSelected(false);
			cell.setSize(tileSize, tileSize);
			cell.setPosition(x0 + x * tileSize, y0 + y * tileSize);
			x++;
			if (x >= gridSize) {
				x = 0;
				y++;
			}
		}
	}

    /**
     * Stops the draw loop and removes the surface callback without waiting for the thread, then
     * empties the board and frees the background.
     */
    public void release() {
        
		running = false;
		if (holder != null) holder.removeCallback(this);
		clearBoard();
		if (background != null && !background.isRecycled())
			background.recycle();
		background = null;
	}

	/**
	 * Keeps adding words until the grid holds gridWidth squared tiles. Tiles already on the board
	 * count toward that limit, because nothing is cleared here. A word is accepted only if it has
	 * more than two letters and fewer than limit, is lowercased and, with alphabetOnly, is plain
	 * letters, and its new letters fit in the free slots.
	 */
	public synchronized void loadPuzzle(int gridWidth) {
		String inputAu;
		int limit;

		++busyDepth;
		gridSize = gridWidth;
		limit = gridWidth * gridWidth;

		// Matches only ASCII letters (or nothing); it is applied after lowercasing.
		Pattern pt = Pattern.compile("^[a-zA-Z]*$");
		Map<String, String> stringStringMap;
		do {
			stringStringMap = StudySession.getInstance().nextPoolEntry();
			if (stringStringMap != null) {
				inputAu = AppUtils.stripHtmlTags(stringStringMap.get("ItemName"));
				// A continue goes to the while condition, so a rejected entry simply draws the
				// next one until the grid is full or the pool returns null.
				if (inputAu.length() <= 2 ||
					inputAu.length() >= limit) continue;
				inputAu = inputAu.toLowerCase(Locale.US);

				/* Keep alphabetic words only */
				if (alphabetOnly) {
					Matcher m = pt.matcher(inputAu);
					if (!m.matches()) continue;
				}
				if (lacksLetters(inputAu, limit)) continue;
				fillTiles(inputAu, limit);
			}
		} while (tiles.size() < limit &&
				 stringStringMap != null);

		// If the study pool runs out before the grid is full, random dictionary entries fill the
		// rest.
		if (tiles.size() < limit) {
			List<Map.Entry<String, Map<String, String>>> input = DictionaryManager.getInstance().getEntryList();
			// Without a dictionary the grid stays short; layout still runs and busyDepth is still
			// released.
			if (input == null || input.size() <= 0) {
				if (screenWidth > 0) layoutTiles();
				--busyDepth;
				return;
			}
			int misses = 0;
			int filled = tiles.size();
			do {
				// After as many draws in a row as there are entries with no tile added, the grid
				// is left short.
				if (tiles.size() > filled) {
					filled = tiles.size();
					misses = 0;
				}
				// misses counts fruitless passes in a row: with 4 entries, the fifth pass breaks
				// before it draws.
				if (++misses > input.size()) break;
				int rand = (int) (Math.random() * 500000) % input.size();
				inputAu = input.get(rand).getKey();
				stringStringMap = input.get(rand).getValue();
				if (inputAu.length() <= 2 ||
					inputAu.length() >= limit ||
					stringStringMap == null) continue;
				inputAu = inputAu.toLowerCase(Locale.US);

				/* Keep alphabetic words only */
				if (alphabetOnly) {
					Matcher m = pt.matcher(inputAu);
					if (!m.matches()) continue;
				}
				if (lacksLetters(inputAu, limit)) continue;
				fillTiles(inputAu, limit);
				// A word taken from the dictionary is added to the study pool by its key.
				StudySession.getInstance().addToPool(input.get(rand).getKey());
			} while (tiles.size() < limit &&
					 stringStringMap != null);
		}
		if (screenWidth > 0) layoutTiles();
		--busyDepth;
	}

	/**
	 * Gives the unlit tiles in the row to owner (lit tiles keep their owner), sends every row tile
	 * back at full size and empties the row. It then recomputes the lit flag of each owned tile on
	 * the grid.
	 */
	public synchronized void settleSelection(CompeteCell.Owner owner) {
		if (selectedTiles.size() == 0) return;
		busyDepth++;
		for (CompeteCell cell : selectedTiles) {
			if (!cell.isLit())
				cell.setOwner(owner);
			cell.startMoving();
			cell.setSize(tileSize, tileSize);
		}
		selectedTiles.clear();
		/* A tile is lit when all its neighbours on the grid have the same owner */
		for (CompeteCell cell : tiles) {
			CompeteCell.Owner owner1 = cell.getOwner();
			int index;
			boolean lit = false;

			// Neutral tiles are skipped, so their lit flag is not recomputed.
			if (owner1 == CompeteCell.Owner.eNone) continue;
			index = tiles.indexOf(cell);
			if (index != -1) {
				// A side with no neighbour counts as matching: corner 0 on a 5-wide grid is lit
				// when tiles 5 and 1 share its owner. The ternaries parse as (lit && test) ? check
				// : lit, so a false result stays false.
				lit = index - gridSize >= 0 ? tiles.get(index - gridSize).getOwner() == owner1 : true;
				lit = lit && index + gridSize < gridSize * gridSize && index + gridSize < tiles.size() ? tiles.get(index + gridSize).getOwner() == owner1 : lit;
				lit = lit && index % gridSize != 0 ? tiles.get(index - 1).getOwner() == owner1 : lit;
				lit = lit && (index + 1) % gridSize != 0 && index + 1 < tiles.size() ? tiles.get(index + 1).getOwner() == owner1 : lit;
			}
			cell.setLit(lit);
		}
		busyDepth--;
	}

	/**
	 * Letter i of answer goes to tile i; a short answer, from a grid the dictionary left short,
	 * sets only its own tiles. All owners are reset and input is disabled.
	 */
	public synchronized void setAnswer(String answer) {

		busyDepth++;
		// Only tiles that receive a letter get a new letter and a neutral owner; any tiles beyond
		// the answer keep their letters and owners.
		for (int i = 0; i < tiles.size() && i < answer.length(); i++) {
			CompeteCell cell = tiles.get(i);

			cell.setup(answer.charAt(i), typeface);
			cell.setOwner(CompeteCell.Owner.eNone);
			cell.startMoving();
			cell.setSize(tileSize, tileSize);
		}
		if (screenWidth > 0) layoutTiles();
		if (selectedTiles != null) selectedTiles.clear();
		if (trails != null) trails.clear();
		// setInputEnabled fires onCompleted only when no tile is neutral; once any tile has been
		// reset above, it returns before that.
		setInputEnabled(false);
		busyDepth--;
	}

	/**
	 * Adds tiles to the row for each letter of answer, using an order of preference that depends
	 * on user. The user prefers neutral, then unlit user, then lit user or computer tiles. The
	 * computer prefers unlit user, then neutral, then lit user or computer tiles. It stops at the
	 * first letter with no tile and arranges the row only if every letter was found.
	 */
	public synchronized void selectLetters(String answer, boolean user) {
		boolean found;
		char ch;

		busyDepth++;
		for (CompeteCell cell : tiles)
			cell.setSelected(false);
		found = true;
		for (int i = 0; i < answer.length() && found; i++) {
			ch = answer.charAt(i);
			found = false;
			/* With user set, a neutral letter first */
			if (user) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						CompeteCell.Owner.eNone != cell.getOwner() ||
						cell.getLetter() != ch) continue;
					cell.setSelected(true);
					selectedTiles.add(cell);
					found = true;
					break;
				}
			}

			/* Then an unlit letter held by the user */
			if (!found) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						cell.isLit() ||
						CompeteCell.Owner.eUser != cell.getOwner() ||   
						cell.getLetter() != ch) continue;
					cell.setSelected(true);
					selectedTiles.add(cell);
					found = true;
					break;
				}
			}

			/* Without user, a neutral letter after that */
			if (!user && !found) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						CompeteCell.Owner.eNone != cell.getOwner() || 
						cell.getLetter() != ch) continue;
					cell.setSelected(true);
					selectedTiles.add(cell);
					found = true;
					break;
				}
			}

			/* Otherwise a lit user letter or a computer letter */
			if (!found) {
				for (CompeteCell cell : tiles) {
					// A tile qualifies here only if the letter matches and it is either a lit user
					// tile or any computer tile.
					if (cell.isSelected() || 
						cell.getLetter() != ch ||
						((!cell.isLit() ||
						  CompeteCell.Owner.eUser != cell.getOwner()) &&
						 CompeteCell.Owner.eComputer != cell.getOwner())) continue;
					cell.setSelected(true);
					selectedTiles.add(cell);
					found = true;
					break;
				}
			}
		}
		if (found) arrangeTiles(-1, null);
		busyDepth--;
	}

	/**
	 * Adds to the given counts without resetting them: scores[0] gets user tiles, scores[1]
	 * computer tiles, so the array needs at least two slots.
	 */
	public void countOwners(int[] scores) {
		if (tiles.size() == 0) return;
		for (CompeteCell cell : tiles) {
			if (CompeteCell.Owner.eUser == cell.getOwner())
				scores[0]++;
			else
			if (CompeteCell.Owner.eComputer == cell.getOwner())
				scores[1]++;
		}
	}

	/**
	 * Returns true while any neutral tile remains. Otherwise it calls onCompleted and returns
	 * false, whatever value was passed.
	 */
	public boolean setInputEnabled(boolean enabled) {

		inputEnabled = enabled;
		if (tiles != null) {
			for (CompeteCell cell : tiles) {
				if (CompeteCell.Owner.eNone == cell.getOwner() )
					return true;
			}
		}
		if (listener != null)
			listener.onCompleted();

		return false;
	}

	/**
	 * Scores a word for the player, where owner1 is the player's side and owner the other side. A
	 * neutral tile is worth 1, an unlit owner1 tile 2, and a lit owner1 tile or any owner tile 0.
	 * For the user, "cat" with a neutral 'c', an unlit user 'a' and a computer 't' scores 3.
	 * Returns -1 for an empty or too long word or a missing letter.
	 */
	public int scoreWord(String answer, boolean user) {
		boolean found;
		boolean neutralTaken = false;
		char ch;
		CompeteCell.Owner owner = CompeteCell.Owner.eComputer;
		CompeteCell.Owner owner1 = CompeteCell.Owner.eUser;
		int score = 0;

		if (!user) {
			owner = CompeteCell.Owner.eUser;
			owner1 = CompeteCell.Owner.eComputer;
		}
		// The length is checked against the full grid size, not against the tiles actually
		// present.
		if (answer.length() <= 0 ||
			answer.length() >= gridSize * gridSize) return -1;
		for (CompeteCell cell : tiles)
			cell.setSelected(false);
		found = false;
		for (int i = 0; i < answer.length(); i++) {
			ch = answer.charAt(i);
			found = false;

			/* Without user, a neutral letter first */
			if (!user) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						CompeteCell.Owner.eNone != cell.getOwner() ||
						cell.getLetter() != ch) continue;
					cell.setSelected(true);
					score++;
					found = true;
					neutralTaken = true;
					break;
				}
			}

			/* Then an unlit letter of owner1, worth two */
			if (found == false) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						cell.isLit() ||
						owner1 != cell.getOwner() ||   
						cell.getLetter() != ch) continue;
					cell.setSelected(true);
					score += 2;
					found = true;
					break;
				}
			}

			/* With user, a neutral letter after that */
			if (!found && user) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						cell.getLetter() != ch || 
						CompeteCell.Owner.eNone != cell.getOwner()) continue;
					cell.setSelected(true);
					score++;
					found = true;
					neutralTaken = true;
					break;
				}
			}

			/* Otherwise a lit letter of owner1 or a letter of owner, worth nothing */
			if (found == false) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() || 
						cell.getLetter() != ch ||
						((!cell.isLit() ||
						  owner1 != cell.getOwner()) &&
						 owner != cell.getOwner())) continue;
					cell.setSelected(true);
					found = true;
					break;
				}
			}
			if (!found) return -1;
		}

		/* Without user, the word has to take at least one neutral letter */
		if (neutralTaken || user) return score;
		return -1;
	}

	/**
	 * Puts a score label at the bottom centre of the word row, rising two tile heights.
	 */
	public synchronized void addCenterTrail(int deltaScore) {
		int x0, y0, offsetY;

		x0 = boardRect.centerX();
		y0 = boardRect.bottom;
		offsetY = tileSize * 2;
		addTrail(deltaScore, x0, y0, offsetY);
	}

	/**
	 * Reverses getInputAu: each character minus '0' is a grid index, so "031" puts tiles 0, 3 and
	 * 1 in the row. Repeated indices are ignored. An index outside the grid throws from
	 * ArrayList.get.
	 */
	public synchronized void selectDigits(String answer) {
		int index;

		busyDepth++;
		// Tiles already in the row are sent back at full size before the new row is built.
		for (CompeteCell cell : selectedTiles) {
			cell.startMoving();
			cell.setSize(tileSize, tileSize);
		}
		selectedTiles.clear();
		for (int i = 0; i < answer.length(); i++) {
			index = answer.charAt(i) - '0';
			CompeteCell cell = tiles.get(index);
			if (!selectedTiles.contains(cell))
				selectedTiles.add(cell);
		}
		arrangeTiles(-1, null);
		busyDepth--;
	}

	/**
	 * While paused, onTouchEvent consumes every event without acting on it.
	 */
	void setPaused(boolean paused) {

		this.paused = paused;
	}

	public boolean isInputEnabled() {
		return inputEnabled;
	}

	/**
	 * Stops the tiles that are still alive, empties all three lists and re-enables input; the
	 * layout and the row rectangle stay as they were.
	 */
	protected synchronized void clearBoard() {
		
		if (tiles != null) {
			for (CompeteCell cell : tiles) {
				if (cell != null && cell.isAlive())
					cell.stop();
			}
			tiles.clear();
		}
		if (selectedTiles != null)
			selectedTiles.clear();
		if (trails != null)
			trails.clear();
		inputEnabled = true;
	}

	/**
	 * Decides whether a word would finish the board with a win. scores2 starts as (user, computer)
	 * counts whatever user is. Each neutral tile taken adds 1 to scores2[1], and each unlit owner1
	 * tile moves 1 from scores2[0] to scores2[1]. With counts 10 and 8, two neutral tiles and one
	 * unlit owner1 tile give 11 against 9, so the result is true.
	 */
	public boolean checkWord(String answer, boolean user) {
		boolean found;
		boolean spotFound;
		char ch;
		CompeteCell.Owner owner = CompeteCell.Owner.eComputer;
		CompeteCell.Owner owner1 = CompeteCell.Owner.eUser;
		int[] scores2 = new int[] { 0, 0 };

		if (!user) {
			owner = CompeteCell.Owner.eUser;
			owner1 = CompeteCell.Owner.eComputer;
		}
		if (answer.length() <= 0 ||
			answer.length() >= gridSize * gridSize) return false;
		countOwners(scores2);
		for (CompeteCell cell : tiles)
			cell.setSelected(false);
		for (int i = 0; i < answer.length(); i++) {
			ch = answer.charAt(i);
			spotFound = false;

			/* Select neutral side */
			for (CompeteCell cell : tiles) {
				if (cell.isSelected() ||
					CompeteCell.Owner.eNone != cell.getOwner() ||
					cell.getLetter() != ch) continue;
				cell.setSelected(true);
				scores2[1] += 1;
				spotFound = true;
				break;
			}

			/* Then an unlit letter of owner1 */
			if (!spotFound) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						cell.isLit() ||
						owner1 != cell.getOwner() ||   
						cell.getLetter() != ch) continue;
					cell.setSelected(true);
					scores2[1] += 1;
					scores2[0] -= 1;
					spotFound = true;
					break;
				}
			}

			/* Otherwise a lit letter of owner1 or a letter of owner */
			if (!spotFound) {
				for (CompeteCell cell : tiles) {
					if (cell.isSelected() ||
						cell.getLetter() != ch ||
						((!cell.isLit() ||
						  owner1 != cell.getOwner()) &&
						 owner != cell.getOwner())) continue;
					cell.setSelected(true);
					spotFound = true;
					break;
				}
			}
			if (!spotFound) return false;
		}
		// The word must use every remaining neutral tile, or the result is false.
		for (CompeteCell cell : tiles) {
			if (!cell.isSelected() &&
				CompeteCell.Owner.eNone == cell.getOwner())
				return false;
		}

		return scores2[1] > scores2[0];
	}

	/**
	 * Encodes the selected tiles as their board indices, one char each counted from '0'.
	 */
	public String getInputAu() {
		// Indices above 9 give characters past '9'; selectDigits reverses this by subtracting '0'.
		String inputAu = "";
		int index;

		for (CompeteCell cell : selectedTiles) {
			index = tiles.indexOf(cell);
			inputAu += (char) ('0' + index);
		}
		return inputAu;
	}

	/**
	 * Letters of the row in row order, or an empty string for an empty row.
	 */
	public String getText() {
		if (selectedTiles.size() == 0)
			return "";
		StringBuilder builder = new StringBuilder();
		for (CompeteCell cell : selectedTiles)
			builder.append(cell.getLetter());
		return builder.toString();
	}

	/**
	 * Returns every grid letter in grid order. It also resets every owner to neutral, sends each
	 * tile back and clears the row and the trails.
	 */
	public synchronized String getWords() {
		String s = "";
		for (CompeteCell cell : tiles) {
			s = s + cell.getLetter();
			cell.setOwner(CompeteCell.Owner.eNone);
			cell.startMoving();
			cell.setSize(tileSize, tileSize);
		}
		if (selectedTiles != null) selectedTiles.clear();
		if (trails != null) trails.clear();

		return s;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		CompeteCell target = null;
		int min = -1;
		int touchX;
		int touchY;
		int distance;
		int spot = -1;

		if (paused) return true;
		if (!inputEnabled) return false;
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		switch (event.getAction()) {
			default:
				return true;
			case MotionEvent.ACTION_DOWN:
				// A second down event during a touch is handled like a move of the held tile.
				if (touching) {
					if (touchedTile != null) {
						touchedTile.moveTo(touchX, touchY, false);
						if (selectedTiles.contains(touchedTile))
							target = touchedTile;
						spot = touchedTile.intersects(boardRect) ?
							   touchX : -1;
						arrangeTiles(spot, target);
					}
					return true;
				}
				touching = true;
				lastTouchTime = System.currentTimeMillis();
				downX = touchX;
				downY = touchY;
				touchedTile = null;
				// Picks the nearest tile that reports a hit; hitDistance gives -1 for a miss.
				for (CompeteCell cell : tiles) {
					distance = cell.hitDistance(touchX, touchY);
					if (distance != -1 && (min == -1 || min > distance)) {
						touchedTile = cell;
						min = distance;
					}
				}
				if (touchedTile != null) {
					touchedTile.setMarked(true);
					return true;
				} else {
					touching = false;
					return false;
				}
			// A release that is not a tap, or that comes after a touch that never began, is
			// treated as a drop.
			case MotionEvent.ACTION_UP:
				if (!touching ||
					!isTap((float) downX,  (float) touchX,
						   (float) downY, (float) touchY)) {
					if (touchedTile != null) {
						if (touchedTile.intersects(boardRect)) {
							spot = touchX;
							target = null;
							// The hole index is computed with the tile excluded, so removing and
							// reinserting it lands right. Example: dropping b past the end of [a,
							// b, c] gives 2, then [a, c] and finally [a, c, b].
							if (selectedTiles.contains(touchedTile)) {
								target = touchedTile;
								spot = arrangeTiles(spot, target);
								selectedTiles.remove(touchedTile);
							} else {
								spot = arrangeTiles(spot, target);
							}
							selectedTiles.add(spot, touchedTile);
							touchedTile.setMarked(false);
							arrangeTiles(-1, null);
							touching = false;
							return true;
						} else {
							if (selectedTiles.contains(touchedTile)) {
								selectedTiles.remove(touchedTile);
								arrangeTiles(-1, null);
							}
						}
					} else {
						touching = false;
						return true;
					}
				} else
				if (touchedTile == null || touchedTile.isMoving()) {
					touching = false;
					return true;
				} else {
					if (!selectedTiles.contains(touchedTile)) {
						selectedTiles.add(selectedTiles.size(), touchedTile);
						arrangeTiles(-1, null);
						touching = false;
						return true;
					} else {
						selectedTiles.remove(touchedTile);
						arrangeTiles(-1, null);
					}
				}
				// Restores the tile the way settleSelection restores played tiles.
				touchedTile.startMoving();
				touchedTile.setSize(tileSize, tileSize);
				touching = false;
				return true;
			// The tile follows the finger and opens a hole under it while it overlaps the row.
			case MotionEvent.ACTION_MOVE:
				if (touchedTile != null) {
					touchedTile.moveTo(touchX, touchY, false);
					if (touchedTile.intersects(boardRect))
						spot = touchX;
					target = null;
					if (selectedTiles.contains(touchedTile))
						target = touchedTile;
					arrangeTiles(spot, target);
				}
				return true;
		}
	}

	@Override
	public void run() {
		Canvas canvas;
		Iterator<FloatingText> itr;

		while (running) {
			canvas = null;
			try {
				if (holder != null &&
					holder.getSurface().isValid()) {
					Thread.sleep(50);
					if (busyDepth > 0) continue;

					canvas = holder.lockCanvas();
					synchronized (this) {
						if (background != null && !background.isRecycled())
							canvas.drawBitmap(background, 0.0f, 0.0f, null);
						if (boardRect != null)
							canvas.drawRect(boardRect, borderPaint);
						if (tiles != null && !tiles.isEmpty()) {
							for (CompeteCell cell : tiles) {
								if (!cell.isBusy())
									cell.draw(canvas);
							}
							for (CompeteCell cell : tiles) {
								if (cell.isBusy())
									cell.draw(canvas);
							}
						}
						if (selectedTiles != null && !selectedTiles.isEmpty()) {
							for (CompeteCell cell : selectedTiles)
								cell.draw(canvas);
						}
						if (trails != null && !trails.isEmpty()) {

							for (itr = trails.listIterator();
								 itr.hasNext(); ) {
								FloatingText trail = itr.next();
								if (trail.isRunning())
									trail.draw(canvas);
								else
									itr.remove();
							}
						}
					}
				}
			} catch (Exception ex) {
			} finally {
				if (canvas != null && holder != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setAlphabetOnly(boolean alphabetOnly) {
		this.alphabetOnly = alphabetOnly;
	}

	public void setBroadcaseListener(BroadcastListener listener) {
		this.listener = listener;
	}

	/**
	 * onArranged follows each row arrangement while input is enabled, onStateChanged carries
	 * whether the row holds more than two tiles, and onCompleted fires once setInputEnabled finds
	 * no neutral tile.
	 */
	public interface BroadcastListener {
		
		void onArranged();
		void onStateChanged(boolean recall);
		void onCompleted();
	}


	/**
	 * Starts a new draw thread each time the surface is created.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Thread thread = new Thread(this);
		drawThread = thread;
		running = true;
		thread.start();
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int surfaceFormat, int surfaceWidth, int surfaceHeight) {
		int h = surfaceHeight;
		int w = surfaceWidth;

		if (screenWidth != w || screenHeight != h) {
			busyDepth++;
			screenWidth = w;
			screenHeight = h;
			layoutTiles();
			busyDepth--;
		}
		try {
			if (background != null && !background.isRecycled()) {
				background.recycle();
			}
			background = null;
			Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.page_bg);
			if (tmp != null) {
				background = Bitmap.createScaledBitmap(tmp, screenWidth, screenHeight, false);
				if (background != tmp && !tmp.isRecycled())
					tmp.recycle();
			}
		} catch (Exception e) { }
	}

	/**
	 * Waits for the draw thread to finish, so nothing draws on the destroyed surface; an interrupt
	 * is passed on by restoring the thread's flag.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
		try {
			if (drawThread != null) drawThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		drawThread = null;
	}
}
