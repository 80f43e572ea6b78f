/*
 * Reads the advertising id through the Huawei ads identifier client off the main thread and maps
 * it onto an OaidReadResult. Limited tracking is reported before the id is looked at, and a blank
 * or zero id becomes UNAVAILABLE. Any other exception becomes ERROR, but cancellation is passed
 * on.
 */
package com.pribedor.attributionoaid

import android.content.Context
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class HuaweiOaidProvider : OaidProvider {
    override val source: String = "huawei"

    override suspend fun read(context: Context): OaidReadResult {
        return try {
            // runInterruptible runs the blocking call on the IO dispatcher and interrupts it if
            // the caller cancels, for example when the chain's timeout fires.
            val info = runInterruptible(Dispatchers.IO) {
                AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            }
            if (info.isLimitAdTrackingEnabled) {
                return OaidReadResult(source = source, status = OaidReadStatus.LIMITED, limitAdTrackingEnabled = true)
            }

            val oaid = normalizeOaid(info.id)
                ?: return OaidReadResult(source = source, status = OaidReadStatus.UNAVAILABLE, limitAdTrackingEnabled = false)

            OaidReadResult(id = oaid, source = source, status = OaidReadStatus.OK, limitAdTrackingEnabled = false)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation and timeouts reach the caller instead of becoming
            // ERROR.
            throw error
        } catch (error: Throwable) {
            OaidReadResult(source = source, status = OaidReadStatus.ERROR)
        }
    }

    // Trims the id and rejects blank or all-zero ids (ignoring '-' and '_').
    private fun normalizeOaid(value: String?): String? {
        val oaid = value?.trim().orEmpty()
        if (oaid.isEmpty()) return null
        val normalized = oaid.replace("-", "").replace("_", "")
        if (normalized.isNotEmpty() && normalized.all { it == '0' }) return null
        return oaid
    }
}
