/*
 * Tests three helpers in the kotlin.streams.jdk8 package: one creates a notification channel, one
 * stops the foreground state of the two linphone services, and one reads a ClassValue. The custom
 * runner changes only the class-loader configuration, so these helpers load inside the sandbox.
 * The test then calls each helper directly and checks its effect through Robolectric shadows.
 */
package com.welraria.voipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import kotlin.streams.jdk8.StreamsKtExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.linphone.core.tools.service.FileTransferService;
import org.linphone.core.tools.service.PushService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

@RunWith(KotlinHelpersTest.Runner.class)
public class KotlinHelpersTest {

    /** Lets the sandbox load the helpers in the kotlin package, which touch android classes. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder builder =
                    new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            // Removing the prefix makes the sandbox class loader load kotlin classes itself. Their
            // references to android classes then resolve to the sandbox's android classes.
            builder.packagesToNotAcquire.remove("kotlin.");
            // Sandboxes are shared by equal configurations, and the packages not acquired don't count there:
            // this runner, which the sandbox never loads anyway, makes the configuration one of its own.
            builder.doNotAcquireClass(Runner.class);
            return builder.build();
        }
    }

    @Test
    public void theHelpersCreateAChannelStopForegroundServicesAndReadAClassValue() {
        NotificationChannel channel = StreamsKtExternalSyntheticApiModelOutline0.createNotificationChannel(
                "calls", "Calls", NotificationManager.IMPORTANCE_HIGH);
        // Importance 4 is the value of NotificationManager.IMPORTANCE_HIGH.
        assertEquals("calls Calls 4", channel.getId() + " " + channel.getName() + " " + channel.getImportance());

        FileTransferService transfer = Robolectric.buildService(FileTransferService.class).create().get();
        // Each service is put into the foreground first, so isForegroundStopped can only turn true
        // through the helper's call.
        transfer.startForeground(1, new android.app.Notification());
        StreamsKtExternalSyntheticApiModelOutline0.stopFileTransferForeground(transfer, Service.STOP_FOREGROUND_REMOVE);
        assertTrue(shadowOf(transfer).isForegroundStopped());
        PushService push = Robolectric.buildService(PushService.class).create().get();
        push.startForeground(2, new android.app.Notification());
        StreamsKtExternalSyntheticApiModelOutline0.stopPushForeground(push, Service.STOP_FOREGROUND_REMOVE);
        assertTrue(shadowOf(push).isForegroundStopped());

        // computeValue returns the simple name, so for String.class the helper must return
        // "String".
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        assertEquals("String", StreamsKtExternalSyntheticApiModelOutline0.getCachedValue(names, String.class));
    }
}
