package no.obmevel.meddetsamme.fest

import kotlinx.serialization.Serializable

/** A versioned list of [FestEntry] items. */
@Serializable
data class FestDataset(
  val version: Int,
  val updated: String = "",
  val entries: List<FestEntry> = emptyList(),
)
