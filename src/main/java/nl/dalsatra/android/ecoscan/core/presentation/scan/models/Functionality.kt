/*
 * The two scan modes: reading barcodes or photographing objects.
 */
package nl.dalsatra.android.ecoscan.core.presentation.scan.models

enum class Functionality { BARCODE, OBJECTS }
