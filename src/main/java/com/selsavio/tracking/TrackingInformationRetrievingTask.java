/*
 * Background job that asks a TrackingInformationProvider for tracking results and turns them into
 * one string per package. call fetches results for all tracking numbers and matches each requested
 * number to its result. It copies that result, fills the copy from the matching order loaded
 * through OrderBuffer, and converts the list with CoreUtil.toString. A failure is logged and
 * stored rather than thrown, so callers check isExceptionOccured after the task finishes.
 */
package com.selsavio.tracking;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.tracking.PackageTrackingInfo;
import com.selsavio.cordage.tracking.TrackingInformationProvider;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackingInformationRetrievingTask extends BackgroundTask {
    private final TrackingInformationProvider provider;
    private final String[] trackingNumbers;
    private final Long[] orderIds;
    private Exception exception;
    private String[] perPackageInfo;

    public TrackingInformationRetrievingTask(TrackingInformationProvider provider, String[] trackingNumbers, Long[] orderIds) {
        super("Retrieving tracking information");
        this.provider = provider;
        this.trackingNumbers = trackingNumbers;
        this.orderIds = orderIds;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Retrieving tracking information...";
    }

    @Override
    public Object call() {
        try {
            PackageTrackingInfo[] trackingNumbersInfo = getPerTrackingNumberInfo();
            List<PackageTrackingInfo> packagesTrackingInfo = buildPerPackagesTrackingInfo(trackingNumbersInfo);
            perPackageInfo = CoreUtil.toString(packagesTrackingInfo.toArray(new PackageTrackingInfo[0]));
        } catch (Exception e) {
            Logger.getLogger("trace").error(e, e);
            exception = e;
        }
        // The return value carries nothing; results are read through getPerPackageInfo.
        return null;
    }

    private PackageTrackingInfo[] getPerTrackingNumberInfo() throws Exception {
        return provider.retrieveTrackingInformation(trackingNumbers, orderIds);
    }

    @NotNull
    private ArrayList<PackageTrackingInfo> buildPerPackagesTrackingInfo(@NotNull PackageTrackingInfo[] trackingNumbersInfo) {
        ArrayList<PackageTrackingInfo> packagesTrackingInfo = new ArrayList<>();
        // Index i pairs trackingNumbers[i] with orderIds[i], so orderIds must be parallel to
        // trackingNumbers and at least as long.
        for (int i = 0; i < trackingNumbers.length; i++) {
            String trackingNumber = trackingNumbers[i];
            PackageTrackingInfo trackingNumberInfo = find(trackingNumbersInfo, trackingNumber);
            // Numbers with no result from the provider are dropped, so the output can be shorter
            // than the input.
            if (trackingNumberInfo != null) {
                PackageTrackingInfo packageTrackingInfo = trackingNumberInfo.copy();
                // A repeated tracking number matches the same provider result each time, and each
                // occurrence yields its own entry filled from the order at that index.
                packageTrackingInfo.fillFromOrder(OrderBuffer.getInstance().getOrderByPK(orderIds[i]));
                packagesTrackingInfo.add(packageTrackingInfo);
            }
        }
        return packagesTrackingInfo;
    }

    @Nullable
    private PackageTrackingInfo find(@NotNull PackageTrackingInfo[] trackingNumbersInfo, String trackingNumber) {
        for (PackageTrackingInfo each : trackingNumbersInfo) {
            // Returns the first match, comparing with exact, case-sensitive string equality.
            if (each.getTrackingNumber().equals(trackingNumber)) {
                return each;
            }
        }
        return null;
    }

    public boolean isExceptionOccured() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public String[] getPerPackageInfo() {
        return perPackageInfo;
    }
}
