/*
 * Static one-line forwarders to platform calls (a ClassValue lookup, stopForeground on two
 * services, NotificationChannel creation), keeping no state.
 */
package kotlin.streams.jdk8

import android.app.NotificationChannel
import org.linphone.core.tools.service.FileTransferService
import org.linphone.core.tools.service.PushService

object StreamsKtExternalSyntheticApiModelOutline0 {
  // The cache is the ClassValue held by kotlinx.coroutines' ClassValueCtorCache
  @JvmStatic
  fun getCachedValue(cache: ClassValue<*>, c: Class<*>): Any? = cache.get(c)

  @JvmStatic
  fun stopFileTransferForeground(service: FileTransferService, flags: Int) {
    // The int flags are passed unchanged to the flags overload of stopForeground.
    service.stopForeground(flags)
  }

  @JvmStatic
  fun stopPushForeground(service: PushService, flags: Int) {
    service.stopForeground(flags)
  }

  /**
   * NotificationChannel exists only from API 26, so callers must check the SDK level first.
   */
  @JvmStatic
  fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
}
