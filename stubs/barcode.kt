// Stand-in for the barcode library's encoder interface, which zxing's Writer shapes otherwise.
package barcode

import com.google.zxing.common.BitMatrix
import java.util.EnumMap

interface BarcodeEncoder {
    fun encode(contents: String?, format: Int, hints: EnumMap<*, *>?): BitMatrix
}
