/*
 * Billing stand-in: one purchase of a product.
 */
package com.alvotra.classlife.util;

public class Purchase {
    final String sku;
    final String token;
    final String developerPayload;

    /**
     * Takes its fields directly; the billing sample's Purchase parses purchase JSON instead.
     */
    public Purchase(String sku, String token, String developerPayload) {
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String tempToSting() {
        return "Purchase [sku=" + sku + ", token=" + token + ", payload=" + developerPayload + "]";
    }
}
