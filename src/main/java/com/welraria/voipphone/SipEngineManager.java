/*
 * Runs one shared SIP phone engine on top of the Linphone Core. init builds and starts the core,
 * register and registerWithTransport replace its single account, and coreListener reacts to
 * registration and call events. A registration failure advances an index into parallel transport
 * and port arrays and posts retryRunnable on the main-thread Handler, while a 45 s watchdog and a
 * network callback trigger a new registration or a refresh. The call controls (dial, answer, hold,
 * transfer, conference, recording, audio routing, DTMF) act on the calls the Core holds.
 * isRegistered, lastRegLabel and the active transport are shared by all these paths, and listener
 * and ping callbacks are posted to the main looper.
 */
package com.welraria.voipphone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.NatPolicy;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/**
 * SIP engine singleton wrapping the Linphone core.
 *
 * Registration flow:
 *   - Starts on the configured transport/port
 *   - Every non-auth failure moves to the next profile in the cycle
 *     SIP/TLS(5061) → SIP/TCP(5060) → SIP/UDP(5060)
 *   - Retry delay is 2.5 s for the first 3 failures, then grows up to 20 s
 *   - A successful registration persists the working transport/port
 */
public class SipEngineManager {

    private static final String TAG = "BIASipEngine";

    /**
     * Parallel arrays in which index i pairs a transport name with the port used for it, so both
     * must keep the same length and order; retry and failure handling wrap the index modulo
     * FAILOVER_TRANSPORTS.length.
     */
    private static final String[] FAILOVER_TRANSPORTS = {"TLS",  "TCP",  "UDP"};
    private static final int[]    FAILOVER_PORTS      = {5061,   5060,   5060};

    /**
     * Receives status text with an ok flag, plus call state changes; notifyRegistration and
     * notifyCall post these calls to the main looper, so implementations may update UI directly.
     */
    public interface UiListener {
        void onRegistrationChanged(String text, boolean ok);
        void onCallChanged(Call call, Call.State state, String msg);
    }

    /**
     * Receives the result of runServerPingCheck on the main thread; latencyMs is -1 when the
     * connect failed.
     */
    public interface PingCallback {
        void onResult(boolean reachable, long latencyMs, String message);
    }

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile SipEngineManager instance;

    /**
     * The retry, watchdog, delayed network handling and the auto-answer speaker switch all run on
     * this main-looper Handler, as do the listener callbacks, so these steps never run at the same
     * time.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the posted loops in notifyRegistration and notifyCall iterate while
     * listeners are added or removed on other threads.
     */
    private final CopyOnWriteArrayList<UiListener> listeners = new CopyOnWriteArrayList<>();

    private Core   core;
    private Context appCtx;
    /**
     * Last status text passed to notifyRegistration; getLastRegLabel exposes it.
     */
    private String lastRegLabel = "Not Configured";
    /**
     * notifyRegistration sets this true only when a RegistrationState.Ok event arrives; its other
     * callers, including "Connecting" and "Offline", set it false, and retryRunnable, the watchdog
     * and refreshRegister use it to choose between reconnecting and refreshing.
     */
    private boolean isRegistered = false;

    /**
     * Ids of calls that reached Connected or StreamsRunning. Auto-recording starts only the first
     * time a call reaches one of these states, even though StreamsRunning can repeat, and an ended
     * incoming call is classed as answered or missed by whether its id is here.
     */
    private final java.util.List<String> connectedCallIds = new java.util.ArrayList<>();

    /**
     * Consecutive non-auth registration failures. Success, register and the network callback reset
     * it, and coreListener derives the back-off delay from it.
     */
    private int     failCount        = 0;
    /**
     * Position in the failover arrays for the next attempt; register points it at the configured
     * transport, and each failure moves it forward by one.
     */
    private int     activeFailoverIdx = 0;
    /**
     * Transport and port of the attempt in progress; they appear in status text and are written
     * back to SipAccountConfig once registration succeeds.
     */
    private String  activeTransportName = "TLS";
    private int     activePortNum    = 5061;

    // Prevents registering the NetworkCallback twice.
    private boolean networkCallbackRegistered = false;

    // High-performance Wi-Fi lock held while a call is active.
    private WifiManager.WifiLock wifiLock;

    /**
     * Watches networks that offer internet; registerNetworkCallback installs it once, and shutdown
     * removes it.
     */
    private final ConnectivityManager.NetworkCallback netCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.i(TAG, "Network available -> resetting SIP sockets & refreshing registration");
            // The 1.2 s delay lets the new network settle. Switching reachability off and on makes
            // the Core treat the network as changed before the account is refreshed or registered
            // again.
            mainHandler.postDelayed(() -> {
                if (core == null || appCtx == null) return;
                try {
                    core.setNetworkReachable(false);
                    core.setNetworkReachable(true);
                } catch (Exception ignored) { }

                SipAccountConfig cfg = SipAccountConfig.load(appCtx);
                if (!cfg.isConfigured()) return;
                // An account that is already registered only needs a refresh; otherwise
                // registration restarts from the configured transport with a zero failure count.
                if (isRegistered) {
                    try { core.refreshRegisters(); } catch (Exception ignored) { }
                } else {
                    failCount = 0;
                    register(cfg);
                }
            }, 1200);
        }

        @Override
        public void onLost(Network network) {
            // onLost fires per network, so the status changes only when the active network no
            // longer offers internet.
            if (!isNetworkOnline()) {
                notifyRegistration("Network Lost — Reconnecting...", false);
            }
        }
    };

    // Periodic 45s watchdog loop
    private final Runnable watchdogRunnable = new Runnable() {
        // Every 45 s, an engine that is configured, unregistered and online gets a retry after 1
        // s, and a registered engine refreshes its registration.
        @Override
        public void run() {
            if (appCtx != null && core != null) {
                SipAccountConfig cfg = SipAccountConfig.load(appCtx);
                if (cfg.isConfigured() && !isRegistered && isNetworkOnline()) {
                    Log.i(TAG, "Watchdog triggering SIP reconnect...");
                    scheduleRetry(1000);
                } else if (isRegistered) {
                    try { core.refreshRegisters(); } catch (Exception ignored) { }
                }
            }
            // Reposting happens even when core or appCtx is null, so the loop keeps going until
            // shutdown removes it.
            mainHandler.postDelayed(this, 45_000);
        }
    };

    /**
     * Makes one recovery attempt with the profile at activeFailoverIdx; index 1, for example,
     * gives TCP:5060. It does nothing once registered or when the account is unconfigured.
     */
    private final Runnable retryRunnable = () -> {
        if (appCtx == null || core == null || isRegistered) return;
        SipAccountConfig cfg = SipAccountConfig.load(appCtx);
        if (!cfg.isConfigured()) return;
        // While offline, no failover step is used; the runnable re-checks every 6 s until a
        // network with internet returns.
        if (!isNetworkOnline()) {
            notifyRegistration("Waiting for Internet...", false);
            scheduleRetry(6000);
            return;
        }
        try {
            core.setNetworkReachable(false);
            core.setNetworkReachable(true);
        } catch (Exception ignored) { }
        // Retries use the fixed port of each profile, so a custom serverPort applies only to the
        // first attempt, which register makes.
        String transport = FAILOVER_TRANSPORTS[activeFailoverIdx % FAILOVER_TRANSPORTS.length];
        int    port      = FAILOVER_PORTS[activeFailoverIdx % FAILOVER_TRANSPORTS.length];
        Log.i(TAG, "Auto-recovery attempt #" + failCount + " using " + transport + ":" + port);
        registerWithTransport(cfg, transport, port);
    };

    private SipEngineManager() { }

    /**
     * Creates the singleton lazily; registration and calls need init to have run with a Context
     * first.
     */
    public static SipEngineManager getInstance() {
        if (instance == null) {
            synchronized (SipEngineManager.class) {
                if (instance == null) instance = new SipEngineManager();
            }
        }
        return instance;
    }

    // ── Listeners ───────────────────────────────────────────────────────────

    public void addListener(UiListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    /**
     * Removing a listener that was never added has no effect; addListener skips nulls and
     * duplicates.
     */
    public void removeListener(UiListener l) { listeners.remove(l); }

    // ── Init ────────────────────────────────────────────────────────────────

    public synchronized void init(Context context) {
        // Later calls return here until shutdown sets core back to null, so init builds at most
        // one core at a time.
        if (core != null) return;
        appCtx = context.getApplicationContext();

        Factory factory = Factory.instance();
        factory.setDebugMode(false, "BIAPhone");

        core = factory.createCore(null, null, appCtx);
        core.setUserAgent("BIA-Phone-Android", "3.0.0");
        core.setRing(null);
        core.setRingDuringIncomingEarlyMedia(false);
        core.setIpv6Enabled(false);
        // TLS connections verify the server against the system CA directory.
        core.setRootCa("/system/etc/security/cacerts");
        core.setMediaEncryption(MediaEncryption.None);
        core.setVideoCaptureEnabled(false);
        core.setVideoDisplayEnabled(false);
        core.setEchoCancellationEnabled(true);
        core.setAdaptiveRateControlEnabled(true);
        core.setKeepAliveEnabled(true);
        core.setIncTimeout(60);
        core.setInCallTimeout(0);

        // A fresh NAT policy with STUN and ICE disabled replaces the core's default policy.
        NatPolicy nat = core.createNatPolicy();
        nat.setStunEnabled(false);
        nat.setIceEnabled(false);
        core.setNatPolicy(nat);

        // Codec and audio settings are applied before core.start, and coreListener is added before
        // start so it receives events from startup on.
        SipAccountConfig cfg = SipAccountConfig.load(appCtx);
        applyAudioCodecs(cfg); // sets codec order + jitter buffer
        applyAudioPreferences(cfg);

        core.addListener(coreListener);
        core.start();
        registerNetworkCallback();

        // Start periodic watchdog checks
        mainHandler.removeCallbacks(watchdogRunnable);
        // The first watchdog run comes 45 s after init; the removal just above keeps the loop from
        // being posted twice.
        mainHandler.postDelayed(watchdogRunnable, 45_000);

        if (cfg.isConfigured()) register(cfg);
        else notifyRegistration("Scan QR or configure VoIP", false);
    }

    /**
     * Builds a priority list of MIME names from codecProfile, enables the matching payload types
     * in that order, disables the rest except TELEPHONE-EVENT, and writes the list back with the
     * enabled types first. A null profile counts as CODEC_AUTO, and a CUSTOM profile with blank
     * customCodecs falls through to the default order.
     */
    public synchronized void applyAudioCodecs(SipAccountConfig cfg) {
        if (core == null || cfg == null) return;
        String profile = cfg.codecProfile == null ? SipAccountConfig.CODEC_AUTO : cfg.codecProfile.toUpperCase(Locale.US);
        java.util.List<String> order = new java.util.ArrayList<>();
        boolean lowBandwidth = false;
        if (SipAccountConfig.CODEC_LOW_BW.equals(profile)) {
            order.addAll(Arrays.asList("G729", "OPUS", "GSM", "ILBC", "G726-32", "PCMA", "PCMU"));
            lowBandwidth = true;
        } else if (SipAccountConfig.CODEC_G729.equals(profile)) {
            order.addAll(Arrays.asList("G729", "GSM", "PCMA", "PCMU"));
            lowBandwidth = true;
        } else if (SipAccountConfig.CODEC_HD.equals(profile)) {
            order.addAll(Arrays.asList("G722", "OPUS", "PCMA", "PCMU", "G729"));
        } else if (SipAccountConfig.CODEC_G711.equals(profile)) {
            order.addAll(Arrays.asList("PCMA", "PCMU", "G729", "G722", "GSM"));
        } else if (SipAccountConfig.CODEC_CUSTOM.equals(profile) && cfg.customCodecs != null && !cfg.customCodecs.trim().isEmpty()) {
            // Example: customCodecs " opus, g722 ,," yields [OPUS, G722]; blank items are dropped
            // and names are upper-cased.
            for (String item : cfg.customCodecs.split(",")) {
                String codec = item.trim().toUpperCase(Locale.US);
                if (!codec.isEmpty()) order.add(codec);
            }
            if (order.isEmpty()) order.addAll(Arrays.asList("OPUS", "G729", "G722", "PCMA", "PCMU", "GSM"));
            // A custom list counts as low bandwidth only when it has G729 and lacks G722, so
            // [OPUS, G722] stays at normal bandwidth.
            lowBandwidth = order.contains("G729") && !order.contains("G722");
        } else {
            order.addAll(Arrays.asList("OPUS", "G729", "G722", "PCMA", "PCMU", "GSM", "ILBC"));
        }
        try {
            // setAudioJittcomp takes milliseconds, so low-bandwidth profiles get a 120 ms jitter
            // buffer and the others 60 ms.
            core.setAudioJittcomp(lowBandwidth ? 120 : 60);
            core.setAdaptiveRateControlEnabled(true);

            PayloadType[] all = core.getAudioPayloadTypes();
            if (all == null) return;
            java.util.List<PayloadType> enabled = new java.util.ArrayList<>();
            java.util.List<PayloadType> disabled = new java.util.ArrayList<>();
            // The outer loop follows the priority list and the inner loop checks every payload
            // type, so each payload with that MIME is enabled, for example OPUS at several clock
            // rates; the contains check stops a codec repeated in a custom list from adding the
            // same payload twice.
            for (String codec : order) {
                for (PayloadType pt : all) {
                    String mime = pt.getMimeType() == null ? "" : pt.getMimeType().toUpperCase(Locale.US);
                    if (mime.equals(codec) && !enabled.contains(pt)) {
                        pt.enable(true);

                        // Tune Opus bitrate per profile
                        if ("OPUS".equals(mime)) {
                            try {
                                // Opus gets 16 kbps on low-bandwidth profiles, 32 on HD and 24
                                // otherwise; the fmtp line carries the same rate in bit/s, so 24
                                // becomes maxaveragebitrate=24000.
                                int kbps = lowBandwidth ? 16 : (SipAccountConfig.CODEC_HD.equals(profile) ? 32 : 24);
                                pt.setNormalBitrate(kbps); // kbps
                                // useinbandfec=1 enables Opus in-band forward error correction.
                                pt.setRecvFmtp("useinbandfec=1;maxaveragebitrate=" + (kbps * 1000));
                            } catch (Exception ignored) { }
                        }
                        enabled.add(pt);
                    }
                }
            }
            // Payloads outside the priority list are switched off, except TELEPHONE-EVENT, which
            // stays enabled so DTMF events keep working; all of them go after the enabled ones.
            for (PayloadType pt : all) {
                if (!enabled.contains(pt)) {
                    String mime = pt.getMimeType() == null ? "" : pt.getMimeType().toUpperCase(Locale.US);
                    boolean dtmf = mime.equals("TELEPHONE-EVENT");
                    pt.enable(dtmf);
                    disabled.add(pt);
                }
            }
            enabled.addAll(disabled);
            // The order of this array becomes the core's codec preference order.
            core.setAudioPayloadTypes(enabled.toArray(new PayloadType[0]));
            Log.i(TAG, "Applied codec profile=" + profile + " lowBw=" + lowBandwidth + " priority=" + order);
        } catch (Exception e) {
            Log.w(TAG, "applyAudioCodecs error", e);
        }
    }

    /**
     * Applies the echo cancellation flag and the clamped mic gain, so micGainDb 15 becomes 12 and
     * -3 becomes 0; it returns at once when there is no core.
     */
    public synchronized void applyAudioPreferences(SipAccountConfig cfg) {
        if (core == null || cfg == null) return;
        try {
            core.setEchoCancellationEnabled(cfg.echoCancellation);
            // Mic gain clamped to [0, 12] dB.
            core.setMicGainDb(Math.max(0, Math.min(12, cfg.micGainDb)));
        } catch (Exception e) {
            Log.w(TAG, "applyAudioPreferences error", e);
        }
    }

    /**
     * Returns, for example, "TCP:5060"; it names the latest attempt, which may not have succeeded.
     */
    public String getActiveTransportLabel() {
        return activeTransportName + ":" + activePortNum;
    }

    /**
     * Connectivity probe using a bare TCP socket connect with a 4 s timeout;
     * the result is delivered on the main thread.
     */
    public void runServerPingCheck(String host, int port, PingCallback cb) {
        // Blocks on a new thread rather than the main thread. A port of 0 or less falls back to
        // 5061. Timing starts before InetSocketAddress resolves the host name, so the latency
        // includes the name lookup, while the 4000 ms timeout covers only the connect.
        new Thread(() -> {
            long start = System.currentTimeMillis();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port > 0 ? port : 5061), 4000);
                long ms = System.currentTimeMillis() - start;
                mainHandler.post(() -> cb.onResult(true, ms,
                        "Reachable (" + ms + " ms on port " + (port > 0 ? port : 5061) + ")"));
            } catch (Exception e) {
                // Any failure, such as an unresolved host, a timeout or a refused connection,
                // reports false with -1 and the exception message.
                mainHandler.post(() -> cb.onResult(false, -1, "Unreachable: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Returns the list of audio codec MIME names supported by the loaded Linphone SDK.
     * Excludes TELEPHONE-EVENT (DTMF out-of-band), CN (Comfort Noise) and L16.
     */
    public synchronized java.util.List<String> getAvailableAudioCodecNames() {
        // LinkedHashSet keeps the SDK's payload order while collapsing repeated MIME names, so
        // OPUS at two clock rates appears once.
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        if (core != null) {
            PayloadType[] types = core.getAudioPayloadTypes();
            if (types != null) {
                for (PayloadType pt : types) {
                    String mime = pt.getMimeType() == null ? "" : pt.getMimeType().toUpperCase(Locale.US);
                    if (mime.isEmpty()) continue;
                    if (mime.equals("TELEPHONE-EVENT")) continue;
                    if (mime.equals("CN"))              continue;
                    if (mime.equals("L16"))             continue; // raw PCM 16-bit
                    names.add(mime);
                }
            }
        }
        // Fall back to a default list if Core has no payloads
        if (names.isEmpty()) {
            names.addAll(Arrays.asList("OPUS", "G729", "G722", "PCMA", "PCMU", "GSM", "ILBC"));
        }
        return new java.util.ArrayList<>(names);
    }

    /**
     * Returns a human-readable, comma-separated list of the codecs currently enabled
     * on the active SDK payload type set.
     */
    public synchronized String getEnabledCodecsSummary() {
        // Returns a fixed list when there is no core and "Default" when no payload is enabled;
        // TELEPHONE-EVENT is never listed.
        if (core == null) return "Opus, G.729, G.722, PCMA, PCMU";
        java.util.List<String> enabled = new java.util.ArrayList<>();
        PayloadType[] types = core.getAudioPayloadTypes();
        if (types != null) {
            for (PayloadType pt : types) {
                if (!pt.enabled()) continue;
                String mime = pt.getMimeType() == null ? "" : pt.getMimeType().toUpperCase(Locale.US);
                if (mime.isEmpty()) continue;
                if (mime.equals("TELEPHONE-EVENT")) continue;
                if (!enabled.contains(mime)) enabled.add(mime);
            }
        }
        if (enabled.isEmpty()) return "Default";
        return String.join(", ", enabled);
    }

    // ── Network helpers ──────────────────────────────────────────────────────

    private void registerNetworkCallback() {
        // Only shutdown resets networkCallbackRegistered, so an init after shutdown registers the
        // callback again; the request matches any network with INTERNET capability.
        if (networkCallbackRegistered || appCtx == null) return;
        try {
            connectivityManager = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, netCallback);
            networkCallbackRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "Could not register NetworkCallback", e);
        }
    }

    /**
     * Set by registerNetworkCallback or lazily by isNetworkOnline; shutdown needs it to unregister
     * the callback.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Reports online when the active network has internet capability and offline when there is no
     * active network. A missing service or any exception also counts as online, so retries are not
     * held back.
     */
    private boolean isNetworkOnline() {
        try {
            if (connectivityManager == null && appCtx != null) {
                connectivityManager = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivityManager == null) return true; // assume online if service unavailable
            Network active = connectivityManager.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // permissive default on any error
        }
    }

    /**
     * Removing the pending retry before posting keeps at most one retry queued, and a later call
     * replaces the earlier delay.
     */
    private void scheduleRetry(long delayMs) {
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, delayMs);
    }

    // ── Registration ─────────────────────────────────────────────────────────

    public synchronized void register(SipAccountConfig cfg) {
        // Needs init to have set appCtx, and rebuilds the core after a shutdown. Cancelling the
        // pending retry and zeroing failCount makes every explicit register start a fresh cycle.
        if (appCtx == null) return;
        if (core == null) init(appCtx);
        mainHandler.removeCallbacks(retryRunnable);
        failCount = 0;

        // A missing or incomplete config removes the account and credentials, then reports "Not
        // Configured".
        if (cfg == null || !cfg.isConfigured()) {
            unregister();
            notifyRegistration("Not Configured", false);
            return;
        }

        // Example: transport " tcp " with serverPort 0 gives TCP on 5060, and a blank transport
        // gives TLS on 5061.
        String configured = cfg.transport == null || cfg.transport.trim().isEmpty()
                ? "TLS"
                : cfg.transport.trim().toUpperCase(Locale.US);

        int configuredPort = cfg.serverPort > 0
                ? cfg.serverPort
                : "TLS".equals(configured) ? 5061 : 5060;

        // Starting from the configured transport means the first failure moves to the next
        // profile; configured UDP (index 2) fails over to TLS (index 0). A name that matches no
        // entry leaves the index at 0.
        activeFailoverIdx = 0;
        for (int i = 0; i < FAILOVER_TRANSPORTS.length; i++) {
            if (FAILOVER_TRANSPORTS[i].equalsIgnoreCase(configured)) {
                activeFailoverIdx = i;
                break;
            }
        }
        registerWithTransport(cfg, configured, configuredPort);
    }

    /**
     * Replaces any account and credentials in the core with one account for this transport and
     * port. The outcome arrives later through coreListener.onAccountRegistrationStateChanged.
     */
    private synchronized void registerWithTransport(SipAccountConfig cfg, String transport, int port) {
        if (core == null || cfg == null) return;
        try {
            core.clearAccounts();
            core.clearAllAuthInfo();

            String domain = cfg.serverHost.trim();
            String user = cfg.extension.trim();
            String authUser = cfg.getEffectiveAuthUser();
            String displayName = (cfg.displayName == null || cfg.displayName.trim().isEmpty())
                    ? "Ext " + user
                    : cfg.displayName.trim();

            // The transport is recorded before the account is built, so the listener's status text
            // and persistence refer to the attempt in progress.
            activeTransportName = transport;
            activePortNum = port;

            // Any transport name other than TCP or UDP maps to TLS.
            TransportType tt = TransportType.Tls;
            if ("TCP".equalsIgnoreCase(transport)) tt = TransportType.Tcp;
            else if ("UDP".equalsIgnoreCase(transport)) tt = TransportType.Udp;

            // Credentials use the extension as user name, the effective auth user as user id, no
            // realm, and the server host as domain.
            AuthInfo authInfo = Factory.instance().createAuthInfo(user, authUser, cfg.password, null, null, domain);
            core.addAuthInfo(authInfo);

            AccountParams ap = core.createAccountParams();

            Address identity = Factory.instance().createAddress("sip:" + user + "@" + domain);
            if (identity != null) {
                identity.setDisplayName(displayName);
                ap.setIdentityAddress(identity);
            }

            // The server address carries an explicit port and the transport, for example port 5060
            // with TransportType.Tcp.
            Address server = Factory.instance().createAddress("sip:" + domain + ":" + port);
            if (server != null) {
                server.setTransport(tt);
                ap.setServerAddress(server);
            }

            ap.setRegisterEnabled(true);
            ap.setPublishEnabled(false);
            // Each registration asks for a 120 s lifetime.
            ap.setExpires(120);

            Account account = core.createAccount(ap);
            core.addAccount(account);
            core.setDefaultAccount(account);
            // This status also sets isRegistered false until the listener reports Ok.
            notifyRegistration("Connecting Ext " + user + " (" + transport + ")...", false);

        } catch (Exception e) {
            // An exception thrown while building the account counts as a failure but leaves
            // failCount unchanged: the next profile is chosen and a retry runs after 3 s.
            Log.e(TAG, "SIP registration error", e);
            notifyRegistration("Retrying Ext " + cfg.extension + "...", false);
            activeFailoverIdx = (activeFailoverIdx + 1) % FAILOVER_TRANSPORTS.length;
            scheduleRetry(3000);
        }
    }

    public synchronized void refreshRegister() {
        // An unregistered but configured engine gets a full register, which restarts failover from
        // the configured transport; otherwise the existing registrations are refreshed.
        if (core == null || appCtx == null) return;
        SipAccountConfig cfg = SipAccountConfig.load(appCtx);
        if (!isRegistered && cfg.isConfigured()) {
            try { core.setNetworkReachable(false); core.setNetworkReachable(true); } catch (Exception ignored) { }
            register(cfg);
        } else {
            try { core.refreshRegisters(); } catch (Exception ignored) { }
        }
    }

    public synchronized void unregister() {
        // Cancels any pending retry and removes the account and credentials; the watchdog keeps
        // running.
        mainHandler.removeCallbacks(retryRunnable);
        if (core != null) {
            core.clearAccounts();
            core.clearAllAuthInfo();
        }
        notifyRegistration("Offline", false);
    }

    public synchronized void shutdown() {
        // Stops the timers, frees the Wi-Fi lock, removes the network callback, then stops the
        // core. Setting core to null lets a later init build a new one, and isRegistered is
        // cleared without notifying listeners.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.removeCallbacks(watchdogRunnable);
        releaseWifiLock();
        if (networkCallbackRegistered && connectivityManager != null) {
            try { connectivityManager.unregisterNetworkCallback(netCallback); } catch (Exception ignored) { }
            networkCallbackRegistered = false;
        }
        if (core != null) {
            try {
                core.removeListener(coreListener);
                core.terminateAllCalls();
                core.stop();
            } catch (Exception ignored) { }
            core = null;
        }
        isRegistered = false;
    }

    // Acquires a non-reference-counted high-performance Wi-Fi lock for the call.
    private void acquireWifiLock() {
        // The lock is created once and then reused. Because it is not reference counted, the
        // several acquire paths (dialing, answering, each Connected or StreamsRunning event)
        // collapse into one hold that a single release frees.
        try {
            if (appCtx == null) return;
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) appCtx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BIAPhone:CallWifiLock");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception ignored) { }
    }

    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception ignored) { }
    }

    // ── Calls ────────────────────────────────────────────────────────────────

    public synchronized boolean makeCall(String rawNumber) {
        // Returns false without dialing when there is no core, no configuration or no dialable
        // character. Everything except digits, +, * and # is stripped, so "(012) 34-56" becomes
        // "0123456", dialled as sip:0123456@ plus the server host.
        if (core == null || appCtx == null) return false;
        SipAccountConfig cfg = SipAccountConfig.load(appCtx);
        if (!cfg.isConfigured()) return false;

        String number = rawNumber == null ? "" : rawNumber.replaceAll("[^0-9+*#]", "");
        if (number.isEmpty()) return false;

        try {
            String target = "sip:" + number + "@" + cfg.serverHost.trim();
            // interpretUrl lets the core apply its own address rules first; createAddress is the
            // fallback.
            Address addr = core.interpretUrl(target);
            if (addr == null) addr = Factory.instance().createAddress(target);
            if (addr == null) return false;
            CallParams cp = core.createCallParams(null);
            if (cp == null) return false;

            cp.setAudioEnabled(true);
            cp.setVideoEnabled(false);
            cp.setMediaEncryption(MediaEncryption.None);

            // Every outgoing call gets a recording path, but recording starts only through
            // autoRecord or toggleRecording; the file's size is checked when the call ends.
            cp.setRecordFile(prepareRecordingFile(number));

            Call call = core.inviteAddressWithParams(addr, cp);
            if (call == null) return false;
            // The Wi-Fi lock and the call screen come only after the invite returned a call.
            acquireWifiLock();

            launchCallScreen();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "makeCall error", e);
            return false;
        }
    }

    public synchronized void answerCall() {
        // Prefers a ringing call and falls back to the current call. Ringing stops before the
        // accept; when createCallParams returns null, the call is accepted with default
        // parameters.
        Call call = getIncomingCall();
        if (call == null) call = getCurrentCall();
        if (call == null || core == null) return;

        VoipCallService.stopRinging(appCtx);

        acquireWifiLock();

        try {
            CallParams cp = core.createCallParams(call);
            if (cp != null) {
                cp.setAudioEnabled(true);
                cp.setVideoEnabled(false);
                cp.setMediaEncryption(MediaEncryption.None);

                // Attach the recording file path at accept time, as for outgoing calls.
                cp.setRecordFile(prepareRecordingFile(extractRemoteNumber(call)));

                call.acceptWithParams(cp);
            } else {
                call.accept();
            }
        } catch (Exception e) {
            Log.e(TAG, "answerCall error", e);
        }
    }

    public synchronized void declineCall() {
        // Stops ringing even when no incoming call is found; a found call is declined with
        // Reason.Declined.
        Call call = getIncomingCall();
        VoipCallService.stopRinging(appCtx);
        if (call != null) {
            try { call.decline(Reason.Declined); } catch (Exception ignored) { }
        }
    }

    public synchronized void hangupCurrentCall() {
        // Frees the Wi-Fi lock at once. When a current call exists, only that call is terminated;
        // otherwise every call the core still holds is ended.
        VoipCallService.stopRinging(appCtx);
        releaseWifiLock();
        Call call = getCurrentCall();
        if (call != null) {
            try { call.terminate(); } catch (Exception ignored) { }
            return;
        }
        if (core != null && core.getCallsNb() > 0) {
            try { core.terminateAllCalls(); } catch (Exception ignored) { }
        }
    }

    // ── Audio / Mic ──────────────────────────────────────────────────────────

    public synchronized boolean toggleMute() {
        if (core == null) return false;
        // Returns the previous mic-enabled flag, which equals the new muted state: with the mic
        // on, the call mutes it and returns true.
        boolean enabled = core.isMicEnabled();
        core.setMicEnabled(!enabled);
        return enabled;
    }

    public synchronized boolean isMuted() {
        return core != null && !core.isMicEnabled();
    }

    // ── Hold / Resume ─────────────────────────────────────────────────────────

    public synchronized boolean toggleHold() {
        // Returns the held state after toggling. Pausing counts as held, so a second tap while the
        // pause is in progress resumes the call; an exception reports false.
        Call call = getCurrentCall();
        if (call == null) return false;
        try {
            Call.State s = call.getState();
            if (s == Call.State.Paused || s == Call.State.Pausing) {
                call.resume();
                return false;
            } else {
                call.pause();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean isHeld() {
        Call call = getCurrentCall();
        if (call == null) return false;
        Call.State s = call.getState();
        return s == Call.State.Paused || s == Call.State.Pausing;
    }

    // ── Audio Output Routing ─────────────────────────────────────────────────

    public synchronized String cycleAudioOutput() {
        // Uses the first playable device of each type. With all three present the cycle is
        // Earpiece → Speaker → Bluetooth → Earpiece, and without Bluetooth it alternates between
        // Earpiece and Speaker. Any other current device, or none, goes to the earpiece, or to the
        // speaker when there is no earpiece.
        if (core == null) return "Earpiece";
        Call call = getCurrentCall();
        AudioDevice current = call != null && call.getOutputAudioDevice() != null
                ? call.getOutputAudioDevice() : core.getOutputAudioDevice();

        AudioDevice speaker = null, earpiece = null, bt = null;
        for (AudioDevice d : core.getAudioDevices()) {
            if (!d.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) continue;
            if (d.getType() == AudioDevice.Type.Speaker && speaker == null) speaker = d;
            else if (d.getType() == AudioDevice.Type.Earpiece && earpiece == null) earpiece = d;
            else if ((d.getType() == AudioDevice.Type.Bluetooth || d.getType() == AudioDevice.Type.BluetoothA2DP) && bt == null) bt = d;
        }
        AudioDevice next;
        if (current != null && current.getType() == AudioDevice.Type.Earpiece) {
            next = speaker != null ? speaker : bt;
        } else if (current != null && current.getType() == AudioDevice.Type.Speaker) {
            next = bt != null ? bt : earpiece;
        } else {
            next = earpiece != null ? earpiece : speaker;
        }

        // The device is set on both the call and the core; when nothing fits, no routing changes
        // and "Earpiece" is returned.
        if (next != null) {
            if (call != null) call.setOutputAudioDevice(next);
            core.setOutputAudioDevice(next);
            return audioLabel(next);
        }
        return "Earpiece";
    }

    public synchronized String getCurrentAudioOutputLabel() {
        if (core == null) return "Earpiece";
        Call call = getCurrentCall();
        AudioDevice d = call != null && call.getOutputAudioDevice() != null
                ? call.getOutputAudioDevice() : core.getOutputAudioDevice();
        return audioLabel(d);
    }

    /**
     * Headset and Headphones map to "Headset"; null and any unlisted type report "Earpiece".
     */
    private String audioLabel(AudioDevice d) {
        if (d == null) return "Earpiece";
        if (d.getType() == AudioDevice.Type.Speaker) return "Speaker";
        if (d.getType() == AudioDevice.Type.Bluetooth || d.getType() == AudioDevice.Type.BluetoothA2DP) return "Bluetooth";
        if (d.getType() == AudioDevice.Type.Headset || d.getType() == AudioDevice.Type.Headphones) return "Headset";
        return "Earpiece";
    }

    // ── DTMF ─────────────────────────────────────────────────────────────────

    /**
     * Plays the DTMF tone locally for 140 ms and sends it on the current call, if any.
     */
    public synchronized void sendDtmf(char c) {
        // The local tone plays even when there is no call, and any exception is swallowed.
        if (core == null) return;
        try {
            core.playDtmf(c, 140);
            Call call = getCurrentCall();
            if (call != null) call.sendDtmf(c);
        } catch (Exception ignored) { }
    }

    // ── Blind Transfer ────────────────────────────────────────────────────────

    public synchronized boolean blindTransfer(String destination) {
        // The destination is cleaned the same way as in makeCall and turned into an address
        // directly, without interpretUrl.
        if (core == null || appCtx == null) return false;
        Call call = getCurrentCall();
        if (call == null) return false;

        SipAccountConfig cfg = SipAccountConfig.load(appCtx);
        String number = destination.replaceAll("[^0-9+*#]", "");
        if (number.isEmpty()) return false;

        try {
            Address addr = Factory.instance().createAddress(
                    "sip:" + number + "@" + cfg.serverHost.trim());
            if (addr == null) return false;
            call.transferTo(addr);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "blindTransfer error", e);
            return false;
        }
    }

    // ── Attended Transfer ─────────────────────────────────────────────────────

    public synchronized boolean startConsultCall(String destination) {
        Call current = getCurrentCall();
        // Pauses the first call only when its media is streaming; if makeCall then returns false,
        // the first call stays paused.
        if (current != null && current.getState() == Call.State.StreamsRunning) {
            try { current.pause(); } catch (Exception ignored) { }
        }
        return makeCall(destination);
    }

    public synchronized boolean completeAttendedTransfer() {
        // With two calls, the paused or pausing one is transferred to the other. With more calls,
        // the last paused one in the array is paired with the last call in any other state.
        if (core == null || core.getCallsNb() < 2) return false;
        Call[] calls = core.getCalls();
        Call heldCall = null, activeCall = null;
        for (Call c : calls) {
            if (c.getState() == Call.State.Paused || c.getState() == Call.State.Pausing) heldCall = c;
            else activeCall = c;
        }
        if (heldCall == null || activeCall == null) return false;
        try {
            heldCall.transferToAnother(activeCall);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "attendedTransfer error", e);
            return false;
        }
    }

    // ── Hold Swap ─────────────────────────────────────────────────────────────

    public synchronized boolean swapCalls() {
        // A Paused call is resumed and a StreamsRunning or Connected call is paused; calls in
        // other states are left alone, and the result is true when neither step throws.
        if (core == null || core.getCallsNb() < 2) return false;
        Call[] calls = core.getCalls();
        Call activeCall = null, heldCall = null;
        for (Call c : calls) {
            if (c.getState() == Call.State.Paused) heldCall = c;
            else if (c.getState() == Call.State.StreamsRunning || c.getState() == Call.State.Connected) activeCall = c;
        }
        try {
            if (activeCall != null) activeCall.pause();
            if (heldCall != null) heldCall.resume();
            return true;
        } catch (Exception ignored) { }
        return false;
    }

    // ── Conference ────────────────────────────────────────────────────────────

    public synchronized boolean mergeConference() {
        // Needs at least two calls, then moves every call into one conference.
        if (core == null || core.getCallsNb() < 2) return false;
        try {
            core.addAllToConference();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "mergeConference error", e);
            return false;
        }
    }

    // ── Recording ─────────────────────────────────────────────────────────────

    public synchronized boolean toggleRecording() {
        // Returns the recording state after the toggle; the call records to the path set when it
        // was created or answered.
        Call call = getCurrentCall();
        if (call == null) return false;
        try {
            if (call.isRecording()) {
                call.stopRecording();
                return false;
            } else {
                call.startRecording();
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "toggleRecording error", e);
            return false;
        }
    }

    public synchronized boolean isRecording() {
        Call c = getCurrentCall();
        return c != null && c.isRecording();
    }

    // ── Core accessors ────────────────────────────────────────────────────────

    public synchronized Call getCurrentCall() {
        // When the core reports no current call but still holds calls, the first call in its list
        // is returned.
        if (core == null) return null;
        Call c = core.getCurrentCall();
        if (c != null) return c;
        Call[] calls = core.getCalls();
        return calls != null && calls.length > 0 ? calls[0] : null;
    }

    public synchronized Call getIncomingCall() {
        // Returns the first call that is ringing or receiving early media.
        if (core == null) return null;
        for (Call c : core.getCalls()) {
            Call.State s = c.getState();
            if (s == Call.State.IncomingReceived || s == Call.State.IncomingEarlyMedia) return c;
        }
        return null;
    }

    public synchronized int getActiveCallsCount() {
        return core != null ? core.getCallsNb() : 0;
    }

    public synchronized boolean hasActiveCall() {
        return core != null && core.getCallsNb() > 0;
    }

    public boolean isRegistered() { return isRegistered; }
    public String getLastRegLabel() { return lastRegLabel; }

    // ── Helpers ────────────────────────────────────────────────────────────────

    public static String extractRemoteNumber(Call call) {
        // Returns the user part of the remote address, or the full URI when the user part is
        // empty; "Unknown" when there is no call or address.
        if (call == null || call.getRemoteAddress() == null) return "Unknown";
        String n = call.getRemoteAddress().getUsername();
        return n != null && !n.isEmpty() ? n : call.getRemoteAddress().asStringUriOnly();
    }

    public static String extractRemoteName(Call call) {
        // Returns the trimmed display name, or the remote number when it is blank.
        if (call == null || call.getRemoteAddress() == null) return "Unknown Caller";
        String d = call.getRemoteAddress().getDisplayName();
        return d != null && !d.trim().isEmpty() ? d.trim() : extractRemoteNumber(call);
    }

    /**
     * Examples: PCMA at 8000 Hz gives "alaw (PCMA) 8kHz" and OPUS at 48000 Hz gives "OPUS 48kHz";
     * the clock rate is integer-divided, so 11025 Hz shows as 11kHz. Without a used payload type
     * the label is "VoIP Audio".
     */
    public String getCodecLabel(Call call) {
        try {
            if (call != null && call.getCurrentParams() != null
                    && call.getCurrentParams().getUsedAudioPayloadType() != null) {
                PayloadType pt = call.getCurrentParams().getUsedAudioPayloadType();
                String mime = pt.getMimeType() != null ? pt.getMimeType().toUpperCase(Locale.US) : "SIP";
                if ("PCMA".equals(mime)) mime = "alaw (PCMA)";
                else if ("PCMU".equals(mime)) mime = "ulaw (PCMU)";
                return mime + " " + (pt.getClockRate() / 1000) + "kHz";
            }
        } catch (Exception ignored) { }
        return "VoIP Audio";
    }

    public String getCallQualitySummary(Call call) {
        if (call == null) return "";
        try {
            float q = call.getCurrentQuality();
            // Example: q 3.5 with download 40.4, upload 38.6 and loss 0 gives "Signal: Good •
            // 40/39 kbps"; loss is shown only when it rounds above 0, and a negative q shows
            // "Active".
            String label = q >= 4.0f ? "Excellent" : q >= 3.0f ? "Good" : q >= 2.0f ? "Fair" : q >= 0.0f ? "Weak" : "Active";
            CallStats stats = call.getAudioStats();
            if (stats != null) {
                int down = Math.round(stats.getDownloadBandwidth());
                int up   = Math.round(stats.getUploadBandwidth());
                int loss = Math.round(Math.max(0, stats.getReceiverLossRate()));
                return "Signal: " + label + " • " + down + "/" + up + " kbps"
                        + (loss > 0 ? " • Loss " + loss + "%" : "");
            }
            return "Signal: " + label;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds only the path: number "12#3" gives BIA_<yyyyMMdd_HHmmss>_123.wav in the recordings
     * folder, and a number with no letters or digits uses "call".
     */
    private String prepareRecordingFile(String number) {
        File dir = getRecordingsDir(appCtx);
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String safe = number.replaceAll("[^0-9A-Za-z]", "");
        if (safe.isEmpty()) safe = "call";
        File file = new File(dir, "BIA_" + timestamp + "_" + safe + ".wav");
        return file.getAbsolutePath();
    }

    public static File getRecordingsDir(Context context) {
        // Uses a "recordings" folder under the app's external files dir and creates it when it is
        // missing.
        File dir = new File(context.getExternalFilesDir(null), "recordings");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private void launchCallScreen() {
        if (appCtx == null) return;
        Intent i = new Intent(appCtx, CallActivity.class);
        // NEW_TASK is needed to start an activity from the application context; SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing call screen forward instead of stacking another one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appCtx.startActivity(i);
    }

    private final CoreListenerStub coreListener = new CoreListenerStub() {
        @Override
        public void onAccountRegistrationStateChanged(Core c, Account account, RegistrationState state, String message) {
            // The config is reloaded on each event, so the extension and DND tag reflect the
            // latest saved settings.
            SipAccountConfig cfg = SipAccountConfig.load(appCtx);
            String ext = cfg.extension;

            if (state == RegistrationState.Ok) {
                failCount = 0;
                mainHandler.removeCallbacks(retryRunnable);
                // Saves the transport and port that worked, so the next register starts from them:
                // if TLS:5061 failed and TCP:5060 succeeded, the config becomes TCP/5060. A null
                // cfg.transport never matches, so it is always overwritten.
                if (!activeTransportName.equalsIgnoreCase(cfg.transport)
                        || activePortNum != cfg.serverPort) {
                    cfg.transport = activeTransportName;
                    cfg.serverPort = activePortNum;
                    cfg.save(appCtx);
                }
                String dndTag = cfg.isDnd() ? " • DND" : "";
                notifyRegistration("Registered — Ext " + ext
                        + " (" + activeTransportName + ")" + dndTag, true);

            } else if (state == RegistrationState.Progress) {
                notifyRegistration("Connecting Ext " + ext
                        + " (" + activeTransportName + ")...", false);

            } else if (state == RegistrationState.Failed) {
                String msg = message == null ? "Network error" : message;
                String low = msg.toLowerCase(Locale.US);

                // 403 / 401 means wrong password — no retry, just report it
                if (low.contains("forbidden") || low.contains("403")
                        || low.contains("unauthorized") || low.contains("401")) {
                    // Auth failures are recognised from the reason text. failCount and the
                    // failover index stay as they were, and no retry is queued.
                    notifyRegistration("Wrong SIP Password (" + msg + ")", false);
                    return;
                }

                failCount++;
                // Move to next transport failover profile
                activeFailoverIdx = (activeFailoverIdx + 1) % FAILOVER_TRANSPORTS.length;
                String next = FAILOVER_TRANSPORTS[activeFailoverIdx];
                // Failures 1 to 3 wait 2.5 s, failure 4 waits 16 s, and failure 5 and later hit
                // the 20 s cap.
                long delay = failCount <= 3 ? 2500 : Math.min(20_000, failCount * 4_000);
                notifyRegistration("Reconnecting via " + next + "...", false);
                scheduleRetry(delay);

            } else if (state == RegistrationState.Cleared) {
                notifyRegistration("Offline", false);
            }
        }

        @Override
        public void onCallStateChanged(Core c, Call call, Call.State state, String msg) {
            // Uses the call-log id, or the object's hash code when there is no log, so
            // connectedCallIds matches the same call across events.
            String cId = call.getCallLog() != null ? call.getCallLog().getCallId() : String.valueOf(call.hashCode());
            // The config is reloaded per event, so DND, auto-answer and auto-record changes apply
            // to the next call.
            SipAccountConfig cfg = SipAccountConfig.load(appCtx);

            if (state == Call.State.IncomingReceived) {
                // ── DND Block Call ───────────────────────────────────────────
                if (cfg.isDnd()) {
                    // The call is refused with Busy, and the return also skips notifyCall, so
                    // listeners never see this incoming call.
                    try { call.decline(Reason.Busy); } catch (Exception ignored) {}
                    // Logged MISSED, with the missed-call notification, when the declined call ends.
                    return; // suppress all UI and ringtone for DND
                }

                // ── Auto Answer Callee headers ───────────────────────────────
                if (cfg.autoAnswerIntercom) {
                    boolean hasAutoHeader = false;
                    try {
                        String ci = null;
                        String ali = null;
                        if (call.getRemoteParams() != null) {
                            ci = call.getRemoteParams().getCustomHeader("Call-Info");
                        }
                        if (call.getRemoteParams() != null) {
                            ali = call.getRemoteParams().getCustomHeader("Alert-Info");
                        }
                        String ciStr = ci != null ? ci.toLowerCase(Locale.US) : "";
                        String aliStr = ali != null ? ali.toLowerCase(Locale.US) : "";

                        // Auto-answer needs "answer-after=0" in Call-Info or "auto" in Alert-Info,
                        // both matched case-insensitively.
                        if (ciStr.contains("answer-after=0")) {
                            hasAutoHeader = true;
                        } else if (aliStr.contains("auto")) { // e.g. <hs-auto-answer>
                            hasAutoHeader = true;
                        }
                    } catch (Exception ignored) { }

                    if (hasAutoHeader) {
                        // Launch active-call screen and answer instantly
                        launchCallScreen();
                        // This return skips the alert service and notifyCall for the
                        // IncomingReceived event.
                        answerCall();
                        // Switch to speaker shortly after answering
                        mainHandler.postDelayed(() -> {
                            // One cycleAudioOutput step reaches the speaker only from the earpiece
                            // when a speaker exists; from Bluetooth or a headset it moves to the
                            // earpiece instead.
                            String label = getCurrentAudioOutputLabel();
                            if (!"Speaker".equals(label)) {
                                cycleAudioOutput();
                            }
                        }, 350);
                        return;
                    }
                }

                // ── Normal Incoming Alert ────────────────────────────────────
                String remNum  = extractRemoteNumber(call);
                // Ringtone and heads-up come from VoipCallService, and the call screen opens
                // alongside.
                String remName = extractRemoteName(call);
                // Start foreground ringing service (ringtone + vibration + heads-up)
                VoipCallService.startIncomingCallAlert(appCtx, remName, remNum);
                launchCallScreen();
            } else if (state == Call.State.Connected || state == Call.State.StreamsRunning) {
                // Stop ringing as soon as the call connects
                VoipCallService.stopRinging(appCtx);
                // Repeated acquires are harmless because the lock is not reference counted.
                acquireWifiLock();
                if (!connectedCallIds.contains(cId)) {
                    connectedCallIds.add(cId);
                    if (cfg.autoRecord && !call.isRecording()) {
                        try { call.startRecording(); } catch (Exception ignored) { }
                    }
                }
            } else if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {
                // Stop ringing also when the call ends from the remote side or the core.
                VoipCallService.stopRinging(appCtx);
                // The Wi-Fi lock is freed only when the core holds no calls.
                if (c.getCallsNb() == 0) releaseWifiLock(); // no active calls left → free Wi-Fi
                // History is written only for End and Error, so a later Released event does not
                // add a second record.
                if (state == Call.State.End || state == Call.State.Error) {
                    boolean wasConnected = connectedCallIds.remove(cId);
                    // An incoming call that never connected is MISSED, a connected one is
                    // INCOMING, and every outgoing call is OUTGOING.
                    String type = call.getDir() == Call.Dir.Incoming
                            ? (wasConnected ? "INCOMING" : "MISSED")
                            : "OUTGOING";
                    
                    String activeRecFile = "";
                    String recPath = call.getParams() != null ? call.getParams().getRecordFile() : null;
                    if (recPath != null && !recPath.isEmpty()) {
                        File f = new File(recPath);
                        // Recordings of 2048 bytes or less are deleted, and the history record
                        // then stores an empty path.
                        if (f.exists() && f.length() > 2048) { // valid file larger than header
                            activeRecFile = recPath;
                        } else {
                            if (f.exists()) f.delete();
                        }
                    }

                    CallHistoryStore.add(appCtx, new CallHistoryStore.CallRecord(
                            extractRemoteNumber(call), extractRemoteName(call),
                            type, System.currentTimeMillis(), call.getDuration(), activeRecFile));
                    // Show a missed call notification if the caller hung up before answer
                    if ("MISSED".equals(type)) {
                        VoipCallService.showMissedCallNotification(
                                appCtx, extractRemoteName(call), extractRemoteNumber(call));
                    }
                }
            }
            // Listeners get the core's message, or the state name when the message is null.
            notifyCall(call, state, msg == null ? state.name() : msg);
        }
    };

    private void notifyRegistration(String text, boolean ok) {
        // The status text and flag are updated and the foreground notification refreshed on the
        // calling thread; listeners are then notified on the main looper.
        lastRegLabel = text;
        isRegistered = ok;
        VoipCallService.updateStatusNotification(appCtx, text);
        mainHandler.post(() -> { for (UiListener l : listeners) l.onRegistrationChanged(text, ok); });
    }

    private void notifyCall(Call call, Call.State state, String msg) {
        // Posts to the main looper, so listeners may see the call after further state changes have
        // happened.
        mainHandler.post(() -> { for (UiListener l : listeners) l.onCallChanged(call, state, msg); });
    }
}
