/*
 * Runs FloatingCreatureService through Robolectric's service controller and checks the overlay it
 * adds to the window manager and the foreground notification it posts. The first test follows the
 * notification's tap intent into MainActivity, which must ask for the service to stop. It then
 * destroys the service and checks that the overlay is gone and the foreground state has ended. The
 * second test checks that a repeated start adds no second overlay. Each test ends by failing on
 * any logged exception.
 */
package com.dordatra.ants.in.phone.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.dordatra.ants.in.phone.prank.services.FloatingCreatureService;
import com.dordatra.ants.in.phone.prank.views.CustomSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noExceptionLogged() {
        MainActivityTest.assertNoExceptionLogged();
    }

    @Test
    public void overlayAndNotificationUntilTheNotificationTapRemovesThem() {
        // startCommand(0, 1) means no flags and start id 1.
        ServiceController<FloatingCreatureService> controller = Robolectric.buildService(FloatingCreatureService.class).create().startCommand(0, 1);
        FloatingCreatureService service = controller.get();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Application.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        View overlay = windows.getViews().get(0);
        // The overlay's layout must hold the CustomSurfaceView that the drawing thread draws on.
        assertTrue(overlay.findViewById(R.id.mCustomSurfaceview) instanceof CustomSurfaceView);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.remove_Spider), notification.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag keeps the user from swiping the notification away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The saved intent of the notification's PendingIntent is launched as an activity, as a
        // tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Robolectric only records the stop request, so destroy() is called next to run onDestroy.
        assertEquals(FloatingCreatureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(windows.getViews().contains(overlay));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSecondStartKeepsOneOverlay() {
        // A second start with id 2 reaches the same instance. The view count must stay at 1, and
        // destroy brings it to 0.
        ServiceController<FloatingCreatureService> controller = Robolectric.buildService(FloatingCreatureService.class).create().startCommand(0, 1).startCommand(0, 2);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) controller.get().getSystemService(Application.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        controller.destroy();
        assertEquals(0, windows.getViews().size());
    }
}
