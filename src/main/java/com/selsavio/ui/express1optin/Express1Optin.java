/*
 * Decides, per order and shipper, whether to offer a discounted priority-mail opt-in dialog, and
 * applies the stored or chosen answer by setting the order's ship-via. Per-shipper flags (shown,
 * selected, pay-more, unlimited) live in memory in a map keyed by shipper name. The current
 * shipper is held in a field set by run or showDialog, and the private accessors read it, so those
 * calls must come first. Dialog answers come back through handleUseExpress1 and handleDecline,
 * which update the flags and the active account's stored preference. A single shared instance is
 * used through getInstance.
 */
package com.selsavio.ui.express1optin;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.express1optin.Express1OptinSupport;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.StatisticsShipperPeer;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.plugins.PluginManager;
import com.selsavio.shipping.ShipHandler;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class Express1Optin {

    private static Logger log = Logger.getLogger(Express1Optin.class);

    public static final String USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES = "USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES";
    /**
     * Daily count of priority and express orders for the current shipper at or above which the
     * limit counts as reached.
     */
    public static final int PRIORITY_LIMIT = 20;

    /**
     * Created lazily by getInstance.
     */
    @Nullable
    protected static Express1Optin instance = null;

    /**
     * Seeded with the two known shipper names so that setShownForShipment reaches them before
     * either is looked up; other names are added on first lookup.
     */
    private Map<String, Express1OptinProperties> properties = new HashMap<>();
    /**
     * Shipper whose entry the private accessors and the account lookups use; set by run and
     * showDialog.
     */
    private String shipper;

    /**
     * Please use getInstance() method to get the singleton instance.
     */
    public Express1Optin() {
        properties.put("Stamps.com", new Express1OptinProperties());
        properties.put("Endicia", new Express1OptinProperties());
    }

    @NotNull
    public static Express1Optin getInstance() {
        // The second check runs inside the lock, so two threads that both pass the first check
        // create only one instance.
        if (instance == null) {
            synchronized (OrderBuffer.class) {
                if (instance == null) {
                    instance = new Express1Optin();
                }
            }
        }
        return instance;
    }

    public void run(@NotNull Order o, @NotNull String shipper) {
        this.shipper = shipper;
        // UNSET when the shipper has no primary module, no active account, or an account without
        // opt-in support.
        DBBoolean storedChoice = isStoredUseExpress1(shipper);
        // if there is already a stored choice we retrieve it and
        // assign a value to the variable below
        if (storedChoice.isSet() && !isRemindTime()) {
            // An unset value falls back to false; pay-more is always stored as the inverse of the
            // choice.
            boolean choice = storedChoice.booleanValue(false);
            setPaymore(!choice);
            setExpress1Selected(choice);
            setShownForShipment(true);
        }
        Comparable orderWeight = CoreOrderService.getEffectiveWeight(o);
        // Both bounds are inclusive: an effective weight of 3 lbs or 4 lbs qualifies, while 2 lbs
        // or 5.5 lbs does not.
        boolean isOrderQualified = orderWeight.compareTo(DBWeight.of("3 lbs")) >= 0 && orderWeight.compareTo(DBWeight.of("5 lbs")) <= 0;
        // Counts as the limit case only when the stored choice is not true, at least
        // PRIORITY_LIMIT matching orders exist today, and unlimited is off for this shipper.
        boolean isLimitedReachedCase = !storedChoice.isTrue() && isLimitReached() && !isUnlimitedEnabled();
        // Any one of three triggers opens the dialog: a pending remind time, the limit case, or a
        // qualifying weight before the dialog has been shown for this shipment.
        if (isRemindTime() || isLimitedReachedCase || (!isShownForShipment() && isOrderQualified)) {
            showDialog(shipper, isLimitedReachedCase);
            // The selected flag is read right after showDialog returns, so it reflects only a
            // choice made by then.
            if (isExpress1Selected()) {
                o.setShipVia(DBString.of("Express 1"));
                // When the opt-in module is not configured, the plugin is asked to open its
                // settings link; no link is followed if the plugin isn't found.
                if (!isExpress1Configured()) {
                    String link = "settings";
                    Plugin p = PluginManager.getPluginById("Express 1 Shipping Module 1");
                    if (p != null) {
                        p.handleLink(link);
                    }
                }
            }
        } else if (isExpress1Selected()) {
            o.setShipVia(DBString.of("Express 1"));
        }
    }

    /**
     * Returns stored USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES property (custom type)
     */
    @NotNull
    private DBBoolean getStoredChoice(String shipper) {
        Account account = getActiveShipperAccount(shipper);
        if (account != null && account instanceof Express1OptinSupport) {
            return ((Express1OptinSupport)account).isUseExpress1ForPriorityMailTypes();
        }
        return DBBoolean.UNSET;
    }

    /**
     * returns stored USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES property (custom type)
     */
    @NotNull
    public DBBoolean isStoredUseExpress1(String shipper) {
        return getStoredChoice(shipper);
    }

    public void handleUseExpress1() {
        setExpress1Selected(true);
        setUseExpress1ForPriorityMailTypes(true);
        setPaymore(false);
    }

    public boolean isRemindTime() {
        // The value is a time in epoch milliseconds; showDialog resets it to 0, and the
        // controller's postpone button sets it two days ahead.
        Long remindTime = (Long)Preferences.getInstance().getValue(RegistryKey.EXPRESS1_OPTIN_NEXTTIME);
        long now = new Date().getTime();
        // With a stored time two days ahead this returns true until that moment passes; with 0 it
        // returns false.
        return now <= remindTime;
    }

    public void handleDecline() {
        setExpress1Selected(false);
        setPaymore(true);
        setUseExpress1ForPriorityMailTypes(false);
    }

    /**
     * Sets the USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES property (custom type)
     */
    private void setUseExpress1ForPriorityMailTypes(boolean value) {
        // Uses the current shipper field, so it writes to the account of the shipper from the last
        // run or showDialog.
        Account account = getActiveShipperAccount(shipper);
        if (account == null) {
            return;
        }
        if (account instanceof Express1OptinSupport) {
            ((Express1OptinSupport)account).setUseExpress1ForPriorityMailTypes(DBBoolean.of(value));
        }
    }

    @Nullable
    private Account getActiveShipperAccount(@NotNull String shipper) {
        ShippingModule shipModule = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipper));
        if (shipModule != null) {
            return shipModule.getActiveAccount();
        }
        return null;
    }

    public void showDialog(@NotNull String shipper, boolean isLimitedReached) {
        // Clearing the remind time first stops the next run from reopening the dialog on the
        // remind trigger alone.
        Preferences.getInstance().setValue(RegistryKey.EXPRESS1_OPTIN_NEXTTIME, 0L);
        this.shipper = shipper;
        // Sets the shown flag on every shipper entry, not only this one.
        setShownForShipment(true);
        Express1OptinController.getInstance().openDialog(shipper, isLimitedReached);
    }

    public boolean isExpress1Configured() {
        Plugin p = PluginManager.getPluginById("Express 1 Shipping Module 1");
        if (p == null) {
            return false;
        }
        // The plugin found under this id is used as a shipping module.
        ShippingModule express1 = (ShippingModule)p;
        return express1.isConfigured();
    }

    private boolean isUnlimitedEnabled() {
        Express1OptinProperties shipperProp = getShipperProperties(shipper);
        return shipperProp.isUnlimitedEnabled();
    }

    public void setStampsUnlimitedEnabled(boolean stampsUnlimitedEnabled) {
        Express1OptinProperties shipperProp = getShipperProperties("Stamps.com");
        shipperProp.setUnlimitedEnabled(stampsUnlimitedEnabled);
    }

    public void setEndiciaUnlimitedEnabled(boolean stampsUnlimitedEnabled) {
        Express1OptinProperties shipperProp = getShipperProperties("Endicia");
        shipperProp.setUnlimitedEnabled(stampsUnlimitedEnabled);
    }

    public boolean isStampsAllowed() {
        Express1OptinProperties shipperProp = getShipperProperties("Stamps.com");
        // Allowed only when pay-more is set and either today's count is under the limit or
        // unlimited is enabled; for example, with 25 orders and unlimited off the result is false.
        return isPaymore() && (!isLimitReached() || shipperProp.isUnlimitedEnabled());
    }

    public boolean isEndiciaAllowed() {
        Express1OptinProperties shipperProp = getShipperProperties("Endicia");
        return isPaymore() && (!isLimitReached() || shipperProp.isUnlimitedEnabled());
    }

    private boolean isLimitReached() {
        return countPriorityOrders() >= PRIORITY_LIMIT;
    }

    private long countPriorityOrders() {
        try {
            // Counts today's orders for the current shipper in the two priority service names.
            return StatisticsShipperPeer.getInstance().getOrdersCountPerSessionDay(new DateTime(), shipper, "Priority Mail", "Priority Mail Express");
        } catch (SQLException e) {
            // After a logged database failure the count is 0, so the limit reads as not reached.
            log.error(String.format("Failed to count %s Priority/Express orders", shipper));
        }
        return 0;
    }

    private boolean isShownForShipment() {
        Express1OptinProperties shipperProp = getShipperProperties(shipper);
        return shipperProp.isShownForShipment();
    }

    public void setShownForShipment(boolean shownForShipment) {
        // Includes any shipper added lazily by getShipperProperties.
        for (String shipper : properties.keySet()) {
            Express1OptinProperties shipperProp = getShipperProperties(shipper);
            shipperProp.setShownForShipment(shownForShipment);
        }
    }

    private boolean isExpress1Selected() {
        Express1OptinProperties shipperProp = getShipperProperties(shipper);
        return shipperProp.isExpress1Selected();
    }

    private void setExpress1Selected(boolean express1Selected) {
        Express1OptinProperties shipperProp = getShipperProperties(shipper);
        shipperProp.setExpress1Selected(express1Selected);
    }

    private boolean isPaymore() {
        Express1OptinProperties shipperProp = getShipperProperties(shipper);
        return shipperProp.isPaymore();
    }

    private void setPaymore(boolean paymore) {
        Express1OptinProperties shipperProp = getShipperProperties(shipper);
        shipperProp.setPaymore(paymore);
    }

    @NotNull
    private Express1OptinProperties getShipperProperties(String shipper) {
        // Unknown shipper names get a fresh default entry that stays in the map, so the result is
        // never null.
        Express1OptinProperties shipperProp = properties.get(shipper);
        if (shipperProp == null) {
            shipperProp = new Express1OptinProperties();
            properties.put(shipper, shipperProp);
        }
        return shipperProp;
    }
}
