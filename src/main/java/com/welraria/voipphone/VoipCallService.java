/*
 * Runs a foreground service that keeps a SIP engine initialised and a repeating alarm armed, and
 * holds static helpers for the incoming-call alert, the missed-call notice and the status
 * notification. onCreate builds the notification channels, enters the foreground, starts the
 * engine and aims a repeating alarm at KeepAliveReceiver, while onStartCommand repeats the init
 * and heartbeat and may re-register. An incoming call goes through startIncomingCallAlert, which
 * wakes the screen, starts a looping ringtone and vibration under RING_LOCK, posts a call-style
 * notification and opens CallActivity. The ringing state lives in static fields shared by every
 * caller, so silenceRingingOnly or stopRinging must run to free the player, vibrator, audio focus
 * and wake lock.
 */
package com.welraria.voipphone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

/**
 * A started service only: onBind returns null, so other code drives it through ensureStarted and
 * the static helpers rather than by binding.
 */
public class VoipCallService extends Service {

    /**
     * The system keeps user settings per channel ID, so the legacy IDs are used only to delete the
     * old channels in createChannels.
     */
    public static final String CHANNEL_SERVICE = "bia_voip_bg_silent_v3";
    public static final String CHANNEL_SERVICE_LEGACY = "bia_voip_service_channel";
    public static final String CHANNEL_INCOMING = "bia_voip_incoming_v2";
    public static final String CHANNEL_INCOMING_LEGACY = "bia_voip_incoming_channel";
    public static final String CHANNEL_MISSED = "bia_voip_missed_v1";
    
    /**
     * Separate IDs let the status, incoming and missed notifications be posted, replaced and
     * cancelled independently; posting again under the same ID replaces the earlier notification.
     */
    public static final int NOTIF_SERVICE_ID = 2026;
    public static final int NOTIF_INCOMING_ID = 2027;
    public static final int NOTIF_MISSED_ID = 2028;

    /**
     * Guards isRingingNow and the player, vibrator and focus request below; these are static, so
     * one ringing session is shared by the service and by any other caller of the static helpers.
     */
    private static final Object RING_LOCK = new Object();
    private static MediaPlayer activePlayer;
    private static Vibrator activeVibrator;
    private static AudioFocusRequest activeFocusRequest;
    private static boolean isRingingNow = false;
    /**
     * Static so that stopRinging can drop the lock through releaseScreenWakeLock without a service
     * instance.
     */
    private static PowerManager.WakeLock screenWakeLock;
    /**
     * Reopens the call screen when the device is unlocked or the screen turns on while
     * SipEngineManager still reports an incoming call. SCREEN_ON is delivered only to receivers
     * registered at run time, which is why this receiver is registered in onCreate.
     */
    private final BroadcastReceiver unlockReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null) return;

                    String action = intent.getAction();

                    if (Intent.ACTION_USER_PRESENT.equals(action)
                            || Intent.ACTION_SCREEN_ON.equals(action)) {

                        if (SipEngineManager.getInstance()
                                .getIncomingCall() != null) {

                            launchFullScreenCallActivity(context);
                        }
                    }
                }
            };
    /**
     * Records whether registerReceiver succeeded, so onDestroy unregisters only a receiver that
     * was actually registered; unregistering one that was not registered throws.
     */
    private boolean unlockReceiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground on API 26 and later, because a notification
        // posted to a channel that does not exist is not shown.
        createChannels(this);
        // Entering the foreground first, before the engine starts, meets the short deadline that
        // startForegroundService in ensureStarted sets on API 26 and later.
        startForeground(NOTIF_SERVICE_ID, buildServiceNotification(this, "Background VoIP active"));
        // init is also called from onStartCommand, so on a fresh start it runs twice in a row.
        SipEngineManager.getInstance().init(this);
        // Arms the repeating alarm early, so the heartbeat exists even if no start command
        // follows.
        scheduleKeepAliveHeartbeat(this);
        try {

            IntentFilter filter =
                    new IntentFilter();

            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);

            // If this throws, unlockReceiverRegistered stays false and the service keeps running
            // without the unlock relaunch.
            registerReceiver(unlockReceiver, filter);

            unlockReceiverRegistered = true;

        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SipEngineManager eng =
                SipEngineManager.getInstance();

        // A START_STICKY restart delivers a null intent, so init runs unconditionally and the
        // action check below guards against null.
        eng.init(this);

        if (intent != null &&
                "RE_REGISTER".equals(
                        intent.getAction())) {

            // Only an explicit RE_REGISTER start, which ensureStarted sends when reRegister is
            // true, reloads the saved account and registers again.
            eng.register(
                    SipAccountConfig.load(this)
            );
        }

        // Refreshes the foreground notification with the engine's latest registration label; a
        // null label is shown as Ready.
        updateStatusNotification(
                this,
                eng.getLastRegLabel()
        );

        // Each start re-arms the heartbeat, which also pushes its next firing a full interval out.
        scheduleKeepAliveHeartbeat(this);

        // START_STICKY asks the system to recreate the service after killing it, and that restart
        // arrives with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Only a configured account gets the delayed broadcast after the app's task is swiped
        // away.
        if (SipAccountConfig.load(this)
                .isConfigured()) {

            try {

                Intent serviceIntent =
                        new Intent(
                                getApplicationContext(),
                                KeepAliveReceiver.class
                        );

                // Request code 991 keeps this one-shot PendingIntent apart from the 990 heartbeat,
                // so setting it does not replace the repeating alarm that targets the same
                // receiver.
                PendingIntent pi =
                        PendingIntent.getBroadcast(
                                getApplicationContext(),
                                991,
                                serviceIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE
                        );

                AlarmManager am =
                        (AlarmManager)
                                getSystemService(
                                        ALARM_SERVICE
                                );

                if (am != null) {

                    // Fires once about 2.5 seconds after removal, e.g. at elapsed 50000 ms it is
                    // due at 52500 ms; ELAPSED_REALTIME_WAKEUP wakes the device if it is asleep.
                    am.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 2500L,
                            pi
                    );
                }

            } catch (Exception ignore) {
            }
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null refuses binding; the service runs only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering the receiver first keeps it from calling launchFullScreenCallActivity
        // after this instance is gone.
        if (unlockReceiverRegistered) {
            try {
                unregisterReceiver(unlockReceiver);
            } catch (Exception ignore) {
            }

            unlockReceiverRegistered = false;
        }
        // The static player, vibrator, focus request and wake lock would otherwise outlive this
        // instance, so they are freed here.
        stopRinging(this);
        super.onDestroy();
    }

    /**
     * Opens CallActivity from any context; a null context does nothing, and any exception is
     * swallowed, so callers cannot tell whether the screen opened.
     */
    public static void launchFullScreenCallActivity(Context context) {

        if (context == null) return;

        try {

            Intent intent =
                    new Intent(
                            context.getApplicationContext(),
                            CallActivity.class
                    );

            // NEW_TASK is needed because the start comes from the application context;
            // REORDER_TO_FRONT and SINGLE_TOP reuse an existing CallActivity instead of stacking
            // another, and NO_USER_ACTION marks the launch as not caused by the user.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION
            );

            context.getApplicationContext()
                    .startActivity(intent);

        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the display on for up to 15 seconds; a missing PowerManager or any exception leaves
     * the screen as it was.
     */
    private static void wakeScreenForIncomingCall(Context context) {
        try {
            PowerManager pm =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (pm == null) return;

            // Drops any lock left from an earlier call, so the static field never loses track of a
            // held lock.
            releaseScreenWakeLock();

            // ACQUIRE_CAUSES_WAKEUP turns the display on at acquire time, and ON_AFTER_RELEASE
            // lets it stay on briefly after the lock ends instead of going dark at once.
            screenWakeLock =
                    pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            "BIAPhone:IncomingWake"
                    );

            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            screenWakeLock.setReferenceCounted(false);

            /*
             * Wake the screen briefly for the incoming call.
             */
            screenWakeLock.acquire(15_000L);

        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call with no lock held; the null and isHeld checks skip release in that case.
     */
    private static void releaseScreenWakeLock() {
        try {
            if (screenWakeLock != null
                    && screenWakeLock.isHeld()) {
                screenWakeLock.release();
            }
        } catch (Exception ignored) {
        }

        // Cleared even when release throws, so the next wake always starts from a new lock.
        screenWakeLock = null;
    }

    /**
     * Starts the service or delivers a new start command to the running one; with reRegister true,
     * onStartCommand also registers the saved account again.
     */
    public static void ensureStarted(Context ctx, boolean reRegister) {

        Intent i =
                new Intent(ctx, VoipCallService.class);

        if (reRegister) {

            i.setAction("RE_REGISTER");
        }

        try {

            // API 26 and later refuse startService from an app in the background, so
            // startForegroundService is used, and the startForeground call in onCreate fulfils it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ctx.startForegroundService(i);

            } else {

                ctx.startService(i);
            }

        } catch (Exception ignore) {
        }
    }

    /**
     * Arms a wake-up alarm that broadcasts to KeepAliveReceiver about every 15 minutes.
     */
    public static void scheduleKeepAliveHeartbeat(Context ctx) {

        try {

            AlarmManager am =
                    (AlarmManager)
                            ctx.getApplicationContext()
                                    .getSystemService(
                                            ALARM_SERVICE
                                    );

            if (am == null) {

                return;
            }

            Intent i =
                    new Intent(
                            ctx.getApplicationContext(),
                            KeepAliveReceiver.class
                    );

            // The fixed request code 990 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
            // every call, and AlarmManager replaces an existing alarm for the same PendingIntent,
            // so repeated calls reschedule rather than stack.
            PendingIntent pi =
                    PendingIntent.getBroadcast(
                            ctx.getApplicationContext(),
                            990,
                            i,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE
                    );

            // The first firing comes one interval from now, and the system may batch it inexactly.
            long repeatingMs =
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES;

            // Example: called at elapsed 100000 ms, the first firing is due near 1000000 ms, then
            // roughly every 900000 ms after that.
            am.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + repeatingMs,
                    repeatingMs,
                    pi
            );

        } catch (Exception ignore) {
        }
    }

    /**
     * Called from onCreate and from each notification helper, so it must be safe to repeat; below
     * API 26 channels do not exist and the method returns at once.
     */
    public static void createChannels(Context ctx) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            return;
        }

        NotificationManager nm =
                (NotificationManager)
                        ctx.getSystemService(
                                NOTIFICATION_SERVICE
                        );

        if (nm == null) {

            return;
        }

         // Deleting the legacy channels leaves only the current channel IDs in system settings.
         try {
			nm.deleteNotificationChannel(CHANNEL_SERVICE_LEGACY);
		} catch (Exception ignore) {
		}
		try {
			nm.deleteNotificationChannel(CHANNEL_INCOMING_LEGACY);
		} catch (Exception ignore) {
		}

        // Re-creating a channel that already exists keeps its earlier sound, vibration and
        // importance, so the settings below take effect only when the ID is first created;
        // IMPORTANCE_MIN keeps the service notice out of the status bar.
        NotificationChannel serviceChannel =
                new NotificationChannel(
                        CHANNEL_SERVICE,
                        "Background VoIP Service",
                        NotificationManager.IMPORTANCE_MIN
                );

        serviceChannel.setDescription(
                "Silent background VoIP listener (no status bar icon)"
        );

        serviceChannel.setSound(null, null);

        serviceChannel.enableVibration(false);

        serviceChannel.setShowBadge(false);

        serviceChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
        );

        nm.createNotificationChannel(serviceChannel);

        // IMPORTANCE_HIGH lets the incoming alert appear as a heads-up notification over the
        // current screen.
        NotificationChannel incomingChannel =
                new NotificationChannel(
                        CHANNEL_INCOMING,
                        "Incoming Calls",
                        NotificationManager.IMPORTANCE_HIGH
                );

        incomingChannel.setDescription(
                "Full-screen incoming VoIP call alerts"
        );

        incomingChannel.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC
        );

        // Play our own ringer/vibration sequence so
        // it can be stopped immediately on answer/decline.
        incomingChannel.setSound(null, null);

        incomingChannel.enableVibration(false);

        nm.createNotificationChannel(incomingChannel);

        // Default importance lets the missed notice make the channel's standard alert and show a
        // badge, unlike the silent service channel.
        NotificationChannel missedCallChannel =
                new NotificationChannel(
                        CHANNEL_MISSED,
                        "Missed Calls",
                        NotificationManager.IMPORTANCE_DEFAULT
                );

        missedCallChannel.setDescription(
                "Alerts when an incoming BIA VoIP call was missed"
        );

        missedCallChannel.setShowBadge(true);

        nm.createNotificationChannel(missedCallChannel);
    }

    /**
     * Builds, but does not post, the silent ongoing notification used for startForeground and for
     * later status updates; tapping it opens MainActivity.
     */
    public static Notification buildServiceNotification(Context ctx, String text) {

        // Request code 0 is not used by any other PendingIntent in this class, so the status
        // notice's content intent is not overwritten by the others.
        PendingIntent pi =
                PendingIntent.getActivity(
                        ctx,
                        0,
                        new Intent(
                                ctx,
                                MainActivity.class
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        // FOREGROUND_SERVICE_DEFERRED lets the system hold back the notice briefly after the
        // service starts, and setSilent keeps each status update from sounding or vibrating.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        ctx,
                        CHANNEL_SERVICE
                )
                        .setContentTitle(
                                "BIA Phone"
                        )
                        .setContentText(
                                text == null
                                        ? "Ready"
                                        : text
                        )
                        .setSmallIcon(
                                R.mipmap.ic_launcher
                        )
                        .setContentIntent(
                                pi
                        )
                        .setPriority(
                                NotificationCompat.PRIORITY_MIN
                        )
                        .setForegroundServiceBehavior(
                                NotificationCompat
                                        .FOREGROUND_SERVICE_DEFERRED
                        )
                        .setVisibility(
                                NotificationCompat
                                        .VISIBILITY_SECRET
                        )
                        .setShowWhen(false)
                        .setBadgeIconType(
                                NotificationCompat
                                        .BADGE_ICON_NONE
                        )
                        .setOngoing(true)
                        .setSilent(true);

        return builder.build();
    }

    /**
     * Reposts under NOTIF_SERVICE_ID, which replaces the notification given to startForeground so
     * that only its text changes; createChannels runs first in case this is called before the
     * service has created them.
     */
    public static void updateStatusNotification(Context ctx, String status) {

        if (ctx == null) {

            return;
        }

        createChannels(ctx);

        NotificationManager nm =
                (NotificationManager)
                        ctx.getSystemService(
                                NOTIFICATION_SERVICE
                        );

        if (nm == null) {

            return;
        }

        try {
			// Rebuilds the whole notification each time, since the builder keeps no state between
			// calls.
			Notification notification =
					buildServiceNotification(
							ctx,
							status
					);

			nm.notify(
					NOTIF_SERVICE_ID,
					notification
			);
		} catch (Exception ignore) {
		}
    }


    /**
     * Posts a single missed-call notice with a Call Back action; a newer missed call replaces the
     * older notice because the ID is fixed.
     */
    public static void showMissedCallNotification(
            Context ctx,
            String callerName,
            String callerNumber
    ) {

        if (ctx == null) return;

        Context appCtx =
                ctx.getApplicationContext();

        createChannels(appCtx);

        // Request code 20 keeps this content intent apart from the status notice's code 0, which
        // also opens MainActivity.
        PendingIntent openPending =
                PendingIntent.getActivity(
                        appCtx,
                        20,
                        new Intent(
                                appCtx,
                                MainActivity.class
                        ).addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        Intent callbackIntent =
                new Intent(
                        appCtx,
                        CallActionReceiver.class
                );

        callbackIntent.setAction(
                CallActionReceiver.ACTION_CALLBACK
        );

        callbackIntent.putExtra(
                CallActionReceiver.EXTRA_NUMBER,
                callerNumber
        );

        // Request code 21 with FLAG_UPDATE_CURRENT means the Call Back action always carries the
        // latest callerNumber, matching the one notice that NOTIF_MISSED_ID keeps replacing.
        PendingIntent callbackPending =
                PendingIntent.getBroadcast(
                        appCtx,
                        21,
                        callbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        String displayName;

        // A blank name, or one equal to the number, shows just the number; otherwise both, e.g.
        // name "Front Desk" with number "1001" gives "Front Desk (1001)".
        if (callerName == null ||
                callerName.trim().length() == 0 ||
                callerName.equals(callerNumber)) {

            displayName =
                    callerNumber;
        } else {

            displayName =
                    callerName
                            + " ("
                            + callerNumber
                            + ")";
        }

        // Auto-cancel dismisses the notice when its body is tapped; tapping the Call Back action
        // does not dismiss it by itself.
        Notification notification =
                new NotificationCompat.Builder(
                        appCtx,
                        CHANNEL_MISSED
                )
                        .setSmallIcon(
                                R.mipmap.ic_launcher
                        )
                        .setContentTitle(
                                "Missed VoIP Call"
                        )
                        .setContentText(
                                displayName
                        )
                        .setAutoCancel(true)
                        .setContentIntent(
                                openPending
                        )
                        .addAction(
                                0,
                                "Call Back",
                                callbackPending
                        )
                        .build();

        NotificationManager nm =
                (NotificationManager)
                        appCtx.getSystemService(
                                NOTIFICATION_SERVICE
                        );

        if (nm != null) {

            try {

                nm.notify(
                        NOTIF_MISSED_ID,
                        notification
                );

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes the missed-call notice; a null context or a missing NotificationManager does
     * nothing.
     */
    public static void cancelMissedCallNotification(
            Context ctx
    ) {

        if (ctx == null) return;

        NotificationManager nm =
                (NotificationManager)
                        ctx.getApplicationContext()
                                .getSystemService(
                                        NOTIFICATION_SERVICE
                                );

        if (nm == null) return;

        try {

            nm.cancel(
                    NOTIF_MISSED_ID
            );

        } catch (Exception ignored) {
        }
    }

/**
 * Raises every part of the incoming-call alert in order: channels, screen wake, ringing,
 * notification, then a direct CallActivity launch; a null context does nothing.
 */
public static void startIncomingCallAlert(Context ctx, String callerName, String callerNumber) {

        if (ctx == null) {
            return;
        }

        Context app = ctx.getApplicationContext();
        createChannels(app);

    /*
     * Turn the display on for the incoming call.  The full-screen
     * intent opens the answer/decline UI; this short wake lock
     * powers the screen on immediately.
     */
        wakeScreenForIncomingCall(app);

        // The flag stays set until silenceRingingOnly clears it, so a repeated alert does not
        // start a second player or vibration; it is set even when startSingleSystemRingtone
        // returns without sound, as in silent mode.
        synchronized (RING_LOCK) {
            if (!isRingingNow) {
                isRingingNow = true;
                startSingleSystemRingtone(app);
            }
        }

        Intent fullIntent =
                new Intent(
                        app,
                        CallActivity.class
                );

        fullIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );

        // Request code 10 is shared by the full-screen intent and the content intent, so both open
        // the same CallActivity launch.
        PendingIntent fullPending =
                PendingIntent.getActivity(
                        app,
                        10,
                        fullIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        Intent answerIntent =
                new Intent(
                        app,
                        CallActionReceiver.class
                );

        answerIntent.setAction(
                CallActionReceiver.ACTION_ANSWER
        );

        // Answer and decline use their own request codes, 11 and 12, so updating one PendingIntent
        // never alters the other.
        PendingIntent answerPending =
                PendingIntent.getBroadcast(
                        app,
                        11,
                        answerIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        Intent declineIntent =
                new Intent(
                        app,
                        CallActionReceiver.class
                );

        declineIntent.setAction(
                CallActionReceiver.ACTION_DECLINE
        );

        PendingIntent declinePending =
                PendingIntent.getBroadcast(
                        app,
                        12,
                        declineIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );

        String displayName;

        // A trimmed name is preferred; a null or blank name falls back to the number.
        if (callerName != null &&
                callerName.trim().length() != 0) {

            displayName =
                    callerName.trim();
        } else {

            displayName =
                    callerNumber;
        }

        // CallStyle needs a Person with a name; marking it important may raise the notification's
        // ranking.
        Person caller =
                new Person.Builder()
                        .setName(
                                displayName
                        )
                        .setImportant(true)
                        .build();

        // CallStyle.forIncomingCall takes decline before answer and supplies both buttons. The
        // notification is silent because sound and vibration come from startSingleSystemRingtone,
        // and it is ongoing so it stays until stopRinging cancels NOTIF_INCOMING_ID.
        NotificationCompat.Builder incomingBuilder =
                new NotificationCompat.Builder(
                        app,
                        CHANNEL_INCOMING
                )
                        .setSmallIcon(
                                R.mipmap.ic_launcher
                        )
                        .setContentTitle(
                                "Incoming BIA VoIP Call"
                        )
                        .setContentText(
                                displayName
                                        + " ("
                                        + callerNumber
                                        + ")"
                        )
                        .setStyle(
                                NotificationCompat.CallStyle.forIncomingCall(
                                        caller,
                                        declinePending,
                                        answerPending
                                )
                        )
                        .setPriority(
                                NotificationCompat.PRIORITY_MAX
                        )
                        .setCategory(
                                NotificationCompat.CATEGORY_CALL
                        )
                        .setVisibility(
                                NotificationCompat.VISIBILITY_PUBLIC
                        )
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setSilent(true)
                        .setSound(null)
                        .setVibrate(null)
                        .setFullScreenIntent(
                                fullPending,
                                true
                        )
                        .setContentIntent(
                                fullPending
                        );

        Notification incomingCallNotification =
                incomingBuilder.build();

        NotificationManager nm =
                (NotificationManager)
                        app.getSystemService(
                                NOTIFICATION_SERVICE
                        );

        if (nm != null) {

            try {

                nm.notify(
                        NOTIF_INCOMING_ID,
                        incomingCallNotification
                );

            } catch (Exception ignored) {
            }
        }

        // CallActivity is also started directly, in addition to the full-screen intent on the
        // notification.
        launchFullScreenCallActivity(
                app
        );
    }

    /**
     * Runs only inside RING_LOCK. A silent ringtone mode or a silent ringer gives nothing; ringer
     * vibrate, or a vibrate ringtone mode, gives vibration only; otherwise a looping ringtone plus
     * vibration.
     */
    private static void startSingleSystemRingtone(Context ctx) {

        try {

            SipAccountConfig cfg =
                    SipAccountConfig.load(ctx);

            if (SipAccountConfig.RING_SILENT.equalsIgnoreCase(cfg.ringtoneMode)) {
                return;
            }

            AudioManager am =
                    (AudioManager) ctx.getSystemService(AUDIO_SERVICE);

            // Without an AudioManager the ringer is treated as normal, so the configured mode
            // alone decides.
            int ringerMode =
                    am != null
                            ? am.getRingerMode()
                            : AudioManager.RINGER_MODE_NORMAL;

            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }

            AudioAttributes attrs =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            if (ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                    !SipAccountConfig.RING_VIBRATE.equalsIgnoreCase(cfg.ringtoneMode)) {

                if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Transient focus is stored in activeFocusRequest so that silenceRingingOnly
                    // can abandon the same request object.
                    activeFocusRequest =
                            new AudioFocusRequest.Builder(
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                            )
                                    .setAudioAttributes(attrs)
                                    .setWillPauseWhenDucked(false)
                                    .build();

                    am.requestAudioFocus(activeFocusRequest);
                }

                // Falls back to the system default ringtone URI when the user's actual ringtone
                // cannot be read; if both are null, only vibration follows.
                Uri ringUri =
                        RingtoneManager.getActualDefaultRingtoneUri(
                                ctx,
                                RingtoneManager.TYPE_RINGTONE
                        );

                if (ringUri == null) {
                    ringUri =
                            RingtoneManager.getDefaultUri(
                                    RingtoneManager.TYPE_RINGTONE
                            );
                }

                if (ringUri != null) {

                    // If setup fails, the player is released before the rethrow, so the outer
                    // catch ends the method without leaving it open; vibration is then skipped as
                    // well.
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setAudioAttributes(attrs);
                        player.setDataSource(ctx, ringUri);
                        player.setLooping(true);
                        player.prepare();
                        player.start();
                    } catch (Exception e) {
                        player.release();
                        throw e;
                    }

                    // Stored only after start succeeds, so activePlayer never refers to a released
                    // player.
                    activePlayer = player;
                }
            }

            // API 31 and later reach the vibrator through VibratorManager; older versions use the
            // legacy service.
            Vibrator vib;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                VibratorManager vm =
                        (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);

                vib =
                        vm != null
                                ? vm.getDefaultVibrator()
                                : null;

            } else {

                vib =
                        (Vibrator) ctx.getSystemService(VIBRATOR_SERVICE);
            }

            if (vib == null || !vib.hasVibrator()) {
                return;
            }

            // Stored before vibrating so that silenceRingingOnly can cancel it even if the vibrate
            // call below throws.
            activeVibrator = vib;

            // Pattern: wait 0 ms, vibrate 800 ms, pause 1000 ms, giving a 1.8-second cycle.
            long[] pattern =
                    new long[] {0, 800, 1000};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Repeat index 0 loops the whole pattern until activeVibrator.cancel runs in
                // silenceRingingOnly.
                vib.vibrate(
                        VibrationEffect.createWaveform(
                                pattern,
                                0
                        ),
                        attrs
                );

            } else {

                vib.vibrate(pattern, 0);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Stops ONLY ringtone + vibration and releases
     * the audio focus. The incoming call
     * notification is left in place.
     */
    public static void silenceRingingOnly(Context ctx) {

        // Holds RING_LOCK, so it cannot interleave with a start in startIncomingCallAlert;
        // clearing isRingingNow lets the next alert ring again.
        synchronized (RING_LOCK) {
            isRingingNow = false;

            try {
                if (activePlayer != null) {
                    if (activePlayer.isPlaying()) {
                        activePlayer.stop();
                    }

                    // reset then release frees the native player; the field is nulled outside the
                    // try, so a failing stop or release still leaves no stale reference.
                    activePlayer.reset();
                    activePlayer.release();
                }
            } catch (Exception ignored) {
            }

            activePlayer = null;

            try {
                if (activeVibrator != null) {
                    activeVibrator.cancel();
                }
            } catch (Exception ignored) {
            }

            activeVibrator = null;

            // abandonAudioFocusRequest needs the same object given to requestAudioFocus, so it
            // uses the stored activeFocusRequest; a null context skips this but still clears the
            // field.
            if (ctx != null &&
                    activeFocusRequest != null &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                try {

                    AudioManager am =
                            (AudioManager)
                                    ctx.getApplicationContext()
                                            .getSystemService(AUDIO_SERVICE);

                    if (am != null) {

                        am.abandonAudioFocusRequest(
                                activeFocusRequest
                        );
                    }

                } catch (Exception ignored) {
                }
            }

            activeFocusRequest = null;

        }
    }

    /**
     * Ends the whole alert: silences ringing, drops the screen wake lock, then removes the
     * incoming-call notification.
     */
    public static void stopRinging(Context ctx) {

        silenceRingingOnly(ctx);
        releaseScreenWakeLock();

        // A null context still silences ringing and drops the wake lock; only the notification
        // cancel needs a context.
        if (ctx == null) {
            return;
        }

        /*
         * Clear the incoming call notification.
         */
        NotificationManager nm =
                (NotificationManager)
                        ctx.getApplicationContext()
                                .getSystemService(
                                        NOTIFICATION_SERVICE
                                );

        if (nm == null) {
            return;
        }

        try {
            // Cancelling by NOTIF_INCOMING_ID removes the ongoing call notification, which cannot
            // be swiped away because it is set ongoing.
            nm.cancel(
                    NOTIF_INCOMING_ID
            );
        } catch (Exception ignored) {
        }
    }

}
