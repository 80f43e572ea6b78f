/*
 * Read outcomes; wireValue is the lowercase string that toBridgeValue puts in the map.
 */
package com.pribedor.attributionoaid

enum class OaidReadStatus(val wireValue: String) {
    OK("ok"),
    LIMITED("limited"),
    UNSUPPORTED("unsupported"),
    UNAVAILABLE("unavailable"),
    TIMEOUT("timeout"),
    ERROR("error"),
}
