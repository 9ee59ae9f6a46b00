/*
 * Checks the service's background behaviour: its foreground notification text after registration,
 * the repeating heartbeat alarm re-registering, the restart alarm on task removal depending on a
 * saved account, boot start depending on autoStartOnBoot, and a screen-on broadcast reopening
 * CallActivity while a call rings.
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pbx.OfficePbx;

public class BackgroundTest extends AppTest {

    /**
     * Selects alarms by repeat interval; an interval of 0 picks the one-shot alarms.
     */
    private List<ScheduledAlarm> alarms(long interval) {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == interval).collect(Collectors.toList());
    }

    @Test
    public void theServiceRunsInTheForegroundAndItsNotificationFollowsRegistration() {
        account().save(app);
        VoipCallService.ensureStarted(app, true);
        runServices();
        assertEquals(VoipCallService.NOTIF_SERVICE_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification status = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(VoipCallService.NOTIF_SERVICE_ID);
        assertEquals("Registered — Ext 201 (UDP)", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theHeartbeatAlarmRefreshesRegistration() throws Exception {
        account().save(app);
        VoipCallService.ensureStarted(app, false);
        runServices();
        // 15 * 60 * 1000 = 900000 ms.
        List<ScheduledAlarm> heartbeat = alarms(15 * 60 * 1000L);
        assertEquals(1, heartbeat.size());
        // A PBX is started again before the alarm fires, and the assertion checks that this
        // instance sees 201 register.
        pbx = OfficePbx.start(HOST).listen("UDP", 5060).extension("201", "secret");
        heartbeat.get(0).operation.send();
        idle();
        assertTrue(pbx.isRegistered("201"));
    }

    @Test
    public void removingTheTaskSetsTheRestartAlarmOnlyWithAnAccount() {
        VoipCallService.ensureStarted(app, false);
        runServices();
        service.get().onTaskRemoved(null);
        // Without a saved account no one-shot alarm is set.
        assertTrue(alarms(0).isEmpty());

        account().save(app);
        service.get().onTaskRemoved(null);
        // Expected 2500 ms after the current elapsed time; this relies on the test clock not
        // moving between the call and the assertion.
        assertEquals(SystemClock.elapsedRealtime() + 2500, alarms(0).get(0).getTriggerAtMs());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartIsOn() {
        SipAccountConfig cfg = account();
        cfg.autoStartOnBoot = false;
        cfg.save(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        cfg.autoStartOnBoot = true;
        cfg.save(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(VoipCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void turningTheScreenOnWhileACallRingsBringsTheCallScreenBack() {
        account().save(app);
        VoipCallService.ensureStarted(app, true);
        runServices();
        pbx.party("400", "Huda").call("201");
        idle();
        // Earlier starts are cleared so only the activity started by the screen-on broadcast is
        // checked.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(CallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
