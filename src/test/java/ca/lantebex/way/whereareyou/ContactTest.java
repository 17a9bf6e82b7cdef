/*
 * Checks when a Contact asks for a new position, and how ContactList matches numbers, orders
 * contacts and persists them. Each test starts from AppTestSupport.setUpPhone, so the list
 * singleton and the contacts provider begin empty.
 */
package ca.lantebex.way.whereareyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.provider.ContactsContract;

import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;
import ca.lantebex.way.whereareyou.contacts.Position;

import com.android.providers.contacts.ContactsProviderStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** needsPositionUpdate: pending only from 11 whole minutes; no position; old and stationary or drifted past 250 m. */
    @Test
    public void needsPositionUpdateThresholds() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        Contact bob = AppTestSupport.addContact("Bob", "+15145550101");
        long now = System.currentTimeMillis();

        // A new contact with no position and no pending request needs one.
        assertTrue(bob.needsPositionUpdate());
        // 650 000 ms is 10 min 50 s, short of 11 minutes, so the pending request still blocks an
        // update. 661 000 ms is 11 min 1 s, and it no longer does.
        assertFalse(pendingSince(app, bob, now - 650_000).needsPositionUpdate());
        assertTrue(pendingSince(app, bob, now - 661_000).needsPositionUpdate());

        // positionAt adds to the same bob each time, so every check from here on also carries the
        // positions added above it.
        assertFalse(positionAt(bob, now - 650_000, 0).needsPositionUpdate());
        assertTrue(positionAt(bob, now - 665_000, 0).needsPositionUpdate());
        // Speeds 0.5 and 0.2 at the same 900 s age fall on either side of the drift rule. Speed 2
        // at 300 s shows that a five-minute-old position needs no update even when moving.
        assertTrue(positionAt(bob, now - 900_000, 0.5).needsPositionUpdate());
        assertFalse(positionAt(bob, now - 900_000, 0.2).needsPositionUpdate());
        assertFalse(positionAt(bob, now - 300_000, 2).needsPositionUpdate());
    }

    /** ContactList: a number matches however written, newest first, a re-added contact moves to the front once, and a reload keeps it all. */
    @Test
    public void contactListMatchesOrdersAndSurvivesAReload() throws Exception {
        Application app = AppTestSupport.setUpPhone();
        ContactList list = ContactList.getInstance(app);
        Uri annRow = ContactsProviderStandIn.addPhone("lookup-Ann", "Ann", "+1 514-555-0101",
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        Contact ann = new Contact(app, annRow);
        list.addContact(ann);
        Contact bob = AppTestSupport.addContact("Bob", "+15145550102");

        assertEquals(Arrays.asList(bob, ann), list);
        assertSame(ann, list.findByPhoneNumber("(514) 555-0101"));
        assertSame(bob, list.findByPhoneNumber("514-555-0102"));
        assertNull(list.findByPhoneNumber("+15145550199"));

        ann.addPosition(new Position(new JSONObject("{\"c\":\"4550000,-7360000\",\"a\":20,\"t\":1000}")));
        // A fresh Contact for Ann's row moves her to the front without adding a second entry. The
        // reload below still shows her position, so re-adding her kept it.
        list.addContact(new Contact(app, annRow));
        assertEquals(Arrays.asList(ann, bob), list);

        Field instance = ContactList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes getInstance build a new list from what the old one stored.
        instance.set(null, null);
        ContactList reloaded = ContactList.getInstance(app);

        assertEquals(2, reloaded.size());
        assertEquals("Ann", reloaded.get(0).getDisplayName());
        assertEquals("+1 514-555-0101", reloaded.get(0).getPhoneNumber());
        assertEquals(1000, reloaded.get(0).getLastPosition().getTime());
        assertEquals("Bob", reloaded.get(1).getDisplayName());
        assertNull(reloaded.get(1).getLastPosition());
    }

    private static Contact pendingSince(Application app, Contact contact, long requestTime) throws Exception {
        // The contact is round-tripped through JSON with the pending flag and request time
        // overwritten, so the contact passed in is left unchanged.
        JSONObject json = contact.toJson().put("positionRequestPending", true).put("lastPositionRequestTime", requestTime);
        return new Contact(app, Contact.queryFromJson(app, json), json);
    }

    private static Contact positionAt(Contact contact, long time, double speed) throws Exception {
        contact.addPosition(new Position(new JSONObject().put("c", "4550000,-7360000").put("a", 20).put("t", time).put("s", speed)));
        return contact;
    }
}
