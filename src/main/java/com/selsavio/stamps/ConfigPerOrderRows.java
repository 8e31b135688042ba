package com.selsavio.stamps;

import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.data.inspector.OrderInspectorRowCustomBooleanField;

public class ConfigPerOrderRows {
    // Per-order inspector options for Stamps.
    public static class OrderInspectorRowBypassValidation extends OrderInspectorRowCustomBooleanField {
        public OrderInspectorRowBypassValidation() {
            super("STAMPS_BYPASS_VALIDATION", "Bypass Address Validation");
        }

        @Override
        public void setValue(Object value) {
            // save the validated status
            Boolean oldValidated = (Boolean) getValue();
            // Captured before super.setValue so the previous detail can still be inverted after
            // the checkbox changes.
            DBBoolean oldValidatedDetail = getOrder().getShippingAddress().getValidated();
            super.setValue(value);
            // if the validation value has changed, then update the
            // address validation status
            if (oldValidated != (Boolean) value)
                getOrder().getShippingAddress().setValidated(oldValidatedDetail.negative());
        }
    }
}
