/*
 * Each test calls one store or client directly and checks the normalisation it applies: the
 * account's defaults and clamps, the history's cap and row defaults, which provisioning fields
 * win, when a directory response counts, and how typed numbers are cleaned before dialling.
 * Asynchronous results are awaited with waitFor.
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import pbx.OfficePbx;

/** The rules behind saving an account, the history, provisioning, the directory and dialling. */
public class RulesTest extends AppTest {

    @Test
    public void savingTrimsDefaultsAndClampsTheAccount() {
        // A blank host becomes pbx.example, port -1 becomes 5060, "tcp" becomes TCP, the extension
        // is trimmed, a null display name becomes BIA Staff, and 15 dB is clamped to 12. The
        // password keeps its spaces, and a blank auth user falls back to the extension.
        SipAccountConfig cfg = new SipAccountConfig();
        cfg.serverHost = "  ";
        cfg.serverPort = -1;
        cfg.transport = "tcp";
        cfg.extension = " 201 ";
        cfg.authUsername = "  ";
        cfg.password = " pw ";
        cfg.displayName = null;
        cfg.micGainDb = 15;
        cfg.save(app);
        SipAccountConfig saved = SipAccountConfig.load(app);
        assertEquals("pbx.example 5060 TCP 201 BIA Staff 12", saved.serverHost + " " + saved.serverPort + " "
                + saved.transport + " " + saved.extension + " " + saved.displayName + " " + saved.micGainDb);
        assertEquals(" pw ", saved.password);
        assertEquals("201", saved.getEffectiveAuthUser());
        // Below the range, -3 is clamped to 0, so the saved gain stays within 0..12.
        cfg.micGainDb = -3;
        cfg.save(app);
        assertEquals(0, SipAccountConfig.load(app).micGainDb);
    }

    @Test
    public void historyKeepsTheNewest150First() {
        // Adding 151 rows keeps 150, newest first: 151 at index 0 and 2 at index 149, with row 1
        // dropped. A null direction is stored as OUTGOING and the negative duration as 0.
        for (int i = 1; i <= 151; i++) {
            CallHistoryStore.add(app, new CallHistoryStore.CallRecord(String.valueOf(i), null, null, i, -5, null));
        }
        List<CallHistoryStore.CallRecord> rows = CallHistoryStore.loadAll(app);
        assertEquals(150, rows.size());
        assertEquals("151", rows.get(0).number);
        assertEquals("2", rows.get(149).number);
        assertEquals("OUTGOING 0", rows.get(0).direction + " " + rows.get(0).durationSec);
    }

    @Test
    public void provisioningPrefersLongNamesAndKeepsSavedFields() throws Exception {
        account().save(app);
        AtomicReference<SipAccountConfig> result = new AtomicReference<>();
        // Only success is recorded, so each waitFor below ends only when provisioning succeeds.
        QrProvisioner.Callback callback = new QrProvisioner.Callback() {
            @Override
            public void onSuccess(SipAccountConfig config) {
                result.set(config);
            }

            @Override
            public void onError(String message) {
            }
        };
        // server_host wins over server, the unparseable port falls back to 5060, and the password
        // absent from the QR keeps the saved value.
        QrProvisioner.provisionFromRaw(app, "{\"server_host\":\"a.example\",\"server\":\"b.example\",\"port\":\"x\","
                + "\"ext\":\"202\"}", callback);
        waitFor(() -> result.get() != null);
        SipAccountConfig cfg = SipAccountConfig.load(app);
        assertEquals("a.example 5060 202 secret", cfg.serverHost + " " + cfg.serverPort + " " + cfg.extension + " "
                + cfg.password);

        result.set(null);
        // In the URI form too, a non-numeric port gives 5060.
        QrProvisioner.provisionFromRaw(app, "biaphone://?port=abc&ext=203", callback);
        waitFor(() -> result.get() != null);
        assertEquals(5060, SipAccountConfig.load(app).serverPort);
    }

    @Test
    public void theDirectoryNeedsAnExplicitOk() throws Exception {
        // /ok answers with an explicit ok and no extensions; every other path answers with
        // extensions but without ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/ok")
                    ? "{\"ok\":true}".getBytes() : "{\"extensions\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> results = new ArrayList<>();
        for (String path : new String[] {"/ok", "/missing"}) {
            // The callback may run on another thread, so the list is guarded.
            TeamDirectoryClient.fetchAsync(base + path, (entries, fromServer) -> {
                synchronized (results) {
                    results.add(path + " " + entries.size() + " " + fromServer);
                }
            });
            // The test waits for each path's result before starting the next, so the order of the
            // results is fixed.
            waitFor(() -> results.size() == (path.equals("/ok") ? 1 : 2));
        }
        server.stop(0);
        // An explicit ok counts as a server answer even with zero entries. Without it the client
        // returns the built-in list, with fromServer false.
        assertEquals("/ok 0 true", results.get(0));
        assertEquals("/missing " + TeamDirectoryClient.defaultEntries().size() + " false", results.get(1));
    }

    @Test
    public void dialledNumbersKeepOnlyDialCharactersAndUnknownNumbersFail() {
        SipEngineManager engine = registered();
        OfficePbx.Party party = pbx.party("+1555", "Outside");
        // Text without dial characters is refused; "+1 (555)" is reduced to +1555, which rings.
        assertFalse(engine.makeCall("abc"));
        assertTrue(engine.makeCall("+1 (555)"));
        idle();
        assertEquals("ringing", party.state());
        engine.hangupCurrentCall();
        idle();
        // An unknown number is still dialled, so the call starts. It ends without being answered
        // and is logged as OUTGOING with duration 0; the " 999 " in the check is a literal.
        assertTrue(engine.makeCall("999"));
        idle();
        assertFalse(engine.hasActiveCall());
        assertEquals("OUTGOING 999 0", CallHistoryStore.loadAll(app).get(0).direction + " 999 "
                + CallHistoryStore.loadAll(app).get(0).durationSec);
    }
}
