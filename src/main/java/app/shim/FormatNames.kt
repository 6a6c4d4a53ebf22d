package app.shim

import com.google.zxing.BarcodeFormat

/** Names of barcode formats, numbered from 1 in the order of zxing's BarcodeFormat. */
object FormatNames {
    /**
     * of(8) is EAN_13 and of(15) is UPC_A. 0 or a number past the last entry gives "format N".
     */
    fun of(format: Int): String = BarcodeFormat.entries.getOrNull(format - 1)?.name ?: "format $format"
}
