/*
 * Holds the settings set by the calling app and builds one Dagger component per screen. The scan
 * activity is bound as its own view, with a ScanNavigator and the settings, into a ScanComponent.
 * The validation sheet binds itself as both view and navigator into a ScanValidationComponent.
 * Settings are read when a screen is injected, so they must be set before the screen is created.
 * Both components use EcoScanModule, which binds each presenter to its contract and builds the
 * AdviceClient from the settings' server URL.
 */
package nl.dalsatra.ecoscan.opzet.config.dagger

import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import nl.dalsatra.android.ecoscan.core.domain.scan.AdviceClient
import nl.dalsatra.android.ecoscan.core.presentation.scan.ScanContract
import nl.dalsatra.android.ecoscan.core.presentation.scan.ScanPresenter
import nl.dalsatra.android.ecoscan.core.presentation.scan.validation.ScanValidationContract
import nl.dalsatra.android.ecoscan.core.presentation.scan.validation.ScanValidationPresenter
import nl.dalsatra.ecoscan.opzet.scan.ScanActivity
import nl.dalsatra.ecoscan.opzet.scan.ScanNavigator
import nl.dalsatra.ecoscan.opzet.scan.validation.ScanValidationBottomSheetFragment

/** Injects each screen from a Dagger component of its own, dropped when the screen is destroyed. */
object EcoScanService {

    /**
     * Changing this affects only screens injected afterwards.
     */
    var settings = EcoScanSettings()

    private var scanComponent: ScanComponent? = null
    private var scanValidationComponent: ScanValidationComponent? = null

    fun inject(activity: ScanActivity) {
        this.scanComponent = DaggerScanComponent.factory().create(activity, ScanNavigator(activity), this.settings)
            .also { it.inject(activity) }
    }

    fun inject(fragment: ScanValidationBottomSheetFragment) {
        // The fragment serves as both the sheet's View and its Navigator.
        this.scanValidationComponent = DaggerScanValidationComponent.factory().create(fragment, fragment, this.settings)
            .also { it.inject(fragment) }
    }

    fun destroyScanActivity() {
        // Only the reference is dropped; nothing else is released here.
        this.scanComponent = null
    }

    fun destroyScanValidationActivity() {
        this.scanValidationComponent = null
    }
}

@Component(modules = [EcoScanModule::class])
interface ScanComponent {
    fun inject(activity: ScanActivity)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance view: ScanContract.View, @BindsInstance navigator: ScanContract.Navigator,
                   @BindsInstance settings: EcoScanSettings): ScanComponent
    }
}

@Component(modules = [EcoScanModule::class])
interface ScanValidationComponent {
    fun inject(fragment: ScanValidationBottomSheetFragment)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance view: ScanValidationContract.View, @BindsInstance navigator: ScanValidationContract.Navigator,
                   @BindsInstance settings: EcoScanSettings): ScanValidationComponent
    }
}

@Module
abstract class EcoScanModule {
    @Binds abstract fun scanPresenter(presenter: ScanPresenter): ScanContract.Presenter

    @Binds abstract fun scanValidationPresenter(presenter: ScanValidationPresenter): ScanValidationContract.Presenter

    companion object {
        /**
         * Unscoped, so each injected presenter gets a new AdviceClient.
         */
        @Provides fun adviceClient(settings: EcoScanSettings) = AdviceClient(settings.adviceServerUrl)
    }
}
