package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A rectangular text label that moves on its own 200 ms thread. It shares BubbleSprite's two move
 * modes and its arrival snap.
 */
class LabelSprite implements Runnable {
	enum Stage { eNone, eState1, eState2, eState3 }
	//
	private boolean running, stopped;
	private int moveMode;
	private int targetX, targetY, homeX, homeY;
	private int posX, posY, width, height;
	private int textOffsetX, textOffsetY;
	private int level;
	private boolean highlighted, marked;
	//
	private String label;
	private Paint textPaint, fillPaint;
	private RectF bounds;

	/**
	 * constructor
	 */
	LabelSprite() {
		Stage stage = Stage.eNone;
		running = true;
		stopped = false;
		moveMode = 0;
		textOffsetX = 0;
		textOffsetY = 0;
		// Stays -1 until setLevel() is called.
		level = -1;
		highlighted = false;
		marked = false;
		fillPaint = null;
		bounds = new RectF();
		//
		randomizePosition();
		new Thread(this).start();
	} // constructor
	//

	/**
	 * called from run() thread to move sprite one step towards target position
	 */
	private void updateMotion() {
		// Snapping under a Manhattan gap of 5 avoids the stall from integer division: in mode 1 a
		// gap of 2 gives 2/3 = 0.
		if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5) {
			// consider this close enough
			resetMotion();
			// A deactivated label ends its thread once it arrives.
			if (stopped) {
				stop();
			}
		} else {
			if (moveMode == 1) {
				posX += (targetX - posX) / 3;
				posY += (targetY - posY) / 3;
			} else {
				posX = (2 * targetX + posX) / 3;
				posY = (2 * targetY + posY) / 3;
			}
		}
		updateBounds();
	}  // updateMotion

	private void randomizePosition() {
		posX = (int) (Math.random() * (bubble_pop_draw_word.screenWidth - width));
		posY = (int) (Math.random()
				* (bubble_pop_draw_word.screenHeight - height - 5) + 5);
		updateBounds();
	} // randomizePosition

	private void resetMotion() {
		posX = targetX;
		posY = targetY;
		moveMode = 0;
		marked = false;
	} // resetMotion

	private void updateBounds() {
		// Inset 2 px per side; this rectangle is used for drawing, hit tests and containsX().
		bounds.set(posX + 2, posY + 2, posX + width - 2, posY + height - 2);
	} // updateBounds

	/**
	 * test for point intersecting this sprite
	 * 
	 * @return -1 iff point is outside sprite
	 */
	int hitDistance(int x, int y) {
		if (bounds.contains(x, y)) {
			float dy = bounds.centerY() - y;
			return (posX + textOffsetX - x) * (posX + textOffsetX - x) + (int) (dy * dy);
		}
		return -1;
	}

	/**
	 * Delegates to the String overload, so a single character is treated as a one-character label.
	 */
	public void setup(char c, Typeface typeface) {
		setup(String.valueOf(c), typeface);
	}

	/**
	 * set 'home' position, and optionally move to that position
	 */
	void setHome(int x, int y, boolean moveTo) {
		homeX = x;
		homeY = y;
		if (!moveTo) {
			posX = x;
			posY = y;
			updateBounds();
		}
	}

	protected void draw(Canvas canvas) {
		float shadowDX, shadowDY;
		shadowDX = shadowDY = 1;
		if (moveMode > 0) {
			shadowDX = shadowDY = 4;
		}
		fillPaint.setShadowLayer(shadowDX / 2, shadowDX, shadowDY, Color.BLACK);
		canvas.drawRect(bounds, fillPaint);
		canvas.drawText(label, posX + textOffsetX, posY + textOffsetY,
				textPaint);
	} // draw()

	/**
	 * set colored stage; assume fillPaint is set up
	 * 
	 * @param stage
	 */
	void setStage(Stage stage) {
		switch (stage) {
		case eNone:
			fillPaint.setColor(0xffcccccc);
			break;
		case eState1:
			fillPaint.setColor(0xf05383f0);
			break;
		case eState2:
			fillPaint.setColor(0xf095ed65);
			break;
		case eState3:
			fillPaint.setColor(0xf0e88317);
			break;
		}
	}

	public void setup(String text, Typeface typeface) {
		label = text;
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		// A null typeface falls back to the default bold face.
		textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
		textPaint.setColor(0xf0bcedfb);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.DKGRAY);
	} // setup

	/**
	 * start this sprite moving toward its 'home' position
	 * 
	 * @param removeMe when true, this sprite is removed when it reaches 'home'
	 */
	void startMoving(boolean removeMe) {
		moveMode = (removeMe ? 2 : 1);
		targetX = homeX;
		targetY = homeY;
	} // startMoving

	boolean isAlive() {
		return running && !stopped;
	} // isAlive

	/**
	 * Both edges count as inside.
	 */
	boolean containsX(int x) {
		return (bounds.left <= x && x <= bounds.right);
	} // containsX

	boolean intersects(RectF b) {
		return RectF.intersects(bounds, b);
	} // intersects

	void stop() {
		running = false;
	} // stop

	void setLevel(int level) {
		this.level = level;
	}

	void setSize(int w, int h) {
		width = w;
		height = h;
		updateBounds();
		// The width factor falls by 0.134 per character: 0.8 for one character and about 0.13 for
		// six. The result is also capped at 85% of height.
		textPaint.setTextSize(Math.min(width * (0.934f - .134f * label.length()), .85f * height));
		textOffsetX = width / 2;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		textOffsetY = height / 2 - (int) ((fm.ascent + fm.descent) / 2);
	}  // setSize

	/**
	 * move sprite to specified position
	 */
	void moveTo(int x, int y, boolean moveTo) {
		if (moveTo) {
			targetX = x - width / 2;
			targetY = y - height / 2;
			moveMode = 2;
		} else {
			moveMode = 0;
			marked = false;
			posX = x - width / 2;
			posY = y - height / 2;
			updateBounds();
		}
	} // moveTo

	void setHighlighted(boolean high) {
		highlighted = high;
	} // setHighlighted

	void deactivate() {
		stopped = true;
	} // deactivate

	/**
	 * paint background in highlight color when high, else dark grey
	 * 
	 * @param high
	 */
	void setBackgroundHighlight(boolean high) {
		// Overrides any colour set by setStage().
		fillPaint.setColor(high ? 0xf05383f0 : 0xff444444);
	}

	/**
	 * jump to 'home' position plus specified offset
	 */
	void resetToHome(int x, int y) {
		// x and y are offsets from home, not absolute positions.
		moveMode = 0;
		marked = false;
		posX = homeX + x;
		posY = homeY + y;
		updateBounds();
	}

	/**
	 * cause this sprite to move to specified position
	 */
	void setTarget(int x, int y, boolean moveTo) {
		if (moveTo) {
			targetX = x;
			targetY = y;
			moveMode = 1;
		} else {
			moveMode = 0;
			marked = false;
			posX = x;
			posY = y;
			updateBounds();
		}
	} // setTarget

	int getWidth() {
		return width;
	} // getWidth

	void setMarked(boolean m) {
		marked = m;
	} // setMarked

	public String getText() {
		return label;
	} // getText

	boolean isHighlighted() {
		return highlighted;
	} // isHighlighted

	int getX() {
		return posX;
	} // getX

	int getY() {
		return posY;
	} // getY

	int getHomeX() {
		return homeX;
	} // getHomeX

	int getHomeY() {
		return homeY;
	} // getHomeY

	int getLevel() {
		return level;
	}

	boolean isBusy() {
		return moveMode > 0 || marked;
	}

	boolean isMoving() {
		return moveMode > 0;
	} // isMoving()

	@Override
	public void run() {
		// Interrupts are only logged; only stop() ends the loop.
		while (running) {
			try {
				if (moveMode > 0) {
					updateMotion();
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	} // run()

} // LabelSprite
