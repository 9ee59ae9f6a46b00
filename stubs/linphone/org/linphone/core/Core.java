/*
 * Stand-in for the Linphone SDK's Core, with only the members BIA Phone calls: no SIP stack and no audio
 * device. It keeps what the app sets, its accounts, calls, payload types and audio devices, reaches the office
 * PBX through its in-memory replacement (stubs/pbx), and delivers every state change later on the main thread,
 * as the SDK does from its iterate loop, never inside the call that caused it.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pbx.OfficePbx;

public class Core {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final AudioDevice[] audioDevices = {
            new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker),
            new AudioDevice(AudioDevice.Type.Bluetooth)};
    private PayloadType[] audioPayloadTypes = {
            new PayloadType("opus", 48000, 32, true), new PayloadType("speex", 16000, 28, true),
            new PayloadType("G722", 16000, 64, true), new PayloadType("PCMU", 8000, 64, true),
            new PayloadType("PCMA", 8000, 64, true), new PayloadType("GSM", 8000, 13, true),
            new PayloadType("G729", 8000, 8, false), new PayloadType("iLBC", 8000, 15, false),
            new PayloadType("L16", 44100, 705, false), new PayloadType("telephone-event", 8000, 0, true),
            new PayloadType("CN", 8000, 0, false)};
    private AudioDevice outputAudioDevice = audioDevices[0];
    private Account defaultAccount;
    private boolean started;
    private boolean networkReachable = true;
    private boolean micEnabled = true;

    // Settings the app makes; nothing here acts on them.
    String userAgent;
    String ring;
    String rootCa;
    boolean ringDuringIncomingEarlyMedia;
    boolean ipv6Enabled;
    boolean videoCaptureEnabled;
    boolean videoDisplayEnabled;
    boolean echoCancellationEnabled;
    boolean adaptiveRateControlEnabled;
    boolean keepAliveEnabled;
    int incTimeout;
    int inCallTimeout;
    int audioJittcomp;
    float micGainDb;
    MediaEncryption mediaEncryption = MediaEncryption.None;
    NatPolicy natPolicy;

    Core() {
    }

    // ── Delivery ───────────────────────────────────────────────────────────

    void setState(Call call, Call.State state, String message) {
        main.post(() -> {
            if (call.state == Call.State.Released) return;
            call.state = state;
            call.entered(state);
            if (state == Call.State.End || state == Call.State.Error) calls.remove(call);
            for (CoreListenerStub l : new ArrayList<>(listeners)) l.onCallStateChanged(this, call, state, message);
        });
    }

    private void setState(Account account, RegistrationState state, String message) {
        account.state = state;
        for (CoreListenerStub l : new ArrayList<>(listeners)) {
            l.onAccountRegistrationStateChanged(this, account, state, message);
        }
    }

    // ── Settings ───────────────────────────────────────────────────────────

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public void setRing(String path) {
        ring = path;
    }

    public void setRingDuringIncomingEarlyMedia(boolean enabled) {
        ringDuringIncomingEarlyMedia = enabled;
    }

    public void setIpv6Enabled(boolean enabled) {
        ipv6Enabled = enabled;
    }

    public void setRootCa(String path) {
        rootCa = path;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        videoCaptureEnabled = enabled;
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        videoDisplayEnabled = enabled;
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        echoCancellationEnabled = enabled;
    }

    public void setAdaptiveRateControlEnabled(boolean enabled) {
        adaptiveRateControlEnabled = enabled;
    }

    public void setKeepAliveEnabled(boolean enabled) {
        keepAliveEnabled = enabled;
    }

    public void setIncTimeout(int seconds) {
        incTimeout = seconds;
    }

    public void setInCallTimeout(int seconds) {
        inCallTimeout = seconds;
    }

    public void setAudioJittcomp(int milliseconds) {
        audioJittcomp = milliseconds;
    }

    public void setMicGainDb(float db) {
        micGainDb = db;
    }

    public NatPolicy createNatPolicy() {
        return new NatPolicy();
    }

    public void setNatPolicy(NatPolicy policy) {
        natPolicy = policy;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        refreshRegisters();
    }

    public void stop() {
        terminateAllCalls();
        clearAccounts();
        started = false;
    }

    // ── Codecs ─────────────────────────────────────────────────────────────

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    /** Keeps the order given: the first enabled one is offered first. */
    public void setAudioPayloadTypes(PayloadType[] types) {
        audioPayloadTypes = types.clone();
    }

    /**
     * Picks the first enabled codec that is not telephone-event or CN, the same one for every
     * call, while the SDK uses the codec agreed with the remote party; with the default list this
     * gives opus.
     */
    PayloadType usedAudioPayloadType() {
        for (PayloadType pt : audioPayloadTypes) {
            String mime = pt.getMimeType().toUpperCase(Locale.ROOT);
            if (pt.enabled() && !mime.equals("TELEPHONE-EVENT") && !mime.equals("CN")) return pt;
        }
        return null;
    }

    // ── Registration ───────────────────────────────────────────────────────

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    public void addAccount(Account account) {
        accounts.add(account);
        if (account.params.registerEnabled) register(account);
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    /** Removes every account; one that was registered goes Cleared. */
    public void clearAccounts() {
        for (Account a : accounts) {
            if (a.state != RegistrationState.Ok) continue;
            OfficePbx.unregister(a.params.server.host, a.params.identity.username);
            main.post(() -> setState(a, RegistrationState.Cleared, "Registration cleared"));
        }
        accounts.clear();
        defaultAccount = null;
    }

    public void refreshRegisters() {
        for (Account a : accounts) {
            if (a.params.registerEnabled) register(a);
        }
    }

    public void setNetworkReachable(boolean reachable) {
        boolean was = networkReachable;
        networkReachable = reachable;
        if (reachable && !was) refreshRegisters();
    }

    /** Progress, then the PBX's answer: Ok, or Failed with its reason. */
    private void register(Account account) {
        main.post(() -> {
            if (!accounts.contains(account) || !started || !networkReachable) return;
            setState(account, RegistrationState.Progress, "Registration in progress");
            main.post(() -> {
                if (!accounts.contains(account)) return;
                Address server = account.params.server;
                String user = account.params.identity.username;
                String password = null;
                // Matches on username alone, with the last match winning, while the SDK also
                // weighs realm and domain when it looks up credentials.
                for (AuthInfo info : authInfos) {
                    if (info.username.equals(user)) password = info.password;
                }
                String why = OfficePbx.register(server.host, server.transport.name(), serverPort(server), user,
                        password, this::incoming);
                setState(account, why == null ? RegistrationState.Ok : RegistrationState.Failed,
                        why == null ? "Registration successful" : why);
            });
        });
    }

    private static int serverPort(Address server) {
        return server.port > 0 ? server.port : server.transport == TransportType.Tls ? 5061 : 5060;
    }

    // ── Calls ──────────────────────────────────────────────────────────────

    public Address interpretUrl(String url) {
        // Reads only full sip: text, while the SDK's interpretUrl also completes a bare number or
        // username with the default account's domain.
        return Address.parse(url);
    }

    /**
     * The call argument is ignored and fresh defaults come back, while the SDK bases the params on
     * the given call.
     */
    public CallParams createCallParams(Call call) {
        return new CallParams(this);
    }

    /** Sent through the default account's server; the PBX rings the party or refuses. */
    public Call inviteAddressWithParams(Address to, CallParams params) {
        Call call = new Call(this, Call.Dir.Outgoing, to, params, new CallParams(this));
        calls.add(call);
        setState(call, Call.State.OutgoingInit, "Starting outgoing call");
        Address server = defaultAccount != null ? defaultAccount.params.server : to;
        OfficePbx.Leg leg = OfficePbx.invite(server.host, server.transport.name(), serverPort(server),
                to.username);
        if (leg.reason != null) {
            call.end(leg.reason, true);
        } else {
            call.attach(leg);
            setState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
            setState(call, Call.State.OutgoingRinging, "Remote ringing");
        }
        return call;
    }

    private void incoming(OfficePbx.Leg leg) {
        Address from = Address.parse("sip:" + leg.party.number + "@" + leg.party.pbx.host);
        from.displayName = leg.party.name;
        Call call = new Call(this, Call.Dir.Incoming, from, new CallParams(this), new CallParams(this, leg.headers));
        call.attach(leg);
        calls.add(call);
        setState(call, Call.State.IncomingReceived, "Incoming call");
    }

    /** The newest call that is neither held nor still ringing in. */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call c = calls.get(i);
            boolean held = c.state == Call.State.Paused || c.state == Call.State.Pausing;
            if (!c.ending && !held && (c.getDir() == Call.Dir.Outgoing || c.answered)) return c;
        }
        return null;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public void terminateAllCalls() {
        for (Call c : getCalls()) c.terminate();
    }

    /** Every call runs in one conference: none stays held. */
    public void addAllToConference() {
        for (Call c : getCalls()) c.resume();
    }

    /** A local tone: there is no device to hear it on here. */
    public void playDtmf(char digit, int durationMs) {
    }

    // ── Audio ──────────────────────────────────────────────────────────────

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.clone();
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }
}
