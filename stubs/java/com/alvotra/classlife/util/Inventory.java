/*
 * Billing stand-in: the products the store describes and the purchases not yet consumed.
 */
package com.alvotra.classlife.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    public String tempPrintToSting() {
        return "Inventory [skus=" + skuMap.keySet() + ", purchases=" + purchaseMap.keySet() + "]";
    }
}
