package com.selsavio.cordage.endicia;

import com.selsavio.cordage.util.dbtypes.DBMoney;

import org.jetbrains.annotations.Nullable;

/**
 * The Endicia label server's answer on an account: the status code ("0" when the account is in
 * order), the error message when it isn't, and the postage balance.
 */
public class EndiciaAccountStatus {

	/**
	 * The status code the label server gives an account in order.
	 */
	public static final String OK = "0";

	@Nullable
	public final String code;
	@Nullable
	public final String errorMessage;
	@Nullable
	public final DBMoney postageBalance;

	public EndiciaAccountStatus(@Nullable String code, @Nullable String errorMessage, @Nullable DBMoney postageBalance) {
		this.code = code;
		this.errorMessage = errorMessage;
		this.postageBalance = postageBalance;
	}

	public boolean isOk() {
		// A null code is not OK; calling equals on the constant keeps a null code from throwing.
		return OK.equals(code);
	}
}
