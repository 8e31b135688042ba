/*
 * Defines order-inspector rows for UPS shipments: row classes that read and write per-order
 * settings through UPSOrder wrappers or order custom fields, section factories that nest rows
 * under headings, and three public entry points that assemble different row sets per service.
 * Every factory call builds new row objects, while the two address providers are shared static
 * instances. Rows look up the current order with getOrder() on each call and wrap it in a new
 * UPSOrder each time, so they keep no order data of their own.
 */
package com.selsavio.upsonline;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.upsonline.UPSOrder;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderInspectorAddressRows;
import com.selsavio.data.OrderInspectorRows;
import com.selsavio.data.inspector.OrderInspectorRowCustomFieldDropDown;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderFieldDescriptions;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class UPSConfigPerOrderRows {

    /**
     * Row for the effective Saturday-delivery flag; it is editable only when the order reports
     * Saturday delivery as available.
     */
    public static class SaturdayDelivery extends OrderInspectorRow {
        @Override
        public String getName() {
            return "Saturday Delivery";
        }

        public Class getValueClass() {
            return Boolean.class;
        }

        public Object getValue() {
            // With no order the row shows false rather than failing.
            if (getOrder() == null) return Boolean.FALSE;
            return new UPSOrder(getOrder()).getEffectiveSaturdayDelivery();
        }

        public boolean isEditableSpecific() {
            return new UPSOrder(getOrder()).isSaturdayDeliveryAvailable();
        }

        @Override
        public void setValue(Object value) {
            if (getOrder() == null) return;
            // The value is compared by identity with Boolean.TRUE; any other value, including
            // null, stores false.
            getOrder().setSaturdayDelivery(DBBoolean.of(value == Boolean.TRUE));
        }
    };

    /**
     * Section with the override checkbox first and the email row after it; the email row's
     * editability depends on the override.
     */
    private static final OrderInspectorRows.OrderInspectorRowSection notificationsSection() {
        return new OrderInspectorRows.OrderInspectorRowSection("Quantum View Notify",
                new OrderInspectorRow[] { new OverrideGlobalNotificationSettingsRow(),
                        new NotificationEmailsRow() });
    }

    public static class OverrideGlobalNotificationSettingsRow extends OrderInspectorRow {

        @Override
        public String getName() {
            return "Override";
        }

        public Class getValueClass() {
            return Boolean.class;
        }

        /**
         * Checked when the order overrides the global notification settings, and false when there
         * is no order.
         */
        public Object getValue() {
            if (getOrder() == null) return Boolean.FALSE;
            return new UPSOrder(getOrder()).isGlobalNotificationSettingsOverriden();
        }

        public boolean isEditableSpecific() {
            return true;
        }

        @Override
        public void setValue(Object value) {
            if (getOrder() == null) return;

            // Turning the override on copies the global notification emails into the order's own
            // addresses as a starting value; turning it off stores an empty DBString.
            boolean override = value == Boolean.TRUE;

            new UPSOrder(getOrder())
                    .setNotificationEmailAddresses(override ? new UPSOrder(getOrder())
                            .getGlobalNotificationEmails() : DBString.of());
        }

    }

    public static class NotificationEmailsRow extends OrderInspectorRow {

        @Override
        public String getName() {
            return "Notification emails";
        }

        public Class getValueClass() {
            return String.class;
        }

        /**
         * Shows "<empty>" when there are no effective emails, while getValue below returns "" so
         * the editor starts from an empty string rather than the placeholder text.
         */
        public Object getDisplayValue() {
            DBString effectiveEmails = new UPSOrder(getOrder()).getEffectiveNotificationEmails();

            return effectiveEmails.isNotEmpty() ? effectiveEmails.toString() : "<empty>";
        }

        public Object getValue() {
            return new UPSOrder(getOrder()).getEffectiveNotificationEmails().toString("");
        }

        /**
         * Editable only while the order overrides the global settings; otherwise the row shows the
         * effective emails read-only.
         */
        public boolean isEditableSpecific() {
            return new UPSOrder(getOrder()).isGlobalNotificationSettingsOverriden();
        }

        @Override
        public void setValue(Object value) {
            // Whatever text the editor returns becomes the order's own notification address
            // string.
            new UPSOrder(getOrder()).setNotificationEmailAddresses(DBString.of((String) value));
        }
    }

    /**
     * Three-state flag kept as text in an order custom field: a missing field shows "<not set>",
     * "true" shows "Apply", and any other stored text shows "Don't Apply".
     */
    private static class OrderInspectorRowApplyFormBooleanField extends OrderInspectorRow {

        private String customFieldName;

        private String rowName;

        public OrderInspectorRowApplyFormBooleanField(String customFieldName, String rowName) {
            this.customFieldName = customFieldName;
            this.rowName = rowName;
        }

        @Override
        public String getName() {
            return rowName;
        }

        private String convertBooleanToString(@Nullable Boolean value) {
            if (value == null) return "<not set>";
            if (value.equals(Boolean.TRUE)) return "Apply";
            else return "Don't Apply";
        }

        public Object getValue() {
            String stringBool = getOrder().getCustom(customFieldName);

            Boolean bool = null;

            if (stringBool != null) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so a stored
                // "yes" displays as "Don't Apply".
                bool = Boolean.parseBoolean(stringBool);
                return convertBooleanToString(bool);
            } else {
                return "<not set>";
            }
        }

        @Override
        public void setValue(Object value) {
            String s = (String) value;

            // Maps the display text back to storage: "" or "<not set>" passes null to setCustom,
            // "Apply" stores "true", "Don't Apply" stores "false", and any other text throws
            // IllegalArgumentException carrying the value.
            if ("".equals(s) || "<not set>".equals(s)) getOrder().setCustom(customFieldName, null);
            else if (s.equals("Apply")) getOrder().setCustom(customFieldName, Boolean.TRUE.toString());
            else if (s.equals("Don't Apply")) getOrder().setCustom(customFieldName, Boolean.FALSE.toString());
            else throw new IllegalArgumentException("" + value);

        }

        public Class getValueClass() {
            return String.class;
        }

        public boolean isEditableSpecific() {
            return true;
        }

        public boolean isReadOnlyDropDown() {
            return true;
        }

        /**
         * The drop-down offers only the two explicit choices, so "<not set>" cannot be picked
         * here; only an incoming "" or "<not set>" clears the field.
         */
        public String[] getDropDownChoices() {
            return new String[] { "Apply", "Don't Apply" };
        }
    }

    /**
     * International section: the certificate-of-origin row backed by the "UPS_US_CO_FORM" custom
     * field, then commercial invoice, SED and NAFTA rows, the nested Contacts section, and the
     * documents-only row, in that display order.
     */
    private static OrderInspectorRow internationalFormsSection() {
        return new OrderInspectorRows.OrderInspectorRowSection("International",
                new OrderInspectorRow[] { new OrderInspectorRowApplyFormBooleanField("UPS_US_CO_FORM",
                        "US Certificate of Origin"),
                        OrderInspectorRow.orderRow(UPSOrder.commercialInvoiceFieldDescription),
                        OrderInspectorRow.orderRow(UPSOrder.sedFieldDescription),
                        OrderInspectorRow.orderRow(UPSOrder.naftaFieldDescription),
                        contactsSection(),
                        OrderInspectorRow.orderRow(OrderFieldDescriptions.getDocumentsOnlyFieldDescription()) });
    }

    private static class ProducerAddress extends OrderInspectorRows.OrderInspectorRowAddress {

        public ProducerAddress() {
            super(0);
        }

        @Override
        public String getName() {
            return "Producer's Address";
        }

        @Override
        public String getToolTip() {
            return "Contact address of Producer Company";
        }
    }

    /**
     * One provider instance shared by every ProducerContactsRow; it holds no per-order state
     * because getAddress takes the order as an argument.
     */
    private static ProducerAddressProvider producerAddressProvider = new ProducerAddressProvider();

    private static class ProducerAddressProvider extends OrderInspectorAddressRows.AddressProvider {
        @Override
        public OrderAddress getAddress(Order order) {
            // Reads the producer's address from the UPSOrder wrapper of the order passed in.
            return new UPSOrder(order).getProducer().getAddress();
        }

        @Override
        public String getName() {
            return "Producer";
        }

        @Override
        public String getToolTip() {
            return "Contact information of a Producer Company";
        }
    }

    private static class ProducerContactsRow extends OrderInspectorRows.OrderInspectorRowAddress {

        public ProducerContactsRow() {
            super(producerAddressProvider);

            // Replaces the inherited addressRows with this list, which adds a tax ID line built
            // with the key "UPS_INTL_CONTACTS_PRODUCER_TAXID" after the company line; the array
            // order is the display order.
            addressRows = new OrderInspectorAddressRows.OrderInspectorRowAddressLine[] {
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineCompany(),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineTaxID("UPS_INTL_CONTACTS_PRODUCER_TAXID"),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineAddress1(),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineAddress2(),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineCity(),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineState(),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineZip(),
                    new OrderInspectorAddressRows.OrderInspectorRowAddressLineCountry() };
        }

        @Override
        public boolean isEditableSpecific() {
            // Producer address lines can be edited only after a producer option has been chosen in
            // the row above.
            return new UPSOrder(getOrder()).getProducerOption() != null;
        }
    }

    private static UltimateConsigneeAddressProvider ultimateConsigneeAddressProvider = new UltimateConsigneeAddressProvider();

    private static class UltimateConsigneeAddressProvider extends OrderInspectorAddressRows.AddressProvider {
        @Override
        public OrderAddress getAddress(Order order) {
            return new UPSOrder(order).getUltimateConsignee().getAddress();
        }

        @Override
        public String getName() {
            return "Ultimate Consignee";
        }

        @Override
        public String getToolTip() {
            return "The ultimate consignee is the person or company who receives the goods for end-use "
                    + "or the person or company listed on the export license. This is the end-user of the goods.";
        }
    }

    /**
     * Does not replace addressRows, so it shows whatever address lines the base row sets up, fed
     * by the shared ultimate-consignee provider.
     */
    private static class UltimateConsigneeContactsRow extends OrderInspectorRows.OrderInspectorRowAddress {

        public UltimateConsigneeContactsRow() {
            super(ultimateConsigneeAddressProvider);
        }
    }

    private static class OrderInspectorRowProducerOption extends OrderInspectorRow {

        @Override
        public String getName() {
            return "Producer Option";
        }

        public Object getValue() {
            UPSOrder upsOrder = new UPSOrder(getOrder());
            // Shows the chosen option's description, or "<not set>" when no option is chosen.
            return upsOrder.getProducerOption() != null ? upsOrder.getProducerOption().description : "<not set>";
        }

        @Override
        public void setValue(Object value) {
            String s = (String) value;

            UPSOrder upsOrder = new UPSOrder(getOrder());
            // Looks the option up by its description text, so the stored option is whichever
            // ProducerOption getByDescription matches for the selected string.
            upsOrder.setProducerOption(
                UPSOrder.ProducerOption.values.getByDescription(DBString.of(s)));
        }

        public Class getValueClass() {
            return String.class;
        }

        public boolean isEditableSpecific() {
            return true;
        }

        public boolean isReadOnlyDropDown() {
            return true;
        }

        public String[] getDropDownChoices() {
            return CoreUtil.toString(UPSOrder.ProducerOption.values.array());
        }
    }

    /**
     * Producer option comes first because the producer contacts row below is editable only once an
     * option is set.
     */
    private static OrderInspectorRow contactsSection() {
        return new OrderInspectorRows.OrderInspectorRowSection("Contacts",
                new OrderInspectorRow[] { new OrderInspectorRowProducerOption(), new ProducerContactsRow(),
                        new UltimateConsigneeContactsRow() });
    }

    /**
     * Base row set: international section, Saturday delivery, on-call air, then notifications.
     */
    public static OrderInspectorRow[] getRows() {
        return new OrderInspectorRow[] { internationalFormsSection(), new SaturdayDelivery(),
                OrderInspectorRow.orderRow(UPSOrder.getOnCallAirFieldDescription()),
                notificationsSection() };
    }

    /**
     * SurePost set: the base rows plus the USPS endorsement, CN22 form type and CN22
     * other-description rows at the end.
     */
    public static OrderInspectorRow[] getUPSSurePostRows() {
        return new OrderInspectorRow[] { internationalFormsSection(), new SaturdayDelivery(),
                OrderInspectorRow.orderRow(UPSOrder.getOnCallAirFieldDescription()),
                notificationsSection(), OrderInspectorRow.orderRow(UPSOrder.getUSPSEndorsementServiceFieldDescription()),
                OrderInspectorRow.orderRow(UPSOrder.getCN22FormTypeFieldDescription()),
                OrderInspectorRow.orderRow(UPSOrder.getCN22FormTypeOtherDescriptionFieldDescription()) };
    }

    /**
     * Mail Innovations set: omits the on-call air row and ends with a USPS mail classification
     * drop-down stored in the custom field named by USPS_MAIL_CLASSIFICATION.
     */
    public static OrderInspectorRow[] getMailInnovationsRows() {
        // The drop-down choices are the description keys of
        // USPS_MAIL_CLASSIFICATION_DESCRIPTION_TO_CODE, passed to the row without copying.
        Set<String> mailClassificationLabels = Order.USPS_MAIL_CLASSIFICATION_DESCRIPTION_TO_CODE.keySet();
        return new OrderInspectorRow[] { internationalFormsSection(), new SaturdayDelivery(),
                notificationsSection(),
                OrderInspectorRow.orderRow(UPSOrder.getUSPSEndorsementServiceFieldDescription()),
                OrderInspectorRow.orderRow(UPSOrder.getCN22FormTypeFieldDescription()),
                OrderInspectorRow.orderRow(UPSOrder.getCN22FormTypeOtherDescriptionFieldDescription()),
                new OrderInspectorRowCustomFieldDropDown(Order.CustomNames.USPS_MAIL_CLASSIFICATION.getName(),
                        "USPS Mail Classification", mailClassificationLabels) };
    }

}
