/*
 * Represents one letter bubble that draws itself on a Canvas and glides toward target positions on
 * its own background thread. The constructor places it at random and starts run(), which calls
 * stepMove every 200 ms while moveMode is nonzero. Callers set the target and mode through
 * setHome, setTarget, moveTo and startMoving, and synchronized methods keep position and bounds
 * consistent between the two threads. setup must run before setSize or draw, since it creates both
 * paints.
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

class BubbleSprite implements Runnable
//=====================================
{
  /**
   * Gradient start colors, 26 entries indexed by letter - 'a' in updateBounds, paired entry by
   * entry with END_COLORS.
   */
  private static final int START_COLORS [] = { 0xa03ca8ff, 0xa05cffd7, 0xa0fff547,
      0xa05cffd7, 0xa03ca8ff, 0xa0fff547, 0xa05cffd7, 0xa0fff547,
      0xa03ca8ff, 0xa05cffd7, 0xa0fff547, 0xa05cffd7, 0xa0ff9254,
      0xa0ff343f, 0xa03ca8ff, 0xa0fff547, 0xa0ff343f, 0xa0ff9254,
      0xa0fff547, 0xa0fff547, 0xa03ca8ff, 0xa0ff9254, 0xa0ff343f,
      0xa0fff547, 0xa0ff343f, 0xa0ff9254, };
  private static final int END_COLORS [] = { 0xa0006fc4, 0xa001cb98, 0xa0c1b700,
      0xa001cb98, 0xa0006fc4, 0xa0c1b700, 0xa001cb98, 0xa0c1b700,
      0xa0006fc4, 0xa001cb98, 0xa0c1b700, 0xa001cb98, 0xa0d14c01,
      0xa0c01010, 0xa0006fc4, 0xa0c1b700, 0xa0c01010, 0xa0d14c01,
      0xa0c1b700, 0xa0c1b700, 0xa0006fc4, 0xa0d14c01, 0xa0c01010,
      0xa0c1b700, 0xa0c01010, 0xa0d14c01, };
  //
  private volatile boolean running, removed;
  /**
   * 0 means at rest, 1 steps a third of the remaining gap, 2 steps two thirds; volatile because
   * run() reads it outside the lock.
   */
  private volatile int moveMode;
  private int targetX, targetY, homeX, homeY;
  private int posX, posY, width, height;
  private int textOffsetX, textOffsetY;
  private boolean highlighted, marked;
  //
  private char letter;
  private Paint textPaint, shadowPaint;
  private RectF bounds;
  //
  // ==========
  BubbleSprite()
  // ==========
  {
    running = true;
    moveMode = 0;
    textOffsetX = 0;
    textOffsetY = 0;
    letter = '=';
    highlighted = false;
    marked = removed = false;
    shadowPaint = null;
    bounds = new RectF();
    //
    randomizePosition();
    new Thread(this).start();
  }   // constructor
  //

  private synchronized void stepMove()
  // ====================
  {
    // Arrival is a Manhattan distance under 5 pixels, which snaps to the target and resets the
    // mode. Otherwise, from posX 0 toward 30, mode 1 gives 0 + 30/3 = 10 and mode 2 gives (60 +
    // 0)/3 = 20.
    if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5) {
      // consider this close enough
      resetMotion();
      // A deactivated bubble ends its thread only after it has arrived.
      if (removed) {
        stop();
      }
    } else if (moveMode == 1) {
      posX += (targetX - posX) / 3;
      posY += (targetY - posY) / 3;
    } else {
      posX = (2 * targetX + posX) / 3;
      posY = (2 * targetY + posY) / 3;
    }
    updateBounds();
  }

  private void randomizePosition()
  // =========================
  {
    // At construction width and height are still 0, so this spans the whole screen width, and posY
    // starts at 5 or more.
    posX = (int) (Math.random() * (bubble_pop_draw_word.screenWidth - width));
    posY = (int) (Math.random() * (bubble_pop_draw_word.screenHeight - height
        - 5) + 5);
    updateBounds();
  }  // randomizePosition

  private void resetMotion()
  // =======================
  {
    posX = targetX;
    posY = targetY;
    moveMode = 0;
    marked = false;
  }  // resetMotion

  private void updateBounds()
  // =========================
  {
    // Bounds sit 3 pixels inside the box on each side; posX 10 and width 40 give left 13 and right
    // 47.
    bounds.set(posX + 3, posY + 3, posX + width - 3, posY + height - 3);
    // shadowPaint is null until setup, so earlier moves only update bounds. Characters outside
    // 'a'..'z', such as the default '=', use one fixed color pair, and the corner-to-corner
    // gradient is rebuilt on every move.
    if (shadowPaint != null) {
      int colorStart = (('a' <= letter && letter <= 'z') ? START_COLORS[letter
          - 'a']
          : 0xe03ffe3f);
      int colorEnd = (('a' <= letter && letter <= 'z') ? END_COLORS[letter
          - 'a']
          : 0xe07fae7f);
      LinearGradient gradient = new LinearGradient(posX, posY, posX + width,
          posY + height, colorStart, colorEnd, 
          Shader.TileMode.MIRROR);
      shadowPaint.setShader(gradient);
    }
  }  // updateBounds
  //

  synchronized int hitDistance(int x, int y)
  // ===========================
  {
    // Squared distance from the point to the text anchor and the vertical center, or -1 when
    // outside, so callers can pick the nearest of overlapping bubbles. Example: posX 0,
    // textOffsetX 20, x 25 and a vertical gap of 3 give 25 + 9 = 34.
    if (bounds.contains(x, y)) {
      float dy = bounds.centerY() - y;
      return (posX + textOffsetX - x) * (posX + textOffsetX - x)
          + (int) (dy * dy);
    }
    return -1;
  }

  public void setup(char c, Typeface typeface)
  // ==========================================
  {
    letter = c;
    textPaint = new Paint();
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setAntiAlias(true);
    if (typeface != null) {
      textPaint.setTypeface(typeface);
    }
    if (letter == '=') {
      textPaint.setColorFilter(new LightingColorFilter(0xff888888, 0xffff0000));
    } else {
      textPaint.setColor(Color.BLACK);
    }
    shadowPaint = new Paint();
    shadowPaint.setStyle(Paint.Style.FILL);
    shadowPaint.setAntiAlias(true);
  }   // setup

  synchronized void setHome(int x, int y, boolean moveTo)
  // ========================================
  { // set 'home' position, and optionally move sprite there
    homeX = x;
    homeY = y;
    if (!moveTo) {
      posX = x;
      posY = y;
      updateBounds();
    }
  }  // setHome

  protected synchronized void draw(Canvas canvas)
  // ================================
  {
    float shadowDX, shadowDY;
    float cx, cy, radius;
    // Square bounds draw a circle, others an oval; a moving bubble gets a larger shadow offset,
    // with blur half the offset.
    if (bounds.width() == bounds.height()) {
      shadowDX = shadowDY = 2;
      if (moveMode > 0) {
        shadowDX = shadowDY = 8;
      }
      cx = bounds.centerX();
      cy = bounds.centerY();
      radius = bounds.width() / 2f;
      shadowPaint.setShadowLayer(shadowDX / 2, shadowDX, shadowDY, Color.BLACK);
      canvas.drawCircle(cx, cy, radius, shadowPaint);
    } else {
      shadowDX = shadowDY = 1;
      if (moveMode > 0) {
        shadowDX = shadowDY = 4;
      }
      shadowPaint.setShadowLayer(shadowDX / 2, shadowDX, shadowDY, Color.BLACK);
      canvas.drawOval(bounds, shadowPaint);
    }
    if (letter == '=' && bubble_pop_draw_word.swatchBitmap != null) {
      // The swatch needs width at least two thirds of height: width 40 and height 60 give 120 >=
      // 120, so it draws with xOffset 20 - 19.8 = 0.2.
      if (3 * width >= 2 * height) {
        float xOffset = 0.5f * width - 0.33f * height;
        float yOffset = height / 5.8f;
        canvas.drawBitmap(bubble_pop_draw_word.swatchBitmap,
            posX + xOffset, posY + yOffset, textPaint);
      } else {
        // too narrow to fit swatch
        canvas.drawText("?", posX + textOffsetX, posY + textOffsetY, textPaint);
      }  // insufficient width for color swatch
    } else {
      canvas.drawText(String.valueOf(letter), posX + textOffsetX, posY
          + textOffsetY, textPaint);
    }
  }  // draw()
  //

  synchronized void startMoving(boolean removeMe)
  // ================================
  {
    // removeMe only picks the faster mode 2; the thread ends on arrival only if deactivate() has
    // also set removed.
    moveMode = (removeMe ? 2 : 1);
    targetX = homeX;
    targetY = homeY;
  }  // startMoving

  boolean isAlive()
  // ==============
  {
    return running && !removed;
  }  // isAlive

  synchronized boolean intersects(RectF b)
  // ========================
  {
    return RectF.intersects(bounds, b);
  }   // intersects

  void stop()
  // ========
  {
    running = false;
  } // stop

  void setSize(int w, int h)
  // =============================
  {
    width = w;
    height = h;
    updateBounds();
    // textPaint comes from setup, so setup must be called first. The text is 80% of width, and
    // textOffsetY lowers the baseline by the font's descent and negative ascent so the glyph sits
    // near the middle.
    textPaint.setTextSize(0.80f * width);
    textOffsetX = width / 2;
    textOffsetY = height / 2 - (int) (0.75F * textPaint.descent() + 0.5F
        * textPaint.ascent());
  }  // setSize

  synchronized void moveTo(int x, int y, boolean moveTo)
  // =======================================
  { // move sprite to specified position
    // Here x and y are the bubble's center, so half the size is subtracted: width 40 at x 100
    // gives targetX 80.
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
  }  // moveTo

  void setHighlighted(boolean high)
  // ===============================
  {
    highlighted = high;
  } // setHighlighted

  void deactivate()
  // ===============
  {
    removed = true;
  } // deactivate

  synchronized void setTarget(int x, int y, boolean moveTo)
  // ===============
  {
    // Here x and y are the top-left corner; the animated case uses the slower mode 1.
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
  }  // setTarget

  void setMarked(boolean m)
  // =======================
  {
    marked = m;
  } // setMarked

  int getWidth()
  // ============
  {
    return width;
  }  // getWidth

  public char getLetter()
  // =====================
  {
    return letter;
  }   // getLetter

  boolean isHighlighted()
  // =====================
  {
    return highlighted;
  }  // isHighlighted

  int getX()
  // ========
  {
    return posX;
  }  // getX

  int getY()
  // ========
  {
    return posY;
  }  // getY

  int getHomeX()
  // ============
  {
    return homeX;
  }  // getHomeX

  int getHomeY()
  // ============
  {
    return homeY;
  }  // getHomeY

  boolean isBusy()
  // ==============
  {
    return moveMode > 0 || marked;
  }

  boolean isMoving()
  // ================
  {
    return moveMode > 0;
  }   // isMoving()

  @Override
  public void run()
  // ===============
  {
    // One step at most per pass, then a 200 ms sleep; an interrupt is printed and the loop goes
    // on, so only stop() ends it.
    while (running) {
      try {
        if (moveMode > 0) {
          stepMove();
        }
        Thread.sleep(200);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }  // run()

}  // BubbleSprite
