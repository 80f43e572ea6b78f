/*
 * The host's part, played under Robolectric, and no more: the Expo / React Native app that loads
 * these modules. It creates the Expo modules listed in expo-module.config.json and the React
 * Native modules of AlipayPackage, runs their OnCreate, gives them a current activity with a launch
 * entry, calls their functions and waits for each promise, and collects the events they send.
 * start() is the app's start-up: AliyunPushPackage's lifecycle listeners get onCreate(app). The
 * rest plays the outside world: the network, pushes, the device's ad id, RECORD_AUDIO, the mic.
 */
package com.pribedor.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import com.alibaba.sdk.android.push.PushChannel
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import com.pribedor.aliyunpush.AliyunPushPackage
import com.pribedor.cn.alipay.AlipayPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleHolder
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class MainActivity : Activity()

class Host(val app: Application, private val log: (String) -> Unit = {}) {
  /** Events the modules sent, as "Module.event" and body, in order. */
  val events: MutableList<Pair<String, Map<String, Any?>?>> = java.util.Collections.synchronizedList(mutableListOf())
  val reactContext = ReactApplicationContext(app)
  private val appContext = AppContext(reactContext) { module, event, body ->
    events += "$module.$event" to body
    log("event $module.$event $body")
  }
  val expoModules: Map<String, ModuleHolder>
  val reactModules: Map<String, NativeModule>
  private val mic = LinkedBlockingQueue<Byte>()
  private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  @Suppress("DEPRECATION")
  private val network = connectivity.activeNetworkInfo

  init {
    val launcher = ComponentName(app, MainActivity::class.java)
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    reactContext.currentActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val config = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    expoModules = (0 until config.length()).map {
      ModuleHolder(Class.forName(config.getString(it)).getDeclaredConstructor().newInstance() as Module, appContext)
    }.associateBy { it.name }
    reactModules = AlipayPackage().createNativeModules(reactContext).associateBy { it.getName() }
    expoModules.values.forEach { it.onCreate() }
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        audioData[offsetInBytes] = mic.poll(20, TimeUnit.MILLISECONDS) ?: return 0
        var read = 1
        // feedMic adds under this lock, so one read takes all that one feed gave.
        synchronized(mic) {
          while (read < sizeInBytes) audioData[offsetInBytes + read] = mic.poll()?.also { read++ } ?: break
        }
        return read
      }
    })
  }

  fun start() = AliyunPushPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }

  /** A promise as the host sees it: settled with a value, or rejected with a code and message. */
  inner class Settled : expo.modules.kotlin.Promise, com.facebook.react.bridge.Promise {
    private val latch = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) = settle { this.value = value }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, cause: Throwable?) = settle {
      this.code = code
      this.message = message
    }

    private fun settle(set: () -> Unit) {
      if (latch.count > 0) set()
      latch.countDown()
    }

    fun await() = apply { idleUntil { latch.await(10, TimeUnit.MILLISECONDS) } }

    override fun toString() = when {
      latch.count > 0 -> "(no answer)"
      code != null -> "rejected $code: $message"
      else -> "$value"
    }
  }

  /** Calls "Module.function" with JavaScript's arguments and waits for its promise. */
  fun call(target: String, vararg args: Any?): Settled {
    val (moduleName, function) = target.split('.', limit = 2)
    val promise = Settled()
    val expoModule = expoModules[moduleName]
    val reactModule = reactModules[moduleName]
    val reactMethod = reactModule?.javaClass?.methods
      ?.firstOrNull { it.name == function && it.isAnnotationPresent(ReactMethod::class.java) }
    when {
      expoModule != null -> expoModule.call(function, args.toList(), promise)
      reactMethod != null -> reactMethod.invoke(reactModule, *args, promise)
      else -> promise.reject("ERR_FUNCTION_NOT_FOUND", "$target is not a function")
    }
    return promise.await()
  }

  /** Runs the main looper until done() or ten seconds have passed. */
  fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    do shadowOf(Looper.getMainLooper()).idle() while (!done() && System.currentTimeMillis() < end)
  }

  fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil { Thread.sleep(10).let { System.currentTimeMillis() >= end } }
  }

  @Suppress("DEPRECATION")
  fun setOnline(online: Boolean) {
    shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)
  }

  fun push(kind: String, fields: Map<String, String>, extras: Map<String, String> = emptyMap()) {
    PushChannel.deliver(app, kind, fields, extras)
    idleFor(50)
  }

  /** The device's ad id (null: no ad service), its limit flag, and how slowly the service answers. */
  fun setAdId(id: String?, limited: Boolean = false, delayMs: Long = 0) {
    Settings.Global.putString(app.contentResolver, "pps_oaid", id)
    Settings.Global.putString(app.contentResolver, "pps_track_limit", limited.toString())
    AdvertisingIdClient.responseDelayMs = delayMs
  }

  fun grantRecordAudio() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /** Feeds 16-bit little-endian samples to the microphone and lets the recorder read them. */
  fun feedMic(samples: List<Int>) {
    synchronized(mic) { samples.forEach { mic += it.toByte(); mic += (it shr 8).toByte() } }
    idleFor(200)
  }

  fun tray(): List<String> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { n ->
      val tap = n.contentIntent?.let { shadowOf(it).savedIntent }
      "channel=${n.channelId} title=${n.extras.getString("android.title")} text=${n.extras.getString("android.text")} " +
        "tap=${tap?.component?.className} ${tap?.extras?.keySet()?.associateWith { tap.extras?.get(it) }}"
    }
}
