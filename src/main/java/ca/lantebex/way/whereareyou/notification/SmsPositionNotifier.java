/*
 * Posts one notification per phone number for SMS position traffic reported by SmsReceiver. The
 * constructor injects application, builds a shared builder in the same group as the foreground
 * notification, prepares one reusable Intent for MainActivity, and registers a listener with three
 * cases: a position received from a known contact, a known contact asking for the user's position,
 * and an unknown number asking. Each case gets a stable ID from getNotificationId, sets or clears
 * the phone-number extra, wraps the Intent in a PendingIntent and posts. On API 26 and later,
 * createNotificationChannel must register the channel first.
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

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.R;
import ca.lantebex.way.whereareyou.SMS.SmsReceiver;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.contacts.Contact;

import java.util.HashMap;

import javax.inject.Inject;

public class SmsPositionNotifier {

    @Inject
    public Application application;

    private NotificationCompat.Builder builder;

    private Intent intent;

    /**
     * IDs start at 20000 so they stay apart from ForegroundNotifier's ID 1 and
     * OfflineMapNotifier's IDs from 10000.
     */
    private int nextNotificationId;

    private static String channelId = "SMS_POSITION_REQUESTS_CHANNEL";

    /**
     * Keys are compared as exact strings, so two spellings of one number get separate IDs and
     * separate notifications.
     */
    private HashMap<String, Integer> notificationIds;

    /**
     * Same key as ForegroundNotifier's, so these notifications are grouped with the foreground
     * one.
     */
    private String groupKey;

    public SmsPositionNotifier(){
        this.builder = null;
        this.nextNotificationId = 20000;
        this.notificationIds = new HashMap<String, Integer>();
        this.groupKey = "way_notification_group";

        // Must run before the builder and Intent below, which both use application.
        WAYApplication.getComponent().inject(this);

        this.builder = new NotificationCompat.Builder(application, channelId)
                .setSmallIcon(R.drawable.notification_spiral)
                .setGroup(groupKey);

        // One Intent is reused for every contact. putExtra replaces the previous contact's number
        // before each PendingIntent is made; an unknown number's intent carries none.
        this.intent = new Intent(application, MainActivity.class);
        intent.setAction(WAYService.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        SmsReceiver.addListener(new SmsReceiver.ResponseListener() {
            @Override
            public void onContactFound(Contact contact) {
                // A number keeps one ID in all three callbacks, so "Position received." replaces
                // an earlier "Has requested your position." for the same contact.
                int notificationId = getNotificationId(contact.getPhoneNumber());

                intent.putExtra("ContactPhoneNumber", contact.getPhoneNumber());

                // PendingIntents are matched on request code and intent but not extras, so using
                // the notification ID as request code gives each number its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes that number's extra when it is posted again.
                PendingIntent pendingIntent = PendingIntent.getActivity(application, notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The shared builder keeps earlier values, so title, text, content intent and
                // large icon are all set on every post.
                Notification notif = builder.setContentTitle(contact.getDisplayName())
                        .setContentText("Position received.")
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(contact.getAvatar())
                        .build();

                NotificationManagerCompat notManager =  NotificationManagerCompat.from(application);
                notManager.notify(notificationId, notif);
            }

            @Override
            public void onContactUpdated(Contact contact) {
                int notificationId = getNotificationId(contact.getPhoneNumber());

                intent.putExtra("ContactPhoneNumber", contact.getPhoneNumber());

                PendingIntent pendingIntent = PendingIntent.getActivity(application, notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notif = builder.setContentTitle(contact.getDisplayName())
                        .setContentText("Has requested your position.")
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(contact.getAvatar())
                        .build();

                NotificationManagerCompat notManager =  NotificationManagerCompat.from(application);
                notManager.notify(notificationId, notif);
            }

            @Override
            public void onUnknownContact(String contactPhoneNumber) {
                int notificationId = getNotificationId(contactPhoneNumber);

                // Clearing the extra keeps the previous contact's number out of this intent.
                intent.removeExtra("ContactPhoneNumber");

                PendingIntent pendingIntent = PendingIntent.getActivity(application, notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // setLargeIcon(null) removes an avatar left on the shared builder by an earlier
                // contact.
                Notification notif = builder.setContentTitle("Contact " + contactPhoneNumber)
                        .setContentText("Is requesting your position, but is not in your Whizz contacts.")
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(null)
                        .build();

                NotificationManagerCompat notManager =  NotificationManagerCompat.from(application);
                notManager.notify(notificationId, notif);

            }
        });
    }

    public static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = ctx.getResources().getString(R.string.notif_channel_sms_position_requests);
            // IMPORTANCE_DEFAULT, unlike the LOW level of the other two channels, lets these
            // notifications make a sound.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the number's existing ID or assigns the next one: the first number seen gets 20000,
     * a new second number 20001, and a repeat of the first gets 20000 again. Entries are never
     * removed.
     */
    int getNotificationId(String phoneNumber){
        int id;
        if(!notificationIds.containsKey(phoneNumber)) {
            //assign this notification teh next ID and add to the hash map
            id = nextNotificationId++;
            notificationIds.put(phoneNumber, id);
        }else{
            id = notificationIds.get(phoneNumber);
        }
        return id;
    }
}
