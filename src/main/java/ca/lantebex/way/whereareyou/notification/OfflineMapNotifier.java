/*
 * Keeps one status-bar progress notification per offline map download, driven by OfflineMapManager
 * callbacks. The constructor injects application, builds a single builder whose tap opens
 * OfflineAreas, and registers a listener. Each callback looks up or assigns the area's
 * notification ID, rewrites the shared builder's title, text, ongoing flag and progress, and posts
 * the result. On API 26 and later, createNotificationChannel must have registered the channel
 * before anything posted here can appear, since the builder targets that channel id.
 */
package ca.lantebex.way.whereareyou.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;

import java.util.HashMap;

import javax.inject.Inject;

public class OfflineMapNotifier {

    @Inject
    public Application application;

    private NotificationCompat.Builder builder;

    /**
     * IDs start at 10000 and go up by one per new area, keeping this class's notifications apart
     * from ForegroundNotifier's ID 1 and SmsPositionNotifier's IDs from 20000.
     */
    private int nextNotificationId;

    private static String channelId = "OFFLINE_MAP_DOWNLOAD_CHANNEL";

    /**
     * Entries are never removed, so an area that downloads again reuses its old ID and replaces
     * its earlier notification instead of adding a second one. Lookup depends on OfflineArea's
     * equals and hashCode.
     */
    private HashMap<OfflineArea, Integer> notificationIds;

    /**
     * The last percent posted for each area; -1 means nothing has been posted since the download
     * (re)started.
     */
    private HashMap<OfflineArea, Integer> lastProgress;

    public OfflineMapNotifier(){
        this.builder = null;
        this.nextNotificationId = 10000;
        this.notificationIds = new HashMap<OfflineArea, Integer>();
        this.lastProgress = new HashMap<OfflineArea, Integer>();

        // Injection has to happen before the Intent and builder below, since both are created with
        // application.
        WAYApplication.getComponent().inject(this);

        //prepare the intent to launch the activity
        Intent intent = new Intent(application, OfflineAreas.class);
        intent.setAction(WAYService.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One builder serves every area, so each callback sets every field it depends on; anything
        // it leaves unset keeps the value from the previous post, possibly another area's.
        builder = new NotificationCompat.Builder(application, channelId)
                .setSmallIcon(R.drawable.ic_arrow_down_bold_circle_grey600_24dp)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        // All posting happens inside this listener; nothing else in the class calls notify.
        OfflineMapManager.addListener(new OfflineMapManager.OfflineMapListener() {
            @Override
            public void onMapAdded(OfflineArea area) {
                //download has started
                int notificationId;
                // Lookup-or-assign of the area's ID, repeated in each callback: the first area
                // seen gets 10000, the next new one 10001, and a later event for the first area
                // gets 10000 again.
                if(!notificationIds.containsKey(area)){
                    //assign this notification teh next ID and add to the hash map
                    notificationId = nextNotificationId++;
                    notificationIds.put(area, notificationId);
                }else{
                    notificationId = notificationIds.get(area);
                }

                // Resetting to -1 makes the next progress event post even if its percent equals
                // the one shown before; for example, a download restarted at 37% would otherwise
                // skip its first 37% update.
                lastProgress.put(area, -1);

                //Notification has started
                Notification notification = builder.setContentTitle(area.getName())
                        .setContentText("download started")
                        .setOngoing(true)
                        .setProgress(100, 0, false)
                        .build();

                NotificationManagerCompat notManager =  NotificationManagerCompat.from(application);
                notManager.notify(notificationId, notification);
            }

            // Only a name arrives here and nothing is done with it, so a deleted area's
            // notification and map entries are left as they were.
            @Override
            public void onMapDeleted(String name) {
            }

            @Override
            public void onMapRemoved(OfflineArea area) {
                int notificationId;
                if(!notificationIds.containsKey(area)){
                    //assign this notification teh next ID and add to the hash map
                    notificationId = nextNotificationId++;
                    notificationIds.put(area, notificationId);
                }else{
                    notificationId = notificationIds.get(area);
                }

                // On the pause path the bar shows the area's own stored progress, not the shared
                // builder's last update, which may be another area's.
                builder.setContentTitle(area.getName())
                        .setOngoing(false);

                Notification notification;
                // An unfinished area shows "paused" with its own stored percent; a finished one
                // calls setProgress(0, 0, false), which hides the bar. Both cases are non-ongoing,
                // so the user can swipe them away.
                if(!area.isComplete()){
                    notification = builder.setContentText("download paused")
                            .setProgress(100, area.getPercentComplete(), false)
                            .build();
                }else{
                    notification = builder.setContentText("download completed")
                            .setProgress(0, 0, false)
                            .build();
                }

                NotificationManagerCompat notManager =  NotificationManagerCompat.from(application);
                notManager.notify(notificationId, notification);
            }

            @Override
            public void onMapProgress(OfflineArea area, long bytesCompleted, long totalBytes) {
                //download progress
                int lastPercentage = -1;
                // An area with no recorded percent keeps -1, which never equals a computed
                // percent, so its first progress event always posts.
                if(lastProgress.containsKey(area)){
                    lastPercentage = lastProgress.get(area);
                }
                // Multiplying by 100 before dividing, in long arithmetic, keeps the whole-number
                // percent and truncates it: 1,536 of 4,096 bytes gives 153,600 / 4,096 = 37 (37.5
                // rounded down).
                int percentage = (int) ((bytesCompleted*100) / totalBytes);
                // Posting only when the whole percent changes caps updates at about 101 per
                // download, however often bytes are reported.
                if(percentage != lastPercentage) {

                    int notificationId;
                    if (!notificationIds.containsKey(area)) {
                        //assign this notification teh next ID and add to the hash map
                        notificationId = nextNotificationId++;
                        notificationIds.put(area, notificationId);
                    } else {
                        notificationId = notificationIds.get(area);
                    }

                    Notification notification = builder.setContentTitle(area.getName())
                            .setContentText("downloading... " + percentage + "%")
                            .setOngoing(true)
                            .setProgress(100, percentage, false)
                            .build();

                    NotificationManagerCompat notManager = NotificationManagerCompat.from(application);
                    notManager.notify(notificationId, notification);

                    // The percent is recorded after posting, so the next event with the same
                    // percent is skipped.
                    lastProgress.put(area, percentage);
                }
            }
        });
    }

    public static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = ctx.getResources().getString(R.string.notif_channel_offline_map_downloads);
            // IMPORTANCE_LOW lets the progress notifications show without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, and this guard then skips registration.
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }
}
