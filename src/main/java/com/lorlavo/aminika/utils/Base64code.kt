package com.lorlavo.aminika.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

// Customer photos travel as Base64 text (JPEG when taken by the app).
class Base64code {

    fun encode(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    // A "data:...;base64," prefix is dropped. Text that is not an image gives null.
    fun decode(s: String): Bitmap? {
        return try {
            val bytes = Base64.decode(s.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
