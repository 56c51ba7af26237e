/*
 * Moves a bitmap sprite, optionally labelled with one character, over a screen split into a top
 * and a bottom half that are joined by a gate. The screen size, gate rectangle, speeds and refresh
 * flag are statics on exchange_draw_word, which update reads and writes. With autoMove, the
 * constructor starts a thread that calls update every 250 ms until stop clears running. Without
 * it, the owner places the sprite through setPosition. draw paints the bitmap, or the mask, and
 * the character at the current position.
 */
package com.dorratia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class WordSprite implements Runnable {
	private volatile boolean running = true;
	private volatile boolean paused = false;
	private int textX = 0;
	private int textY = 0;
	private int width = 60;

	private int height = 60;

	private int posX;
	private int posY;

	/**
	 * Eight directions run clockwise from up, as the switches in update apply them: 0 up, 1
	 * up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left.
	 */
	private int direction;

	private int speed;

	/**
	 * Gap kept between the sprite and the midline; randomizePosition resets it to screenHeight /
	 * 56, so 800 px gives 14.
	 */
	private int collisionMargin = 8;

	private Bitmap bitmap = null;

	private boolean flipped = false;

	/**
	 * '=' means no label, and draw skips the text while the field holds it.
	 */
	private char character = '=';

	private Paint paint = null;

	/**
	 * Kept in step with position and size, and returned by setPosition.
	 */
	Rect bounds = new Rect();

	private boolean autoMove;

	public WordSprite(Bitmap bitmap, boolean flipped, boolean autoMove) {
		this.bitmap = bitmap;

		this.flipped = flipped;

		this.autoMove = autoMove;

		initPosition();

		if (this.autoMove)
			new Thread(this).start();
	}

	/**
	 * Moves one step, then handles walls and the midline. dir keeps the direction from before any
	 * bounce. Later switches therefore react to the move just made, and a check such as direction
	 * == 3 tells whether a side wall has already changed it. Example: moving 3 into the right wall
	 * turns into 5. If the same step also meets the midline outside the gate, dir 3 with direction
	 * 5 gives 7, up-left.
	 */
	private void update() {
		if (!paused && bitmap != null) {
			// 移動前的縱坐標
			int prePosY = posY;

			// 移動
			switch (direction) {
			case 3:
			case 4:
			case 5:
				posY += speed;
				break;
			}
			switch (direction) {
			case 0:
			case 1:
			case 7:
				posY -= speed;
				break;
			}
			switch (direction) {
			case 1:
			case 2:
			case 3:
				posX += speed;
				break;
			}
			switch (direction) {
			case 5:
			case 6:
			case 7:
				posX -= speed;
				break;
			}

			// 圖像碰撞到螢幕右側或左側的變化方向
			int dir = direction;
			// Side walls clamp the position and mirror only the horizontal part; straight up or
			// down (0, 4) is left as it is.
			if (posX <= 0) {
				posX = 0;

				switch (dir) {
				case 5:
					direction = 3;
					break;
				case 6:
					direction = 2;
					break;
				case 7:
					direction = 1;
					break;
				}
			}
			if (posX >= exchange_draw_word.screenWidth - width) {
				posX = exchange_draw_word.screenWidth - width;

				switch (dir) {
				case 1:
					direction = 7;
					break;
				case 2:
					direction = 6;
					break;
				case 3:
					direction = 5;
					break;
				}
			}

			// The half is judged from the position before the move, so a step that overshoots the
			// midline is still handled by the half it started in. Example: with screenHeight 800,
			// height 60 and margin 14, a top-half sprite stops at 326, and a bottom-half sprite
			// stops at 420.
			if (prePosY < (exchange_draw_word.screenHeight - height + 6) / 2) {
				// 當螢幕被分成兩半時，必須將圖像限制在本半。
				if (posY <= 6) {
					posY = 6;

					pickNewDirection();
				}

				// 到達中線時：位於通道內則穿到另一半，否則反彈。
				if (posY >= exchange_draw_word.screenHeight / 2 - height - collisionMargin) {
					// The gate test uses the sprite's horizontal centre. Inside the gate the
					// sprite jumps just past the midline and needsRefresh is set. Outside it, the
					// sprite is clamped and its downward part is turned upward.
					if (posX + width / 2 >= exchange_draw_word.gateRect.left
							&& posX + width / 2 <= exchange_draw_word.gateRect.right) {
						posY = exchange_draw_word.screenHeight / 2 + collisionMargin + 6;
						exchange_draw_word.needsRefresh = true;
					} else {
						posY = exchange_draw_word.screenHeight / 2 - height - collisionMargin;
						switch (dir) {
						case 3:
							direction = direction == 3 ? 1 : 7;
							break;
						case 4:
							direction = 0;
							break;
						case 5:
							direction = direction == 5 ? 7 : 1;
							break;
						}
					}
				}
			} else {
				// 當螢幕被分成兩半時，必須將圖像限制在另一半。
				// 到達中線時：位於通道內則穿到另一半，否則反彈。
				if (posY <= exchange_draw_word.screenHeight / 2 + collisionMargin + 6) {
					if (posX + width / 2 >= exchange_draw_word.gateRect.left
							&& posX + width / 2 <= exchange_draw_word.gateRect.right) {
						posY = exchange_draw_word.screenHeight / 2 - height - collisionMargin;
						exchange_draw_word.needsRefresh = true;
					} else {
						posY = exchange_draw_word.screenHeight / 2 + collisionMargin + 6;
						switch (dir) {
						case 0:
							direction = 4;
							break;
						case 1:
							direction = direction == 1 ? 3 : 5;
							break;
						case 7:
							direction = direction == 7 ? 5 : 3;
							break;
						}
					}
				}
				if (posY >= exchange_draw_word.screenHeight - height) {
					posY = exchange_draw_word.screenHeight - height;

					pickNewDirection();
				}
			}

			bounds.set(posX, posY, posX + width, posY + height);
		}
	}

	/**
	 * Replaces the purely horizontal 2 and 6 with a neighbouring diagonal, so every new direction
	 * has a vertical part. When isOnLeftSide is true, speed is fallSpeed plus a random amount
	 * below 20. Otherwise it is fallSpeed + 18 plus a random amount below fallInterval.
	 */
	private void pickNewDirection() {
		direction = (int) (Math.random() * 8);
		if (direction == 2 || direction == 6)
			direction = Math.random() < 0.5 ? direction + 1 : direction - 1;

		speed = isOnLeftSide() ? (int) (Math.random() * 20 + exchange_draw_word.fallSpeed)
				: (int) (Math.random() * (double) exchange_draw_word.fallInterval
						+ (exchange_draw_word.fallSpeed + 18));
	}

	/**
	 * Without a bitmap the size stays 60×60 and the position stays 0,0. The first direction
	 * follows the same rule as pickNewDirection, but the speed always uses its first formula.
	 */
	private void initPosition() {
		if (bitmap != null) {
			height = bitmap.getHeight();
			width = bitmap.getWidth();

			randomizePosition();
		}

		speed = (int) (Math.random() * 20 + exchange_draw_word.fallSpeed);
		direction = (int) (Math.random() * 8);
		if (direction == 2 || direction == 6)
			direction = Math.random() < 0.5 ? direction + 1 : direction - 1;
	}

	/**
	 * A y of -1 keeps the current posY, so a caller can move the sprite sideways only.
	 */
	protected Rect setPosition(int x, int y) {
		posX = x;
		if (y != -1)
			posY = y;

		bounds.set(posX, posY, posX + width, posY + height);

		return bounds;
	}

	/**
	 * The text is 70% of the bitmap height, so a 60 px bitmap gives 42. textY shifts the baseline
	 * by half of descent + ascent to centre the glyph vertically. With no bitmap yet, setBitmap
	 * works these values out later.
	 */
	public void setCharacter(char character, Typeface tf) {
		this.character = character;

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		if (tf != null)
			paint.setTypeface(tf);

		if (bitmap != null) {
			paint.setTextSize(height * 0.7f);
			textX = width / 2;
			textY = height / 2 - (int) ((paint.descent() + paint.ascent()) / 2);
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		height = bitmap.getHeight();
		width = bitmap.getWidth();

		if (paint != null) {
			paint.setTextSize(height * 0.7f);
			textX = width / 2;
			textY = height / 2 - (int) ((paint.descent() + paint.ascent()) / 2);
		}
	}

	/**
	 * The mask replaces the bitmap only when rev is set and the sprite is not flipped.
	 */
	protected void draw(Canvas canvas, boolean rev, Bitmap mask) {
		canvas.drawBitmap(rev && !flipped ? mask : bitmap, posX, posY, null);
		if (character != '=')
			canvas.drawText(String.valueOf(character), posX + textX, posY + textY, paint);
	}

	protected void setPaused(boolean p) {
		paused = p;
	}

	protected boolean isRunning() {
		return running;
	}

	protected void stop() {
		running = false;
	}

	/**
	 * posY falls between 5 and 0.66 × screenHeight + 5, and flipped sprites mirror it from the
	 * bottom. Example: with screenHeight 800, height 60 and posY 300, the result is 440.
	 */
	protected void randomizePosition() {
		if (autoMove) {
			posX = (int) (Math.random() * (exchange_draw_word.screenWidth - width));
			posY = (int) (Math.random() * 0.66 * exchange_draw_word.screenHeight + 5);
			if (flipped)
				posY = exchange_draw_word.screenHeight - height - posY;

			bounds.set(posX, posY, posX + width, posY + height);
		}

		collisionMargin = exchange_draw_word.screenHeight / 56;
	}

	public char getCharacter() {
		return character;
	}

	/**
	 * For an unflipped sprite this is true when its top is at or below the midline threshold; for
	 * a flipped sprite, when its top is above it.
	 */
	public boolean isOnLeftSide() {
		return flipped ? posY < (exchange_draw_word.screenHeight - height + 5) / 2
				: posY >= (exchange_draw_word.screenHeight - height + 5) / 2;
	}

	/**
	 * An interrupt is printed and the loop goes on, so only stop ends the thread.
	 */
	@Override
	public void run() {
		while (running) {
			try {
				update();
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
