// Stand-in for the RPC library's base64 codec: hands on to java.util.Base64.
package encoding

import java.util.Base64

class Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        val instance = Base64Codec()
    }
}
