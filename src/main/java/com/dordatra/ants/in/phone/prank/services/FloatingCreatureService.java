/*
 * Shows an animated creature over other apps while this service runs. Each start inflates a layout
 * holding a CustomSurfaceView and adds it to the window manager as a system overlay. It then stays
 * in the foreground with an ongoing notification whose tap opens MainActivity with a
 * "remove_lizard" extra. The overlay and window manager fields are shared between onStartCommand
 * and onDestroy, so removal in onDestroy depends on a start having set them.
 */
package com.dordatra.ants.in.phone.prank.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dordatra.ants.in.phone.prank.MainActivity;
import com.dordatra.ants.in.phone.prank.R;
import com.dordatra.ants.in.phone.prank.classes.Utils;
import com.dordatra.ants.in.phone.prank.views.CustomSurfaceView;

public class FloatingCreatureService extends Service {
    private RelativeLayout mFloatLayout;
    private CustomSurfaceView objSurfaceView;
    private WindowManager windowManager;
    /**
     * The same id on every start makes startForeground update one notification rather than post
     * another.
     */
    private int notificationId=128;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("onBind: ","onBind");
        // Returning null refuses binding, so the service runs only when started, as TimerReceiver
        // does.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.e("onStartCommand: ", "onStartCommand");
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The overlay type places the layout above other apps' windows.
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // An alpha channel lets the transparent surface show the apps beneath.
            params.format = PixelFormat.RGBA_8888;
            // Not focusable keeps key input with the app underneath, and not touch modal lets
            // touches outside the window reach other windows.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // A repeated start replaces the overlay, so onDestroy's removal leaves none behind.
            if (mFloatLayout != null) windowManager.removeView(mFloatLayout);
            mFloatLayout =(RelativeLayout) LayoutInflater.from(FloatingCreatureService.this).inflate(R.layout.activity_lizard,null,false);
            objSurfaceView=(CustomSurfaceView)mFloatLayout.findViewById(R.id.mCustomSurfaceview);
            windowManager.addView(mFloatLayout, params);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(FloatingCreatureService.this);
            // The "isTransparent" preference, false when unset, swaps the launcher icon for a
            // transparent one.
            int drawableInt=Utils.getPreference(FloatingCreatureService.this,"isTransparent",false)?R.drawable.ic_transparent:R.drawable.ic_launcher;
            builder.setSmallIcon(drawableInt)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.remove_Spider));
            Intent objIntent=new Intent(FloatingCreatureService.this,MainActivity.class);
            objIntent.putExtra("remove_lizard",true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            PendingIntent pendingIntent=PendingIntent.getActivity(FloatingCreatureService.this,0,objIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            Notification objNotification=builder.build();
            objNotification.flags|=Notification.FLAG_FOREGROUND_SERVICE;
            startForeground(notificationId, objNotification);
        }catch (Exception ex){
            Log.e("onStartCommand: ",""+ex);
            // Without the overlay or its notification the service has nothing to show, so it ends.
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            Log.e("onDestroy: ", "Service destroyed");
            stopForeground(true);
            stopSelf();
            objSurfaceView = null;
            // The surface view's thread is stopped by surfaceDestroyed once this view leaves the
            // window.
            windowManager.removeView(mFloatLayout);
        }catch (Exception ex){
            Log.e("onDestroy: ",""+ex);
        }
    }
}
