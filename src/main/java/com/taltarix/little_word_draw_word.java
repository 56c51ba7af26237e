/*
 * Runs a word-building game on a SurfaceView. Words taken from the study pool, and then from
 * dictionary keys, are cut into short letter pieces and shuffled into a four-column grid below a
 * board rectangle. Tapping or dragging a piece puts it on the board in order, and getText joins
 * the board pieces and looks them up among the loaded words. A render thread started in
 * surfaceCreated redraws about every 50 ms while holding the view's monitor, and skips frames
 * while lockCount is raised by the methods that rebuild the lists. Tiles get grid positions only
 * once surfaceChanged has set the screen size.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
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

public class little_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Volatile because the render loop reads it while the UI thread clears it in release and
	 * surfaceDestroyed.
	 */
	private volatile boolean running=true;
	private Thread renderThread=null;
	private int tileWidth,tileHeight;
    /**
     * Static, so every instance shares one screen size; layout code treats zero as "size not known
     * yet".
     */
    static int screenWidth,screenHeight;
    private SurfaceHolder surfaceHolder=null;
	/**
	 * A word's index in this list is the level stored on each of its tiles.
	 */
	private ArrayList<Map<String, String>> wordList =null;
	/**
	 * Board tiles stay in tiles as well, so selectedTiles is an ordered subset that is drawn a
	 * second time on top.
	 */
	private ArrayList<LabelSprite> tiles=null,selectedTiles=null;
	private ArrayList<FloatingText> particles=null;
	private RectF boardRect=null;
	private Paint borderPaint=null;
	private Bitmap background =null;
	private SelectionListener selectionListener=null;
	private Typeface typeface=null;
	/**
	 * maxTiles is the grid capacity; the render loop skips frames while lockCount is above zero.
	 */
	private int maxTiles=20,lockCount=0;
	private LabelSprite draggedTile=null;
	private int touchDownX,touchDownY;
	private long lastTouchTime;
	private boolean dragging=false;
	
	/***Views constructors****/
	public little_word_draw_word(Context context) { super(context); initView(context);}
	public little_word_draw_word(Context context, AttributeSet attrs) { this(context, attrs, 0); initView(context);}
	public little_word_draw_word(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); initView(context); }
	
	// lays out the selected tiles on the board, leaving a gap at tx; returns the slot index for tx (or the tile count)
	private int arrangeSelected(int tx,LabelSprite except){
		int count=selectedTiles.size()-(null==except?0:1);
		// The listener hears true only when more than one tile, not counting the excluded one, is
		// on the board.
		if(null!=selectionListener)selectionListener.onSelectionChanged(count>1);
		if(count<=0)return 0;
		int index=0,start,width,count_real = selectedTiles.size() + (tx == -1 ? 0 : 1) - (null == except ? 0 : 1);
		width = Math.min(tileWidth, (int) (boardRect.width() / count_real));
		start = (int) (boardRect.left + (boardRect.width() - width * (count_real)+ width)/2);
		int h = (int) (boardRect.top + boardRect.height()/2);
		for(LabelSprite s:selectedTiles){
			if(null!=except && except.equals(s))continue;
			if(tx!=-1 && tx<(index*width+start)){
				count=index;
				index++;
				tx=-1;
			}
			s.setSize(width-1, tileHeight-1);
			s.moveTo(index*width+start, h, true);
			index++;
		}
		return count;
	}

	/**
	 * The floating text starts at (x,y) and heads for a point start pixels higher.
	 */
	private void spawnParticle(int level,float x,float y,float start){
    	ArrayList<FloatingText> sps=particles;
		FloatingText s=new FloatingText();
		s.setup(level,tileHeight);
		s.setTarget((int) x, (int) (y-start));
		s.moveTo((int) x, (int) y);
		s.start2();
		sps.add(s);	
    }
    
	private void initView(Context context){
		tiles=null;
		selectedTiles=new ArrayList<LabelSprite>();
		selectedTiles.clear();
    	particles=new ArrayList<FloatingText>();
		boardRect=new RectF();

    	borderPaint=new Paint();
    	borderPaint.setStrokeWidth(3);
    	borderPaint.setColor(Color.GRAY);
    	borderPaint.setStyle(Style.STROKE);
    	
    	Path path=new Path();
    	path.addCircle(3, 3, 3, Direction.CCW);
    	
		surfaceHolder=getHolder();
		try{
			surfaceHolder.addCallback(this);
			typeface=AppUtils.getAppTypeface(context);
	  	} catch(Exception e){
	  	}
	}

	private void addTile(String s,int level){
		LabelSprite b=new LabelSprite();
		b.setup(s,typeface);
		b.setHighlighted(true);
		b.setLevel(level);
		// The random index runs over 0..size inclusive, so each new piece lands at a random grid
		// position.
		int index=(int) (Math.random()*30000.0)%(tiles.size()+1);
		tiles.add(index, b);
	}
	
	/**
	 * A tap is a release within 200 ms of the press, with at most 25 px of movement on each axis.
	 */
	private boolean isTapGesture(float sx, float mx,float sy, float my){
		boolean ok=(System.currentTimeMillis()-lastTouchTime)<200;
		if(ok){
			float deltaX = Math.abs(sx - mx), deltaY = Math.abs(sy - my);
			ok=deltaX<=25 && deltaY<=25;
		}
		return ok;
	}
	
	// splits the word into 2-4 letter pieces and adds them as tiles if they fit
	private boolean addWordTiles(String s){
		ArrayList<String> syllables=new ArrayList<String>();
		int size=2,total=0,left;
		// The first cut needs more than two letters, and later cuts need more than three, so the
		// last piece keeps 1 to 3 letters. For example, "cat" gives "ca" and "t".
		while(s.length()>size){
			size=2;
			if(s.length()>4 && Math.random()>0.6F){
				size=3;
				if(s.length()>5 && Math.random()>0.7F)size=4;
			}
			syllables.add(s.substring(0, size));
			s=s.substring(size);
			size=3;
		}
		syllables.add(s);
		left=maxTiles-tiles.size();
		total=syllables.size();
		// With one piece too many, the first adjacent pair of pieces of at most two letters is
		// merged. If no such pair exists, the word is rejected.
		if(total-left==1){
			boolean yes=true,done=true;
			for(int k=1;k<total;k++){
				yes=syllables.get(k-1).length()<=2 && syllables.get(k).length()<=2;
				if(yes){
					s=syllables.get(k-1)+syllables.remove(k);
					syllables.set(k-1, s);
					done=false;
					break;
				}
			}
			if(done)return false;
		}else if(left-total==1){
			boolean done=true;
			for(LabelSprite b:tiles){
				if(b.getText().length()==4){
					s=b.getText();
					b.setup(s.substring(0, 2), typeface);
					addTile(s.substring(2,4), b.getLevel());
					done=false;
					break;
				}
			}
			if(done)return false;			
		}else if(total>left)return false;

		// wordList.size() becomes this word's index, because callers add the word to wordList
		// right after a true return.
		for(String t:syllables)addTile(t, wordList.size());
		return true;
	}
	
	private void arrangeTiles(){
		if(null==tiles || tiles.size()==0)return;
		// Rows start at 1.1 times the board's bottom edge, and the four columns are centred
		// horizontally. Tiles fill the rows in list order.
		int col_num=4,ty=(int) (boardRect.bottom*1.1F),tx=(screenWidth-(tileWidth*4))/2;
		int col_num2=0,row_num2=0;
		for(LabelSprite b:tiles){
			b.setHighlighted(false);
			b.setSize(tileWidth-1, tileHeight-1);
			b.setHome(tx+(col_num2*tileWidth), ty+(row_num2*tileHeight), false);
			col_num2++;
			if(col_num2>col_num-1){
				col_num2=0;row_num2++;
			}
		}
    }	

	private void loadWords(){
		wordList = new ArrayList<Map<String, String>>(7);
		tiles = new ArrayList<LabelSprite>(maxTiles);
		Map<String, String> e;
		String s;
		List<Map.Entry<String, Map<String, String>>> entries;
		Pattern pattern=Pattern.compile("^[a-zA-Z]*$");
		Matcher matcher;
		
		// Only pool words of 3 to 12 ASCII letters are tried, until the grid is full or the pool
		// returns null.
		do{
			e=StudySession.getInstance().nextPoolEntry();
			if(null!=e){
				s=AppUtils.stripHtmlTags(e.get("ItemName")).toLowerCase(Locale.US);
				if(s.length()>2 && s.length()<13){
					matcher=pattern.matcher(s);
					if(matcher.matches() && addWordTiles(s))wordList.add(e);
				}
			}
		}while(tiles.size()<maxTiles && e!=null);
		
		// Any slots still free are filled from dictionary keys of 4 to 8 letters.
		if(tiles.size()<maxTiles){//take from test.recorder
			entries=DictionaryManager.getInstance().getEntryList();
			if(null!=entries && entries.size()>0){
				int index,tries=0;
				do{
					// With one slot left only an exact fit can finish it, so the entries are scanned once in order.
					index=maxTiles-tiles.size()==1?tries++:(int) (Math.random()*500000)%entries.size();
					s=entries.get(index).getKey();e=entries.get(index).getValue();
					if(s.length()>3 && s.length()<9 && null!=e){
						s=s.toLowerCase(Locale.US);
						matcher=pattern.matcher(s);
						if(matcher.matches() && addWordTiles(s))wordList.add(e);
					}
				}while(tiles.size()<maxTiles && e!=null && tries<entries.size());
			}			
		}
    	// Without a known screen size, placement waits for surfaceChanged.
    	if(screenWidth>0)arrangeTiles();
	}	

	private void computeLayout(){
		// For example, at 1080x1800 with 20 tiles: tileWidth=243, left=54,
		// tileHeight=1800/6*0.9=270, and the board spans (27,27)-(1053,324).
		tileWidth=(int) (((float) screenWidth/4)*0.9F);
		int left=(int) (screenWidth-(tileWidth*4F))/2;
		tileHeight=(int) ((screenHeight/((maxTiles/4)+1))*0.9F);
		boardRect.set(left/2, left/2, screenWidth-(left/2), tileHeight+left);
	}
	
	public synchronized int highlightWord(int x){
		if(null==tiles || tiles.isEmpty())return x;
		lockCount++;
		for(LabelSprite s:tiles)s.setBackgroundHighlight(false);
		// When the board holds tiles, the level of the first one replaces x. An out-of-range level
		// clears all highlights and returns -1.
		if(null!=selectedTiles && selectedTiles.size()>0)x=selectedTiles.get(0).getLevel();
		if(x>=0 && x<wordList.size()){
			for(LabelSprite s:tiles)if(s.isAlive() && s.getLevel()==x)s.setBackgroundHighlight(true);
		}else x=-1;
		lockCount--;
		return x;
	}
	
	public synchronized void clearSelection(){
		lockCount++;
		for(LabelSprite s:selectedTiles){
			// Each board tile gets its grid size back and moves home.
			s.setSize(tileWidth-1, tileHeight-1);
			s.startMoving(true);
		}
		selectedTiles.clear();
		lockCount--;
	}
	
	public synchronized void removeWord(Map<String, String> word){
		lockCount++;
		boolean f;
		int index=wordList.indexOf(word);
		for(LabelSprite s:selectedTiles){
			f=s.getLevel()==index;
			// Pieces with equal text are interchangeable. A grid tile of the removed word with the
			// same text takes over this tile's word, so that tile survives the sweep below.
			if(!f){
				// a tile of the word with the same text takes over this tile's level
				String str=s.getText();
				for(LabelSprite co:tiles)if(co.getLevel()==index && str.equals(co.getText())){
					co.setLevel(s.getLevel());
					f=true;
					break;
				}				
			}
			// Matching tiles fly off the right edge and stop counting as alive.
			if(f){s.setHome(screenWidth,s.getY(), true);s.deactivate();}
			s.startMoving(true);
		}
		int y=(int) (boardRect.top+(boardRect.height()/2));
		for(LabelSprite s:tiles){
			if(s.getLevel()==index){
				s.setHome(screenWidth, y, true);
				s.startMoving(true);s.deactivate();
			}
		}
		selectedTiles.clear();
		lockCount--;
		// Handler() binds to the calling thread's Looper, so this method needs a thread with one,
		// such as the UI thread. After 2 s, once the fly-off animation has had time to run, dead
		// tiles are stopped and purged.
		Handler handler=new Handler();
		handler.postDelayed(()-> {synchronized(little_word_draw_word.this){lockCount++;
		for (Iterator<LabelSprite> iter = tiles.iterator(); iter.hasNext();) {
			LabelSprite s = iter.next();
			if (!s.isAlive()) {
				s.stop();
				iter.remove();
			}
		}
        lockCount--;}
		},2000);
	}
	
	public synchronized void release(){
		// Ends the render loop, unregisters the surface callbacks, empties the lists and frees the
		// background bitmap.
		running=false;
		if(null!=surfaceHolder)surfaceHolder.removeCallback(little_word_draw_word.this);
		reset();
		if(null!=background){
			if(!background.isRecycled())background.recycle();
			background=null;
		}
	}

	/**
	 * The particle starts one tile height below the board and rises by the board's height.
	 */
	public synchronized void emitParticle(int level){spawnParticle(level,boardRect.centerX(),boardRect.bottom+tileHeight,boardRect.height());}

	public synchronized void setWordCount(int m){
		lockCount++;
		// tileHeight depends on maxTiles, so the layout is recomputed before the words are
		// reloaded into fresh lists.
		maxTiles=m;
		if(screenWidth>0)computeLayout();
		loadWords();
		lockCount--;
	}
	
	protected synchronized void reset(){
		if(null!=tiles){
			for(LabelSprite l:tiles)if(null!=l && l.isAlive())l.stop();
			tiles.clear();
		}
		if(null!=selectedTiles)selectedTiles.clear();
		if(null!=particles)particles.clear();
	}
	
	public void spreadSelected(){
		// Tile k moves by (middle-k)*width/5. For example, with four tiles and width 100, the
		// shifts are +40, +20, 0 and -20.
		int middle=selectedTiles.size()/2;LabelSprite l;
		for(int k=0;k<selectedTiles.size();k++){
			l=selectedTiles.get(k);
			l.setTarget(l.getX()+((middle-k)*l.getWidth()/5), l.getY(), true);
		}
	}
	
	public int getLittleCount(){
		int count=0;
		if(null!=tiles)for(LabelSprite s:tiles){
			// Tiles on the board are counted too, because they remain in tiles.
			if(s.isAlive())count++;
		}
		return count;
	}
	
	public Map<String, String> getText(){
		if(selectedTiles.size()==0)return null;
		String s="";
		// Pieces are joined in board order and compared case-insensitively with each word's
		// tag-stripped ItemName; the first match wins.
		for(LabelSprite t:selectedTiles){
			s+=t.getText();
		}
		for(Map<String, String> e:wordList){
			if(AppUtils.stripHtmlTags(e.get("ItemName")).equalsIgnoreCase(s)){
				return e;
			}
		}
		return null;
	}
	
	public ArrayList<Map<String, String>> getWordList(){return wordList;}
	
	public int getWords(){return wordList!=null?wordList.size():0;}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
	    int x=(int) event.getX(),y=(int) event.getY();
	    switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
		    // Picks the tile with the smallest hitDistance, where -1 means a miss. Returning false
		    // on a miss stops further events of this gesture from reaching the view. A press
		    // arriving while dragging is still set falls through to the move case.
		    if(!dragging){
			    lastTouchTime=System.currentTimeMillis();
			    dragging=true;
			    touchDownX=x;
			    touchDownY=y;
			    draggedTile=null;
			    int dist=-1,d;
			    for(LabelSprite l:tiles){
			    	d=l.hitDistance(x,y);
			    	if(d!=-1 && (dist==-1 || dist>d)){
			    		dist=d;
			    		draggedTile=l;
			    	}
			    }
			    if(null!=draggedTile)draggedTile.setMarked(true);
			    else dragging=false;
			    return null!=draggedTile;
		    }
		case MotionEvent.ACTION_MOVE:
		    if(null!=draggedTile){
		    	draggedTile.moveTo(x, y,false);
		    	// A tile over the board opens a gap at the finger; anywhere else, -1 closes the
		    	// gaps.
		    	x=draggedTile.intersects(boardRect)?x:-1;
				arrangeSelected(x, selectedTiles.contains(draggedTile)?draggedTile:null);
		    }
	    break;
	    case MotionEvent.ACTION_UP:
			if(dragging && isTapGesture(touchDownX,x,touchDownY,y)){
				// A tap toggles membership: a board tile goes home at grid size, while any other
				// tile is appended at the end. Tiles still animating are ignored.
				if(null!=draggedTile && !draggedTile.isMoving()){
					if(selectedTiles.contains(draggedTile)){
						selectedTiles.remove(draggedTile);
						arrangeSelected(-1, null);
						draggedTile.startMoving(false);
						draggedTile.setSize(tileWidth - 1, tileHeight - 1);
					} else {
						x = selectedTiles.size();
						selectedTiles.add(x, draggedTile);
						arrangeSelected(-1, null);
					}
				}
			} else if(null!=draggedTile){
		    	if(draggedTile.intersects(boardRect)){
					if(selectedTiles.contains(draggedTile)){
						// The slot is computed while the dragged tile is skipped, so it indexes
						// the list after the tile is removed from it.
						y=arrangeSelected(x,draggedTile);
						selectedTiles.remove(draggedTile);
					}else y=arrangeSelected(x,null);
		    		selectedTiles.add(y, draggedTile);
		    		draggedTile.setMarked(false);
			    	arrangeSelected(-1, null);
		    	}else{
					// Dropping outside the board takes the tile off the board and sends it home.
					if(selectedTiles.contains(draggedTile)){
						selectedTiles.remove(draggedTile);
			    	arrangeSelected(-1, null);
				}
		    		draggedTile.startMoving(false);
		    		draggedTile.setSize(tileWidth-1,tileHeight-1);
		    	}
		    }
		    dragging=false;
		break;
	    }
	    return true;
	}
	
	@Override
	public void run() {
	  Canvas canvas;
	  while(running){  
		  canvas=null;
		  try{  
			  if (surfaceHolder==null || !surfaceHolder.getSurface().isValid())continue;
			  // The 50 ms sleep caps drawing at roughly 20 frames per second.
			  Thread.sleep(50);
			  if(lockCount>0)continue;
	    	  canvas=surfaceHolder.lockCanvas();
	    	  synchronized(this){
				  canvas.drawBitmap(background,0,0,null);
				  if(null!=boardRect)canvas.drawRect(boardRect,borderPaint);
				  if(null!=tiles && !tiles.isEmpty()){
					  // Idle tiles are drawn first so busy ones appear above them; board tiles and
					  // then particles are drawn last, and finished particles are dropped.
					  for(LabelSprite l:tiles)if(!l.isBusy())l.draw(canvas);
					  for(LabelSprite l:tiles)if(l.isBusy())l.draw(canvas);
				  }
				  if(null!=selectedTiles && !selectedTiles.isEmpty())for(LabelSprite l:selectedTiles)l.draw(canvas);
				  if(null!=particles && !particles.isEmpty()){
					  Iterator<FloatingText> iter = particles.listIterator();
					  FloatingText s;
					  while(iter.hasNext()){
						  s=iter.next();
						  if(s.isRunning())s.draw(canvas);
						  else iter.remove();
					  }
				  }
	    	  }
	       } catch(Exception e){
	       } finally{ 
	         // Posting in finally releases the locked canvas even when drawing throws.
	         if(null!=canvas && null!=surfaceHolder) surfaceHolder.unlockCanvasAndPost(canvas); 
	       }
	    }
    
	}
	
	public void setBroadcaseListener(SelectionListener l){selectionListener=l;}
	
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int w, int h) {
		// Relayout happens only on a size change. The background is decoded and scaled to the
		// screen on every call.
		if(screenWidth!=w || screenHeight!=h){
			lockCount++;
			screenWidth=w;
			screenHeight=h;
			computeLayout();
			arrangeTiles();	
			lockCount--;			
		}
		try{
			if(null!=background && !background.isRecycled())background.recycle();
			Bitmap b= BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if(null!=b){
				background=Bitmap.createScaledBitmap(b, screenWidth, screenHeight, false);
				// createScaledBitmap can return the source bitmap itself, so the source is
				// recycled only when it differs from the copy.
				if(background!=b &&!b.isRecycled())b.recycle();
			}
	  	} catch(Exception e){}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
	    // Each new surface gets its own render thread.
	    Thread surfaceThread=new Thread(this);
	    running = true;
	    renderThread=surfaceThread;
	    surfaceThread.start();		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		running = false;
		Thread t=renderThread;
		renderThread=null;
		boolean retry=null!=t;
		// Waits for the render thread to end, retrying after interrupts, so that no drawing
		// touches a destroyed surface.
		while(retry){
			try{t.join();retry=false;}catch(InterruptedException e){}
		}
	}
	
	public interface SelectionListener{public void onSelectionChanged(boolean state);}
	
}
