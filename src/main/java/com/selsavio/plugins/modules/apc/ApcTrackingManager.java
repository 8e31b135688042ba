/*
 * Turns a unique number from the base factory into an APC tracking number with a weighted mod-11
 * check digit, through one lazily created shared instance.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.data.DunsTransactionNumberFactory;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.transactions.NoTrackingNumberException;

import org.jetbrains.annotations.Nullable;

public class ApcTrackingManager extends DunsTransactionNumberFactory {

  @Nullable private static ApcTrackingManager instance = null;

  private ApcTrackingManager() {}

  static synchronized ApcTrackingManager getInstance() {
    if (instance == null) {
      instance = new ApcTrackingManager();
    }
    return instance;
  }

  private int getCheckDigit(String num) {
    int sum = (num.charAt(0)-48) * 8 + (num.charAt(1)-48) * 6 + (num.charAt(2)-48) * 4 +
      (num.charAt(3)-48) * 2;

    sum += (num.charAt(4)-48) * 3 + (num.charAt(5)-48) * 5 + (num.charAt(6)-48) * 9 +
      (num.charAt(7)-48) * 7;

    sum %= 11;

    // A remainder of 1 gives 0, a remainder of 0 gives 5, and any other remainder gives 11 minus
    // that remainder. For "00012345" the weighted sum is 94, and 94 mod 11 is 6, so the digit is
    // 5.
    sum = sum < 2 ? sum == 1 ? 0 : 5 : 11 - sum;

    return sum;
  }

  public String getUniqueInternationalTrackingNumber(String accountNumber, int code) throws IncompleteDataException, NoTrackingNumberException {
    String barcodeDigit = getUniqueTrackingNumber(accountNumber);

    while (barcodeDigit.length() < 8) {
      barcodeDigit = "0" + barcodeDigit;
    }

    barcodeDigit = barcodeDigit.substring(0, 8);

    barcodeDigit = barcodeDigit + getCheckDigit(barcodeDigit);

    // Drops the first three characters, so account "1234", code 20 and "000123455" give
    // "123420123455".
    return accountNumber + code + barcodeDigit.substring(3);
  }
}
