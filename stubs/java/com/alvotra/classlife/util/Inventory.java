/*
 * Billing stand-in: the products the store describes. No store here keeps a purchase from an
 * earlier run that the app has not used up, so none is listed.
 */
package com.alvotra.classlife.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    public String tempPrintToSting() {
        return "Inventory [skus=" + skuMap.keySet() + "]";
    }
}
