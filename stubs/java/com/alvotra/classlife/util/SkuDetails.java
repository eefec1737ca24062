/*
 * Billing stand-in: the store's description of a product.
 */
package com.alvotra.classlife.util;

public class SkuDetails {
    final String sku;
    final String type;
    final String price;

    /**
     * Takes its fields directly; the sample's SkuDetails parses the store's JSON.
     */
    public SkuDetails(String type, String sku, String price) {
        this.type = type;
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
