/* Stand-in for the billing library's Transaction: a product id and its purchase state. */
package net.robotmedia.billing.model;

public class Transaction {
    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED
    }

    public String productId;
    public PurchaseState purchaseState;

    public Transaction(String productId, PurchaseState purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }
}
