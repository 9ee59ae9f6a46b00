package com.welraria.voipphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Keeps the SIP service running and refreshes REGISTER when an account is configured. */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing until server, extension and password are set, so no service start or
        // REGISTER happens without credentials.
        if (!SipAccountConfig.load(context).isConfigured()) return;
        // At boot, the service starts only when the user left auto-start on.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !SipAccountConfig.load(context).autoStartOnBoot) return;
        VoipCallService.ensureStarted(context, false);
        SipEngineManager.getInstance().refreshRegister();
    }
}
