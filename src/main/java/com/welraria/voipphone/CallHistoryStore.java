/*
 * Keeps a newest-first list of call records, capped at 150, as one JSON array string in private
 * SharedPreferences. add reads the whole list through loadAll, prepends the new record, trims the
 * list and rewrites it through saveAll. The public methods synchronize on the class, so two adds
 * cannot interleave their read and write and lose a record. The stored keys are shortened (ts,
 * dur, rec) and are mapped back to the CallRecord fields on load.
 */
package com.welraria.voipphone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Call/recording list persistence using a JSON array. */
public class CallHistoryStore {
    private static final String PREFS = "bia_voip_call_history";
    private static final String KEY_ITEMS = "items_json";
    private static final int MAX_ITEMS = 150;

    public static class CallRecord {
        public String number = "";
        public String name = "";
        public String direction = "OUTGOING";
        public long timestampMs = 0;
        public int durationSec = 0;
        public String recordingPath = "";

        /**
         * Null strings become empty strings, or "OUTGOING" for direction, and a negative duration
         * becomes 0, so no field is null right after construction.
         */
        public CallRecord(String number, String name, String direction, long timestampMs, int durationSec, String recordingPath) {
            this.number = number == null ? "" : number;
            this.name = name == null ? "" : name;
            this.direction = direction == null ? "OUTGOING" : direction;
            this.timestampMs = timestampMs;
            this.durationSec = Math.max(0, durationSec);
            this.recordingPath = recordingPath == null ? "" : recordingPath;
        }
    }

    public static synchronized void add(Context context, CallRecord record) {
        List<CallRecord> items = loadAll(context);
        items.add(0, record);
        // Example: with 150 records stored, the add makes 151, and the sublist keeps indexes 0 to
        // 149, dropping the oldest record at the end.
        if (items.size() > MAX_ITEMS) {
            items = new ArrayList<>(items.subList(0, MAX_ITEMS));
        }
        saveAll(context, items);
    }

    public static synchronized List<CallRecord> loadAll(Context context) {
        List<CallRecord> list = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_ITEMS, "[]");
        // A parse error stops the loop but keeps the records read before it, and a missing key
        // parses the default "[]" to an empty list.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                list.add(new CallRecord(
                        obj.optString("number", ""),
                        obj.optString("name", ""),
                        obj.optString("direction", "OUTGOING"),
                        obj.optLong("ts", 0),
                        obj.optInt("dur", 0),
                        obj.optString("rec", "")
                ));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static synchronized void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_ITEMS)
                .apply();
    }

    /**
     * Called only from add, so it runs inside add's lock. apply writes to disk asynchronously,
     * while later reads in the same process see the new string at once. A record that fails to
     * serialize is skipped rather than aborting the save.
     */
    private static void saveAll(Context context, List<CallRecord> items) {
        JSONArray arr = new JSONArray();
        for (CallRecord item : items) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("number", item.number);
                obj.put("name", item.name);
                obj.put("direction", item.direction);
                obj.put("ts", item.timestampMs);
                obj.put("dur", item.durationSec);
                obj.put("rec", item.recordingPath);
                arr.put(obj);
            } catch (Exception ignored) {
            }
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ITEMS, arr.toString())
                .apply();
    }
}
