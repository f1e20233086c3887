package nl.dalsatra.ecoscan.opzet.scan.validation

import androidx.fragment.app.Fragment

/** The Activity that hosts the fragment, or null once it is detached. */
val Fragment.lifecycleActivity get() = this.activity
