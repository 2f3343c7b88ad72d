/*
 * Plays a looping frame animation on a transparent surface drawn above other content. When the
 * surface is created, a CustomThread starts. It repeatedly locks the canvas, clears it, decodes
 * the next drawable named "ant" plus the frame number, scales and rotates it to span the view's
 * width, and posts it. When the surface is destroyed, surfaceDestroyed clears the thread's flag
 * and joins it. The frame counter lives on the view, so a new thread resumes the animation where
 * the last one stopped.
 */
package com.dordatra.ants.in.phone.prank.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Counts from 1 up to totalFrames and then wraps back to 1. Only the drawing thread changes
     * it.
     */
    private int current_ant_frame = 1;
    private CustomThread objThread;
    private SurfaceHolder holder;
    private Context context;
    private Matrix matrix;


    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomSurfaceView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Sets up a transparent surface drawn on top of other windows.
     */
    private void init(Context context) {
        try {
            this.context = context;
            holder = getHolder();
            holder.addCallback(this);
            // Z-order on top plus a translucent format let cleared pixels show whatever lies
            // behind the view.
            setZOrderOnTop(true);
            holder.setFormat(PixelFormat.TRANSLUCENT);
            matrix = new Matrix();
        } catch (Exception ex) {
            Log.e("init: ", "" + ex);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is made for each surface creation, because a finished Thread cannot be
        // started again.
        objThread = new CustomThread();
        objThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The drawing loop must end before the surface goes, or threads pile up, one per creation.
        objThread.running = false;
        try {
            objThread.join();
        } catch (InterruptedException ex) {
            Log.e("surfaceDestroyed: ", "" + ex);
        }
    }

    private class CustomThread extends Thread {
        private float screenWidth, screenHeight;
        private float bmpWidth, bmpHeight;
        /**
         * Frames are looked up as ant1 through ant30.
         */
        private int totalFrames=30;
        private Bitmap ant;
        /**
         * Volatile, so the flag that surfaceDestroyed clears from the UI thread is seen by this
         * loop.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                Canvas canvas = null;
                try {
                    synchronized (holder) {
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            // CLEAR mode wipes the previous frame to full transparency before the
                            // next one is drawn.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            int current_img = getResources().getIdentifier("ant" + current_ant_frame, "drawable", context.getPackageName());
                            // With totalFrames 30, frame 30 is drawn and the counter returns to 1,
                            // so the sequence runs 1..30 and repeats.
                            if (current_ant_frame == totalFrames) {
                                current_ant_frame = 1;
                            } else {
                                current_ant_frame++;
                            }
                            ant = BitmapFactory.decodeResource(getResources(), current_img);
                            screenWidth = getWidth();
                            screenHeight = getHeight();
                            bmpWidth = ant.getWidth();
                            bmpHeight = ant.getHeight();
                            matrix.reset();
                            // Scaling by width over bitmap height makes the bitmap's height fill
                            // the screen width. For example, a 1080-wide view and a 540-tall
                            // bitmap give scale 2. Rotating 90 maps (x, y) to (-y, x), placing
                            // that height along -1080..0, and translating by the width shifts it
                            // to 0..1080.
                            matrix.postScale(screenWidth / bmpHeight, screenWidth / bmpHeight);
                            matrix.postRotate(90);
                            matrix.postTranslate(screenWidth, 0);
                            canvas.drawBitmap(ant, matrix, null);
                            // Sleeping about 30 ms while the canvas is still locked paces the
                            // animation, and the frame is posted only after the pause.
                            Thread.sleep(30);
                        }else{
                            // No canvas means the surface is gone, so this thread ends.
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("run: ", "" + ex);
                    ex.printStackTrace();
                } finally {
                    if (canvas != null) {
                        // Posting in finally releases the lock even when decoding or drawing
                        // throws, so the next lockCanvas can succeed.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * An empty body leaves the view's own draw pass blank, so every visible pixel comes from the
     * thread through the holder.
     */
    @Override
    public void draw(Canvas canvas) {

    }
}
