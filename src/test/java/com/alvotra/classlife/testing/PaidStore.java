package com.alvotra.classlife.testing;

import android.app.Activity;

import com.alvotra.classlife.util.IabHelper;
import com.alvotra.classlife.util.IabResult;
import com.alvotra.classlife.util.Inventory;
import com.alvotra.classlife.util.Purchase;
import com.alvotra.classlife.util.SkuDetails;

import java.util.List;

/**
 * For tests alone: a store where the user pays. Each purchase is recorded with Google Play's
 * stand-in in stubs/server, which gives its token, as the store does.
 */
public class PaidStore implements IabHelper.Store {
    private final String payload;

    /** payload: the one the purchase carries, or null for the one the app asked for. */
    public PaidStore(String payload) {
        this.payload = payload;
    }

    @Override
    public IabResult setup() {
        return new IabResult(IabHelper.DONE, "The store is ready.");
    }

    @Override
    public Inventory query(List<String> skus) {
        Inventory inv = new Inventory();
        for (String sku : skus) inv.addSkuDetails(new SkuDetails("inapp", sku, "75 ₽"));
        return inv;
    }

    @Override
    public Purchase purchase(Activity act, String sku, String developerPayload) {
        String carried = payload == null ? developerPayload : payload;
        try {
            String token = StubClient.get("/stub/play/purchase?sku=" + sku + "&payload=" + carried).getString("purchaseToken");
            return new Purchase(sku, token, carried);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IabResult consume(Purchase purchase) {
        return new IabResult(IabHelper.DONE, "Used up.");
    }
}
