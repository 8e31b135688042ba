/*
 * Supplies three per-box rows for the order inspector's box configuration section, and each row
 * reads the order and box returned by the inherited getOrder and getBox. The mailpiece-shape row
 * asks the shipper for the package types of the current order. The confirmation row lists the
 * box's allowed confirmation types and shows the shipper's current choice for the box. The
 * signature-waiver row is a custom boolean field whose editability follows the box's confirmation
 * type. Each getter falls back to an empty or default value when no order or box is selected.
 */
package com.selsavio.endicia;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.data.inspector.OrderInspectorBoxRowPackageType;
import com.selsavio.cordage.data.inspector.OrderInspectorRowBoxDeliveryConfirmation;
import com.selsavio.cordage.endicia.EndiciaOrderBox;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.Shipper;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.inspector.OrderInspectorBoxRowCustomBooleanField;
import com.selsavio.orders.CoreOrderBoxService;

import org.jetbrains.annotations.NotNull;

public class ConfigPerPackageRows
{
    private static final String SIZE_DESC = "Please select the appropriate USPS mailpiece shape. Flate Rate Envelope is available with Express Mail or Priority Mail ship types. Flat Rate Box is available with the Priority Mail ship type.";

    private static final String SIGN_DESC = "When shipping with USPS through ReadyShipper, the Delivery Confirmation service is always enabled to allow tracking. The Signature Confirmation service provides you with additional information about the date and time of delivery or attempted delivery if not successful. A delivery record, including the recipient's signature, is maintained by the USPS.";

    /**
     * Defines a drop down row in the box configuration section for container drop down.
     */
    public static class OrderInspectorRowBoxEndiciaPackage extends OrderInspectorBoxRowPackageType
    {
        @NotNull private final Shipper shipper;

        public OrderInspectorRowBoxEndiciaPackage(@NotNull Shipper module)
        {
            // Rejects a null shipper when the row is built, so getDropDownChoices can call it
            // without checking.
            shipper = Preconditions.checkNotNull(module);
        }

        @NotNull public String getName()
        {
            return "Endicia Mailpiece Shape";
        }

        public String[] getDropDownChoices()
        {
            Order order = getOrder();
            // With no order selected, the drop-down gets an empty choice list and the shipper is
            // not called.
            if (order == null)
                return new String[0];
            return shipper.getPackageTypes(order);
        }

        public String getToolTip()
        {
            return SIZE_DESC;
        }
    }

    /**
     * Defines a drop down row in the box configuration section for package
     * delivery confirmation type for Endicia shipments
     */
    public static class OrderInspectorBoxRowDeliveryConfirmationEndicia extends OrderInspectorRowBoxDeliveryConfirmation
    {
        /**
         * Unlike the shape row, this shipper is not null-checked, and getValue uses it once both
         * an order and a box are present.
         */
        private Shipper shipper;

        public OrderInspectorBoxRowDeliveryConfirmationEndicia(Shipper shipper) {
            this.shipper = shipper;
        }

        public String[] getDropDownChoices()
        {
            OrderBox box = getBox();
            // Without a box, the list holds only NOT_SET so the control still has one choice to
            // show.
            if (box == null)
            {
                return new String[] { DeliveryConfirmationType.NOT_SET.toString() };
            }
            // The choices come from the box's allowed confirmation types converted to strings, and
            // they do not depend on the shipper.
            return CoreUtil.toString(CoreOrderBoxService.getDeliveryConfirmationTypes(box));
        }

        public Object getValue()
        {
            // Returns an empty string rather than NOT_SET when either the order or the box is
            // missing; the shipper is asked only when both exist.
            if (getOrder() == null || getBox() == null)
                return "";

            return shipper.getDeliveryConfirmation(getBox()).toString();
        }

        public String getToolTip()
        {
            return SIGN_DESC;
        }
    }

    public static class OrderInspectorRowBoxSignatureWaiver extends OrderInspectorBoxRowCustomBooleanField
    {
        public OrderInspectorRowBoxSignatureWaiver()
        {
            super("_ENDICIA_SIGNATURE_WAIVER", "Signature Waiver");
        }

        @Override public Object getValue()
        {
            // Defaults to false when there is no order or box; otherwise the flag is read through
            // an EndiciaOrderBox wrapper around the current box.
            if (getOrder() == null || getBox() == null)
                return Boolean.FALSE;
            return new EndiciaOrderBox(getBox()).isSignatureWaiver();
        }

        @Override public boolean isEditableSpecific()
        {
            OrderBox box = getBox();
            if (box == null)
                return false;

            // signature waiver is editable only when the confirmation type requires a signature
            DeliveryConfirmationType confirmationType = box.getShipOptions().getConfirmationType();
            // For example, a box set to SIGNATURE_REQUIRED makes the field editable, while NOT_SET
            // leaves it read-only.
            return confirmationType == DeliveryConfirmationType.SIGNATURE_REQUIRED
                    || confirmationType == DeliveryConfirmationType.ADULT_SIGNATURE_REQUIRED;
        }
    }
}
