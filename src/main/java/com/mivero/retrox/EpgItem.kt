/*
 * Holds one program-guide entry from JSON; any absent field stays null.
 */
package com.mivero.retrox

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpgItem(
    val titulo: String? = null,
    val inicio: String? = null,
    val fin: String? = null,
    val bloque: String? = null,
    val nota: String? = null
)
