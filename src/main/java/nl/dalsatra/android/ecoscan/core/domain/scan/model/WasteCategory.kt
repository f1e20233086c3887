package nl.dalsatra.android.ecoscan.core.domain.scan.model

import java.io.Serializable

/** Serializable, as the chosen category travels back to the calling app in an Intent. */
data class WasteCategory(
    val title: String,
    val productCategory: String,
    val description: String,
    val materials: List<String>,
    val score: Float,
    val tips: List<String>
) : Serializable
