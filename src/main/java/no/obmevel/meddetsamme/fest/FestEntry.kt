/*
 * One serializable dataset entry; strength, form, atc and packageSize take defaults when missing
 * from the JSON.
 */
package no.obmevel.meddetsamme.fest

import kotlinx.serialization.Serializable

@Serializable
data class FestEntry(
    val name: String,
    val strength: String = "",
    val unit: String,
    val form: String = "",
    val atc: String? = null,
    val packageSize: Double? = null,
)
