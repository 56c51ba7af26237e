/*
 * Runs a snake game on a SurfaceView grid where the player spells a word by steering the head onto
 * letter cells in order. setWord splits the word into batches that spawnLetters scatters on free
 * cells. On each move, advance shifts the body, checks walls and self with hitsSelfOrWall, then
 * collects with tryCollectLetter and reports the outcome to a WordListener. run repeats advance
 * and redraws, onTouchEvent turns swipes into a direction, and surfaceChanged sizes the grid and
 * bitmaps. Grid fields are static, so every instance shares them.
 */
package com.dorratia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;

public class snake_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder holder;

    private Bitmap blueBall = null, yellowBall = null;
    private volatile boolean running = true;
    /**
     * A cell is (width + height) / 25 pixels, so a 1080 x 1920 surface gives 120 px cells, 9
     * columns and 16 rows.
     */
    static int screenWidth, screenHeight, columns, rows, cellSize;

    private Bitmap pageBitmap = null;
    private Resources resources;
    private int direction = 0, touchX = 0, touchY = 0;
    private ArrayList<BoardCell> snake, letters;
    private String word = null, target = null;

    // Chunk sizes for feeding letters
    private int[] chunkSizes = {2, 5, 12, 20};
    /**
     * chunkIndex stops at the last entry, so every batch after the third holds up to 20
     * characters.
     */
    private int chunkIndex = 0;
    /**
     * advance skips moveCountdown calls before each move and then reloads it from moveDelay. The
     * first move comes on the seventh call, and a delay of 3 means a move on every fourth call.
     */
    private int moveCountdown = 6, moveDelay = 3;
    private boolean growPending = false;
    private boolean boundaryEnabled = true;
    private WordListener listener = null;

    // -------------------------------------------------------
    // Inner types
    // -------------------------------------------------------

    public interface WordListener {
        void onCorrectLetter();
        void onWrongLetter();
        void onWordDone();
        void onCollision();
    }

    // -------------------------------------------------------
    // Constructors
    // -------------------------------------------------------

    public snake_draw_word(Context context) {
        super(context);
        init(context);
    }

    public snake_draw_word(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public snake_draw_word(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        getHolder().addCallback(this);
        holder = this.getHolder();
        resources = this.getResources();
        letters = new ArrayList<>();
        letters.clear();
        snake = new ArrayList<>();
        snake.clear();

        // Cells and the starting snake are built here only if an earlier surfaceChanged set the
        // static screen size; otherwise surfaceChanged builds them.
        if (screenHeight != 0) {
            cellSize = (screenHeight + screenWidth) / 25;
            columns = screenWidth / cellSize;
            rows = screenHeight / cellSize;

            blueBall = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.blueball),
                    cellSize, cellSize, false);
            yellowBall = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.yellowball),
                    cellSize, cellSize, false);

            // The starting snake lies in row 3 with its head at column 5 and the body to its left,
            // so the neck-to-head vector reads as heading right, which matches direction 0.
            snake.add(0, new BoardCell(yellowBall, true));
            snake.get(0).setPosition(5, 3);
            snake.add(new BoardCell(blueBall));
            snake.get(1).setPosition(4, 3);
            snake.add(new BoardCell(blueBall));
            snake.get(2).setPosition(3, 3);
        }
    }

    // -------------------------------------------------------
    // Board helpers
    // -------------------------------------------------------

    private void pickFreeCell(int[] point) {
        // Random cells are drawn until one is on neither the snake nor a letter, so a free cell
        // must exist for this to return. The column goes to point[0] and the row to point[1].
        boolean notOnSnake, notOnLetter;
        int x, y;
        while (true) {
            x = (int)(Math.random() * columns);
            y = (int)(Math.random() * rows);
            if (x >= columns) x = columns - 1;
            if (y >= rows)    y = rows - 1;

            notOnSnake = true;
            for (BoardCell cell : snake) {
                if (cell.isAt(x, y)) { notOnSnake = false; break; }
            }
            if (notOnSnake) {
                notOnLetter = true;
                for (BoardCell cell : letters) {
                    if (cell.isAt(x, y)) { notOnLetter = false; break; }
                }
                if (notOnLetter) break;
            }
        }
        point[0] = x;
        point[1] = y;
    }

    private void spawnLetters() {
        String wordFiller;
        int wordSize = word.length();
        // For "HELLO WORLD", the first batch "HE" leaves "LLO WORLD" and the next batch of 5 is
        // "LLO W". The remaining "ORLD" fits the limit of 12, so word becomes null.
        if (wordSize > chunkSizes[chunkIndex]) {
            wordFiller = word.substring(0, chunkSizes[chunkIndex]);
            word = word.substring(chunkSizes[chunkIndex]);
        } else {
            wordFiller = word;
            word = null;
        }

        // After the increment chunkIndex is 1, 2 or 3, which gives move delays of 3, 2 and 1, so
        // later batches move faster.
        chunkIndex++;
        if (chunkIndex >= chunkSizes.length)
            chunkIndex = chunkSizes.length - 1;

        // Faster movement for bigger batches
        moveDelay = chunkIndex < 3 ? (4 - chunkIndex) : 1;
        target = "";

        for (int i = 0; i < wordFiller.length(); i++) {
            // Spaces are skipped, so target holds only the characters to collect, in word order.
            if (wordFiller.charAt(i) == ' ') continue;
            BoardCell letter = new BoardCell(blueBall);
            letter.setSymbol(wordFiller.charAt(i));
            // Letters are inserted at the front, so the list runs in reverse of target.
            // Correctness is checked against target, not the list order.
            letters.add(0, letter);
            target = target + wordFiller.charAt(i);

            int[] point = {-1, -1};
            // Until the screen size is known, the letter stays at (-1, -1), and surfaceChanged
            // later places each letter that reports isUnset.
            if (screenHeight != 0) pickFreeCell(point);
            letter.setPositionFrom(point);
        }
    }

    // -------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------

    public void release() {
        // Clearing running ends run's loop after its current pass. The lists are then emptied and
        // each bitmap not yet recycled is recycled.
        running = false;
        letters.clear();
        snake.clear();

        if (pageBitmap != null && !pageBitmap.isRecycled())
            pageBitmap.recycle();
        pageBitmap = null;

        if (blueBall != null && !blueBall.isRecycled())
            blueBall.recycle();
        blueBall = null;

        if (yellowBall != null && !yellowBall.isRecycled())
            yellowBall.recycle();
        yellowBall = null;
    }

    /**
     * newWord must not be null, because spawnLetters reads its length.
     */
    public void setWord(String newWord) {
        word = newWord;
        spawnLetters();
    }

    /**
     * Checks if the snake head is on a letter cell and handles correct/wrong logic.
     * Returns true if the triggering letter was collected by the snake.
     */
    public boolean tryCollectLetter(int[] head, int[] prevHead) {
        // A null target means no batch is active.
        if (target == null) return false;

        final Iterator<BoardCell> it = letters.iterator();
        while (it.hasNext()) {
            final BoardCell letter = it.next();
            // Only the first letter on the head cell is handled, and the break stops the loop
            // after a wrong letter as well.
            if (!letter.isAt(head[0], head[1])) continue;

            // Only the next character of target counts as correct, so a letter taken out of order
            // is wrong even if it appears later in the word.
            if (target.charAt(0) == letter.getSymbol()) {
                // Correct letter — add to snake body
                if (listener != null) listener.onCorrectLetter();

                if (target.length() == 1) {
                    // Word complete
                    target = null;
                    // Clearing drops the letter being collected from the board, but it still joins
                    // the snake below.
                    letters.clear();
                    if (word != null) spawnLetters();
                    else if (listener != null) listener.onWordDone();
                } else {
                    target = target.substring(1);
                    letters.remove(letter);
                }
                letter.setPositionFrom(prevHead);
                // The letter becomes the neck at the head's old cell, filling the gap the head
                // left, so the body does not move on this tick.
                snake.add(1, letter);
                return true;

            } else {
                // Wrong letter — move to random spot
                if (listener != null) listener.onWrongLetter();
                int[] point = {0, 0};
                pickFreeCell(point);
                // A wrong letter jumps to a random free cell and nothing is added to the snake.
                letter.setPositionFrom(point);
            }
            break;
        }
        return false;
    }

    public void pause() {
        running = false;
    }

    /**
     * Returns true if the given head position is a wall hit or self-collision.
     * A head that did not move from prevHead also counts as a collision.
     */
    public boolean hitsSelfOrWall(int[] head, int[] prevHead) {
        // With boundaries off, the wall test is skipped and advance calls clampPosition on the
        // head instead.
        if (boundaryEnabled) {
            if (head[0] < 0 || head[0] >= columns || head[1] < 0 || head[1] >= rows)
                return true;
        }

        int x = 0;
        for (BoardCell part : snake) {
            x++;
            // The head has already moved, so it is only compared with prevHead. A direction
            // outside 0 to 3 gives dx = dy = 0 and ends here as a collision.
            if (x == 1) {
                if (head[0] == prevHead[0] && head[1] == prevHead[1])
                    return true; // head didn't move
                continue;
            }
            // The tail is skipped because it leaves its cell on this tick, so with three segments
            // only the middle one is tested.
            if (x == snake.size()) return false; // tail is never checked
            if (part.isAt(head[0], head[1]))
                return true;
        }
        return false;
    }

    protected void advance() {
        int dx, dy;

        if (moveCountdown > 0) {
            moveCountdown--;
            return;
        }
        moveCountdown = moveDelay; // number of ticks to wait before the next move

        // Direction vector (0=right, 1=down, 2=left, 3=up)
        if (direction == 0) { dx = 1; dy = 0; }
        else if (direction == 1) { dx = 0; dy = 1; }
        else if (direction == 2) { dx = -1; dy = 0; }
        else if (direction == 3) { dx = 0; dy = -1; }
        else { dx = 0; dy = 0; }

        // Each segment inherits the position its predecessor held at the start of this tick.
        // The head shifts; every other segment chases the one in front of it.
        int[] prevHead = {0, 0};
        boolean wallOrSelf = false;
        boolean firstSegment = true;

        // Example: with head (5,3) and body (4,3),(3,3) moving right, the head goes to (6,3) with
        // prevHead (5,3). The next segment takes (5,3) and the tail takes (4,3), which leaves
        // prevHead at (3,3).
        for (BoardCell segment : snake) {
            if (firstSegment) {
                // Remember where the head was BEFORE moving so tryCollectLetter can use it
                segment.getPosition(prevHead);
                segment.offset(dx, dy);
                if (!boundaryEnabled) segment.clampPosition(columns, rows);

                int[] newHead = {0, 0};
                segment.getPosition(newHead);

                // Collision is tested before collection, so a move into a wall or the body never
                // eats a letter. After a collision the body still follows, and the listener is
                // told after the loop.
                if (hitsSelfOrWall(newHead, prevHead)) {
                    wallOrSelf = true;
                } else if (tryCollectLetter(newHead, prevHead)) {
                    // letter collected: it takes the old head position, the body stays put
                    break;
                }
                // A collecting move breaks before this line, so firstSegment stays true and
                // pending growth waits for a later move, as it does for an empty snake.
                firstSegment = false;
            } else {
                // Non-head segments teleport to where their predecessor was at tick start
                int[] curPos = {0, 0};
                segment.getPosition(curPos);
                segment.setPositionFrom(prevHead);
                // prevHead now advances to this segment's old position for the next iteration
                prevHead[0] = curPos[0];
                prevHead[1] = curPos[1];
            }
        }

        // growth places the new tail at the last piece's old position, which is prevHead
        if (growPending && !firstSegment) {
            growPending = false;
            BoardCell body = new BoardCell(blueBall);
            body.setPositionFrom(prevHead);
            snake.add(body);
        }

        if (wallOrSelf && listener != null)
            listener.onCollision();
    }

    public void grow() {
        growPending = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer-index bits so multi-touch events match the plain action
        // constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The current heading comes from the neck-to-head vector rather than direction,
                // which blocks a reversal even before the snake has moved. This needs at least two
                // segments.
                BoardCell head = snake.get(0);
                int[] midPos = {0, 0};
                head.getPosition(midPos);
                int[] neckPos = {0, 0};
                snake.get(1).getPosition(neckPos);

                int curDirection = neckPos[0] == midPos[0]
                        ? (neckPos[1] <= midPos[1] ? 1 : 3)
                        : (neckPos[0] <= midPos[0] ? 0 : 2);

                // Deltas are measured from the ACTION_DOWN point, which does not change during the
                // drag. Down at (100,100) and a move to (130,110) give a dominant horizontal delta
                // of 30, which is over 10, so direction becomes 0 unless the snake is heading
                // left.
                int changeX = (int) event.getX();
                int changeY = (int) event.getY();

                int deltaX = changeX - touchX;
                int deltaY = changeY - touchY;

                if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                    if (deltaX > 10) {
                        if (curDirection != 2) direction = 0;
                    } else if (deltaX < -10) {
                        if (curDirection != 0) direction = 2;
                    }
                } else {
                    if (deltaY > 10) {
                        if (curDirection != 3) direction = 1;
                    } else if (deltaY < -10) {
                        if (curDirection != 1) direction = 3;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void run() {
        while (running) {
            // While the surface is invalid nothing advances, so the game holds still.
            if (holder.getSurface().isValid()) {
                Canvas canvas = null;
                try {
                    advance();
                    Thread.sleep(90);
                    canvas = holder.lockCanvas();

                    // This lock pairs with surfaceChanged, which swaps and recycles pageBitmap
                    // inside the same monitor. The pattern is tiled in cell-sized steps.
                    synchronized (this) {
                        for (float ypos = 0; ypos < screenHeight; ypos += pageBitmap.getHeight())
                            for (float xpos = 0; xpos < screenWidth; xpos += pageBitmap.getWidth())
                                canvas.drawBitmap(pageBitmap, xpos, ypos, null);
                    }

                    for (BoardCell cell : snake)
                        cell.draw(canvas, direction);

                    for (BoardCell cell : letters)
                        cell.draw(canvas, 0);

                } catch (Exception e) {
                    // Exceptions are printed and the loop continues, and finally posts any locked
                    // canvas so the surface never stays locked.
                    e.printStackTrace();
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public void setBoundaryEffect(boolean me) {
        boundaryEnabled = me;
    }

    public void setBroadcaseListener(WordListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Grid and snake layout are rebuilt only when the size changes, and the cell bitmaps are
        // rescaled only when the cell size changes.
        if (screenWidth != width || screenHeight != height) {
            screenWidth = width;
            screenHeight = height;
            int newCellSize = (height + width) / 25;
            columns = screenWidth / newCellSize;
            rows = screenHeight / newCellSize;

            if (cellSize != newCellSize) {
                cellSize = newCellSize;
                blueBall = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(resources, R.drawable.blueball),
                        cellSize, cellSize, false);
                yellowBall = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(resources, R.drawable.yellowball),
                        cellSize, cellSize, false);
            }

                // A snake already in play keeps its cells: the first part gets the head bitmap,
                // the rest get the body bitmap, and each then has swapAndLayout called.
                if (snake.size() == 0) {
                    snake.add(0, new BoardCell(yellowBall, true));
                    snake.get(0).setPosition(5, 3);
                    snake.add(new BoardCell(blueBall));
                    snake.get(1).setPosition(4, 3);
                    snake.add(new BoardCell(blueBall));
                    snake.get(2).setPosition(3, 3);
                } else {
                    boolean firstIsDone = false;
                    for (BoardCell part : snake) {
                        if (!firstIsDone) {
                            part.setBitmap(yellowBall);
                            firstIsDone = true;
                        } else {
                            part.setBitmap(blueBall);
                        }
                        part.swapAndLayout();
                    }
                }
                // Letters spawned before the size was known get free cells here.
                for (BoardCell letter : letters) {
                    letter.setBitmap(blueBall);
                    if (letter.isUnset()) {
                        int[] point = {0, 0};
                        pickFreeCell(point);
                        letter.setPositionFrom(point);
                    } else {
                        letter.swapAndLayout();
                    }
                }
        }

        // The page pattern is reloaded and scaled to the cell size on every call, even when the
        // size is unchanged.
        Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.page_pattern);
        if (bmp == null) return;
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, cellSize, cellSize, false);
        synchronized (this) {
            if (pageBitmap != null && pageBitmap.isRecycled() == false)
                pageBitmap.recycle();
            pageBitmap = scaled;
        }
        // createScaledBitmap may return its source when no scaling is needed, so the source is
        // recycled only when it is not the bitmap kept.
        if (pageBitmap != bmp && !bmp.isRecycled())
            bmp.recycle();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
