/*
 * Builds the list of dialable directory entries, either from a JSON document fetched over HTTP or
 * from a built-in default list. fetchAsync falls back to defaultEntries when the URL is blank, the
 * status is not 200, the body lacks "ok": true, or anything throws, and reports which source was
 * used through the fromServer flag. Results are delivered on a new background thread, except the
 * blank-URL case, which calls back immediately on the caller's thread.
 */
package com.welraria.voipphone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the team directory from the provisioned directory URL, falling back to built-in entries. */
public class TeamDirectoryClient {

    public interface Callback {
        /**
         * fromServer is true only when the server's JSON was parsed; such a result can still hold
         * an empty list when the response has none of the three arrays.
         */
        void onResult(List<DirectoryEntry> entries, boolean fromServer);
    }

    /**
     * status is a free-form tag: server extensions carry the server's value, default desks use
     * "offline", and groups and shortcuts are tagged "group" and "feature".
     */
    public static class DirectoryEntry {
        public String extension;
        public String name;
        public String status;
        public String subtitle;

        public DirectoryEntry(String extension, String name, String status, String subtitle) {
            this.extension = extension;
            this.name = name;
            this.status = status;
            this.subtitle = subtitle;
        }
    }

    /**
     * Builds a new list on each call, so callers may change it. It holds 26 entries: reception
     * 200, desks 201 to 219, two ring groups and four feature codes. Example: i = 1 gives
     * extension "201", name "Desk1", subtitle "Extension 201".
     */
    public static List<DirectoryEntry> defaultEntries() {
        List<DirectoryEntry> list = new ArrayList<>();
        list.add(new DirectoryEntry("200", "Reception", "offline", "Main Reception"));
        for (int i = 1; i <= 19; i++) {
            int ext = 200 + i;
            list.add(new DirectoryEntry(String.valueOf(ext), "Desk" + i, "offline", "Extension " + ext));
        }
        list.add(new DirectoryEntry("600", "Kuwait Ring Group", "group", "Rings 200-203 -> 204-205"));
        list.add(new DirectoryEntry("602", "UK Ring Group", "group", "Rings 204-205"));
        list.add(new DirectoryEntry("800", "BIA Staff Conference", "feature", "PIN: YOUR_CONFERENCE_PIN"));
        list.add(new DirectoryEntry("*97", "My Voicemail", "feature", "Check voice messages"));
        list.add(new DirectoryEntry("*8", "Call Pickup", "feature", "Answer ringing desk"));
        list.add(new DirectoryEntry("70", "Park Call", "feature", "Parking slots 71-78"));
        return list;
    }

    public static void fetchAsync(String url, Callback callback) {
        if (url == null || url.trim().isEmpty()) {
            callback.onResult(defaultEntries(), false);
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url.trim()).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(7000);
                // Timeouts are 5 s to connect and 7 s to read; a timeout throws and ends in the
                // catch fallback.
                if (conn.getResponseCode() != 200) {
                    callback.onResult(defaultEntries(), false);
                    return;
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                // A missing "ok" field counts as failure here; only an explicit true is accepted.
                if (!json.optBoolean("ok", false)) {
                    callback.onResult(defaultEntries(), false);
                    return;
                }

                // Entries are appended in the order extensions, groups, shortcuts, each in server
                // order, and a missing array is skipped. optString returns an empty string for a
                // missing key, so an extension entry without a number gets the subtitle "Ext ".
                List<DirectoryEntry> entries = new ArrayList<>();
                JSONArray extensions = json.optJSONArray("extensions");
                if (extensions != null) {
                    for (int i = 0; i < extensions.length(); i++) {
                        JSONObject obj = extensions.getJSONObject(i);
                        entries.add(new DirectoryEntry(
                                obj.optString("extension"),
                                obj.optString("name"),
                                obj.optString("status", "offline"),
                                "Ext " + obj.optString("extension")
                        ));
                    }
                }

                JSONArray groups = json.optJSONArray("groups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject g = groups.getJSONObject(i);
                        // Group names get a " (Ring Group)" suffix, and the members value is shown
                        // as text, e.g. members "200,201" gives "Members: 200,201".
                        entries.add(new DirectoryEntry(
                                g.optString("extension"),
                                g.optString("name") + " (Ring Group)",
                                "group",
                                "Members: " + g.optString("members")
                        ));
                    }
                }

                JSONArray shortcuts = json.optJSONArray("shortcuts");
                if (shortcuts != null) {
                    for (int i = 0; i < shortcuts.length(); i++) {
                        JSONObject s = shortcuts.getJSONObject(i);
                        entries.add(new DirectoryEntry(
                                s.optString("extension"),
                                s.optString("name"),
                                "feature",
                                "Dial " + s.optString("extension")
                        ));
                    }
                }

                callback.onResult(entries, true);
            } catch (Exception e) {
                callback.onResult(defaultEntries(), false);
            } finally {
                // Runs on every path, including the early returns for a non-200 status or a body
                // without "ok".
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
