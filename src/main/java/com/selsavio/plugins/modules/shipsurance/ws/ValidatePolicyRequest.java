package com.selsavio.plugins.modules.shipsurance.ws;

import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.cordage.shipsurance.ShipsuranceService;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the insurance service whether a policy number and e-mail address belong to a valid policy.
 */
public class ValidatePolicyRequest {

	@Nullable private String extPolicyId;
	@Nullable private String personEmail;
	/**
	 * Production unless setEnvironment is called.
	 */
	@NotNull private ShipsuranceModule.Environment environment = ShipsuranceModule.Environment.PRODUCTION;

	@NotNull
	public ValidatePolicyRequest setExtPolicyId(@Nullable String extPolicyId) {
		this.extPolicyId = extPolicyId;
		return this;
	}

	@NotNull
	public ValidatePolicyRequest setPersonEmail(@Nullable String personEmail) {
		this.personEmail = personEmail;
		return this;
	}

	@NotNull
	public ValidatePolicyRequest setEnvironment(@NotNull ShipsuranceModule.Environment environment) {
		this.environment = environment;
		return this;
	}

	/**
	 * Posts the request to the service of the environment.
	 */
	@NotNull
	public ValidatePolicyResponse send() throws IOException {
		// The service's common form values; the policy id and e-mail are added to them under the
		// service's field names.
		Map<String, String> values = ShipsuranceService.values();
		values.put("extPolicyId", extPolicyId);
		values.put("extPersonEmail", personEmail);
		// The reply is wrapped unchecked; the response reads from its first field whether the
		// service handled the request.
		return new ValidatePolicyResponse(new ShipsuranceService(environment).post("dsi_validatePolicy.aspx", values));
	}
}
