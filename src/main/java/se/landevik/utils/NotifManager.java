/*
 * Shows and clears the app's status bar notifications through one shared instance, which is
 * created on the first getInstance call and bound to that call's Taxi08. Each colour constant
 * serves as both the notification id and the PendingIntent request code, so enabling and disabling
 * the same colour address the same notification. Red, yellow and blue notifications are posted
 * here and auto-cancel on tap; green is only built and returned for the caller to post. Tapping
 * any of them opens SelectCat with FLAG_ACTIVITY_CLEAR_TOP.
 */
package se.landevik.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import se.landevik.R;
import se.landevik.Taxi08;
import se.landevik.activity.list.ListType;
import se.landevik.activity.list.SelectCat;

public class NotifManager {
	
	public static final int RED_CODE = 1;
	public static final int YELLOW_CODE = 2;
	public static final int GREEN_CODE = 3;
	public static final int BLUE_CODE = 4;
	
	private Taxi08 t08App;
	private static NotifManager instance;
	private NotificationManager nm = null;
	
	private NotifManager(Taxi08 t08) {
		t08App = t08;
	}
	
	/**
	 * Later calls ignore their argument and return the instance built on the first call.
	 */
	public static NotifManager getInstance(Taxi08 t08) {
		if(instance == null) {
			instance = new NotifManager(t08);
		}
		
		return instance;
	}
	
	/**
	 * Looks up the system service once and reuses it on later calls.
	 */
	private NotificationManager getNM() {
		if(nm == null) {
			nm = (NotificationManager) t08App.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		return nm;
	}
	
	public Notification getGreenNotif() {
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(t08App)
                .setSmallIcon(R.drawable.ic_green_notify)
                .setContentTitle("Taxi 08 Running");
    	
    	Intent okIntent = new Intent(t08App, SelectCat.class);
        okIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps this intent usable on every tap, unlike the one-shot intents
        // below.
        PendingIntent okpi = PendingIntent.getActivity(t08App, GREEN_CODE, okIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(okpi);
        
    	return mBuilder.build();
	}
	
	public void disableGreen() {
		getNM().cancel(GREEN_CODE);
	}
	
	public void enableYellow() {
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(t08App)
                .setSmallIcon(R.drawable.ic_yellow_notify)
                .setContentTitle("Nya f\ufffdrbest\ufffdllningar!")
                .setAutoCancel(true); 
    	
    	Intent okIntent = new Intent(t08App, SelectCat.class);
        okIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the yellow notification adds this extra, so only its tap passes a value for
        // SelectCat to read.
        okIntent.putExtra("se.landevik.tabselect", 1);
        // FLAG_ONE_SHOT lets the PendingIntent be sent once; each enableYellow call builds a new
        // one.
        PendingIntent pi = PendingIntent.getActivity(t08App, YELLOW_CODE, okIntent, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(pi);
        
   
    	
    	getNM().notify(YELLOW_CODE, mBuilder.build());
	}
	
	public void disableYellow() {
		getNM().cancel(YELLOW_CODE);
	}
	
	public void enableRed() {
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(t08App)
                .setSmallIcon(R.drawable.ic_red_notify)
                .setContentTitle("Nya direktbest\ufffdllningar!")
                .setAutoCancel(true); 
    	
    	Intent okIntent = new Intent(t08App, SelectCat.class);
        okIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(t08App, RED_CODE, okIntent, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(pi);
        
   
    	
    	getNM().notify(RED_CODE, mBuilder.build());
	}
	
	public void disableRed() {
		getNM().cancel(RED_CODE);
	}
	
	public void enableBlue() {
		NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(t08App)
                .setSmallIcon(R.drawable.ic_blue_notify)
                .setContentTitle("Nya meddelande!")
                .setAutoCancel(true); 
    	
    	Intent okIntent = new Intent(t08App, SelectCat.class);
        okIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(t08App, BLUE_CODE, okIntent, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(pi);
        
    	
    	getNM().notify(BLUE_CODE, mBuilder.build());
	}
	
	public void disableBlue() {
		getNM().cancel(BLUE_CODE);
	}
	
	/**
	 * Clears the notifications for a list the user opened. DIREKTA clears both red and blue,
	 * because OrderManager shows messages in that list; FORBEST clears yellow; any other code does
	 * nothing.
	 */
	public void disableNumber(int listCode) {
		switch(listCode) {
		case ListType.DIREKTA:
			disableRed();
			disableBlue();
			break;
		case ListType.FORBEST:
			disableYellow();
			break;
		}
	}

}
