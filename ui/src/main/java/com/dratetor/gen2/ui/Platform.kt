package com.dratetor.gen2.ui

/** Percent-decodes a value pulled from a cookie or URL: invalid escapes pass through.
 *  Decoding is UTF-8. */
fun percentDecoded(encoded: String): String {
    if ('%' !in encoded) return encoded
    val bytes = ArrayList<Byte>(encoded.length)
    var i = 0
    while (i < encoded.length) {
        // An escape needs two characters after '%'; a shorter tail is copied literally.
        val hex = if (encoded[i] == '%' && i + 2 <= encoded.lastIndex) {
            encoded.substring(i + 1, i + 3).toIntOrNull(16)
        } else {
            null
        }
        if (hex != null) {
            bytes.add(hex.toByte())
            i += 3
        } else {
            // Literal characters are turned into UTF-8 bytes so they decode together with the
            // escaped bytes.
            encoded[i].toString().encodeToByteArray().forEach(bytes::add)
            i++
        }
    }
    return bytes.toByteArray().decodeToString()
}

/** UTF-8 percent-encoding with upper-case escapes ("20AC" not "20ac"); ASCII letters,
 *  digits and "-._~" pass through. */
fun percentEncoded(value: String): String = buildString {
    value.encodeToByteArray().forEach { byte ->
        val ch = byte.toInt() and 0xFF
        // The ASCII check is needed because bytes of 0x80 and above can read as letters once cast
        // to Char.
        if (ch.toChar().isLetterOrDigit() && ch < 0x80 || ch.toChar() in "-._~") {
            append(ch.toChar())
        } else {
            append('%')
            // Setting bit 0x100 forces three hex digits, so 0x0A becomes "10a" and then "0A".
            append((ch or 0x100).toString(16).substring(1).uppercase())
        }
    }
}

@JvmName("percentEncodedOf")
fun String.percentEncoded(): String = percentEncoded(this)
