/*
 * Runs a word board of letter tiles on a SurfaceView. A background thread sleeps 50 ms between
 * frames and draws the grid, the word tray and floating numbers, while touches on the UI thread do
 * three things: they move tiles into or out of the tray, swap neighbouring grid tiles, or fire
 * special-tile effects. Grid tiles live in one SparseArray keyed by (first index << 5) + second
 * index. The tray is an ordered list of the same tile objects, and getText joins their active
 * letters into the current word. Board edits raise the busy counter so the render loop skips
 * frames, and the synchronized methods share the view's monitor with the drawing block. New tiles
 * come from fillWithWords and addWordTiles, which take words from the study pool and the
 * dictionary and ask the WordListener for each tile's letter and colours.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrivel.AppUtils;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.DictionaryManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Word puzzle board drawn on a SurfaceView: letter tiles sit on a square grid and
 * tapped or dragged tiles are collected in a tray above it to form a word.
 */
public class puzzle_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Callback pair used by the board: nextLetter is called with includeSpecialCards true from
     * addWordTiles and placeEqualsTile and with false only from findAdjacentLetter, and
     * onBoardChanged fires on every layoutTray call, where the tile count leaves out a tile being
     * dragged within the tray.
     */
    public interface WordListener {
        /** Returns a letter for a tile and writes its colours into outColors. */
        char nextLetter(int[] outColors, boolean includeSpecialCards);

        /** Called after the tray is laid out; true when it holds more than two tiles. */
        void onBoardChanged(boolean moveCompleted);
    }


    /**
     * Cells per side of the square grid; keys pack the second index into the low 5 bits, so values
     * above 32 would make keys of different cells collide.
     */
    private int gridSize = 6;
    /**
     * Null until setBroadcaseListener; while null, addWordTiles and placeEqualsTile skip the
     * letter setup of the tiles they create.
     */
    private WordListener listener = null;

    /**
     * Stays 0 until the first surfaceChanged runs updateLayout, which is why tile placement checks
     * nScreenWidth > 0 before computing pixel positions.
     */
    private int cellPx = 0;           // size of each grid cell in pixels
    /**
     * Time of the ACTION_DOWN that began the current gesture; isTap measures the gesture length
     * from it.
     */
    private long touchLastTimePressed = 0;
    /**
     * Down position, used by isTap and as the start point that ACTION_UP measures a swipe from.
     */
    private int touchLastX = 0;
    private int touchLastY = 0;
    /**
     * True while a gesture that hit a tile is running; a second ACTION_DOWN during it is handled
     * as a move, and ACTION_UP resets it.
     */
    private boolean touchDragMoved = false;

    /**
     * Checked by the render thread on every pass; volatile so a false written on another thread by
     * destroy or surfaceDestroyed ends the loop.
     */
    private volatile boolean running = true;

    /**
     * Holder from getHolder in initView; the render loop locks and posts its canvas.
     */
    private SurfaceHolder surface = null;

    /**
     * Inactive tiles moved off the grid by compactCells sit on keys 1024 higher (first index 32 or
     * more), so size() can exceed the number of cells in use.
     */
    private SparseArray<LetterTile> gridCells = null;  // key: (first index << 5) + second index
    /**
     * Tiles in word order; they are the same objects held in gridCells, so a tray tile also keeps
     * its grid key and home.
     */
    private ArrayList<LetterTile> tray = null;
    /**
     * Floating numbers added by addPath; run draws each while it is running and removes it
     * afterwards.
     */
    private ArrayList<FloatingText> fTexts = null;

    /**
     * Tray rectangle above the grid, set by updateLayout; onTouchEvent tests the dragged tile
     * against it with intersects to decide on a drop.
     */
    private RectF fr = null;
    private Paint gridLinesPaint = null;
    /**
     * Tile nearest the last ACTION_DOWN; applyPieceMove and trySwap act on it, and it stays set
     * after the gesture ends.
     */
    private LetterTile boardOrigin = null;
    /**
     * Static, so shared by every instance; updateLayout recycles the previous bitmap and rescales
     * a fresh one on each relayout.
     */
    static Bitmap checkBmap;

    /**
     * Scaled to the surface size in surfaceChanged and drawn first in each frame.
     */
    private Bitmap background = null;

    // Surface size, set in surfaceChanged
    static int nScreenWidth;
    /**
     * Static like the width, so all instances share the last surface size reported to any of them.
     */
    static int nScreenHeight;

    /**
     * Typeface from AppUtils that marks highlighted tiles via setTypeface; stays null if loading
     * throws in initView.
     */
    private Typeface special = null;
    /**
     * Font from the app assets passed with every letter change made through setLetterAndColors;
     * null if loading failed.
     */
    private Typeface base = null;
    /**
     * Nesting counter raised around board edits; while above zero the render loop sleeps and skips
     * drawing, so each increment is paired with a decrement in the same method.
     */
    private int busy = 0;
    /**
     * When true, fillWithWords accepts only words made of ASCII letters.
     */
    private boolean alphabetOnly = true;
    /**
     * When true, onTouchEvent consumes every event without acting on it.
     */
    private boolean inputLocked = false;


    //--------- PUBLIC INTERFACE ---------/

    public puzzle_word_draw_word(Context context) {
        super(context);
        initView(context);
    }

    public puzzle_word_draw_word(Context context, AttributeSet attributeSet) {
        // The three-argument constructor already calls initView, so this path runs it twice; the
        // second call repeats addCallback and replaces the collections and paint built by the
        // first.
        this(context, attributeSet, 0);
        initView(context);
    }

    public puzzle_word_draw_word(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        initView(context);
    }

    /**
     * Selects one tile that is not on the board for every letter of the word.
     * Returns the number of tiles selected, or -1 if a letter has no tile or the word is too short.
     */
    public int matchWord(String word) {
        // Words of two letters or fewer get -1 before any selection is changed.
        if (word.length() > 2) {
            // Clearing every selection first lets the selected flag mean "already used for this
            // word", so a repeated letter needs a second tile.
            for (int p=0;p<gridCells.size();p++) {
                LetterTile tile = gridCells.get(gridCells.keyAt(p));
                if (tile != null)
                    tile.setSelected(false);
            }

            int count = 0;
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                boolean found = false;
                for (int j = 0; j < gridCells.size(); j++) {
                    LetterTile tile = gridCells.get(gridCells.keyAt(j));
                    // Filled-style tiles never count here, unlike in countMatches. For "see" on a
                    // board with one free 'e', the second 'e' finds nothing and the result is -1.
                    if (tile != null
                            && !tile.isSelected()
                            && !tile.isFilledStyle()
                            && tile.getLetter() == c) {
                        tile.setSelected(true);
                        count++;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Tiles selected for earlier letters stay selected when a later letter fails.
                    return -1;
                }
            }

            // On success count always equals word.length(), since each letter adds exactly one or
            // returns.
            return count;
        }

        return -1;
    }

    public void destroy() {
        // Clearing running ends the render loop after its current pass; the thread is not joined.
        this.running = false;
        if (surface != null)
            surface.removeCallback(this);
        clearAll();

        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
        background = null;
    }

    public synchronized void setGridSize(int newSize) {
        // busy pauses drawing while tiles are added, and being synchronized keeps touch handling
        // and the drawing block out until the method finishes.
        busy++;
        gridSize = newSize;
        // Before surfaceChanged the width is 0, so cellPx keeps its old value and the tiles placed
        // below get no pixel home.
        if (nScreenWidth > 0) updateLayout();
        // Existing tiles are kept; the '=' tile and new words only fill empty cells and are placed
        // directly rather than dropped in.
        placeEqualsTile(false, 0);
        fillWithWords(false, 0);
        busy--;
    }

    void setLocked(boolean locked) {
        // Only onTouchEvent reads this flag; tiles can still change through the public methods
        // while locked.
        inputLocked = locked;
    }

    /**
     * Lays the tray out again without a hover position.
     */
    public void deselect() {
        // Passing -1 and no omitted tile re-centres every tray tile with no gap and notifies the
        // listener.
        layoutTray(-1, null);
    }

    /**
     * Clears all tiles and cleans up.
     */
    protected synchronized void clearAll() {
        if (gridCells != null) {
            // Stop all tile effects
            for (int i = 0; i < gridCells.size(); i++) {
                // Only tiles reporting active are stopped before the map is emptied.
                LetterTile tile = gridCells.get(gridCells.keyAt(i));
                if (tile != null && tile.isActive()) tile.stop();
            }
            gridCells.clear();
        }
        if (tray != null) tray.clear();
        if (fTexts != null) fTexts.clear();
    }

    /**
     * Shifts each tray tile towards the centre of the tray.
     */
    public void shiftTray() {
        // Integer half of the tray size is the pivot; tiles left of it move right and tiles right
        // of it move left.
        int center = this.tray.size()/2;

        for (int p = 0; p < this.tray.size(); p++) {
            LetterTile tile = this.tray.get(p);
            if (tile != null && tile.isActive()) {
                // Offset is a fifth of the tile width per place from the pivot: with four tiles of
                // width 100 the pivot is 2, and tiles 0 to 3 move by +40, +20, 0 and -20 px.
                int shiftedX = tile.getX() + (center - p)*tile.getWidth()/5;
                tile.moveTo(shiftedX, tile.getY(), true);
            }
        }
    }

    public String getText() {
        if (tray.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        // Inactive tray tiles are skipped, so the word can be shorter than the tray.
        for (LetterTile tile : tray) {
            if (tile.isActive())
                builder.append(tile.getLetter());
        }

        return builder.toString();
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent e) {
        // Returning true while locked still takes the gesture, so later events arrive here and are
        // ignored too.
        if (inputLocked)
            return true;

        final int cursorX = (int) e.getX();
        final int cursorY = (int) e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // If a previous ACTION_DOWN hit a tile and no ACTION_UP followed, this is false
                // and the case falls through to the move handling.
                if (!touchDragMoved) {
                    touchDragMoved = true;
                    touchLastTimePressed = System.currentTimeMillis();
                    touchLastX = cursorX;
                    touchLastY = cursorY;

                    // Identify which tile (if any) was touched
                    boardOrigin = null;
                    // Picks the tile with the lowest distanceScore, where -1 means the point
                    // misses that tile; ties keep the earlier key.
                    int minDistance = -1;
                    for (int p = 0; p < gridCells.size(); p++) {
                        LetterTile tile = gridCells.get(gridCells.keyAt(p));
                        if (tile == null) continue;
                        int dist = tile.distanceScore(cursorX, cursorY);
                        if (dist == -1) continue;
                        if (minDistance == -1 || minDistance > dist) {
                            minDistance = dist;
                            boardOrigin = tile;
                        }
                    }

                    // Only non-filled tiles hover and follow the finger; filled ones wait for the
                    // tap handling in ACTION_UP.
                    if (boardOrigin != null && !boardOrigin.isFilledStyle()) {
                        boardOrigin.setHovered(true);
                    }
                    if (boardOrigin == null) touchDragMoved = false;
                    // Returning false on ACTION_DOWN makes Android stop sending this gesture, so
                    // touches that miss every tile end here.
                    return boardOrigin != null;
                }
                // A down event while a touch is already running is handled like a move
            case MotionEvent.ACTION_MOVE:
                // While the dragged tile overlaps the tray, passing the cursor x makes layoutTray
                // open a gap at the slot the tile would drop into.
                if (boardOrigin != null && !boardOrigin.isFilledStyle()) {
                    boardOrigin.moveCenterTo(cursorX, cursorY, false);

                    boolean hover = boardOrigin.intersects(this.fr);
                    int trayX = hover ? cursorX : -1;

                    // A tile already in the tray is left out of the layout, so its old slot closes
                    // while it is dragged.
                    LetterTile moving = tray.contains(boardOrigin) ? boardOrigin : null;
                    layoutTray(trayX, moving);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Set when the tile must go back to its grid home at the end of the gesture.
                boolean snapBack = false;
                // A tap fires applyPieceMove on a filled tile; on any other tile it adds the tile
                // to the end of the tray or takes it out.
                if (touchDragMoved && isTap(touchLastX, cursorX, touchLastY, cursorY)) {
                    // Taps on a tile that is still animating are ignored.
                    if (boardOrigin != null && !boardOrigin.isAnimating()) {
                        if (boardOrigin.isFilledStyle()) applyPieceMove();
                        else if (!tray.contains(boardOrigin)) {
                            tray.add(tray.size(), boardOrigin);
                            layoutTray(-1, null);
                        } else {
                            tray.remove(boardOrigin);
                            layoutTray(-1, null);
                            snapBack = true;
                        }
                    }
                }
                else if (boardOrigin != null) {
                    // layoutTray gives the slot the cursor falls before: tray a, b, c with centres
                    // 160, 260, 360 and 460 (room for a fourth) and cursor 230 give slot 1, so the
                    // tile lands between a and b.
                    if (boardOrigin.intersects(this.fr)) {
                        int trayIndex = tray.contains(boardOrigin)
                                ? layoutTray(cursorX, boardOrigin)
                                : layoutTray(cursorX, null);

                        // Removing after the index is computed keeps it consistent with the layout
                        // that left this tile out.
                        if (tray.contains(boardOrigin))
                            tray.remove(boardOrigin);

                        tray.add(trayIndex, boardOrigin);
                        boardOrigin.setHovered(false);
                        layoutTray(-1, null);   // snap to tray layout, no hover
                    }
                    else if (tray.contains(boardOrigin)) {
                        tray.remove(boardOrigin);
                        layoutTray(-1, null);
                        snapBack = true;
                    }
                    else {
                        // A release away from the tray is a swipe: dx = +150 and dy = 40 with
                        // cellPx 162 calls trySwap(1, 0), the neighbour whose first index is one
                        // higher, one cell to the right.
                        boolean moved = false;
                        int dx = cursorX - touchLastX;
                        int dy = cursorY - touchLastY;
                        // A drift of more than one cell across the main axis cancels the swipe.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (Math.abs(dy) <= this.cellPx) {
                                moved = trySwap((dx > 0) ? 1 : -1, 0);
                            }
                        } else if (Math.abs(dx) <= this.cellPx) {
                            moved = trySwap(0, (dy > 0) ? 1 : -1);
                        }

                        // A cancelled or rejected swap sends the tile home.
                        snapBack = !moved;
                    }
                }

                if (snapBack) {
                    // Restores the full cell width that layoutTray may have narrowed while the
                    // tile sat in or hovered over the tray.
                    this.boardOrigin.moveHome(true);
                    this.boardOrigin.setSize(this.cellPx, this.cellPx);
                }

                this.touchDragMoved = false;
                break;
        }

        return true;
    }

    @Override
    public void run() {
        while (running) {
            Canvas canvas = null;
            try {
                if (surface != null && surface.getSurface().isValid()) {
                    // The sleep paces frames; with busy raised the pass draws nothing, and finally
                    // has no canvas to post.
                    Thread.sleep(50);
                    if (busy > 0) continue;

                    canvas = surface.lockCanvas();
                    // Drawing under the view's monitor keeps a frame from interleaving with the
                    // synchronized touch and board methods.
                    synchronized (this) {

                    canvas.drawBitmap(this.background, 0, 0, null);

                    // Draw tray border
                    if (this.fr != null)
                        canvas.drawRect(this.fr, this.gridLinesPaint);

                    if (gridCells != null && gridCells.size() > 0) {

                        // Draw grid cells that are not moving
                        for (int r = 0; r < this.gridSize; r++) {
                            for (int c = 0; c < this.gridSize; c++) {
                                LetterTile tile = gridCells.get((r * 32) + c);
                                if (tile != null && !tile.isMoving()) tile.draw(canvas);
                            }
                        }

                        // Draw tray
                        if (this.tray != null && !this.tray.isEmpty()) {
                            // Tray tiles also sit in gridCells, so a resting tray tile drawn above
                            // is drawn again here over the grid.
                            for (LetterTile tile : this.tray) {
                                if (tile.isActive())
                                    tile.draw(canvas);
                            }
                        }

                        // Draw moving tiles on top
                        for (int i = 0; i < gridCells.size(); i++) {
                            LetterTile tile = gridCells.get(gridCells.keyAt(i));
                            if (tile != null && tile.isMoving())
                                tile.draw(canvas);
                        }

                        if (this.fTexts != null && !this.fTexts.isEmpty()) {
                            Iterator<FloatingText> itt = this.fTexts.listIterator();
                            // Removing finished texts through the iterator avoids a
                            // ConcurrentModificationException during the loop.
                            while (itt.hasNext()) {
                                FloatingText text = itt.next();
                                if (text.isRunning()) text.draw(canvas);
                                else itt.remove();
                            }
                        }
                    }
                    }
                }
            }
            catch (Exception e)
            {
            } finally {
                // Posting in finally releases the canvas even when drawing threw; the empty catch
                // swallows the exception.
                if (canvas != null && surface != null)
                    surface.unlockCanvasAndPost(canvas);
            }

        }
    }

    public void setAlphabetOnly(boolean alphabetsOnly) {
       this.alphabetOnly = alphabetsOnly;
    }

    /**
     * findAdjacentLetter calls nextLetter without a null check, so this must be set before tiles
     * are placed or special tiles are tapped.
     */
    public void setBroadcaseListener(WordListener myListener) {
        this.listener = myListener;
    }

    /**
     * Sizing methods
     */
    @Override
    public synchronized void surfaceChanged(SurfaceHolder surfaceHolder, int format, int _width, int _height) {
        // The layout is rebuilt only on a real size change, and compactCells(false) then
        // recomputes every tile's size and home from its key.
        if (nScreenWidth != _width || nScreenHeight != _height) {
            busy++;
            nScreenWidth = _width;
            nScreenHeight = _height;
            updateLayout();
            compactCells(false);
            busy--;
        }

        try {
            if (background != null && !background.isRecycled())
                background.recycle();

            // The background is decoded again on every call; the source is recycled unless
            // createScaledBitmap returned it unchanged.
            Bitmap source = BitmapFactory.decodeResource(getResources(),R.drawable.plain_sky_cloudy_bg);
            if (source != null) {
                background = Bitmap.createScaledBitmap(source, nScreenWidth, nScreenHeight, false);
                if (background != source && !source.isRecycled())
                    source.recycle();
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Each surface creation starts a new render thread, and running is reset because a
        // previous surfaceDestroyed cleared it.
        Thread thread = new Thread(this);
        running = true;
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The render loop ends after its current pass.
        running = false;
    }

    public int countMatches(String w) {

        // Unlike matchWord, two-letter words are counted; only shorter ones give 0.
        if (w.length() < 2)
            return 0;

        for (int p=0;p<gridCells.size();p++) {
            LetterTile tile = gridCells.get(gridCells.keyAt(p));
            if (tile != null)
                tile.setSelected(false);
        }

        // Each letter claims one distinct unselected tile, filled or not, and the matched tiles
        // stay selected. With board letters a and b, "aab" gives a, then nothing for the second a,
        // then b: 2.
        int count = 0;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            for (int j = 0; j < gridCells.size(); j++) {
                LetterTile tile = gridCells.get(gridCells.keyAt(j));
                if (tile != null
                        && !tile.isSelected()
                        && tile.getLetter() == c) {
                    tile.setSelected(true);
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    public synchronized void clearTray() {
        busy++;
        // Each tray tile gets a home at the screen's right edge at its current height, animates
        // there and is marked done; refill later removes any tile whose isActive is false.
        for (LetterTile tile : this.tray) {
            tile.setHome(nScreenWidth, tile.getY(), true);
            tile.moveHome(true);
            tile.markDone();
        }

        tray.clear();
        busy--;
    }

    public void spawnPath(int value) {
        // The number starts at the tray's bottom centre and is aimed two cells higher.
        addPath(value,(int)this.fr.centerX(), (int)this.fr.bottom, cellPx*2);
    }

    public synchronized void refill(boolean randomize) {

        LetterTile tile;
        busy++;
        // A removal shifts later SparseArray indices down, so p-- makes the loop look at the same
        // index again.
        for (int p = 0; p < gridCells.size(); p++) {
            int key = gridCells.keyAt(p);
            tile = gridCells.get(key);
            if (tile != null && !tile.isActive()) {
                tile.stop();
                gridCells.remove(key);
                p--;

                // A removed tile also leaves the tray, so getText and layoutTray no longer see it.
                if (tray.contains(tile))
                    tray.remove(tile);
            }
        }

        // Remaining tiles fall to the high end of each line, and the value returned sets how many
        // cells above its slot each new tile starts.
        int freeSlots = compactCells(true);
        // With randomize set, a fresh '=' tile goes in before the words.
        if (randomize)
            placeEqualsTile(true, freeSlots);
        fillWithWords(true, freeSlots);
        busy--;
    }


    //--------- PRIVATE HELPERS ---------/

    private void initView(Context context) {
        // 49 is only the starting capacity; the SparseArray grows as keys are added.
        gridCells = new SparseArray<LetterTile>(49);
        tray = new ArrayList<LetterTile>();
        tray.clear();

        fTexts = new ArrayList<FloatingText>();
        fTexts.clear();

        fr = new RectF();
        gridLinesPaint = new Paint();
        gridLinesPaint.setStrokeWidth(3);
        gridLinesPaint.setColor(Color.GRAY);
        gridLinesPaint.setStyle(Paint.Style.STROKE);

        surface = this.getHolder();
        // Failures while registering the callback or loading fonts are swallowed, leaving special
        // or base null.
        try {
            surface.addCallback(this);
            special = AppUtils.getAppTypeface(context);
            base = Typeface.createFromAsset(context.getAssets(), "phonetic/courier.ttf");
        }
        catch(Exception eerr) {
        }
    }

    /** Recompute all layout values from the current screen dimensions. */
    private void updateLayout() {
        // Integer division comes first: width 1080 and gridSize 6 give 180 * 0.9 = 162 px cells, a
        // 972 px grid and 54 px side margins.
        cellPx = (int)((nScreenWidth/gridSize)*0.9f);
        int gridWidth = cellPx * gridSize;
        int margin = (nScreenWidth - gridWidth) / 2;
        // gridHeight is the y of the grid's top edge, 1920 - 54 - 972 = 894 for height 1920. The
        // tray then spans x 27 to 1053 and y max(2, 894 - 162 - 108) = 624 to 840: one cell plus
        // one margin tall, ending a margin above the grid.
        int gridHeight = nScreenHeight - margin - gridWidth;

        // Tray area above the grid
        fr.set(margin/2, Math.max(2, gridHeight - cellPx - (margin*2)), nScreenWidth - (margin/2), gridHeight - margin);

        try {
            // The shared bitmap is rebuilt at two thirds of a cell, 108 px in that example; errors
            // leave it as it was.
            if (checkBmap != null)
                checkBmap.recycle();
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.star_check_swatch);
            checkBmap = Bitmap.createScaledBitmap(source, cellPx*2/3, cellPx*2/3, false);
            if (checkBmap != source)
                source.recycle();
        }
        catch (Exception e) {}
    }

    /**
     * Handles a tap on a tile lying on the board; chess-symbol tiles trigger special effects.
     */
    private void applyPieceMove() {
        if (boardOrigin == null)
            return;

        // p serves as the loop counter in several cases below and starts at 0 for each.
        int p = 0;
        int pickedRow = -1;
        int pickedCol = -1;
        char letter = ' ';
        // Finds boardOrigin's key and leaves it as the only selected tile; the first index comes
        // from the bits above 5, the second from the low 5 bits.
        for (int q = 0; q < gridCells.size(); q++) {
            int key = gridCells.keyAt(q);
            LetterTile tile = gridCells.get(key);
            if (tile == null)
                continue;

            if (boardOrigin == tile) {
                pickedRow = key >> 5;
                pickedCol = key & 31;
                letter = tile.getLetterChar();
                tile.setSelected(true);
            } else {
                tile.setSelected(false);
            }
        }

        // Nothing happens if boardOrigin is no longer in gridCells.
        if (pickedRow == -1 || pickedCol == -1)
            return;

        int[] specialColor = new int[]{0, 0};
        switch (letter) {
            case '\u2654': {
                markOrthogonal(pickedRow, pickedCol, letter, false);
                markDiagonal(pickedRow, pickedCol, letter, false);
                busy++;
                for (; p < gridCells.size(); p++) {
                    LetterTile tile = gridCells.get(gridCells.keyAt(p));
                    if (tile != null && tile.isSelected()) {
                        // Each axis moves by -50 to 49 px: Math.random() * 100 truncates to 0..99,
                        // then 50 is taken off.
                        tile.setHome(tile.getX() + (int) (Math.random() * 100) - 50,
                                tile.getY() + (int) (Math.random() * 100) - 50, true);
                        tile.moveHome(true);
                        tile.markDone();
                    }
                }
                busy--;
                // Handler() binds to the calling thread's Looper, here the UI thread that
                // delivered the touch, so the delayed refill runs there.
                new Handler().postDelayed(() -> refill(false), 2000L);
                return;
            }

            // Gives the special typeface to filled tiles sharing the picked tile's first index,
            // then to those sharing its second index; the picked tile matches both.
            case '\u2655':
                for (int depth = 0; depth < gridSize; depth++) {
                    LetterTile tile = gridCells.get((pickedRow << 5) + depth);
                    if (tile != null && tile.isFilledStyle())
                        tile.setTypeface(special);
                }
                for (; p < gridSize; p++) {
                    LetterTile tile = gridCells.get((p << 5) + pickedCol);
                    if (tile != null && tile.isFilledStyle())
                        tile.setTypeface(special);
                }
                return;

            // Stops and removes the picked tile and every tile after it up to second index
            // gridSize-1 on the same first index; break reaches the refill at the end, which also
            // balances this busy++.
            case '\u2656':
                busy++;
                for (; pickedCol < gridSize; pickedCol++) {
                    int key = (pickedRow << 5) + pickedCol;
                    LetterTile tile = gridCells.get(key);
                    if (tile != null) {
                        tile.stop();
                        gridCells.remove(key);
                    }
                }
                break;

            // Only filled tiles join the fill because bulk is true; every selected tile, the
            // picked one included, takes one neighbour's letter and its colours.
            case '\u2657': {
                markOrthogonal(pickedRow, pickedCol, letter, true);
                markDiagonal(pickedRow, pickedCol, letter, true);
                char findLetter = findAdjacentLetter(pickedRow, pickedCol, specialColor);
                for (; p < gridCells.size(); p++) {
                    LetterTile tile = gridCells.get(gridCells.keyAt(p));
                    if (tile != null && tile.isSelected()) {
                        tile.setLetterAndColors(findLetter, specialColor, base);
                        tile.setSize(cellPx, cellPx);
                    }
                }
                return;
            }

            case '\u2658': {
                LetterTile tile = gridCells.get(((pickedRow + 1) << 5) + pickedCol);
                char findLetter;
                if (tile != null) {
                    findLetter = tile.getLetterChar();
                    tile.getColors(specialColor);
                } else {
                    findLetter = ' ';
                }
                if (findLetter >= '\u2654' || findLetter == ' ')
                    findLetter = findAdjacentLetter(pickedRow, pickedCol, specialColor);

                for (; pickedRow >= 0; pickedRow--) {
                    LetterTile item = gridCells.get((pickedRow << 5) + pickedCol);
                    if (item != null && item.isFilledStyle()) {
                        item.setLetterAndColors(findLetter, specialColor, base);
                        item.setSize(cellPx, cellPx);
                    }
                }
                return;
            }

            // Mirror of the previous case: the letter comes from first index - 1 and is copied
            // from the picked tile up to first index gridSize-1.
            case '\u2659': {
                LetterTile tile = gridCells.get(((pickedRow - 1) << 5) + pickedCol);
                char findLetter;
                if (tile != null) {
                    findLetter = tile.getLetterChar();
                    tile.getColors(specialColor);
                } else {
                    findLetter = ' ';
                }
                if (findLetter >= '\u2654' || findLetter == ' ')
                    findLetter = findAdjacentLetter(pickedRow, pickedCol, specialColor);

                for (; pickedRow < gridSize; pickedRow++) {
                    LetterTile item = gridCells.get((pickedRow << 5) + pickedCol);
                    if (item != null && item.isFilledStyle()) {
                        item.setLetterAndColors(findLetter, specialColor, base);
                        item.setSize(cellPx, cellPx);
                    }
                }
                return;
            }

            // Same rule along the second index: the letter comes from second index + 1 and is
            // copied from the picked tile down to second index 0.
            case '\u265a': {
                int xorig = pickedRow << 5;
                LetterTile tile = gridCells.get(xorig + pickedCol + 1);
                char findLetter;
                if (tile != null) {
                    findLetter = tile.getLetterChar();
                    tile.getColors(specialColor);
                } else {
                    findLetter = ' ';
                }
                if (findLetter >= '\u2654' || findLetter == ' ')
                    findLetter = findAdjacentLetter(pickedRow, pickedCol, specialColor);

                for (; pickedCol >= 0; pickedCol--) {
                    LetterTile item = gridCells.get(xorig + pickedCol);
                    if (item != null && item.isFilledStyle()) {
                        item.setLetterAndColors(findLetter, specialColor, base);
                        item.setSize(cellPx, cellPx);
                    }
                }
                return;
            }

            // The letter comes from second index - 1 and is copied from the picked tile up to
            // second index gridSize-1.
            case '\u265b': {
                int xorig = pickedRow << 5;
                LetterTile tile = gridCells.get(xorig + pickedCol - 1);
                char findLetter;
                if (tile != null) {
                    findLetter = tile.getLetterChar();
                    tile.getColors(specialColor);
                } else {
                    findLetter = ' ';
                }
                if (findLetter >= '\u2654' || findLetter == ' ')
                    findLetter = findAdjacentLetter(pickedRow, pickedCol, specialColor);

                for (; pickedCol < gridSize; pickedCol++) {
                    LetterTile item = gridCells.get(xorig + pickedCol);
                    if (item != null && item.isFilledStyle()) {
                        item.setLetterAndColors(findLetter, specialColor, base);
                        item.setSize(cellPx, cellPx);
                    }
                }
                return;
            }

            // A random filled neighbour's letter is chosen, and the picked tile plus every filled
            // tile with that letter get the special typeface.
            case '\u265c': {
                char findLetter = findAdjacentLetter(pickedRow, pickedCol, specialColor);
                LetterTile tile = gridCells.get((pickedRow << 5) + pickedCol);
                if (tile != null)
                    tile.setTypeface(special);

                for (; p < gridCells.size(); p++) {
                    LetterTile item = gridCells.get(gridCells.keyAt(p));
                    if (item != null && item.getLetterChar() == findLetter && item.isFilledStyle())
                        item.setTypeface(special);
                }
                return;
            }

            // Offsets are not bounds-checked; while gridSize stays below 32, keys that step past
            // an edge hold no tile.
            case '\u265d':
                // Surrounding 3x3 block
                for (int dr = -1; dr < 2; dr++) {
                    for (int dc = -1; dc < 2; dc++) {
                        LetterTile tile = gridCells.get(((pickedRow + dr) << 5) + pickedCol + dc);
                        if (tile != null && tile.isFilledStyle())
                            tile.setTypeface(special);
                    }
                }
                return;

            // Stops and removes every tile sharing the picked first index, then every tile sharing
            // its second index; the refill at the end fills the cross.
            case '\u265e':
                busy++;
                for (int depth = 0; depth < gridSize; depth++) {
                    int key = (pickedRow << 5) + depth;
                    LetterTile tile = gridCells.get(key);
                    if (tile != null) {
                        tile.stop();
                        gridCells.remove(key);
                    }
                }
                for (int depth = 0; depth < gridSize; depth++) {
                    int key = (depth << 5) + pickedCol;
                    LetterTile tile = gridCells.get(key);
                    if (tile != null) {
                        tile.stop();
                        gridCells.remove(key);
                    }
                }
                break;

            default: {
                // A tile with no filled side neighbour only gets the special typeface.
                if (isIsolated(pickedRow, pickedCol)) {
                    LetterTile tile = gridCells.get((pickedRow << 5) + pickedCol);
                    if (tile != null)
                        tile.setTypeface(special);
                    return;
                }

                // Flood fill through filled tiles with the same letter; the count below includes
                // the picked tile.
                markOrthogonal(pickedRow, pickedCol, letter, true);

                int count = 0;
                for (int q = 0; q < gridCells.size(); q++) {
                    LetterTile tile = gridCells.get(gridCells.keyAt(q));
                    if (tile != null && tile.isSelected())
                        count++;
                }

                // Example: the picked tile plus three linked same-letter tiles gives 4, so a
                // floating 1 appears and hintCount rises by 1.
                if (count > 3) {
                    int extra = count - 3;
                    addPath(extra, this.boardOrigin.getX(), this.boardOrigin.getY(), cellPx*2);
                    StudySession.getInstance().hintCount += extra;
                }

                for (; p < gridCells.size(); p++) {
                    LetterTile tile = gridCells.get(gridCells.keyAt(p));
                    if (tile == null || !tile.isSelected()) continue;
                    // Groups of three or more get the special typeface; a group of two shakes
                    // instead.
                    if (count > 2) tile.setTypeface(special);
                    else tile.shake();
                }
                return;
            }
        }

        // Only the two removal cases get here, and this busy-- balances their busy++.
        refill(false);
        busy--;
    }

    /**
     * Adds tiles for the letters of a word that are not yet free on the board, until
     * the board holds {@code limit} tiles.
     */
    private void addWordTiles(String word, int limit, boolean dropIn, int heightOffset) {
        // Same geometry as updateLayout: border is the side margin and gridHeight the grid's top
        // y.
        int border = (nScreenWidth - gridSize * cellPx) / 2;
        int gridHeight = nScreenHeight - border - (gridSize * cellPx);

        for (int p = 0; p < gridCells.size(); p++) {
            LetterTile tile = gridCells.get(gridCells.keyAt(p));
            if (tile != null)
                tile.setSelected(false);
        }

        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            boolean missing = true;
            // With dropIn, filled tiles cannot stand in for a letter.
            for (int j = 0; j < gridCells.size(); j++) {
                LetterTile tile = gridCells.get(gridCells.keyAt(j));
                if (tile != null
                        && !tile.isSelected()
                        && (!dropIn || !tile.isFilledStyle())
                        && tile.getLetter() == c) {
                    tile.setSelected(true);
                    missing = false;
                    break;
                }
            }

            // A new tile is made for a letter with no free match. Once the board holds 49 or more
            // tiles, one is also made 3 times in 5 even after a match: the roll is 0 to 4 and even
            // values pass.
            if (missing || (49 <= gridCells.size() && (int) (Math.random() * 5) % 2 == 0)) {
                LetterTile word2 = new LetterTile();
                if (listener != null) {
                    // The tile is prepared with the word's letter, then given the letter and
                    // colours the listener returns, special cards allowed.
                    word2.initPaints(c);
                    int[] specialColor = new int[]{0, 0};
                    word2.setLetterAndColors(listener.nextLetter(specialColor, true), specialColor, base);
                    word2.setSelected(true);
                }

                int[] position = new int[]{0, 0};
                // When every grid cell is taken the new tile is not stored.
                if (findFreeSlot(dropIn, position)) {
                    if (nScreenWidth > 0) {
                        // pos[0] is the first index and sets x; pos[1] is the second index and
                        // sets y.
                        int x = position[0] * cellPx + border;
                        int y = position[1] * cellPx + gridHeight;
                        word2.setSize(cellPx, cellPx);
                        // Drop-in tiles get a home heightOffset cells above the slot, then the
                        // slot itself with the true flag. Half of them then take a filled
                        // neighbour's letter in place of the listener's.
                        if (dropIn) {
                            word2.setHome(x, y - cellPx * heightOffset, false);
                            word2.setHome(x, y, true);
                            word2.moveHome(false);
                            if (Math.random() > 0.5) {
                                int[] colors = new int[]{0, 0};
                                word2.setLetterAndColors(findAdjacentLetter(position[0], position[1], colors), colors, base);
                            }
                        } else {
                            word2.setHome(x, y, false);
                        }
                    }
                    // The key uses the same packing as everywhere else.
                    gridCells.put((position[0] << 5) + position[1], word2);
                }

                // Returns as soon as the board reaches limit, possibly before later letters are
                // checked.
                if (gridCells.size() >= limit)
                    return;
            }
        }
    }

    /**
     * Fills empty grid cells with letters of words from the study pool and the word list.
     */
    private void fillWithWords(boolean idleLoad, int heightOffset) {
        // With alphabetOnly set, only all-ASCII-letter words pass this pattern.
        Pattern pattern = Pattern.compile("^[a-zA-Z]*$");
        // This is the target tile count and never changes; every loop below runs until
        // gridCells.size() reaches it.
        int remaining = gridSize*gridSize;

        // Add some words from the main word bank
        Map itemData;
        // Draws study-pool entries until the pool returns null or the board is full. A continue
        // jumps to the while test, so a rejected entry still moves on to the next.
        do {
            itemData = StudySession.getInstance().nextPoolEntry();
            if (itemData != null) {
                // The item name is stripped of HTML before its length and letters are checked.
                String x = AppUtils.stripHtmlTags((String) itemData.get("ItemName"));

                int count = x.length();
                if (count > 2 && count <= remaining) {
                    x = x.toLowerCase(Locale.US);
                    if (!alphabetOnly || pattern.matcher(x).matches()) {
                        // With 30 of 36 cells used and "stone" sharing 2 letters, 3 tiles are
                        // needed and 6 cells are free, so it is kept. It is skipped if all 5
                        // letters are already there, or, on an idle load, if none are.
                        if (gridCells.size() > 0) { // Prefer words sharing letters with the board
                            int depth = countMatches(x);
                            if ((idleLoad && depth <= 0)
                                    || depth == count
                                    || remaining - gridCells.size() < count - depth)
                                continue;
                        }

                        addWordTiles(x, remaining, idleLoad, heightOffset);
                    }
                }
            }
        }
        while (gridCells.size() < remaining && itemData != null);

        // Backup list of words
        if (gridCells.size() < remaining) {

            // Dictionary entries fill whatever the pool could not.
            List<Map.Entry<String, Map<String, String>>> wordList = DictionaryManager.getInstance().getEntryList();
            if (wordList != null && wordList.size() > 0) {
                SecureRandom random = new SecureRandom();

                // jj caps attempts at the list size, but entries turned away by either continue
                // skip iterations++ and do not count; a null value map ends the loop.
                int jj = wordList.size(), iterations = 0;
                Map<String, String> value;
                do {
                    Map.Entry<String, Map<String, String>> tree = wordList.get(random.nextInt(jj));
                    int count = tree.getKey().length();
                    value = tree.getValue();
                    if (count > 2 && count <= remaining && value != null) {
                        String str = tree.getKey().toLowerCase(Locale.US);
                        if (alphabetOnly && !pattern.matcher(str).matches())
                            continue;

                        if (gridCells.size() > 0) { // Prefer words sharing letters with the board
                            int x = countMatches(str);
                            if ((idleLoad && x <= 0)
                                    || (x == count && 49 > gridCells.size())
                                    || remaining - gridCells.size() < count - x)
                                continue;
                        }

                        addWordTiles(str, remaining, idleLoad, heightOffset);
                        // The dictionary key joins the study pool.
                        StudySession.getInstance().addToPool(tree.getKey());
                    }
                    iterations++;
                }
                while (iterations < jj && gridCells.size() < remaining && value != null);

                // Last pass: random words of three or more letters, without the letter-sharing
                // tests, until the board is full.
                while (gridCells.size() < remaining) {
                    // The index is a random value below 500000 reduced modulo the list size.
                    Map.Entry<String, Map<String, String>> tree = wordList.get((int) (500000 * Math.random()) % wordList.size());
                    if (tree.getKey().length() <= 2 || tree.getValue() == null)
                        continue;

                    String str = tree.getKey().toLowerCase(Locale.US);
                    if (this.alphabetOnly && !pattern.matcher(str).matches())
                        continue;

                    addWordTiles(str, remaining, idleLoad, heightOffset);
                    StudySession.getInstance().addToPool(tree.getKey());
                }
            }
        }
    }

    /**
     * Swaps the picked tile with its neighbour when the swap lines up more than two matching tiles.
     */
    private boolean trySwap(int rowDelta, int colDelta) {
        // Returns true only when the swap is made; the selection flags it sets are left as they
        // are.
        if (boardOrigin == null)
            return false;

        char origChar = ' ';
        int origRow = -1;
        int origCol = -1;

        // Locates boardOrigin's key and makes it the only selected tile, as in applyPieceMove.
        for (int p = 0; p < gridCells.size(); p++) {
            int key = gridCells.keyAt(p);
            LetterTile tile = gridCells.get(key);
            if (tile == null)
                continue;

            if (this.boardOrigin == tile) {
                origRow = key >> 5;
                origCol = key & 31;
                origChar = tile.getLetterChar();
                tile.setSelected(true);
            } else {
                tile.setSelected(false);
            }
        }

        if (origRow == -1 || origCol == -1)
            return false;

        // The deltas move along the first and second index; the target is not bounds-checked, and
        // a key off the grid finds no tile.
        int row = origRow + rowDelta;
        int col = origCol + colDelta;
        int xorig = (row << 5) + col;

        LetterTile tile = gridCells.get(xorig);
        // No neighbour, or two filled tiles with the same letter, means the swap would change
        // nothing.
        if (tile == null || (tile.getLetterChar() == boardOrigin.getLetterChar()
                && tile.isFilledStyle() && boardOrigin.isFilledStyle()))
            return false;

        boolean success = false;
        // Tests the picked letter in the target cell. The target is pre-selected so the run cannot
        // pass through it, and boardOrigin, already selected, blocks its old cell. Example: filled
        // 'e' tiles at the target line's second indexes 0 and 1 plus the picked 'e' make three, so
        // the swap is accepted.
        if (origChar < '\u2654' && boardOrigin.isFilledStyle()) {
            // Run of the picked letter along the target's column index
            tile.setSelected(true);
            markRunSecond(row, col, origChar);
            tile.setSelected(false);

            int depth = 0;
            for (int p = 0; p < gridCells.size(); p++) {
                LetterTile piece = gridCells.get(gridCells.keyAt(p));
                // The count stops at the third selected tile: boardOrigin plus two run tiles.
                if (piece != null && piece.isSelected() && ++depth > 2) {
                    success = true;
                    break;
                }
            }

            // Failing that, the same test runs along the first index with markRun after clearing
            // all selections.
            if (!success) {
                for (int p = 0; p < gridCells.size(); p++) {
                    LetterTile piece = gridCells.get(gridCells.keyAt(p));
                    if (piece != null)
                        piece.setSelected(false);
                }

                // Run of the picked letter along the target's row index
                boardOrigin.setSelected(true);
                tile.setSelected(true);
                markRun(row, col, origChar);
                tile.setSelected(false);

                depth = 0;
                for (int p = 0; p < gridCells.size(); p++) {
                    LetterTile piece = gridCells.get(gridCells.keyAt(p));
                    if (piece != null && piece.isSelected() && ++depth > 2) {
                        success = true;
                        break;
                    }
                }
            }
        }

        // Checks the neighbour's letter landing in the picked cell, only for a filled, non-symbol
        // neighbour and only if the first check failed; this time boardOrigin is the pre-selected
        // blocker.
        if (!success && tile.getLetterChar() < '\u2654' && tile.isFilledStyle()) {
            for (int p = 0; p < gridCells.size(); p++) {
                LetterTile piece = gridCells.get(gridCells.keyAt(p));
                if (piece != null)
                    piece.setSelected(false);
            }

            // Run of the neighbour's letter at the picked tile's place
            tile.setSelected(true);
            boardOrigin.setSelected(true);
            markRunSecond(origRow, origCol, tile.getLetterChar());
            boardOrigin.setSelected(false);

            int depth = 0;
            for (int p = 0; p < gridCells.size(); p++) {
                LetterTile piece = gridCells.get(gridCells.keyAt(p));
                if (piece != null && piece.isSelected() && ++depth > 2) {
                    success = true;
                    break;
                }
            }

            if (!success) {
                for (int p = 0; p < gridCells.size(); p++) {
                    LetterTile piece = gridCells.get(gridCells.keyAt(p));
                    if (piece != null)
                        piece.setSelected(false);
                }

                tile.setSelected(true);
                boardOrigin.setSelected(true);
                markRun(origRow, origCol, tile.getLetterChar());
                boardOrigin.setSelected(false);

                depth = 0;
                for (int p = 0; p < gridCells.size(); p++) {
                    LetterTile piece = gridCells.get(gridCells.keyAt(p));
                    if (piece != null && piece.isSelected() && ++depth > 2) {
                        success = true;
                        break;
                    }
                }
            }
        }

        if (success) {
            // Keys and homes are swapped together so grid lookup and drawn position stay in step.
            gridCells.put((origRow << 5) + origCol, tile);
            gridCells.put(xorig, boardOrigin);

            int parx = boardOrigin.getHomeX();
            int pary = boardOrigin.getHomeY();
            boardOrigin.setHome(tile.getHomeX(), tile.getHomeY(), true);
            tile.setHome(parx, pary, true);

            boardOrigin.moveHome(true);
            tile.moveHome(true);
        }
        return success;
    }

    /** Selects the run of filled tiles with the given letter through (row, col), stepping along col. */
    private void markRunSecond(int row, int col, char letter) {

        // The start cell is never tested, and recursion stops at selected cells, so callers
        // pre-select cells the run must not cross; both directions along the second index are
        // followed.
        LetterTile tile;
        if ((col - 1) >= 0) {
            tile = gridCells.get((row << 5) + col - 1);
            if (tile != null && tile.getLetterChar() == letter && tile.isFilledStyle() && !tile.isSelected()) {
                tile.setSelected(true);
                markRunSecond(row, col - 1, letter);
            }
        }

        if ((col + 1) < gridSize) {
            tile = gridCells.get((row << 5) + col + 1);
            if (tile != null && tile.getLetterChar() == letter && tile.isFilledStyle() && !tile.isSelected()) {
                tile.setSelected(true);
                markRunSecond(row, col + 1, letter);
            }
        }
    }

    /**
     * With rowOnly, active tiles fall toward second index gridSize-1 in each first-index line and
     * inactive ones are parked; the method then returns the largest draw value left over. Without
     * it, every tile is resized and re-homed from its key and 0 is returned.
     */
    private int compactCells(boolean rowOnly) {

        // Block out board
        int border = (nScreenWidth - gridSize * cellPx) / 2;
        int gridHeight = nScreenHeight - border - (gridSize * cellPx);

        int vacated = 0;
        LetterTile tile;
        if (rowOnly) {

            // Active tiles drop to the end of each line; inactive ones are parked on keys outside the grid
            for (int x = 0; x < gridSize; x++) {
                // Scanning down from gridSize-1, each active tile goes to draw. Example with
                // gridSize 6 and tiles at 1 and 4: 4 moves to 5, 1 moves to 4, and draw ends at 3.
                // The key at draw is always free by then, since an inactive tile that was there
                // has been parked.
                int draw = gridSize - 1;
                for (int k = gridSize - 1; k >= 0; k--) {
                    int baseVal = (x << 5);
                    int mark = baseVal + k;

                    tile = gridCells.get(mark);
                    if (tile != null) {
                        if (tile.isActive()) {
                            if (k != draw) {
                                int desX = border + x * cellPx;
                                int desY = gridHeight + cellPx * draw;

                                // A tile whose stored home already equals the target keeps its old
                                // key.
                                if (desX != tile.getHomeX() || desY != tile.getHomeY()) {
                                    gridCells.remove(mark);
                                    tile.setHome(desX, desY, true);
                                    tile.moveHome(false);
                                    gridCells.put(baseVal + draw, tile);
                                }
                            }

                            draw--;
                        } else {
                            // Parking adds 1024, that is 32 to the first index, until a free key
                            // is found, so the tile leaves the grid range the draw loop covers.
                            gridCells.remove(mark);
                            do {
                                mark += (1 << 10);
                            } while (gridCells.indexOfKey(mark) >= 0);
                            gridCells.put(mark, tile);
                        }
                    }
                }

                // vacated is one less than the most empty cells in any line, 3 for four empty;
                // full lines end with draw -1 and never beat the starting 0.
                if (draw > vacated) vacated = draw;
            }
            return vacated;
        }

        // Every entry, parked ones included, loses its selection and gets full cell size and an
        // unanimated home: first index times cellPx right of the border, second index times cellPx
        // below the grid top.
        for (int p = 0; p < gridCells.size(); p++) {
            int key = gridCells.keyAt(p);
            tile = gridCells.get(key);
            if (tile != null) {
                tile.setSelected(false);
                tile.setSize(cellPx, cellPx);

                int desX = border + (key >> 5) * cellPx;
                int desY = gridHeight + (key & 31) * cellPx;
                tile.setHome(desX, desY, false);
            }
        }

        return vacated;
    }

    /**
     * Centres tray tiles in fr, skipping omit and leaving a gap where xtouch falls. Returns the
     * gap slot, or the number of tiles laid out when there is no gap. Example: fr left 10, width
     * 600, cellPx 100, three tiles, xtouch 230: four 100 px slots centred at 160 to 460, the gap
     * at slot 1, tiles at 160, 360 and 460, result 1.
     */
    private int layoutTray(int xtouch, LetterTile omit) {

        int moveWidth = tray.size() - (omit == null ? 0 : 1);

        // The listener hears about every layout, including hover updates during a drag.
        if (listener != null)
            listener.onBoardChanged(moveWidth > 2);

        // With nothing to lay out, 0 is returned, so a drop onto an empty tray inserts at index 0.
        if (moveWidth <= 0)
            return 0;

        boolean bDalevelUp = false;
        int trayLen = tray.size() + (xtouch != -1 ? 1 : 0);
        trayLen -= (omit == null ? 0 : 1);
        // Slots shrink below a cell only when they would not fit; trayLen is at least moveWidth
        // here, so it is never 0.
        int tw = Math.min(this.cellPx, (int) (this.fr.width() / trayLen));
        // First centre is half a slot in from the row's left end, and the row of trayLen slots is
        // centred in fr.
        int xrem = (int) (this.fr.left + ((this.fr.width() - (trayLen * tw) + tw) / 2));
        int yrem = (int) (this.fr.top + this.fr.height() / 2);
        int k = 0;
        for (LetterTile tile : this.tray) {
            if (omit != null && omit.equals(tile))
                continue;

            int desx = xrem + k * tw;
            // The first slot whose centre lies right of xtouch is left empty and its index becomes
            // the result.
            if (!bDalevelUp && xtouch != -1 && xtouch < desx) {
                bDalevelUp = true;
                moveWidth = k;
                k++;
                desx = xrem + k * tw;
            }

            // Width takes the slot width while height stays a full cell; the omitted tile is not
            // resized.
            tile.setSize(tw, this.cellPx);
            tile.moveCenterTo(desx, yrem, true);
            k++;
        }

        return moveWidth;
    }

    /** Selects the run of filled tiles with the given letter through (row, col), stepping along row. */
    private void markRun(int findRow, int findCol, char letter) {

        LetterTile tile;
        // Same rules as markRunSecond, following the first index instead.
        if ((findRow - 1) >= 0) {
            int mark = ((findRow-1) << 5) + findCol;
            tile = gridCells.get(mark);
            if (tile != null && tile.getLetterChar() == letter && tile.isFilledStyle() && !tile.isSelected()) {
                tile.setSelected(true);
                markRun(findRow - 1, findCol, letter);
            }
        }

        if ((findRow + 1) < gridSize) {
            int mark = ((findRow+1) << 5) + findCol;
            tile = gridCells.get(mark);
            if (tile != null && tile.getLetterChar() == letter && tile.isFilledStyle() && !tile.isSelected()) {
                tile.setSelected(true);
                markRun(findRow + 1, findCol, letter);
            }
        }
    }

    /**
     * Synchronized because run walks fTexts under the same lock.
     */
    private synchronized void addPath(int value, int x, int y, int pivotY) {
        ArrayList<FloatingText> listText = this.fTexts;
        FloatingText text = new FloatingText();
        text.setup(value, cellPx);
        text.setTarget(x, y - pivotY);
        text.moveTo(x, y);
        text.start2();
        listText.add(text);
    }

    private void markOrthogonal(int findRow, int findCol, char letter, boolean bulk) {

        LetterTile tile;
        if ((findCol - 1) >= 0) {
            tile = gridCells.get((findRow << 5) + findCol - 1);
            // The empty branch lists the rejection cases; only the else selects and recurses.
            if (tile == null ||
                    (
                            '\u2654' != letter &&
                                    '\u2657' != letter &&
                                    tile.getLetterChar() != letter
                    ) || (
                            bulk && !tile.isFilledStyle()
                    ) || tile.isSelected()) {

            } else {
                tile.setSelected(true);
                markOrthogonal(findRow, findCol - 1, tile.getLetterChar(), bulk);
            }
        }

        if ((findCol + 1) < gridSize) {
            tile = gridCells.get((findRow << 5) + findCol + 1);
            if (tile == null ||
                    ('\u2654' != letter &&
                            '\u2657' != letter &&
                            tile.getLetterChar() != letter) ||
                    (bulk && !tile.isFilledStyle()) || tile.isSelected()) {

            } else {
                tile.setSelected(true);
                markOrthogonal(findRow, findCol + 1, tile.getLetterChar(), bulk);
            }
        }

        if ((findRow - 1) >= 0) {
            int mark = ((findRow-1) << 5) + findCol;
            tile = gridCells.get(mark);
            if (tile == null ||
                    ('\u2654' != letter &&
                            '\u2657' != letter &&
                            tile.getLetterChar() != letter) ||
                    (bulk && !tile.isFilledStyle()) ||
                    tile.isSelected()) {

            } else {
                tile.setSelected(true);
                markOrthogonal(findRow - 1, findCol, tile.getLetterChar(), bulk);
            }
        }

        if ((findRow + 1) < gridSize) {
            int mark = ((findRow+1) << 5) + findCol;
            tile = gridCells.get(mark);
            if (tile == null ||
                    ('\u2654' != letter &&
                            '\u2657' != letter &&
                            tile.getLetterChar() != letter) ||
                    (bulk && !tile.isFilledStyle()) ||
                    tile.isSelected()) {

            } else {
                tile.setSelected(true);
                markOrthogonal(findRow + 1, findCol, tile.getLetterChar(), bulk);
            }
        }
    }

    /**
     * Applies the same joining rule to the four diagonal neighbours and continues from each hit
     * with markOrthogonal, so diagonal steps are taken only from the start cell.
     */
    private void markDiagonal(int findRow, int findCol, char letter, boolean bulk) {

        LetterTile tile;
        if (((findRow - 1) >= 0)) {
            if (((findCol - 1) >= 0)) {
                tile = gridCells.get(((findRow-1) << 5) + findCol - 1);
                if (tile == null ||
                        ('\u2654' != letter &&
                                '\u2657' != letter &&
                                tile.getLetterChar() != letter) ||
                        (bulk && !tile.isFilledStyle()) ||
                        tile.isSelected()) {

                } else {
                    tile.setSelected(true);
                    markOrthogonal(findRow - 1, findCol - 1, tile.getLetterChar(), bulk);
                }
            }

            if (((findCol + 1) < gridSize)) {
                tile = gridCells.get(((findRow-1) << 5) + findCol + 1);
                if (tile == null ||
                        ('\u2654' != letter &&
                                '\u2657' != letter &&
                                tile.getLetterChar() != letter) ||
                        (bulk && !tile.isFilledStyle()) ||
                        tile.isSelected()) {

                } else {
                    tile.setSelected(true);
                    markOrthogonal(findRow - 1, findCol + 1, tile.getLetterChar(), bulk);
                }
            }
        }

        if (((findRow + 1) < gridSize)) {

            if (((findCol - 1) >= 0)) {
                tile = gridCells.get(((findRow+1) << 5) + findCol - 1);
                if (tile == null ||
                        ('\u2654' != letter &&
                                '\u2657' != letter &&
                                tile.getLetterChar() != letter) ||
                        (bulk && !tile.isFilledStyle()) ||
                        tile.isSelected()) {

                } else {
                    tile.setSelected(true);
                    markOrthogonal(findRow + 1, findCol - 1, tile.getLetterChar(), bulk);
                }
            }

            if (((findCol + 1) < gridSize)) {
                tile = gridCells.get(((findRow+1) << 5) + findCol + 1);
                if (tile == null ||
                        ('\u2654' != letter &&
                                '\u2657' != letter &&
                                tile.getLetterChar() != letter) ||
                        (bulk && !tile.isFilledStyle()) ||
                        tile.isSelected()) {

                } else {
                    tile.setSelected(true);
                    markOrthogonal(findRow + 1, findCol + 1, tile.getLetterChar(), bulk);
                }
            }
        }
    }

    private char findAdjacentLetter(int row, int col, int[] colorResult) {

        int k = (int) (Math.random() * 4);
        int origin = k;

        // Take the letter of a neighbouring board tile that is not a special card
        do {
            k++;
            if (k >= 4)
                k = 0;

            LetterTile tile = null;
            switch (k) {
                case 0:
                    if ((col - 1) >= 0)
                        tile = gridCells.get((row << 5) + col - 1);
                    break;

                case 1:
                    if ((col + 1) < gridSize)
                        tile = gridCells.get((row << 5) + col + 1);
                    break;

                case 2:
                    if ((row - 1) >= 0)
                        tile = gridCells.get(((row - 1) << 5) + col);
                    break;

                case 3:
                    if ((row + 1) < gridSize)
                        tile = gridCells.get(((row + 1) << 5) + col);
                    break;
            }

            if (tile != null && tile.isFilledStyle() && tile.getLetterChar() < '\u2654') {
                tile.getColors(colorResult);
                return tile.getLetterChar();
            }
        } while (k != origin);

        // With no such neighbour, the listener supplies a letter without special cards.
        return listener.nextLetter(colorResult, false);
    }

    /**
     * Prepares the tile with '=', then gives it the listener's letter and colours, special cards
     * allowed. zoomMode, set by refill, starts the search on the lowest line and uses the drop-in
     * homes. The tile is discarded when no cell is free.
     */
    private void placeEqualsTile(boolean zoomMode, int heightOffset) {
        LetterTile word = new LetterTile();
        if (this.listener != null) {
            word.initPaints('=');
            int[] specialColor = new int[]{0, 0};
            char findLetter = listener.nextLetter(specialColor, true);
            word.setLetterAndColors(findLetter, specialColor, base);
        }

        int[] position = new int[]{0, 0};
        int mark;

        if (findFreeSlot(zoomMode, position)) {
            if (nScreenWidth > 0) {
                int border = (nScreenWidth - gridSize * cellPx) / 2;
                int gridHeight = nScreenHeight - border - (gridSize * cellPx);
                int x = border + cellPx * position[0];
                int y = gridHeight + cellPx * position[1];

                word.setSize(cellPx, cellPx);
                if (zoomMode) {
                    word.setHome(x, y - this.cellPx * heightOffset, false);
                    word.setHome(x, y, true);
                    word.moveHome(false);
                } else {
                    word.setHome(x, y, false);
                }
            }

            mark = (position[0] << 5) + position[1];

            gridCells.put(mark, word);
        }
    }

    /**
     * A tap is under 200 ms from ACTION_DOWN and within 25 px on each axis; 150 ms with offsets
     * (10, 30) is not a tap because 30 > 25.
     */
    private boolean isTap(int xTouch, int xFin, int yTouch, int yFin) {
        boolean ret = false;
        long select = System.currentTimeMillis() - this.touchLastTimePressed;
        if (select < 200) {
            int fFin = Math.abs(xTouch - xFin);
            int eFin = Math.abs(yTouch - yFin);
            if (fFin <= 25 && eFin <= 25) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * k drops once for each filled side neighbour, so any filled neighbour makes the result false;
     * cells past an edge count as empty.
     */
    private boolean isIsolated(int row, int col) {
        boolean valid = true;
        int k = 4;

        // No adjacent filled tile exists
        LetterTile tile;
        if ((col - 1) >= 0) {
            tile = gridCells.get((row << 5) + col - 1);
            if (tile != null && tile.isFilledStyle()) {
                k--;
            }
        }

        if ((col + 1) < gridSize) {
            tile = gridCells.get((row << 5) + col + 1);
            if (tile != null && tile.isFilledStyle()) {
                k--;
            }
        }

        if ((row - 1) >= 0) {
            int mark = ((row-1) << 5) + col;
            tile = gridCells.get(mark);
            if (tile != null && tile.isFilledStyle()) {
                k--;
            }
        }

        if ((row + 1) < gridSize) {
            int mark = ((row+1) << 5) + col;
            tile = gridCells.get(mark);
            if (tile != null && tile.isFilledStyle()) {
                k--;
            }
        }

        if (k != 4) {
            valid = false;
        }

        return valid;
    }

    /**
     * Visits every cell once. The first index starts at random and wraps through all values on
     * each line; then the second index steps down with wraparound, gridSize lines in all. With
     * top, scanning begins at second index gridSize-1, the bottom line that compactCells fills
     * first. Returns false only when all gridSize squared keys are taken.
     */
    private boolean findFreeSlot(boolean top, int[] pos) {

        int k = (int) (Math.random() * 300);

        int ycol = (k % gridSize);
        int xcol = (top ? gridSize - 1 :
                ((int) (Math.random() * 300) % gridSize));

        LetterTile tile;
        int jj = 0;
        while (jj < gridSize) {

            int ii = 0;
            while (ii < gridSize) {

                int mark = ((ycol << 5) + xcol);
                tile = gridCells.get(mark);
                if (tile == null) {

                    pos[0] = ycol;
                    pos[1] = xcol;
                    return true;
                }
                ii++;

                ycol++;
                if (ycol >= gridSize)
                    ycol = 0;
            }

            xcol--;
            if (xcol < 0)
                xcol = gridSize - 1;

            jj++;
        }

        return false;
    }

}
