// Stand-in for ML Kit's barcode scanning client API (com.google.mlkit.vision.barcode), which Google's Maven serves only.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions

/** A scanner client; [options] is null when it was made with the defaults. */
class BarcodeScanner(@JvmField val options: BarcodeScannerOptions?)

object BarcodeScanning {
    fun getClient() = BarcodeScanner(null)
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
