/*
 * Wraps one phone-number row from the Android contacts provider together with the app's
 * location-tracking state for that number. An instance is built from a content URI, or from a
 * cursor that queryFromJson has positioned on the matching row plus the saved JSON. toJson writes
 * back the lookup key, type and label that let queryFromJson find that row again.
 * markPositionRequested, addPosition and needsPositionUpdate share the pending flag and timestamps
 * that decide when to ask for a new position, and the avatar colour comes from static per-letter
 * bookkeeping shared by every instance.
 */
package ca.lantebex.way.whereareyou.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;

import ca.lantebex.way.whereareyou.maps.DensityUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact  {
	/**
	 * Projection for every query here; loadFromCursor looks columns up by name, so each column it
	 * reads must stay in this list.
	 */
	private static final String[] contactColumns = {
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
	};


    /**
     * Assigned before loadFromCursor runs in both constructors, because that method reads
     * resources through it.
     */
    private final Context context;
	private String displayName;
	private String phoneTypeLabel;
	private String lookupKey;
	private String phoneNumber;
	/**
	 * phoneType holds the TYPE column as text, a numeric type code; customLabel holds the LABEL
	 * column, which can be null.
	 */
	private String phoneType, customLabel;
	private Bitmap avatar;
    /**
     * Epoch milliseconds from System.currentTimeMillis; 0 means never, which is also what the JSON
     * constructor falls back to when a key is missing.
     */
    private long lastPositionRequestTime = 0, lastPositionReceivedTime = 0;
    private boolean positionRequestPending = false;
    /**
     * Compared with age in seconds times speed, so with speeds in metres per second it is a
     * distance in metres the contact may have moved.
     */
    private float accuracyThreshold = 250;
    final long staleAfterMinutes = 60;
    /**
     * Serves both as the wait before re-asking while a request is pending and as the age after
     * which a position counts as old.
     */
    final int minutesThreshold = 10;

    private final ArrayList<Position> positions = new ArrayList<>();


	/**
	 * Reads the first row of the result; loadFromCursor closes the cursor itself, and the finally
	 * block still closes it if loading throws.
	 */
	public Contact(Context context, Uri contactUri) {
        this.context = context;

        Cursor contact = context.getContentResolver().query(contactUri, contactColumns, null, null, null);
        try {
            contact.moveToFirst();
            loadFromCursor(contact);
        }
        finally {
            contact.close();
        }
	}

    /**
     * The cursor must already sit on the wanted phone row and is closed by loadFromCursor. Missing
     * times and pending flag fall back to 0 and false, but a missing positions array throws
     * JSONException.
     */
    public Contact(Context context, Cursor phone, JSONObject json) throws JSONException {
        this.context = context;

        loadFromCursor(phone);

        lastPositionRequestTime = json.optLong("lastPositionRequestTime");
        lastPositionReceivedTime = json.optLong("lastPositionReceivedTime");
        positionRequestPending = json.optBoolean("positionRequestPending");

        JSONArray positions = json.getJSONArray("positions");
        for (int p = 0; p < positions.length(); p++) {
            JSONObject pos = positions.getJSONObject(p);
            this.positions.add(new Position(pos));
        }

    }

    public boolean isPositionRequestPending() {
        return positionRequestPending;
    }

    public long getLastPositionRequestTime() {
        return lastPositionRequestTime;
    }

    public long secondsSinceLastRequest() {
        return (System.currentTimeMillis() - lastPositionRequestTime) / 1000;
    }


    /**
     * Call when a request goes out; addPosition clears the flag again when an answer arrives.
     */
    public void markPositionRequested() {
        positionRequestPending = true;
        lastPositionRequestTime = System.currentTimeMillis();
    }


    public boolean needsPositionUpdate() {
        boolean needsUpdate = false;

        Position pos = getLastPosition();
        if (positionRequestPending) {
            // Whole minutes, so with a threshold of 10 a retry happens from 660 s on: 659 s gives
            // 10, which is not above 10.
            long minutes = secondsSinceLastRequest() / 60;
             if (minutes > minutesThreshold) {
                 needsUpdate = true;
             }
        }
        else if (pos == null) {
            needsUpdate = true;
        }
        else {
            long posAgeSeconds = pos.getAgeSeconds();
            float speed = pos.getSpeed();

            // A position 60 s old at 5 m/s gives 300, above 250, so it counts as not accurate; at
            // 3 m/s it gives 180.
            boolean notAccurate = posAgeSeconds * speed > accuracyThreshold;
            boolean notRecent = posAgeSeconds / 60 > minutesThreshold;

            // A moving contact needs both conditions: at 0.3 m/s and 700 s old the drift is 210,
            // so nothing is requested despite 11 minutes passing, while a speed of exactly 0
            // refreshes on age alone.
            if ((speed == 0 || notAccurate) && notRecent) {
                needsUpdate = true;
            }
        }
        return needsUpdate;
    }

    /**
     * Appends as the newest entry, clears the pending flag and records when the answer arrived.
     */
    public void addPosition(Position pos) {
        positions.add(pos);
        positionRequestPending = false;
        lastPositionReceivedTime = System.currentTimeMillis();
    }

    public Position getLastPosition() {
        if (positions.size() > 0) {
            return positions.get(positions.size() - 1);
        }
        else {
            return null;
        }
    }

    /**
     * Reads the keys toJson writes; data2 and data3 are the provider's column names for phone type
     * and label. optString yields an empty string when no label was saved, which queryPhoneCursor
     * treats as matching any label.
     */
    public static Cursor queryFromJson(Context context, JSONObject json) throws JSONException {
        String lookup =  json.getString("lookup");
        String type = json.getString("data2");
        String label = json.optString("data3");
        return queryPhoneCursor(context, lookup, type, label);
    }


    /**
     * Walks the contact's phone rows and stops at the first whose type equals phoneType as text
     * and whose label equals customLabel, or any label when customLabel is empty. On a match the
     * cursor comes back still positioned on that row and the caller owns it; otherwise it is
     * closed and null is returned.
     */
    public static Cursor queryPhoneCursor(Context context, String lookup, String phoneType, String customLabel) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
        Uri uri = Uri.withAppendedPath(lookupUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor contact = context.getContentResolver().query(uri, contactColumns, "mimetype = 'vnd.android.cursor.item/phone_v2'", null, null);
        contact.moveToFirst();

        boolean found = false;
        while (!contact.isAfterLast()) {
            String type = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String label = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

            if (type.equals(phoneType) && ("".equals(customLabel) || label.equals(customLabel))) {
                found = true;
                break;
            }
            contact.moveToNext();
        }
        if (found) {
            return contact;
        }
        else {
            contact.close();
            return null;
        }

    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lookup", lookupKey);
            json.put("data2", phoneType);
            json.putOpt("data3", customLabel);

            json.put("lastPositionRequestTime", lastPositionRequestTime);
            json.put("lastPositionReceivedTime", lastPositionReceivedTime);
            json.put("positionRequestPending", positionRequestPending);

            JSONArray posJson = new JSONArray();
            for (Position pos : positions) {
                posJson.put(pos.toJson());
            }

            json.put("positions", posJson);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * Fills the fields from the cursor's current row and then closes it, so callers cannot read
     * that cursor afterwards.
     */
    private void loadFromCursor(Cursor contact) {
        displayName = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        phoneNumber = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        lookupKey = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
        phoneType = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        customLabel = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        String mimetype = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
        long contactId = contact.getLong(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

        Resources res = context.getResources();
        try {
            // Turns the numeric type code, or the custom label, into display text; a non-numeric
            // type leaves phoneTypeLabel unchanged.
            phoneTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, Integer.valueOf(phoneType), customLabel).toString();
        } catch (NumberFormatException e) {

        }
        // Must follow the displayName assignment, since the avatar is drawn from its first letter.
        avatar = createAvatar(100);

        contact.close();
    }


    /**
     * Matches on lookup key and phone type; when this contact has no custom label, any label on
     * the other one matches.
     */
    public boolean isSameContact(Contact contact) {
        return lookupKey.equals(contact.lookupKey) &&
                phoneType.equals(contact.phoneType) &&
                (customLabel == null || customLabel.equals(contact.customLabel));
    }

    /**
     * Takes the first character in upper case, decomposes it to NFD and strips combining marks, so
     * a name starting with é gets the letter E. displayName must not be empty, or substring
     * throws.
     */
    public Bitmap createAvatar(float size) {
        String label = displayName.substring(0, 1).toUpperCase();

        label = Normalizer.normalize(label, Normalizer.Form.NFD);
        final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        label =  pattern.matcher(label).replaceAll("");

        int color = getColor();
        return createLetterBitmap(color, size, label);
    }

    private Bitmap createLetterBitmap(int color, float dp, String label) {
        float sizeInPx = DensityUtils.dpToPx(dp);
        float circleRadiusPx = sizeInPx / 2;
        // Only the radius is truncated before doubling, so a 275 px size gives radius 137.5 and a
        // 276 px square, leaving room for the circle's edge.
        Bitmap bitmap = Bitmap.createBitmap((int)circleRadiusPx*2+2, (int)circleRadiusPx*2+2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawAvatarCircle(canvas, circleRadiusPx, circleRadiusPx, color, label, Color.WHITE, circleRadiusPx);
        return bitmap;
    }

    private void drawAvatarCircle(Canvas canvas, float cx, float cy, int color, String label, int labelColor, float radius) {
        canvas.drawARGB(0,0,0,0);

        // draw circle
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);

        // draw label
        if(label == null || label.length() <= 0) return;
        Paint textPaint = new Paint();
        textPaint.setColor(labelColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(1.4f * radius);
        Rect bounds = new Rect();

        textPaint.getTextBounds(label, 0, label.length(), bounds);
        // Subtracting the bounds' centre x centres the glyph horizontally; the baseline is the
        // circle's bottom shifted by the bounds' centre y, which is negative for text above the
        // baseline.
        canvas.drawText(label, cx - bounds.exactCenterX(), cy + radius + bounds.exactCenterY(), textPaint);
    }

    /**
     * Index-aligned with colorNames; both lists must keep the same length and order.
     */
    List<Integer> colors = Arrays.asList(
            0xFFFF0000, 0xFF0000FF, 0xFF006838, 0xFF7F3F98, 0xFF8B5E3C
    );
    List<String> colorNames = Arrays.asList(
            "red", "blue", "green", "violet", "brown"
    );

    private static int nextColorIndex = 0;
    /**
     * Keyed by the raw first character, so a and A are tracked separately; values are colour
     * indices already handed out for that letter.
     */
    private static HashMap<String, ArrayList<Integer>> letterColorUsage = new HashMap<>();

    /**
     * getColor and getColorName go through the same cached index, so a contact's colour and its
     * name always agree.
     */
    public int getColor() {
       return colors.get(pickColorIndex());
    }

    public String getColorName() {
        return colorNames.get(pickColorIndex());
    }

    private int colorIndex = -1;

    // spreads colours so that contacts sharing a first letter get different ones
    private int pickColorIndex() {
        // Picked once per instance and cached. Skips indices this letter already used, then
        // records the pick or, when the letter already holds four of the five, clears its list;
        // the list never fills, so the loop always finds a free index. Example: with
        // nextColorIndex 0, a first A gets red, a second A blue, then a B contact green.
        if(colorIndex == -1) {
            String label = displayName.substring(0, 1);
            ArrayList<Integer> colorsUsed = letterColorUsage.get(label);
            if (colorsUsed == null) {
                colorsUsed = new ArrayList<>();
                letterColorUsage.put(label, colorsUsed);
            }
            while (colorsUsed.contains(nextColorIndex % colors.size())) {
                nextColorIndex++;
            }
            colorIndex = nextColorIndex % colors.size();

            if (colorsUsed.size() == colors.size() - 1) {
                colorsUsed.clear();
            }
            else {
                colorsUsed.add(colorIndex);
            }
            nextColorIndex++;

        }
        return colorIndex;
    }

	//region getters

	public final String getDisplayName() {
		return displayName;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final Bitmap getAvatar() {
		return avatar;
	}
    public final String getPhoneTypeLabel() { return  phoneTypeLabel; }
    //endregion

}
