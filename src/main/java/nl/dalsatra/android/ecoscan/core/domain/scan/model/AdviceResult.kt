package nl.dalsatra.android.ecoscan.core.domain.scan.model

/** The advice server's answer; no categories means it recognised nothing. */
data class AdviceResult(val title: String?, val wasteCategories: List<WasteCategory>)
