/*
 * Moves one bitmap sprite around the screen on its own thread and draws it with an optional red
 * cross and either a health bar or a one-character label. The constructor starts a thread that
 * calls update every 200 ms. draw, onTap and squaredDistanceFrom read the same position fields and
 * bounds that update writes. Only sprites whose symbol is '=' take tap damage, and the fifth hit
 * of 20 from the starting 100 health clears running and ends the thread.
 */
package com.dorratia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

class TargetSprite implements Runnable {

    private Bitmap bitmap = null;
    private int posX, posY, width, height, direction, speed;
    private int health, maxHealth = 100;
    /**
     * These flags are volatile because the update thread and the callers of the setters and onTap
     * each read what the other writes.
     */
    private volatile boolean showCross = false, running = true, paused = false;
    private int frameCountdown;
    private Rect bounds = new Rect();
    private Paint crossPaint;

    private char symbol = '=';
    private Paint labelPaint;
    private int labelOffsetX = 0, labelOffsetY = 0;

    TargetSprite(Bitmap iconBitmap) {
        bitmap = iconBitmap;
        init();
        // The thread starts at once, so init must already have set the size, position and motion.
        new Thread(this).start();
    }

    // --- Update target location and direction ---
    private void update() {
        if (paused) return;

        if (frameCountdown <= 0) randomizeMotion();

        // Directions go clockwise from up, with y growing downward: 0 up, 1 up-right, 2 right, 3
        // down-right, 4 down, 5 down-left, 6 left, 7 up-left.
        if (direction == 3 || direction == 4 || direction == 5) posY += speed;
        if (direction == 0 || direction == 1 || direction == 7) posY -= speed;
        if (direction == 1 || direction == 2 || direction == 3) posX += speed;
        if (direction == 5 || direction == 6 || direction == 7) posX -= speed;

        // At an edge the sprite is clamped inside the screen, with a 6 px top margin, and gets a
        // new heading at once, so it bounces instead of sliding along the wall.
        if (posX <= 0) { posX = 0; randomizeMotion(); }
        if (posX >= run_draw_word.nScrWidth - width) { posX = run_draw_word.nScrWidth - width; randomizeMotion(); }
        if (posY <= 6) { posY = 6; randomizeMotion(); }
        if (posY >= run_draw_word.nScrHeight - height) { posY = run_draw_word.nScrHeight - height; randomizeMotion(); }

        bounds.set(posX, posY, posX + width, posY + height);
        frameCountdown--;
    }

    private void randomizeMotion() {
        // Countdown is 5 to 25 steps and direction is 0 to 7. The speed of 60 set by onTap lasts
        // only until the next call here, which draws a new speed of 3 to 22.
        frameCountdown = (int) ((Math.random() * 21) + 5);
        direction = (int) (Math.random() * 8);
        if (speed == 60) {
            speed = (int) ((Math.random() * 20) + 3);
        }
    }

    private void init() {
        height = bitmap.getHeight();
        width = bitmap.getWidth();
        health = maxHealth;

        randomizePosition();

        speed = (int) ((Math.random() * 20) + 3);
        randomizeMotion();

        crossPaint = new Paint();
        crossPaint.setColor(Color.RED);
        crossPaint.setStrokeWidth(3);
    }

    public void setLabel(char sym, Typeface face) {
        symbol = sym;
        labelPaint = new Paint();
        labelPaint.setColor(Color.GREEN);
        labelPaint.setTextSize(height * 0.6f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        if (face != null) labelPaint.setTypeface(face);
        labelOffsetX = width / 2;
        // vertical center of the bitmap, accounting for text metrics
        labelOffsetY = height / 2 - (int)((labelPaint.descent() + labelPaint.ascent()) / 2f);
    }

    void onTap(int x, int y) {
        // Labelled sprites ignore taps. A hit '=' sprite loses 20 health, gets a new heading and
        // dashes at speed 60.
        if (symbol != '=') return;
        if (bounds.contains(x, y)) {
            health -= 20;
            randomizeMotion();
            speed = 60;
            if (health <= 0) {
                running = false;
            }
        }
    }

    void setBitmap(Bitmap bmp) { bitmap = bmp; }

    protected void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, posX, posY, null);

        if (showCross) {
            canvas.drawLine(posX + (int)(width * 0.2), posY + (int)(height * 0.2),
                    posX + (int)(width * 0.8), posY + (int)(height * 0.8), crossPaint);
            canvas.drawLine(posX + (int)(width * 0.8), posY + (int)(height * 0.2),
                    posX + (int)(width * 0.2), posY + (int)(height * 0.8), crossPaint);
        }

        if (symbol == '=') {
            // Bar length is proportional to health: health 60 of 100 on a 50 px wide sprite gives
            // 30 px, drawn 5 px above it.
            int lineWidth = (int)(((float) health / maxHealth) * width);
            if (lineWidth <= 0) lineWidth = 0;
            canvas.drawLine(posX, posY - 5, posX + lineWidth, posY - 5, crossPaint);
        } else {
            canvas.drawText(String.valueOf(symbol), posX + labelOffsetX, posY + labelOffsetY, labelPaint);
        }
    }

    void setShowCross(boolean visible) { showCross = visible; }
    protected boolean isRunning() { return running; }

    int squaredDistanceFrom(int x, int y) {
        // Points outside bounds give -1. Otherwise the result is the squared distance to the label
        // anchor, for example position (100,200), offsets (25,30), point (110,215) gives 15²+15² =
        // 450. Without setLabel the anchor is the top-left corner.
        if (bounds.contains(x, y) == false) return -1;
        return ((posX + labelOffsetX - x) * (posX + labelOffsetX - x)) +
               ((posY + labelOffsetY - y) * (posY + labelOffsetY - y));
    }

    protected void stop() { running = false; }
    void setPaused(boolean isPaused) { paused = isPaused; }

    void randomizePosition() {
        // x ranges from 0 to screen width minus sprite width, and y from 5 to screen height minus
        // sprite height. bounds is refreshed because taps are tested against it.
        posX = (int) (Math.random() * (run_draw_word.nScrWidth - width));
        posY = (int) (Math.random() * (run_draw_word.nScrHeight - height - 5) + 5);
        bounds.set(posX, posY, posX + width, posY + height);
    }

    void setPosition(int x, int y) {
        posX = x; posY = y;
        bounds.set(posX, posY, posX + width, posY + height);
    }

    public char getSymbol() {
        return symbol;
    }

    // --- Thread Loop ---
    @Override
    public void run() {
        while (running) {
            try {
                update();
                // An interrupt is only printed, so the loop ends only when running is cleared.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
