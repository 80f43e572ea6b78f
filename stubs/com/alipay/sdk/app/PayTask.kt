/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt here). payV2 reads the order
 * string's key=value pairs, throws on a malformed one, and always answers unpaid: resultStatus
 * 6001 (cancelled by the user) with the order's out_trade_no in the memo.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
  fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
    val order = orderInfo.split('&').filter { it.isNotEmpty() }.associate {
      val pair = it.split('=', limit = 2)
      require(pair.size == 2 && pair[0].isNotEmpty()) { "Malformed order string near \"$it\"" }
      pair[0] to pair[1]
    }
    return mapOf(
      "resultStatus" to "6001",
      "result" to "",
      "memo" to "Payment not completed for order ${order["out_trade_no"] ?: "(no out_trade_no)"}",
    )
  }
}
