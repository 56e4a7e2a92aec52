package com.xm.play.billing

import android.util.Base64
import android.util.Log


import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Security-related methods.
 */
object BillingSecurity {
    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if key specification is invalid
     */
    @JvmStatic
    @Throws(IOException::class)
    fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            // Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException, which is
            // not caught here.
            val decodedKey = Base64.decode(encodedPublicKey, 0)
            val keyFactory = KeyFactory.getInstance("RSA")
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding. Anything else raises
            // InvalidKeySpecException, which is rethrown as IOException.
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            if (Billing.config.isDebug) Log.e("Billing/Security", "generatePublicKey() : RSA is guaranteed to be available.")
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            if (Billing.config.isDebug) Log.w("Billing/Security", msg)
            throw IOException(msg)
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey  public key
     * @param signedData signed data
     * @param signature  Base64-encoded signature
     * @return true if the data and signature match
     */
    @JvmStatic
    fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            // Undecodable Base64 counts as a failed verification rather than an error.
            signatureBytes = Base64.decode(signature, 0)
        } catch (e: IllegalArgumentException) {
            if (Billing.config.isDebug) Log.w("Billing/Security", "Base64 decoding failed.")
            return false
        }
        try {
            // SHA1withRSA is the algorithm the signedData/signature pair is checked with.
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(publicKey)
            // toByteArray encodes as UTF-8, so signedData must be the exact string that was
            // signed.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                if (Billing.config.isDebug) Log.w("Billing/Security", "Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            if (Billing.config.isDebug) Log.e("Billing/Security", "RSA is guaranteed to be available.")
            // A missing algorithm is treated as a platform fault and thrown. Key and signature
            // problems only return false.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            if (Billing.config.isDebug) Log.e("Billing/Security", "Invalid key specification.")
        } catch (e: SignatureException) {
            if (Billing.config.isDebug) Log.e("Billing/Security", "Signature exception.")
        }
        // Reached only after an InvalidKeyException or SignatureException, so any verification
        // error yields false.
        return false
    }
}
