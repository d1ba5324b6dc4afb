/*
 * Channel record with up to four stream addresses and a display order.
 */
package com.mivero.retrox

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RetroChannel(
    val id: Int,
    val nombre: String,
    val logo: String?,
    val url: String?,
    val url2: String?,
    val url3: String?,
    val url4: String?,
    val orden: Int,
    val categoria: String?
) {
    /**
     * Returns the first non-null value in order; an empty string still counts as present.
     */
    val activeUrl: String?
        get() = url ?: url2 ?: url3 ?: url4
}
