/*
 * Loads a shipping-method CSV and records, for each FedEx, UPS and USPS row, which method id
 * belongs to which service name. loadShippingTable parses the file, waits for the parser to finish
 * and then hands it to updateVolusionShippingMap. That method reads the gateway, id and name
 * columns of each row and routes the row to one of three gateway-specific matchers. The matchers
 * write into the map obtained from shipServices and also set that gateway's idSeries on
 * shipServices, so the CSV updates state held on the shared VolusionShipServices object. As a
 * Task, call() drives the whole load and logs any exception instead of throwing it.
 */
package com.selsavio.plugins.modules.volusion;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.cordage.tablestorage.NoSuchRowException;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VolusionShippingMapper extends Task {

    private static Logger log = Logger.getLogger(VolusionShippingMapper.class);
    /**
     * Separate logger under the name "trace", used here only to record the source file name.
     */
    private final Logger trace = Logger.getLogger("trace");

    private final String sourceFileName;

    /**
     * Shared services object whose shipping-method map and per-gateway idSeries fields are filled
     * in by this mapper.
     */
    private final VolusionShipServices shipServices;

    public VolusionShippingMapper(String inputFileName, VolusionShipServices service) {
        this.shipServices = service;
        this.sourceFileName = inputFileName;
    }

    /**
     * Does nothing when the parse is cancelled, either before or during the wait; otherwise the
     * map is updated only after isDone reports true.
     */
    public void loadShippingTable() {
        trace.info("Source file name:" + this.sourceFileName);
        CSVParser csp = new CSVParser(this.sourceFileName);
        csp.parseFully();

        if (csp.wasCancelled()) return;
        // Polls once a second until the parser reports completion; an interrupt is logged and the
        // loop keeps polling.
        while (!csp.isDone()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error(e, e);
            }
        }
        // Cancellation can arrive during the wait, so it is checked again before any row is used.
        if (csp.wasCancelled()) return;

        updateVolusionShippingMap(csp);
    }

    /**
     * Rows whose gateway is not FedEx, UPS or USPS are skipped, and the comparison ignores case,
     * so "fedex" also matches. A missing column or row is logged, only that row is lost, and the
     * loop continues with the next index.
     */
    private void updateVolusionShippingMap(@NotNull CSVParser csp) {
        // Entries are put straight into this map, so a later row with the same service name
        // overwrites the id from an earlier one.
        HashMap<String, String> volusionShippingMap = shipServices.getShippingMethodIdMap();
        int rows = csp.getNumberOfRows();

        for (int i = 0; i < rows; i++) {
            try {
                String gateway = csp.getValue(i, "gateway");
                String id = csp.getValue(i, "shippingmethodid");
                String name = csp.getValue(i, "shippingmethodname");

                if ("FedEx".equalsIgnoreCase(gateway)) {
                    parseFedExShippingType(id, name, volusionShippingMap);

                } else if ("UPS".equalsIgnoreCase(gateway)) {
                    parseUPSShippingType(id, name, volusionShippingMap);

                } else if ("USPS".equalsIgnoreCase(gateway)) {
                    parseUSPSShippingType(id, name, volusionShippingMap);
                }
            } catch (UndefinedColumnException e) {
                log.error(e, e);
            } catch (NoSuchRowException e) {
                log.error(e, e);
            }
        }
    }

    private void parseFedExShippingType(String id, String name, HashMap<String, String> volusionShippingMap) {
        // Tests run top to bottom and the first prefix match wins, so longer names must precede
        // their shorter prefixes. A name starting "FedEx 2Day&reg;&nbsp;Freight" is stored under
        // "FedEx 2 Day Freight"; if the plain "FedEx 2Day" test came first it would claim that
        // row. Names matching no prefix add nothing to the map.
        if (name.startsWith("FedEx Ground"))
            volusionShippingMap.put("FedEx Ground", id);
        else if (name.startsWith("FedEx Home Delivery"))
            volusionShippingMap.put("FedEx Home Delivery", id);
        else if (name.startsWith("FedEx Express Saver"))
            volusionShippingMap.put("FedEx Express Saver", id);
        else if (name.startsWith("FedEx Standard Overnight"))
            volusionShippingMap.put("Standard Overnight", id);
        else if (name.startsWith("FedEx Priority Overnight"))
            volusionShippingMap.put("Priority Overnight", id);
        else if (name.startsWith("FedEx First Overnight"))
            volusionShippingMap.put("First Overnight", id);
        else if (name.startsWith("FedEx International Economy"))
            volusionShippingMap.put("International Economy", id);
        else if (name.startsWith("FedEx International Priority&reg;&nbsp;Freight"))
            volusionShippingMap.put("International Priority Freight", id);
        else if (name.startsWith("FedEx International Priority"))
            volusionShippingMap.put("International Priority", id);
        else if (name.startsWith("FedEx International First"))
            volusionShippingMap.put("International First", id);
        else if (name.startsWith("FedEx 1Day&reg;&nbsp;Freight"))
            volusionShippingMap.put("FedEx 1 Day Freight", id);
        else if (name.startsWith("FedEx 2Day&reg;&nbsp;Freight"))
            volusionShippingMap.put("FedEx 2 Day Freight", id);
        else if (name.startsWith("FedEx 3Day&reg;&nbsp;Freight"))
            volusionShippingMap.put("FedEx 3 Day Freight", id);
        else if (name.startsWith("FedEx 2Day"))
            volusionShippingMap.put("FedEx 2 Day", id);
        // Runs for every FedEx row, matched or not, so idSeries ends up derived from the id of the
        // last FedEx row in the file.
        shipServices.fedEx.idSeries = shipServices.getVolusionIdSeries(id);
    }

    private void parseUPSShippingType(String id, String name, HashMap<String, String> volusionShippingMap) {
        // Same first-match rule as FedEx: "UPS Worldwide Express Plus" is tested before "UPS
        // Worldwide Express", otherwise Express Plus rows would be stored under the plain Express
        // key.
        if (name.startsWith("UPS Ground"))
            volusionShippingMap.put("UPS Ground", id);
        else if (name.startsWith("UPS Standard"))
            volusionShippingMap.put("UPS Standard", id);
        else if (name.startsWith("UPS 3Day Select&reg;"))
            volusionShippingMap.put("UPS 3 Day Select", id);
        else if (name.startsWith("UPS 2nd Day Air&reg;"))
            volusionShippingMap.put("UPS 2nd Day Air", id);
        else if (name.startsWith("UPS 2nd Day Air A.M.&reg;"))
            volusionShippingMap.put("UPS 2nd  Day Air A.M.", id);
        else if (name.startsWith("UPS Next Day Air Saver&reg;"))
            volusionShippingMap.put("UPS Next Day Air Saver", id);
        else if (name.startsWith("UPS Next Day Air&reg;"))
            volusionShippingMap.put("UPS Next Day Air", id);
        else if (name.startsWith("UPS Next Day Air Early A.M.&reg;"))
            volusionShippingMap.put("UPS Next Day Air Early A.M.", id);
        else if (name.startsWith("UPS Worldwide Expedited"))
            volusionShippingMap.put("UPS Worldwide Expedited", id);
        else if (name.startsWith("UPS Worldwide Saver"))
            volusionShippingMap.put("UPS Worldwide Saver", id);
        else if (name.startsWith("UPS Worldwide Express Plus"))
            volusionShippingMap.put("UPS Worldwide Express Plus", id);
        else if (name.startsWith("UPS Worldwide Express"))
            volusionShippingMap.put("UPS Worldwide Express", id);
        // As with FedEx, this is set from every UPS row, so the last UPS row decides the value.
        shipServices.ups.idSeries = shipServices.getVolusionIdSeries(id);
    }

    private void parseUSPSShippingType(String id, String name, HashMap<String, String> volusionShippingMap) {
        // USPS names map to short keys without the carrier prefix; for example "USPS Priority Mail
        // ..." is stored as "Priority".
        if (name.startsWith("USPS Express Mail"))
            volusionShippingMap.put("Express", id);
        else if (name.startsWith("USPS Priority Mail"))
            volusionShippingMap.put("Priority", id);
        else if (name.startsWith("USPS First-Class"))
            volusionShippingMap.put("First Class", id);
        else if (name.startsWith("USPS Parcel"))
            volusionShippingMap.put("Parcel Post", id);
        else if (name.startsWith("USPS BPM"))
            volusionShippingMap.put("Bound Printed Matter", id);
        else if (name.startsWith("USPS Media Mail"))
            volusionShippingMap.put("Media Mail", id);
        else if (name.startsWith("USPS Library"))
            volusionShippingMap.put("Library Mail", id);
        // The last USPS row in the file determines usps.idSeries.
        shipServices.usps.idSeries = shipServices.getVolusionIdSeries(id);
    }

    @Override
    @NotNull
    public String getWorkTask() {
        return "Loading Shipping Table...";
    }

    /**
     * Returns null whether the load succeeded or failed, because failures are only logged here.
     */
    @Override
    public Object call() {
        try {
            loadShippingTable();
        } catch (Exception e) {
            log.error(e, e);
        }
        return null;
    }

}
