package com.selsavio.cordage.transactions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A USPS tracking number (package identification code): application ID, service code, mailer ID
 * and serial number, followed by a mod 10 check digit.
 */
public abstract class USPSTrackingNumber
{
	protected boolean deliveryConfirmation;
	/**
	 * The mailer ID (a DUNS based number).
	 */
	protected String mailerId;
	protected String uniqueSequentalNumber;
	/**
	 * The ZIP code the package leaves from, when the number carries it.
	 */
	@Nullable
	protected String outgoingZip5Digits;

	public USPSTrackingNumber(boolean deliveryConfirmation, String dunsNumber, String uniqueSequentalNumber)
	{
		this.deliveryConfirmation = deliveryConfirmation;
		this.mailerId = dunsNumber;
		this.uniqueSequentalNumber = uniqueSequentalNumber;
	}

	/**
	 * The application ID that starts the number.
	 */
	@NotNull
	public abstract String getApplicationChannelId();

	/**
	 * The service type code.
	 */
	public abstract String serviceCode();

	/**
	 * The number without its check digit.
	 */
	@NotNull
	protected String pic()
	{
		// The parts are joined without padding, so each must already have its fixed width.
		return getApplicationChannelId() + serviceCode() + mailerId + uniqueSequentalNumber;
	}

	/**
	 * The USPS mod 10 check digit of the digits: counting from the right, the digits in odd
	 * positions count three times and the others once; the check digit brings the sum up to a
	 * multiple of ten.
	 */
	protected static int calculateCheck(@NotNull String digits)
	{
		int sum = 0;
		boolean odd = true;
		// The rightmost digit has weight 3. For "123": 3×3 + 2 + 1×3 = 14, and the check is (10 −
		// 4) % 10 = 6.
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = Character.digit(digits.charAt(i), 10);
			// A character that is not a digit throws instead of being skipped.
			if (d < 0)
				throw new IllegalArgumentException("Not a digit in " + digits);
			sum += odd ? 3 * d : d;
			odd = !odd;
		}
		// The outer % 10 turns a sum that is already a multiple of ten into 0 instead of 10. For
		// example, 20 gives 0.
		return (10 - sum % 10) % 10;
	}

	@Override
	public String toString()
	{
		return pic() + calculateCheck(pic());
	}
}
