// Stand-in for Google Play Billing Library 4 (com.android.billingclient:billing, SkuDetails API), not served here.
// The billing service it talks to answers "unpaid": the connection succeeds, every requested SKU has
// details with a fixed price per type (subs "$4.99", in-app "$1.99", USD), there are no purchases, and
// launchBillingFlow ends with USER_CANCELED. Results reach the listeners on the main thread, as in the
// library.
//
// Test hook: only a test's own call marks a purchase paid.
//   BillingClient.TestHooks.markNextPurchasePaid("sku")  the next billing flow for that SKU ends OK with
//                                                         a purchased Purchase, which the
//                                                         PurchasesUpdatedListener gets and
//                                                         queryPurchasesAsync returns from then on;
//   BillingClient.TestHooks.setSigningKey(privateKey)    sign purchases (SHA1withRSA, Base64) so a
//                                                         check against the matching public key
//                                                         passes; without it the signature is "";
//   BillingClient.TestHooks.reset()                      forget marks, key and purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** The hooks a test calls; see the top of this file. */
    public static final class TestHooks {
        private static final Set<String> paidNext = new HashSet<>();
        private static PrivateKey signingKey;

        private TestHooks() {
        }

        public static synchronized void markNextPurchasePaid(@NonNull String sku) {
            paidNext.add(sku);
        }

        public static synchronized void setSigningKey(PrivateKey key) {
            signingKey = key;
        }

        public static void reset() {
            synchronized (TestHooks.class) {
                paidNext.clear();
                signingKey = null;
            }
            synchronized (OWNED) {
                OWNED.clear();
            }
        }

        static synchronized boolean takePaid(String sku) {
            return paidNext.remove(sku);
        }

        static synchronized String sign(String data) {
            if (signingKey == null) return "";
            try {
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(signingKey);
                s.update(data.getBytes());
                return Base64.getEncoder().encodeToString(s.sign());
            } catch (Exception e) {
                throw new IllegalStateException("cannot sign purchase", e);
            }
        }
    }

    /** A purchase the account owns, with its SKU type. */
    private static final class Owned {
        final String type;
        Purchase purchase;

        Owned(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    private static final List<Owned> OWNED = new ArrayList<>();
    private static final AtomicLong COUNTER = new AtomicLong();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(context.getApplicationContext() != null ? context.getApplicationContext() : context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) list.add(details(sku, params.getSkuType()));
        main.post(() -> listener.onSkuDetailsResponse(ok(), list));
    }

    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (OWNED) {
            for (Owned o : OWNED) if (o.type.equals(skuType)) list.add(o.purchase);
        }
        main.post(() -> listener.onQueryPurchasesResponse(ok(), list));
    }

    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) return disconnected();
        SkuDetails details = params.getSkuDetails();
        String sku = details.getSku();
        synchronized (OWNED) {
            for (Owned o : OWNED) {
                if (o.purchase.getSkus().contains(sku)) {
                    main.post(() -> listener.onPurchasesUpdated(
                            BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
                    return ok();
                }
            }
        }
        if (!TestHooks.takePaid(sku)) {
            main.post(() -> listener.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
            return ok();
        }
        Purchase purchase = newPurchase(details);
        synchronized (OWNED) {
            OWNED.add(new Owned(details.getType(), purchase));
        }
        List<Purchase> list = new ArrayList<>();
        list.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(ok(), list));
        return ok();
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        BillingResult result = BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found.");
        synchronized (OWNED) {
            for (Owned o : OWNED) {
                if (o.purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    o.purchase = withAcknowledged(o.purchase);
                    result = ok();
                }
            }
        }
        BillingResult r = result;
        main.post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (!ready) {
            main.post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean removed;
        synchronized (OWNED) {
            removed = OWNED.removeIf(o -> o.purchase.getPurchaseToken().equals(token));
        }
        BillingResult r = removed ? ok() : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found.");
        main.post(() -> listener.onConsumeResponse(r, token));
    }

    // ---- the stand-in billing service ----

    private static BillingResult ok() {
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static SkuDetails details(String sku, String type) {
        boolean subs = SkuType.SUBS.equals(type);
        long micros = subs ? 4_990_000L : 1_990_000L;
        String lower = sku.toLowerCase(Locale.ROOT);
        try {
            JSONObject j = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", String.format(Locale.US, "$%.2f", micros / 1_000_000.0))
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", "USD")
                    .put("title", sku)
                    .put("description", sku);
            if (subs) {
                j.put("subscriptionPeriod", lower.contains("week") ? "P1W" : lower.contains("year") ? "P1Y" : "P1M");
            }
            return new SkuDetails(j.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Purchase newPurchase(SkuDetails details) {
        long n = COUNTER.incrementAndGet();
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + String.format(Locale.US, "%05d", n))
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token-" + n + "-" + details.getSku())
                    .put("quantity", 1)
                    .put("autoRenewing", SkuType.SUBS.equals(details.getType()))
                    .put("acknowledged", false)
                    .toString();
            return new Purchase(json, TestHooks.sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase withAcknowledged(Purchase p) {
        try {
            String json = new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString();
            return new Purchase(json, TestHooks.sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
