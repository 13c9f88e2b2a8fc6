/*
 * Keeps one encrypted account session through a pluggable Store and Codec, and preserves an older
 * session entry for migration. The methods get, getLegacy, set and clear first copy the old
 * "cipher" entry into the legacy slot, then read or write the active cipher and origin pair. Only
 * tokens of 64 lowercase hex characters tied to API_ORIGIN are accepted as active sessions. Read
 * failures in get are reported through Session flags rather than exceptions.
 */
package com.zenvino.jumpstack;

import java.util.HashMap;
import java.util.Map;

final class CloudSessionStorage {
    static final String API_ORIGIN = "https://api.account-service.example";
    static final String LEGACY_ORIGIN = "https://old-session.example";
    static final String ACCOUNT_URL = "https://api.account-service.example/account";

    private static final String ACTIVE_CIPHER = "vimoora_cipher";
    private static final String ACTIVE_ORIGIN = "vimoora_origin";

    interface Store {
        String get(String key);
        void commit(Map<String, String> values, String... remove) throws Exception;
    }

    interface Codec {
        String encrypt(String token, String origin) throws Exception;
        String decrypt(String value, String origin) throws Exception;
    }

    /**
     * Immutable result of get; token is null whenever no usable session exists.
     */
    static final class Session {
        final String token;
        final boolean migrationPending;
        final boolean reconnectRequired;

        Session(String token, boolean migrationPending, boolean reconnectRequired) {
            this.token = token;
            this.migrationPending = migrationPending;
            this.reconnectRequired = reconnectRequired;
        }
    }

    private final Store store;
    private final Codec codec;

    CloudSessionStorage(Store store, Codec codec) {
        this.store = store;
        this.codec = codec;
    }

    private static boolean validToken(String token) {
        // Requires exactly 64 lowercase hex characters, so uppercase letters or a 63-character
        // string fail.
        return token != null && token.matches("[a-f0-9]{64}");
    }

    private boolean hasLegacy() {
        return store.get("cipher") != null || store.get("legacy_cipher") != null;
    }

    // Copies the old session entry into the legacy slot once; the original entry is kept.
    private void archiveLegacy() throws Exception {
        String legacy = store.get("cipher");
        if (legacy == null || store.get("legacy_cipher") != null) return;
        Map<String, String> archive = new HashMap<>();
        archive.put("legacy_cipher", legacy);
        archive.put("legacy_origin", LEGACY_ORIGIN);
        store.commit(archive);
    }

    synchronized Session get() {
        // Computed before archiving, so it is true for either the old entry or an already archived
        // copy.
        boolean migrationPending = hasLegacy();
        try {
            archiveLegacy();
            String cipher = store.get(ACTIVE_CIPHER);
            String origin = store.get(ACTIVE_ORIGIN);
            // Having no active entry at all means signed out rather than broken, so
            // reconnectRequired stays false.
            if (cipher == null && origin == null) return new Session(null, migrationPending, false);
            // A half-written pair, or an origin other than API_ORIGIN, is treated as needing
            // reconnection.
            if (cipher == null || !API_ORIGIN.equals(origin)) return new Session(null, migrationPending, true);
            String token = codec.decrypt(cipher, origin);
            return validToken(token)
                    ? new Session(token, migrationPending, false)
                    : new Session(null, migrationPending, true);
        } catch (Exception ignored) {
            return new Session(null, migrationPending, true);
        }
    }

    synchronized String getLegacy() throws Exception {
        archiveLegacy();
        String cipher = store.get("legacy_cipher");
        if (cipher == null || !LEGACY_ORIGIN.equals(store.get("legacy_origin"))) return null;
        // Legacy values are decrypted with a null origin, so no AAD is applied.
        String token = codec.decrypt(cipher, null);
        return validToken(token) ? token : null;
    }

    synchronized void set(String token, String origin) throws Exception {
        // Validation happens before any write, so a bad token leaves stored data untouched.
        if (!validToken(token) || !API_ORIGIN.equals(origin)) {
            throw new IllegalArgumentException("Invalid account session");
        }
        archiveLegacy();
        Map<String, String> active = new HashMap<>();
        active.put(ACTIVE_CIPHER, codec.encrypt(token, origin));
        active.put(ACTIVE_ORIGIN, origin);
        store.commit(active);
    }

    synchronized void clear() throws Exception {
        archiveLegacy();
        // Both active keys are removed in a single commit, and the legacy copy is kept.
        store.commit(new HashMap<>(), ACTIVE_CIPHER, ACTIVE_ORIGIN);
    }
}
