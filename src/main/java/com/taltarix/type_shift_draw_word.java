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
import com.dorratia.DictionaryManager;
import com.dorratia.StudySession;
import com.dorratia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class type_shift_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private volatile boolean running = true;
	private Thread renderThread = null;
	private SurfaceHolder holder = null;

	static int screenWidth;		// Surface width
	static int screenHeight;	// Surface height
	private int cellWidth;		// Size of each cell
	private int cellHeight;		// Size of each cell

	private int wordLength;		// Word Length
	private int wordCount; 		// Count
	
	private ArrayList<Map<String, String>> wordList = null; 	// Full Word List
	private ArrayList<Boolean> usedFlags = null;				// Used Flags
	
	private ArrayList<ArrayList<LabelSprite>> columns = null;	// One list of cells per column.
	private ArrayList<FloatingText> particles  = null;			// Particles
	
	private Rect topRect = null;		// Top unused area
	private Rect activeRect = null;		// Selection area
	private Rect bottomRect = null;		// Bottom unused area

	private Paint hitPaint = null;
	private Paint overlayPaint = null;
	
	private Bitmap background = null;	// Background image

	private Typeface typeface = null;	// Typeface

	private int busy = 0;				// Busy States

	/*
	 * Interface for broadcasting a selected word
	 */
	public interface OnTextListner {
		void onText(String text);
	}
	private OnTextListner listener = null;
    
	/*
	 * Constructors
	 */
	public type_shift_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}
	
	public type_shift_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		init(context);
	}

	public type_shift_draw_word(Context context) {
		super(context);

		init(context);
	 }

	private void init(Context context)
	{
		columns = null;		// None until set dimensions
		particles = new ArrayList<FloatingText>();
		
		topRect = new Rect();
		activeRect = new Rect();
		bottomRect = new Rect();

		// Painting Areas
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.WHITE);		
		overlayPaint.setAlpha(60);
		overlayPaint.setStyle(Paint.Style.FILL);

		hitPaint = new Paint();
		hitPaint.setColor(Color.GRAY);
		hitPaint.setAlpha(250);
		hitPaint.setStyle(Paint.Style.FILL);

		holder = getHolder();
		try {
			// Registering the callback lets surfaceCreated start the render thread.
			holder.addCallback(this);				// So we can listen to changes.
			typeface = AppUtils.getAppTypeface(context);
		} catch (Exception e) {}
	}

	/*
	 * spawn particle
	 */
	private void spawnParticle( int resId, float cX, float cY, float height )
	{
		ArrayList<FloatingText> particles = this.particles;
		FloatingText flabel = new FloatingText();
    	flabel.setup(resId, this.cellHeight);
		// The text floats from (cX, cY) up to height pixels above it.
		flabel.setTarget((int)cX,  (int)(cY-height) );
		flabel.moveTo((int)cX, (int)cY);
		flabel.start2();
		synchronized (this) {
			particles.add(flabel);
		}
	}

    /*
     * Touch Tap Detection
     */
    private long		lastDownTime = 0;	// Touch State
    private int 		downX;				// Touch State
    private int 		downY;				// Touch State
    private ArrayList<LabelSprite> selectedColumn = null;		// Touch Select
    private LabelSprite		selectedCell = null;				// Touch Selects
    private boolean		dragging = false;					// Touch States

    private boolean isTap(final float dx, final float mx, final float dy, final float my) {
    	return (System.currentTimeMillis()-lastDownTime < 200)
    			&& !(Math.abs(dx-mx)>25 || Math.abs(dy-my)>25);
    }

	/*
	 * Deal with the View size
	 */
	private void layoutCells()
	{
		// Quick Check
		if ( this.columns == null || this.columns.size()==0 ){
			return;
		}

		// Build the home rectangle depends on the count
		int paddingTop = (screenHeight-(this.wordCount*2-1)*this.cellHeight)/2;
		
		// The grid has wordCount*2-1 rows and row wordCount-1 is the active one. E.g. height 900
		// and 3 words give cellHeight 162 and paddingTop 45, so the top overlay is 0..368, the
		// active row 369..531 and the bottom overlay starts at 532.
		topRect.set(0, 0, screenWidth, paddingTop+(this.wordCount-1)*this.cellHeight-1);
		bottomRect.set(0, paddingTop+this.wordCount*this.cellHeight+1, screenWidth, screenHeight);
		
		activeRect.set(0, topRect.bottom+1, screenWidth, bottomRect.top-1);
		
		// Reset rectangles
		int paddingLeft = (screenWidth - (this.wordLength)*this.cellWidth) / 2;
		int col = 0;
		int row;
		// Each column is centred on the active row by starting at row wordCount-(size+1)/2. With 3
		// words a 3-cell column fills rows 1..3, so its middle cell sits in row 2.
		for( ArrayList<LabelSprite> column: this.columns )
		{
			// Work out where to start on each column
			row = this.wordCount - (column.size()+1)/2 ;
			// Put cells in place
			if ( column.size() > 0 )
			{
				for( LabelSprite cell: column )
				{
					cell.setHighlighted( false );
					cell.setSize(this.cellWidth-1, this.cellHeight-1);
					cell.setHome(
							col*this.cellWidth+paddingLeft,
							row*this.cellHeight+paddingTop,
							false );
					row++;
				}
			}
			++col;
		}
	}

	/*
	 * Fill all the columns
	 */
	private void fillColumns()
	{
		// Create empty array list for columns
		columns = new ArrayList<ArrayList<LabelSprite>>( this.wordLength );

		// Fill spots
		for( Map<String, String> word: this.wordList )
		{
			String wname = AppUtils.stripHtmlTags(word.get("ItemName"));
			if ( wname == null ) continue;
			wname = wname.toLowerCase(Locale.US);

			// Insert our word
			for ( int wi=0; wi<wname.length() && wi<this.wordLength; ++wi )
			{
				LabelSprite cell = new LabelSprite();
				// The last column takes the whole remaining tail, since wordLength is the shortest
				// name's length. With wordLength 4, "house" gives h, o, u, "se".
				if ( wi < this.wordLength-1 ){
					cell.setup( wname.charAt(wi), this.typeface );
				}
				else {
					cell.setup( wname.substring(wi), this.typeface );
				}

				ArrayList<LabelSprite> column;
				if ( wi < columns.size() ) {
					column = columns.get(wi);
				}
				else {
					column = new ArrayList<LabelSprite>();
					columns.add(column);
				}

				// Check if the same cell exist in the column
				boolean bfound = false;
				for( LabelSprite fcell: column )
				{
					if ( fcell.getText().equals(cell.getText())){
						bfound = true;
						break;
					}
				}
				// A letter repeated in a column is kept once, so a column can hold fewer cells
				// than there are words.
				if ( !bfound )
				{
					cell.setStage(LabelSprite.Stage.eState3);
					cell.setLevel(wi);
					int rando = (int) (Math.random() * 300.0);
					// Inserts at a random index from 0 to size inclusive, which shuffles the
					// column as it grows.
					int wherein = (rando%(column.size()+1));
					column.add(wherein, cell);
				}
			}
		}
	}

	private void loadWords()
	{
		// Create Editable word list
		this.wordList = new ArrayList<Map<String, String>>();
		this.usedFlags = new ArrayList<Boolean>();
		// MAX_VALUE marks that no pool word has been accepted yet; Math.min then brings it down to
		// the shortest accepted name.
		this.wordLength = Integer.MAX_VALUE;

		Map<String, String> word = null;
		final Pattern p = Pattern.compile("^[a-zA-Z' ]*$");
		do
		{
			// Read the word
			word = StudySession.getInstance().nextPoolEntry();
			if ( word != null )
			{
				String wname = AppUtils.stripHtmlTags(word.get("ItemName"));
				// Inside a do-while, continue goes to the loop condition, so a skipped entry still
				// lets the loop end once the pool returns null.
				if ( wname == null ) continue;
				wname = wname.toLowerCase(Locale.US);
				Matcher m = p.matcher(wname);
				if ( !m.matches() ){
					continue;
				}
				
				this.wordList.add(word);
				this.usedFlags.add(false);
				this.wordLength = Math.min(this.wordLength, wname.length() );
			}
			
		} while ( this.wordList.size() < this.wordCount && word!=null );
		
		// Length of the dictionary words to pick
		int targetLength = this.wordLength;
		// With no pool words accepted, dictionary words of a random length from 3 to 5 are used.
		if ( targetLength==Integer.MAX_VALUE ){
			long rndLength = (long) (Math.random() * 3.0);
			targetLength = (int)rndLength + 3;
		}
		
		//Load word from dict if needed
		if ( this.wordList.size()<this.wordCount )
		{
			// Shall we load more words
			Map<String, String> targetWord = null;
			List<Map.Entry<String, Map<String, String>>> entryList = DictionaryManager.getInstance().getEntryList();
			if ( entryList != null && entryList.size() > 0 )
			{
				int misses = 0;
				do
				{
					int rawPos = (int) (Math.random() * 500000.0);
				    int targetPos = rawPos % entryList.size();
				    String word1 = entryList.get(targetPos).getKey();
				    targetWord = entryList.get(targetPos).getValue();

					// Only the key's length and letters are tested, but the value map is what gets
					// stored, and later reads take its "ItemName".
					if (word1.length() == targetLength && targetWord != null)
					{
						word1 = word1.toLowerCase(Locale.US);
						Matcher m = p.matcher(word1);
						if (m.matches()) {
							wordList.add(targetWord);
							this.usedFlags.add(false);
							this.wordLength = Math.min(this.wordLength, word1.length());
							misses = 0;
						}
					}
				} while ( this.wordList.size() < this.wordCount && targetWord != null && ++misses < entryList.size() );
			}
		}
		
		// Fill all the columns
		fillColumns();
		
		// Get width and height
		if ( screenWidth > 0 ) {
			updateCellSize();
			layoutCells();
		}
	}

	/*
	 * Calculate the Cell Size
	 */
	private void updateCellSize()
	{
		// Integer division happens before the 0.9 scale, e.g. width 1080 and wordLength 5 give 216
		// * 0.9 = 194.
		cellWidth = (int)((screenWidth/this.wordLength)*.9f);
		cellHeight = (int)((screenHeight/(this.wordCount*2-1))*.9f);
	}

	/*
	 * Set Number of words in a puzzle
	 */
	public void setWordCount(int count)
	{
		this.wordCount = count;
		// The render loop skips frames while busy is above zero, so drawing pauses while the
		// columns are rebuilt.
		busy += 1;
		synchronized (this) {
			this.loadWords();
		}
		busy -= 1;
	}

	/*
	 * Take away from the list
	 */
	public Map<String, String> takeWord( String toFind )
	{
		Map<String, String> foundWord = null;
		
		// Returns the first unused entry whose stripped name equals toFind, ignoring case, and
		// flags it so it cannot be taken twice. Returns null when nothing matches.
		for ( int i=0; i<this.wordList.size(); ++i )
		{
			Map<String, String> targetWord = this.wordList.get(i);
			
			// Check if it has been used
			Boolean routed = this.usedFlags.get(i).booleanValue();
			if ( routed ){
				continue;
			}
			
			String word1 = AppUtils.stripHtmlTags(targetWord.get("ItemName"));
			if ( word1==null )continue;

			if ( word1.equalsIgnoreCase(toFind) )
			{
				this.revealHits();
				this.usedFlags.set(i, true);
				foundWord = targetWord;
				break;
			}
		}
		
		// Done Check
		return foundWord;
	}

	/*
	 * Release any resources
	 */
	public void release()
	{
		this.running = false;

		if ( holder != null )
			holder.removeCallback(this);
		
		this.clearCells();
		
		synchronized (this) {
		if( background!=null && !background.isRecycled() ) {
			background.recycle();
		}
		this.background = null;
		}
	}

	/*
	 * Spawn a large particle
	 */
	public void spawnBurst( int color )
	{
		int x = screenWidth / 2;
		int y = screenHeight / 2;
		this.spawnParticle(color, x, y, cellHeight*2 );
	}
	
	/*
	 * Stop and clear all cells and particles
	 */
	protected void clearCells()
	{
		synchronized (this) {
		if ( this.columns != null )
		{
			for( ArrayList<LabelSprite> column: this.columns )
			{
				for( LabelSprite lbl: column ){
					// Live cells are stopped before their column is emptied.
					if( lbl!=null && lbl.isAlive() )lbl.stop();
				}
				
				column.clear();
			}
		}

		if ( this.particles != null )
			this.particles.clear();
		}
	}

	/*
	 * Highlight the cells in the active row
	 */
	void revealHits()
	{
		for(ArrayList<LabelSprite> column : columns)
		{
			for( LabelSprite cell: column )
			{
				// Check active area and hit column
				if ( this.activeRect.top<=cell.getHomeY() && cell.getHomeY()<=this.activeRect.bottom)
				{
					// Only the first cell in each column whose home Y lies inside activeRect is
					// revealed.
					cell.setStage(LabelSprite.Stage.eState1);
					cell.setHighlighted(true);
					break;
				}
			}
		}
	}
	
	/*
	 * Count words and Hits
	 */
	String getGuessCount()
	{
		int regular_cell_count = 0;
		int hit_count = 0;
		for(ArrayList<LabelSprite> column : columns)
		{
			for( LabelSprite cell: column )
			{
				regular_cell_count++;
				
				if ( cell.isHighlighted() ){
					hit_count += 1;
				}
			}
		}
		
		// The result is reported as "highlighted/total", e.g. "3/11".
		return String.valueOf(hit_count) + "/" + String.valueOf(regular_cell_count);
	}
	
	/*
	 * Return the guessed word
	 */
	String getText()
	{
		if ( this.activeRect == null )
			return null;
		
		StringBuilder sb = new StringBuilder();
		// Takes one cell per column from the active row; a column with no cell there adds nothing.
		for(ArrayList<LabelSprite> column : columns)
		{
			for( LabelSprite cell: column )
			{
				// Check active area and hit column
				if ( this.activeRect.top<=cell.getHomeY() &&
					 cell.getHomeY()<=this.activeRect.bottom)
				{
					sb.append(cell.getText());
					break;
				}
			}
		}
		
		return sb.toString();
	}

	/*
	 * Getter
	 */
	public ArrayList<Map<String, String>> getWordList(){
		return this.wordList;
	}

	public int getWords(){
		return this.wordList!=null?this.wordList.size():0;
	}

	/*
	 * Touch Event Handling
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int X = (int)ev.getX();
		final int Y = (int)ev.getY();
		switch (ev.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Is any column selected
				if ( !dragging )
				{
					dragging = true;
					lastDownTime = System.currentTimeMillis();
					downX = X;
					downY = Y;

					// No selection at the moment
					selectedColumn = null;
					selectedCell = null;

					// check like a drag
					for( ArrayList<LabelSprite> column: this.columns )
					{
						// Hit the column
						if( column.get(0).containsX(X)==true )
						{
							// Columns are hit-tested by their first cell's horizontal extent.
							// fillColumns adds a cell whenever it creates a column, so get(0)
							// always exists.
							selectedColumn = column;

							// Check for a cell under the press
							int minDist = -1;
							for ( LabelSprite lbl:column )
							{
								lbl.setMarked( true );
								int dist = lbl.hitDistance( X, Y );
								if ( dist != -1 ) {
									if ( minDist == -1 || minDist > dist ) {
										minDist = dist;
										selectedCell = lbl;
									}
								}
							}
							
							// Work done here
							return true;
						}
					}
					
					// Leaving
					dragging = false;
					return false;
				}
			} // Fall through because it's a like a drag
			// An ACTION_DOWN that arrives while dragging is still true reaches here and is handled
			// as a move.
			case MotionEvent.ACTION_MOVE: 
			{
				// Check if the motion is on the active selected column
				if ( this.selectedColumn != null )
				{
					for ( LabelSprite curSprite: selectedColumn )
					{
						// Each move offsets the whole column by the vertical distance from the
						// press.
						curSprite.resetToHome( 0, Y-downY );
					}
				}

				// Done
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				if ( this.selectedColumn != null )
				{
					for ( LabelSprite curSprite: selectedColumn )
					{
						curSprite.setMarked(false);
						curSprite.startMoving(true);
					}
				}
				this.dragging = false;
				return true;
			}
			case MotionEvent.ACTION_UP: 
			{
				if ( this.selectedColumn != null )
				{
					// Work out by how many cells to shift
					int shift = -1;
					
					// check if we shall do the most apparent operation
					if ( this.dragging && this.isTap(downX, X, downY, Y) )
					{
						// Shift it depends on the active top position
						// which could be different on each word count
						if( selectedCell != null ){
							// A tapped cell is brought to the active row. Its home Y is a whole
							// number of rows from activeRect.top, e.g. with paddingTop 45 and
							// cellHeight 162 the top cell gives (369 - 45) / 162 = 2 steps down.
							shift = (this.activeRect.top - selectedCell.getHomeY())/ cellHeight;
						}
						else {
							// Above or inside the action area
							if( Y <= this.activeRect.bottom ){
								if( Y < this.activeRect.top){
									shift = 1;
								}
								else {
									shift = 0;
								}
							}
							// Else below the action area, shift by -1
						}
						
						// Run when no shift needed
						if( shift==0 ){
							// A tap on the active row only springs the column back home, and no
							// text is broadcast.
							for ( LabelSprite curSprite: selectedColumn )
							{
								curSprite.setMarked(false);
								curSprite.startMoving(true);
							}

							this.dragging = false;
							return true;
						}
						else {
							this.performClick();
						}
					}
					else {
						shift = Y - this.downY;
						float subShift = (float) shift / cellHeight;
						// A partial drag rounds away from zero, so any movement counts as at least
						// one step. A 50 px drag with cellHeight 162 gives ceil(0.31) = 1.
						if (shift < 0) {
							shift = (int) (Math.floor(subShift));
						} else {
							shift = (int) (Math.ceil(subShift));
						}
					}

					// Limit on Boundary
					final int topY = this.activeRect.top;
					// The column cannot move past the active row. A downward shift stops when the
					// first cell reaches it, an upward one when the last cell does. E.g. a first
					// cell at 207 with active top 369 allows one step down at most.
					if( shift > 0 )
					{
						final int onTopY = selectedColumn.get(0).getHomeY();
						int tmpStep = (topY-onTopY)/cellHeight;
						if ( shift > tmpStep ) {
							shift = tmpStep;
						}
					}
					else
					{
						final int onBottomY = selectedColumn.get(selectedColumn.size()-1).getHomeY();
						int tmpStep = (topY-onBottomY)/cellHeight;
						if ( shift < tmpStep ) {
							shift = tmpStep;
						}
					}
					
					// Reset all cels in the column accordingly
					for ( LabelSprite curSprite: selectedColumn )
					{
						curSprite.setMarked( false );
						curSprite.setHome(curSprite.getHomeX(), curSprite.getHomeY()+cellHeight*shift, true );
						curSprite.startMoving( true );
					}

					// The listener gets the active-row text after every committed shift, including
					// a zero-length drag.
					if ( this.listener != null )
						this.listener.onText(this.getText());
				}

				// Not dragging
				this.dragging = false;

				return true;
			}
		}

		return true;
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	/*
	 * Run the main video renderer
	 */
	@Override
	public void run()
	{
		while( this.running )
		{
			Canvas canvas = null;
			try
			{
				if ( this.holder==null || !this.holder.getSurface().isValid() )
					continue;
				
				// Breath
				Thread.sleep(50);

				if ( this.busy > 0 )
					continue;
				
				canvas = this.holder.lockCanvas();
				synchronized (this) {
				
				// draw background
				canvas.drawBitmap(background, 0.0f, 0.0f, null);

				// Draw the selection area
				if ( activeRect != null )
					canvas.drawRect(this.activeRect, this.hitPaint);
				
				// Cells first
				if ( this.columns != null && !this.columns.isEmpty() )
					for( ArrayList<LabelSprite> labm: this.columns )
					{
						if( labm==null || labm.isEmpty() ){
							continue;
						}

						// draw idle
						for( LabelSprite lbl: labm )
						{
							// Idle cells are drawn first, so moving cells paint on top of them.
							if ( !lbl.isBusy() ){
								lbl.draw(canvas);
							}
						}

						// draw Busy
						for( LabelSprite lbl: labm )
						{
							if ( lbl.isBusy() ){
								lbl.draw(canvas);
							}
						}
					}
				
				// Draw Overlay Areas
				if ( topRect != null ){
					// The overlays are drawn after the cells to dim everything outside the active
					// row.
					canvas.drawRect(this.topRect, this.overlayPaint);
				}
				if ( bottomRect != null ){
					canvas.drawRect(this.bottomRect, this.overlayPaint);
				}

				// Next Particles
				if ( this.particles != null && !this.particles.isEmpty() )
				{
					for ( Iterator<FloatingText> fi = particles.listIterator(); fi.hasNext(); )
					{
						FloatingText ftext = fi.next();
						if ( ftext.isRunning() ){
							ftext.draw(canvas);
						}
						else {
							// Finished particles are removed through the iterator, since the list
							// is being walked.
							fi.remove();
						}
					}
				}
				}
				
			} catch( Exception ex ) {

			} finally {
				// Posts only a canvas that was actually locked, even after an exception.
				if( canvas != null && this.holder != null ){
					this.holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/*
	 * Set the broadcast Listener
	 */
	public void setBroadcaseListener(OnTextListner listener)
	{
		this.listener = listener;
	}

	/*
	 * Deal with change
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// screenWidth and screenHeight are static, so every instance of this view shares them.
		if ( screenWidth != width || screenHeight != height )
		{
			this.busy += 1;
			screenWidth = width;
			screenHeight = height;

			updateCellSize();
			layoutCells();

			this.busy -= 1;
		}
		
		synchronized (this) {
		try
		{
			if( background!=null && !background.isRecycled() ){
				background.recycle();
			}

			// Load a background texture
			Bitmap loadBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.plain_sky_cloudy_bg);
			if ( loadBitmap != null ){
				background = Bitmap.createScaledBitmap(loadBitmap, screenWidth, screenHeight, false );
				// createScaledBitmap may return the source itself when the sizes already match, so
				// the source is recycled only if it differs.
				if( background!=loadBitmap && !loadBitmap.isRecycled() ){
					loadBitmap.recycle();
				}
			}
		} catch( Exception ex ) { }
		}
	}

	/*
	 * Start to Run
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Thread t = new Thread( this );
		// running is set before start so the new loop does not exit at once. Each surface creation
		// starts a fresh thread.
		this.running = true;
		this.renderThread = t;
		t.start();
	}

	/*
	 * Make it stop
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.running = false;
		if ( this.renderThread != null ) {
			try {
				this.renderThread.join();
			}
			catch ( InterruptedException ex ) {
				// do nothing
			}
			this.renderThread = null;
		}
	}
	

}
