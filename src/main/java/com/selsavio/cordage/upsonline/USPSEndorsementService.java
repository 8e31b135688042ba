/*
 * Defines the five endorsement choices as shared constants. Each constant registers itself in
 * services in declaration order, so editors can list them all and the order's endorsement field
 * offers them as its choices.
 */
package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;

import org.jetbrains.annotations.NotNull;

/**
 * What USPS does with an undeliverable UPS SurePost or Mail Innovations package; the code is the
 * one the UPS services take.
 */
public class USPSEndorsementService extends Option {
	private static final long serialVersionUID = 1L;

	/**
	 * This must stay above the constants: static fields initialize in textual order, and each
	 * constructor adds to services, which would otherwise still be null and throw
	 * NullPointerException.
	 */
	@NotNull
	public static final OptionList<USPSEndorsementService> services = new OptionList<USPSEndorsementService>();

	public static final USPSEndorsementService RETURN_SERVICE_REQUESTED = new USPSEndorsementService("Return Service Requested", "1");
	public static final USPSEndorsementService FORWARDING_SERVICE_REQUESTED = new USPSEndorsementService("Forwarding Service Requested", "2");
	public static final USPSEndorsementService ADDRESS_SERVICE_REQUESTED = new USPSEndorsementService("Address Service Requested", "3");
	public static final USPSEndorsementService CHANGE_SERVICE_REQUESTED = new USPSEndorsementService("Change Service Requested", "4");
	public static final USPSEndorsementService NO_SERVICE_SELECTED = new USPSEndorsementService("No Service Selected", "5");

	private USPSEndorsementService(@NotNull String description, @NotNull String code) {
		super(description, code);
		// Only the five constants call this, so services holds exactly those five.
		services.add(this);
	}
}
