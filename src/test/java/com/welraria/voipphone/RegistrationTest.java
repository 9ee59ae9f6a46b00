/*
 * Checks how SipEngineManager registers: it falls back from TLS through TCP to UDP and saves the
 * transport that worked, it stops retrying after a wrong password, and it registers again after
 * the PBX loses its registrations. Each test steps the simulated clock with idle() and idleFor()
 * and reads the engine's last registration label or asks the PBX. The last test replaces pbx with
 * a fresh server that has no registrations. Registration then has to come back first from the
 * periodic watchdog and then from the network callback.
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;

import pbx.OfficePbx;

public class RegistrationTest extends AppTest {

    @Test
    public void failsOverFromTlsToUdpAndSavesTheTransportThatWorked() {
        // The account asks for TLS on 5061. About every three seconds the next transport is tried,
        // and the working UDP transport and its port 5060 are written back to the saved account.
        SipAccountConfig cfg = account();
        cfg.transport = "TLS";
        cfg.serverPort = 5061;
        cfg.save(app);
        SipEngineManager engine = SipEngineManager.getInstance();
        engine.init(app);
        idle();
        assertEquals("Reconnecting via TCP...", engine.getLastRegLabel());
        idleFor(3000);
        assertEquals("Reconnecting via UDP...", engine.getLastRegLabel());
        idleFor(3000);
        assertEquals("Registered — Ext 201 (UDP)", engine.getLastRegLabel());
        assertTrue(pbx.isRegistered("201"));
        SipAccountConfig saved = SipAccountConfig.load(app);
        assertEquals("UDP:5060", saved.transport + ":" + saved.serverPort);
    }

    @Test
    public void aWrongPasswordStopsTheRetries() {
        SipAccountConfig cfg = account();
        cfg.password = "wrong";
        cfg.save(app);
        SipEngineManager engine = SipEngineManager.getInstance();
        engine.init(app);
        idle();
        assertEquals("Wrong SIP Password (Unauthorized)", engine.getLastRegLabel());
        // Twenty more seconds change neither the label nor the registration, so an Unauthorized
        // answer ends the retries.
        idleFor(20_000);
        assertEquals("Wrong SIP Password (Unauthorized)", engine.getLastRegLabel());
        assertFalse(pbx.isRegistered("201"));
    }

    @Test
    public void theWatchdogAndTheNetworkCallbackRegisterAgain() {
        registered();
        // A fresh PBX on the same address has no registration until the engine sends one.
        pbx = OfficePbx.start(HOST).listen("UDP", 5060).extension("201", "secret");
        idleFor(45_000);
        assertTrue("watchdog", pbx.isRegistered("201"));

        pbx = OfficePbx.start(HOST).listen("UDP", 5060).extension("201", "secret");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calls every registered network callback as if a network had just become available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        idleFor(1300);
        assertTrue("network callback", pbx.isRegistered("201"));
    }
}
