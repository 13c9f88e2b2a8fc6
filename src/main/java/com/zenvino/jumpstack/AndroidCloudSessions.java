/*
 * Provides the app-wide CloudSessionStorage, backed by a private SharedPreferences file and an
 * AES-GCM codec whose key lives in the Android Keystore. open builds the instance once and caches
 * it in a static field, so every caller shares one storage and one preferences file. Encryption
 * creates the keystore key on first use, but decryption requires the key to exist already. Stored
 * ciphertexts take the form "base64(iv):base64(ciphertext)" and, when an origin is given, are
 * bound to that origin as associated data.
 */
package com.zenvino.jumpstack;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AndroidCloudSessions {
    /**
     * Serves both as the keystore alias and as the preferences file name.
     */
    private static final String KEY = "jump-stack-cloud-v1";
    private static CloudSessionStorage sessions;

    /**
     * Returns the keystore key stored under KEY. With create false, a missing alias throws instead
     * of generating a key, so decryption never quietly makes a fresh key that could not open older
     * values.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY)) {
            if (!create) throw new IllegalStateException("Account key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is limited to GCM without padding, which matches the "AES/GCM/NoPadding"
            // transformation the codec uses.
            generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY, null);
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances. The application
     * context is used so the cached storage does not hold on to an activity.
     */
    static synchronized CloudSessionStorage open(Context context) {
        if (sessions == null) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
            sessions = new CloudSessionStorage(new CloudSessionStorage.Store() {
                @Override
                public String get(String name) {
                    return preferences.getString(name, null);
                }

                @Override
                public void commit(Map<String, String> values, String... removals) throws Exception {
                    SharedPreferences.Editor editor = preferences.edit();
                    for (Map.Entry<String, String> value : values.entrySet()) editor.putString(value.getKey(), value.getValue());
                    for (String removal : removals) editor.remove(removal);
                    // commit writes synchronously and reports failure; a failure becomes an
                    // exception so callers learn the session was not saved.
                    if (!editor.commit()) throw new IllegalStateException("Session storage unavailable");
                }
            }, new CloudSessionStorage.Codec() {
                @Override
                public String encrypt(String token, String origin) throws Exception {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, key(true));
                    // Binding the origin as AAD makes decryption fail its tag check if the value
                    // is later read with a different origin.
                    cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
                    // The keystore chooses the IV, so it is read back from the cipher and stored
                    // ahead of the ciphertext.
                    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                            + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                }

                @Override
                public String decrypt(String value, String origin) throws Exception {
                    // The -1 limit keeps empty parts, so "a:" splits into two parts, while "a:b:c"
                    // splits into three and is rejected.
                    String[] parts = value.split(":", -1);
                    if (parts.length != 2) throw new IllegalArgumentException("Invalid stored account");
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // 128 is the GCM tag length in bits; the IV is decoded from the first part.
                    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                    // A null origin skips AAD, which is how values encrypted without an origin are
                    // opened.
                    if (origin != null) cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
                    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
                }
            });
        }
        return sessions;
    }
}
