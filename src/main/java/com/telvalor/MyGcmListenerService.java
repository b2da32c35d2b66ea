/*
 * Turns each incoming push message into a tappable status-bar notification. It reads the message
 * text, type and url from the bundle and picks the title and the launcher intent extras by type.
 * It logs an analytics event for the deal and alert types. The launch intent is wrapped in a
 * synthetic back stack under BBLauncher and posted with a random id, so several notifications can
 * be on screen at once.
 */
package com.telvalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.telvalor.activities.BBLauncher;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

public class MyGcmListenerService extends GcmListenerService {
	public static final int MESSAGE_NOTIFICATION_ID = 435345;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String type = data.getString("type");
        String url = data.getString("url");
    	
        NotificationCompat.Builder mBuilder;
        String title = "TelvaLor";
        
        Context context = getBaseContext(); 
        mBuilder = new NotificationCompat.Builder(context);
        // This title and text are placeholders. Both are replaced further down once the message
        // type has set the title.
        mBuilder.setSmallIcon(R.drawable.ic_stat_telvalor).setContentTitle("My notification").setContentText("Hello World!").setAutoCancel(true);

        
        //Setting notification action
        Intent resultIntent  = new Intent(context, BBLauncher.class);
        
        
        // This check stands apart from the chain below. A "deal" message then also reaches that
        // chain's final else, which puts the same url again and leaves the default title.
        if(type.equals("deal")) {
            resultIntent.putExtra("action", "deals");
            resultIntent .putExtra("locale", ".com");
            resultIntent .putExtra("url", url);
            FlurryAgent.logEvent("Notification deal of the day received");
        }
        // For "monthlydeals" no url is put. The launcher gets only the action and locale.
        if(type.equals("monthlydeals")) {
	        resultIntent.putExtra("action", "monthlydeals");
	        resultIntent.putExtra("locale", ".com");
	        title = "Deals of the month";
	        FlurryAgent.logEvent("Notification deal of the month received");
        } else if(type.equals("alert")) {
        	resultIntent.putExtra("action", "notifications");
	        resultIntent.putExtra("url", url);
            title = "TelvaLor found";
            FlurryAgent.logEvent("Notification bargain found");
        } else {
        	resultIntent.putExtra("url", url);
        }
        
        mBuilder.setSmallIcon(R.drawable.ic_stat_telvalor).setContentTitle(title).setContentText(message).setAutoCancel(true);
        
        //Setting up notification
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        
        // The stack builder object will contain an artificial back stack for the started Activity. 
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parent activities declared for BBLauncher in the manifest, so Back from the
        // opened screen goes to them instead of leaving the app.
        stackBuilder.addParentStack(BBLauncher.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        Random r = new Random();
        // The id falls in 50 to 89. If a new notification draws the id of one still showing, it
        // replaces that one, and FLAG_UPDATE_CURRENT refreshes the stored intent's extras.
        int mId = r.nextInt(40) + 50;
        // The notification's id is also the request code, so each notification on screen keeps
        // its own pending intent and opens with its own message's extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( mId, PendingIntent.FLAG_UPDATE_CURRENT );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        mNotificationManager.notify(mId, mBuilder.build());
    }
}
