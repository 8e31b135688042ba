package com.selsavio.plugins.modules.networksolutionsxml;

import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.ParseError;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.Parser;
import com.selsavio.orders.YPInternalException;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Parses incoming xml from networksolutions.
 */
public class NetworkSolutionsParser extends Parser implements ElementHandler {

    private static Logger log = Logger.getLogger(NetworkSolutionsParser.class);
    private static Logger trace = Logger.getLogger("trace");
    private SAXReader reader;

    public NetworkSolutionsParser() {
        Map<String, String> uris = new HashMap<String, String>();
        uris.put("x", "urn:networksolutions:apis");

        DocumentFactory factory = new DocumentFactory();
        factory.setXPathNamespaceURIs(uris);

        try {
            // The argument false turns validation off. The features below must be set after the
            // Xerces class name, because they are applied to that XMLReader.
            reader = new SAXReader(false);

            reader.setDocumentFactory(factory);
            reader.setValidation(false);
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");

            // Do not resolve external entities or DTDs from import files.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new AssertionError("Unable to create parser.");
        }

        reader.setIgnoreComments(true);
        // Whitespace is kept and adjacent text is merged, so text() lookups return the whole
        // value, spaces included.
        reader.setStripWhitespaceText(false);
        reader.setMergeAdjacentText(true);
    }

    public void parseFile(String filename)
            throws IOException,
            YPInternalException,
            ParseError,
            InvalidOrderData,
            TransformerException,
            DocumentException,
            SAXException {

        // Handlers are added on each call, and the reader is kept for the life of the parser, so a
        // parser instance should parse only one file.
        reader.addHandler("/GetOrderResponse/OrderList", this);
        reader.addHandler("/ReadOrderResponse/OrderList", this);

        // Count how many orders will be parsed.
        long t1 = System.currentTimeMillis();
        File target = new File(filename);
        // The count only feeds progress reporting through totalToParse. It scans the raw text, so
        // a "<OrderList " inside a comment or CDATA is counted too, while OrderList elements with
        // no attributes are not.
        totalToParse = countOrders(target);
        CoreUtil.multiTock(t1, "countOrders");

        long t2 = System.currentTimeMillis();
        reader.read(target);
        CoreUtil.multiTock(t2, "read");

        CoreUtil.multiTock(t1, "parseFile");
    }

    /**
     * This function performs a quick count of how many
     * orders there are to be parsed. It does this by
     * counting instances of "<OrderList " in the input file.
     *
     * @param target File which contains the xml.
     * @return Number of times "<OrderList " appears.
     * @throws IOException in case of reader:io exception
     */
    private int countOrders(File target) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(target), 10240 * 4);
        char[] needle = "<OrderList ".toCharArray();
        int pos = 0;

        int c = -1;
        int count = 0;
        // This is a simple matcher that resets to zero on a mismatch without rechecking the
        // current character against needle[0]. The needle "<OrderList " has no repeated prefix, so
        // no match is lost, but a needle that does have one could be missed.
        while ((c = br.read()) != -1) {
            if (c == needle[pos])
                pos++;
            else
                pos = 0;

            if (pos >= needle.length) {
                pos = 0;
                count++;
            }
        }

        br.close();

        return count;
    }

    public void onStart(ElementPath elementPath) {
    }

    /**
     * Called by dom4j when each order node is complete.
     * Creates an Order object and then detaches the node from
     * its parent to free memory.
     *
     * @param elementPath element path
     */
    public void onEnd(ElementPath elementPath) {
        // For the registered paths, this is the OrderList element itself. Each one is turned into
        // one order.
        Element e = elementPath.getCurrent();
        trace.debug(e.getPath());
        try {
            Order o;

            // The ReadOrderResponse layout uses different child names (CreateDate, LineItemList,
            // StateProvince, ...), so the element path decides which set is read.
            if (e.getPath().contains("ReadOrderResponse"))
                o = node2Order(e, true);
            else
                o = node2Order(e, false);

            try {
                addOrder(o);
            } catch (InvalidOrderData ed) {
                log.error(ed, ed);

                MessageConsole.addLineToHeader("Import Error", "Network Solutions XML Importer",
                        o + " appears more than once in the import file. Only the first instance will be imported.");
            }
        } catch (Exception e1) {
            log.error(e1, e1);
            MessageConsole.addLineToHeader("Import Error", "Network Solutions XML Importer",
                    "An order could not be parsed: " + e1.getMessage());
        }

        // Memory Management techniques!
        e.detach();
        totalParsed++;
    }


    private Order node2Order(Node n, boolean readOrderResponse) throws InvalidOrderData, ParseError, TransformerException {
        Order r = new Order();
        r.setSource(DBString.of("Network Solutions XML"));

        // Order Number
        Node orderNumber = n.selectSingleNode("@OrderNumber");
        // DBLong.of is given false here. A non-numeric OrderNumber throws NumberFormatException,
        // which is reported as a ParseError.
        try {
            if (orderNumber != null) {
                r.setId(orderNumber.getStringValue());
                r.setOrderNumber(DBLong.of(orderNumber.getStringValue(), false));
            }
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Missing <OrderNumber> attribute.");
        }

        // Every item goes into this single box, and the shipping tracking number is also stored on
        // it.
        OrderBox curBox = new OrderBox(); // default box that receives all items
        r.addBox(curBox);

        Node created_time;
        if (readOrderResponse)
            created_time = n.selectSingleNode("x:CreateDate/text()");
        else
            created_time = n.selectSingleNode("x:CreatedDate/text()");

        // The creation date is required. An order without it is rejected before any other part is
        // read.
        if (created_time == null) {
            throw new ParseError("Missing order creation tag.");
        }

        nodeParseOrderCreatedTime(created_time, r);

        // singleXPath requires exactly one Customer, Invoice, Payment and Shipping child. A
        // missing or repeated child throws ParseError.
        Node customer = singleXPath(n, "x:Customer");
        nodeParseCustomer(customer, r, readOrderResponse);

        Node invoice = singleXPath(n, "x:Invoice");
        nodeParseInvoice(invoice, r, curBox, readOrderResponse);

        Node payment = singleXPath(n, "x:Payment");
        nodeParsePayment(payment, r);

        Node shipping = singleXPath(n, "x:Shipping");
        nodeParseShipping(shipping, r, curBox);

        Node shipped = n.selectSingleNode("x:Status/x:Name/text()");
        // The match is exact and case-sensitive. Any other status leaves shipped at its default.
        if (shipped != null && shipped.getStringValue().equals("Shipped"))
            r.setShipped(true);

        // Order Id
        Node orderId = n.selectSingleNode("@OrderId");
        if (orderId != null) {
            // The OrderId attribute is stored as numeric custom field 0.
            r.setNumericCustomField(0, DBString.of(orderId));
        }

        return r;
    }

    /**
     * Gets bill and ship info
     */
    private void nodeParseCustomer(Node n, Order r, boolean readOrderResponse) throws TransformerException, ParseError, InvalidOrderData {
        Node billAddress = n.selectSingleNode("x:BillingAddress");
        // One email address is shared by the billing and shipping addresses.
        DBString email = DBString.of(getTextPath(n, "x:EmailAddress"));
        r.setBillingAddress(getNodeAddress(billAddress, email, readOrderResponse));

        Node shippingAddress = n.selectSingleNode("x:ShippingAddress");
        r.setShippingAddress(getNodeAddress(shippingAddress, email, readOrderResponse));
    }

    /**
     * Gets payment details for the order.
     * The parsing code currently only looks for the <Issuer> in the
     * <CreditCard> node.
     *
     * @throws ParseError in case of parsing error
     */
    private void nodeParsePayment(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        // Credit Card
        Node paymentType = n.selectSingleNode("x:CreditCard/x:Issuer/text()");
        if (paymentType != null)
            r.setPaymentType(DBString.of(paymentType));
    }

    /**
     * Extract the invoice related bits of the order.
     *
     * @throws InvalidOrderData in case of invalid order data
     * @throws ParseError       in case of parsing error
     * @throws TransformerException
     */
    private void nodeParseInvoice(Node n, Order r, OrderBox curBox, boolean readOrderResponse) throws TransformerException, ParseError, InvalidOrderData {
        String s, billedShipCostPath, subTotalPath, taxPath, totalPath;

        // Both layouts use the same tax path, while the other amounts are nested in Amount only in
        // the GetOrderResponse layout.
        billedShipCostPath = readOrderResponse ? "x:Shipping/text()" : "x:Shipping/x:Amount/text()";
        subTotalPath = readOrderResponse ? "x:Subtotal/text()" : "x:Subtotal/x:Amount/text()";
        taxPath = readOrderResponse ? "x:Tax/x:Amount/text()" : "x:Tax/x:Amount/text()";
        totalPath = readOrderResponse ? "x:Total/text()" : "x:Total/x:Amount/text()";

        // The Currency attribute on Shipping applies to every amount and unit price in the order.
        // It falls back to "USD" when the attribute is absent.
        String currency = DBString.of(n.selectSingleNode("x:Shipping/@Currency")).toString("USD");


        try {
            r.setBilledShipCost(DBMoney.of(n.selectSingleNode(billedShipCostPath), currency));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical tag in Shipping area.");
        }

        try {
            r.setSubTotal(DBMoney.of(n.selectSingleNode(subTotalPath), currency));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical tag in SubTotal area.");
        }

        try {
            r.setTax(DBMoney.of(n.selectSingleNode(taxPath), currency));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical tag in Tax area.");
        }

        try {
            r.setTotal(DBMoney.of(n.selectSingleNode(totalPath), currency));
            // s is set inside the try so that it is always assigned before it is used below. A
            // failure throws instead.
            s = readOrderResponse ? "x:LineItemList" : "x:ProductList";
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical tag in Total area.");
        }

        List<Node> items = n.selectNodes(s);
        OrderItem orderItem;
        // No items at all leaves the box empty, which is not treated as an error.
        for (Node item : items) {
            orderItem = nodeGetItem(item, readOrderResponse, currency);
            curBox.addItem(orderItem);
        }

    }

    /**
     * This function extracts shipping details such as shipping type and carrier, and bits of the package
     * such as tracking number.
     *
     * @param n    the shipping node of the order
     * @param r    order object
     * @param curBox current box in the order
     * @throws ParseError parse exception
     * @throws InvalidOrderData invalid order exception
     * @throws TransformerException transformer exception
     */
    private void nodeParseShipping(Node n, Order r, OrderBox curBox) throws TransformerException, ParseError, InvalidOrderData {
        // Carrier
        r.setShipVia(DBString.of(singleTextPath(n, "x:Carrier")));

        // Ship Type
        r.setShipType(DBString.of(singleTextPath(n, "x:Name")));

        // Tracking Number
        try {
            curBox.setTrackingNumber(DBString.of(n.selectSingleNode("x:TrackingNumber/text()")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <TrackingNumber> tag.");
        }
    }

    /**
     * This function reads the creation time of the order from the passed node
     * and stores it as the order date, in seconds. The text is expected in the
     * form 'yyyy-MM-ddTHH:mm:ss.SSZ' or 'yyyy-MM-ddTHH:mm:ssZ'. The current
     * time, in seconds, is stored as the import time.
     *
     * @param n    The node to read the order time from.
     * @param r    The order to store the times into.
     * @throws TransformerException transformer exception
     * @throws ParseError parse exception
     * @throws InvalidOrderData invalid order exception
     */
    private void nodeParseOrderCreatedTime(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        try {
            // The fractional form is tried first, and the form without fractions is the fallback.
            // For example, "2020-01-02T03:04:05Z" fails the first pattern and matches the second.
            // The value is stored in seconds. 'Z' is only a literal, so the formats are set to UTC
            // explicitly.
            r.setOrderDate(utcFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'").parse(n.getStringValue()).getTime() / 1000);
        } catch (ParseException e) {
            try {
                r.setOrderDate(utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(n.getStringValue()).getTime() / 1000);
            } catch (ParseException pe) {
                log.error(e, e);
                throw new ParseError("DateFormat <import_time> tag.");
            }
        }

        try {
            // The import time is the current time in seconds, for example 1700000000123 ms becomes
            // 1700000000.
            r.setImportTime(DBLong.of(new Date().getTime() / 1000));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("DateFormat <import_time> tag.");
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private OrderAddress getNodeAddress(Node n, DBString email, boolean readOrderResponse) throws TransformerException, ParseError {
        // Customer Address
        DBString company = getTextPath(n, "x:Company");

        DBString nameFirst = getTextPath(n, "x:FirstName");
        DBString nameLast = getTextPath(n, "x:LastName");

        DBString address1 = getTextPath(n, "x:Address1");
        DBString address2 = getTextPath(n, "x:Address2");

        DBString city = getTextPath(n, "x:City");
        DBString state = getTextPath(n, readOrderResponse ? "x:StateProvince" : "x:StateOrProvince");
        DBString zip = getTextPath(n, "x:PostalCode");
        DBString country = getTextPath(n, "x:Country");
        DBString phone = getTextPath(n, "x:Phone");

        return new OrderAddress(company, DBString.of(nameFirst), DBString.of(nameLast),
                address1, address2, city, state, zip, country, phone, email);
    }

    private OrderItem nodeGetItem(Node n, boolean readOrderResponse, String currency) throws ParseError, TransformerException {
        OrderItem item = new OrderItem();
        Node productId = n.selectSingleNode(readOrderResponse ? "@LineItemId" : "@ProductId");
        if (productId != null) {
            item.setItemId(DBString.of(productId));
        }

        // In the ReadOrderResponse layout the element itself is selected, not its text() node.
        item.setPartNumber(DBString.of(n.selectSingleNode(readOrderResponse ? "x:PartNumber" : "x:PartNumber/text()")));

        item.setDescription(DBString.of(n.selectSingleNode("x:Name/text()")));

        int qty;
        Node qtyNode = n.selectSingleNode(readOrderResponse ? "x:QtySold/text()" : "x:Quantity/text()");
        if (qtyNode == null) {
            throw new ParseError("Missing line item quantity tag.");
        } else {
            try {
                // The quantity must be an int. Whitespace or decimals make it fail as a
                // ParseError.
                qty = Integer.parseInt(qtyNode.getStringValue());
            } catch (NumberFormatException e) {
                log.error(e, e);
                throw new ParseError("Nonnumerical line item quantity tag.");
            }
        }

        item.setQuantity(DBInt.of(qty));

        DBMoney price;
        try {
            price = DBMoney.of(n.selectSingleNode("x:UnitPrice/text()"), currency);
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <UnitPrice > tag.");
        }

        item.setUnitPrice(price);

        item.setUrl(DBString.of(n.selectSingleNode("x:PageUrl/text()")));

        item.setUnitWeight(parseWeight(n, "x:Weight"));

        return item;
    }

    /**
     * Interprets a weight node made of pounds (Major) and ounces (Minor).
     */
    private DBWeight parseWeight(Node n, String path) throws TransformerException, ParseError {
        Node wt = n.selectSingleNode(path);

        DBWeight.Unit unit = DBWeight.Unit.LBS;

        // wt is the Weight element. A missing one gives a weight of 0.
        if (wt == null)
            return DBWeight.of(0, unit);
        Node type = wt.selectSingleNode("@UnitOfMeasure");

        if (type != null) {
            String measure = type.getStringValue().toLowerCase();
            // Only "lbs" or "imperial" (in any case) are accepted, and a missing attribute means
            // pounds.
            if (measure.equals("lbs") || measure.equals("imperial")) {
                unit = DBWeight.Unit.LBS;
            } else {
                throw new ParseError("Unknown weight unit '" + type.getStringValue() + "'.");
            }
        }

        Node weightMajorNode = wt.selectSingleNode("x:Major/text()");
        Node weightMinorNode = wt.selectSingleNode("x:Minor/text()");
        // Major is pounds and Minor is ounces. For example, Major 2 and Minor 8 give 2.5 lb. With
        // neither present, the weight is 0.
        double weightDbl = 0;
        if (weightMajorNode != null) {
            weightDbl = new Double(weightMajorNode.getStringValue());
            if (weightMinorNode != null) {
                weightDbl += convertOunceToPound(new Double(weightMinorNode.getStringValue()));
            }
        } else if (weightMinorNode != null) {
            weightDbl = convertOunceToPound(new Double(weightMinorNode.getStringValue()));
        }

        return DBWeight.of(weightDbl, unit);
    }

    /**
     * Converts an ounce value into a fraction of a pound,
     * so it can be added directly onto a pound value.
     * <p/>
     * There are 16 ounces in a pound, so the process of
     * converting an ounce into pounds is as simple as
     * dividing by 16.
     */
    private double convertOunceToPound(double ounce) {
        return ounce / 16;
    }

    //-- Node Passing Stuff --//
    private Node singleXPath(Node n, String path) throws ParseError {
        List<Node> nodeList = n.selectNodes(path);
        // Exactly one match is required. Both zero and several matches are rejected, and the node
        // XML goes into the message.
        if (nodeList.size() != 1)
            throw new ParseError("Found " + nodeList.size() + " match(es) for path '" + path + "' in node " + n.asXML() + ".");

        return nodeList.get(0);
    }

    private String singleTextPath(Node n, @Nullable String path) throws ParseError {
        Node foundNode;

        if (path == null || "".equals(path)) {
            foundNode = n.selectSingleNode("text()");
        } else {
            foundNode = n.selectSingleNode(path);
            // The element must be present, but it may be empty. An empty element returns "".
            if (foundNode == null) // Couldn't find the node specified by path.
                throw new ParseError("Unable to find " + path + " tag.");

            foundNode = n.selectSingleNode(path + "/text()");
        }

        if (foundNode == null)
            return "";
        else
            return foundNode.getStringValue();
    }

    private DBString getTextPath(Node n, String path) {
        Node foundNode;

        if (path == null || "".equals(path)) {
            foundNode = n.selectSingleNode("text()");
        } else {
            // Unlike singleTextPath, a missing element is not an error here and gives an empty
            // DBString.
            foundNode = n.selectSingleNode(path);

            if (foundNode == null)
                return DBString.of();

            foundNode = n.selectSingleNode(path + "/text()");
        }

        if (foundNode == null)
            return DBString.of();
        else
            return DBString.of(foundNode.getStringValue());
    }
}
