/*
 * Handles incoming SMS broadcasts by decoding each PDU into a sender and a body, matching the
 * sender against the contact list and letting the body's leading text decide what happens. Replies
 * and location requests may carry a position, which MessageCodec parses and stores on the known
 * contact. Requests are then handed to SmsSender for an answer, or get an unknown-contact or
 * offline notice. Registered ResponseListeners, kept in one static list shared by every receiver
 * instance, are told which case occurred. The three collaborators are injected in the constructor,
 * so they are in place before onReceive runs.
 */
package ca.lantebex.way.whereareyou.SMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;
import ca.lantebex.way.whereareyou.contacts.Position;
import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;

import java.util.Vector;

import javax.inject.Inject;

public class SmsReceiver extends BroadcastReceiver {

    @Inject
    public SmsPositionNotifier smsPositionNotifier;

    @Inject
    public SmsSender smsSender;

    @Inject
    public MessageCodec messageCodec;


    public SmsReceiver() {
        WAYApplication.getComponent().inject(this);
    }

    /**
     * Called synchronously from onReceive: onContactFound after a parsed position was added to a
     * known contact, onContactUpdated when a known contact asks for our position, and
     * onUnknownContact when an unlisted number asks.
     */
    public static interface ResponseListener {
        void onContactFound(Contact contact);

        void onContactUpdated(Contact contact);

        void onUnknownContact(String phoneNumber);
    }

    /**
     * Static, so registrations outlive any single receiver instance; stays null until the first
     * addListener, which is why every notify method checks for null.
     */
    private static Vector<ResponseListener> listeners;

    /**
     * Vector accepts duplicates, so a listener added twice is called twice per event and needs two
     * removeListener calls.
     */
    public static void addListener(ResponseListener listener) {
        if(listeners == null) {
            listeners = new Vector<>();
        }
        listeners.addElement(listener);
    }

    public static void removeListener(ResponseListener listener) {
        if(listeners != null) {
            listeners.removeElement(listener);
        }
    }

    private static void notifyContactFound(Contact contact) {
        if(listeners != null) {
            for (ResponseListener l : listeners) {
                l.onContactFound(contact);
            }
        }
    }

    private static void notifyContactUpdated(Contact contact) {
        if(listeners != null) {
            for (ResponseListener l : listeners) {
                l.onContactUpdated(contact);
            }
        }
    }

    private static void notifyUnknownContact(String phoneNumber) {
        if(listeners != null) {
            for (ResponseListener l : listeners) {
                l.onUnknownContact(phoneNumber);
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("WhereAreYou", "SmsReceiver.onReceive");
        // Unless both READ_SMS and RECEIVE_SMS are granted, the broadcast is ignored without any
        // reply.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                || android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Bundle bundle = intent.getExtras();           //---get the SMS message passed in---

        if (bundle != null) {
            //---retrieve the SMS message received---
            try {
                // A missing "pdus" extra leaves pdus null; the resulting exception is caught
                // below. Any failure on one PDU also skips every PDU after it.
                Object[] pdus = (Object[]) bundle.get("pdus");
                for (int i = 0; i < pdus.length; i++) {

                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    String sender = sms.getDisplayOriginatingAddress();
                    String message = sms.getDisplayMessageBody();

                    //Look up contact, null if sender's phone # not found in contacts
                    Contact contact = ContactList.getInstance(WAYApplication.getInstance()).findByPhoneNumber(sender);

                    // A "Where are you?" request passes through here as well, since a request may
                    // carry the requester's own position; a body starting with neither prefix is
                    // ignored entirely.
                    if (message.startsWith("I'm here!") || message.startsWith("Where are you?")) {
                        //This SMS message is likely a location response

                        ContactList contacts = ContactList.getInstance(context);

                        if (contact != null) {
                            Position position = messageCodec.parseLocation(message);
                            if(position != null) {
                                contact.addPosition(position);
                                notifyContactFound(contact);
                            }
                            // Saved for every known contact, even when the body held no parsable
                            // position.
                            contacts.save();
                        }
                    }

                    if (message.startsWith("Where are you?")) {
                        //This SMS message is requesting a response with location information
                        //Add to queue to process immediately and again after a delay to see if we can get a more accurate location
                        //If in offline mode, do not respond with a location

                        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_online", true)) {
                            // A known contact is queued with SmsSender, which answers now or once
                            // GPS is good enough; an unknown number gets a fixed reply and no
                            // position.
                            if (contact != null) {
                                notifyContactUpdated(contact);
                                smsSender.newPositionRequest(message, sender);
                            } else {
                                notifyUnknownContact(sender);
                                smsSender.sendUnknownContactResponse(sender);
                            }
                        }
                        else
                        {
                            // With "user_online" false (it defaults to true), every request, from
                            // a known contact or not, gets only the offline notice.
                            smsSender.sendOfflineResponse(sender);
                            Log.i("WhereAreYou", "SmsReceiver.onReceive: Currently offline. Will not return a position to  " + sender);
                        }
                    }
                }
            } catch (Exception e) {
                // Catching here keeps a malformed message from throwing out of onReceive.
                Log.e("SmsReceiver", "Exception smsReceiver" + e);

            }
        }
    }

}
