/*
 * Computes, for each signing certificate, the short hash that lets SMS Retriever tie a message to
 * this package. It is recomputed on every read of appSignatures.
 */
package com.lorlavo.aminika.utils.sms

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The app's hash for SMS Retriever messages: SHA-256 of "<package> <signature>", Base64 of its
 * first 9 bytes, cut to 11 characters; one per signing certificate.
 */
class AppSignatureHelper(context: Context) : ContextWrapper(context) {

    val appSignatures: ArrayList<String>
        get() {
            val hashes = ArrayList<String>()
            try {
                // GET_SIGNATURES is deprecated but still returns the signing certificates read
                // here.
                @Suppress("DEPRECATION")
                val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
                // A null signatures array yields an empty list.
                for (signature in signatures ?: emptyArray()) {
                    val digest = MessageDigest.getInstance("SHA-256")
                    digest.update("$packageName ${signature.toCharsString()}".toByteArray(StandardCharsets.UTF_8))
                    // 9 bytes are 72 bits, which Base64 fills in exactly 12 characters; keeping 11
                    // drops the last one.
                    val bytes = digest.digest().copyOfRange(0, 9)
                    hashes.add(Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11))
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // An unknown package name is only logged, and the list comes back empty.
                e.printStackTrace()
            }
            return hashes
        }
}
