/*
 * Animates a signed number such as "+5" from a start point toward a target on its own thread,
 * growing as it moves. The view calls draw each frame and isRunning to know when to drop it. Calls
 * must go setup, setTarget, moveTo (which derives velocity from the target), then start2.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;

class FloatingText implements Runnable {
	private int delta = 0;
	private Paint paint;
	/**
	 * Volatile because the animation thread clears it while the drawing thread reads it through
	 * isRunning.
	 */
	private volatile boolean running = true;
	private int growth = 0;
	private int baseTextSize;
	private int targetX;
	private int targetY;
	private int posX;
	private int posY;
	private int velocityX;
	private int velocityY;

	void draw(Canvas canvas) {
		canvas.drawText(String.format(Locale.getDefault(), "%+d", delta), posX, posY, paint);
	}

	private void step() {
		// Stops once the Manhattan distance to the target is within one horizontal step plus 10
		// pixels.
		if (Math.abs(targetX - posX) + Math.abs(targetY - posY) <= Math.abs(velocityX) + 10)
			stop();
		else {
			// Adds |velocityY / 7| each step, with integer division, so velocityY 8 adds 1 per
			// step. The size restarts from 70% of the base, not the 50% setup used.
			growth += Math.abs(velocityY / 7);
			paint.setTextSize((float) baseTextSize * 0.7f + growth);
			posX += velocityX;
			posY += velocityY;
		}
	}

	boolean isRunning() {
		return running;
	}

	private void stop() {
		running = false;
	}

	FloatingText setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		return this;
	}

	FloatingText moveTo(int x, int y) {
		posX = x;
		posY = y;
		// Division by 6 covers the distance in about six steps, less truncation: from (0,0) to
		// (100,50) gives velocity (16,8).
		velocityX = (targetX - posX) / 6;
		velocityY = (targetY - posY) / 6;
		return this;
	}

	FloatingText setup(int n, int textSize) {
		delta = n;
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
		paint.setTextSize(textSize * 0.5f);
		// The gradient is centred at the canvas origin and mirrors every textSize pixels, so the
		// colours depend on where the text is on screen.
		Shader shader = new RadialGradient(0, 0, textSize, new int[] { Color.RED, Color.MAGENTA, Color.GREEN, Color.BLUE }, null, Shader.TileMode.MIRROR);
		paint.setShader(shader);
		baseTextSize = textSize;
		return this;
	}

	FloatingText start2() {
		new Thread(this).start();
		return this;
	}

	@Override
	public void run() {
		while (running) {
			try {
				step();
				// One step every 200 ms. An interrupt only skips that sleep, and the loop
				// continues.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
