/*
 * Runs logcat once in dump mode with the threadtime format, matches each output line against a
 * regex and turns each match into an Entry, returned in log order. Lines that do not match, such
 * as logcat's section header lines, are dropped. Each entry is marked highlighted when its time of
 * day is more than the gap after the entry matched before it. If starting or reading the process
 * fails, the error is logged and the entries parsed so far are returned.
 */
package ca.lantebex.way.whereareyou.logging;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's lines from the device log (logcat, threadtime format).
 */
public class AppLog {

    /**
     * "12-16 20:40:00.123  1234  1240 I WhereAreYou: message"
     */
    private static final Pattern THREADTIME = Pattern.compile("^(\\d\\d-\\d\\d) (\\d\\d:\\d\\d:\\d\\d\\.\\d+)\\s+\\d+\\s+\\d+ ([VDIWEFA]) (.*?)\\s*: (.*)$");

    /**
     * Entries more than this many milliseconds after the previous one are highlighted, so bursts of
     * activity stand apart.
     */
    private static final long GAP_MS = 1000;

    public static ArrayList<Entry> read() {
        ArrayList<Entry> entries = new ArrayList<>();
        try {
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            Entry previous = null;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = THREADTIME.matcher(line);
                if (matcher.matches()) {
                    // The lazy tag group followed by \s* drops the tag's padding spaces before tag
                    // and text are joined again with ": ".
                    Entry entry = new Entry(matcher.group(1), matcher.group(2), matcher.group(3).intern(), matcher.group(4) + ": " + matcher.group(5));
                    // Only matched lines count as previous, so the first entry is never
                    // highlighted. Example: 20:40:00.123 then 20:40:01.500 differ by 1377 ms, over
                    // the 1000 ms gap, so the second is highlighted. The date is ignored, so an
                    // entry just after midnight gives a negative difference and is not
                    // highlighted.
                    entry.highlighted = previous != null && entry.millisOfDay() - previous.millisOfDay() > GAP_MS;
                    entries.add(entry);
                    previous = entry;
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e("WhereAreYou", "AppLog.read: " + e.getMessage());
        }
        return entries;
    }

    public static class Entry {
        private final String date;
        private final String time;
        private final String level;
        private final String message;
        /**
         * The one mutable field, set by read once the entry before it is known.
         */
        private boolean highlighted = false;

        /**
         * level is an interned one-letter string ("E", "W", ...), so it can be compared with ==.
         */
        Entry(String date, String time, String level, String message) {
            this.date = date;
            this.time = time;
            this.level = level;
            this.message = message;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public String getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        private long millisOfDay() {
            String[] parts = time.split("[:.]");
            // Example: "20:40:00.123" splits into 20, 40, 00 and 123, giving
            // ((20*60+40)*60+0)*1000+123 = 74400123.
            return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000 + Long.parseLong(parts[3]);
        }
    }
}
