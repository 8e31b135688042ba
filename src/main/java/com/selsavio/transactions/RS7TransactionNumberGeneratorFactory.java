/*
 * Builds a new TransactionNumberGenerator around whatever range verifier it is given. That
 * generator hands out numbers from ranges stored in the database and asks the verifier for a new
 * range when none remain.
 */
package com.selsavio.transactions;

import com.selsavio.cordage.transactions.CoreTransactionNumberGenerator;
import com.selsavio.cordage.transactions.TransactionNumberGeneratorFactory;
import com.selsavio.cordage.transactions.TransactionRangeVerifier;

import org.jetbrains.annotations.NotNull;

/**
 * Generate Unique transaction numbers for tracking packages
 */
public class RS7TransactionNumberGeneratorFactory extends TransactionNumberGeneratorFactory {

    @Override
    public CoreTransactionNumberGenerator makeTransactionNumberGenerator(@NotNull TransactionRangeVerifier transactionRangeVerifier) {
        return new TransactionNumberGenerator(transactionRangeVerifier);
    }
}
