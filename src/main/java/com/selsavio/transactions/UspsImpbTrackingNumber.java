package com.selsavio.transactions;

import com.selsavio.cordage.transactions.USPSTrackingNumber;
import com.selsavio.cordage.util.CoreUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A USPS IMpb tracking number. It may start with "420" followed by a
 * 5- or 9-digit ZIP code, then holds the application ID ("92" for a
 * 9-digit mailer ID, "93" for a 6-digit mailer ID), a 3-digit service
 * code, the mailer ID, the serial number and a check digit.
 */
public class UspsImpbTrackingNumber extends USPSTrackingNumber {

    /**
     * Marker placed in barcode data before the optional ZIP part and again after it.
     */
    public static final char FNC1 = (char) 0xca;
    private static final String APP_ID_COMMERCIAL_9_MID = "92";
    private static final String APP_ID_COMMERCIAL_6_MID = "93";

    // Service Type Number
    private String sCode;

    @Nullable
    protected String zipPlus4;

    /**
     * Creates a tracking number from its parts.
     */
    public UspsImpbTrackingNumber(boolean deliveryConfirmation, String dunsNumber, String uniqueSequentalNumber) {
        super(deliveryConfirmation, dunsNumber, uniqueSequentalNumber);
    }

    /**
     * Parses a full IMpb string; any bad length, format, application ID or check digit throws
     * AssertionError rather than a checked exception.
     */
    public UspsImpbTrackingNumber(@Nullable String trackingNumber) {
        super(false, "", "");

        // 22 characters is the shortest form: "92" or "93", 3-digit service code, mailer ID,
        // serial and check digit with no ZIP prefix.
        if (trackingNumber == null || trackingNumber.length() < 22)
            throw new AssertionError("Tracking number must be at least 22 characters long.");

        String parser;

        // We first extract all of the groups from the tracking number
        parser = "(420(\\d{5}|\\d{9}))?(((" + APP_ID_COMMERCIAL_9_MID + ")(\\d{3})(\\d{9})(\\d{7}|\\d{11}))|(("
                + APP_ID_COMMERCIAL_6_MID + ")(\\d{3})(\\d{6})(\\d{10}|\\d{14})))(\\d)";

        Pattern pattern = Pattern.compile(parser);
        Matcher matcher = pattern.matcher(trackingNumber);
        if (!matcher.matches())
            throw new AssertionError("Invalid tracking number.");

        outgoingZip5Digits = null;
        zipPlus4 = null;
        // group(1) is the groups associated with the either the outgoing zip5 only
        //     or both the outgoing zip5 and zip+4
        if (matcher.group(1) != null) {
            // group(2) is the group containing either zip5 or zip9 in an un-split format
            String zip = matcher.group(2);
            // A 9-digit ZIP is split into a 5-digit ZIP and a 4-digit add-on; for 123456789 these
            // are 12345 and 6789.
            outgoingZip5Digits = zip.substring(0, 5);
            if (zip.length() > 5)
                zipPlus4 = zip.substring(5);
        }

        String appId;
        // group(4) is the group associated with the 9-digit mailer id
        if (matcher.group(4) != null) {
            appId = matcher.group(5);
            sCode = matcher.group(6);
            mailerId = matcher.group(7);
            uniqueSequentalNumber = matcher.group(8);

            // group(10) is the group associated with the 6-digit mailer ID
        } else {
            appId = matcher.group(10);
            sCode = matcher.group(11);
            mailerId = matcher.group(12);
            uniqueSequentalNumber = matcher.group(13);
        }
        String ctd = matcher.group(14);

        if (!appId.equals(APP_ID_COMMERCIAL_9_MID) && !appId.equals(APP_ID_COMMERCIAL_6_MID))
            throw new AssertionError("Tracking number application ID is invalid: " + appId);

        // The check digit is recomputed from pic(), so the parsed fields must be assigned first.
        if (!ctd.equals(Integer.toString(calculateCheck(pic()))))
            throw new AssertionError("Invalid tracking number check digit.");
    }

    /**
     * returns the 2 digit IMpb Application Channel ID:
     *      '92' for a 9-digit mailer ID, otherwise '93'
     */
    @NotNull
    public String getApplicationChannelId() {
        // Derived from the mailer ID length, not from the parsed application ID.
        return mailerId.length() == 9 ? "92" : "93";
    }

    /**
     * The Service Type number.
     *
     * @return serviceCode
     */
    public String serviceCode() {
        return sCode;
    }

    /**
     * Sets the service code.
     *
     * @param code serviceCode to set
     */
    public void setServiceCode(String code) {
        sCode = code;
    }

    public String getBarCodeString() {
        return getBarCodeString(false);
    }

    /**
     * Return the barcode data, optionally with FNC1 characters
     */
    public String getBarCodeString(boolean withFnc1) {
        String t = withFnc1 ? Character.toString(UspsImpbTrackingNumber.FNC1) : "";
        if (outgoingZip5Digits != null) {
            // The ZIP part is present only when a ZIP was parsed or set; the add-on is written
            // only after a ZIP.
            t += "420" + CoreUtil.alphaNumeritate(outgoingZip5Digits);
            if (zipPlus4 != null) {
                t += CoreUtil.alphaNumeritate(zipPlus4);
            }
            // The second FNC1 separates the ZIP part from the tracking part, so it is written only
            // when the ZIP part is present.
            if (withFnc1)
                t += Character.toString(UspsImpbTrackingNumber.FNC1);   // add a second FNC1
        }

        // The check digit is always recomputed, not taken from the parsed value.
        t += pic() + calculateCheck(pic());

        return t;
    }
}
