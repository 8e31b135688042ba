/*
 * Builds USPS SCAN forms through the Stamps web service for today's shipped packages that do not
 * yet have one. call first collects qualifying boxes into PackageGroups. These split the boxes
 * into regular and cubic maps keyed by shipping account and visually equal from address, so each
 * request covers one account, one origin and one service kind. For each group it requests forms
 * with the group's transaction ids, writes the returned form ids onto every box while holding that
 * order's lock, then downloads, saves and links each form in the message console. A web service
 * error is reported to the console instead of ending the task, and gives that group an empty form
 * list.
 */
package com.selsavio.stamps;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.stamps.StampsException;
import com.selsavio.cordage.stamps.StampsOrderBox;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.stamps.StampsShipType;
import com.selsavio.cordage.stamps.ws.ScanForm;
import com.selsavio.cordage.stamps.ws.StampsAddress;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxRef;
import com.selsavio.orders.OrderBoxRefCollection;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.messageconsole.CoreLinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class GenerateScanFormTask extends Task {
    private static final Logger log = Logger.getLogger(GenerateScanFormTask.class);
    /**
     * Supplies the web service instance, ship name, delivery confirmation and titles used
     * throughout the task.
     */
    private final StampsShipModule module;
    /**
     * Shared order buffer used both to search orders and to lock them while box ids are written.
     */
    private @NotNull final OrderBuffer ob;

    /**
     * Packages sharing one account, origin and service kind. add fills packages and transactionIds
     * together, so their entries stay in step.
     */
    static public class PackageGroup {
        public OrderAddress fromAddress;
        public boolean cubic;
        public @NotNull OrderBoxRefCollection packages = new OrderBoxRefCollection();
        public @NotNull ArrayList<String> transactionIds = new ArrayList<String>();

        public void add(@NotNull OrderBox orderBox) {
            packages.add(orderBox);
            // The Stamps transaction id is what the SCAN form request identifies each package by.
            transactionIds.add(new StampsOrderBox(orderBox).getTransactionId());
        }

        /**
         * Setters return this so newGroup can chain them.
         */
        public @NotNull PackageGroup setFromAddress(OrderAddress fromAddress) {
            this.fromAddress = fromAddress;
            return this;
        }

        public @NotNull PackageGroup setCubic(boolean cubic) {
            this.cubic = cubic;
            return this;
        }
    }

    /**
     * Map key for a group. Two keys match when their addresses are visually equivalent and their
     * account descriptions are equal ignoring case.
     */
    static public class AccountAddressGroup {
        public OrderAddress address;
        public Account account;

        public AccountAddressGroup(@NotNull OrderAddress fromAddress, @NotNull Account account) {
            address = fromAddress;
            this.account = account;
        }

        @Override
        public boolean equals(@NotNull Object arg) {
            if (!(arg instanceof AccountAddressGroup))
                return false;
            AccountAddressGroup aag = (AccountAddressGroup) arg;
            return OrderAddress.visualEquivalence.wrap(address).equals(OrderAddress.visualEquivalence.wrap(aag.address))
                    && account.getDescription().equalsIgnoreCase(aag.account.getDescription());
        }

        @Override
        public int hashCode() {
            return account.hashCode() + address.visibleHash();
        }
    }

    /**
     * Insertion-ordered maps keep groups in the order their first box was found; a cubic and a
     * regular package never share a group.
     */
    public static class PackageGroups {
        public final @NotNull LinkedHashMap<AccountAddressGroup, PackageGroup> regular = new LinkedHashMap<AccountAddressGroup, PackageGroup>();
        public final @NotNull LinkedHashMap<AccountAddressGroup, PackageGroup> cubic = new LinkedHashMap<AccountAddressGroup, PackageGroup>();

        public void add(@NotNull OrderBox orderBox) {
            // A box counts as cubic when its order's module ship type equals the cubic service
            // type. That choice decides both the map and, later, which web service instance is
            // used.
            final boolean isCubic = CoreOrderService.getModulesShipType(orderBox.getOrder())
                    .equals(StampsShipType.SERVICE_TYPE_CUBIC);
            final OrderAddress from = orderBox.getOrder().getFromAddress();
            final Account account = CoreOrderService.getShippingAccount(orderBox.getOrder());
            AccountAddressGroup aag = new AccountAddressGroup(from, account);

            LinkedHashMap<AccountAddressGroup, PackageGroup> sg = isCubic ? cubic : regular;
            // An existing key reuses its group; otherwise newGroup creates and registers one
            // carrying this key's address and cubic flag.
            PackageGroup pg = sg.containsKey(aag) ? sg.get(aag) : newGroup(sg, isCubic, aag);
            pg.add(orderBox);
        }

        private @NotNull PackageGroup newGroup(
                @NotNull LinkedHashMap<AccountAddressGroup, PackageGroup> sg,
                boolean cubic,
                AccountAddressGroup aag
        ) {
            PackageGroup pg = new PackageGroup().setFromAddress(aag.address).setCubic(cubic);
            sg.put(aag, pg);
            return pg;
        }

        /**
         * Regular groups come first, then cubic ones, each in insertion order; call only uses this
         * list to test for emptiness.
         */
        public @NotNull List<PackageGroup> getAllGroups() {
            final ArrayList<PackageGroup> l = new ArrayList<PackageGroup>();
            l.addAll(regular.values());
            l.addAll(cubic.values());
            return l;
        }
    }

    /**
     * Sets the task name and binds the singleton order buffer.
     */
    public GenerateScanFormTask(StampsShipModule module) {
        setName("Generate SCAN Form");
        ob = OrderBuffer.getInstance();
        this.module = module;
    }

    @Override
    public Object call() throws Exception {
        final PackageGroups groups = findDailyStampsPackagesForScanForm();
        final List<PackageGroup> allGroups = groups.getAllGroups();
        // With no qualifying boxes the task ends after one console note and makes no web service
        // call.
        if (allGroups.size() == 0) {
            MessageConsole.addLineToHeader("Other Messages", "SCAN Form",
                    "There are no daily packages which are suitable for a SCAN form.");
            // nothing to do
            return null;
        }

        // Each group goes through request, id update and download in turn. A failed request
        // returns an empty array, so its boxes get a null id and nothing is downloaded.
        for (AccountAddressGroup key : groups.regular.keySet()) {
            final PackageGroup packageGroup = groups.regular.get(key);
            final ScanForm[] scanForms = requestScanForm(
                    packageGroup.transactionIds,
                    packageGroup.cubic,
                    packageGroup.fromAddress,
                    key.account);
            updatePackages(packageGroup.packages, scanForms);
            downloadAndSaveScanForms(scanForms);
        }

        // Cubic groups take the same steps; their cubic flag selects the cubic web service
        // instance.
        for (AccountAddressGroup key : groups.cubic.keySet()) {
            final PackageGroup packageGroup = groups.cubic.get(key);
            final ScanForm[] scanForms = requestScanForm(
                    packageGroup.transactionIds,
                    packageGroup.cubic,
                    packageGroup.fromAddress,
                    key.account);
            updatePackages(packageGroup.packages, scanForms);
            downloadAndSaveScanForms(scanForms);
        }

        return null;
    }

    /**
     * Each box is reloaded by primary key and locked before its id is written. An order or box
     * that can no longer be found is logged and skipped.
     */
    private void updatePackages(@NotNull OrderBoxRefCollection packages, @NotNull ScanForm[] scanForms) {
        for (OrderBoxRef boxRef : packages.getBoxRefs()) {
            final Order o = ob.getAndLockOrderByPk(boxRef.getTrueId());
            if (o == null) {
                log.error(String.format("Order %s is no longer available.", boxRef.getTrueId()));
                continue;
            }

            try {
                final OrderBox box = o.getBox(boxRef.getBoxNo());
                if (box == null) {
                    log.error(String.format("%s is no longer available.", boxRef));
                    continue;
                }
                // Every box in the group gets the same id string, since one request covers them
                // all. For example, forms A and B give each box "A, B".
                new StampsOrderBox(box).setScanFormId(getScanFormIdForOrderBox(scanForms));
            } finally {
                // The lock is released in finally, so an order is freed both after a missing box
                // is skipped and when the setter throws.
                ob.releaseOrderLock(o);
            }
        }
    }

    /**
     * One package can be included into multiple ScanForms, so all returned
     * ScanForm ids are joined.
     *
     * @param scanForms - one or multiple ScanForm objects
     * @return Comma separated ScanForm Ids, or null if there are none.
     */
    private @Nullable String getScanFormIdForOrderBox(@NotNull ScanForm[] scanForms) {
        ArrayList<String> list = new ArrayList<String>();
        for (ScanForm scanForm : scanForms)
            list.add(scanForm.getId());
        return list.size() > 0 ? CoreUtil.join(list, ", ") : null;
    }

    /**
     * Sends all transaction ids of one group, with its from address, to the web service chosen by
     * cubic flag and account. The account must be a StampsAccount or the cast fails.
     */
    protected ScanForm[] requestScanForm(
            @NotNull ArrayList<String> transactionIds,
            boolean cubic,
            @NotNull OrderAddress fromAddress,
            Account account
    ) throws StampsException {
        setWorkTask("Requesting SCAN Form...");
        // Starts empty, so a StampsException leaves the caller with nothing to record or download.
        ScanForm[] scanForms = new ScanForm[0];

        try {
            scanForms = module.getStampsWebServiceInstance(cubic, (StampsAccount) account)
                    .createScanForms(transactionIds.toArray(new String[transactionIds.size()]),
                            StampsAddress.fromOrderAddress(fromAddress));
        } catch (StampsException e) {
            // When the exception carries no message, the console points to the log files instead.
            final String message = e.getMessage() != null ? e.getMessage()
                    : "Please see sm.log and trace.log for detailed error.";
            MessageConsole.addLineToHeader(module.getDebugName(),
                    module.getDebugName() + " SCAN Form could not be generated.",
                    message);
        }
        return scanForms;
    }

    /**
     * Each form gets the module set before its download, then is downloaded, saved to disk and
     * linked in the console, one form at a time.
     */
    protected void downloadAndSaveScanForms(@NotNull ScanForm[] scanForms) throws StampsException {
        for (final ScanForm scanForm : scanForms) {
            scanForm.module = module;
            // download SCAN Form file
            setWorkTask("Downloading SCAN Form...");
            try {
                scanForm.download();
            } catch (StampsException e) {
                // The first failed download stops the loop, so later forms are neither downloaded
                // nor saved. The second loop then lists every form still not downloaded, with its
                // URL.
                break;
            }
            // save file
            setWorkTask("Saving SCAN Form to disk...");
            scanForm.saveToFile();
            // show link in message console
            show(scanForm);
        }

        for (final ScanForm scanForm : scanForms) {
            if (!scanForm.isDownloaded())
                MessageConsole.addLineToHeader("Shipping Warnings", module.getNameForTitles(),
                        String.format("SCAN Form %s couldn't be downloaded. Please download and print this SCAN Form from following URL: %s.",
                                scanForm.getId(), scanForm.getUrl()));
        }
    }

    /**
     * Posts an HTML anchor whose target is an open-file link to the saved path and whose text is
     * the file name.
     */
    private void show(@NotNull ScanForm scanForm) {
        final String fileLink = CoreLinkHandler.getOpenFileLink(scanForm.getFilePathNameToSave());
        final String msg = String.format(
                module.getNameForTitles() + " SCAN Form has been saved as <a href='%s'>%s</a>. "
                        + "Click this link to open and print your form.",
                fileLink, scanForm.getFileName());
        MessageConsole.addLineToHeader("Other Messages", module.getNameForTitles() + " SCAN Form", msg);
    }

    /**
     * Works on a copy of the shipped search set, narrowed to this module's ship name and a future
     * ship time within today.
     */
    public @NotNull PackageGroups findDailyStampsPackagesForScanForm() {
        setWorkTask("Finding daily packages for SCAN Form...");
        final PackageGroups groups = new PackageGroups();
        final SearchSet ss = OrderBuffer.SEARCH_SET_SHIPPED.copy();

        // The bounds are local midnight today and tomorrow, converted by DBLong to the stored long
        // form. The range is half-open, so a ship time at exactly tomorrow's midnight is excluded.
        final DateTime today = new DateTime().withTime(0, 0, 0, 0);
        final Long startOfToday = DBLong.of(today.toDate()).longValue(0L);
        final Long startOfTomorrow = DBLong.of(today.plusDays(1).toDate()).longValue(0L);

        ss.addHorizontalAndSet("shipvia = ? AND futureshiptime >= ? and futureshiptime < ?",
                Arrays.asList(new Object[] { module.getShipName(), startOfToday, startOfTomorrow }));
        for (final long id : ob.getOrderIds(ss)) {
            // Orders that no longer load are skipped without a message.
            final Order o = ob.getOrderByPK(id);
            if (o != null) {
                // Test-mode orders are reported and left out entirely, whatever their boxes hold.
                if (o.isTestMode())
                    MessageConsole.addLineToHeader("Other Messages", module.getNameForTitles() + " SCAN Form",
                            String.format("Order %s skipped, because it was created in Test Mode", o.toString()));
                else
                    for (OrderBox orderBox : o.getBoxes())
                        if (fitScanForm(orderBox))
                            groups.add(orderBox);
            }
        }
        return groups;
    }

    /**
     * A box qualifies only when it has no SCAN form id yet and either carries some delivery
     * confirmation or belongs to an international order. The id check keeps a rerun from putting a
     * box on a second form.
     */
    private boolean fitScanForm(final @NotNull OrderBox orderBox) {
        return new StampsOrderBox(orderBox).getScanFormId() == null && (
                module.getDeliveryConfirmation(orderBox).isAnyDeliveryConfirmation()
                        || CoreOrderService.isInternational(orderBox.getOrder()));
    }
}
