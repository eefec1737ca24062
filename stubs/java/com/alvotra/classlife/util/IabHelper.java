/*
 * Billing stand-in: Google Play's in-app billing can't be had here. The helper talks to a Store;
 * the only one shipped is the device's, which has no billing, so setup reports billing
 * unavailable and no purchase ever succeeds.
 */
package com.alvotra.classlife.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    /** What a store's answer says: done, nothing bought, or no store to ask. */
    public static final int DONE = 0;
    public static final int NOTHING_BOUGHT = 1;
    public static final int NO_STORE = 3;

    /** What the helper asks of the store. */
    public interface Store {
        IabResult setup();

        Inventory query(List<String> skus);

        /** The purchase made, or null when none was made. */
        Purchase purchase(Activity act, String sku, String developerPayload);

        IabResult consume(Purchase purchase);
    }

    /** The device's store: it has no billing. */
    public static final Store NO_BILLING = new Store() {
        @Override
        public IabResult setup() {
            return new IabResult(NO_STORE, "This device has no store to buy from.");
        }

        @Override
        public Inventory query(List<String> skus) {
            return new Inventory();
        }

        @Override
        public Purchase purchase(Activity act, String sku, String developerPayload) {
            return null;
        }

        @Override
        public IabResult consume(Purchase purchase) {
            return new IabResult(NO_STORE, "Nothing to use up: this device has no store.");
        }
    };

    public static Store store = NO_BILLING;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean debug = false;
    /** The store answers later on the main thread, as billing's asynchronous calls do. */
    private final Handler main = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                IabResult result = store.setup();
                setupDone = result.isSuccess();
                log("setup: " + result);
                if (listener != null && !disposed) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        requireReady("listing products");
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(DONE, "Products listed."), store.query(moreSkus));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        requireReady("buying");
        // The store answers at once; there is no purchase screen to come back from.
        Purchase purchase = store.purchase(act, sku, extraData);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(NOTHING_BOUGHT, "Nothing was bought."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(DONE, "Bought."), purchase);
        }
    }

    /** No purchase screen is ever started, so no activity result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        requireReady("using up a purchase");
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, store.consume(purchase));
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    private void requireReady(String what) {
        if (!setupDone || disposed) {
            throw new IllegalStateException("No store is ready for " + what + ".");
        }
    }

    private void log(String msg) {
        if (debug) {
            Log.d("IabHelper", msg);
        }
    }
}
