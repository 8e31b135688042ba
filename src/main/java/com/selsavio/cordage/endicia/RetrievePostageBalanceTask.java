package com.selsavio.cordage.endicia;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.endicia.ws.EndiciaService;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches the postage balance of an Endicia account from the label server and gives it to the
 * account, which tells its listeners; a failure is put on the account as its error.
 */
public class RetrievePostageBalanceTask extends BackgroundTask<EndiciaAccountStatus> {

	@NotNull
	private final EndiciaAccount account;

	public RetrievePostageBalanceTask(@NotNull EndiciaAccount account) {
		super("Retrieve Endicia Postage Balance");
		this.account = account;
	}

	@Override
	public EndiciaAccountStatus call() throws Exception {
		// Marks the account before the request, which can wait on the server for up to the
		// service's timeouts.
		account.setUpdating();
		EndiciaAccountStatus status = new EndiciaService(account).getAccountStatus();
		// A cancelled task hands back the status and leaves the account untouched.
		if (isCancelling()) {
			acknowledgeCancel();
			return status;
		}
		// An OK reply that holds no balance goes to setError too.
		if (status.isOk() && status.postageBalance != null) {
			account.setPostageBalance(status.postageBalance);
		} else {
			account.setError(status.errorMessage);
		}
		return status;
	}
}
