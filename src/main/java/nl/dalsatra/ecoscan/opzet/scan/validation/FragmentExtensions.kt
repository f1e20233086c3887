package nl.dalsatra.ecoscan.opzet.scan.validation

import androidx.fragment.app.Fragment

val Fragment.lifecycleActivity get() = this.activity
