/*
 * Tries each provider in order, giving each its own timeout, and returns the first OK or LIMITED
 * result.
 */
package com.pribedor.attributionoaid

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

class OaidProviderChain(
    private val providers: List<OaidProvider>,
    private val providerTimeoutMs: Long = DEFAULT_PROVIDER_TIMEOUT_MS,
) {
    suspend fun read(context: Context): OaidReadResult {
        var lastResult: OaidReadResult? = null
        for (provider in providers) {
            val result = withTimeoutOrNull(providerTimeoutMs) {
                provider.read(context)
            } ?: OaidReadResult(source = provider.source, status = OaidReadStatus.TIMEOUT)

            lastResult = result
            if (result.status == OaidReadStatus.OK || result.status == OaidReadStatus.LIMITED) {
                return result
            }
        }

        // If no provider succeeds, the last provider's result is returned; an empty list gives
        // UNSUPPORTED.
        return lastResult ?: OaidReadResult(status = OaidReadStatus.UNSUPPORTED)
    }

    private companion object {
        const val DEFAULT_PROVIDER_TIMEOUT_MS = 2500L
    }
}
