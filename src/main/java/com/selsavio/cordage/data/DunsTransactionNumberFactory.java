package com.selsavio.cordage.data;

import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.transactions.NoTrackingNumberException;
import com.selsavio.cordage.transactions.TransactionNumberFactory;
import com.selsavio.cordage.transactions.TransactionNumberGeneratorFactoryProvider;
import com.selsavio.cordage.transactions.TransactionRangeVerifier;
import com.selsavio.cordage.util.SRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out the serial numbers of tracking numbers that are made from a shipper's account (DUNS)
 * number: unique per account, kept in the transaction ranges of the database.
 */
public class DunsTransactionNumberFactory extends TransactionNumberFactory {

	/** Prefix of the transaction range type of an account. */
	@NotNull
	private static final String PREFIX = "DUNS_";

	/** The highest serial: serials have eight digits. */
	private static final long MAX_SERIAL = 99999999L;

	protected DunsTransactionNumberFactory() {
		super(TransactionNumberGeneratorFactoryProvider.getInstance().getTransactionNumberGeneratorFactory()
				.makeTransactionNumberGenerator(new DunsTransactionRangeVerifier()));
	}

	/**
	 * The serials of an account's tracking numbers belong to the account alone, so the whole serial
	 * space is handed out here, without asking a server.
	 */
	static class DunsTransactionRangeVerifier implements TransactionRangeVerifier {
		@Override
		@NotNull
		public SRange checkOutNewRange(@Nullable String prefix, @Nullable String identifier) throws NoTrackingNumberException {
			// A null or empty identifier fails before any range is handed out; a blank one is
			// stopped earlier by the trim check in getUniqueTrackingNumber.
			if (identifier == null || identifier.isEmpty()) {
				throw new NoTrackingNumberException("Unable to make tracking numbers without an account number.");
			}
			// Serial 0 is never handed out, and the range ends at MAX_SERIAL so that serials stay
			// within eight digits.
			return new SRange(1L, MAX_SERIAL);
		}
	}

	/**
	 * @param accountNumber the shipper's account number
	 * @return the next serial of the account, as text
	 * @throws IncompleteDataException if no account number is given
	 * @throws NoTrackingNumberException if no serial can be had
	 */
	@NotNull
	public synchronized String getUniqueTrackingNumber(@Nullable String accountNumber) throws IncompleteDataException, NoTrackingNumberException {
		// The number is trimmed before use, so " 12345" and "12345" give the same identifier.
		if (accountNumber == null || accountNumber.trim().isEmpty()) {
			throw new IncompleteDataException("No account number is set.");
		}
		// The serial is returned unpadded, for example "42" rather than "00000042".
		return String.valueOf(getNewUnique(PREFIX, accountNumber.trim()));
	}
}
