package com.selsavio.cordage.tracking;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A carrier service that tells where packages are.
 */
public interface TrackingInformationProvider
{
	/**
	 * Asks the carrier about the tracking numbers. The orders are those of the packages, in the
	 * same order, for providers that need them.
	 *
	 * @return the information found, at most one per tracking number
	 */
	@NotNull
	PackageTrackingInfo[] retrieveTrackingInformation(@NotNull String[] trackingNumbers, @NotNull Long[] orderIds) throws Exception;

	/**
	 * A notice the carrier requires to be shown with its tracking results, or null.
	 */
	@Nullable
	String getNotice();
}
