/* Stand-in for the billing library's AbstractBillingObserver: the callbacks that BillingController calls. */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingObserver {
    private boolean transactionsRestored;

    /**
     * This stub ignores the activity, whereas the library's observer keeps it to launch purchase
     * screens.
     */
    public AbstractBillingObserver(Activity activity) {
    }

    public boolean isTransactionsRestored() {
        return transactionsRestored;
    }

    public void onTransactionsRestored() {
        transactionsRestored = true;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public abstract void onSubscriptionChecked(boolean supported);
}
