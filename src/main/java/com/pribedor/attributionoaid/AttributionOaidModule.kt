/*
 * Defines an Expo module named AttributionOaid with two async functions. Both read the OAID
 * through an OaidProviderChain that holds one HuaweiOaidProvider. getOaidInfo resolves the full
 * result as converted by toBridgeValue, while getOaid resolves just the id, or null unless the
 * status is OK. Reads run in a scope the module owns and cancels in OnDestroy.
 */
package com.pribedor.attributionoaid

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AttributionOaidModule : Module() {
  /**
   * SupervisorJob keeps one failed read from cancelling later ones; Default runs provider work off
   * the JS thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val providerChain = OaidProviderChain(
    listOf(
      HuaweiOaidProvider(),
    ),
  )

  override fun definition() = ModuleDefinition {
    Name("AttributionOaid")

    AsyncFunction("getOaidInfo") { promise: Promise ->
      readOaid { result ->
        promise.resolve(result.toBridgeValue())
      }
    }

    AsyncFunction("getOaid") { promise: Promise ->
      readOaid { result ->
        promise.resolve(result.id.takeIf { result.status == OaidReadStatus.OK })
      }
    }

    OnDestroy {
      scope.cancel()
    }
  }

  // Reads the OAID off the caller's thread; any failure is reported as an ERROR result.
  private fun readOaid(resolve: (OaidReadResult) -> Unit) {
    // Without a React context no read is attempted, and UNAVAILABLE is resolved at once on the
    // calling thread.
    val context = appContext.reactContext?.applicationContext
    if (context == null) {
      resolve(OaidReadResult(status = OaidReadStatus.UNAVAILABLE))
      return
    }
    scope.launch {
      val result = try {
        providerChain.read(context)
      } catch (e: Throwable) {
        OaidReadResult(status = OaidReadStatus.ERROR)
      }
      resolve(result)
    }
  }
}
