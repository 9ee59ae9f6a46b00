/*
 * Turns four broadcast actions into calls on the shared SipEngineManager instance: answer,
 * decline, hang up, and call back the number carried in EXTRA_NUMBER. Each action is matched by
 * exact string equality and handled in its own branch, and an intent with no action or an
 * unrecognized one does nothing.
 */
package com.welraria.voipphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_ANSWER = "com.welraria.voipphone.ACTION_ANSWER";
    public static final String ACTION_DECLINE = "com.welraria.voipphone.ACTION_DECLINE";
    public static final String ACTION_HANGUP = "com.welraria.voipphone.ACTION_HANGUP";
    public static final String ACTION_CALLBACK = "com.welraria.voipphone.ACTION_CALLBACK";
    public static final String EXTRA_NUMBER = "extra_number";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        SipEngineManager engine = SipEngineManager.getInstance();

        if (ACTION_ANSWER.equals(action)) {
            engine.answerCall();
            Intent activityIntent = new Intent(context, CallActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity; SINGLE_TOP
            // reuses a CallActivity already on top rather than stacking another.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(activityIntent);
            return;
        }

        if (ACTION_DECLINE.equals(action)) {
            engine.declineCall();
            return;
        }

        if (ACTION_HANGUP.equals(action)) {
            engine.hangupCurrentCall();
            return;
        }

        if (ACTION_CALLBACK.equals(action)) {
            String number = intent.getStringExtra(EXTRA_NUMBER);
            // Cancelled before the number check, so the missed-call notification is cleared even
            // when the extra is missing or blank.
            VoipCallService.cancelMissedCallNotification(context);
            if (number == null || number.trim().isEmpty()) {
                return;
            }
            // Only this branch calls init, before dialing the trimmed number; for example, " 201 "
            // is dialed as "201".
            engine.init(context);
            engine.makeCall(number.trim());
        }
    }
}
