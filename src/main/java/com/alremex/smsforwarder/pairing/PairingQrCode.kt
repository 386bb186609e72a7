/*
 * Renders a pairing string as a QR code, either as a ZXing bit matrix or as an Android bitmap
 * drawn from that matrix one pixel per module cell.
 */
package com.alremex.smsforwarder.pairing

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object PairingQrCode {
    /**
     * Text is encoded as UTF-8 with medium error correction and a two-module quiet margin; size is
     * the requested width and height.
     */
    fun matrix(payload: String, size: Int = 640): BitMatrix =
        QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2,
            ),
        )

    fun bitmap(payload: String, size: Int = 640): Bitmap {
        val matrix = matrix(payload, size)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Pixels are stored row-major at index y × width + x, and set and unset modules
                // map to two opaque ARGB colours.
                pixels[y * matrix.width + x] = if (matrix[x, y]) {
                    0xFF111111.toInt()
                } else {
                    0xFFFFFFFF.toInt()
                }
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
