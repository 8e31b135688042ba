package com.selsavio.plugins.modules.shipsurance.ws;

import com.selsavio.cordage.shipsurance.ShipsuranceService;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to a policy validation: the service's status code ("1" for a valid policy, "0" for
 * an invalid one, anything else for a request it could not handle) and its message.
 */
public class ValidatePolicyResponse {

	@NotNull private final String code;
	@NotNull private final String message;

	public ValidatePolicyResponse(@NotNull ShipsuranceService.Reply reply) {
		// The first field of the reply is the status code.
		this.code = reply.field(0);
		// A message is kept only for a failed reply, so getCode adds nothing to a successful one.
		this.message = reply.isSuccess() ? "" : reply.getMessage();
	}

	/**
	 * True when the service handled the request, whatever its verdict.
	 */
	public boolean isAccepted() {
		return "1".equals(code) || "0".equals(code);
	}

	public boolean isValidationOk() {
		return "1".equals(code);
	}

	/**
	 * The status code, followed by the service's message when there is one.
	 */
	@NotNull
	public String getCode() {
		// E.g. code "0" with message "m" gives "0 (m)".
		return message.isEmpty() ? code : code + " (" + message + ")";
	}
}
