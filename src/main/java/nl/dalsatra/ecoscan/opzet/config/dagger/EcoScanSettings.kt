package nl.dalsatra.ecoscan.opzet.config.dagger

/**
 * Set by the calling app, through EcoScanService.settings, before it opens the scan screen. The colours
 * are "#RRGGBB"; the advice server's URL points at this machine unless the app says otherwise.
 */
data class EcoScanSettings(
    val primaryBackgroundColor: String = "#2E7D32",
    val primaryForegroundColor: String = "#FFFFFF",
    val adviceServerUrl: String = "http://localhost:8080"
)
