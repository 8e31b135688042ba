/*
 * Endicia version of the SCAN form task. It picks today's shipped packages for the module's first
 * two ship vias and sends each group to the Endicia web service. The response then goes to the
 * base class to be saved and shown. The module comes from the constructor, and the base class
 * reads its ship name, folder and delivery confirmation.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaException;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.endicia.ws.EndiciaScanFormResponse;
import com.selsavio.cordage.endicia.ws.EndiciaService;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxRefCollection;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class GenerateEndiciaScanFormTask extends GenerateScanFormTask {
    public GenerateEndiciaScanFormTask(EndiciaShipModule module) {
        super("Generate Endicia SCAN Form");
        this.module = module;
    }

    @Override
    public SearchSet getSearchSetForFindDailyStampsPackagesForScanForm() {
        // Shipped packages of the first two ship vias with a future ship time within today.
        SearchSet ss = OrderBuffer.SEARCH_SET_SHIPPED.copy();
        // Local midnight today; with the next midnight it bounds a half-open window, so a package
        // stamped exactly at tomorrow's midnight falls into tomorrow's form.
        DateTime today = new org.joda.time.DateTime().withTime(0, 0, 0, 0);
        Long startOfToday = DBLong.of(today.toDate()).longValue(0L);
        Long startOfTomorrow = DBLong.of(today.plusDays(1).toDate()).longValue(0L);
        // The four values fill the placeholders in order: the first ship via, the second ship via,
        // the start of today and the start of tomorrow. getShipVias() must therefore return at
        // least two entries.
        ss.addHorizontalAndSet("(shipvia = ? OR shipvia = ?) AND futureshiptime >= ? and futureshiptime < ?",
                Arrays.asList(new Object[]{module.getShipVias()[0], module.getShipVias()[1], startOfToday,
                        startOfTomorrow})
        );
        return ss;
    }

    /**
     * Requests SCAN Form for "Daily Stamps".
     * @param boxesRefs boxesRefs
     * @param fromAddress fromAddress
     * @throws EndiciaException thrown by the module.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void requestScanForm(OrderBoxRefCollection boxesRefs, OrderAddress fromAddress, @NotNull Account account) throws EndiciaException {
        setWorkTask("Requesting SCAN Form...");
        try {
            // The account must be an EndiciaAccount, or the cast fails and is caught below.
            EndiciaService service = new EndiciaService((EndiciaAccount)account);
            EndiciaScanFormResponse response = service.generateScanForm(boxesRefs, fromAddress);
            saveAndShowScanForm(response);
        } catch (Exception e) {
            MessageConsole.addLineToHeader(module.getShipName(),
                    module.getShipName() + " SCAN Form could not be generated.",
                    e.getMessage()
            );
        }
    }
}
