/*
 * Shows the engine's ringing or ongoing call and forwards button presses to SipEngineManager. A
 * main-thread handler re-runs refresh() every second while the activity is resumed, and engine
 * callbacks received in that window also call refresh(). refresh() prefers the incoming call over
 * the current one, shows either the ringing row or the in-call panel, and finishes the activity
 * once the engine reports no active call. Toggle buttons go through act() and transfer, swap and
 * merge buttons go through report(), so labels update right after each press instead of waiting
 * for the next tick.
 */
package com.welraria.voipphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static com.welraria.voipphone.MainActivity.button;
import static com.welraria.voipphone.MainActivity.row;
import static com.welraria.voipphone.MainActivity.text;

import org.linphone.core.Call;

/** In-call screen: ringing controls for an incoming call, then the in-call controls; closes when no call is left. */
public class CallActivity extends Activity implements SipEngineManager.UiListener {

    /**
     * Bound to the main looper, so the tick's view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself 1000 ms after each run; onResume posts it and onPause removes it, so it
     * only loops while the activity is resumed.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    private SipEngineManager engine;
    TextView name, number, state, codec, quality, duration, calls, info;
    Button mute, hold, route, record;
    LinearLayout ringing, inCall;
    EditText target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = SipEngineManager.getInstance();
        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // View.setPadding takes pixels, not dp.
        content.setPadding(24, 24, 24, 24);
        name = text(this, "", R.color.bia_text_white, 26);
        number = text(this, "", R.color.bia_text_muted, 18);
        state = text(this, "", R.color.bia_gold, 16);
        codec = text(this, "", R.color.bia_cyan, 14);
        quality = text(this, "", R.color.bia_cyan, 14);
        duration = text(this, "", R.color.bia_text_white, 20);
        calls = text(this, "", R.color.bia_text_muted, 14);
        info = text(this, "", R.color.bia_rose, 14);
        for (View v : new View[] {name, number, state, codec, quality, duration, calls, info}) content.addView(v);

        Button answer = button(this, "Answer", v -> engine.answerCall());
        answer.setBackgroundColor(getColor(R.color.bia_emerald));
        Button decline = button(this, "Decline", v -> engine.declineCall());
        decline.setBackgroundColor(getColor(R.color.bia_rose));
        // Silence calls the service rather than the engine and leaves the call ringing on screen.
        ringing = row(this, answer, decline, button(this, "Silence", v -> VoipCallService.silenceRingingOnly(this)));
        content.addView(ringing);

        inCall = new LinearLayout(this);
        inCall.setOrientation(LinearLayout.VERTICAL);
        Button hangUp = button(this, "Hang up", v -> engine.hangupCurrentCall());
        hangUp.setBackgroundColor(getColor(R.color.bia_rose));
        // act() refreshes right after the toggle, so the label flips at once.
        mute = button(this, "", v -> act(engine::toggleMute));
        hold = button(this, "", v -> act(engine::toggleHold));
        route = button(this, "", v -> act(engine::cycleAudioOutput));
        record = button(this, "", v -> act(engine::toggleRecording));
        inCall.addView(row(this, hangUp, mute, hold));
        inCall.addView(row(this, route, record));
        // Read three per row: index r * 3 + k, so r = 3, k = 0 gives index 9, the '*' key.
        String keys = "123456789*0#";
        for (int r = 0; r < 4; r++) {
            View[] keyRow = new View[3];
            for (int k = 0; k < 3; k++) {
                // A fresh local each iteration, so each button's lambda sends its own digit.
                char key = keys.charAt(r * 3 + k);
                keyRow[k] = button(this, String.valueOf(key), v -> engine.sendDtmf(key));
            }
            inCall.addView(row(this, keyRow));
        }
        target = new EditText(this);
        target.setHint("Transfer or consult number");
        target.setInputType(InputType.TYPE_CLASS_PHONE);
        target.setTextColor(getColor(R.color.bia_text_white));
        target.setHintTextColor(getColor(R.color.bia_text_muted));
        inCall.addView(target);
        // The target field is read at click time; a false result shows "<action> not possible now"
        // in the info line.
        inCall.addView(row(this,
                button(this, "Transfer", v -> report(engine.blindTransfer(target()), "Transfer")),
                button(this, "Consult", v -> report(engine.startConsultCall(target()), "Consult call")),
                button(this, "Complete transfer", v -> report(engine.completeAttendedTransfer(), "Transfer"))));
        inCall.addView(row(this,
                button(this, "Swap", v -> report(engine.swapCalls(), "Swap")),
                button(this, "Merge", v -> report(engine.mergeConference(), "Merge"))));
        content.addView(inCall);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.bia_navy));
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is not read; the screen only re-reads the engine's state.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener is held only between onResume and onPause, matching the tick's lifetime.
        engine.addListener(this);
        // post() runs the first refresh right away instead of one second later.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        engine.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRegistrationChanged(String text, boolean ok) {
    }

    @Override
    public void onCallChanged(Call call, Call.State callState, String msg) {
        // Only Error writes the message; other states leave the info line as it was.
        if (callState == Call.State.Error) info.setText(msg);
        refresh();
    }

    /**
     * Raw field text, not trimmed.
     */
    private String target() {
        return target.getText().toString();
    }

    private void act(Runnable control) {
        control.run();
        refresh();
    }

    private void report(boolean ok, String what) {
        info.setText(ok ? "" : what + " not possible now");
        refresh();
    }

    private void refresh() {
        // Finishes and returns before any call is read, so the screen closes as soon as the engine
        // has no call left.
        if (!engine.hasActiveCall()) {
            finish();
            return;
        }
        Call incoming = engine.getIncomingCall();
        // The incoming call wins, so a new caller is shown even while another call is in progress.
        Call call = incoming != null ? incoming : engine.getCurrentCall();
        name.setText(SipEngineManager.extractRemoteName(call));
        number.setText(SipEngineManager.extractRemoteNumber(call));
        state.setText(call.getState().name());
        codec.setText(engine.getCodecLabel(call));
        quality.setText(engine.getCallQualitySummary(call));
        int seconds = call.getDuration();
        // Formats m:ss with minutes unbounded: 125 s gives "2:05", 3700 s gives "61:40".
        duration.setText(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60);
        calls.setText("Calls: " + engine.getActiveCallsCount());
        // The ringing row and the in-call panel are always opposite, so exactly one of them shows.
        ringing.setVisibility(incoming != null ? View.VISIBLE : View.GONE);
        inCall.setVisibility(incoming != null ? View.GONE : View.VISIBLE);
        mute.setText(engine.isMuted() ? "Unmute" : "Mute");
        hold.setText(engine.isHeld() ? "Resume" : "Hold");
        route.setText("Audio: " + engine.getCurrentAudioOutputLabel());
        record.setText(engine.isRecording() ? "Stop recording" : "Record");
    }
}
