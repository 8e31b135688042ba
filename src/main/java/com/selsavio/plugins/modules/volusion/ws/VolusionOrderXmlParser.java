/*
 * Turns a Volusion orders XML export into Order objects. parseFile registers this object as the
 * SAX handler for /xmldata/Orders elements, and onEnd passes each finished element to parseOrder
 * and then detaches it. parseOrder reads the date, money fields, addresses and shipping method,
 * then walks the OrderDetails lines. Products in shipsByItselfProductIds get one new box per unit;
 * other lines share one box, and addParsedItemToBoxExceptSometimesAlsoCreateBoxes builds each
 * item. Orders older than sinceDate or with no counted items are dropped, and survivors have
 * unmatched discount items pruned. Call setSinceDate before parseFile, then read the results from
 * getOrdersList.
 */
package com.selsavio.plugins.modules.volusion.ws;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDouble;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.CoreOrderItemService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.util.SaxParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VolusionOrderXmlParser implements ElementHandler {
    /**
     * Month/day/four-digit year with a 12-hour clock, unpadded hour, minute and second, and an
     * AM/PM marker; the English locale lets the marker parse whatever the default locale is.
     */
    public static DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy h:m:s aa").withLocale(Locale.ENGLISH);

    private static Logger log = Logger.getLogger(VolusionOrderXmlParser.class);
    /**
     * Receives per-order and per-discount debug messages.
     */
    private final Logger trace = Logger.getLogger("trace");
    /**
     * Customer ID to email address; the constructor swaps in the caller's map, so emails fetched
     * while parsing are also added to that map.
     */
    private HashMap<DBString, DBString> customerInfo = new HashMap<DBString, DBString>();
    /**
     * Product IDs whose items get one box per unit instead of sharing the order's common box.
     */
    private ArrayList<DBLong> shipsByItselfProductIds = new ArrayList<DBLong>();

    private final SaxParser saxParser;
    private final ArrayList<Order> ordersList;
    /**
     * Keyed by the ProductID text; supplies pick locations and box dimensions.
     */
    private final Map<String, VolusionProductInfo> productInfoMap;
    private final Volusion volusion;
    /**
     * Cutoff in epoch milliseconds; -1 turns date filtering off.
     */
    private long sinceDate = -1;

    /**
     * Keeps the caller's maps and list by reference rather than copying them.
     */
    public VolusionOrderXmlParser(HashMap<DBString, DBString> customerMap, ArrayList<DBLong> shipsByItselfProductIds, Map<String, VolusionProductInfo> productInfoMap, Volusion volusion) {
        this.productInfoMap = productInfoMap;
        this.saxParser = new SaxParser();
        this.ordersList = new ArrayList<>();
        this.customerInfo = customerMap;
        this.shipsByItselfProductIds = shipsByItselfProductIds;
        this.volusion = volusion;
    }

    public void parseFile(
            @SuppressWarnings("NullableProblems") @Nullable String xml)
            throws JAXBException, IOException, SAXException,
            ParserConfigurationException, DocumentException {

        // Null or empty input parses nothing and leaves ordersList unchanged.
        if (xml == null || "".equals(xml)) {
            return;
        }

        saxParser.addHandler("/xmldata/Orders", this); // brittle
        saxParser.read(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    public void parseFile(@NotNull File xmlFile)
            throws JAXBException, IOException, SAXException,
            ParserConfigurationException, DocumentException {
        saxParser.addHandler("/xmldata/Orders", this); // brittle
        // This variant reads from a file stream and sets the Xerces reader class explicitly.
        saxParser.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        saxParser.read(new FileInputStream(xmlFile));
    }

    @Override
    public void onEnd(ElementPath elementPath) {
        // onEnd runs once an Orders element has closed, so its whole subtree is available here.
        Element node = elementPath.getCurrent();
        Order order = parseOrder(node);
        if (order != null) {
            ordersList.add(order);
        }
        // Detaching drops the processed order from the tree being built, so finished orders do not
        // pile up in memory.
        node.detach();
    }

    @Override
    public void onStart(ElementPath elementPath) {

    }

    @Nullable
    private Order parseOrder(@NotNull Node node) {

        // customer's date of order
        String dateTimeString = DBString.of(node.selectSingleNode("OrderDate")).toString(null);
        // Null when OrderDate is missing or unparseable; the date filter is then skipped and the
        // order is kept.
        DateTime orderDate = parseVolusionTime(dateTimeString);
        if (orderDate != null && sinceDate > -1) {
            // With sinceDate 1000 and an order at 900 ms the difference is -100, so the order is
            // skipped; an order at exactly the cutoff is kept.
            long difference = orderDate.getMillis() - sinceDate;
            if (difference < 0) {
                return null;
            }
        }

        Order order = new Order();
        order.setOrderDate(orderDate);

        // OrderID is read twice: once as the numeric order number and once as the string id.
        order.setOrderNumber(DBLong.of(node.selectSingleNode("OrderID")));
        order.setId(DBString.of(node.selectSingleNode("OrderID")).toString(null));
        order.setSource(DBString.of("Volusion"));

        DBString customerID = DBString.of(node.selectSingleNode("CustomerID"));
        order.setCustomerNumber(customerID);

        // The three tax fields are summed, each missing one counting as 0; for example 1.50 + 0.25
        // + missing gives 1.75. All amounts are in USD.
        Double totalTax = 0d, shippingCost;
        String currency = "USD";
        totalTax += DBDouble.of(node.selectSingleNode("SalesTax1")).doubleValue(0.0);
        totalTax += DBDouble.of(node.selectSingleNode("SalesTax2")).doubleValue(0.0);
        totalTax += DBDouble.of(node.selectSingleNode("SalesTax3")).doubleValue(0.0);
        order.setTax(DBMoney.of(totalTax, currency));
        shippingCost = DBDouble.of(node.selectSingleNode("TotalShippingCost")).doubleValue(0d);
        order.setBilledShipCost(DBMoney.of(shippingCost, currency));

        OrderAddress billingAddress = new OrderAddress();
        // A failure here is logged, and the partly filled address is still attached to the order.
        try {
            billingAddress.setNameFirst(DBString.of(node.selectSingleNode("BillingFirstName")));
            billingAddress.setNameLast(DBString.of(node.selectSingleNode("BillingLastName")));
            billingAddress.setAddress1(DBString.of(node.selectSingleNode("BillingAddress1")));
            billingAddress.setAddressApt(DBString.of(node.selectSingleNode("BillingAddress2")));
            billingAddress.setZip(DBString.of(node.selectSingleNode("BillingPostalCode")));
            billingAddress.setCity(DBString.of(node.selectSingleNode("BillingCity")));
            billingAddress.setCountryString(DBString.of(node.selectSingleNode("BillingCountry")));
            billingAddress.setState(DBString.of(node.selectSingleNode("BillingState")));
            billingAddress.setPhone(DBString.of(node.selectSingleNode("BillingPhoneNumber")));
            billingAddress.setCompany(DBString.of(node.selectSingleNode("BillingCompanyName")));
        } catch (Exception e) {
            log.error(e, e);
        }
        order.setBillingAddress(billingAddress);

        OrderAddress shipAddress = new OrderAddress();
        try {
            shipAddress.setNameFirst(DBString.of(node.selectSingleNode("ShipFirstName")));
            shipAddress.setNameLast(DBString.of(node.selectSingleNode("ShipLastName")));
            shipAddress.setAddress1(DBString.of(node.selectSingleNode("ShipAddress1")));
            shipAddress.setAddressApt(DBString.of(node.selectSingleNode("ShipAddress2")));
            shipAddress.setZip(DBString.of(node.selectSingleNode("ShipPostalCode")));
            shipAddress.setCity(DBString.of(node.selectSingleNode("ShipCity")));
            shipAddress.setCountryString(DBString.of(node.selectSingleNode("ShipCountry")));
            shipAddress.setState(DBString.of(node.selectSingleNode("ShipState")));
            shipAddress.setPhone(DBString.of(node.selectSingleNode("ShipPhoneNumber")));
            shipAddress.setCompany(DBString.of(node.selectSingleNode("ShipCompanyName")));
            Node isResidential = node.selectSingleNode("ShipResidential");
            // The address is residential only when ShipResidential is present and equals "Y" in
            // any case.
            shipAddress.setResidential(DBBoolean.of(isResidential != null && "Y".equalsIgnoreCase(isResidential.getStringValue())));
            // The email lookup is inside the try, so a failure there still leaves the other ship
            // fields set.
            shipAddress.setEmail(getCustomerEmailAddress(customerID));
        } catch (Exception e) {
            log.error(e, e);
        }
        order.setShippingAddress(shipAddress);

        // The shipping method ID and the order go to volusion.shipService.setToOrder.
        volusion.shipService.setToOrder(DBString.of(node.selectSingleNode("ShippingMethodID")), order);

        // TODO - ensure this works for STC or other gift messaging
        Node isGift = node.selectSingleNode("IsAGift");
        order.setGift(DBBoolean.of(isGift != null && "Y".equalsIgnoreCase(isGift.getStringValue())));

        List<Node> itemNodes = node.selectNodes("OrderDetails");
        Double subTotal = new Double(0);
        Double total;
        OrderBox box = null;
        // Counts non-discount lines that were actually added; for ship-by-itself products it
        // counts each unit.
        int countOfItems = 0;
        for (Node itemNode : itemNodes) {
            DBString itemID = DBString.of(itemNode.selectSingleNode("ProductID"));
            int nQuantity = DBInt.of(itemNode.selectSingleNode("Quantity")).intValue(0);
            // Any DiscountType element marks a discount line, whatever its value.
            boolean isDiscountItem = itemNode.selectSingleNode("DiscountType") != null;
            if (shipsByItselfProductIds.contains(DBLong.of(itemID.toString(), false))) {
                // One item of quantity 1 per unit, each in its own new box, so a quantity of 3
                // makes three boxes and adds up to 3 to countOfItems.
                for (int i = 0; i < nQuantity; i++) {
                    boolean isItemAdded = addParsedItemToBoxExceptSometimesAlsoCreateBoxes(order, null, itemNode, 1, true, isDiscountItem);
                    if (!isDiscountItem && isItemAdded) {
                        countOfItems++;
                    }
                }
            } else {
                // The shared box is made on the first line that needs it, so an order of only
                // ship-by-itself products has no shared box.
                if (box == null) {
                    box = new OrderBox();
                    order.addBox(box);
                }
                boolean isItemAdded = addParsedItemToBoxExceptSometimesAlsoCreateBoxes(order, box, itemNode, nQuantity, false, isDiscountItem);
                if (!isDiscountItem && isItemAdded) {
                    countOfItems++;
                }
            }
            // Every line's TotalPrice goes into the subtotal, including discount lines and lines
            // skipped as auto drop ship.
            subTotal += getOrderItemTotalPrice(itemNode);

        }

        // Removes boxes left empty, such as a per-unit box whose discount item was redirected to
        // the first box.
        for (OrderBox oBox : order.getBoxes()) {
            if (oBox.getItems().length == 0) {
                order.removeBox(oBox);
            }
        }

        order.setSubTotal(DBMoney.of(subTotal,currency));
        // Tax is not included: a subtotal of 20 with shipping of 5 gives a total of 25.
        total = subTotal + shippingCost;
        order.setTotal(DBMoney.of(total, currency));

        // The message element's name comes from volusion.msgPref; if it is absent the message is
        // empty.
        Node comment = node.selectSingleNode(volusion.msgPref); // TODO verify functionality, need live test data
        String message = "";
        if (comment != null) {
            message = comment.getStringValue();
        }
        order.setMessage(DBString.of(message));
        trace.debug("Order # " + order.getId() + " has " + countOfItems + " active items." + (countOfItems > 0?"":"Skipping this order import since there were no active items."));
        // A null result makes onEnd drop the order; orders with counted items go through discount
        // pruning first.
        return  countOfItems > 0? pruneExtraneousDiscountItems(order) : null;
    }


    /**
     * For each effective discount item whose description holds bracketed part numbers, keeps the
     * item only if at least one of those part numbers matches an item in the order; otherwise it
     * is removed from its box. Discounts with no '[' in the description are left alone. For
     * example, "Promo [A1][B2]" survives if A1 or B2 is present.
     */
    private Order pruneExtraneousDiscountItems(Order order){
        OrderItem[] items = order.getItems();
        for(int i =0; i< items.length; i++){
            OrderItem item = items[i];
            if(CoreOrderItemService.isEffectiveDiscount(item) ){
                String[] associatedItemsPartNum = parsePartNumbers(item.getDescription().getString());
                if(associatedItemsPartNum !=null) {
                    boolean applicableDiscount = false;
                    for(String partNum : associatedItemsPartNum){
                        applicableDiscount = applicableDiscount || isAssociatedItemExist(items, partNum);
                    }
                    trace.debug("Discount Item # "+ item.getPartNumber()+ " has associated Item?" + applicableDiscount);
                    if(!applicableDiscount){
                        item.getBox().removeItemInstance(item);
                        trace.debug("Discount Item # "+ item.getPartNumber()+ "  is removed from Order #" + order.getId());
                    }
                }
            }
        }
        return order;
    }

    /**
     * An exact, case-sensitive part-number match against every item, discount items included.
     */
    private boolean isAssociatedItemExist(OrderItem[] items, String partNum){
        for(OrderItem item: items){
            if(item.getPartNumber().getString().equals(partNum)){
                return true;
            }
        }
        return false;
    }
    /**
     * Takes the text between the first '[' and the last ']' and splits it at "]["; "Save [X][Y]"
     * gives X and Y. Returns null when there is no '['.
     */
    private static String[] parsePartNumbers(String description) {
        int index = description.indexOf('[');
        if (index == -1) {
            return null;
        }
        String[] productIDs = description.substring(index+1, description.lastIndexOf(']')).split("\\]\\[");

        return productIDs;
    }

    /**
     * On a cache miss it fetches from the API and merges every returned entry into customerInfo,
     * so later orders from that customer hit the cache. Fetch errors are logged, and an unresolved
     * email comes back as an empty DBString rather than null.
     */
    private DBString getCustomerEmailAddress(DBString customerID) {
        DBString customerEmail = customerInfo.get(customerID);
        if (customerEmail == null) {
            try {// fetch from API
                customerInfo.putAll(volusion.fetchCustomerInfo(customerID));
                customerEmail = customerInfo.get(customerID);
            } catch (IOException e) {
                log.error(e, e);
            } catch (DocumentException e) {
                log.error(e, e);
            } catch (JAXBException e) {
                log.error(e, e);
            } catch (SAXException e) {
                log.error(e, e);
            } catch (ParserConfigurationException e) {
                log.error(e, e);
            }
        }
        trace.debug("For CustomerID:"+customerID + " Customer Email address is:"+ customerEmail);
        return customerEmail != null ? customerEmail : DBString.of();
    }

    private double getOrderItemTotalPrice(Node node) {
        // A missing TotalPrice counts as 0.
        return DBDouble.of(node.selectSingleNode("TotalPrice")).doubleValue(0d);
    }

    /**
     * Builds one OrderItem from an OrderDetails node and returns false only for an auto-drop-ship
     * line when volusion.autoShipDrop is off. The target box is a new box for ship-by-itself
     * lines, the order's first box for discount lines, and otherwise the box passed in.
     */
    private boolean addParsedItemToBoxExceptSometimesAlsoCreateBoxes(@NotNull Order order, @Nullable OrderBox orderBox, Node node, int nQuantity, boolean shipsByItself, boolean isDiscountItem) {

        DBString itemID = DBString.of(node.selectSingleNode("ProductID"));
        VolusionProductInfo info = productInfoMap.get(itemID.toString());
        DBString partNumber = DBString.of(node.selectSingleNode("ProductCode"));
        DBString nDesc = DBString.of(node.selectSingleNode("ProductName"));
        DBString autoDropShip = DBString.of(node.selectSingleNode("AutoDropShip"));
        // This match is case-sensitive, unlike the other Y flags read with equalsIgnoreCase.
        if(!volusion.autoShipDrop && "Y".equals(autoDropShip.toString())) {
            return false;
        }

        // TODO: what will the format of options look like?

        String attributes = DBString.of(node.selectSingleNode("Options")).toString();
        // Each top-level bracketed group in Options is added to the description after " ; ". For
        // "[Color:Red][Size:L]", value builds "[Color:Red"; when the next '[' arrives with counter
        // back at 0, "Color:Red" is joined without its leading '['. "Size:L" is joined after the
        // loop. Text outside brackets is ignored, and inner brackets stay inside their group.
        if (attributes != null && !"".equals(attributes)){
            String value = "";
            int counter = 0;
            for (int pos = 0; pos < attributes.length(); pos++){
                if (counter ==0 && value != null && !"".equals(value)){
                    nDesc = nDesc.join(DBString.of(value.substring(1)), " ; ");
                    value = "";
                }
                if (attributes.charAt(pos) == ']'){
                    counter--;

                } else if (attributes.charAt(pos) == '['){
                    counter++;
                }
                if (counter >0){
                    value +=attributes.charAt(pos);

                }
            }

            if (value != null && !"".equals(value)){
                nDesc = nDesc.join(DBString.of(value.substring(1)), " ; ");
            }
        }

        // The unit price comes from ProductPrice in USD, and is 0 when the field is missing.
        DBMoney nUP = DBMoney.of(DBDouble.of(node.selectSingleNode("ProductPrice")).doubleValue(0d), "USD");
        DBString nTax = DBString.of(
                node.selectSingleNode("TaxableProduct") != null && "Y".equalsIgnoreCase(node.selectSingleNode("TaxableProduct").getStringValue()) ? "YES" : "NO");
        DBString pick = DBString.of();
        DBString url = DBString.of();

        if (shipsByItself) {
            orderBox = new OrderBox();
            order.addBox(orderBox);
        }
        // discount items always go to the first box of the order
        if(isDiscountItem && order.getBox(0)!= null){
            // This also overrides a box just made for a ship-by-itself unit, leaving that box
            // empty for parseOrder's empty-box sweep.
            orderBox = order.getBox(0);
        }
        assert orderBox != null;    // false warning; previous code should have added a box.
        OrderItem orderItem = OrderItem.createItemInBox(
                orderBox, nQuantity, itemID, partNumber, nDesc, nUP, nTax, pick, url);
        // The unit weight is in pounds, and is 0 when ProductWeight is missing.
        orderItem.setUnitWeight(DBWeight.of(DBDouble.of(node.selectSingleNode("ProductWeight")).doubleValue(0d), DBWeight.Unit.LBS));
        if (info != null) {

            // Add warehouse location of the product
            if (info.getWarehouseLocation() != null) {
                orderItem.setPickLocation(DBString.of(info.getWarehouseLocation()));
            }
        }

        // Dimensions apply only when all three are known, in inches. They overwrite this box's
        // container, so in the shared box the last item with dimensions wins.
        if (volusion.importBoxDimension && info != null) {
            // if the product is known use its dimensions
            if (info.getWidth() != null && info.getHeight() != null &&
                    info.getLength() != null) {
                orderBox.setContainer(null); // no predefined box and we have the detailed dims
                orderBox.setContainerWidth(DBLength.of(info.getWidth(), DBLength.Unit.IN));
                orderBox.setContainerHeight(DBLength.of(info.getHeight(), DBLength.Unit.IN));
                orderBox.setContainerLength(DBLength.of(info.getLength(), DBLength.Unit.IN));
            }
        }
        return true;
    }

    /**
     * Parses with TIME_FORMAT, then keeps the same wall-clock fields but treats them as Los
     * Angeles time. Null input or any parse failure gives null, and failures are logged.
     */
    protected static DateTime parseVolusionTime(String createdAt) {
        if (createdAt == null) { return null; }
        try {
            DateTime date = TIME_FORMAT.parseDateTime(createdAt);
            return date.withZoneRetainFields(DateTimeZone.forID("America/Los_Angeles"));
        } catch (Exception e) {
            log.error(e, e);
            return null;
        }
    }

    /**
     * Returns the live list, which keeps growing across parseFile calls.
     */
    public ArrayList<Order> getOrdersList() {
        return ordersList;
    }


    /**
     * Takes effect only for orders parsed after it is set.
     */
    public void setSinceDate(long sinceDate) {
        this.sinceDate = sinceDate;
    }



}
