/*
 * Builds the launcher screen in code as one scroll view of sections and connects each control to
 * SipAccountConfig storage or the shared SipEngineManager. onCreate initialises the engine, starts
 * the call service, asks for permissions, builds every section, fills the form from stored config,
 * then attaches the status listener and loads the directory. Each save loads a fresh config,
 * overwrites the fields its section owns, saves, and refills the form from storage. The engine
 * listener is held only while resumed and refreshes the status line and history. The static text,
 * button and row helpers at the end are also used by CallActivity.
 */
package com.welraria.voipphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Call;

/** Launcher screen: status, QR provisioning, account, dialer, preferences, directory and history. */
public class MainActivity extends Activity implements SipEngineManager.UiListener {

    /**
     * Request code for the QR capture screen, matched in onActivityResult.
     */
    static final int REQUEST_QR = 1;
    /**
     * Each array is both a spinner's items and the lookup list for select(); STATUS_MODES is also
     * indexed by spinner position in the status listener, so item order and array order must stay
     * the same.
     */
    private static final String[] TRANSPORTS = {"TLS", "TCP", "UDP"};
    private static final String[] STATUS_MODES = {
            SipAccountConfig.STATUS_AVAILABLE, SipAccountConfig.STATUS_DND, SipAccountConfig.STATUS_AWAY};
    private static final String[] CODEC_PROFILES = {
            SipAccountConfig.CODEC_AUTO, SipAccountConfig.CODEC_LOW_BW, SipAccountConfig.CODEC_G711,
            SipAccountConfig.CODEC_HD, SipAccountConfig.CODEC_G729, SipAccountConfig.CODEC_CUSTOM};
    private static final String[] RING_MODES = {
            SipAccountConfig.RING_DEFAULT, SipAccountConfig.RING_VIBRATE, SipAccountConfig.RING_SILENT};

    private SipEngineManager engine;
    private LinearLayout content;
    TextView status;
    TextView message;
    TextView codecSummary;
    TextView directoryTitle;
    LinearLayout directoryRows;
    LinearLayout historyRows;
    EditText host, port, extension, authUser, password, displayName, directoryUrl, number, customCodecs;
    Spinner transport, statusMode, codecProfile, ringtoneMode, micGain;
    CheckBox echoCancellation, autoAnswer, autoRecord, autoStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = SipEngineManager.getInstance();
        // Initialised before the service is started and before getAvailableAudioCodecNames() is
        // read further down.
        engine.init(this);
        // Started with false here; saving or provisioning an account calls it again with true.
        VoipCallService.ensureStarted(this, false);
        askPermissions();

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.bia_navy_dark));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(24, 24, 24, 24);
        scroll.addView(content);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.bia_logo);
        content.addView(row(this, logo, text(this, getString(R.string.app_name) + "\n"
                + getString(R.string.academy_name), R.color.bia_gold, 20)));
        status = add(text(this, "", R.color.bia_text_white, 15));
        message = add(text(this, "", R.color.bia_text_muted, 14));
        content.addView(row(this,
                button(this, "Scan QR", v -> startActivityForResult(
                        new Intent(this, QrCaptureActivity.class), REQUEST_QR)),
                button(this, "Check server", v -> checkServer()),
                button(this, "Sign out", v -> signOut()),
                button(this, "Exit", v -> exit())));

        add(text(this, "Dial", R.color.bia_gold, 18));
        number = add(field("Number or extension", InputType.TYPE_CLASS_PHONE));
        content.addView(row(this,
                button(this, "Call", v -> dial(number.getText().toString())),
                button(this, "Intercom", v -> dial(config().intercomPrefix + number.getText().toString().trim()))));
        content.addView(row(this,
                button(this, "Voicemail", v -> dial(config().voicemailExt)),
                button(this, "Pickup", v -> dial(config().pickupCode)),
                button(this, "Conference", v -> dial(config().conferenceExt)),
                button(this, "Park", v -> dial(config().parkExt))));

        add(text(this, "Status", R.color.bia_gold, 18));
        statusMode = add(spinner(STATUS_MODES));

        add(text(this, "Account", R.color.bia_gold, 18));
        host = add(field("Server host", InputType.TYPE_CLASS_TEXT));
        port = add(field("Port", InputType.TYPE_CLASS_NUMBER));
        transport = add(spinner(TRANSPORTS));
        extension = add(field("Extension", InputType.TYPE_CLASS_TEXT));
        authUser = add(field("Auth user (blank: extension)", InputType.TYPE_CLASS_TEXT));
        password = add(field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        displayName = add(field("Display name", InputType.TYPE_CLASS_TEXT));
        directoryUrl = add(field("Directory URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
        add(button(this, "Save account", v -> saveAccount()));

        add(text(this, "Audio and codecs", R.color.bia_gold, 18));
        add(text(this, "Codec profile", R.color.bia_text_muted, 14));
        codecProfile = add(spinner(CODEC_PROFILES));
        add(text(this, "Custom codecs, in order. Available: "
                + String.join(", ", engine.getAvailableAudioCodecNames()), R.color.bia_text_muted, 14));
        customCodecs = add(field("Custom codecs", InputType.TYPE_CLASS_TEXT));
        add(text(this, "Ringtone", R.color.bia_text_muted, 14));
        ringtoneMode = add(spinner(RING_MODES));
        add(text(this, "Mic gain (dB)", R.color.bia_text_muted, 14));
        // Thirteen entries "0" to "12", so a spinner position equals its dB value; savePreferences
        // stores the position and fillForm clamps it back into 0 to 12.
        String[] gains = new String[13];
        for (int i = 0; i < gains.length; i++) gains[i] = String.valueOf(i);
        micGain = add(spinner(gains));
        echoCancellation = add(check("Echo cancellation"));
        autoAnswer = add(check("Auto-answer intercom"));
        autoRecord = add(check("Record every call"));
        autoStart = add(check("Start on boot"));
        add(button(this, "Save preferences", v -> savePreferences()));
        codecSummary = add(text(this, "", R.color.bia_cyan, 14));

        add(text(this, "Team directory", R.color.bia_gold, 18));
        directoryTitle = add(text(this, "", R.color.bia_text_muted, 14));
        directoryRows = add(new LinearLayout(this));
        directoryRows.setOrientation(LinearLayout.VERTICAL);
        add(button(this, "Refresh directory", v -> loadDirectory()));

        add(text(this, "Call history", R.color.bia_gold, 18));
        historyRows = add(new LinearLayout(this));
        historyRows.setOrientation(LinearLayout.VERTICAL);
        add(button(this, "Clear history", v -> {
            // Clears storage first, then reloads so the emptied list is shown.
            CallHistoryStore.clear(this);
            loadHistory();
        }));

        // Filled before the listener is attached; if the spinner still reports its initial
        // selection, saveStatusMode sees an unchanged mode and returns.
        fillForm(config());
        statusMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveStatusMode(STATUS_MODES[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fetches in the background; rows appear when the callback runs on the UI thread.
        loadDirectory();
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener held only while resumed, so callbacks never update this screen while it is
        // paused.
        engine.addListener(this);
        showStatus();
        // Reloaded on every resume, since calls may have ended while another screen was in front.
        loadHistory();
    }

    @Override
    protected void onPause() {
        engine.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans or results without data are ignored.
        if (requestCode == REQUEST_QR && resultCode == RESULT_OK && data != null) {
            provision(data.getStringExtra(Intents.Scan.RESULT));
        }
    }

    @Override
    public void onRegistrationChanged(String text, boolean ok) {
        showStatus();
    }

    @Override
    public void onCallChanged(Call call, Call.State state, String msg) {
        // History changes only when a call ends or fails, so only those two states reload it.
        if (state == Call.State.End || state == Call.State.Error) loadHistory();
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    void provision(String raw) {
        show("Provisioning...", true);
        // The callbacks hop to the UI thread with runOnUiThread before touching any view.
        QrProvisioner.provisionFromRaw(this, raw, new QrProvisioner.Callback() {
            @Override
            public void onSuccess(SipAccountConfig config) {
                runOnUiThread(() -> {
                    fillForm(config);
                    show("Provisioned Ext " + config.extension + " on " + config.serverHost, true);
                    // Restarted with true once a new account is stored, then the directory is
                    // fetched from the new account's URL.
                    VoipCallService.ensureStarted(MainActivity.this, true);
                    loadDirectory();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> show(error, false));
            }
        });
    }

    private void saveAccount() {
        // Starts from the stored config, so fields not on the account form, such as status mode
        // and codec settings, keep their stored values.
        SipAccountConfig cfg = config();
        cfg.serverHost = host.getText().toString();
        try {
            // An empty or non-numeric port, such as "50x", is saved as 0.
            cfg.serverPort = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            cfg.serverPort = 0;
        }
        // The adapters hold String arrays, so the selected item casts to String.
        cfg.transport = (String) transport.getSelectedItem();
        cfg.extension = extension.getText().toString();
        cfg.authUsername = authUser.getText().toString();
        cfg.password = password.getText().toString();
        cfg.displayName = displayName.getText().toString();
        cfg.directoryUrl = directoryUrl.getText().toString();
        cfg.save(this);
        // Refilled from a fresh load, so the form shows what was stored rather than what was
        // typed.
        fillForm(config());
        show("Account saved", true);
        VoipCallService.ensureStarted(this, true);
        loadDirectory();
    }

    private void saveStatusMode(String mode) {
        SipAccountConfig cfg = config();
        // Returns early when the mode is unchanged, so re-selecting the same status does not save
        // or re-register.
        if (mode.equals(cfg.statusMode)) return;
        cfg.statusMode = mode;
        cfg.save(this);
        // Re-registers after saving so the engine picks up the new status mode.
        engine.refreshRegister();
        showStatus();
    }

    private void savePreferences() {
        SipAccountConfig cfg = config();
        cfg.codecProfile = (String) codecProfile.getSelectedItem();
        cfg.customCodecs = customCodecs.getText().toString();
        cfg.ringtoneMode = (String) ringtoneMode.getSelectedItem();
        // The position is used as the dB value directly, e.g. the fourth entry, "3", stores 3.
        cfg.micGainDb = micGain.getSelectedItemPosition();
        cfg.echoCancellation = echoCancellation.isChecked();
        cfg.autoAnswerIntercom = autoAnswer.isChecked();
        cfg.autoRecord = autoRecord.isChecked();
        cfg.autoStartOnBoot = autoStart.isChecked();
        cfg.save(this);
        // Codecs and audio preferences reach the engine only here, after the values are saved.
        engine.applyAudioCodecs(cfg);
        engine.applyAudioPreferences(cfg);
        fillForm(config());
        show("Preferences saved", true);
        showStatus();
    }

    private void dial(String target) {
        // makeCall returning false is the only failure reported; the target is quoted as typed.
        if (!engine.makeCall(target)) show("Can't call \"" + target + "\": check the account and the number", false);
    }

    private void checkServer() {
        SipAccountConfig cfg = config();
        show("Checking " + cfg.serverHost + "...", true);
        // The callback shows the check's message, green when reachable and red otherwise; the
        // latency value is not displayed.
        engine.runServerPingCheck(cfg.serverHost, cfg.serverPort, (reachable, latencyMs, msg) -> show(msg, reachable));
    }

    private void signOut() {
        // Stored account cleared before unregistering; the form then shows whatever load() returns
        // after the clear.
        SipAccountConfig.clear(this);
        engine.unregister();
        fillForm(config());
        show("Signed out", true);
    }

    private void exit() {
        // Shuts the engine down and stops the service before closing the screen.
        engine.shutdown();
        stopService(new Intent(this, VoipCallService.class));
        finish();
    }

    private void loadDirectory() {
        TeamDirectoryClient.fetchAsync(config().directoryUrl, (entries, fromServer) -> runOnUiThread(() -> {
            directoryTitle.setText(fromServer ? "From the server" : "Built-in list");
            // Cleared first so repeated refreshes do not stack rows.
            directoryRows.removeAllViews();
            for (TeamDirectoryClient.DirectoryEntry e : entries) {
                TextView row = text(this, e.name + " (" + e.extension + ")\n" + e.subtitle + " · " + e.status,
                        R.color.bia_text_white, 15);
                // Tapping an entry dials its extension.
                row.setOnClickListener(v -> dial(e.extension));
                directoryRows.addView(row);
            }
        }));
    }

    private void loadHistory() {
        historyRows.removeAllViews();
        // Times are formatted in the device time zone with US digits.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (CallHistoryStore.CallRecord r : CallHistoryStore.loadAll(this)) {
            // An empty recording path means no recording; recorded rows get a Play button beside
            // them.
            boolean recorded = !r.recordingPath.isEmpty();
            TextView row = text(this, r.direction + "  " + r.name + " (" + r.number + ")\n"
                    + time.format(new Date(r.timestampMs)) + " · " + r.durationSec / 60 + ":"
                    + String.format(Locale.US, "%02d", r.durationSec % 60) + (recorded ? " · recorded" : ""),
                    "MISSED".equals(r.direction) ? R.color.bia_rose : R.color.bia_text_white, 15);
            row.setOnClickListener(v -> dial(r.number));
            historyRows.addView(recorded ? row(this, row, button(this, "Play", v -> play(r.recordingPath))) : row);
        }
    }

    private void play(String path) {
        // A new player for each Play press; it is released on completion or on failure.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(MediaPlayer::release);
            // Synchronous prepare, so a bad path fails here and lands in the catch.
            player.prepare();
            player.start();
            show("Playing " + path, true);
        } catch (Exception e) {
            // Released on any failure so the player does not stay allocated.
            player.release();
            show("Can't play the recording: " + e.getMessage(), false);
        }
    }

    // ── Views ───────────────────────────────────────────────────────────────

    private SipAccountConfig config() {
        // Loads from storage on every call with no caching, so each caller sees the latest saved
        // values.
        return SipAccountConfig.load(this);
    }

    private void showStatus() {
        // Status line reads registration label · transport · codec badge.
        status.setText(engine.getLastRegLabel() + " · " + engine.getActiveTransportLabel() + " · "
                + config().getCodecShortBadge());
        codecSummary.setText("Enabled codecs: " + engine.getEnabledCodecsSummary());
    }

    private void show(String text, boolean ok) {
        message.setText(text);
        // ok picks green, otherwise red.
        message.setTextColor(getColor(ok ? R.color.bia_emerald : R.color.bia_rose));
    }

    private void fillForm(SipAccountConfig cfg) {
        host.setText(cfg.serverHost);
        port.setText(String.valueOf(cfg.serverPort));
        select(transport, TRANSPORTS, cfg.transport);
        extension.setText(cfg.extension);
        authUser.setText(cfg.authUsername);
        password.setText(cfg.password);
        displayName.setText(cfg.displayName);
        directoryUrl.setText(cfg.directoryUrl);
        select(statusMode, STATUS_MODES, cfg.statusMode);
        select(codecProfile, CODEC_PROFILES, cfg.codecProfile);
        customCodecs.setText(cfg.customCodecs);
        select(ringtoneMode, RING_MODES, cfg.ringtoneMode);
        // Clamped into the spinner's range: 15 selects "12" and -3 selects "0".
        micGain.setSelection(Math.max(0, Math.min(12, cfg.micGainDb)));
        echoCancellation.setChecked(cfg.echoCancellation);
        autoAnswer.setChecked(cfg.autoAnswerIntercom);
        autoRecord.setChecked(cfg.autoRecord);
        autoStart.setChecked(cfg.autoStartOnBoot);
    }

    private static void select(Spinner spinner, String[] items, String value) {
        // The stored value is uppercased with Locale.US before matching, and null matches as ""; a
        // value not in the list gives -1 and falls back to the first item.
        int i = Arrays.asList(items).indexOf(value == null ? "" : value.toUpperCase(Locale.US));
        spinner.setSelection(Math.max(0, i));
    }

    private void askPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECORD_AUDIO);
        // Notification permission is requested at runtime only from API 33.
        if (Build.VERSION.SDK_INT >= 33) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        // Already granted permissions are dropped, and the request (code 2) is sent only if any
        // remain.
        wanted.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), 2);
    }

    /**
     * Returns the same view with its own type, so fields can be assigned in the same line that
     * adds them.
     */
    private <V extends View> V add(V view) {
        content.addView(view);
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(getColor(R.color.bia_text_white));
        field.setHintTextColor(getColor(R.color.bia_text_muted));
        return field;
    }

    private Spinner spinner(String[] items) {
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        return spinner;
    }

    private CheckBox check(String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(getColor(R.color.bia_text_white));
        return box;
    }

    /**
     * Shared with CallActivity through static imports; the padding is in pixels.
     */
    static TextView text(Context context, String value, int colorRes, float sizeSp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(context.getColor(colorRes));
        view.setTextSize(sizeSp);
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    static Button button(Context context, String label, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(label);
        // Keeps labels as written instead of the theme's upper case.
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        return button;
    }

    static LinearLayout row(Context context, View... views) {
        LinearLayout row = new LinearLayout(context);
        for (View v : views) {
            // Zero width with weight 1 splits the row evenly among its views.
            row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
