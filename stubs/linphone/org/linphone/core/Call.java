/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import pbx.OfficePbx;

/** A call with a party of the office PBX. Its states reach the listeners through the core, later. */
public class Call {
    public enum State {
        Idle, IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Error, End, Released
    }

    public enum Dir { Outgoing, Incoming }

    private static final int WAV_BYTES_PER_SECOND = 16000; // 8 kHz, 16-bit, mono

    private final Core core;
    private final Dir dir;
    private final Address remote;
    private final CallParams remoteParams;
    private final CallLog callLog = new CallLog();
    private CallParams params;
    private OfficePbx.Leg leg;
    private AudioDevice output;
    State state = State.Idle;
    boolean answered;
    boolean ending;
    private long connectedAt;
    private long endedAt;
    private long recordingSince = -1;

    Call(Core core, Dir dir, Address remote, CallParams params, CallParams remoteParams) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
        this.params = params;
        this.remoteParams = remoteParams;
        this.output = core.getOutputAudioDevice();
    }

    /** Joins the call to its PBX leg: the party's answer and hang-up come back through it. */
    void attach(OfficePbx.Leg leg) {
        this.leg = leg;
        leg.listen(new OfficePbx.Leg.Listener() {
            @Override
            public void answered() {
                connect();
            }

            @Override
            public void ended(String reason) {
                end(reason, reason != null);
            }
        });
    }

    private void connect() {
        answered = true;
        core.setState(this, State.Connected, "Connected");
        core.setState(this, State.StreamsRunning, "Streams running");
    }

    /** Ends the call once: End, or Error with the reason, then Released. */
    void end(String reason, boolean error) {
        if (ending) return;
        ending = true;
        core.setState(this, error ? State.Error : State.End, reason == null ? "Call ended" : reason);
        core.setState(this, State.Released, "Call released");
    }

    /** Called by the core when the state is delivered. */
    void entered(State s) {
        long now = SystemClock.elapsedRealtime();
        if (s == State.Connected && connectedAt == 0) connectedAt = now;
        if (s == State.End || s == State.Error) {
            stopRecording();
            endedAt = now;
        }
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public CallParams getRemoteParams() {
        return remoteParams;
    }

    public CallParams getCurrentParams() {
        return params;
    }

    public CallParams getParams() {
        return params;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    /** Seconds since the call connected, up to its end. */
    public int getDuration() {
        if (connectedAt == 0) return 0;
        return (int) (((endedAt > 0 ? endedAt : SystemClock.elapsedRealtime()) - connectedAt) / 1000);
    }

    public AudioDevice getOutputAudioDevice() {
        return output;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        output = device;
    }

    public void accept() {
        acceptWithParams(new CallParams(core));
    }

    public void acceptWithParams(CallParams params) {
        if (dir != Dir.Incoming || answered || ending) return;
        this.params = params;
        leg.answer();
        connect();
    }

    public void decline(Reason reason) {
        if (leg != null) leg.hangUp(reason.phrase);
        end(null, false);
    }

    public void terminate() {
        if (leg != null) leg.hangUp(null);
        end(null, false);
    }

    public void pause() {
        if (state != State.StreamsRunning && state != State.Connected) return;
        core.setState(this, State.Pausing, "Pausing call");
        core.setState(this, State.Paused, "Call paused");
    }

    public void resume() {
        if (state != State.Paused && state != State.Pausing) return;
        core.setState(this, State.Resuming, "Resuming call");
        core.setState(this, State.StreamsRunning, "Streams running");
    }

    public void sendDtmf(char digit) {
        if (leg != null && answered) leg.dtmf(digit);
    }

    /** Sends the party to the target; this call ends. */
    public void transferTo(Address target) {
        if (leg == null || !answered) return;
        leg.transfer(target.getUsername());
        end(null, false);
    }

    /** Joins this call's party with the other call's; both calls end. */
    public void transferToAnother(Call other) {
        if (leg == null || other.leg == null) return;
        leg.join(other.leg);
        end(null, false);
        other.end(null, false);
    }

    public boolean isRecording() {
        return recordingSince >= 0;
    }

    public void startRecording() {
        if (params != null && params.recordFile != null && !isRecording()) {
            recordingSince = SystemClock.elapsedRealtime();
        }
    }

    /** Writes the record file: a WAV of silence as long as the time recorded (no audio device here). */
    public void stopRecording() {
        if (!isRecording()) return;
        int data = (int) ((SystemClock.elapsedRealtime() - recordingSince) * WAV_BYTES_PER_SECOND / 1000) & ~1;
        recordingSince = -1;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(WAV_BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(params.recordFile)) {
            out.write(header.array());
            out.write(new byte[data]);
        } catch (IOException ignored) {
        }
    }

    /** From the codec in use, with no loss on this stand-in's network. */
    public float getCurrentQuality() {
        PayloadType pt = params.getUsedAudioPayloadType();
        if (pt == null) return -1;
        return pt.getClockRate() >= 16000 ? 4.5f : pt.getNormalBitrate() >= 64 ? 4.2f : 3.8f;
    }

    public CallStats getAudioStats() {
        PayloadType pt = params.getUsedAudioPayloadType();
        float kbps = pt == null ? 0 : pt.getNormalBitrate();
        return new CallStats(kbps, kbps, 0);
    }
}
