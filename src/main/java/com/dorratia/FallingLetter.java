/*
 * A tile that falls down the screen. The constructor starts a thread whose loop calls move until
 * stop clears running, while other code calls drawSelf to paint the tile. move drops top by speed,
 * lifts it by twice speed while sleepCount lasts, or drops it 2.5 times as fast once setBitmap
 * marks it vanishing. It then clamps top to the floor and refreshes bounds, which onTap and
 * distanceTo hit-test.
 */
package com.dorratia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Each letter moves on its own thread every 250 ms. The floor comes from
 * diamond_draw_word.screenH.
 */
public class FallingLetter implements Runnable{

	private int top=0;
	private int left=0;
	private int height;
	private volatile boolean running=true;//定义标记
	private volatile boolean paused=false;//定义标记
	private boolean landed=false;
	private boolean firstDraw=true;
	private boolean alt=false;
	private boolean holding=false;
	private boolean vanishing=false;
	
	/**
	 * Number of counted taps on a hint tile, drawn as +n when no letter is set.
	 */
	private int hitTime=0;
	
	private int sleepCount=0;
	private int textX = 0;
	private int textY = 0;
	private int width;
	private int speed=0;
	Rect bounds =  new Rect();
	private Bitmap bitmap=null;
	private char letter='=';
	private Paint paint;
	
	public FallingLetter(Bitmap bmp){
		bitmap=bmp;
		height=bmp.getHeight();
		width=bmp.getWidth();
		new Thread(this).start();


	}
	private void move() {
		if (speed == 0)
			return;
		
		// The compound assignment truncates to int, so with speed 11 a vanishing tile falls 27 px
		// per tick.
		if (vanishing)
			top+=speed*2.5;
		else if (!this.paused){
			//无级变速
			if (sleepCount>0){
				top-=(speed*2);//top直接弹回
				sleepCount--;
			}
			else top+=speed;
		}else
			return;

		// Landing clamps top so the tile's bottom sits on the floor; a vanishing tile stops its
		// thread there instead of landing.
		if (top >= diamond_draw_word.screenH-height){
			top= diamond_draw_word.screenH-height;	
			if (vanishing)
				stop();
			else	
				landed=true;
		}

		bounds.set(left,top,left+width,top+height);
	}
	public void setLetter(char ch){
		this.letter=ch;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(height*0.6f);
		paint.setTextAlign(Paint.Align.CENTER);

		textX=width/2;
		// Ascent is negative, so subtracting the midpoint of ascent and descent puts the baseline
		// where the glyph is vertically centered in the tile.
		textY =height/2-(int)((paint.descent() + paint.ascent())/2f);
	}
	protected void reset(int col, int row, boolean isOdd,int timeLevel){
		if (!landed&&!vanishing)
		{
		   left = col * (width+1);
		   if (isOdd)
			   left+=width/2;
		   
		   // Rows start staggered above the screen: row 2 with random 0.5 and height 40 gives top
		   // -140.
		   top = (int)((row*1.5 + Math.random())*height) * -1;
		   // Example: screenH 800, height 40, level 5 and random 3 give 760/12 = 63 px per tick.
		   speed = ((diamond_draw_word.screenH-height) / (14-timeLevel+(int)(Math.random()*8)));
		   if (speed < 0)
			   speed = 0;
		}
	}
	public void setBitmap(Bitmap image)
	{
		this.bitmap=image;
		vanishing=true;
		letter='=';//Hint
	}
	protected void drawSelf(Canvas canvas,Bitmap first,Bitmap second,boolean[] flags){
		if (speed == 0)
			return;
		
		if (top <= height * -1 || top + height > diamond_draw_word.screenH)
			return;
		
		if (alt)
			canvas.drawBitmap(second, left, top, null);
		else if (!holding)
		{
		   if (!landed){
			   canvas.drawBitmap(bitmap, left, top, null);
		   }else  {//takes turn updating change. Looks like bouncing.
			   
			   canvas.drawBitmap(first, left, top, null);
			   // flags[0] is true only on the tile's first landed draw, and only if setHold has
			   // not been called.
			   flags[0]=this.firstDraw;
			   if (flags[0])
			       firstDraw=false;
		   }
		}else {//holding
			
			 canvas.drawBitmap(first, left, top, null);
		}
		
		String str = null;
		if (this.letter!='='){//Letters MODE
		  
		  str=String.valueOf(this.letter);
		}else if (hitTime>0)//Hint MODE
		{
		  str="+"+this.hitTime;
		}else return;//nothing
		
		canvas.drawText(str, left + textX, top + textY, paint);
		
	}
	public void setAltMode(boolean alt) {
		this.alt=alt;		
	}
	protected boolean isRunning() {
		return running;
	}
	protected boolean onTap(int x, int y) {
		
		// Taps count only on hint tiles, which have no letter and have been set vanishing by
		// setBitmap.
		if(letter!='='||!vanishing) return false;//not a Hint
		if(bounds.contains(x, y)){
			hitTime++;
			return true;
		}
		
		return false;
	}
	protected void stop(){
		running=false;
	}
	public int distanceTo(int x, int y) {
		
		if(bounds.contains(x, y)){
			int midX=left+textX;
			int midY=top+textY;
			// Squared distance from the text center, so no square root is needed; -1 means the
			// point is outside bounds.
			return (midX-x)*(midX-x)+(midY-y)*(midY-y);
		}
		
		return -1;
	}
	protected void setHold(boolean b) {
		this.holding=b;
		firstDraw=false;
	}
	public char getLetter() {
		return letter;
	}
	protected void setPaused(boolean b) {
		this.paused=b;
	}
	protected void pickDelay() {
		// Lifts the tile for 0 to 2 ticks, or 3 to 5 if it had landed, and clears landed so it
		// falls again.
		this.sleepCount=(int)(Math.random()*3);
		if (landed)
			this.sleepCount+=3;
		landed=false;		
	}


	public void run(){
		while(running){ 					//线程执行的操作，响应TIMER事件
			try {
				move();//修改图形的位置
				Thread.sleep(250);//指定延时
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
	}

}
