/*
 * Drives CustomSurfaceView's drawing thread against an in-memory surface. The view comes from the
 * overlay that FloatingCreatureService adds to the window manager. Its private holder is replaced
 * by reflection with a Surface that lends a canvas for a set number of frames, and the view's own
 * callbacks are told that surface exists. The tests then check the posted frames, and check that
 * the thread ends once the canvas quota runs out or the surface is destroyed.
 */
package com.dordatra.ants.in.phone.prank;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.dordatra.ants.in.phone.prank.services.FloatingCreatureService;
import com.dordatra.ants.in.phone.prank.views.CustomSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomSurfaceViewTest {

    /** A surface that lends the drawing thread a canvas for the given number of frames and keeps each posted frame. */
    static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Every frame is drawn over this same bitmap, so each posted frame has to be copied to be
         * kept.
         */
        final Bitmap screen;
        final List<Bitmap> frames = new ArrayList<>();
        /**
         * Counts down once per post. While it is above zero lockCanvas lends a canvas, and at zero
         * it returns null.
         */
        final CountDownLatch posted;

        Surface(int width, int height, int frames) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            posted = new CountDownLatch(frames);
        }

        @Override
        public Canvas lockCanvas() {
            // Returning null once the quota is spent is the point after which the first test
            // expects the drawing thread to have stopped.
            return posted.getCount() > 0 ? new Canvas(screen) : null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Copied as an immutable bitmap because the next frame reuses screen.
            frames.add(screen.copy(Bitmap.Config.ARGB_8888, false));
            posted.countDown();
        }
    }

    private CustomSurfaceView view;
    private Surface surface;
    private Thread drawing;

    /**
     * The steps run in order. The overlay view has its size only after the main looper idles. The
     * holder is replaced before surfaceCreated so the thread locks this Surface. objThread is read
     * only after the callbacks, which the tests expect to have started it.
     */
    private void startDrawing(int frames) throws Exception {
        FloatingCreatureService service = Robolectric.buildService(FloatingCreatureService.class).create().startCommand(0, 1).get();
        // The service's first added window is taken as the overlay; ServiceTest checks that the
        // service adds exactly one.
        View overlay = ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(FloatingCreatureService.WINDOW_SERVICE))).getViews().get(0);
        ShadowLooper.idleMainLooper();
        view = (CustomSurfaceView) overlay.findViewById(R.id.mCustomSurfaceview);
        surface = new Surface(view.getWidth(), view.getHeight(), frames);
        Field holder = CustomSurfaceView.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(view, surface);
        // These are the callbacks the view registered on Robolectric's own fake holder, but they
        // are handed the replacement Surface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        Field thread = CustomSurfaceView.class.getDeclaredField("objThread");
        thread.setAccessible(true);
        drawing = (Thread) thread.get(view);
    }

    @Test
    public void theThreadDrawsAntOneToThirtyInTurnAndEndsWhenTheSurfaceIsGone() throws Exception {
        // 31 frames: thirty distinct images plus one that must repeat the first.
        startDrawing(31);
        // Waits until every lent canvas has been posted. The 30-second bound keeps a stalled
        // thread from hanging the run.
        assertTrue(surface.posted.await(30, TimeUnit.SECONDS));
        drawing.join(5000);
        assertFalse(drawing.isAlive());
        Bitmap blank = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Each of frames 0 to 29 must differ from a blank bitmap and from every earlier frame, so
        // no image repeats within a cycle of thirty.
        for (int frame = 0; frame < 30; frame++) {
            assertFalse(surface.frames.get(frame).sameAs(blank));
            for (int earlier = 0; earlier < frame; earlier++) {
                assertFalse(surface.frames.get(frame).sameAs(surface.frames.get(earlier)));
            }
        }
        // Frame 30 equals frame 0, so the sequence wraps around after the thirtieth image.
        assertTrue(surface.frames.get(30).sameAs(surface.frames.get(0)));
        MainActivityTest.assertNoExceptionLogged();
    }

    @Test
    public void destroyingTheSurfaceStopsTheThread() throws Exception {
        // A quota of 1000 keeps lockCanvas from running out, so only surfaceDestroyed can stop the
        // thread.
        startDrawing(1000);
        // Waits until at least two frames are posted, so the loop is running before the surface
        // goes away.
        while (surface.posted.getCount() > 998) {
            Thread.sleep(10);
        }
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        // There is no join here, so this holds only if surfaceDestroyed waits for the thread to
        // finish before returning.
        assertFalse(drawing.isAlive());
        MainActivityTest.assertNoExceptionLogged();
    }
}
