/*
 * Turns a scanned QR payload into a saved SIP account. provisionFromRaw merges the payload over
 * the currently stored SipAccountConfig on a new background thread, choosing a reader by prefix:
 * an HTTPS URL whose JSON response is applied, a biaphone URI's query parameters, or an inline
 * JSON object. Fields absent from the payload keep their stored values, and the result is saved
 * only if isConfigured passes after the merge. Callbacks run on that background thread, except the
 * empty-payload error, which is reported on the caller's thread.
 */
package com.welraria.voipphone;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Supports:
 * 1. Provisioning URL: HTTPS JSON fetch
 * 2. Embedded JSON / biaphone://?... QRs
 */
public class QrProvisioner {

    public interface Callback {
        void onSuccess(SipAccountConfig config);
        void onError(String message);
    }

    public static void provisionFromRaw(Context context, String rawValue, Callback callback) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            callback.onError("Empty QR code payload");
            return;
        }
        final String raw = rawValue.trim();
        new Thread(() -> {
            // Any exception from the network, JSON parsing or saving becomes onError with its
            // message; for example, a payload "{bad" fails in the JSONObject constructor and is
            // reported with the "QR provisioning failed: " prefix.
            try {
                // Starting from the stored config means a QR that carries only an extension and
                // password keeps the previously saved server, port and transport.
                SipAccountConfig account = SipAccountConfig.load(context);
                // The payload prefix picks the format. Anything that is not an HTTPS URL, biaphone
                // URI or JSON object is rejected, plain HTTP included, as it would carry the
                // credentials unencrypted.
                if (raw.startsWith("https://")) {
                    if (!applyFromProvisioningUrl(account, raw, callback)) {
                        return;
                    }
                } else if (raw.startsWith("biaphone://")) {
                    applyFromUri(account, Uri.parse(raw));
                } else if (raw.startsWith("{")) {
                    applyFromJson(account, new JSONObject(raw));
                } else {
                    callback.onError("Unrecognized QR format. Scan a BIA Phone provisioning QR from pbx.example/crm");
                    return;
                }

                // Checked after the merge, so stored values can satisfy it: a payload carrying
                // only a new password succeeds when a host and extension are already saved.
                if (!account.isConfigured()) {
                    callback.onError("Provisioning QR is missing extension or SIP password");
                    return;
                }
                account.save(context);
                callback.onSuccess(account);
            } catch (Exception e) {
                callback.onError("QR provisioning failed: " + e.getMessage());
            }
        }).start();
    }

    /** Returns false after reporting the error through the callback. */
    private static boolean applyFromProvisioningUrl(SipAccountConfig account, String urlString, Callback callback) throws Exception {
        // Connect timeout 8 s, read timeout 10 s. For status 400 and above the error stream is
        // read instead of the input stream; an error status may come with no body.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        int code;
        StringBuilder sb = new StringBuilder();
        try {
            code = conn.getResponseCode();
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (body != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(body))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }

        // Only 200 counts as success; any other code reaching here is reported as an error, and
        // the body read for it is discarded.
        if (code != 200) {
            callback.onError("Provisioning server returned HTTP " + code);
            return false;
        }

        JSONObject data = new JSONObject(sb.toString());
        // A response without an "ok" field is accepted; only an explicit false is rejected,
        // reported with the server's "error" text when present.
        if (!data.optBoolean("ok", true)) {
            callback.onError(data.optString("error", "Invalid provisioning token"));
            return false;
        }
        applyFromJson(account, data);
        return true;
    }

    /**
     * Some settings have a primary key and a shorter alias, and the primary key wins when both are
     * present, e.g. {"server":"a","server_host":"b"} sets the host to "b". Absent keys leave the
     * field untouched, while a port value that cannot be read as a number becomes 5060. Intercom
     * prefix and advanced codec or audio settings are never set by this reader.
     */
    private static void applyFromJson(SipAccountConfig account, JSONObject json) {
        if (json.has("server_host")) account.serverHost = json.optString("server_host", account.serverHost);
        else if (json.has("server")) account.serverHost = json.optString("server", account.serverHost);

        if (json.has("server_port")) account.serverPort = json.optInt("server_port", 5060);
        else if (json.has("port")) account.serverPort = json.optInt("port", 5060);

        if (json.has("transport")) account.transport = json.optString("transport", "UDP");

        if (json.has("extension")) account.extension = json.optString("extension", "");
        else if (json.has("ext")) account.extension = json.optString("ext", "");

        if (json.has("auth_username")) account.authUsername = json.optString("auth_username", account.extension);
        if (json.has("password")) account.password = json.optString("password", "");
        else if (json.has("pass")) account.password = json.optString("pass", "");

        if (json.has("display_name")) account.displayName = json.optString("display_name", "BIA Staff");
        else if (json.has("name")) account.displayName = json.optString("name", "BIA Staff");

        if (json.has("directory_url")) account.directoryUrl = json.optString("directory_url", "");
        if (json.has("voicemail_ext")) account.voicemailExt = json.optString("voicemail_ext", "*97");
        if (json.has("pickup_code")) account.pickupCode = json.optString("pickup_code", "*8");
        if (json.has("conference_ext")) account.conferenceExt = json.optString("conference_ext", "800");
        if (json.has("park_ext")) account.parkExt = json.optString("park_ext", "70");
    }

    /**
     * Only parameters present in the query are applied, and a port that is not an integer keeps
     * the current one, e.g. port=abc leaves 5061. No feature codes are read from this form;
     * voicemail, pickup, conference and park codes come only from the JSON readers.
     */
    private static void applyFromUri(SipAccountConfig account, Uri uri) {
        if (uri.getQueryParameter("server") != null) account.serverHost = uri.getQueryParameter("server");
        if (uri.getQueryParameter("port") != null) {
            try {
                account.serverPort = Integer.parseInt(uri.getQueryParameter("port"));
            } catch (Exception ignored) {
            }
        }
        if (uri.getQueryParameter("transport") != null) account.transport = uri.getQueryParameter("transport");
        if (uri.getQueryParameter("ext") != null) account.extension = uri.getQueryParameter("ext");
        if (uri.getQueryParameter("auth") != null) account.authUsername = uri.getQueryParameter("auth");
        if (uri.getQueryParameter("pass") != null) account.password = uri.getQueryParameter("pass");
        if (uri.getQueryParameter("name") != null) account.displayName = uri.getQueryParameter("name");
        if (uri.getQueryParameter("dir") != null) account.directoryUrl = uri.getQueryParameter("dir");
    }
}
