/*
 * Holds one SIP account plus dialer, audio and presence preferences as public fields, backed by a
 * private SharedPreferences file. load builds a fresh object from the stored keys with the same
 * defaults as the field initializers, callers change fields directly, and save normalizes them and
 * writes them back, so nothing reaches storage until save is called. The helper methods derive the
 * registration URI, the auth user, DND state and a codec label from the current field values.
 */
package com.welraria.voipphone;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists SIP server, extension, advanced dialer preferences, and codec profile. */
public class SipAccountConfig {

    /**
     * Values for statusMode; of these, only STATUS_DND is tested here, case-insensitively, by
     * isDnd.
     */
    public static final String STATUS_AVAILABLE = "AVAILABLE";
    public static final String STATUS_DND = "DND";
    public static final String STATUS_AWAY = "AWAY";

    /**
     * Values for codecProfile; getCodecShortBadge maps each one to a short display label.
     */
    public static final String CODEC_AUTO = "AUTO";
    public static final String CODEC_LOW_BW = "LOW_BANDWIDTH";
    public static final String CODEC_G711 = "G711_CLASSIC";
    public static final String CODEC_HD = "HD_VOICE";
    public static final String CODEC_G729 = "G729_ONLY";
    public static final String CODEC_CUSTOM = "CUSTOM";

    public static final String RING_DEFAULT = "DEFAULT";
    public static final String RING_VIBRATE = "VIBRATE";
    public static final String RING_SILENT = "SILENT";

    /**
     * Separate from the call history file, so clear below leaves call history intact.
     */
    private static final String PREFS = "bia_voip_sip_prefs";

    public String serverHost = "pbx.example";
    public int serverPort = 5061;
    public String transport = "TLS";
    public String extension = "";
    public String authUsername = "";
    public String password = "";
    public String displayName = "BIA Staff";
    public String directoryUrl = "";

    public String voicemailExt = "*97";
    public String pickupCode = "*8";
    public String intercomPrefix = "*80";
    public String conferenceExt = "800";
    public String parkExt = "70";

    public String statusMode = STATUS_AVAILABLE;

    // Advanced dialer / codec preferences
    public String codecProfile = CODEC_AUTO;
    public String customCodecs = "OPUS,G729,G722,PCMA,PCMU,GSM";
    public String ringtoneMode = RING_DEFAULT;
    public int micGainDb = 0; // saved clamped to 0..+12 dB
    public boolean echoCancellation = true;
    public boolean autoAnswerIntercom = false;
    public boolean autoRecord = false;
    public boolean autoStartOnBoot = true;

    /**
     * No trimming or clamping happens on load; the normalized forms and the 0 to 12 gain range
     * hold only because save enforces them before writing.
     */
    public static SipAccountConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SipAccountConfig c = new SipAccountConfig();
        c.serverHost = prefs.getString("server_host", "pbx.example");
        c.serverPort = prefs.getInt("server_port", 5061);
        c.transport = prefs.getString("transport", "TLS");
        c.extension = prefs.getString("extension", "");
        c.authUsername = prefs.getString("auth_username", "");
        c.password = prefs.getString("password", "");
        c.displayName = prefs.getString("display_name", "BIA Staff");
        c.directoryUrl = prefs.getString("directory_url", "");
        c.voicemailExt = prefs.getString("voicemail_ext", "*97");
        c.pickupCode = prefs.getString("pickup_code", "*8");
        c.intercomPrefix = prefs.getString("intercom_prefix", "*80");
        c.conferenceExt = prefs.getString("conference_ext", "800");
        c.parkExt = prefs.getString("park_ext", "70");
        c.statusMode = prefs.getString("status_mode", STATUS_AVAILABLE);
        c.codecProfile = prefs.getString("codec_profile", CODEC_AUTO);
        c.customCodecs = prefs.getString("custom_codecs", "OPUS,G729,G722,PCMA,PCMU,GSM");
        c.ringtoneMode = prefs.getString("ringtone_mode", RING_DEFAULT);
        c.micGainDb = prefs.getInt("mic_gain_db", 0);
        c.echoCancellation = prefs.getBoolean("echo_cancellation", true);
        c.autoAnswerIntercom = prefs.getBoolean("auto_answer_intercom", false);
        c.autoRecord = prefs.getBoolean("auto_record", false);
        c.autoStartOnBoot = prefs.getBoolean("auto_start_boot", true);
        return c;
    }

    /**
     * Normalizes while writing: clean trims text and replaces null or blank with the default,
     * transport is upper-cased (" tls " becomes "TLS"), a port of 0 or less becomes 5060, and mic
     * gain is clamped (15 becomes 12, -3 becomes 0). The password is not trimmed, so leading or
     * trailing spaces in it are kept. apply writes asynchronously, but a load right after in the
     * same process already sees the new values.
     */
    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("server_host", clean(serverHost, "pbx.example"))
                .putInt("server_port", serverPort > 0 ? serverPort : 5060)
                .putString("transport", clean(transport, "TLS").toUpperCase())
                .putString("extension", clean(extension, ""))
                .putString("auth_username", clean(authUsername, ""))
                .putString("password", password != null ? password : "")
                .putString("display_name", clean(displayName, "BIA Staff"))
                .putString("directory_url", clean(directoryUrl, ""))
                .putString("voicemail_ext", clean(voicemailExt, "*97"))
                .putString("pickup_code", clean(pickupCode, "*8"))
                .putString("intercom_prefix", clean(intercomPrefix, "*80"))
                .putString("conference_ext", clean(conferenceExt, "800"))
                .putString("park_ext", clean(parkExt, "70"))
                .putString("status_mode", clean(statusMode, STATUS_AVAILABLE))
                .putString("codec_profile", clean(codecProfile, CODEC_AUTO))
                .putString("custom_codecs", clean(customCodecs, "OPUS,G729,G722,PCMA,PCMU,GSM"))
                .putString("ringtone_mode", clean(ringtoneMode, RING_DEFAULT))
                .putInt("mic_gain_db", Math.max(0, Math.min(12, micGainDb)))
                .putBoolean("echo_cancellation", echoCancellation)
                .putBoolean("auto_answer_intercom", autoAnswerIntercom)
                .putBoolean("auto_record", autoRecord)
                .putBoolean("auto_start_boot", autoStartOnBoot)
                .apply();
    }

    /**
     * Example: clean("  201 ", "") gives "201", and clean("   ", "TLS") gives "TLS".
     */
    private static String clean(String v, String def) {
        if (v == null) return def;
        String t = v.trim();
        return t.isEmpty() ? def : t;
    }

    /**
     * Host and extension must be non-blank after trimming, but the password only has to be
     * non-empty, so a password made of spaces passes.
     */
    public boolean isConfigured() {
        return serverHost != null && !serverHost.trim().isEmpty()
                && extension != null && !extension.trim().isEmpty()
                && password != null && !password.isEmpty();
    }

    public boolean isDnd() {
        return STATUS_DND.equalsIgnoreCase(statusMode);
    }

    /**
     * Falls back to the extension when no separate auth username is set; e.g. authUsername "" and
     * extension " 201" give "201".
     */
    public String getEffectiveAuthUser() {
        String user = authUsername != null && !authUsername.trim().isEmpty() ? authUsername : extension;
        return user.trim();
    }

    /**
     * Example: extension "201", host "host" and port 5061 give "sip:201@host:5061"; the transport
     * is not part of the string.
     */
    public String getSipUri() {
        return "sip:" + extension.trim() + "@" + serverHost.trim() + ":" + serverPort;
    }

    /**
     * Matching ignores case, and any unknown or blank profile, as well as CODEC_AUTO itself, shows
     * "AUTO".
     */
    public String getCodecShortBadge() {
        if (CODEC_LOW_BW.equalsIgnoreCase(codecProfile)) return "LOW DATA";
        if (CODEC_G729.equalsIgnoreCase(codecProfile)) return "G.729";
        if (CODEC_HD.equalsIgnoreCase(codecProfile)) return "HD VOICE";
        if (CODEC_G711.equalsIgnoreCase(codecProfile)) return "G.711";
        if (CODEC_CUSTOM.equalsIgnoreCase(codecProfile)) return "CUSTOM";
        return "AUTO";
    }

    /**
     * Removes every key, so the next load returns all field defaults, and isConfigured is then
     * false because extension and password are empty.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
