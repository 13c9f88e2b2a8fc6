/*
 * Exercises the CloudSession plugin's get, set, clear, getLegacy, openAccount and share calls as
 * the web layer posts them, checking each resolved payload or rejection message. The tests also
 * read and edit the plugin's preferences file directly, both to check what set wrote and to damage
 * a stored session underneath the plugin. Sessions are sealed with an AES-GCM key held in the
 * Android keystore, and a second stored entry is used to build an older-format copy.
 */
package com.zenvino.jumpstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Test;

public class CloudSessionPluginTest extends AppTest {
    /**
     * The preferences file the plugin writes, so a test can see what set stored and can remove or
     * overwrite entries without going through the plugin.
     */
    private SharedPreferences stored() {
        return activity.getSharedPreferences("jump-stack-cloud-v1", Context.MODE_PRIVATE);
    }

    @Test
    public void getBeforeAnySignInHasNoSession() throws Exception {
        // With nothing stored, get still resolves; no session shows as a missing token, not as a
        // rejection, and both flags stay false.
        JSONObject session = resolved(call("CloudSession", "get", "{}"));
        assertFalse(session.has("token"));
        assertFalse(session.getBoolean("reconnectRequired"));
        assertFalse(session.getBoolean("migrationPending"));
    }

    @Test
    public void setSealsAValidTokenThatGetOpensAndClearRemovesIt() throws Exception {
        resolved(set(TOKEN, CloudSessionStorage.API_ORIGIN));
        // The 64-character hex token must not appear in the stored cipher entry, yet get must
        // still return it intact, so the token is stored sealed.
        assertFalse(stored().getString("vimoora_cipher", "").contains(TOKEN));
        assertEquals(TOKEN, resolved(call("CloudSession", "get", "{}")).getString("token"));

        // After clear, get reports no token and no reconnect, so clear counts as a sign-out rather
        // than a broken session.
        resolved(call("CloudSession", "clear", "{}"));
        JSONObject session = resolved(call("CloudSession", "get", "{}"));
        assertFalse(session.has("token"));
        assertFalse(session.getBoolean("reconnectRequired"));
    }

    @Test
    public void setRejectsAnInvalidTokenOrAForeignOriginAndStoresNothing() throws Exception {
        // An uppercase copy of the token has the same length and letters but is refused, so only
        // the lowercase form is accepted; a foreign origin gets the same message, and neither
        // attempt may write anything.
        assertEquals("Could not securely save your account", rejected(set(TOKEN.toUpperCase(), CloudSessionStorage.API_ORIGIN)));
        assertEquals("Could not securely save your account", rejected(set(TOKEN, "https://elsewhere.example")));
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void aSessionThatNoLongerOpensAsksForAReconnect() throws Exception {
        resolved(set(TOKEN, CloudSessionStorage.API_ORIGIN));
        String sealed = stored().getString("vimoora_cipher", null);
        // Swapping the last four characters for AAAA damages the sealed value so it no longer
        // opens; get must then resolve with reconnectRequired instead of a token or a rejection.
        stored().edit().putString("vimoora_cipher", sealed.substring(0, sealed.length() - 4) + "AAAA").commit();
        JSONObject session = resolved(call("CloudSession", "get", "{}"));
        assertFalse(session.has("token"));
        assertTrue(session.getBoolean("reconnectRequired"));

        // Removing only the sealed entry, with the other stored entries left in place, still reads
        // as a broken session rather than as never signed in.
        stored().edit().remove("vimoora_cipher").commit();
        assertTrue(resolved(call("CloudSession", "get", "{}")).getBoolean("reconnectRequired"));
        // The original sealed value with every other entry cleared still asks for a reconnect, so
        // the sealed value alone does not restore a session.
        stored().edit().clear().putString("vimoora_cipher", sealed).commit();
        assertTrue(resolved(call("CloudSession", "get", "{}")).getBoolean("reconnectRequired"));
    }

    @Test
    public void aLegacySessionIsReportedOpenedWithItsOriginAndKeptByClear() throws Exception {
        // With no older copy stored, getLegacy resolves an empty object.
        assertEquals(0, resolved(call("CloudSession", "getLegacy", "{}")).length());
        resolved(set(TOKEN, CloudSessionStorage.API_ORIGIN));
        // An older version sealed the token with the same key and no origin.
        String legacy = TOKEN.replace('0', 'f');
        // The older copy is written as Base64 IV, a colon, then Base64 ciphertext under the
        // keystore key, which exists here only because set ran first.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey("jump-stack-cloud-v1", null));
        stored().edit().putString("cipher", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(legacy.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)).commit();

        // A legacy copy beside a current session raises migrationPending but does not replace the
        // current token.
        JSONObject session = resolved(call("CloudSession", "get", "{}"));
        assertTrue(session.getBoolean("migrationPending"));
        assertEquals(TOKEN, session.getString("token"));
        // clear removes the current session but keeps the legacy copy, which getLegacy opens and
        // returns with the fixed LEGACY_ORIGIN, since it was stored with none.
        resolved(call("CloudSession", "clear", "{}"));
        JSONObject old = resolved(call("CloudSession", "getLegacy", "{}"));
        assertEquals(legacy, old.getString("token"));
        assertEquals(CloudSessionStorage.LEGACY_ORIGIN, old.getString("origin"));
    }

    @Test
    public void getLegacyRejectsACopyThatCannotBeOpened() throws Exception {
        // A value that is not valid sealed data makes getLegacy reject, with a message saying the
        // saved data is kept.
        stored().edit().putString("cipher", "not:sealed").commit();
        assertEquals("Previous account could not be opened. Its saved data has been preserved.",
                rejected(call("CloudSession", "getLegacy", "{}")));
    }

    @Test
    public void openAccountOpensTheAccountPage() throws Exception {
        // Robolectric records started activities instead of launching them, so the VIEW intent for
        // ACCOUNT_URL can be read back.
        resolved(call("CloudSession", "openAccount", "{}"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(CloudSessionStorage.ACCOUNT_URL, opened.getDataString());
    }

    @Test
    public void shareOffersTheScoreAndRejectsTextOver1000Characters() throws Exception {
        resolved(call("CloudSession", "share", "{\"text\": \"I stacked 42 jumps\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(shared);
        assertEquals("I stacked 42 jumps", shared.getStringExtra(Intent.EXTRA_TEXT));

        // 1001 characters is one over the limit; the text is refused before any chooser is
        // started, so no further activity is recorded.
        assertEquals("Message too long", rejected(call("CloudSession", "share", "{\"text\": \"" + "x".repeat(1001) + "\"}")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
