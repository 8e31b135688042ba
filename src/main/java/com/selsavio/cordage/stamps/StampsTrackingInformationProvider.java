/*
 * Looks up each tracking number, in order, with one Stamps.com client built for the module's
 * account. Each reply becomes a PackageTrackingInfo holding a status and the package's events, one
 * per line.
 */
package com.selsavio.cordage.stamps;

import com.selsavio.cordage.stamps.ws.StampsWebservice;
import com.selsavio.cordage.tracking.PackageTrackingInfo;
import com.selsavio.cordage.tracking.TrackingInformationProvider;
import com.selsavio.cordage.usps.USPSTrackingInformationProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks packages through the Stamps.com web service with the module's account.
 */
public class StampsTrackingInformationProvider implements TrackingInformationProvider {
	@NotNull
	private final StampsShipModule module;

	public StampsTrackingInformationProvider(@NotNull StampsShipModule module) {
		this.module = module;
	}

	@NotNull
	@Override
	public PackageTrackingInfo[] retrieveTrackingInformation(@NotNull String[] trackingNumbers, @NotNull Long[] orderIds)
			throws Exception {
		// The client is built once, before the loop, and reused for every tracking number.
		StampsWebservice service = module.getStampsWebServiceInstance(false, module.getStampsAccount());
		List<PackageTrackingInfo> infos = new ArrayList<PackageTrackingInfo>();
		// An exception from any single lookup leaves the method, so no partial array is returned.
		for (String trackingNumber : trackingNumbers) {
			StampsWebservice.TrackingResult result = service.trackShipment(trackingNumber);
			StringBuilder details = new StringBuilder();
			// Puts a newline between events but none before the first: events "A" and "B" give
			// "A\nB".
			for (String event : result.events)
				details.append(details.length() > 0 ? "\n" : "").append(event);
			// An empty status, as when the reply had no events, is shown as "No information".
			infos.add(new PackageTrackingInfo(trackingNumber, result.status.isEmpty() ? "No information" : result.status,
					details.toString()));
		}
		return infos.toArray(new PackageTrackingInfo[infos.size()]);
	}

	@Nullable
	@Override
	public String getNotice() {
		return USPSTrackingInformationProvider.NOTICE;
	}
}
