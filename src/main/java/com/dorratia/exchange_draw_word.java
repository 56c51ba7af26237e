/*
 * Runs a letter-catching game on a SurfaceView: each letter of a word, plus a few random
 * distractor letters, becomes a WordSprite ball, and a gate sprite follows the player's finger
 * along the x axis. surfaceChanged sizes all bitmaps from the surface dimensions and centres the
 * gate, and run then loops, drawing the background, the gate and the running balls about every 150
 * ms and dropping balls that have stopped. Setting the static needsRefresh flag makes the next
 * frame call checkFinished, which reports each step and, once no running ball is off the left
 * side, pauses them and reports completion. release stops the loop and frees the bitmaps.
 */
package com.dorratia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class exchange_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Callbacks fired by checkFinished: onStep on every check, and onComplete only when the round
     * passes, on whatever thread made the check.
     */
    public interface BroadcastListener {
        public void onStep();
        public void onComplete();
    }

    private SurfaceHolder holder;
    private ArrayList<WordSprite> balls;
    private Bitmap blueBall = null;
    private Bitmap yellowBall = null;
    private Bitmap gateBall = null;
    /**
     * Volatile because release clears it while run polls it; once it is false the loop exits after
     * its current frame.
     */
    private volatile boolean running = true;
    private WordSprite gate = null;
    private Bitmap background = null;
    private Resources resources;
    private boolean showHint=false;
    private Typeface typeface = null;
    /**
     * Static, so setSpeedLevel changes these for every instance; nothing in this class reads them.
     */
    static int fallSpeed = 8;
    static int fallInterval = 24;
    /**
     * Static size of the last surface seen by any instance, zero until the first surfaceChanged;
     * init uses it to decide whether bitmaps can be built yet.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Bounds returned by the gate's latest setPosition, refreshed on each layout and on each
     * handled touch.
     */
    static Rect gateRect = new Rect();
    private BroadcastListener listener=null;
    /**
     * Polled by run: when true, the next frame clears it and calls checkFinished.
     */
    static boolean needsRefresh=false;

    public exchange_draw_word(Context context) {
        super(context);
        init(context);
    }

    public exchange_draw_word(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public exchange_draw_word(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        SurfaceHolder sh = getHolder();
        sh.addCallback(this);
        holder = getHolder();
        resources = getResources();
        balls = new ArrayList<>();
        balls.clear();
        typeface = AppUtils.getAppTypeface(context);

        // Builds the sprites only if an earlier surfaceChanged stored a size; otherwise they stay
        // null until surfaceChanged runs. On a 1080x1920 surface ballSize is 3000/16 = 187, the
        // gate is 189x69 and it is placed at (445, 925) to centre it.
        if(screenHeight!=0) {
            final int ballSize = (screenHeight + screenWidth) / 16;
            blueBall = BitmapFactory.decodeResource(resources, R.drawable.blueball);
            blueBall = Bitmap.createScaledBitmap(blueBall, ballSize, ballSize, false);
            yellowBall = BitmapFactory.decodeResource(resources, R.drawable.yellowball);
            yellowBall = Bitmap.createScaledBitmap(yellowBall, ballSize, ballSize, false);
            gateBall = BitmapFactory.decodeResource(resources, R.drawable.gateball);
            gateBall = Bitmap.createScaledBitmap(gateBall, blueBall.getWidth() + 2, screenHeight / 28 + 1, false);
            gate = new WordSprite(gateBall, false, false);
            gateRect = gate.setPosition((screenWidth - gateBall.getWidth()) / 2, (screenHeight - gateBall.getHeight()) / 2);
        }
    }

    // Rotates the alphabet by a random offset and adds the first letter not already on screen
    private void addRandomBall(){
        // The offset is 0 to 25, and 0 keeps the plain order. With offset 3 the search order
        // starts with "oucrs" and ends with "aei".
        int offset= (int) (Math.random()*26);
        String basic = "aeioucrsnwhbdfgjklmpqtvxyz";
        String letters;

        if (offset > 0 && offset < 26) {
            String tail = basic.substring(offset);
            String head = basic.substring(0, offset);
            letters = tail + head;
        } else{
            letters=basic;
        }
        // Compares exact chars against every sprite in the list, running or not, so a letter the
        // word already uses is not repeated; if all 26 are present nothing is added.
        for( int i=0; i<letters.length(); i++){
            boolean noResult=true;
            for (WordSprite ws: balls){
                if(ws.getCharacter()==letters.charAt(i)){
                    noResult=false;
                    break;
                }
            }
            if(noResult){
                WordSprite sp=new WordSprite(blueBall, false, true);
                sp.setCharacter(letters.charAt(i), typeface);
                // Inserted at the front like word letters, but with false as the second flag where
                // addWord passes true.
                balls.add(0,sp);
                return; //break out
            }
        }
    }

    /**
     * Sends onStep first, then counts the round as passed when no running ball is off the left
     * side; a list with no running balls passes too.
     */
    public void checkFinished(){
        if(listener!=null){
            listener.onStep();
        }

        boolean pass=true;
        for (WordSprite sp:balls){
            if(sp.isRunning()){
                if(!sp.isOnLeftSide()){
                    pass=false;
                    break;
                }
            }
        }
        // Without a listener the balls are neither paused nor reported as complete.
        if(pass){
            if(listener!=null){
                settleAll();
                listener.onComplete();
            }
        }
    }

    public void addWord(String word) {
        for (int i = 0; i < word.length(); i++) {
            char cc = word.charAt(i);
            // Spaces get no ball, but they still count in the length used below.
            if (cc != ' ') {
                WordSprite sp = new WordSprite(blueBall, true, true);
                sp.setCharacter(word.charAt(i), typeface);
                balls.add(0, sp);
            }
        }

        // Takes two thirds of the length, clamped to 3..8. "banana" gives 4, "hi" gives 1, raised
        // to 3, and a 15-character word gives 10, capped at 8. Fewer balls are added if
        // addRandomBall finds no unused letter.
        int r=word.length()*2/3;
        if(r<3) r=3;
        if(r>8) r=8;
        for(int a=0;a<r;a++){
            addRandomBall();
        }
    }

    /**
     * Clears running first so the drawing loop ends; exceptions while stopping balls are swallowed
     * so the bitmaps below are still recycled.
     */
    public void release(){
        running=false;
        try{
            for(WordSprite sp: balls){
                if(sp!=null && sp.isRunning()) {
                    sp.stop();
                }
            }
            balls.clear();
        } catch (Exception e){}

        if(background!=null && !background.isRecycled())
            background.recycle();
        background = null;
        if(blueBall!=null && !blueBall.isRecycled())
            blueBall.recycle();
        blueBall = null;

        if(yellowBall!=null && !yellowBall.isRecycled())
            yellowBall.recycle();
        yellowBall = null;

        if(gateBall!=null && !gateBall.isRecycled())
            gateBall.recycle();
        gateBall = null;
    }

    /**
     * Only running balls are paused; checkFinished calls this just before onComplete.
     */
    public void settleAll(){
        for(WordSprite sp: balls){
            if(sp.isRunning()) {
                sp.setPaused(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until a surface size has built the gate, touches are consumed without effect.
        if (gate != null && gateBall!=null) {
            int xPos=0, yPos=0;
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                // Centres the gate on the finger and keeps it on screen. With width 1080 and a
                // 189-pixel gate, a touch at x 1050 gives 956, clamped to 891. y is passed as -1.
                xPos=(int)event.getX() - gateBall.getWidth()/2;
                if(xPos < 0) xPos=0;
                if(xPos >= (screenWidth - gateBall.getWidth())) xPos=screenWidth - gateBall.getWidth();
                yPos=-1;
            } else if (event.getAction()==MotionEvent.ACTION_MOVE) {
                xPos=(int)event.getX() - gateBall.getWidth()/2;
                if(xPos < 0) xPos=0;
                if(xPos >= (screenWidth - gateBall.getWidth())) xPos=screenWidth - gateBall.getWidth();
                yPos=-1;
            } else {
                // Up, cancel and other actions are consumed without moving the gate.
                return true;
            }

            gateRect=gate.setPosition(xPos, yPos);
        }
        return true;
    }

    @Override
    public void run() {
        while (running) {
            Canvas canvas = null;
            // Skips drawing until the surface is valid; running is still checked on each pass.
            if (!holder.getSurface().isValid()) {
                continue;
            }
            // An empty list ends the loop, but only after this frame is drawn.
            if(balls.isEmpty()){
                running=false;
            }

            try {
                if (needsRefresh) {
                    needsRefresh=false;
                    checkFinished();
                }

                // Sets the frame period to roughly 150 ms plus drawing time.
                Thread.sleep(150);

                canvas = holder.lockCanvas();
                // Relies on the background and gate made in surfaceChanged. Any exception in the
                // frame is printed and the loop goes on, while finally still posts a locked
                // canvas.
                canvas.drawBitmap(background, 0, 0, null);
                gate.draw(canvas, false, null);
                for (WordSprite ball : balls) {
                    if (ball.isRunning()) {
                        ball.draw(canvas, showHint, yellowBall);
                    }
                }

                // The iterator allows stopped balls to be removed during the walk; after that they
                // are no longer drawn or seen by checkFinished and addRandomBall.
                Iterator<WordSprite> iterator = balls.iterator();
                while (iterator.hasNext()) {
                    if(!iterator.next().isRunning()){
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public void setBroadcaseListener(BroadcastListener l){
        listener=l;
    }

    public void setShowHint(boolean v){
        showHint=v;
    }

    public void setSpeedLevel(int v){
        // Level 4 gives speed 15 and interval 40, level 7 gives 5 and 25, and any other value
        // gives 10 and 32.
        switch (v){
            case 4:
                fallSpeed=15; fallInterval=40;
                break;
            case 7:
                fallSpeed=5; fallInterval=25;
                break;
            default:
                fallSpeed=10; fallInterval=32;
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Ball and gate bitmaps are rebuilt only when the size really changes. Running balls get
        // the new bitmap and a fresh random position, and the existing gate is reused and
        // recentred.
        if(screenWidth!=width || screenHeight!=height) {
            screenWidth = width;
            screenHeight = height;
            final int ballSize = (screenHeight + screenWidth) / 16;
            blueBall = BitmapFactory.decodeResource(resources, R.drawable.blueball);
            blueBall = Bitmap.createScaledBitmap(blueBall, ballSize, ballSize, false);

            yellowBall = BitmapFactory.decodeResource(resources, R.drawable.yellowball);
            yellowBall = Bitmap.createScaledBitmap(yellowBall, ballSize, ballSize, false);

            for(WordSprite ball: balls){
                if(ball.isRunning()) {
                    ball.setBitmap(blueBall);
                    ball.randomizePosition();
                }
            }

            gateBall = BitmapFactory.decodeResource(resources, R.drawable.gateball);
            gateBall = Bitmap.createScaledBitmap(gateBall, blueBall.getWidth()+2,screenHeight/28+1, false);
            if(gate!=null){
                gate.setBitmap(gateBall);
            }else {
                gate = new WordSprite(gateBall, false, false);
            }
            gateRect=gate.setPosition((screenWidth - gateBall.getWidth())/2, (screenHeight - gateBall.getHeight())/2);
        }

        // The background is rebuilt on every call, scaled to the full surface.
        if(background!=null && !background.isRecycled())
            background.recycle();

        Bitmap bgr=BitmapFactory.decodeResource(getResources(), R.drawable.pagespace_bg);
        if(bgr!=null){
            background = Bitmap.createScaledBitmap(bgr, screenWidth, screenHeight, false);
            // createScaledBitmap may return the source itself when the size already matches, so
            // the source is recycled only when a new bitmap came back.
            if(background!=bgr){
                if(!bgr.isRecycled()) bgr.recycle();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
