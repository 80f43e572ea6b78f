/*
 * Forwards push events to the currently bound AliyunPushModule, queuing events emitted while none
 * is bound and replaying them in arrival order when a module binds; bind, unbind and emit are
 * synchronized.
 */
package com.pribedor.aliyunpush

import android.os.Bundle
import java.util.concurrent.ConcurrentLinkedQueue

object AliyunPushEventBus {
  private var module: AliyunPushModule? = null
  // Events emitted while no module is bound, delivered on the next bind.
  private val pending = ConcurrentLinkedQueue<Pair<String, Bundle>>()

  @Synchronized
  fun bind(module: AliyunPushModule) {
    this.module = module
    while (true) {
      // poll returns null once the queue is empty, which ends the drain.
      val (eventName, payload) = pending.poll() ?: break
      sendInternal(module, eventName, payload)
    }
  }

  @Synchronized
  fun unbind(module: AliyunPushModule) {
    // Identity check keeps a late unbind from an older module from clearing a newer binding.
    if (this.module === module) {
      this.module = null
    }
  }

  @Synchronized
  fun emit(eventName: String, payload: Bundle) {
    val currentModule = module
    if (currentModule == null) {
      pending.add(eventName to payload)
      return
    }
    sendInternal(currentModule, eventName, payload)
  }

  private fun sendInternal(
    module: AliyunPushModule,
    eventName: String,
    payload: Bundle,
  ) {
    // Delivery failures are ignored.
    runCatching {
      module.sendEvent(eventName, bundleToMap(payload))
    }
  }

  private fun bundleToMap(bundle: Bundle): Map<String, Any?> {
    // Copies each Bundle entry into a plain map for sendEvent.
    val map = HashMap<String, Any?>(bundle.size())
    for (key in bundle.keySet()) {
      map[key] = bundle[key]
    }
    return map
  }
}
