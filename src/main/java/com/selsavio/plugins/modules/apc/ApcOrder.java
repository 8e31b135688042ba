/*
 * Wraps an order to answer carrier-specific questions: which of this carrier's ship types the
 * order's effective ship type resolves to, and which content-type choices the order field offers.
 * Content types are stored and shown by their descriptions, so the enum converts to and from those
 * strings.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApcOrder {
    public enum ContentType{
        COMMERCIAL_SAMPLE("Commercial Sample"),
        GIFT("Gift"),
        DOCUMENT("Document"),
        OTHER("Other");

        public String desc;

        ContentType(String desc) {
            this.desc = desc;
        }
        @Override
        public String toString(){
            return desc;
        }

        /**
         * Returns descriptions in declaration order, with "Commercial Sample" first and "Other"
         * last.
         */
        public static DBString[] toDBStrings() {
            ArrayList<DBString> dbStrings = new ArrayList<>();
            for (ContentType each: values()) {
                dbStrings.add(DBString.of(each.desc));
            }
            return dbStrings.toArray(new DBString[dbStrings.size()]);
        }

        @Nullable
        public static ContentType getByDescription(String description){
            for (ContentType each : values()) {
                if (each.desc.equals(description)){
                    return each;
                }
            }
            return null;
        }
    }

    protected final Order order;

    public static FieldDescription getContentTypeFieldDescription() {
        // Builds from a copy of the effective content-type description, limiting its options to
        // the four descriptions with an empty string as the default.
        return OrderFieldDescriptions.getEffectiveContentTypeFieldDescription().copy()
                .setOptions( ContentType.toDBStrings(), DBString.of(""), true )
                .build();
    }

    public ApcOrder(@NotNull Order o) {
        order = o;
    }

    public ApcShipType getShipType() throws IncompleteDataException {
        return (ApcShipType) ApcShipType.getShipType( OrderService.getEffectiveShipType(order), ApcShipType.allTypes );
    }
}
