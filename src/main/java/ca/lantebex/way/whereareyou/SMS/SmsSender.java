/*
 * Incoming requests arrive through newPositionRequest, which drops a sender already waiting, tries
 * handleRequest at once and queues the request otherwise. The first queued request starts the
 * polling Timer and the WAYService binding; the timer task, once the queue is empty, cancels
 * itself and unbinds. The requests list and the timer are shared by callers and the timer thread
 * and are only touched while holding lock. Outgoing location requests and the unknown-contact and
 * offline notices go straight to SmsManager, with MessageCodec building the location bodies.
 */
package ca.lantebex.way.whereareyou.SMS;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.contacts.Contact;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/***
 * Answers incoming position requests by SMS.
 * <p/>
 * A request is answered at once if the GPSListener has listened long enough and its last location is
 * accurate enough. Otherwise the request is queued, the SmsSender binds to the WAYService and a timer
 * re-checks the queued requests until all of them are answered, then unbinds again.
 */
public class SmsSender {

    @Inject
    public GPSListener gpsListener;

    @Inject
    public Application application;


    @Inject
    public MessageCodec messageCodec;


    /**
     * Holds at most one pending request per sender address, because newPositionRequest checks for
     * duplicates under lock before enqueueRequest adds one.
     */
    private ArrayList<Request> requests = new ArrayList<Request>();

    /**
     * Null when no requests are pending and non-null exactly while the polling task is scheduled;
     * enqueueRequest sets it and the task clears it.
     */
    private Timer timer = null;

    /**
     * Guards requests and timer; held for all of newPositionRequest, including its immediate
     * handleRequest, and for each timer pass.
     */
    private final Object lock = new Object();

    private final long minGpsListenMs = 2000; // Once a request is queued, wait a bit for the WAYService connection
    /**
     * Compared with gpsListener.getConnectedDuration(), not with the age of the request.
     */
    private final long maxWaitMs = 10000; // After 10 seconds of listening, a less accurate location may be sent
    private final int timerPeriodMs = 2500; // The timer is used to monitor multiple requests


    /**
     * One incoming request. The sent flag marks that a low-accuracy answer has already gone out,
     * so later passes keep the request queued for an accurate fix without sending another
     * low-accuracy answer.
     */
    private class Request {
        private String message;
        private String address;
        private long createdAt;
        private boolean sent = false;

        public Request(String message, String address) {
            Log.i("WhereAreYou", "SmsSender.Request constructor " + address);
            this.message = message;
            this.address = address;
            createdAt = System.currentTimeMillis();
        }

        public String getMessage() {
            return message;
        }

        public String getAddress() {
            return address;
        }

        public void markSent() {
            sent = true;
        }

        public boolean isSent() {
            return sent;
        }
    }


    public SmsSender() {
        WAYApplication.getComponent().inject(this);
    }

    /**
     * Counts only queued requests; a request answered at once in newPositionRequest is never
     * counted.
     */
    public int pendingRequestCount() {
        synchronized (lock) {
            return requests.size();
        }
    }

    public void newPositionRequest(String message, String address) {
        FirebaseAnalytics.getInstance(application).logEvent("w_sms_incoming_pos_request", null);
        synchronized (lock) {
            Log.i("WhereAreYou", "SmsSender.newPositionRequest (request count: " + requests.size() + ")");
            // Check to see if the contact is already in the queue
            for (Request r : requests) {
                // Exact string equality, so the same number written in another format counts as a
                // different sender.
                if (r.getAddress().equals(address)) {
                    Log.i("WhereAreYou", "SmsSender.newPositionRequest. Contact " + address + " already in request queue.");
                    return; // Do not add request; already in list.
                }
            }

            Request request = new Request(message, address);
            // handleRequest runs under lock here, so a timer pass cannot handle the same queue at
            // the same time.
            if (!handleRequest(request)) {
                enqueueRequest(request);
            }
        }
    }


    /**
     * Returns true only when an accurate-enough response was sent, which tells callers to drop the
     * request. False keeps it queued or queues it, even after a low-accuracy answer went out.
     */
    private boolean handleRequest(Request request) {
        // Check for a few things:
        // 1. Is GPSListener tracking long enough?
        if (gpsListener.getConnectedDuration() < minGpsListenMs) {
            Log.i("WhereAreYou", "SmsSender.handleRequest " + request.getAddress() +
                    " GPSListener NOT LISTENING LONG ENOUGH! (gps listening time: " + gpsListener.getConnectedDuration() + ")");
            return false;
        }

        // 2. Does GPS Listener have a last location yet?
        Location lastLocation = gpsListener.getLastLocation();
        if (lastLocation == null) {
            Log.i("WhereAreYou", "SmsSender.handleRequest " + request.getAddress() + " GPSListener has NO LOCATION YET!");
            return false;
        }

        // 3. Is the last location accurate enough to return, or has the listener run long enough to send a less accurate one?
        long locationAge = System.currentTimeMillis() - lastLocation.getTime();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The limit is stored as a string preference in metres, defaulting to "250"; a fix with
        // accuracy 30 passes, one with 400 does not.
        int maxGPSAccuracy = Integer.valueOf(sharedPrefs.getString("min_gps_accuracy", "250"));
        boolean lowAccuracyQuickResponse = sharedPrefs.getBoolean("low_accuracy_quick_response", true);

        // Strictly less than: an accuracy exactly equal to the limit counts as not accurate
        // enough.
        if (lastLocation.getAccuracy() < maxGPSAccuracy) {
            Log.i("WhereAreYou", "SmsSender.handleRequest " + request.getAddress() + " SENDING LOCATION! (accuracy: " + lastLocation.getAccuracy() + ", age: " + locationAge + ")");
            FirebaseAnalytics.getInstance(application).logEvent("w_sms_send_loc_resp", null);
            sendLocationResponse(request.getMessage(), request.getAddress(), lastLocation);
            return true;
        }
        else if(lowAccuracyQuickResponse){
            // Example: accuracy 400 against a limit of 250 after 12000 ms of listening (over
            // 10000) sends one low-accuracy answer. Later passes skip it because isSent is true,
            // and the request stays queued until an accurate fix sends a second response.
            if(!request.isSent() && gpsListener.getConnectedDuration() > maxWaitMs) {
                Log.i("WhereAreYou", "SmsSender.handleRequest " + request.getAddress() + " SENDING LOW ACCURACY LOCATION! (accuracy: " + lastLocation.getAccuracy() + ", age: " + locationAge + ")");
                FirebaseAnalytics.getInstance(application).logEvent("w_sms_send_low_acc_loc_resp", null);
                sendLocationResponse(request.getMessage(), request.getAddress(), lastLocation);
                request.markSent();
                return false;
            }
        }

        Log.i("WhereAreYou", "SmsSender.handleRequest " + request.getAddress() + " NOT SENDING LOCATION! (accuracy: " + lastLocation.getAccuracy() + ", age: " + locationAge
                + ", gps listening time: " + gpsListener.getConnectedDuration() + ")");

        return false;
    }

    /**
     * Must be called with lock held, as newPositionRequest does. Binding and creating the timer
     * only when timer is null gives one binding and one task for all queued requests.
     */
    void enqueueRequest(Request request) {
        requests.add(request);

        // If no current timer, then..
        if (timer == null) {
            bindToWAYService();
            timer = new Timer();
            // The first pass runs 2500 ms after scheduling and then every 2500 ms, retrying every
            // queued request in order.
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Log.i("WhereAreYou", "SmsSender.TimerTask run");
                            synchronized (lock) {
                                Iterator<Request> iterator = requests.iterator();
                                while (iterator.hasNext()) {
                                    if (handleRequest(iterator.next()))
                                        iterator.remove();
                                }
                                // The timer is cancelled from inside its own task, so the next
                                // enqueueRequest creates a fresh Timer and binds again.
                                if (requests.size() == 0) {
                                    unbindFromWAYService();
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                        }
                    },
                    timerPeriodMs, timerPeriodMs);
        }

    }

    /**
     * @param location    Location to send; if null, "I don't know yet" message is sent.
     * @param destination
     */
    private void sendLocationResponse(String incomingRequest, String destination, Location location) {
        Log.i("WhereAreYou", "SmsSender.sendLocationResponse " + destination);

        // MessageCodec reads the accuracy radius the requester asked for from the incoming text
        // and sizes the reply to fit one message.
        String sms = messageCodec.buildLocationResponse(incomingRequest, location);

        // Without SEND_SMS nothing is sent, yet handleRequest still returns true and the request
        // leaves the queue.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(application, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(destination, null, sms, null, null);
        }
    }

    public void sendLocationRequest(Contact destination, int accuracyPreference) {
        Log.i("WhereAreYou", "SmsSender.sendLocationRequest");
        FirebaseAnalytics.getInstance(application).logEvent("w_sms_send_location_request", null);
        SmsManager smsManager = SmsManager.getDefault();
        // The body embeds our own last known location, or only the accuracy preference when there
        // is none.
        String sms = messageCodec.buildLocationRequest(accuracyPreference);

        smsManager.sendTextMessage(destination.getPhoneNumber(), null, sms, null, null);
        // The contact is marked only after sendTextMessage returns without throwing.
        destination.markPositionRequested();
    }

    public void sendUnknownContactResponse(String destinationNumber) {
        Log.i("WhereAreYou", "SmsSender.sendUnknownContactResponse");
        FirebaseAnalytics.getInstance(application).logEvent("w_sms_send_unknown_contact", null);
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(destinationNumber, null, "You are not currently in my Whizz contacts.", null, null);
    }

    public void sendOfflineResponse(String destinationNumber) {
        Log.i("WhereAreYou", "SmsSender.sendUnknownContactResponse");
        FirebaseAnalytics.getInstance(application).logEvent("w_sms_send_offline_response", null);
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(destinationNumber, null, "Whizz is currently in offline mode.", null, null);
    }


    ///////////////////////////////////
    // WAY Service connection object //
    ///////////////////////////////////
    private void bindToWAYService() {
        Log.i("WhereAreYou", "SmsSender.bindToWAYService");
        // Called only when the first request is queued, and paired with unbindFromWAYService when
        // the queue empties.
        WAYService.bindGPSListener(serviceConnection);
    }

    private void unbindFromWAYService() {
        Log.i("WhereAreYou", "SmsSender.unbindFromWAYService");
        WAYService.unbindGPSListener(serviceConnection);
    }

    /**
     * The callbacks only log. Readiness is judged through gpsListener.getConnectedDuration(), not
     * by waiting for this connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("WhereAreYou", "SmsSender.onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("WhereAreYou", "SmsSender.onServiceDisconnected");
        }
    };
}
