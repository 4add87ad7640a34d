/*
 * Stand-in for the billing library's BillingController. There is no store here: billing is
 * unsupported, every purchase request is answered RESULT_BILLING_UNAVAILABLE and nothing is bought.
 * Transactions exist only where a test's own call to storeTransaction puts them.
 */
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class BillingController {
    public interface IConfiguration {
        byte[] getObfuscationSalt();

        String getPublicKey();
    }

    private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
    private static final List<Transaction> transactions = new ArrayList<Transaction>();

    /**
     * This stub ignores the configuration, whereas the library keeps it for the salt and public
     * key it uses when checking purchases.
     */
    public static void setConfiguration(IConfiguration config) {
    }

    public static void registerObserver(AbstractBillingObserver observer) {
        observers.add(observer);
    }

    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            // This stub reports false at once, whereas the library asks the store's billing
            // service and reports the answer later.
            observer.onBillingChecked(false);
        }
    }

    public static void checkSubscriptionSupported(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            observer.onSubscriptionChecked(false);
        }
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm, String developerPayload) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        }
    }

    public static void restoreTransactions(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            for (Transaction t : getTransactions(context)) {
                observer.onPurchaseStateChanged(t.productId, t.purchaseState);
            }
            observer.onTransactionsRestored();
        }
    }

    public static List<Transaction> getTransactions(Context context) {
        return new ArrayList<Transaction>(transactions);
    }

    /** For tests only: records a transaction as the store would and tells the observers. */
    public static void storeTransaction(Transaction transaction) {
        transactions.add(transaction);
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
            observer.onPurchaseStateChanged(transaction.productId, transaction.purchaseState);
        }
    }
}
