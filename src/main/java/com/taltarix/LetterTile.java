/*
 * Models one letter tile that is positioned, animated and painted onto a supplied Canvas.
 * Construction places the tile at a random screen position and starts a thread that, every 200 ms
 * while a move is pending, eases the position toward a target. moveTo, moveCenterTo, moveHome and
 * shake set that target and a mode, and draw reads the resulting bounds. A tile draws in a filled
 * gradient style until setTypeface switches it to an outlined style, which draws a different
 * letter field. The thread ends after stop runs, and updatePosition calls stop itself when
 * markDone was called and the tile has arrived.
 */
package com.taltarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * LetterTile - Represents a single animated letter tile on the game board.
 * Handles position, movement animation, rendering, and user interaction state.
 * Runs its own thread that moves the tile step by step toward its target.
 */
class LetterTile implements Runnable
{
	/**
	 * Cleared by stop(). It is the only condition that ends the worker loop in run(), and it is
	 * volatile so a change made from another thread is seen.
	 */
	private volatile boolean running = true;
	private boolean done = false;
	private int moveMode = 0; // 0 idle, 1 slow easing, 2 fast easing
	private int targetX,targetY;
	private int tileWidth, tileHeight;
	private int posX, posY;
	
	private int textOffsetX=0,textOffsetY=0;
	/**
	 * Letter drawn in the outlined style and returned by getLetter(). The value '=' selects the
	 * check bitmap or "?" in draw() and a red-tinted filter in setTypeface().
	 */
	private char letter='=';
	private boolean selected = false;
	private boolean hovered = false;
	private int gradientStartColor;
	private int gradientEndColor;
	private int homeX, homeY;
	/**
	 * Letter drawn in the filled style, set separately from letter by setLetterAndColors().
	 */
	private char letterChar;
	private Paint fillPaint = null, borderPaint = null, textPaint;
	private RectF bounds = new RectF();
	private boolean filledStyle = true;
	
	LetterTile()
	{
		// tileWidth and tileHeight are still zero here, so the random range covers the whole
		// screen width, and the height minus a 5-pixel top margin.
		randomizePosition();
		// The worker thread starts before initPaints or setSize run, but it only touches state
		// when moveMode is above zero.
		new Thread(this).start();
	}
	
	public void initPaints(char ch)
	{
		letter = ch;
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.LTGRAY);
	}
	void moveCenterTo(int x,int y,boolean fast)
	{
		// With fast true the tile eases to the new centre in mode 2. With false it jumps there at
		// once and cancels any move.
		if(fast)
		{
			targetX=x-tileWidth/2;
			targetY=y-tileHeight/2;
			moveMode=2;
		}
		else
		{
			moveMode=0;
			hovered=false;
			posX=x-tileWidth/2;
			posY=y-tileHeight/2;
			updateBounds();
		}
	}
	boolean isMoving()
	{
		return (moveMode>0) || hovered;
	}
	
	boolean isAnimating()
	{
		return moveMode > 0;
	}
	
	boolean isActive()
	{
		return running && !done;
	}
	
	private void updatePosition()
	{
		// Snaps when the Manhattan distance is under 5. A sum of 5 or more means at least one axis
		// differs by 3 or more, so the integer division below always moves that axis by at least 1
		// and the motion cannot stall.
		if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5)
		{
			moveMode = 0;
			hovered=false;
			posX = targetX;
			posY = targetY;
			// A tile marked done ends its own thread once it reaches its target.
			if(this.done)
			{
				this.stop();
			}
		}
		else
		{
			if (moveMode == 1)
			{
				// Mode 1 covers a third of the remaining gap each tick. Going from 0 toward 90,
				// the tile reaches 30, then 50, then 63.
				posX += (targetX - posX) / 3;
				posY += (targetY - posY) / 3;
			}
			else
			{
				// Mode 2 covers two thirds of the gap each tick. Going from 0 toward 90, the tile
				// reaches 60, then 80.
				posX = (2 * targetX + posX) / 3;
				posY = (2 * targetY + posY) / 3;
			}
		}
		updateBounds();
	}
	void moveTo(int x,int y,boolean anim)
	{
		if(anim)
		{
			targetX=x;
			targetY=y;
			moveMode=1;
		}
		else
		{
			moveMode=0;
			hovered=false;
			posX=x;
			posY=y;
			updateBounds();
		}
	}
	void moveHome(boolean fast)
	{
		// Only sets the target and mode; the worker thread performs the move.
		moveMode = fast ? 2 : 1;
		targetX = homeX;
		targetY = homeY;
	}
	void setLetterAndColors(char ch, int[] colors, Typeface typeface)
	{
		this.letterChar = ch;
		this.gradientStartColor = colors[0];
		this.gradientEndColor = colors[1];
		
		textPaint.setColor(Color.WHITE);

		if(typeface != null)
			textPaint.setTypeface(typeface);
	}
	void getColors(int[] colors)
	{
		colors[0] = gradientStartColor;
		colors[1] = gradientEndColor;
	}

	void setTypeface(Typeface typeface)
	{
		// Switches to the outlined style for good, because nothing sets filledStyle back to true.
		// Later setSize calls therefore leave the text size alone, and the size used here comes
		// from the width already set.
		filledStyle = false;

		if(letter == '=')
			textPaint.setColorFilter(new LightingColorFilter(Color.GRAY, Color.RED));
		else
			textPaint.setColor(Color.BLACK);
		
		if(typeface != null)
			textPaint.setTypeface(typeface);
		textPaint.setTextSize((float)this.getWidth() * 0.8f);
		textOffsetX = this.getWidth() / 2;
		// Baseline offset that centres the glyph vertically. Because ascent is negative, (height -
		// (descent + ascent)) / 2 places the middle of the text at the middle of the tile.
		textOffsetY = (int)((float)(tileHeight - (textPaint.descent() + textPaint.ascent())) * 0.5f);
	}

	void setHome(int hx, int hy, boolean flag)
	{
		this.homeX = hx;
		this.homeY = hy;
		if(!flag)
		{
			this.posX = hx;
			this.posY = hy;
			updateBounds();
		}
	}
	
	boolean intersects(RectF otherRect)
	{
		return RectF.intersects(bounds, otherRect);
	}
	
	private void randomizePosition()
	{
		posX = (int)(Math.random() * (puzzle_word_draw_word.nScreenWidth - tileWidth));
		posY = (int)(Math.random() * (puzzle_word_draw_word.nScreenHeight - tileHeight - 5) + 5);
		updateBounds();
	}
	void markDone()
	{
		done = true;
	}
	
	void setSelected(boolean sel)
	{
		selected = sel;
	}
	
	boolean isSelected()
	{
		return selected;
	}
	
	public char getLetter()
	{
		return letter;
	}
	
	int getX()
	{
		return posX;
	}
	
	int getY()
	{
		return posY;
	}
	
	int getWidth()
	{
		return tileWidth;
	}
	
	void setHovered(boolean h)
	{
		hovered = h;
	}
	
	char getLetterChar()
	{
		return letterChar;
	}

	int getHomeX()
	{
		return homeX;
	}

	int getHomeY()
	{
		return homeY;
	}

	void shake()
	{
		moveMode = 1;
		// Knocks the tile 5 to 14 pixels up and left, then lets mode 1 ease it back to its home.
		posX -= ((int)(Math.random() * 10) + 5);
		posY -= ((int)(Math.random() * 10) + 5);
		targetX = homeX;
		targetY = homeY;
	}
	
	void setSize(int w, int h)
	{
		tileWidth = w;
		tileHeight = h;
		updateBounds();

		// Outlined tiles keep the text size set by setTypeface.
		if(filledStyle)
		{
			textPaint.setTextSize((float)this.getWidth() * 0.6f);
			textOffsetX = this.getWidth() / 2;
			textOffsetY = (int)((float)(tileHeight - (textPaint.descent() + textPaint.ascent())) * 0.5f);
		}
	}
	
	boolean isFilledStyle()
	{
		return filledStyle;
	}
	
	void stop()
	{
		running = false;
	}
	
	protected void draw(Canvas canvas)
	{
		// The larger shadow offset lifts the tile visually while it is animating.
		float d = (moveMode > 0) ? 8.0f : 1.0f;

		if(filledStyle)
		{
			fillPaint.setShadowLayer(d / 2, d, d, Color.DKGRAY);
			canvas.drawRect(bounds, fillPaint);
			canvas.drawText(String.valueOf(letterChar),posX + textOffsetX,posY + textOffsetY,textPaint);
		}
		else
		{
			borderPaint.setShadowLayer(d / 2, d, d, Color.DKGRAY);
			canvas.drawRect(bounds, borderPaint);
			char ch = letter;
			Bitmap check = puzzle_word_draw_word.checkBmap;

			if(letter == '=' && check != null)
			{
				// Uses the bitmap only when the width is at least two thirds of the height; for
				// example, 40x60 passes because 120 >= 120. Narrower tiles show "?" instead.
				if(tileWidth * 3 >= tileHeight * 2)
					canvas.drawBitmap(check, posX + (tileWidth * 0.5f - tileHeight * 0.33f), posY + tileHeight / 5.8f, textPaint);
				else
					canvas.drawText("?",posX + textOffsetX,posY + textOffsetY,textPaint);
			}
			else
			{
				canvas.drawText(String.valueOf(ch),posX + textOffsetX,posY + textOffsetY,textPaint);
			}
		}
	}
	
	private void updateBounds()
	{
		bounds.set(posX, posY, posX + tileWidth, posY + tileHeight);
		// fillPaint is null until initPaints runs. The gradient uses absolute coordinates, so it
		// is rebuilt on every position change to stay attached to the tile.
		if(this.fillPaint != null)
		{
			Shader shader = new LinearGradient(posX, posY, 
				posX + tileWidth, posY + tileHeight, gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR);
			fillPaint.setShader(shader);
		}
	}
	
	int distanceScore(int x, int y)
	{
		// Returns -1 when the point is outside the tile. Inside, it returns the squared distance
		// from the point to the text's horizontal centre and the bounds' vertical centre, so a
		// smaller value means nearer.
		if(bounds.contains(x, y))
		{
			float dy = bounds.centerY() - y;
			int cx = posX + textOffsetX;
			return ((cx - x) * (cx - x) + (int)(dy * dy));
		}
		else
			return -1;
	}
	
	@Override
	public void run()
	{
		while(running)
		{
			try
			{
				if(moveMode > 0)
					updatePosition();
				// An interruption is only logged, and the loop keeps going until running is false.
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
