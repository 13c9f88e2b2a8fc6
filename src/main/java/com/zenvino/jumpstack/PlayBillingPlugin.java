/*
 * Sells three one-time Google Play packs to the web layer as the "PlayBilling" plugin and checks
 * each purchase signature before the pack can be consumed. Calls that need Play go through
 * connected, which runs on the UI thread, rejects the call if no public key is configured, and
 * connects with a 20 second timeout. purchase only accepts products cached by the last catalog
 * call. consume only accepts tokens that verifiedPurchases recorded in this instance, and the open
 * checkout call waits in checkout until onPurchasesUpdated answers it.
 */
package com.zenvino.jumpstack;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * Only these product ids are queried, and a purchase of any other id is refused.
     */
    private static final List<String> IDS = Arrays.asList("jump_stack_pocket", "jump_stack_chest", "jump_stack_vault");
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled by catalog with products that have a one-time offer; purchase looks products up here.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();
    /**
     * Holds tokens whose signature passed; consume removes a token once Play confirms it.
     */
    private final Set<String> verifiedTokens = new HashSet<>();
    /**
     * The pending purchase call, answered later by onPurchasesUpdated; at most one can be open.
     */
    private PluginCall checkout;
    private BillingClient client;

    /**
     * Billing counts as set up only when a non-empty public key is built in. Without it, catalog
     * and recover resolve with nothing, and calls routed through connected are rejected.
     */
    private boolean configured() {
        return BuildConfig.PLAY_BILLING_PUBLIC_KEY != null && !BuildConfig.PLAY_BILLING_PUBLIC_KEY.isEmpty();
    }

    @Override
    public void load() {
        // Pending one-time purchases are enabled, and the client reconnects on its own after the
        // service drops.
        client = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Runs onReady on the UI thread once the client is ready, connecting first if needed. The call
     * is rejected if setup fails or takes longer than 20 seconds.
     */
    private void connected(final PluginCall call, final Runnable onReady) {
        getActivity().runOnUiThread(() -> {
            if (!configured()) {
                call.reject("Google Play setup is needed first. Create the app, products and license testers in Play Console.");
                return;
            }
            if (client.isReady()) {
                onReady.run();
                return;
            }
            // A one-element array lets both lambdas share one flag, so whichever of the timeout or
            // the setup callback fires first wins and the other does nothing.
            final boolean[] done = { false };
            final Runnable timeout = () -> {
                if (!done[0]) {
                    done[0] = true;
                    call.reject("Google Play is taking too long. Try again with internet.");
                }
            };
            handler.postDelayed(timeout, 20000);
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (done[0]) return;
                    done[0] = true;
                    // Removing the timeout prevents a late rejection after setup has already
                    // finished.
                    handler.removeCallbacks(timeout);
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onReady.run();
                    } else {
                        call.reject("Google Play unavailable (" + result.getResponseCode() + "). Check your Play Store account and connection.");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        });
    }

    @PluginMethod
    public void catalog(final PluginCall call) {
        // Without a key, the catalog still resolves, with configured false and no products, so the
        // web layer can show a message instead of an error.
        if (!configured()) {
            final JSObject empty = new JSObject(); empty.put("configured", false); empty.put("products", new JSArray());
            empty.put("message", "Google Play packs are coming. Play Console setup is required before purchase testing.");
            call.resolve(empty); return;
        }
        connected(call, () -> {
            final List<QueryProductDetailsParams.Product> params = new ArrayList<>();
            for (String id : IDS) params.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(params).build(), (result, details) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("Cannot load Google Play prices. Try again."); return;
                }
                // The cache is rebuilt from each successful query, so products that no longer come
                // back stop being buyable.
                products.clear(); JSArray packs = new JSArray();
                for (ProductDetails detail : details.getProductDetailsList()) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
                    // Products without a one-time offer are neither cached nor listed, which lets
                    // purchase read the offer without a null check.
                    if (offer == null) continue;
                    products.put(detail.getProductId(), detail);
                    JSObject product = new JSObject(); product.put("id", detail.getProductId()); product.put("price", offer.getFormattedPrice());
                    packs.put(product);
                }
                final JSObject response = new JSObject(); response.put("configured", true); response.put("products", packs);
                if (packs.length() == 0) response.put("message", "No packs available for this Play account. Check product activation and license tester setup.");
                call.resolve(response);
            });
        });
    }

    @PluginMethod
    public void purchase(final PluginCall call) {
        connected(call, () -> {
            // Only one checkout can be open, because onPurchasesUpdated answers the single stored
            // call.
            if (checkout != null) { call.reject("A checkout is already open."); return; }
            ProductDetails selected = products.get(call.getString("product", ""));
            if (selected == null) { call.reject("Refresh Google Play prices before buying."); return; }
            BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(selected);
            // This cannot be null, because only products with a one-time offer enter the cache.
            String offer = selected.getOneTimePurchaseOfferDetails().getOfferToken();
            if (offer != null && !offer.isEmpty()) product.setOfferToken(offer);
            // Stored before launch so the purchase callback can find it, and cleared again if the
            // launch fails.
            checkout = call;
            BillingResult launch = client.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(product.build())).build());
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                checkout = null; call.reject("Google Play could not open checkout (" + launch.getResponseCode() + ").");
            }
        });
    }

    /**
     * Returns only purchased items, each as product, token and quantity; pending purchases are
     * skipped. A purchased item with several products, an unknown id, a quantity other than 1, or
     * a bad signature throws and fails the whole list.
     */
    private JSArray verifiedPurchases(List<Purchase> purchases) throws Exception {
        JSArray result = new JSArray();
        if (purchases == null) return result;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if (purchase.getProducts().size() != 1 || !IDS.contains(purchase.getProducts().get(0)) || purchase.getQuantity() != 1) throw new Exception("Unsupported purchase. Contact support before retrying.");
            // The signature over the original JSON is checked against the RSA public key built
            // into BuildConfig.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(BuildConfig.PLAY_BILLING_PUBLIC_KEY, Base64.DEFAULT))
            ));
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) throw new Exception("Purchase verification failed. No pack was consumed.");
            // Recording the token is what later allows consume to proceed.
            verifiedTokens.add(purchase.getPurchaseToken());
            JSObject value = new JSObject(); value.put("product", purchase.getProducts().get(0));
            value.put("token", purchase.getPurchaseToken()); value.put("quantity", purchase.getQuantity());
            result.put(value);
        }
        return result;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The stored call is taken and cleared first, so an update that arrives with no open
        // checkout is ignored.
        final PluginCall call = checkout; checkout = null;
        if (call == null) return;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) { call.reject("Purchase cancelled. No boosters were added."); return; }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { call.reject("Payment was not completed. Use Check purchases to recover an approved payment."); return; }
        try { JSObject response = new JSObject(); response.put("purchases", verifiedPurchases(purchases)); call.resolve(response); }
        catch (Exception error) { call.reject(error.getMessage()); }
    }

    @PluginMethod
    public void recover(final PluginCall call) {
        // When billing is unconfigured, this reports no purchases rather than an error.
        if (!configured()) { JSObject response = new JSObject(); response.put("purchases", new JSArray()); call.resolve(response); return; }
        connected(call, () -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { call.reject("Could not check purchases. Connect and try again."); return; }
            try { JSObject response = new JSObject(); response.put("purchases", verifiedPurchases(purchases)); call.resolve(response); }
            catch (Exception error) { call.reject(error.getMessage()); }
        }));
    }

    @PluginMethod
    public void consume(final PluginCall call) {
        final String token = call.getString("token", "");
        // Tokens that this plugin instance did not verify are refused before Play is contacted.
        if (!verifiedTokens.contains(token)) { call.reject("Purchase must be verified before delivery."); return; }
        connected(call, () -> client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, value) -> {
            // ITEM_NOT_OWNED is treated like success; in both cases the token is forgotten.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) { verifiedTokens.remove(token); call.resolve(); }
            else call.reject("Pack saved. Use Check purchases to finish delivery before buying again.");
        }));
    }

    @Override
    protected void handleOnDestroy() {
        // A checkout still open at destruction is rejected so the web layer is not left waiting.
        // Pending timeouts are then dropped and the connection is ended.
        if (checkout != null) { checkout.reject("Checkout interrupted. Check purchases when you return."); checkout = null; }
        handler.removeCallbacksAndMessages(null);
        if (client != null) client.endConnection();
    }
}
