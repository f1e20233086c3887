package nl.dalsatra.ecoscan.opzet.config.dagger

/** Set by the calling app in EcoScanService.settings. Colours are "#RRGGBB". */
data class EcoScanSettings(
    val primaryBackgroundColor: String = "#2E7D32",
    val primaryForegroundColor: String = "#FFFFFF",
    val adviceServerUrl: String = "http://localhost:8080"
)
