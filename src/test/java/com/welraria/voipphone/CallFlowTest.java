/*
 * Drives whole calls through the app against a simulated PBX and checks what the call screen, the
 * notifications, the vibrator and the call history show at each step. Most tests start from
 * registered(), let a pbx party dial or answer, and then advance the looper with idle() or
 * idleFor() before asserting, because call states reach the views and the history only after that
 * queued work runs. The private helpers turn the next started intent into a live call screen, read
 * posted notifications and fire their action buttons, and rewrite saved settings before a call
 * arrives.
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import pbx.OfficePbx;

public class CallFlowTest extends AppTest {

    /**
     * Takes the next started activity intent from the shadow queue, which consumes it, so each
     * call expects a fresh launch. It asserts that the intent targets CallActivity and then builds
     * that activity through setup() with the same intent.
     */
    private CallActivity screen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /** Dials the party, which answers; returns the call screen. */
    private CallActivity answeredCall(SipEngineManager engine, OfficePbx.Party party) {
        // The order matters: the number is dialled, the party answers, and idle() processes the
        // answer before screen() reads the launch intent.
        engine.makeCall(party.number);
        party.answer();
        idle();
        return screen();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Fires the PendingIntent of every action whose title equals the given text exactly. With no
     * match nothing fires, and duplicate titles fire once each. The idle() afterwards lets the
     * resulting work run before the caller asserts.
     */
    private static void send(Notification notification, String action) throws Exception {
        for (Notification.Action a : notification.actions) {
            if (a.title.toString().equals(action)) a.actionIntent.send();
        }
        idle();
    }

    /**
     * Loads the stored config, applies the change and saves it back, so every other saved field
     * keeps its value. It has to run before the event it should affect, for example before a party
     * calls in.
     */
    private void save(java.util.function.Consumer<SipAccountConfig> change) {
        SipAccountConfig cfg = SipAccountConfig.load(app);
        change.accept(cfg);
        cfg.save(app);
    }

    private List<CallHistoryStore.CallRecord> history() {
        return CallHistoryStore.loadAll(app);
    }

    @Test
    public void outgoingCallIsShownAndLoggedWithItsDuration() {
        registered();
        OfficePbx.Party omar = pbx.party("300", "Omar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.number.setText("300");
        click(main, "Call");
        CallActivity call = screen();
        // Before the party answers, the screen shows the core's state name OutgoingRinging; after
        // the answer it shows StreamsRunning.
        assertEquals("OutgoingRinging", call.state.getText().toString());
        omar.answer();
        idle();
        assertEquals("StreamsRunning", call.state.getText().toString());
        assertEquals("OPUS 48kHz", call.codec.getText().toString());
        assertEquals("Signal: Excellent • 24/24 kbps", call.quality.getText().toString());
        idleFor(5000);
        // Five simulated seconds can show as 0:04 or 0:05, depending on when the duration last
        // ticked, so the pattern accepts both.
        assertTrue(call.duration.getText().toString().matches("0:0[45]"));
        click(call, "Hang up");
        assertTrue(call.isFinishing());
        assertEquals("idle", omar.state());
        CallHistoryStore.CallRecord row = history().get(0);
        // The newest history row is at index 0, and it stores the duration in whole seconds: 5
        // after the five-second idle.
        assertEquals("OUTGOING 300 5", row.direction + " " + row.number + " " + row.durationSec);
    }

    @Test
    public void incomingCallRingsIsAnsweredFromTheNotificationAndHungUp() throws Exception {
        registered();
        // Vibrate mode is saved before the call arrives, so the ring uses the vibrator that is
        // checked below.
        save(cfg -> cfg.ringtoneMode = SipAccountConfig.RING_VIBRATE);
        OfficePbx.Party huda = pbx.party("400", "Huda");
        assertTrue(huda.call("201"));
        idle();
        Notification ringing = notification(VoipCallService.NOTIF_INCOMING_ID);
        assertEquals("Huda (400)", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        CallActivity call = screen();
        assertEquals("Huda", call.name.getText().toString());
        // Silence stops the vibration without answering; the call is answered next from the
        // notification.
        click(call, "Silence");
        assertFalse(shadowOf(vibrator).isVibrating());

        // Answering from the notification's action puts the party in talking, removes the incoming
        // notification and launches the call screen again.
        send(ringing, "Answer");
        assertEquals("talking", huda.state());
        assertNull(notification(VoipCallService.NOTIF_INCOMING_ID));
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Hangs up through the receiver's explicit broadcast rather than the screen's button.
        app.sendBroadcast(new Intent(CallActionReceiver.ACTION_HANGUP).setClass(app, CallActionReceiver.class));
        idle();
        assertEquals("idle", huda.state());
        assertEquals("INCOMING", history().get(0).direction);
    }

    @Test
    public void declineRefusesTheCall() {
        registered();
        OfficePbx.Party huda = pbx.party("400", "Huda");
        huda.call("201");
        idle();
        CallActivity call = screen();
        click(call, "Decline");
        // The PBX records the reason phrase the phone declined with, here Decline.
        assertEquals("Decline", huda.declinedWith);
        assertEquals("idle", huda.state());
        assertTrue(call.isFinishing());
    }

    @Test
    public void aCallerWhoHangsUpFirstIsMissedAndCanBeCalledBack() throws Exception {
        registered();
        OfficePbx.Party huda = pbx.party("400", "Huda");
        huda.call("201");
        idle();
        // The caller hangs up while the phone is still ringing, which yields exactly one MISSED
        // row and a missed-call notification.
        huda.hangUp();
        idle();
        assertEquals(1, history().size());
        // The middle " 400 " is a literal and not the row's number, so this line checks only the
        // direction and the name.
        assertEquals("MISSED 400 Huda", history().get(0).direction + " 400 " + history().get(0).name);
        Notification missed = notification(VoipCallService.NOTIF_MISSED_ID);
        assertEquals("Huda (400)", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The Call Back action redials 400, so the party rings again and the missed notification
        // is removed.
        send(missed, "Call Back");
        assertEquals("ringing", huda.state());
        assertNull(notification(VoipCallService.NOTIF_MISSED_ID));
    }

    @Test
    public void doNotDisturbDeclinesAsBusyAndLogsTheCallOnce() {
        registered();
        // With DND saved, the call is refused with the SIP reason Busy Here, logged once as
        // MISSED, and no call screen is launched.
        save(cfg -> cfg.statusMode = SipAccountConfig.STATUS_DND);
        OfficePbx.Party huda = pbx.party("400", "Huda");
        huda.call("201");
        idle();
        assertEquals("Busy Here", huda.declinedWith);
        assertEquals(1, history().size());
        assertEquals("MISSED", history().get(0).direction);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void intercomCallsAreAnsweredOnTheSpeakerWhenAutoAnswerIsOn() {
        SipEngineManager engine = registered();
        save(cfg -> cfg.autoAnswerIntercom = true);
        OfficePbx.Party plain = pbx.party("402", "Plain");
        plain.call("201");
        // A call without intercom headers still rings after a second, even with auto-answer on.
        idleFor(1000);
        assertEquals("ringing", plain.state());
        plain.hangUp();
        idle();

        // Each pair is one header that marks a call for auto-answer: Call-Info with
        // answer-after=0, and Alert-Info with info=auto.
        String[][] headers = {{"Call-Info", "<sip:pbx.example>;answer-after=0"}, {"Alert-Info", "<urn:x>;info=auto"}};
        for (String[] header : headers) {
            OfficePbx.Party paging = pbx.party("401", "Paging");
            paging.call("201", header);
            idleFor(1000);
            assertEquals(header[0], "talking", paging.state());
            assertEquals("Speaker", engine.getCurrentAudioOutputLabel());
            paging.hangUp();
            idle();
            // The route cycles through three outputs (see the in-call test), so two steps move it
            // from Speaker back to Earpiece. The next header's Speaker check then cannot pass on
            // leftover state.
            engine.cycleAudioOutput();
            engine.cycleAudioOutput();
        }
    }

    @Test
    public void inCallControlsMuteHoldRouteSendDtmfAndRecord() {
        SipEngineManager engine = registered();
        OfficePbx.Party omar = pbx.party("300", "Omar");
        CallActivity call = answeredCall(engine, omar);
        click(call, "Mute");
        assertTrue(engine.isMuted());
        click(call, "Unmute");
        assertFalse(engine.isMuted());
        click(call, "Hold");
        assertEquals("Paused", call.state.getText().toString());
        click(call, "Resume");
        assertEquals("StreamsRunning", call.state.getText().toString());
        // Each click uses the button's current label, so the labels must follow the cycle
        // Earpiece, Speaker, Bluetooth; three clicks bring the route back to Earpiece.
        for (String route : new String[] {"Earpiece", "Speaker", "Bluetooth"}) click(call, "Audio: " + route);
        assertEquals("Audio: Earpiece", call.route.getText().toString());
        click(call, "1");
        click(call, "#");
        // The PBX collects the digits in the order they were sent.
        assertEquals("1#", omar.dtmf.toString());
        click(call, "Record");
        idleFor(3000);
        click(call, "Stop recording");
        click(call, "Hang up");
        File recording = new File(history().get(0).recordingPath);
        // After about three simulated seconds of recording, the file must be longer than 48000
        // bytes (3 × 16000).
        assertTrue(recording.length() > 3 * 16000);
    }

    @Test
    public void autoRecordKeepsEachRecordingInItsOwnCallsHistoryRow() {
        SipEngineManager engine = registered();
        save(cfg -> cfg.autoRecord = true);
        OfficePbx.Party omar = pbx.party("300", "Omar");
        OfficePbx.Party sara = pbx.party("500", "Sara");
        engine.makeCall("300");
        omar.answer();
        // Omar's call is recorded from the answer, so two seconds here plus one second below give
        // about three seconds before he hangs up.
        idleFor(2000);
        sara.call("201");
        idle();
        engine.answerCall();
        idleFor(1000);
        omar.hangUp();
        idle();
        String omarsRecording = history().get(0).recordingPath;
        // Each recording file name ends with the remote number, so every row's path points at the
        // file of its own call.
        assertTrue(omarsRecording, omarsRecording.endsWith("_300.wav"));
        assertTrue(new File(omarsRecording).length() > 3 * 16000);
        sara.hangUp();
        idle();
        assertTrue(history().get(0).recordingPath.endsWith("_500.wav"));

        OfficePbx.Party huda = pbx.party("400", "Huda");
        huda.call("201");
        idle();
        huda.hangUp();
        idle();
        // A missed call was never answered, so its row keeps an empty recording path.
        assertEquals("a missed call has no recording", "", history().get(0).recordingPath);
    }

    @Test
    public void blindTransferSendsThePartyOn() {
        OfficePbx.Party omar = pbx.party("300", "Omar");
        CallActivity call = answeredCall(registered(), omar);
        // The transfer target comes from the screen's target field, not from the dialled number.
        call.target.setText("500");
        click(call, "Transfer");
        assertEquals("500", omar.transferredTo);
        assertTrue(call.isFinishing());
    }

    @Test
    public void consultSwapMergeAndCompleteTheAttendedTransfer() {
        SipEngineManager engine = registered();
        OfficePbx.Party omar = pbx.party("300", "Omar");
        OfficePbx.Party sara = pbx.party("500", "Sara");
        CallActivity call = answeredCall(engine, omar);
        call.target.setText("500");
        // Consult dials the target while the first call is put on hold; the line below sees 300
        // Paused.
        click(call, "Consult");
        sara.answer();
        idle();
        assertEquals("Calls: 2", call.calls.getText().toString());
        assertEquals("Paused", stateOf(engine, "300"));
        // Swap reverses which call is paused, and Merge resumes both of them.
        click(call, "Swap");
        assertEquals("Paused", stateOf(engine, "500"));
        assertEquals("StreamsRunning", stateOf(engine, "300"));
        click(call, "Merge");
        assertEquals("StreamsRunning", stateOf(engine, "500"));
        assertEquals("StreamsRunning", stateOf(engine, "300"));
        click(call, "Hold");
        click(call, "Complete transfer");
        assertEquals("500", omar.joinedWith);
        assertEquals("300", sara.joinedWith);
        // Completing the transfer joins the two parties to each other and leaves the engine with
        // no active call.
        assertFalse(engine.hasActiveCall());
        assertTrue(call.isFinishing());
    }

    /**
     * Reads the engine's private core field by reflection and returns the state name of the first
     * call whose remote number matches. It returns "" when no call matches, so an assertion fails
     * on a value instead of throwing.
     */
    private static String stateOf(SipEngineManager engine, String number) {
        Core core = ReflectionHelpers.getField(engine, "core");
        for (Call c : core.getCalls()) {
            if (number.equals(SipEngineManager.extractRemoteNumber(c))) return c.getState().name();
        }
        return "";
    }
}
