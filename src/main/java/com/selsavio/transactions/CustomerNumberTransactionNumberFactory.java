/*
 * Keeps one shared transaction-number factory whose generator is built by the provider's generator
 * factory around a range verifier that asks a server for number ranges keyed by customer number.
 * getUniqueTrackingNumber reads the customer id from KeyHandler and passes it, with the prefix
 * "TRACUSTNO_", to the inherited getNewUnique. The verifier repeats the server request until a
 * range comes back. If the user cancels from an error dialog, it throws NoTrackingNumberException
 * instead. getInstance and setInstance both synchronize on the class, so they share one lock over
 * the static instance.
 */
package com.selsavio.transactions;

import com.selsavio.base.Application;
import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.transactions.ICustomerNumberTransactionNumberFactory;
import com.selsavio.cordage.transactions.NoTrackingNumberException;
import com.selsavio.cordage.transactions.TransactionNumberFactory;
import com.selsavio.cordage.transactions.TransactionNumberGeneratorFactoryProvider;
import com.selsavio.cordage.transactions.TransactionRangeVerifier;
import com.selsavio.cordage.util.SRange;
import com.selsavio.registration.KeyHandler;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generate Unique transaction numbers for tracking packages
 */
public class CustomerNumberTransactionNumberFactory extends TransactionNumberFactory implements
        ICustomerNumberTransactionNumberFactory {

    private static Logger log = Logger.getLogger(CustomerNumberTransactionNumberFactory.class);

    /**
     * Null until the first getInstance, or after setInstance(null).
     */
    @Nullable
    private static CustomerNumberTransactionNumberFactory instance;

    /**
     * Private, so code outside this class gets instances through getInstance or supplies its own
     * through setInstance.
     */
    private CustomerNumberTransactionNumberFactory() {
        // The generator factory is looked up once, at construction, so changing the provider
        // afterwards does not affect an existing instance.
        super(TransactionNumberGeneratorFactoryProvider.getInstance().getTransactionNumberGeneratorFactory()
                .makeTransactionNumberGenerator(new CustomerNumberTransactionRangeVerifier()));
    }

    @NotNull
    public static synchronized CustomerNumberTransactionNumberFactory getInstance() {
        // Synchronization ensures that concurrent first calls create only one factory.
        if (instance == null)
            instance = new CustomerNumberTransactionNumberFactory();
        return instance;
    }

    /**
     * Static nested class, so it holds no reference to a factory instance.
     */
    public static class CustomerNumberTransactionRangeVerifier implements TransactionRangeVerifier {
        @Override
        @NotNull
        public SRange checkOutNewRange(@Nullable String prefix, @Nullable String identifier) throws NoTrackingNumberException, IOException {
            // Both arguments are required, although only the identifier is sent to the server.
            if (prefix == null || prefix.isEmpty() || identifier == null || identifier.isEmpty()) {
                throw new IllegalArgumentException("Unable to check out range without a customer number.");
            }
            KeyInfoSet ki = new KeyInfoSet();
            ki.put("customer_number", identifier);
            // Keep asking the server for a range until it answers with one
            // or the user declines to retry after an error.
            while (true) {
                try {
                    // attempt to get a new range
                    KeyInfoSet response = KeyHandler.sendKeyInfoSet("get_transaction_range", ki);
                    // Code "0" means success. Any other code, including a missing one, throws an
                    // exception that the generic catch below handles with a retry prompt.
                    if (!"0".equals(response.get("code"))) {
                        log.error("Code: " + response.get("code") +
                                  " Message: " + response.get("message"));
                        throw new Exception(response.get("message", "Unknown error."));
                    }
                    // A missing or non-numeric bound makes Long.valueOf throw
                    // NumberFormatException, which also lands in the generic catch and offers a
                    // retry.
                    long low = Long.valueOf(response.get("low_range"));
                    long high = Long.valueOf(response.get("high_range"));

                    // The second argument is a count, not an end. For example, low 1000 and high
                    // 1500 give a range starting at 1000 with length 500.
                    return new SRange(low, high - low);
                } catch (IOException e) {
                    // There was a problem talking to the server. Make sure
                    // that the user is all right with re-trying
                    log.error(e, e);
                    // Any answer other than CANCEL falls through, and the while loop sends the
                    // request again.
                    int status = Application.displayErrorDialog(
                        "ReadyShipper was unable to request a transaction number range.\n" +
                        "Would you like to try again?", true, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL);
                    if (status == SWT.CANCEL) {
                        // The user decided that they do not want to allow the
                        // server to re-try
                        throw new NoTrackingNumberException("Server reported an error for the given customer number.");
                    }
                } catch (Exception e) {
                    // The server returned an error. Try again ...
                    int status = Application.displayErrorDialog(
                        "ReadyShipper received an error message during a request for transaction numbers.\n" +
                        "(" + e.getMessage() + ")\n" +
                        "Would you like to try again?", true, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL);
                    if (status == SWT.CANCEL) {
                        // The user does not want to re-try. Throw the
                        // exception up till somebody close to the UI grabs it
                        throw new NoTrackingNumberException("Server reported an error for the given customer number.");
                    }
                }
            }
        }
    }

    /**
     * Replaces the shared instance for later getInstance calls; passing null makes the next
     * getInstance build a new one.
     */
    public static synchronized void setInstance(CustomerNumberTransactionNumberFactory instance) {
        CustomerNumberTransactionNumberFactory.instance = instance;
    }

    /**
     * Synchronized on this instance, so requests through the same factory run one at a time.
     */
    public synchronized long getUniqueTrackingNumber() throws NoTrackingNumberException {
        String identifier = String.valueOf(KeyHandler.getInstance().getCustomerId());
        if (identifier == null || identifier.length() == 0)
            throw new IllegalStateException("Unable to generate tracking numbers without a customer number.");
        // The prefix and customer id together identify whose range the number comes from.
        return getNewUnique("TRACUSTNO_", identifier);
    }
}
