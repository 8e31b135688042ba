/*
 * Base background task that builds SCAN forms for daily stamps packages. call() asks the subclass
 * for a search set, then loads the matching orders. Orders missing from the buffer and test-mode
 * orders are skipped. The remaining boxes are filtered with fitScanForm and grouped by
 * from-address and shipping account. requestScanForm is called once per group in first-seen order,
 * and the subclass is expected to hand a response to saveAndShowScanForm, which writes the PDF and
 * posts a link. The public module field must be set before call(), because the filter and every
 * message read it.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.endicia.EndiciaException;
import com.selsavio.cordage.endicia.EndiciaOrderBox;
import com.selsavio.cordage.endicia.ws.EndiciaScanFormResponse;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxRefCollection;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.messageconsole.CoreLinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class GenerateScanFormTask extends BackgroundTask {
    public ShippingModule module;

    /**
     * One SCAN form's worth of boxes that share a from-address.
     */
    public class PackageGroup {
        private final OrderAddress fromAddress;
        public final OrderBoxRefCollection packages = new OrderBoxRefCollection();

        public PackageGroup(OrderAddress fromAddress) {
            this.fromAddress = fromAddress;
        }
    }

    /**
     * Map key for grouping; two boxes land in the same group when their addresses are visually
     * equivalent and their account descriptions match ignoring case.
     */
    public class AccountAddressGroup {
        public OrderAddress address;
        public Account account;

        public AccountAddressGroup(@NotNull OrderAddress address, @NotNull Account account) {
            this.address = address;
            this.account = account;
        }

        @Override
        public boolean equals(@NotNull Object arg) {
            if (!(arg instanceof AccountAddressGroup)) {
                return false;
            }
            AccountAddressGroup aag = (AccountAddressGroup)arg;
            // Addresses are compared by visual equivalence, accounts by description.
            if (OrderAddress.visualEquivalence.wrap(address).equals(OrderAddress.visualEquivalence.wrap(aag.address)) &&
                    account.getDescription().equalsIgnoreCase(aag.account.getDescription())) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines the account's own hash with the hash of the address's one-line form.
            return account.hashCode() + address.toOneLine().hashCode();
        }
    }

    public class PackageGroups {
        /**
         * Insertion order is kept, so forms are requested in the order their groups were first met
         * while scanning orders.
         */
        public final LinkedHashMap<AccountAddressGroup, PackageGroup> regular =
	new LinkedHashMap<AccountAddressGroup, PackageGroup>();

        public void add(@NotNull OrderBox box) {
            OrderAddress from = box.getOrder().getFromAddress();
            Account account = OrderService.getShippingAccount(box.getOrder());
            AccountAddressGroup accountAddressGroup = new AccountAddressGroup(from, account);
            // A matching key adds the box to its group; otherwise a new group is created, with
            // this box's from-address as the address sent with the request.
            if (regular.containsKey(accountAddressGroup)) {
                regular.get(accountAddressGroup).packages.add(box);
            } else {
                PackageGroup group = new PackageGroup(from);
                group.packages.add(box);
                regular.put(accountAddressGroup, group);
            }
        }
    }

    public GenerateScanFormTask(String taskName) {
        super(taskName);
    }

    @Override
    public Object call() throws Exception {
        final PackageGroups groups = findDailyStampsPackagesForScanForm();
        List<PackageGroup> allGroups = new ArrayList<PackageGroup>(groups.regular.values());

        // With no qualifying boxes, one console line is written and no request is made.
        if (allGroups.size() == 0) {
            MessageConsole.addLineToHeader(
                    "Other Messages",
                    "SCAN Form",
                    "There are no daily packages which are suitable for a SCAN form."
            );
            return null;
        }

        // Generate Scan Forms for each group of packages
        for (AccountAddressGroup key : groups.regular.keySet()) {
            PackageGroup pg  = groups.regular.get(key);
            requestScanForm(pg.packages, pg.fromAddress, key.account);
        }
        return null;
    }

    public abstract void requestScanForm(@NotNull OrderBoxRefCollection boxesRefs, OrderAddress fromAddress, @NotNull Account account)
            throws EndiciaException;

    protected void saveAndShowScanForm(@NotNull EndiciaScanFormResponse scanFormResponse) {
        setWorkTask("Saving SCAN Form to disk...");
        // For a folder "/data/endicia" and formId "123" this gives
        // "/data/endicia/SCANForm-123.pdf".
        String pathToFile = module.getFolder() + File.separator + "SCANForm-"
                + scanFormResponse.formId + ".pdf";

        try {
            // The response carries the PDF as base64 text, which is decoded to raw bytes before
            // writing.
            CoreUtil.writeFile(pathToFile, Base64.base64Decode(scanFormResponse.base64Image));

            String fileLink = CoreLinkHandler.getOpenFileLink(pathToFile);
            String msg = String.format(module.getShipName() + " SCAN Form has been saved as " +
                    "<a href='%s'>%s</a>. Click this link to open and print your form.", fileLink, pathToFile
            );
            MessageConsole.addLineToHeader(
                    "Other Messages", module.getShipName() + " SCAN Form", msg);
        } catch (IOException e) {
            MessageConsole.addLineToHeader(
                    module.getShipName(),
                    module.getShipName() + " SCAN Form could not be saved.",
                    e.getMessage());
        }
    }

    /**
     * Find packages that might fit for a SCAN Form request and group them by from address and shipping account.
     * @return PackagesGroups container for found packages info.
     */
    @NotNull
    public PackageGroups findDailyStampsPackagesForScanForm() {
        setWorkTask("Finding daily packages for SCAN Form...");

        final PackageGroups groups = new PackageGroups();
        SearchSet ss = getSearchSetForFindDailyStampsPackagesForScanForm();
        OrderBuffer ob = OrderBuffer.getInstance();
        // Only ids come back from the search; each order is loaded one at a time below.
        long[] orderIds = ob.getOrderIds(ss);

        for (long id : orderIds) {
            Order o = ob.getOrderByPK(id);
            // Ids whose order can no longer be loaded are skipped without a message.
            if (o == null) {
                continue;
            } else if (o.isTestMode()) {
                MessageConsole.addLineToHeader(
                        "Other Messages",
                        module.getShipName() + " SCAN Form",
                        String.format("Order %s skipped, because it was created in Test Mode", o.toString())
                );
                continue;
            }

            for (OrderBox box : o.getBoxes()) {
                if (fitScanForm(box)) {
                    groups.add(box);
                }
            }
        }
        return groups;
    }

    /**
     * Returns if the box is suitable: without scanFormId and either with any delivery confirmation
     * or belonging to an international order.
     *
     * @param box OrderBox.
     * @return true if the box fits.
     */
    private boolean fitScanForm(@NotNull OrderBox box) {
        // A box needs no existing SCAN form id, plus either some delivery confirmation or an
        // international order. For example, a domestic box without confirmation is left out, while
        // an international box without confirmation is kept.
        return (new EndiciaOrderBox(box).getScanFormId() == null) &&
                (module.getDeliveryConfirmation(box).isAnyDeliveryConfirmation()
                        || OrderService.isInternational(box.getOrder()));
    }

    /**
     * Subclasses give the search set that picks the candidate orders.
     */
    public abstract SearchSet getSearchSetForFindDailyStampsPackagesForScanForm();
}
