/*
 * Base for the Robolectric tests: before each test it marks the active network as having internet
 * and starts a fresh office PBX with extension 201 on UDP 5060; after each it shuts down the
 * engine, clears its singleton and stops ringing. Subclasses use account() and registered() for a
 * signed-in engine, runServices() to deliver started-service intents, idle and waitFor to let
 * main-thread and background work finish, and find or click to press views by their exact text.
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pbx.OfficePbx;

/** The host's part for the tests: the office PBX, the services Android would start, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HOST = "pbx.example";

    final Application app = RuntimeEnvironment.getApplication();
    OfficePbx pbx;
    ServiceController<VoipCallService> service;

    @Before
    public void startPbx() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability, so code reading its capabilities sees
        // a connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // Stops any PBX left from an earlier test before starting this one.
        OfficePbx.stopAll();
        pbx = OfficePbx.start(HOST).listen("UDP", 5060).extension("201", "secret");
    }

    @After
    public void resetEngine() throws Exception {
        SipEngineManager.getInstance().shutdown();
        // Clears the static instance field by reflection, so the next getInstance() builds a new
        // engine.
        Field instance = SipEngineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VoipCallService.stopRinging(app);
    }

    /** Extension 201 on the PBX's UDP:5060. */
    SipAccountConfig account() {
        SipAccountConfig cfg = new SipAccountConfig();
        cfg.serverHost = HOST;
        cfg.serverPort = 5060;
        cfg.transport = "UDP";
        cfg.extension = "201";
        cfg.password = "secret";
        return cfg;
    }

    SipEngineManager registered() {
        account().save(app);
        SipEngineManager engine = SipEngineManager.getInstance();
        engine.init(app);
        idle();
        // Registration must finish within one looper drain; a failure reports the engine's last
        // registration label.
        assertTrue(engine.getLastRegLabel(), engine.isRegistered());
        return engine;
    }

    /** Starts the services the app asked for, as Android does. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The controller is created from the first intent and reused, and every queued intent
            // is delivered to it through startCommand.
            if (service == null) service = Robolectric.buildService(VoipCallService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** For work the app does on its own threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 s), draining the main looper between checks
        // so posted callbacks run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static View find(View root, String text) {
        // Hidden subtrees are skipped, so a GONE panel's buttons cannot be found or clicked.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(android.app.Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }
}
