/*
 * Outcome of one OAID read. toBridgeValue flattens it into a map keyed by field name, with status
 * as its wire string.
 */
package com.pribedor.attributionoaid

data class OaidReadResult(
    val id: String? = null,
    val source: String? = null,
    val status: OaidReadStatus,
    val limitAdTrackingEnabled: Boolean? = null,
) {
    fun toBridgeValue(): Map<String, Any?> = mapOf(
        "id" to id,
        "source" to source,
        "status" to status.wireValue,
        "limitAdTrackingEnabled" to limitAdTrackingEnabled,
    )
}
