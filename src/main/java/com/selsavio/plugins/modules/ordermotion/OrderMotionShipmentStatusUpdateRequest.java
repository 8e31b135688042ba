/*
 * Builds the XML ShipmentStatusUpdateRequest that confirms one shipped order to OrderMotion, which
 * is sent through the base class's makeQuery. setOrder must be called first. generateQuery then
 * checks the order and writes the HTTPBizID, the order id as shipment number, the ship date and
 * the tracking numbers.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.orders.Order;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class OrderMotionShipmentStatusUpdateRequest extends OrderMotionRequest {
    private Order source;

    @NotNull
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

    // Escapes a value for use inside XML text or attribute content.
    private static String escapeXml(Object value) {
        // The ampersand is replaced first, so the entities added after it are not escaped again;
        // e.g. A&B<C becomes A&amp;B&lt;C.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String generateQuery(){
        // Checks that the order is set, shipped, has a ship time and has at least one box before
        // anything is built.
        if (source == null) throw new IllegalStateException("No Order set.");
        if (!source.hasShipped()) throw new IllegalArgumentException("Order has not been shipped.");
        if (!source.getShipTime().isSet()) throw new IllegalArgumentException("Order has no ship time.");
        if (source.getBoxes().length < 1) throw new IllegalArgumentException("Order has no packages.");

        String BizID = OrderMotionSettings.getHTTPBizId();
        if (BizID == null) throw new AssertionError("No BizID available.");
        StringBuffer xml = new StringBuffer(200);
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<ShipmentStatusUpdateRequest version=\"1.00\">\n");
        xml.append("<UDIParameter>\n");
        xml.append(String.format("<Parameter key=\"HTTPBizID\">%s</Parameter>\n", escapeXml(BizID)));
        xml.append("</UDIParameter>\n");
        xml.append(String.format("<ShipmentConfirmation type=\"ShipmentNumber\" shipmentNumber=\"%s\">\n", escapeXml(source.getId())));
        // Ship time is stored in seconds, so it is scaled to milliseconds for Date.
        Date shipDate = new Date(source.getShipTime().longValue(0) * 1000);
        xml.append(String.format("<Date>%s</Date>\n", timeFormat.format(shipDate)));
        xml.append("<TrackingNumber>");

        boolean first = true;
        boolean foundATrackingNumber = false;
        // Non-empty tracking numbers are joined with |, e.g. boxes 1Z1, empty, 1Z3 give 1Z1|1Z3;
        // with none the text is Manually Processed.
        for (int i=0;i<source.getBoxes().length;i++) {
            if (!source.getBox(i).getTrackingNumber().isEmpty()) {
                if (!first) {
                xml.append("|");
                }
                first = false;
                xml.append(escapeXml(source.getBox(i).getTrackingNumber().toString()));
                foundATrackingNumber = true;
            }
        }
        if (!foundATrackingNumber) {
            xml.append("Manually Processed");
        }
        xml.append("</TrackingNumber>\n");
        xml.append("</ShipmentConfirmation>\n");
        xml.append("</ShipmentStatusUpdateRequest>\n");
        if (Logger.getLogger("trace").isDebugEnabled()) Logger.getLogger("trace").debug("Generated OrderMotion Request: \n" + xml);
        return xml.toString();
    }

    public void setOrder(Order source) {
        this.source = source;
    }
}
