/*
 * Represents one lettered tile: a filled rectangle with a centered letter, whose fill color
 * reflects its owner and lit state, animated toward a target by its own thread. The constructor
 * picks a random position and starts run(), which calls updateMotion every 200 ms while moving is
 * set. moveTo and startMoving set the target from the caller's thread. setup must run first, since
 * setSize, draw, setOwner and setLit use the paints it creates.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

class CompeteCell
    implements Runnable {
    enum Owner { eNone, eUser, eComputer }
    //
    private volatile boolean alive;
    private volatile boolean moving;
    private Owner owner;
    private int targetX, targetY, homeX, homeY;
    private int posX, posY, width, height;
    private int textOffsetX, textOffsetY;
    private boolean selected, marked, lit;
    //
    private char letter;
    private Paint textPaint, fillPaint;
    private Rect bounds;
    // ==========
    CompeteCell()
    // ==========
    {
      owner = Owner.eNone;
      alive = true;
      moving = false;
      textOffsetX = 0;
      textOffsetY = 0;
      letter = '=';
      selected = false;
      marked = lit = false;
      bounds = new Rect();
      //
      initPosition();
      new Thread(this).start();
    } // constructor
    //

    private synchronized void updateMotion()
    // ========================
    {
      // Arrival is a Manhattan distance under 5 pixels, which snaps to the target and clears
      // moving and marked. Otherwise each tick covers two thirds of the gap: posX 0 toward 30 goes
      // to 20, then 26, then 28, then snaps.
      if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5) {
        // consider this close enough
        posX = targetX;
        posY = targetY;
        moving = false;
        marked = false;
      } else {
        posX = (2 * targetX + posX) / 3;
        posY = (2 * targetY + posY) / 3;
      }
      // Bounds are the full box with no inset, so hit tests and drawing share the same edges.
      bounds.set(posX, posY, posX + width, posY + height);
    } // updateMotion()

    private void randomizePosition()
    // =============================
    {
      // width and height are still 0 at construction, so this spans the whole screen width, and
      // posY starts at 5 or more.
      posX = (int) (Math.random() * (compete_draw_word.screenWidth - width));
      posY = (int) (Math.random() * (compete_draw_word.screenHeight - height - 5) + 5);
      bounds.set(posX, posY, posX + width, posY + height);
    } // randomizePosition

    private void initPosition()
    // ========================
    { // set up initial position
      randomizePosition();
    }  // initPosition
    //

    void setup(char c, Typeface typeface)
   // =====================================
    {
      letter = c;
      textPaint = new Paint();
      textPaint.setColor(Color.BLACK);
      textPaint.setTextAlign(Paint.Align.CENTER);
      if (typeface != null) {
        textPaint.setTypeface(typeface);
      }
      fillPaint = new Paint();
      fillPaint.setColor(Color.LTGRAY);
      fillPaint.setStyle(Paint.Style.FILL);
    }   // setup

    void setHome(int x, int y)
    // ========================
    { // set 'home' position
      homeX = x; homeY = y;
    }  // setHome

    synchronized void moveTo(int x, int y, boolean moveTo)
    // =======================================
    { // move sprite to specified position
      if (moveTo) {
        // The given point is the tile's center, so half the size is subtracted.
        targetX = x - width / 2;
        targetY = y - height / 2;
        moving = true;
      } else {
        moving = false;
        marked = false;
        posX = x - width / 2;
        posY = y - height / 2;
        bounds.set(posX, posY, posX + width, posY + height);
      }
    }  // moveTo

    synchronized void draw(Canvas canvas)
    // ======================
    {
      float shadowDX, shadowDY;
      shadowDX = shadowDY = 1;
      // Moving tiles cast a larger shadow, with blur half the offset.
      if (moving) {
        shadowDX = shadowDY = 10;
      }
      fillPaint.setShadowLayer(shadowDX / 2, shadowDX, shadowDY, Color.DKGRAY);
      canvas.drawRect(bounds, fillPaint);
      canvas.drawText(String.valueOf(letter), posX + textOffsetX,
            posY + textOffsetY, textPaint);
    }  // draw()

    void setOwner(Owner newOwner)
    // ========================
    {
      owner = newOwner;
      // Each owner gets its own fill; setLit then swaps in a stronger variant for eUser and
      // eComputer.
      switch (owner) {
      case eNone:
        fillPaint.setColor(0xffcccccc);
        break;
      case eUser:
        fillPaint.setColor(0xf05383f0);
        break;
      case eComputer:
        fillPaint.setColor(0xf095ed65);
        break;
      }
    }  // setOwner

    void setSelected(boolean s)
    // ========================
    {
      selected = s;
    }    // setSelected()

    boolean isAlive()
    // ==============
    {
      return alive;
    }  // isAlive

    boolean intersects(Rect b)
    // ========================
    {
      return Rect.intersects(bounds, b);
    }   // intersects
    //

    int hitDistance(int x, int y)
    // ===========================
    { // find distance to specified position iff it hits this bounds
      // Squared distance from the point to the text anchor and the vertical center, or -1 when
      // outside; posX 0, textOffsetX 20, x 23 and dy 4 give 9 + 16 = 25.
      if (bounds.contains(x, y)) {
        int dy = bounds.centerY() - y;
        return (posX + textOffsetX - x) * (posX + textOffsetX - x) + dy * dy;
      }
      return -1;
    }  // hitDistance
    //

    void stop()
    // ========
    {
      alive = false;
    } // stop
    //

    void setLit(boolean mode)
    // ================
    {
      lit = mode;
      // eNone has no case here, so an unowned tile only records the flag and keeps its color.
      switch (owner) {
      case eUser:
        fillPaint.setColor(lit ? 0xfe2050b0 : 0xf05383f0);
        break;
      case eComputer:
        fillPaint.setColor(lit ? 0xfe60cd30 : 0xf095ed65);
        break;
      }
    } // setLit

    public char getLetter()
    // =====================
    {
      return letter;
    }   // getLetter

    void setMarked(boolean m)
    // =======================
    {
      marked = m;
    } // setMarked

    synchronized void setSize(int w, int h)
    // ========================
    {
      width = w;
      height = h;
      bounds.set(posX, posY, posX + width, posY + height);
      textPaint.setTextSize(0.80f * width);
      textOffsetX = width / 2;
      Paint.FontMetrics fm = textPaint.getFontMetrics();
      // Centers the glyph vertically: with ascent -30 and descent 8, the adjustment is -11, so the
      // baseline sits 11 pixels below height / 2.
      textOffsetY = height / 2 - (int) ((fm.ascent + fm.descent) / 2);
    }  // setSize

    synchronized void setPosition(int x, int y)
    // ============================
    { // force position
      // Sets home and current position together, so startMoving has nothing to cover until setHome
      // changes the home.
      homeX = posX = x;
      homeY = posY = y;
      bounds.set(posX, posY, posX + width, posY + height);
    }   // setPosition
    //

    boolean isSelected()
    // ==================
    {
      return selected;
    } // isSelected

    boolean isLit()
    // =============
    {
      return lit;
    } // isLit

    Owner getOwner()
    // ===============
    {
      return owner;
    }  // getOwner

    synchronized void startMoving()
    // ================
    {
      moving = true;
      targetX = homeX;
      targetY = homeY;
    }   // startMoving


    boolean isBusy()
    // ==============
    {
      // Busy covers both travel and a caller-set mark; the mark clears on arrival or any immediate
      // jump.
      return moving || marked;
    }

    boolean isMoving()
    // ================
    {
      return moving;
    }

    @Override
    public void run()
    // ===============
    {
      // One step at most per pass, then a 200 ms sleep; an interrupt is printed and the loop
      // continues, so only stop() ends the thread.
      while (alive) {
        try {
          if (moving) {
            updateMotion();
          }
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }   // run()
}   // CompeteCell
