/*
 * Tests the OAID module and its providers. One part reads, through the Huawei provider, the ad id
 * that Host.setAdId places in the settings. The other has OaidProviderChain choose among fake
 * providers under a per-provider timeout.
 */
package com.pribedor.attributionoaid

import android.content.Context
import com.pribedor.example.Host
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttributionOaidTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host(app)

  @Test
  fun getOaidInfoAndGetOaidReadTheDeviceId() {
    // With an id set and tracking not limited, getOaidInfo answers status ok and getOaid answers
    // the id; once tracking is limited, getOaid answers null.
    host.setAdId("1234-abcd")
    assertEquals(
      mapOf("id" to "1234-abcd", "source" to "huawei", "status" to "ok", "limitAdTrackingEnabled" to false),
      host.call("AttributionOaid.getOaidInfo").value,
    )
    assertEquals("1234-abcd", host.call("AttributionOaid.getOaid").value)
    host.setAdId("1234-abcd", limited = true)
    assertNull(host.call("AttributionOaid.getOaid").value)
  }

  @Test
  fun huaweiProviderMapsLimitedBlankZeroAndMissingService() = runBlocking {
    suspend fun read(id: String?, limited: Boolean = false): OaidReadResult {
      host.setAdId(id, limited)
      return HuaweiOaidProvider().read(app)
    }
    // A limited id is hidden and the limit flag is set. The id is trimmed, so " ab-1 " gives
    // "ab-1". A blank id and "0000-00_00" both read as UNAVAILABLE. A null id, meaning no ad
    // service, reads as ERROR.
    assertEquals(OaidReadResult(null, "huawei", OaidReadStatus.LIMITED, true), read("1234", limited = true))
    assertEquals(OaidReadStatus.UNAVAILABLE, read("  ").status)
    assertEquals(OaidReadStatus.UNAVAILABLE, read("0000-00_00").status)
    assertEquals(OaidReadResult("ab-1", "huawei", OaidReadStatus.OK, false), read(" ab-1 "))
    assertEquals(OaidReadResult(null, "huawei", OaidReadStatus.ERROR), read(null))
  }

  /**
   * Answers after delayMs with its own source name as both id and source, so the result shows
   * which provider won.
   */
  private class FakeProvider(override val source: String, val status: OaidReadStatus, val delayMs: Long = 0) : OaidProvider {
    override suspend fun read(context: Context): OaidReadResult {
      delay(delayMs)
      return OaidReadResult(id = source, source = source, status = status)
    }
  }

  @Test
  fun chainTakesTheFirstUsableResultWithATimeoutPerProvider() = runBlocking {
    val slow = FakeProvider("slow", OaidReadStatus.OK, delayMs = 5_000)
    // a is UNAVAILABLE and skipped. slow takes 5 s and is cut off at 100 ms. b is LIMITED and is
    // taken, so c is never reached.
    val chain = OaidProviderChain(
      listOf(FakeProvider("a", OaidReadStatus.UNAVAILABLE), slow, FakeProvider("b", OaidReadStatus.LIMITED), FakeProvider("c", OaidReadStatus.OK)),
      providerTimeoutMs = 100,
    )
    assertEquals("b", chain.read(app).source)
    // Here no provider is usable, and the chain answers slow's TIMEOUT with no id.
    assertEquals(
      OaidReadResult(source = "slow", status = OaidReadStatus.TIMEOUT),
      OaidProviderChain(listOf(FakeProvider("a", OaidReadStatus.ERROR), slow), 100).read(app),
    )
    assertEquals(OaidReadStatus.UNSUPPORTED, OaidProviderChain(emptyList()).read(app).status)
  }
}
