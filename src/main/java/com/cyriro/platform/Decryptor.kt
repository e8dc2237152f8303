package com.cyriro.platform

import android.util.Base64
import com.cyriro.App
import com.cyriro.clepbiology.R
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts an exported question bank: Base64 of a 16 byte IV followed by the AES/CBC/PKCS5 cipher text,
 * under the key of R.string.export_key (Base64).
 */
object Decryptor {

    fun decrypt(content: String): String {
        val key = Base64.decode(App.instance.getString(R.string.export_key), Base64.DEFAULT)
        val bytes = Base64.decode(content, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The first 16 bytes are the IV and the rest is decrypted in one go as UTF-8 text. Input
        // shorter than 16 bytes fails here.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(bytes, 0, 16))
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }
}
