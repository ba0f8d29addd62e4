// Stand-in for Play Billing's ProductDetails: the stand-in store builds it from the queried product id.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
