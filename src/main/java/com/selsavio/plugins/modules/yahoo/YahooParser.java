/*
 * Reads a Yahoo! store XML order list from a file and turns each order element into an Order
 * through DOM parsing and XPath queries. parseFile installs an entity resolver on the shared
 * builder and stores the parsed DOM in the doc field. doc2Order then walks every OrderList/Order
 * node, converts it with node2Order and hands it to addOrder while updating the totalToParse and
 * totalParsed counters. Field helpers throw ParseError when a required node is absent and return
 * an empty value when an optional one is absent, while XPath TransformerExceptions are rethrown as
 * Errors. One DocumentBuilder and one CachedXPathAPI are reused for all calls on an instance.
 */
package com.selsavio.plugins.modules.yahoo;

import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.ParseError;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.Parser;
import com.selsavio.orders.YPInternalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class YahooParser extends Parser {
    /**
     * Every XPath lookup in this class goes through this single instance.
     */
    CachedXPathAPI xp = new CachedXPathAPI();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;
    /**
     * Holds the DOM from the most recent parseFile; doc2Order refuses to run while it is still
     * null.
     */
    @Nullable Document doc;

    public YahooParser() {
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setIgnoringComments(true);
        try {
            // These factory settings must be made before newDocumentBuilder, because a builder
            // only picks up the configuration in force when it is created. External general and
            // parameter entities are turned off and entity references are left unexpanded.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            // A configuration failure is wrapped in an unchecked exception, so the constructor
            // declares no checked exceptions.
            throw new RuntimeException("Unable to create XML parser.", pce);
        }
        doc = null;
    }

    public void parseFile(String filename) throws SAXException, IOException, YPInternalException, ParseError, InvalidOrderData {
        // Serve the Yahoo order list DTDs from bundled resources instead of fetching them
        EntityResolver resolver = new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Only a system id starting with "http" that names one of the two order-list DTDs
                // is served from the classpath. Any other system id gets an empty input, so no
                // other external content is read.
                if (systemId.toLowerCase().startsWith("http") && (systemId.contains("OrderList.dtd") || systemId.contains("OrderList2.dtd"))) {
                    // The resource name is the last path segment, e.g. ".../OrderList2.dtd" gives
                    // "com/selsavio/orders/yahoo_OrderList2.dtd".
                    String xsd = systemId.substring(systemId.lastIndexOf("/") + 1);
                    String localResourcePath = "com/selsavio/orders/yahoo_" + xsd;
                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(localResourcePath);
                    if (inputStream == null) {
                        // Returning null tells the parser to fall back to its default resolution
                        // of the system id when the bundled resource is absent.
                        return null;
                    }
                    return new InputSource(inputStream);
                }
                return new InputSource(new StringReader(""));
            }
        };
        // The resolver is set on the shared builder before each parse, so it is in place for this
        // file.
        db.setEntityResolver(resolver);

        try {
            doc = db.parse(new File(filename));
        } catch (UnknownHostException e) {
            // A host-lookup failure during parsing is reported as a ParseError with a connection
            // message.
            throw new ParseError("Unable to connect to Yahoo stores.");
        }

        doc2Order();
    }

    private void doc2Order() throws YPInternalException, ParseError, InvalidOrderData {
        if (doc == null) {
            throw new YPInternalException("Unable to set internal data because there is no internal DOM doc yet.");
        }
        NodeIterator iter;
        try {
            // The count is taken from a node list first, and a separate iterator over the same
            // path then drives the loop. totalToParse is therefore known before any order is
            // added.
            totalToParse = xp.selectNodeList(doc, "OrderList/Order").getLength();
            iter = xp.selectNodeIterator(doc, "OrderList/Order");
        } catch (TransformerException e) {
            throw new ParseError("Unable to find orders.");
        }
        // A list with no Order elements adds nothing and leaves totalParsed unchanged.
        if (totalToParse == 0) { return; }

        Node thisOrder;
        while ((thisOrder = iter.nextNode()) != null) {
            addOrder(node2Order(thisOrder));
            // totalParsed rises by one after each successful addOrder. A ParseError from
            // node2Order stops the loop, leaving the count at the orders already added.
            totalParsed++;
        }
    }

    private Order node2Order(Node n) throws InvalidOrderData, ParseError {
        Order r = new Order();
        r.setSource(DBString.of("Yahoo! XML"));
        String id = nodeGetOrderId(n);
        r.setId(id);
        // A numeric suffix after the last dash is also registered as an alias id
        String re = ".*-([\\d]+)$";
        Pattern pattern = Pattern.compile(re);
        Matcher matcher = pattern.matcher(id);
        // Because the greedy ".*" runs up to the last dash, "S-1-22" gives alias "22". "S-12x" and
        // "S12" give no alias, since no digits-only run follows a dash at the end.
        boolean matchFound = matcher.find();
        if (matchFound && matcher.groupCount() == 1) {
            r.addAliasId(matcher.group(1));
        }

        r.setOrderDate(nodeGetTime(n));
        r.setSubTotal(nodeGetOrderSubTotal(n));
        r.setTotal(nodeGetOrderTotal(n));
        r.setTax(nodeGetBilledTax(n));
        r.setBilledShipCost(nodeGetBilledShipCost(n));
        r.setShippingAddress(nodeGetAddress(n, "ship"));
        r.setBillingAddress(nodeGetAddress(n, "bill"));
        r.setShipType(nodeGetShipType(n));
        DBString comment = singleXPathDBString(n, "Comments/text()");
        DBString giftWrapMessage = singleXPathDBString(n, "GiftWrap/GiftWrapMessage/text()");
        // The gift wrap message takes priority; the comments text is used only when that message
        // is empty.
        r.setMessage(giftWrapMessage.isEmpty() ? comment : giftWrapMessage);
        try {
            Node type = xp.selectSingleNode(n, "CreditCard/@type");
            // The payment type comes from the CreditCard type attribute; if it is absent, the
            // payment type is left unset.
            if (type != null) {
                r.setPaymentType(DBString.of(type.getNodeValue(), true));
            }
        } catch (TransformerException e) {
            throw new AssertionError("Fatal error.");
        }
        // Every item of the order goes into this one box, which is attached to the order before
        // any items are parsed.
        OrderBox defBox = new OrderBox();
        r.addBox(defBox);

        try {
            NodeIterator itemList = xp.selectNodeIterator(n, "Item");
            Node item;
            while ((item = itemList.nextNode()) != null) {
                addParsedItemToBox(item, defBox);
            }

            return r;
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private DBMoney nodeGetBilledTax(Node n) throws ParseError {
        try {
            // The line is looked up by its type attribute first and by its name attribute second.
            // When neither exists the result is an empty money value, not an error.
            Node total = xp.selectSingleNode(n, "Total/Line[@type='Tax']/text()");
            if (total == null) {
                total = xp.selectSingleNode(n, "Total/Line[@name='Tax']/text()");
            }
            if (total == null) return DBMoney.of();
            // The text is parsed as a decimal and always tagged with USD.
            return DBMoney.of(DBDecimal.of(total.getNodeValue()), "USD");
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private DBMoney nodeGetBilledShipCost(Node n) {
        try {
            // Uses the same type-then-name lookup as the tax line; a missing shipping line yields
            // empty money.
            Node total = xp.selectSingleNode(n, "Total/Line[@type='Shipping']/text()");
            if (total == null) {
                total = xp.selectSingleNode(n, "Total/Line[@name='Shipping']/text()");
            }
            if (total == null) return DBMoney.of();
            return DBMoney.of(DBDecimal.of(total.getNodeValue()), "USD");
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private DBMoney nodeGetOrderSubTotal(Node n) {
        try {
            // Uses the same type-then-name lookup; a missing subtotal yields empty money.
            Node subtotal = xp.selectSingleNode(n, "Total/Line[@type='Subtotal']/text()");
            if (subtotal == null) {
                subtotal = xp.selectSingleNode(n, "Total/Line[@name='Subtotal']/text()");
            }
            if (subtotal == null) return DBMoney.of();
            return DBMoney.of(DBDecimal.of(subtotal.getNodeValue()), "USD");
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private DBMoney nodeGetOrderTotal(Node n) throws ParseError {
        try {
            Node total = xp.selectSingleNode(n, "Total/Line[@type='Total']/text()");
            if (total == null) {
                total = xp.selectSingleNode(n, "Total/Line[@name='Total']/text()");
            }
            // Total is the only money line whose absence fails the whole order.
            if (total == null) throw new ParseError("Did not find a Total sum for this order.");
            return DBMoney.of(DBDecimal.of(total.getNodeValue()), "USD");
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private String nodeGetOrderId(Node n) throws ParseError {
        try {
            // The id attribute is required, since node2Order uses it as the order id and for alias
            // matching.
            Node orderId = xp.selectSingleNode(n, "@id");
            if (orderId == null) {
                throw new ParseError("Did not find an id attribute for this Order." );
            }
            return orderId.getNodeValue();
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private long nodeGetTime(Node n) throws ParseError {
        try {
            Node time = xp.selectSingleNode(n, "NumericTime/text()");
            if (time == null) {
                throw new ParseError("Did not find a NumericTime tag for this Order.");
            }
            // The text must be a plain integer. Non-numeric text escapes as a
            // NumberFormatException from Long.parseLong, not as a ParseError.
            return Long.parseLong(time.getNodeValue());
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    private DBString nodeGetShipType(Node n) throws ParseError {
        return singleXPathDBString(n, "Shipping/text()");
    }

    private OrderAddress nodeGetAddress(Node n, String type) throws ParseError {
        try {
            // The type string is placed directly inside the predicate; node2Order passes only
            // "ship" and "bill".
            Node t = xp.selectSingleNode(n, "AddressInfo[@type='" + type + "']");
            if (t == null) {
                throw new ParseError("Did not find an AddressInfo tag of type '" + type + "'.");
            }

            // First and last name are required through singleXPath, while every other address
            // field falls back to an empty DBString.
            String nameFirst = singleXPath(t, "Name/First/text()").getNodeValue();
            String nameLast = singleXPath(t, "Name/Last/text()").getNodeValue();
            DBString address1 = singleXPathDBString(t, "Address1/text()");
            DBString address2 = singleXPathDBString(t, "Address2/text()");
            DBString city = singleXPathDBString(t, "City/text()");
            DBString state = singleXPathDBString(t, "State/text()");
            DBString zip = singleXPathDBString(t, "Zip/text()");
            DBString country = singleXPathDBString(t, "Country/text()");
            if (country.isSet()) {
                // Keep only the part after the first space
                String c = country.toString();
                // For example, "US United States" becomes "United States". With no space, indexOf
                // returns -1, so the start is 0 and the whole string is kept.
                c = c.substring(c.indexOf(' ') + 1);
                country = DBString.of(c);
            }
            DBString phone = singleXPathDBString(t, "Phone/text()");
            DBString email = singleXPathDBString(t, "Email/text()");

            // The first argument is always an empty DBString here.
            return new OrderAddress(DBString.of(), DBString.of(nameFirst), DBString.of(nameLast), address1, address2, city, state, zip, country, phone, email);
        } catch (TransformerException e) {
            throw new Error("Fatal error.");
        }
    }

    /**
     * Returns the first node matching the path, or throws ParseError when nothing matches.
     */
    private Node singleXPath(Node n, String path) throws ParseError {
        try {
            Node foundNode = xp.selectSingleNode(n, path);
            if (foundNode == null) {
                throw new ParseError("Did not find exactly one match for path '" + path +  "' in node " + n + ".");
            }

            return foundNode;
        } catch (TransformerException e) {
            throw new Error("Fatal error: received non functional path '" + path + "' to singleXPath.");
        }
    }

    /**
     * Optional counterpart of singleXPath: a missing node gives an empty DBString instead of an
     * error.
     */
    private DBString singleXPathDBString(Node n, String path) {
        try {
            Node foundNode = xp.selectSingleNode(n, path);
            if (foundNode == null) return DBString.of();
            return DBString.of(foundNode.getNodeValue());
        } catch (TransformerException e) {
            throw new Error("Fatal error: received non functional path '" + path + "' to singleXPath.");
        }
    }

    /**
     * A missing node gives an empty DBDecimal, which addParsedItemToBox then wraps as USD money.
     */
    private DBDecimal singleXPathDBDecimal(Node n, String path) {
        try {
            Node foundNode = xp.selectSingleNode(n, path);
            if (foundNode == null) return DBDecimal.of();
            return DBDecimal.of(foundNode.getNodeValue());
        } catch (TransformerException e) {
            throw new Error("Fatal error: received non functional path '" + path + "' to singleXPath.");
        }
    }

    private OrderItem addParsedItemToBox(@NotNull Node n, @NotNull OrderBox defBox) throws ParseError {
        // Quantity and Id are required, and the quantity text must parse as an int. All other item
        // fields are optional.
        int qty = Integer.parseInt(singleXPath(n, "Quantity/text()").getNodeValue());
        String id = singleXPath(n, "Id/text()").getNodeValue();
        DBString code = singleXPathDBString(n, "Code/text()");
        DBString desc = singleXPathDBString(n, "Description/text()");
        DBString taxable = singleXPathDBString(n, "Taxable/text()");
        DBString url = singleXPathDBString(n, "Url/text()");
        DBMoney up = DBMoney.of(singleXPathDBDecimal(n, "Unit-Price/text()"), "USD");

        StringBuffer description = new StringBuffer();
        description.append(desc.toString());
        try {
            // The text content of each Option child is collected in document order and then
            // joined. If the joined text is "Red,L", the description "Shirt" becomes "Shirt
            // [Red,L]"; empty joined text leaves the description unchanged.
            NodeIterator option = xp.selectNodeIterator(n, "Option");
            ArrayList<String> optionValue = new ArrayList<String>();
            Node item;
            while ((item = option.nextNode()) != null) {
                optionValue.add(item.getTextContent());
            }
            String optionItem = CoreUtil.join(optionValue, ",");
            if (!optionItem.isEmpty()) {
                description.append(" [" + optionItem + "]");
            }
            desc = DBString.of(description.toString());

            // The item is created inside the default box passed in; the tax-code argument is
            // always an empty DBString.
            return OrderItem.createItemInBox(defBox, qty, DBString.of(id), code, desc, up,
                    taxable, DBString.of(), url);

        } catch (TransformerException e) {
            throw new Error("Fatal error: enable to parse xml.");
        }

    }
}
