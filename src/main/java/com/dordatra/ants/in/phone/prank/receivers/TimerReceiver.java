package com.dordatra.ants.in.phone.prank.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordatra.ants.in.phone.prank.services.FloatingCreatureService;

public class TimerReceiver extends BroadcastReceiver {
    public TimerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is logged and swallowed so the broadcast never crashes the receiver.
        try {
            Log.e("onReceive: ", "onReceive");
            Intent objIntent = new Intent(context, FloatingCreatureService.class);
            // Starting the service again while it already runs only delivers another
            // onStartCommand, so repeated broadcasts replace the overlay view rather than start a
            // second service instance.
            context.startService(objIntent);
        }catch (Exception ex){
            Log.e("onReceive: ",""+ex);
        }
    }
}
