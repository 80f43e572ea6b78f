/*
 * Exposes a React Native method that passes an order string to the Alipay SDK's PayTask and
 * settles a JS promise with the outcome. payV2 first requires a host activity, then runs the
 * blocking SDK call on a new thread and copies three result keys into a bridge map. Each call that
 * has an activity starts its own thread.
 */
package com.pribedor.cn.alipay

import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Thin wrapper around Alipay's Android SDK.
 *
 * API surface exposed to JS:
 *   AlipayModule.payV2(orderString: String): Promise<{resultStatus, result, memo}>
 */
class AlipayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = NAME

    @ReactMethod
    fun payV2(orderString: String, promise: Promise) {
        // The activity is captured before the thread starts; without one, the promise is rejected
        // at once.
        val activity = currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "No current activity to host Alipay SDK")
            return
        }
        // PayTask.payV2 blocks until the payment finishes, so run it on a background thread.
        Thread {
            try {
                val task = PayTask(activity)
                val result = task.payV2(orderString, true)
                val map = Arguments.createMap().apply {
                    // A missing key becomes an empty string, so JS always receives all three
                    // fields.
                    putString("resultStatus", result["resultStatus"] ?: "")
                    putString("result", result["result"] ?: "")
                    putString("memo", result["memo"] ?: "")
                }
                promise.resolve(map)
            } catch (t: Throwable) {
                // Any Throwable rejects the promise instead of escaping the background thread; a
                // null message falls back to fixed text.
                promise.reject("E_ALIPAY_SDK", t.message ?: "Alipay payV2 threw", t)
            }
        }.start()
    }

    companion object {
        const val NAME = "AlipayModule"
    }
}
