/*
 * Runs a tap-the-letters word game on a SurfaceView. loadWord puts one tile on the board for each
 * letter of the target word, then adds filler letter tiles and crow tiles. run(), executed on its
 * own thread, redraws the background and the running tiles about every 50 ms and drops tiles that
 * have stopped. Taps compare the nearest hit tile with the next unmatched letter and report
 * progress to the GameListener; drawing, taps, loading and resizing all synchronize on the view so
 * the shared tile list is never changed mid-iteration. When tiles stop moving, a grid of
 * block-sized cells built from the surface size spreads them into separate cells until none is
 * free.
 */
package com.dorratia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class run_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Callbacks to the host: onLetterMatched gets each correct letter, onWait follows a board
     * clear, and onTileCheck receives a one-element array it may set to true to cancel handling of
     * a wrong tap.
     */
    public interface GameListener {
        void onLetterMatched(char ch);
        void onWait(int delayMs);
        void onTileCheck(boolean[] blocked);
    }

    private Bitmap hintBitmap;
    private Bitmap pageBitmap, blockBitmap, crowBitmap;
    private SurfaceHolder holder;
    /**
     * Volatile because release() clears it from the caller's thread while run() reads it on the
     * drawing thread.
     */
    private volatile boolean gameRunning = true;
    private ArrayList<TargetSprite> tiles = null;
    /**
     * Static, so every instance shares the last surface size; it stays zero until surfaceChanged
     * runs, and until then loadWord builds no grid.
     */
    static int nScrWidth=0, nScrHeight=0;
    /**
     * Null means no word is active, and onTouchEvent then ignores taps.
     */
    private String matchString=null;    //매칭되지 않은 문자열 (일치되는 것이 나오면 하나씩 제거)
    private GameListener listener = null;
	private int hitCount = 0;
	private boolean monsterMode = true; // 기본값 true
	private boolean stopMoveOnTap = false;
	private int minBlocks = 5; // 기본 최소 동적 블록 개수
    
    // 정지된 타일 간 겹침(Overlay) 방지를 위한 그리드 시스템
    boolean[][] grids;
    /**
     * One-element flag that becomes true when no free cell remains; being non-null is also the
     * test callers use for "grid exists".
     */
    boolean[] isOverlappingMode;
    /**
     * Reused output slot for assignPos: x then y in pixels.
     */
    int[] totalPoint = {0, 0};

    // 타일 글자용 폰트
    private Typeface customTypeface = null;
    
    public run_draw_word(Context context) {
        super(context);
        initialize(context);
    }

    public run_draw_word(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialize(context);
    }

    public run_draw_word(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }
	
   private void initialize(Context context) {
       tiles = new ArrayList<>();
       tiles.clear();
        getHolder().addCallback(this);
        holder = getHolder();
        
		Resources res = getResources();
        crowBitmap = BitmapFactory.decodeResource(res, R.drawable.crow);
        blockBitmap = BitmapFactory.decodeResource(res, R.drawable.widget_bg);
        hintBitmap = BitmapFactory.decodeResource(res, R.drawable.widget_red_bg);
        
        // 타일 글자용 폰트 로딩
        customTypeface = AppUtils.getAppTypeface(context);
    }
	

	/**
	 * Adds one filler tile whose letter is not yet on the board, scanning the 11-letter pool from
	 * a random rotation: rot 3 gives "oucrsnwh" + "aei" = "oucrsnwhaei". Letter tiles go to the
	 * front of the list; if all 11 letters are already present, a crow tile is appended at the end
	 * instead.
	 */
	private void addLetterTile() {
		// 시작 문자를 무작위로 회전
		int rot = (int)(Math.random() * 11);
		String str = "aeioucrsnwh";
		if (rot > 0 && rot < 11) {
			str = "aeioucrsnwh".substring(rot)+ "aeioucrsnwh".substring(0,rot);
		}
		for(int n=0; n< str.length(); n++) {
			boolean isFree = true;
			for (TargetSprite tmpSprite : tiles) {
				if (tmpSprite.getSymbol() == str.charAt(n)) {
					isFree = false;
					break;
				}
			}
			if (isFree) {
	            TargetSprite newTile = new TargetSprite(blockBitmap);
				newTile.setLabel(str.charAt(n), customTypeface);
				newTile.setPaused(stopMoveOnTap);
				// Only stopped tiles get a grid cell; moving tiles keep whatever position
				// TargetSprite gives them.
				if (isOverlappingMode != null && stopMoveOnTap) {
					assignPos(totalPoint);
					newTile.setPosition(totalPoint[0], totalPoint[1]);
				}
				tiles.add(0, newTile);
	            return;
	        }
	    }
		// 모든 문자가 이미 있으면 까마귀 타일 추가
        tiles.add(new TargetSprite(crowBitmap));
	    return;
	}
	
    /**
     * Undoes setHintChar and any miss crosses on every tile except those with symbol '='.
     */
    private void clearHint() {
        for (TargetSprite spr : tiles) {
            char ch = spr.getSymbol();
            if (ch == '=') continue;
            spr.setBitmap(blockBitmap);
            spr.setShowCross(false);
        }
    }
	/**
	 * Switches every tile carrying ch to the red bitmap; onTouchEvent calls this after the second
	 * miss.
	 */
	private void setHintChar(char ch) {
        for (TargetSprite spr : tiles) {
            if (spr.getSymbol() == ch) {
                spr.setBitmap(hintBitmap);
            }
        }
	}
	/**
	 * Ends the drawing loop at its next check, stops and drops all tiles, and frees the
	 * background; a new background exists only after surfaceChanged runs again.
	 */
	public synchronized void release() {
	    gameRunning = false;
        if (tiles != null) {
            for(TargetSprite tmpT:tiles) {
                if(tmpT==null) continue;
                if (tmpT.isRunning()) tmpT.stop();
            }
            tiles.clear();
        }
        if (pageBitmap != null && pageBitmap.isRecycled()==false) pageBitmap.recycle();
        pageBitmap = null;
	}

	/**
	 * Counter i keeps counting from the full word length, spaces included, so filler tiles raise
	 * the count to minBlocks and crow tiles raise it to 12. For "cat" with minBlocks 5 that adds 2
	 * letter tiles and 7 crows, giving 12 tiles. A word of 12 or more characters gets no filler.
	 */
	public synchronized void loadWord(String strMatch) {
	    int i;
	    if (nScrWidth > 0) {
	        // The top 5 pixels stay outside the grid; assignPos adds them back to y.
	        int rows = (nScrHeight - 5) / blockBitmap.getHeight();
	        int cols = (nScrWidth) / blockBitmap.getWidth();
	        isOverlappingMode = new boolean[]{false};
	        grids = new boolean[rows][cols];
	        for (int y = 0; y < rows; y++) {
	            for (int x = 0; x < cols; x++) {
	                grids[y][x] = false;
	            }
	        }
	    }
	    matchString = "";
	    for (i = 0; i < strMatch.length(); i++) {
			if (strMatch.charAt(i) == ' ') continue;
	        TargetSprite newTile = new TargetSprite(blockBitmap);
	        newTile.setLabel(strMatch.charAt(i), customTypeface);
	        newTile.setPaused(stopMoveOnTap);
			if (isOverlappingMode != null) {
				assignPos(totalPoint);
				newTile.setPosition(totalPoint[0], totalPoint[1]);
			}
	        tiles.add(0, newTile);
			matchString += strMatch.charAt(i);
		}
		for (; i < minBlocks; i++) {
			addLetterTile();
		}
		for (; i < 12; i++) {
            tiles.add(new TargetSprite(crowBitmap));
		}
	}
	/**
	 * Picks a random cell, marks it taken and writes its top-left pixel into p; it needs a grid
	 * with at least one row. On a taken cell it first scans rows from cy downward and keeps the
	 * first free cell of the last row that has one. Failing that, it scans the rows above from
	 * right to left and ends on the rightmost free cell of the topmost row that has one. If both
	 * scans fail, overlap mode starts and the taken cell is reused.
	 */
	public void assignPos(int[] p) {
	    int cols = grids[0].length;
	    int rows = grids.length;
	    
	    int cx = (int)(Math.random() * cols);
	    int cy = (int)(Math.random() * rows);
		
	    if (!isOverlappingMode[0] && grids[cy][cx]) {
	        int fx = cx, fy = cy;
	        
	        // 1차 탐색: 현재 행부터 아래쪽 행들에서 빈 칸 찾기 (빈 칸이 있는 마지막 행의 첫 빈 칸)
	        for (int y = cy; y < rows; y++) {
	            for (int x = 0; x < cols; x++) {
	                if (!grids[y][x]) {
	                    fx = x; fy = y;
	                    break;
	                }
	            }
	        }
			
	        // 2차 탐색: 1차 실패 시 위쪽 행들에서 역방향으로 여유 칸 찾기
	        if (grids[fy][fx] && fy > 0) {
	            for (int y = fy - 1; y >= 0; y--) {
	                for (int x = cols - 1; x >= 0; x--) {
	                    if (!grids[y][x]) {
	                        fx = x; fy = y;
	                        break;
	                    }
	                }
	            }
	        }
			
	        cx = fx; cy = fy;
	        
	        // 정말 빈 공간이 없다면 Overlap 모드 진입
	        if (grids[cy][cx]) {
	            isOverlappingMode[0] = true;
	        }
	    }

	    // 할당된 그리드를 점유 상태로 변경
	    grids[cy][cx] = true;

	    // Centers the grid: a width of 1080 with 200-pixel blocks gives 5 columns and marginX
	    // (1080-1000)/2 = 40, so column 2 starts at x 440.
	    int marginX = (nScrWidth - cols * blockBitmap.getWidth()) / 2;
	    int marginY = (nScrHeight - 5 - rows * blockBitmap.getHeight()) / 2;
	    p[0] = (cx * blockBitmap.getWidth()) + marginX;
	    p[1] = (cy * blockBitmap.getHeight()) + marginY + 5;
		
	    // Overlap 모드일 때만 미세한 Jitter(흔들림) 추가
	    if (isOverlappingMode[0]) {
	        p[0] += (int)(Math.random() * (blockBitmap.getWidth() / 4));
	        p[1] += (int)(Math.random() * (blockBitmap.getHeight() / 4));
	    }
	}
	/**
	 * The empty tile list makes run() clear gameRunning on its next pass, which ends the drawing
	 * thread. Any exception, including one thrown by the listener, is swallowed.
	 */
	public synchronized void clearBoard() {
		try {
			if(tiles!=null) {
	            for(TargetSprite tmpT:tiles) {
	                if(tmpT==null) continue;
	                if (tmpT.isRunning()) tmpT.stop();
	            }
	            tiles.clear();
	        }
			if (listener!=null) listener.onWait(1000);
		}catch(Exception e) {}
	}
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled, and every event is consumed by returning true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    if(matchString==null) return true;
			int tx = (int) event.getX();
            int ty = (int) event.getY();
            TargetSprite selected = null;
			TargetSprite tSprite = null;
            int nearestIndex = -1;
			int minIndex1 = -1;
			int minIndex2 = -1;
			for (TargetSprite tmpSprite : tiles) {
                // '=' tiles handle every tap themselves and never count as a hit or a miss.
                if (tmpSprite.getSymbol() == '=') {
                    tmpSprite.onTap(tx, ty);
                    continue;
                }
                // A result of -1 means the tap missed this tile; otherwise the smaller value wins,
                // and the nearest matching tile and the nearest wrong tile are tracked separately.
                if ((nearestIndex = tmpSprite.squaredDistanceFrom(tx, ty)) == -1) {
                    continue;
                }
				if(matchString.charAt(0)==tmpSprite.getSymbol()) {
					if (minIndex1 == -1 || minIndex1 > nearestIndex) {
						selected = tmpSprite;
						minIndex1 = nearestIndex;
					}
				}else {
					if(minIndex2==-1 || minIndex2 > nearestIndex) {
						tSprite = tmpSprite;
						minIndex2 = nearestIndex;
					}
				}
            }
            
            // A matching hit wins even when a wrong tile is closer.
            if (selected != null) {
                hitCount = 0;
				clearHint();
				char tmpC = selected.getSymbol();
				// The stopped tile is removed by run() on its next frame.
				selected.stop();
				if(matchString.length()==1) {
					matchString = null;
					if(listener!=null) {
						listener.onLetterMatched(tmpC);
					    // The board is cleared only when a listener is set.
					    clearBoard();
                    }
				}else {
					matchString = matchString.substring(1);
					if(listener!=null) listener.onLetterMatched(tmpC);
				}
            } else if(tSprite!=null && listener!=null) {
				boolean[] bool = new boolean[] {false};
				listener.onTileCheck(bool);
				if(bool[0]) return true;
				tSprite.setShowCross(true);
                // The board grows to at most 14 tiles; addLetterTile may add a crow rather than a
                // letter.
                if (tiles.size() < 14) {
                    addLetterTile();
                }
				hitCount += 1;
				// The hint appears on exactly the second miss since the last match and stays until
				// the next match clears it.
				if(hitCount==2) {
					setHintChar(matchString.charAt(0));
				}
			}
        }
        return true;
    }
    
    @Override
    public void run() {
        // While the surface is invalid the loop spins without sleeping. When tiles become empty
        // the flag is cleared, but this last frame is still drawn.
        while (gameRunning) {
           Canvas canvas = null;
            try { 
                if (holder == null || !holder.getSurface().isValid()) continue;
				if(tiles.isEmpty()) {
					gameRunning = false;
				}
                Thread.sleep(50);
                canvas = holder.lockCanvas();
                // Holding the view lock while drawing and pruning keeps taps, loadWord and resizes
                // from changing tiles during iteration.
                synchronized (this) {
                canvas.drawBitmap(pageBitmap, 0, 0, null);
                for (TargetSprite tmpTile : tiles) {
                    if (tmpTile.isRunning()) {
						// With monster mode off, '=' tiles are not drawn but stay in the list
						// while they run.
						if(!monsterMode && tmpTile.getSymbol()=='=') continue;
                        tmpTile.draw(canvas);
                    }
                }
                // 끝난 타일 제거
                for (Iterator<TargetSprite> it = tiles.iterator(); it.hasNext(); ) {
                    if (it.next().isRunning()==false) {
                        it.remove();
                    }
				}
                }
			} catch (Exception e) {
				// A failed frame is printed and the loop continues; the finally block still posts
				// any canvas it locked.
				e.printStackTrace();
			} finally {
				if (canvas != null && holder!=null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        
    }
	public void setBroadcaseListener(GameListener listener) {
		this.listener = listener;
	}

	/**
	 * Compared against the word length including spaces, and used only by the next loadWord.
	 */
	public void setMinimumBlocks(int min) {
		minBlocks = min;
	}
	public void setMonster(boolean isMonster) {
	    monsterMode = isMonster;
	}
	/**
	 * Pauses or resumes every running tile except '=' ones. Existing tiles keep their positions;
	 * only later tiles and relayouts use the grid.
	 */
	public synchronized void setStopMove(boolean isStop) {
	    if(stopMoveOnTap==isStop) return;
	    stopMoveOnTap = isStop;
	    if(tiles==null) return;
	    for(TargetSprite tmpT: tiles) {
	        if(tmpT.isRunning()==true) {
	            char ch1 = tmpT.getSymbol();
	            if(ch1 == '=') continue;
	            tmpT.setPaused(isStop);
	        }
	    }
	}
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only a real size change rebuilds the grid and moves tiles; the background below is
        // reloaded on every call.
        if(nScrWidth!=width || nScrHeight!=height) {
            nScrWidth = width;
            nScrHeight = height;
            
            // 해상도 변경 시 그리드 레이아웃 재구성
            int rows = (nScrHeight - 5) / blockBitmap.getHeight();
            int cols = (nScrWidth) / blockBitmap.getWidth();
            isOverlappingMode = new boolean[]{false};
            grids = new boolean[rows][cols];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    grids[y][x] = false;
                }
            }
            
            // In stop mode, tiles other than '=' get a fresh grid cell; every other running tile
            // gets a random position.
            for(TargetSprite tmpT:tiles) {
                if(tmpT.isRunning()) {
                    if(stopMoveOnTap==true) {
                        char ch = tmpT.getSymbol();
                        if(ch != '=') {
                            assignPos(totalPoint);
                            tmpT.setPosition(totalPoint[0], totalPoint[1]);
                            continue;
                        }
                    }
                    tmpT.randomizePosition();
                }
            }
        }
        try {
            if(pageBitmap!=null && pageBitmap.isRecycled()==false) pageBitmap.recycle();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_bg);
            if(bitmap!=null) {
                pageBitmap = Bitmap.createScaledBitmap(bitmap, nScrWidth, nScrHeight, false);
                // The decoded original is recycled unless createScaledBitmap returned that same
                // object.
                if(pageBitmap!=bitmap && bitmap.isRecycled()==false) bitmap.recycle();
            }
        }catch(Exception e) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
