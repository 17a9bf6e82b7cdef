package ca.lantebex.way.whereareyou.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.SMS.SmsSender;
import ca.lantebex.way.whereareyou.Service.WAYService;

import javax.inject.Inject;

/**
 * Builds the ongoing notification that keeps WAYService in the foreground. Its title reflects GPS
 * tracking, map downloads and pending position requests.
 */
public class ForegroundNotifier {

    @Inject
    public SmsSender smsSender;

    @Inject
    public Application application;

    // The unique ID used for the notification
    private int foregroundNotificationId;

    private NotificationCompat.Builder builder;

    private String groupKey;

    private static String CHANNEL_ID = "FOREGROUND_CHANNEL";

    /**
     * Constructor to initialize local member variables
     */
    public ForegroundNotifier(){

        // Fixed ID, so each showForegroundNotification call replaces the same notification instead
        // of adding another. It is kept clear of the 10000 and 20000 ranges.
        this.foregroundNotificationId = 1;
        this.groupKey = "way_notification_group";
        this.builder = null;

        Log.i("WhereAreYou", "WAYService.WAYNotificationManager.initBuilder");
        // Fills application and smsSender, and the intent and builder below need
        // application.
        WAYApplication.getComponent().inject(this);

        Intent intent = new Intent(application, MainActivity.class);
        intent.setAction(WAYService.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing and alerting only once, so refreshing the title does not sound again.
        this.builder = new NotificationCompat.Builder(application, CHANNEL_ID)
                .setContentText("Tap to view map.")
                .setSmallIcon(R.drawable.notification_spiral)
                .setContentIntent(pendingIntent)
                .setGroup(groupKey)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
    }

    public static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = ctx.getResources().getString(R.string.notif_channel_default);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Construct the notification that will be used while the service is in the foreground.
     * @param service the service to put in the foreground
     */
    public void showForegroundNotification(WAYService service){

        Log.i("WhereAreYou", "WAYService.WAYNotificationManager.showForegroundNotification (startForeground)");

        // Set the info for the views that show in the notification panel.
        String mainText = "";
        // With neither GPS nor download listeners the title stays empty. A pending request then
        // leaves only the suffix, with its leading space.
        if(service.hasGpsListeners() && service.hasDownloadListeners()){
            //gps tracking and map downloading
            mainText = application.getResources().getString(R.string.map_download_and_gps_tracking);
        }else if(service.hasGpsListeners()) {
            //just gps tracking
            mainText = application.getResources().getString(R.string.gps_tracking_active);
        }else if(service.hasDownloadListeners()){
            //download progress
            mainText = application.getResources().getString(R.string.map_download_in_progress);
        }

        //position request is pending
        int count = smsSender.pendingRequestCount();
        if(count > 0)
            mainText += " (position request pending)";

        // The builder is reused, so the title and style are replaced here on every call.
        builder.setContentTitle(mainText);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        builder.setStyle(style);

        //now notify the OS that our service is in the foreground
        service.startForeground(foregroundNotificationId, builder.build());
    }
}
