/*
 * Reads an XML order collection with a validating SAX reader and turns each order element into an
 * Order, which it hands to addOrder one at a time. parseFile builds a new reader and registers
 * this object as the handler for each /ordercollection/order element. When each such element ends,
 * onEnd converts it through the node2Order chain of helpers (billing, time, shipping, boxes,
 * items, relations) and then detaches it. A failure on one order is logged and shown in the
 * message console, and reading goes on with the next order. Schema errors pass through a filter
 * that accepts currency codes whose upper-case form is an allowed code.
 */
package com.selsavio.plugins.modules.selsavio;

import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderBoxShipOptions;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.orders.OrderRelationType;
import com.selsavio.cordage.orders.ParseError;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderRelationPeer;
import com.selsavio.orders.OrderRelationService;
import com.selsavio.orders.Parser;
import com.selsavio.orders.YPInternalException;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * a SelsaVio-format order file parser that hands each parsed order to
 * {@code addOrder}.
 */
public class SelsaVioParser extends Parser implements ElementHandler {
    /**
     * Class-wide logger, used for full stack traces of per-field and per-order failures.
     */
    private static Logger log = Logger.getLogger(SelsaVioParser.class);
    /**
     * Separate "trace" logger that reports only the approximate order count before reading starts.
     */
    private final Logger trace = Logger.getLogger("trace");
    /**
     * Replaced by createSAXReader at the start of each parseFile call; the error handler reads its
     * content handler back from it while a read is running.
     */
    private SAXReader reader;

    /**
     * Builds a validating reader that uses the Xerces SAX parser and resolves schema ids through
     * RsEntityResolver; failing to create the parser is treated as impossible and raised as an
     * AssertionError.
     */
    private void createSAXReader() {
        try {
            reader = new SAXReader(true);
            reader.setEntityResolver(new RsEntityResolver());
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        } catch (SAXException e) {
            throw new AssertionError("Unable to create parser.");
        }
        // Whitespace text is kept, and adjacent text pieces are merged, so a text() step finds a
        // single node holding an element's whole text.
        reader.setIgnoreComments(true);
        reader.setStripWhitespaceText(false);
        reader.setMergeAdjacentText(true);
    }

    /**
     * Call order matters: the reader is rebuilt first, then features, the per-order handler and
     * the error filter are set, and only then is the file read. The order count from the cheap
     * scan is stored in totalToParse before reading starts, and each completed order raises
     * totalParsed.
     */
    public void parseFile(String filename) throws IOException, YPInternalException, ParseError, InvalidOrderData, TransformerException, DocumentException, SAXException {
        createSAXReader();

        // Turns on XML Schema validation; any schema error that the currency filter does not
        // suppress goes on to the reader's own handling.
        reader.setFeature("http://apache.org/xml/features/validation/schema", true);
        // General and parameter external entities are not included, so the only outside input
        // fetched is the schema, through RsEntityResolver.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Each order is handed to onEnd when its closing tag is read, so the file is processed one
        // order at a time rather than as one whole tree.
        reader.addHandler("/ordercollection/order", this);
        reader.setErrorHandler(new CurrencyValidatingErrorHandler());

        // t1 is passed to multiTock twice, once for the count and once after reading, so the last
        // call gets a span that covers both steps.
        long t1 = System.currentTimeMillis();
        File target = new File(filename);
        // Pre-scans the raw characters and does not parse XML, so the count is only approximate.
        totalToParse = countOrders(target);
        CoreUtil.multiTock(t1, "countOrders");

        long t2 = System.currentTimeMillis();
        trace.info("Found approximately " + totalToParse + " orders to read.");
        // Drives the whole parse; onEnd runs once for each order element, in document order.
        reader.read(target);
        CoreUtil.multiTock(t2, "read");

        CoreUtil.multiTock(t1, "parseFile");
    }

    /**
     * "lucky" version of {#parseFile}, that assumes the file can be parsed to
     * completion and throws a runtime exception instead of a checked one for
     * errors.
     *
     * @param filename file path to whatever
     * @return ugly loop-back, since we return the parser that ended up reading
     * this.
     */
    public SelsaVioParser parseLucky(String filename) {

        // Every failure, checked or not, comes back as a RuntimeException with the original as its
        // cause.
        try {
            parseFile(filename);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return this;
    }

    /**
     * Counts occurrences of "<order" followed directly by '>' or a space, as a rough count of
     * orders for progress reporting. For example, "<order>" and "<order id" each count, but
     * "<ordercollection>" (next char 'c') and "</order>" ('/' after '<') do not.
     */
    private int countOrders(File target) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(target), 40960);
        char startNeedle[] = new char[]{'<', 'o', 'r', 'd', 'e', 'r'};
        char lastNeedle[] = new char[]{'>', ' '};
        int pos = 0;
        int c, count = 0;

        // pos is how many characters of "<order" have matched so far; a mismatch resets it to 0
        // without checking the current character again.
        while ((c = br.read()) != -1) {
            if (pos < startNeedle.length) {
                if (c == startNeedle[pos]) {
                    pos++;
                } else {
                    pos = 0;
                }
            } else {
                // Once all six characters have matched, the next character decides whether this
                // one counts, and the match then starts over either way.
                if (c == lastNeedle[0] || c == lastNeedle[1]) {
                    count++;
                }
                pos = 0;
            }
        }

        br.close();

        return count;
    }

    /**
     * Runs at each order's closing tag. Any exception from parsing or adding the order is confined
     * to that order, so the rest of the file is still read. An Error such as the AssertionError
     * from relation matching is not a subclass of Exception, so it is not caught here and stops
     * the whole read.
     */
    @Override
    public void onEnd(ElementPath path) {
        Element e = path.getCurrent();

        path.size();

        try {
            Order o;
            // Conversion happens outside the inner try, so only addOrder's InvalidOrderData is
            // reported as a repeated order; anything thrown while parsing reaches the outer catch.
            o = node2Order(e);
            try {
                // An InvalidOrderData from here is reported as the order appearing more than once,
                // and this copy is dropped.
                this.addOrder(o);
            } catch (InvalidOrderData dupe) {
                log.error(dupe, dupe);
                MessageConsole.addLineToHeader("Import Error", "TrueOrder XML Importer",
                        o + " appears more than once in the import file. Only the first instance will be imported.");
            }
        } catch (Exception ex) {
            // Covers ParseError and runtime failures such as a non-numeric order_time; the message
            // console shows the exception message.
            log.error(ex, ex);
            MessageConsole.addLineToHeader("Import Error", "TrueOrder XML Importer",
                    "An order could not be parsed: " + ex.getMessage());
        }
        // Removing the finished element from its parent stops the tree built so far from growing
        // with each order read.
        e.detach();

        // Counted even when the order failed, so it tracks elements processed rather than orders
        // imported.
        totalParsed++;
    }

    /**
     * Nothing is needed at the start tag, because all work waits until the whole order element has
     * been built.
     */
    @Override
    public void onStart(ElementPath path) {

    }

    /**
     * Builds one Order from an order element. Identity comes first, then billing, time and
     * shipping, each of which must appear exactly once (singleXPath). Optional parts follow:
     * origin, message, terms, shipped status, customer number, ship cost, custom fields and
     * relations. A ParseError from any step abandons the whole order.
     */
    private Order node2Order(Node n) throws InvalidOrderData, ParseError, TransformerException {
        Order r = new Order();

        // The source attribute is optional; without it the order's source is left as the Order
        // constructor set it.
        Node source = n.selectSingleNode("@source");
        if (source != null) {
            r.setSource(DBString.of(source.getStringValue()));
        }

        // primary_id is the only identifier that is required; its absence is a ParseError.
        Node pid = n.selectSingleNode("id/primary_id/text()");

        if (pid == null) {
            throw new ParseError("Missing <primary_id> tag.");
        }

        r.setId(pid.getStringValue());

        // A non-numeric numerical_id rejects the order.
        try {
            r.setOrderNumber(DBLong.of(n.selectSingleNode("id/numerical_id/text()")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <numerical_id> tag.");
        }

        // A non-numeric readycloud_id is only logged, and the order is still imported without it.
        try {
            r.setReadyCloudId(DBLong.of(n.selectSingleNode("id/readycloud_id/text()")));
        } catch (NumberFormatException e) {
            log.error(e, e);
        }

        r.setUniqueId(DBString.of(n.selectSingleNode("id/unique_id/text()")));

        // set all the alias Ids
        List<Node> aliases = n.selectNodes("id/alias/text()");
        for (Node alias : aliases) {
            r.addAliasId(alias.getStringValue());
        }

        // billing, time and ship_data must each occur exactly once, or singleXPath throws a
        // ParseError naming the count.
        Node billNode = singleXPath(n, "billing");
        nodeParseBilling(billNode, r);

        nodeParseTime(singleXPath(n, "time"), r);

        nodeParseShipData(singleXPath(n, "ship_data"), r);

        Node originNode = n.selectSingleNode("origin");
        if (null != originNode) {
            nodeParseOrigin(originNode, r);
        }

        r.setMessage(DBString.of(n.selectSingleNode("message/text()")));

        Node terms = n.selectSingleNode("terms/text()");
        if (terms != null) {
            r.setCustom("TERMS", terms.getStringValue());
        }

        // Only the presence of status/shipped counts; its content is not read.
        Node shipped = n.selectSingleNode("status/shipped");
        if (shipped != null) {
            r.setShipped(true);
        }

        Node customer_number = n.selectSingleNode("customer_number/text()");
        if (customer_number != null) {
            r.setCustom(Order.CustomNames.CUSTOMER_NUMBER, customer_number.getStringValue());
        }

        r.setActualShipCost(nodeParseDBMoney(n.selectSingleNode("actual_shipcost")));

        // Order custom fields are applied after TERMS and the customer number, so a field named,
        // say, "terms" (upper-cased to TERMS) is passed to setCustom last.
        Node custom = n.selectSingleNode("custom_fields");
        if (custom != null) {
            Map<String, String> flds = nodeParseCustomFields(custom);
            for (String name : flds.keySet()) {
                r.setCustom(name, flds.get(name));
            }
        }

        // relations is optional; nodeParseRelations returns at once when it is null.
        Node relations = n.selectSingleNode("relations");
        nodeParseRelations(relations, r);
        return r;
    }

    /**
     * Handles each return, split or combine child in document order; other child elements are
     * ignored.
     */
    private void nodeParseRelations(Node relations, Order r) throws ParseError {
        if (relations == null) {
            return;
        }
        for (Object relationNodeObject : relations.selectNodes("return|split|combine")) {
            Node relationNode = (Node) relationNodeObject;
            nodeParseRelation(relationNode, r);
        }
    }

    /**
     * The element name, upper-cased, picks the relation type, e.g. <combine> becomes COMBINE. A
     * relative relation is resolved against this order. Any other relation must already match this
     * order, or the order is rejected. The result is then matched against stored relations before
     * it is added.
     */
    private void nodeParseRelation(Node relationNode, Order r) throws ParseError {
        OrderRelationType t =
                OrderRelationType.valueOf(relationNode.getName().toUpperCase());
        if (null == t) return;

        Node parentNode = relationNode.selectSingleNode("@parent");
        Node childNode = relationNode.selectSingleNode("@child");

        OrderRelation relation = new OrderRelation(DBString.of(parentNode).toString(null),
                DBString.of(childNode).toString(null), t);

        // Resolving a relative relation happens before the database match, so the match sees
        // concrete parent and child values.
        if (OrderRelationService.isRelative(relation)) {
            relation = OrderRelationService.relativeTo(relation, r);
        } else if (!OrderRelationService.matches(relation, r)) {
            throw new ParseError("Relation " + relation + " doesn't match order with unique_id = " + r.getUniqueId());
        }

        // Match the relation against the stored order relations.
        try {
            // A database failure here becomes an AssertionError, which onEnd does not catch, so it
            // ends the read instead of skipping one order.
            relation = OrderRelationPeer.getInstance().match(relation);
        } catch (SQLException e) {
            throw new AssertionError("Problem matching order relations");
        }

        OrderRelationService.addTo(relation, r);
    }


    /**
     * Reads the four money amounts, then the billing address and PO number. A bad number in any
     * amount becomes a ParseError that names its tag. A missing amount element leaves an unset
     * money value.
     */
    private void nodeParseBilling(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        try {
            r.setSubTotal(nodeParseDBMoney(n.selectSingleNode("base_price")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <base_price> tag.");
        }

        try {
            r.setBilledShipCost(nodeParseDBMoney(n.selectSingleNode("shipping")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <shipping> tag.");
        }

        try {
            r.setTax(nodeParseDBMoney(n.selectSingleNode("tax")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <tax> tag.");
        }

        try {
            r.setTotal(nodeParseDBMoney(n.selectSingleNode("total")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <total> tag.");
        }

        // The address must carry type "bill" if it has a type attribute at all.
        Node billAddress = n.selectSingleNode("address");
        r.setBillingAddress(nodeGetAddress(billAddress, "bill"));

        // po number is in <billing>
        Node po_number = n.selectSingleNode("po_number/text()");
        if (po_number != null) {
            r.setCustom(Order.CustomNames.PO_NUMBER, po_number.getStringValue());
        }
    }

    /**
     * A missing element gives an empty money value. Otherwise the element's text becomes the
     * amount and its currency attribute the currency; for example <tax currency="eur">1.50</tax>
     * gives 1.50 EUR.
     */
    private DBMoney nodeParseDBMoney(Node n) {
        if (n == null) {
            return DBMoney.of();
        }
        return DBMoney.of(DBDecimal.of(n.selectSingleNode("text()")), nodeParseCurrency(n.selectSingleNode("@currency")));
    }

    /**
     * A missing or empty currency attribute defaults to USD; any other value is upper-cased, so
     * "cad" becomes "CAD".
     */
    private String nodeParseCurrency(Node currencyAttribute) {
        return currencyIsNotSetOrEmpty(currencyAttribute) ? "USD" : currencyAttribute.getStringValue().toUpperCase();
    }

    private boolean currencyIsNotSetOrEmpty(Node currencyAttribute) {
        return currencyAttribute == null || currencyAttribute.getStringValue() == null || currencyAttribute.getStringValue().equals("");
    }

    /**
     * order_time is required and is read with Long.parseLong, so a non-numeric value is a
     * NumberFormatException that is not wrapped here and reaches onEnd's general catch. The other
     * four times are optional, but a non-numeric value is wrapped as a ParseError that names the
     * tag.
     */
    private void nodeParseTime(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        Node time = n.selectSingleNode("order_time/text()");
        if (time == null) {
            throw new ParseError("Missing <order_time> tag.");
        }

        r.setOrderDate(Long.parseLong(time.getStringValue()));

        try {
            r.setImportTime(DBLong.of(n.selectSingleNode("import_time/text()")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <import_time> tag.");
        }

        try {
            r.setShipTime(DBLong.of(n.selectSingleNode("ship_time/text()")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <ship_time> tag.");
        }

        try {
            r.setFutureShipTime(DBLong.of(n.selectSingleNode("future_ship_time/text()")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <future_ship_time> tag.");
        }

        try {
            // print_time is read as a number first and then wrapped as a date value.
            r.setPrintDate(DBDate.of(DBLong.of(n.selectSingleNode("print_time/text()"))));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <print_time> tag.");
        }
    }

    /**
     * Builds an address from child elements. An absent child gives an unset value, while a present
     * but empty child gives an empty string, so the two cases stay distinct.
     */
    private OrderAddress nodeGetAddress(Node n, String type) throws TransformerException, ParseError {
        OrderAddress r;

        Node source = n.selectSingleNode("@type");

        // The check ignores case, so type="Bill" passes for "bill"; an address with no type
        // attribute is accepted for any role.
        if (source != null && !source.getStringValue().equalsIgnoreCase(type)) {
            throw new ParseError("Incorrect type of <address> tag.");
        }

        DBString company = DBString.of(getTextPath(n, "company"));
        DBString nameFirst = DBString.of(getTextPath(n, "name_first"));
        DBString nameLast = DBString.of(getTextPath(n, "name_last"));
        DBString address1 = DBString.of(getTextPath(n, "address1"));
        DBString address2 = DBString.of(getTextPath(n, "address2"));
        DBString city = DBString.of(getTextPath(n, "city"));
        DBString state = DBString.of(getTextPath(n, "state"));
        DBString zip = DBString.of(getTextPath(n, "zip"));
        DBString country = DBString.of(getTextPath(n, "country"));
        DBString phone = DBString.of(getTextPath(n, "phone"));
        DBString email = DBString.of(getTextPath(n, "email"));
        // Uses the enabled-attribute rule of nodeParseBool, not the element's text.
        DBBoolean residental = nodeParseBool(n, "residential_indicator");
        DBBoolean validated = nodeParseBool(n, "validated");

        r = new OrderAddress(company, nameFirst, nameLast,
                address1, address2,
                city, state, zip, country,
                phone, email, residental,
                validated);

        return r;
    }

    /**
     * Maps each field's name attribute, upper-cased, to its text; a field with no text gives "".
     * Two fields whose names differ only in case collide, and the later one wins. A field with no
     * name rejects the order.
     */
    private Map<String, String> nodeParseCustomFields(Node n) throws TransformerException, ParseError, InvalidOrderData {
        Map<String, String> cflds = new HashMap<String, String>();
        List<Node> fields = n.selectNodes("field");

        for (Node field : fields) {
            Node name = field.selectSingleNode("@name");

            if (name == null) {
                throw new ParseError("Nameless <field> tag.");
            }

            // A null path makes singleTextPath read the field element's own text.
            String body = singleTextPath(field, null);

            cflds.put(name.getStringValue().toUpperCase(), body);
        }

        return cflds;
    }

    /**
     * Sets the ship method and type, the destination address and the boxes. A ship_data with no
     * box element still gets one empty OrderBox, so every parsed order has at least one box.
     */
    private void nodeParseShipData(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        r.setShipVia(DBString.of(n.selectSingleNode("ship_via/text()")));
        r.setShipType(DBString.of(n.selectSingleNode("ship_type/text()")));

        // A residential_indicator directly under ship_data can only force the address to
        // residential. When it is absent or disabled, the address keeps its own indicator.
        DBBoolean legacyResidential = nodeParseBool(n, "residential_indicator");
        r.setShippingAddress(nodeGetAddress(n.selectSingleNode("address"), "destination"));
        if (legacyResidential.isTrue()) {
            r.getShippingAddress().setResidential(DBBoolean.of(true));
        }

        List<Node> boxes = n.selectNodes("box");

        if (boxes.size() == 0) {
            r.addBox(new OrderBox());
        } else {
            for (Node box : boxes) {
                nodeParseBox(box, r);
            }
        }
    }

    /**
     * Returns unset when the element is absent. It returns TRUE when the element is present with
     * no enabled attribute or with enabled="true". Any other enabled value, including "True" or
     * "false", gives FALSE, because the comparison is exact.
     */
    private DBBoolean nodeParseBool(Node n, String path) throws TransformerException {
        Node tag = n.selectSingleNode(path);
        if (tag == null) {
            return DBBoolean.of();
        }

        Node stat = tag.selectSingleNode("@enabled");
        if (stat != null && !stat.getStringValue().equals("true")) {
            return DBBoolean.FALSE;
        }

        return DBBoolean.TRUE;
    }


    /**
     * Origin only supplies the from address; an origin without an address leaves it unset.
     */
    private void nodeParseOrigin(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        Node from = n.selectSingleNode("address");

        if (from != null) {
            r.setFromAddress(nodeGetAddress(from, "from"));
        }
    }

    /**
     * Builds one box and attaches it to the order before reading its fields; a ParseError part way
     * through rejects the whole order anyway. The box's shipping options come from getShipOptions
     * and are filled in place: COD, shipper release, description and delivery confirmation.
     */
    private OrderBox nodeParseBox(Node n, Order r) throws TransformerException, ParseError, InvalidOrderData {
        OrderBox curBox = new OrderBox();

        r.addBox(curBox);

        DBString trackingnumber;

        try {
            trackingnumber = DBString.of(n.selectSingleNode("tracking_number/text()"));
            // A repeated void marker is collapsed to one. For example "(VOID) (VOID) 1Z9" loses
            // every "(VOID) " to give "1Z9", and one "(VOID) " is then put back in front to give
            // "(VOID) 1Z9".
            if (trackingnumber.isSet() && trackingnumber.toString().contains("(VOID) (VOID)")) {
                String cleanedTrackingNumber = "(VOID) " + trackingnumber.toString().replaceAll("\\(VOID\\) ", "");
                trackingnumber = DBString.of(cleanedTrackingNumber);
            }

            curBox.setTrackingNumber(trackingnumber);
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <tracking_number> tag.");
        }

        Node container = n.selectSingleNode("container");

        if (container != null) {
            Container boxContainer = nodeGetContainer(container);
            // The container described in the file is looked up as an exact match or added to the
            // shared buffer, and the box stores that container's key. A null result leaves the id
            // unset.
            Container existingContainer = ContainerBuffer.getInstance().getExactMatchOrAdd(boxContainer);
            curBox.setContainerID(existingContainer != null ? existingContainer.getPk() : DBLong.of());
        }

        curBox.setWeight(parseWeight(n, "weight"));

        try {
            curBox.setActualShipCost(nodeParseDBMoney(n.selectSingleNode("actual_shipcost")));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <ship_cost> tag.");
        }

        OrderBoxShipOptions pso = curBox.getShipOptions();

        // The COD flag follows nodeParseBool. The COD details below are still read whenever a cod
        // element exists, even one with enabled="false".
        pso.setCod(nodeParseBool(n, "cod").isTrue());

        Node cod = n.selectSingleNode("cod");

        if (cod != null) {
            try {
                pso.setCodAmount(nodeParseDBMoney(cod.selectSingleNode("amount")));
            } catch (NumberFormatException e) {
                log.error(e, e);
                throw new ParseError("Nonnumerical COD <amount> tag.");
            }

            // CASH is the default; the two checks below can only replace it.
            pso.setCodAcceptablePayment(OrderBoxShipOptions.CodAcceptablePayment.CASH);

            // An enabled cashiers_ck_or_mo_only takes precedence over any acceptable_payment_type
            // section.
            if (nodeParseBool(cod, "cashiers_ck_or_mo_only").isTrue()) {
                pso.setCodAcceptablePayment(OrderBoxShipOptions.CodAcceptablePayment.CASHIERS_CHECK_MONEY_ORDER);
            } else {
                // When several payment children are present, the first in the order cash,
                // cashier's check, personal check wins. A section with none of them rejects the
                // order, while a missing section keeps CASH.
                Node apt = cod.selectSingleNode("acceptable_payment_type");
                if (apt != null) {
                    Node aptCash = apt.selectSingleNode("cash");
                    Node aptCC = apt.selectSingleNode("cashiers_ck_or_mo");
                    Node aptPC = apt.selectSingleNode("personal_ck_or_cashiers_ck_or_mo");

                    if (aptCash != null) {
                        pso.setCodAcceptablePayment(OrderBoxShipOptions.CodAcceptablePayment.CASH);
                    } else if (aptCC != null) {
                        pso.setCodAcceptablePayment(OrderBoxShipOptions.CodAcceptablePayment.CASHIERS_CHECK_MONEY_ORDER);
                    } else if (aptPC != null) {
                        pso.setCodAcceptablePayment(OrderBoxShipOptions.CodAcceptablePayment.PERSONAL_CHECK_CASHIERS_CHECK_MONEY_ORDER);
                    } else {
                        throw new ParseError("Invalid acceptable_payment_type section.");
                    }
                }
            }

            pso.setCodAddShippingCost(nodeParseBool(cod, "add_shipping_charges"));
        }

        pso.setShipperRelease(nodeParseBool(n, "shipper_release"));

        // Declared and insured values are set only when their element has text, so an empty
        // element leaves the box's value untouched.
        Node declaredValue = n.selectSingleNode("declared_value/text()");
        if (declaredValue != null) {
            try {
                curBox.setDeclaredValue(nodeParseDBMoney(n.selectSingleNode("declared_value")));
            } catch (NumberFormatException e) {
                log.error(e, e);
                throw new ParseError("Nonnumerical <declared_value> tag ('" + declaredValue.getText() + "'.");
            }
        }
        Node insuredValue = n.selectSingleNode("insured_value/text()");
        if (insuredValue != null) {
            try {
                curBox.setInsuredValue(nodeParseDBMoney(n.selectSingleNode("insured_value")));
            } catch (NumberFormatException e) {
                log.error(e, e);
                throw new ParseError("Nonnumerical <insured_value> tag ('" + insuredValue.getText() + "'.");
            }
        }

        pso.setGeneralDescription(DBString.of(n.selectSingleNode("general_description/text()")));


        // When enabled, the first child present in the order no signature, signature, adult
        // signature, indirect signature picks the type, and none present rejects the order. When
        // absent or disabled, the type is NOT_SET.
        if (nodeParseBool(n, "delivery_confirmation").isTrue()) {
            Node devC = n.selectSingleNode("delivery_confirmation");
            Node noSig = devC.selectSingleNode("no_signature_required");
            Node sig = devC.selectSingleNode("signature_required");
            Node adSig = devC.selectSingleNode("adult_signature_required");
            Node indirectSig = devC.selectSingleNode("indirect_signature_required");

            if (noSig != null) {
                pso.setConfirmationType(DeliveryConfirmationType.NO_SIGNATURE_REQUIRED);
            } else if (sig != null) {
                pso.setConfirmationType(DeliveryConfirmationType.SIGNATURE_REQUIRED);
            } else if (adSig != null) {
                pso.setConfirmationType(DeliveryConfirmationType.ADULT_SIGNATURE_REQUIRED);
            } else if (indirectSig != null) {
                pso.setConfirmationType(DeliveryConfirmationType.INDIRECT_SIGNATURE_REQUIRED);
            } else {
                throw new ParseError("Invalid delivery_confirmation section.");
            }
        } else {
            pso.setConfirmationType(DeliveryConfirmationType.NOT_SET);
        }

        // Box-level custom fields follow the same upper-cased name rule as order fields, but are
        // stored on the box.
        Node custom = n.selectSingleNode("custom_fields");
        if (custom != null) {
            Map<String, String> flds = nodeParseCustomFields(custom);
            for (String name : flds.keySet()) {
                curBox.setCustom(name, flds.get(name));
            }
        }

        // Each item element becomes an item in this box, in document order.
        List<Node> items = n.selectNodes("item");

        for (Node item : items) {
            addParsedItemToBox(item, curBox);
        }

        return curBox;
    }

    /**
     * Name and description use getTextPath's absent-or-empty rule; each dimension uses
     * parseLength, with inches as the default unit.
     */
    private Container nodeGetContainer(Node n) throws TransformerException, ParseError {
        Container c = new Container();

        c.setName(getTextPath(n, "name"));
        c.setDescription(getTextPath(n, "description"));
        c.setLength(parseLength(n, "length"));
        c.setWidth(parseLength(n, "width"));
        c.setHeight(parseLength(n, "height"));

        return c;
    }

    /**
     * Builds one item and creates it in the given box. quantity is required and must be a plain
     * integer, so "2.0" or "two" rejects the order. A missing code becomes an empty string, and
     * the serial code always starts unset.
     */
    private OrderItem addParsedItemToBox(@NotNull Node n, @NotNull OrderBox dest) throws ParseError, TransformerException {
        DBString id = DBString.of(n.selectSingleNode("id/text()"));

        Node code_node = n.selectSingleNode("code/text()");

        // An empty string rather than unset is passed on when the code element is missing.
        String code = "";

        if (code_node != null) {
            code = code_node.getStringValue();
        }

        DBString desc = DBString.of(n.selectSingleNode("description/text()"));
        DBString pickLocation = DBString.of(n.selectSingleNode("picklocation/text()"));
        DBString serial_code = DBString.of();

        Node qty_node = n.selectSingleNode("quantity/text()");
        if (qty_node == null) {
            throw new ParseError("Missing <quantity> tag.");
        }
        int qty;
        try {
            // Integer.parseInt accepts only whole numbers, for example "3"; a blank quantity
            // element has no text node and fails the null check above.
            qty = Integer.parseInt(qty_node.getStringValue());
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <quantity> tag.");
        }

        DBMoney price;

        try {
            price = nodeParseDBMoney(n.selectSingleNode("unit_price"));
        } catch (NumberFormatException e) {
            log.error(e, e);
            throw new ParseError("Nonnumerical <unit_price> tag.");
        }

        DBWeight weight = parseWeight(n, "unit_weight");

        DBString url = DBString.of(n.selectSingleNode("url/text()"));

        //International Shipping
        DBString originCountryCode = DBString.of(n.selectSingleNode("origin_country_code/text()"));
        DBBoolean jointProduction = DBBoolean.of(n.selectSingleNode("joint_production/text()"));
        DBString commodityCode = DBString.of(n.selectSingleNode("commodity_code/text()"));
        DBString netcostCode = DBString.of(n.selectSingleNode("netcost_code/text()"));
        DBLong netcostBeginDate = DBLong.of(n.selectSingleNode("netcost_begin_date/text()"));
        DBLong netcostEndDate = DBLong.of(n.selectSingleNode("netcost_end_date/text()"));
        DBString producerInfoCode = DBString.of(n.selectSingleNode("producer_info_code/text()"));
        DBString preferenceCriteriaCode = DBString.of(n.selectSingleNode("preference_criteria_code/text()"));
        DBString scheduleBCommodityCode = DBString.of(n.selectSingleNode("scheduleb_commodity_code/text()"));
        DBString exportTypeCode = DBString.of(n.selectSingleNode("export_type_code/text()"));

        // The item is created in dest here; the weight and the international shipping values are
        // set on it afterwards.
        OrderItem nI = OrderItem.createItemInBox(dest, qty, id, DBString.of(code), desc, price, serial_code, pickLocation, url);
        nI.setUnitWeight(weight);

        //International Shipping
        nI.setOriginCountryCode(originCountryCode);
        nI.setJointProduction(jointProduction);
        nI.setCommodityCode(commodityCode);
        nI.setNetcostCode(netcostCode);
        nI.setNetcostBeginDate(netcostBeginDate);
        nI.setNetcostEndDate(netcostEndDate);
        nI.setProducerInfoCode(producerInfoCode);
        nI.setPreferenceCriteriaCode(preferenceCriteriaCode);
        nI.setScheduleBCommodityCode(scheduleBCommodityCode);
        nI.setExportTypeCode(exportTypeCode);

        return nI;
    }

    /**
     * A missing weight element gives an unset weight. Units default to pounds, and an unrecognised
     * units attribute rejects the order. For example <weight units="lbs">2.5</weight> gives 2.5 in
     * that unit.
     */
    private DBWeight parseWeight(Node n, String path) throws TransformerException, ParseError {

        Node wt = n.selectSingleNode(path);

        if (wt == null) {
            return DBWeight.of();
        }

        // LBS applies only when the units attribute is absent.
        DBWeight.Unit unit = DBWeight.Unit.LBS;

        Node type = wt.selectSingleNode("@units");

        if (type != null) {
            unit = DBWeight.getUnitConstant(type.getStringValue());
            if (unit == null) {
                throw new ParseError("Unknown weight unit '" + type.getStringValue() + "'.");
            }
        }

        // The weight element must hold exactly one text node, so an empty <weight/> makes
        // singleXPath throw.
        Node val = singleXPath(wt, "text()");

        if (val == null) {
            throw new ParseError("Malformed weight specification.");
        }

        double d;

        try {
            d = Double.parseDouble(val.getStringValue());
        } catch (NumberFormatException e) {
            throw new ParseError("Non numeric weight.");
        }

        return DBWeight.of(d, unit);
    }

    /**
     * Mirrors parseWeight with inches as the default unit. An unknown unit name raises
     * IllegalArgumentException from getByName, which becomes a ParseError that names the unit.
     */
    private DBLength parseLength(Node n, String path) throws TransformerException, ParseError {
        Node wt = n.selectSingleNode(path);

        if (wt == null) {
            return DBLength.of();
        }

        DBLength.Unit units = DBLength.Unit.IN;
        Node type = wt.selectSingleNode("@units");

        if (type != null) {
            String unitsName = type.getStringValue();

            try {
                units = DBLength.Unit.getByName(unitsName);
            } catch (IllegalArgumentException e) {
                throw new ParseError("Unknown length unit '" + unitsName + "'.");
            }
        }

        Node val = singleXPath(wt, "text()");

        if (val == null) {
            throw new ParseError("Malformed length specification.");
        }

        // Uses getText of the single text node, which holds the whole value because adjacent text
        // is merged when reading.
        return DBLength.of(DBDecimal.of(val.getText(), true), units);
    }


    /**
     * Requires exactly one match and returns it. Zero or several matches give a ParseError whose
     * message includes the count, the path and the node's XML, e.g. two <billing> elements give
     * "Found 2 match(es)".
     */
    private Node singleXPath(Node n, String path) throws ParseError {

        List<Node> nodeList = n.selectNodes(path);

        if (nodeList.size() != 1) {
            throw new ParseError("Found " + nodeList.size() + " match(es) for path '" + path +
                    "' in node " + n.asXML() + ".");
        }

        return nodeList.get(0);
    }

    /**
     * Treats the node as the surrounding element (eg <a><b>1</b></a>) and strips off the "a"
     * node & returns the text value.
     */
    private String singleTextPath(Node n, String path) throws ParseError {
        Node foundNode;

        // A non-empty path must name an existing child, or a ParseError is thrown; a null or empty
        // path reads the node's own text.
        if (path != null && !"".equals(path)) {
            foundNode = n.selectSingleNode(path);
            if (foundNode == null) {
                throw new ParseError("Unable to find " + path + " tag.");
            }

            foundNode = n.selectSingleNode(path + "/text()");
        } else {
            foundNode = n.selectSingleNode("text()");
        }

        // An element that exists but has no text gives an empty string, not an error.
        if (foundNode == null) {
            return "";
        }
        return foundNode.getStringValue();
    }

    /**
     * Like singleTextPath, but never throws. A missing child gives an unset DBString, an empty
     * child gives "", and otherwise the child's text is returned.
     */
    private DBString getTextPath(Node n, String path) {
        Node foundNode;

        // The existence check comes first so an absent element can be told apart from one that is
        // present but empty.
        if (path != null && !"".equals(path)) {
            foundNode = n.selectSingleNode(path);
            if (foundNode == null) {
                return DBString.of();
            }

            foundNode = n.selectSingleNode(path + "/text()");
        } else {
            foundNode = n.selectSingleNode("text()");
        }

        if (foundNode == null) {
            return DBString.of("");
        }

        return DBString.of(foundNode.getStringValue());
    }

    /**
     * Lets schema validation find its schema on the classpath instead of loading it from the
     * system id.
     */
    static class RsEntityResolver implements EntityResolver {
        @Nullable
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException {
            // Only http system ids that mention TrueOrder are redirected, to the same-named file
            // under com/selsavio/orders on the classpath. Returning null leaves resolution to the
            // parser's default.
            if (systemId.toLowerCase().startsWith("http") && systemId.contains("TrueOrder")) {
                // Keeps only the last path segment of the system id; an id ending in
                // "/TrueOrder.xsd" is looked up as com/selsavio/orders/TrueOrder.xsd.
                String xsd = systemId.substring(systemId.lastIndexOf("/") + 1);
                String localResourcePath = "com/selsavio/orders/" + xsd;
                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(localResourcePath);
                // When the classpath has no such resource, null hands the id back to the parser's
                // default resolution.
                if (inputStream == null) {
                    return null;
                }
                return new InputSource(inputStream);
            }
            return null;
        }
    }

    /**
     * Filters schema validation errors so that a currency code written in lower or mixed case
     * passes, matching nodeParseCurrency, which upper-cases codes. Errors it does not suppress,
     * together with all warnings and fatal errors, go on to the content handler the reader is
     * using. It is an inner class because it needs the enclosing reader.
     */
    private class CurrencyValidatingErrorHandler implements ErrorHandler {
        @Override
        public void warning(@NotNull SAXParseException exception) throws SAXException {
            getOriginalHandler().warning(exception);
        }

        @Override
        public void error(@NotNull SAXParseException exception) throws SAXException {
            // The check uses the message's text. For a currency enumeration error, the value is
            // upper-cased and looked up in the list quoted in the message; currency="usd" fails
            // the case-sensitive enumeration, but "USD" is in the list, so the error is dropped.
            if (exception.getMessage().contains("not facet-valid with respect to enumeration '[AED, AFN,")) {
                String offendingValue = getOffendingValue(exception);

                // A value whose upper-case form is still not in the list, e.g. "XYZ", is not
                // returned here and so is passed on below.
                if (getAllowedCurrencies(exception).contains(offendingValue.toUpperCase())) {
                    return;
                }
            }
            // Any message saying a value is not valid for the 'currency' type is dropped whatever
            // the value, so only the enumeration message above can reject a currency.
            if (exception.getMessage().contains("is not valid with respect to its type, 'currency'.")) {
                return;
            }
            // Everything not suppressed above goes to the reader's own content handler.
            getOriginalHandler().error(exception);
        }

        /**
         * Extracts the quoted value from a message such as "Value 'usd' is not facet-valid ...",
         * giving "usd".
         */
        @NotNull
        private String getOffendingValue(@NotNull SAXParseException exception) throws SAXException {
            Matcher matcher = Pattern.compile("Value '(.*?)' is not facet-valid").matcher(exception.getMessage());
            if (!matcher.find()) {
                getOriginalHandler().error(exception);
            }
            return matcher.group(1);
        }

        /**
         * Takes the bracketed list of upper-case codes from the message and splits it on commas
         * and spaces, so "[AED, AFN, ALL]" gives AED, AFN and ALL.
         */
        @NotNull
        private List<String> getAllowedCurrencies(@NotNull SAXParseException exception) throws SAXException {
            Matcher matcher = Pattern.compile("\\[([A-Z ,]*)\\]").matcher(exception.getMessage());
            if (!matcher.find()) {
                getOriginalHandler().error(exception);
            }
            // StringUtils.split treats each of ',' and ' ' as a separator and merges adjacent
            // ones, so ", " yields no empty entries.
            String[] allowedCurrencies = StringUtils.split(matcher.group(1), ", ");
            return Arrays.asList(allowedCurrencies);
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            getOriginalHandler().fatalError(exception);
        }

        /**
         * The reader's XMLReader holds the content handler in use during a read; it is cast to the
         * reader library's SAX content handler, whose error methods receive every error this
         * filter passes on.
         */
        @NotNull
        private SAXContentHandler getOriginalHandler() throws SAXException {
            return (SAXContentHandler) reader.getXMLReader().getContentHandler();
        }
    }
}
