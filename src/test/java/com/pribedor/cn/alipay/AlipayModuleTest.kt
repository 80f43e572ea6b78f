/*
 * Tests AlipayModule.payV2 through Host against the PayTask stub, which always answers 6001 and
 * throws on a malformed order string.
 */
package com.pribedor.cn.alipay

import com.pribedor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlipayModuleTest {
  private val host = Host(RuntimeEnvironment.getApplication())

  @Test
  fun payV2AnswersThePayResultOrRejects() {
    val answer = host.call("AlipayModule.payV2", "app_id=1&out_trade_no=T100").value as Map<*, *>
    assertEquals(listOf("resultStatus", "result", "memo"), answer.keys.toList())
    assertEquals("6001", answer["resultStatus"])
    // "garbage" has no '=', so the stub throws and the module rejects with E_ALIPAY_SDK; with no
    // current activity it rejects with E_NO_ACTIVITY.
    assertEquals("E_ALIPAY_SDK", host.call("AlipayModule.payV2", "garbage").code)

    host.reactContext.currentActivity = null
    assertEquals("E_NO_ACTIVITY", host.call("AlipayModule.payV2", "app_id=1").code)
  }
}
