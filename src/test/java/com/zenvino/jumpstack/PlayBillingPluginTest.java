/*
 * Each test posts one PlayBilling call and compares the exact user-facing text or empty list it
 * answers with, so changing those messages means changing these tests.
 */
package com.zenvino.jumpstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** With no Play billing key the packs are not set up, and every call answers so. */
public class PlayBillingPluginTest extends AppTest {
    @Test
    public void catalogSaysPacksAreNotSetUp() throws Exception {
        JSONObject catalog = resolved(call("PlayBilling", "catalog", "{}"));
        assertFalse(catalog.getBoolean("configured"));
        assertEquals(0, catalog.getJSONArray("products").length());
        assertEquals("Google Play packs are coming. Play Console setup is required before purchase testing.", catalog.getString("message"));
    }

    @Test
    public void recoverFindsNoPurchases() throws Exception {
        assertEquals(0, resolved(call("PlayBilling", "recover", "{}")).getJSONArray("purchases").length());
    }

    @Test
    public void purchaseNeedsPlaySetup() throws Exception {
        // A product id alone is not enough; purchase is refused until Play is set up.
        assertEquals("Google Play setup is needed first. Create the app, products and license testers in Play Console.",
                rejected(call("PlayBilling", "purchase", "{\"product\": \"jump_stack_pocket\"}")));
    }

    @Test
    public void consumeNeedsAVerifiedPurchase() throws Exception {
        // A token the plugin never verified is refused, so consume delivers nothing that was not
        // checked first.
        assertEquals("Purchase must be verified before delivery.", rejected(call("PlayBilling", "consume", "{\"token\": \"never-verified\"}")));
    }

    @Test
    public void closingTheGameEndsBilling() {
        // Only checks that the activity reaches destroyed, so an exception thrown while billing
        // shuts down fails the test.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
