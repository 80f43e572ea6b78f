/*
 * Tests the Aliyun push module through Host. Registration at start-up decides isAvailable,
 * getDeviceId and account binding. Pushes of each kind become module events or tray notifications.
 * Events are held while no module is bound. The stubbed push service keeps its device id and
 * account in shared preferences and goes offline through Host.setOnline.
 */
package com.pribedor.aliyunpush

import android.app.NotificationManager
import com.pribedor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AliyunPushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host(app)

  // The only test that starts the app: the SDK's state lasts for the whole run.
  @Test
  fun startUpRegistersTheDeviceAndEnablesTheModule() {
    // Before start() the initialiser has not run, so the module reports unavailable and no device
    // id, and it rejects both account calls with ALIYUN_PUSH_NOT_INIT.
    assertEquals(false, host.call("AliyunPush.isAvailable").value)
    assertNull(host.call("AliyunPush.getDeviceId").value)
    assertEquals("ALIYUN_PUSH_NOT_INIT", host.call("AliyunPush.bindAccount", "alice").code)
    assertEquals("ALIYUN_PUSH_NOT_INIT", host.call("AliyunPush.unbindAccount").code)

    // Offline, the stub's register fails at once, so start emits onRegisterFailed. The SDK counts
    // as initialised all the same, so bindAccount passes the module's check and then fails in the
    // service, which has stored no device id.
    host.setOnline(false)
    host.start()
    assertEquals(
      "AliyunPush.onRegisterFailed" to mapOf("errorCode" to "NETWORK_UNAVAILABLE", "errorMessage" to "No network connection"),
      host.events.last(),
    )
    assertEquals("DEVICE_NOT_REGISTERED", host.call("AliyunPush.bindAccount", "alice").code)

    // The second start, now online, registers: the stub generates and stores a device id and the
    // initialiser emits it as onDeviceIdReady.
    host.setOnline(true)
    host.start()
    val (event, body) = host.events.last()
    assertEquals("AliyunPush.onDeviceIdReady", event)
    val deviceId = body!!["deviceId"] as String
    // The channel that the initialiser creates; the tray test expects notifications posted to this
    // same id.
    assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pribedor-aliyun-push"))
    assertEquals(true, host.call("AliyunPush.isAvailable").value)
    assertEquals(deviceId, host.call("AliyunPush.getDeviceId").value)
    // With an empty cached id, getDeviceId still answers the registered id and writes it back into
    // the cache.
    AliyunPushInitializer.cachedDeviceId = ""
    assertEquals(deviceId, host.call("AliyunPush.getDeviceId").value)
    assertEquals(deviceId, AliyunPushInitializer.cachedDeviceId)

    assertEquals("alice", host.call("AliyunPush.bindAccount", "alice").value)
    // An empty account fails in the stub's bindAccount with INVALID_ACCOUNT; unbind answers with
    // the account that was bound.
    assertEquals("INVALID_ACCOUNT", host.call("AliyunPush.bindAccount", "").code)
    assertEquals("alice", host.call("AliyunPush.unbindAccount").value)
  }

  @Test
  fun pushesReachTheModuleAsEventsAndInAppIsOnlyLogged() {
    // opened and noaction pass their extras on as a JSON string, so k=v arrives as {"k":"v"} and
    // no extras as "{}"; fields that were not sent arrive as null.
    host.push("opened", mapOf("title" to "T", "summary" to "S"), mapOf("k" to "v"))
    host.push("noaction", mapOf("title" to "T2"))
    host.push("removed", mapOf("messageId" to "m1"))
    host.push("message", mapOf("messageId" to "m2", "content" to "C"))
    // The in-app push gives neither an event nor a tray entry, so the list holds only the four
    // events above, in push order.
    host.push("inapp", mapOf("title" to "In"))
    assertEquals(
      listOf(
        "AliyunPush.onNotificationOpened" to mapOf("title" to "T", "summary" to "S", "extra" to "{\"k\":\"v\"}"),
        "AliyunPush.onNotificationOpened" to mapOf("title" to "T2", "summary" to null, "extra" to "{}"),
        "AliyunPush.onNotificationRemoved" to mapOf("messageId" to "m1"),
        "AliyunPush.onMessageReceived" to
          mapOf("messageId" to "m2", "appId" to null, "title" to null, "content" to "C", "traceInfo" to null),
      ),
      host.events,
    )
    assertTrue(host.tray().isEmpty())
  }

  @Test
  fun notificationIsPostedToTheTrayOpeningTheLaunchActivity() {
    // Plain notifications go to the tray rather than becoming events; tapping one opens the
    // launcher activity that Host registered, with the push's extras.
    host.push("notification", mapOf("title" to "Hello", "summary" to "World"), mapOf("orderId" to "42"))
    host.push("notification", mapOf("title" to "Next", "summary" to "Push"), mapOf("orderId" to "43"))
    // Sorted so that the check does not rest on the order in which the tray lists the
    // notifications.
    assertEquals(
      listOf(
        "channel=pribedor-aliyun-push title=Hello text=World tap=com.pribedor.example.MainActivity {orderId=42}",
        "channel=pribedor-aliyun-push title=Next text=Push tap=com.pribedor.example.MainActivity {orderId=43}",
      ),
      host.tray().sorted(),
    )
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun eventsWaitForAModuleAndOnlyTheBoundModuleUnbinds() {
    // onDestroy unbinds this Host's module, so the two removed pushes that follow reach no module
    // and are held rather than dropped.
    val first = host.expoModules.getValue("AliyunPush")
    first.onDestroy()
    host.push("removed", mapOf("messageId" to "q1"))
    host.push("removed", mapOf("messageId" to "q2"))
    assertTrue(host.events.isEmpty())

    // A new Host creates its own module, which receives the held events in the order they were
    // pushed.
    val second = Host(app)
    assertEquals(listOf("q1", "q2"), second.events.map { it.second!!["messageId"] })
    // Destroying the first, already unbound module again leaves the second bound: the live push
    // still reaches it.
    first.onDestroy()
    host.push("removed", mapOf("messageId" to "live"))
    assertEquals("live", second.events.last().second!!["messageId"])
  }
}
