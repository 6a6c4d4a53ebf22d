// Stand-in for the barcode library's EAN-13 encoder (published only as .aar): hands on to zxing.
package oned

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.EAN13Writer
import java.util.EnumMap

class Ean13Encoder(val size: Int) {
    /** [format] counts zxing's BarcodeFormat from 1; [size] is the least width and height. */
    @Suppress("UNCHECKED_CAST")
    fun encode(contents: String, format: Int, hints: EnumMap<*, *>?) =
        EAN13Writer().encode(contents, BarcodeFormat.entries[format - 1], size, size, hints as Map<EncodeHintType, *>?)
}
