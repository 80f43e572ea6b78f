/*
 * One OAID source, which OaidProviderChain tries in list order.
 */
package com.pribedor.attributionoaid

import android.content.Context

interface OaidProvider {
    val source: String
    suspend fun read(context: Context): OaidReadResult
}
