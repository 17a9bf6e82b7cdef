/*
 * Keeps one process-wide list of tracked contacts, with the most recently added or touched at
 * index 0, stored as JSON under allContacts in the WAY shared preferences. getInstance builds and
 * loads it on first use; addContact and removeContact save after every change. Loading resolves
 * each saved entry against the contacts provider again and skips entries whose phone row is no
 * longer found.
 */
package ca.lantebex.way.whereareyou.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactList extends ArrayList<Contact> {
    private Context context;

    private static ContactList instance;
    private ContactList(Context context) {
        this.context = context;
    }

    public static ContactList getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity that asks for the list, so the
            // singleton does not hold on to one.
            instance = new ContactList(context.getApplicationContext());
            instance.loadContacts();
        }
        return instance;
    }

    public void save() {
        SharedPreferences.Editor editor = context.getSharedPreferences("WAY", Context.MODE_PRIVATE).edit();
        JSONObject json = toJson();
        if (json != null) {
            editor.putString("allContacts", json.toString());
        }
        // commit writes synchronously; when toJson fails nothing is put, so the previously stored
        // list remains.
        editor.commit();
    }

    public Contact findByPhoneNumber(String phoneNumber) {
        Contact found = null;
        for (Contact contact : this) {
            // PhoneNumberUtils.compare tolerates formatting differences; the first match in list
            // order wins and null means no match.
            if (PhoneNumberUtils.compare(context, contact.getPhoneNumber(), phoneNumber)) {
                found = contact;
                break;
            }
        }
        return found;
    }

    /**
     * When an equal entry exists, that existing object, with its position history, moves to the
     * front and the argument is dropped; only contacts not already present are logged to
     * analytics.
     */
    public void addContact(Contact contact) {
        Contact matched = null;
        for (int i = 0; i < size(); i++) {
            Contact oldContact = get(i);
            if (oldContact.isSameContact(contact)) {
                matched = remove(i);
                break;
            }
        }
        if (matched == null) {
            FirebaseAnalytics.getInstance(context).logEvent("w_contact_added", null);
        }
        add(0, matched != null ? matched : contact);
        save();
    }

    public void removeContact(Contact contact) {
        FirebaseAnalytics.getInstance(context).logEvent("w_contact_removed", null);
        remove(contact);
        save();
    }

    public void touchContact(Contact contact) {
        addContact(contact);
    }

    private void loadContacts() {
        SharedPreferences prefs = context.getSharedPreferences("WAY", Context.MODE_PRIVATE);
        String allContacts = prefs.getString("allContacts", "");

        parseContacts(context, allContacts);
    }

    /**
     * A JSONException stops parsing, leaving the contacts added before it in the list.
     */
    private void parseContacts(Context context, String allContacts) {
        if (allContacts != "") {
            try {
                JSONObject json = new JSONObject(allContacts);
                JSONArray contacts = json.getJSONArray("contacts");
                if (contacts.length() > 0) {
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject contactJson = contacts.getJSONObject(i);
                        Cursor c = Contact.queryFromJson(context, contactJson);
                        if (c != null) {
                            add(new Contact(context, c, contactJson));
                        }
                    }
                }
            }
            catch (JSONException e) {}
        }
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray array;
        try {
            array = new JSONArray();
            json.put("contacts", array);
            for (Contact contact : this) {
                array.put(contact.toJson());
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
