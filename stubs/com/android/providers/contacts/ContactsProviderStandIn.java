// Stand-in for the phone's contacts provider (authority com.android.contacts), which a host
// without a phone does not have: phone rows live in a static in-memory list shared by all
// instances. Tests and the launcher install it with Robolectric.setupContentProvider.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    private static final String PHONE_MIMETYPE = "vnd.android.cursor.item/phone_v2";
    private static final String[] ALL_COLUMNS = {
            "_id", "lookup", "display_name", "data1", "contact_id", "mimetype", "data2", "data3"};

    private static final List<Object[]> rows = new ArrayList<Object[]>(); // values in ALL_COLUMNS order
    private static long nextId = 1;
    private static long nextContactId = 1;

    /** Adds a phone row and returns its data URI content://com.android.contacts/data/<_id>. */
    public static synchronized Uri addPhone(String lookupKey, String displayName, String number, int type, String label) {
        long contactId = 0;
        for (Object[] row : rows) {
            if (row[1].equals(lookupKey)) {
                contactId = (Long) row[4];
            }
        }
        if (contactId == 0) {
            contactId = nextContactId++;
        }
        long id = nextId++;
        rows.add(new Object[]{id, lookupKey, displayName, number, contactId, PHONE_MIMETYPE, type, label});
        return Uri.parse("content://com.android.contacts/data/" + id);
    }

    /** Removes all rows; ids start again from 1. */
    public static synchronized void clear() {
        rows.clear();
        nextId = 1;
        nextContactId = 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : ALL_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<String> seg = uri.getPathSegments();
        synchronized (ContactsProviderStandIn.class) {
            for (Object[] row : rows) {
                if (matches(seg, row)) {
                    Object[] out = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        int index = indexOf(columns[i]);
                        out[i] = index < 0 ? null : row[index];
                    }
                    cursor.addRow(out);
                }
            }
        }
        return cursor;
    }

    private static boolean matches(List<String> seg, Object[] row) {
        int n = seg.size();
        if (n >= 1 && seg.get(0).equals("data")) {
            if (n == 2 && seg.get(1).equals("phones")) {
                return true;                                   // data/phones
            }
            String id = n == 2 ? seg.get(1) : (n == 3 && seg.get(1).equals("phones") ? seg.get(2) : null);
            return id != null && id.equals(String.valueOf(row[0]));  // data/<id>, data/phones/<id>
        }
        if (n >= 4 && seg.get(0).equals("contacts") && seg.get(1).equals("lookup")
                && seg.get(n - 1).equals("data") && n <= 5) {
            return seg.get(2).equals(row[1]);                  // contacts/lookup/<key>[/<contactId>]/data
        }
        return false;
    }

    private static int indexOf(String column) {
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            if (ALL_COLUMNS[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        // This returns the phone item type for every URI, while the platform contacts provider
        // answers with a type that depends on the URI, such as a directory type for data/phones.
        return PHONE_MIMETYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
