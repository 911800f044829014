/*
 * Encrypts one string token with an AES-256 GCM key held in the Android Keystore and keeps the
 * result in private shared preferences as two Base64 entries, the IV and the ciphertext. Saving
 * and reading both go through getOrCreateSecretKey, so the first call creates the key under a
 * fixed alias and later calls reuse it. Reading returns null when either entry is missing or
 * decryption fails, and deletion clears both entries but keeps the key.
 */
package com.jalnotor.widget.values.widget.services

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TokenProvider(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("secure_token_store", Context.MODE_PRIVATE)
    }
    private val keyAlias = "secure_key_alias"

    private fun getOrCreateSecretKey(): SecretKey {
        // The Keystore must be loaded before aliases can be queried; null means no password or
        // input stream.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return if (keyStore.containsAlias(keyAlias)) {
            (keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry).secretKey
        } else {
            // The key is generated inside the Keystore provider, and the spec restricts it to GCM
            // with no padding, matching the "AES/GCM/NoPadding" cipher used below.
            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGen.init(spec)
            keyGen.generateKey()
        }
    }

    fun saveToken(token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        }
        // The cipher chooses the IV during init, and it must be stored because decryption needs
        // the same value.
        val iv = cipher.iv
        val cipherText = cipher.doFinal(token.toByteArray())
        val editor = prefs.edit()
        editor.putString("token_iv", Base64.encodeToString(iv, Base64.DEFAULT))
        editor.putString("token_data", Base64.encodeToString(cipherText, Base64.DEFAULT))
        editor.apply()
        Log.d("TokenProvider", "✅ Token encrypted and saved")
    }

    fun getToken(): String? {
        val iv = prefs.getString("token_iv", null)?.let { Base64.decode(it, Base64.DEFAULT) } ?: return null
        val cipherText = prefs.getString("token_data", null)?.let { Base64.decode(it, Base64.DEFAULT) } ?: return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // If the tag check fails, for example because the key under the alias was
                // replaced, doFinal throws and the catch returns null.
                init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(128, iv))
            }
            val plainText = cipher.doFinal(cipherText)
            String(plainText)
        } catch (e: Exception) {
            Log.e("TokenProvider", "❌ Decryption failed", e)
            null
        }
    }

    fun deleteToken() {
        val editor = prefs.edit()
        editor.remove("token_iv")
        editor.remove("token_data")
        editor.apply()
        Log.d("TokenProvider", "🗑️ Token deleted")
    }
}
