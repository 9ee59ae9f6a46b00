/*
 * Exercises the main screen: starting the service, QR provisioning, the account form, DND,
 * dialling, the call history, the team directory, the server check, preferences, sign-out and
 * exit. QR scans are faked by answering the scanner's activity request with a result intent.
 * Provisioning and directory URLs point at local HTTPS servers made by serve(). All of these
 * servers share one self-signed TLS context, which tls() builds once, caches in a static field and
 * installs as the JVM's default HttpsURLConnection socket factory. Background fetches are awaited
 * with waitFor, and registration happens after runServices().
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pbx.OfficePbx;

/** The JDK's TLS serves and fetches the provisioning URLs: Conscrypt's provider would take its EC parameters. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest extends AppTest {

    /**
     * The idle() lets work posted during start-up finish before the test reads the views.
     */
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Cached for the JVM's lifetime, so keytool runs at most once across all tests in this class.
     */
    private static SSLContext tls;

    /** Serves and trusts a self-signed certificate for 127.0.0.1, made once by the JDK's keytool. */
    private static SSLContext tls() throws Exception {
        if (tls != null) return tls;
        // Only the temp file's name is kept. The empty file is deleted so that keytool creates a
        // new keystore at that path instead of trying to read an empty one.
        File store = File.createTempFile("provisioning", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit code fails the test before any missing keystore is read.
        assertEquals(0, keytool.waitFor());
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        // Both factories are taken explicitly from SunJSSE, which matches turning Conscrypt off
        // for this class.
        KeyManagerFactory serving = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        serving.init(keys, password);
        TrustManagerFactory trusting = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The same keystore also acts as the trust store, so the context trusts its own
        // self-signed certificate as a client.
        trusting.init(keys);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(serving.getKeyManagers(), trusting.getTrustManagers(), null);
        // Sets the process-wide default, so HttpsURLConnections created afterwards in this JVM use
        // this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    /** Serves one body with one status code over HTTPS on 127.0.0.1; returns the URL. */
    private static String serve(int code, String body) throws Exception {
        // Port 0 binds to any free port, so each serve() call gets a server of its own.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // Every path returns the same code and body, with the exact byte length sent as a
        // fixed-length response.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL is built from the port that was actually bound.
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Checks that Scan QR asks QrCaptureActivity for a result. It then delivers RESULT_OK with the
     * given text as the scan result, so no camera is involved.
     */
    private void scan(MainActivity activity, String qr) {
        click(activity, "Scan QR");
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr));
    }

    @Test
    public void startStartsTheServiceShowsThatNoAccountExistsAndOpensTheScanner() {
        MainActivity activity = open();
        assertEquals(VoipCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Before any account exists, the status shows the prompt followed by the transport, the
        // port and the mode: TLS on 5061.
        assertEquals("Scan QR or configure VoIP · TLS:5061 · AUTO", activity.status.getText().toString());
        click(activity, "Scan QR");
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Building the capture activity from the scanner's intent confirms that its layout
        // contains the zxing barcode view.
        QrCaptureActivity capture = Robolectric.buildActivity(QrCaptureActivity.class, scanner).setup().get();
        assertNotNull(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
    }

    @Test
    public void qrWithAProvisioningUrlSavesShowsAndRegistersTheAccount() throws Exception {
        MainActivity activity = open();
        scan(activity, serve(200, "{\"ok\":true,\"server\":\"pbx.example\",\"port\":5060,\"transport\":\"UDP\","
                + "\"ext\":\"201\",\"password\":\"secret\"}"));
        // Provisioning finishes off the main thread, so the test polls until the form shows the
        // new extension.
        waitFor(() -> activity.extension.getText().toString().equals("201"));
        runServices();
        assertTrue(pbx.isRegistered("201"));
        assertEquals("Registered — Ext 201 (UDP) · UDP:5060 · AUTO", activity.status.getText().toString());
    }

    @Test
    public void qrWithABiaphoneUriOrEmbeddedJsonSavesTheAccount() throws Exception {
        MainActivity activity = open();
        // The URI's query carries the fields, and %20 in the name is decoded to a space.
        scan(activity, "biaphone://?server=pbx.example&port=5060&transport=UDP&ext=202&pass=pw&name=Front%20Desk");
        waitFor(() -> activity.extension.getText().toString().equals("202"));
        assertEquals("Front Desk", SipAccountConfig.load(app).displayName);

        // Raw JSON in the QR is accepted, with the long names server_host and extension plus
        // park_ext.
        scan(activity, "{\"server_host\":\"pbx.example\",\"extension\":\"203\",\"password\":\"pw\",\"park_ext\":\"75\"}");
        waitFor(() -> activity.extension.getText().toString().equals("203"));
        assertEquals("75", SipAccountConfig.load(app).parkExt);
    }

    @Test
    public void qrErrorsAreShownAndSaveNothing() throws Exception {
        MainActivity activity = open();
        // Each pair is a scanned text and the start of the expected message. A URL rewritten to
        // http: is rejected as an unrecognized format. The truncated JSON only fixes the prefix,
        // because the parser's detail follows it.
        String[][] cases = {
                {"hello", "Unrecognized QR format. Scan a BIA Phone provisioning QR from pbx.example/crm"},
                {serve(200, "{\"ext\":\"201\",\"password\":\"secret\"}").replace("https:", "http:"),
                        "Unrecognized QR format"},
                {serve(403, "{}"), "Provisioning server returned HTTP 403"},
                {serve(200, "{\"ok\":false,\"error\":\"Token expired\"}"), "Token expired"},
                {"{\"ext\":\"201\"}", "Provisioning QR is missing extension or SIP password"},
                {"{\"ext\":", "QR provisioning failed: "}};
        for (String[] c : cases) {
            scan(activity, c[0]);
            waitFor(() -> activity.message.getText().toString().startsWith(c[1]));
        }
        // No case saved an account.
        assertFalse(SipAccountConfig.load(app).isConfigured());
    }

    @Test
    public void savingTheFormRegistersTheAccount() {
        MainActivity activity = open();
        activity.port.setText("5060");
        // Index 2 of the transport spinner is UDP, as the status line shows.
        activity.transport.setSelection(2);
        // The spaces around the extension are trimmed on save; the field shows 201 afterwards.
        activity.extension.setText(" 201 ");
        activity.password.setText("secret");
        click(activity, "Save account");
        runServices();
        assertTrue(pbx.isRegistered("201"));
        assertEquals("201", activity.extension.getText().toString());
        assertTrue(activity.status.getText().toString().startsWith("Registered — Ext 201 (UDP)"));
    }

    @Test
    public void dndIsSavedAndShownInTheRegistration() {
        registered();
        MainActivity activity = open();
        // Index 1 is DND. The choice is saved as soon as the looper runs, without a save button,
        // and the status gains "• DND".
        activity.statusMode.setSelection(1);
        idle();
        assertEquals(SipAccountConfig.STATUS_DND, SipAccountConfig.load(app).statusMode);
        assertEquals("Registered — Ext 201 (UDP) • DND · UDP:5060 · AUTO", activity.status.getText().toString());
    }

    @Test
    public void dialsTypedNumbersAndTheAccountsCodes() {
        registered();
        OfficePbx.Party[] parties = {
                pbx.party("300", "Omar"), pbx.party("*97", "Voicemail"), pbx.party("*80205", "Desk 5 intercom")};
        MainActivity activity = open();
        activity.number.setText("300");
        click(activity, "Call");
        assertEquals(CallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Voicemail");
        activity.number.setText("205");
        click(activity, "Intercom");
        // None of the calls were hung up, so all three parties are ringing at the end.
        for (OfficePbx.Party party : parties) assertEquals(party.number, "ringing", party.state());
    }

    @Test
    public void historyRowsCallBackPlayTheirRecordingAndClear() throws Exception {
        registered();
        OfficePbx.Party omar = pbx.party("300", "Omar");
        File wav = new File(app.getFilesDir(), "call.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(new byte[4096]);
        }
        // The player is told this source lasts 1000 ms, so the 4096 zero bytes can be played
        // without being decoded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Rows are added oldest first; the list below shows the newest (the missed call) first.
        // The 65 seconds are shown as 1:05.
        CallHistoryStore.add(app, new CallHistoryStore.CallRecord("300", "Omar", "INCOMING", 0, 65, wav.getPath()));
        CallHistoryStore.add(app, new CallHistoryStore.CallRecord("301", "Huda", "MISSED", 0, 0, ""));
        MainActivity activity = open();
        assertTrue(((TextView) activity.historyRows.getChildAt(0)).getText().toString()
                .startsWith("MISSED  Huda (301)"));
        // Only the recorded row has a Play button, so this click plays call.wav.
        click(activity, "Play");
        assertEquals("Playing " + wav.getPath(), activity.message.getText().toString());
        ViewGroup recorded = (ViewGroup) activity.historyRows.getChildAt(1);
        assertTrue(((TextView) recorded.getChildAt(0)).getText().toString().contains("1:05 · recorded"));
        // Clicking a row's text calls its number back.
        recorded.getChildAt(0).performClick();
        idle();
        assertEquals("ringing", omar.state());
        click(activity, "Clear history");
        assertEquals(0, activity.historyRows.getChildCount());
    }

    @Test
    public void directoryComesFromTheServerOrTheBuiltInList() throws Exception {
        registered();
        OfficePbx.Party amal = pbx.party("305", "Amal");
        SipAccountConfig cfg = SipAccountConfig.load(app);
        // The server lists one extension and one ring group, which become the two rows.
        cfg.directoryUrl = serve(200, "{\"ok\":true,\"extensions\":[{\"extension\":\"305\",\"name\":\"Amal\","
                + "\"status\":\"online\"}],\"groups\":[{\"extension\":\"600\",\"name\":\"Sales\",\"members\":\"305\"}]}");
        cfg.save(app);
        MainActivity activity = open();
        waitFor(() -> activity.directoryTitle.getText().toString().equals("From the server"));
        assertEquals(2, activity.directoryRows.getChildCount());
        click(activity, "Sales (Ring Group) (600)\nMembers: 305 · group");
        click(activity, "Amal (305)\nExt 305 · online");
        assertEquals("ringing", amal.state());

        // A 500 answer makes the directory fall back to the built-in list, with one row per
        // default entry.
        cfg.directoryUrl = serve(500, "");
        cfg.save(app);
        click(activity, "Refresh directory");
        waitFor(() -> activity.directoryTitle.getText().toString().equals("Built-in list"));
        assertEquals(TeamDirectoryClient.defaultEntries().size(), activity.directoryRows.getChildCount());
    }

    @Test
    public void checkServerSaysWhetherTheServerIsReachable() throws Exception {
        MainActivity activity = open();
        SipAccountConfig cfg = account();
        cfg.serverHost = "127.0.0.1";
        // A listening socket on a free loopback port is enough for the check to report the time
        // and the port. Once the try block closes it, the same port gives Unreachable.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            cfg.serverPort = socket.getLocalPort();
            cfg.save(app);
            click(activity, "Check server");
            waitFor(() -> activity.message.getText().toString().matches("Reachable \\(\\d+ ms on port "
                    + cfg.serverPort + "\\)"));
        }
        click(activity, "Check server");
        waitFor(() -> activity.message.getText().toString().startsWith("Unreachable: "));
    }

    @Test
    public void preferencesAndTheCodecProfileAreSavedAndApplied() {
        MainActivity activity = open();
        // Index 2 is the G.711 profile (see the status suffix), ringtone index 2 is SILENT, and
        // mic gain index 6 saves 6 dB.
        activity.codecProfile.setSelection(2);
        activity.ringtoneMode.setSelection(2);
        activity.micGain.setSelection(6);
        activity.echoCancellation.setChecked(false);
        activity.autoAnswer.setChecked(true);
        activity.autoRecord.setChecked(true);
        activity.autoStart.setChecked(false);
        click(activity, "Save preferences");
        SipAccountConfig cfg = SipAccountConfig.load(app);
        assertEquals("SILENT 6 false true true false", cfg.ringtoneMode + " " + cfg.micGainDb + " "
                + cfg.echoCancellation + " " + cfg.autoAnswerIntercom + " " + cfg.autoRecord + " " + cfg.autoStartOnBoot);
        assertTrue(activity.status.getText().toString().endsWith("· G.711"));
        assertEquals("Enabled codecs: PCMA, PCMU, G729, G722, GSM", activity.codecSummary.getText().toString());

        // Index 5 takes the custom list, whose lower-case names are shown upper-case in the order
        // typed.
        activity.codecProfile.setSelection(5);
        activity.customCodecs.setText("g722, speex");
        click(activity, "Save preferences");
        assertEquals("Enabled codecs: G722, SPEEX", activity.codecSummary.getText().toString());
    }

    @Test
    public void signOutClearsTheAccountAndExitStopsEverything() {
        registered();
        MainActivity activity = open();
        // Sign-out unregisters the extension, clears the form and leaves the status Offline.
        click(activity, "Sign out");
        assertFalse(pbx.isRegistered("201"));
        assertEquals("", activity.extension.getText().toString());
        assertTrue(activity.status.getText().toString().startsWith("Offline"));

        click(activity, "Exit");
        // Exit finishes the activity and stops VoipCallService.
        assertTrue(activity.isFinishing());
        assertEquals(VoipCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
