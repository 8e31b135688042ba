/*
 * Translates between Volusion numeric shipping-method ids and shipping-method names, and applies
 * an id to an order. The constructor fills a default name-to-id map. `loadShipmentMappingIfExists`
 * may replace that map wholesale from `shipMapJson`, and `serialize` writes it back in the same
 * nested form. `setToOrder` derives the carrier from the id's hundreds series and picks a name
 * mapped to that id as the order's ship type. The inner ship-type classes hold the name constants,
 * each carrier's id series and its carrier name.
 */
package com.selsavio.plugins.modules.volusion;

import com.google.gson.Gson;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderService;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONWriter;

public class VolusionShipServices {

    private final Logger log = Logger.getLogger(VolusionShipServices.class);
    private final Logger trace = Logger.getLogger("trace");
    /**
     * JSON to load the map from; `loadShipmentMappingIfExists` ignores it while it is null or
     * empty.
     */
    @Nullable
    public String shipMapJson;
	public USPSShipType usps = new USPSShipType();
	public FedExShipType fedEx = new FedExShipType();
	public UPSShipType ups = new UPSShipType();
	public StampsDotComShipType stamps = new StampsDotComShipType();
	public Express1ShipType express1 = new Express1ShipType();
	/**
	 * Keys are method names exactly as written, values are ids as strings. Several names share one
	 * id: "Priority" and "Priority Mail" both map to "808", so a reverse lookup by id can find
	 * more than one key.
	 */
	private HashMap<String, String> shipmentMethodIdMap = new HashMap<String, String>();
	
	
	/**
	 * Only the defaults are loaded here; a saved mapping takes effect only after `shipMapJson` is
	 * set and `loadShipmentMappingIfExists` is called.
	 */
	public VolusionShipServices() {
		createShipmentIdMap();
	}
	
	/**
	 * The base returns null; each subclass returns the carrier name that `getVolusionShipVia` puts
	 * on the order.
	 */
	abstract protected class ShipType {
		public DBString getShipViaProvider() { return null; }
	}
	protected class USPSShipType extends ShipType {
		public static final String EXPRESS = "Express";
		public static final String PRIORITY = "Priority";
		public static final String FIRST_CLASS = "First Class";
		public static final String PARCEL_POST = "Parcel Post";
		public static final String BOUND_PRINTED_MATTER = "Bound Printed Matter";
		public static final String MEDIA_MAIL = "Media Mail";
		public static final String LIBRARY_MAIL = "Library Mail";
		/**
		 * Start of this carrier's block of ids, compared against `getVolusionIdSeries`, so ids
		 * 800–899 resolve to USPS.
		 */
		public DBLong idSeries = DBLong.of(800L);
		public DBString getShipViaProvider() { return DBString.of("USPS"); }
	}
	protected class Express1ShipType extends ShipType {
		public static final String EXPRESS = "Express Mail";
		public static final String PRIORITY = "Priority Mail";
		public USPSShipType uspsShipType = new USPSShipType();
		/**
		 * Shares the USPS series and carrier through its own `USPSShipType`, so Express1 ids also
		 * resolve to USPS.
		 */
		public DBLong idSeries = uspsShipType.idSeries;
		public DBString getShipViaProvider() { return uspsShipType.getShipViaProvider(); }
	}
	protected class CustomShipType extends ShipType {
		public static final String SELECT = "PLEASE SELECT";
		public static final String FREE_SHIPPING_7_DAY_GROUND = "Free Shipping (7 Day Ground)";
		public static final String RATES_UNAVAILABLE = "Rates Unavailable. We will contact you.";
		public static final String IN_STORE_PICKUP = "In-store Pickup";
		public static final String ONLINE_DELIVERY_OR_NO_SHIPPING = "Online Delivery / No Shipping";
		public static final String SHIP_N_HANDLE = "Shipping & Handling";
		/**
		 * `getVolusionShipVia` checks only the USPS, UPS and FedEx series, so ids 101–105 get an
		 * empty `DBString` as ship via.
		 */
		public DBLong idSeries = DBLong.of(100L);
		public DBString getShipViaProvider() { return DBString.of("Custom"); }
	}
	protected class FedExShipType extends ShipType {
		
		public static final String FEDEX_GROUND = "FedEx Ground";
		public static final String GROUND_HOME_DELIVERY = "FedEx Home Delivery";
		public static final String FIRST_OVERNIGHT = "First Overnight";
		public static final String PRIORITY_OVERNIGHT = "Priority Overnight";
		public static final String STANDARD_OVERNIGHT = "Standard Overnight";
		public static final String FEDEX_2_DAY = "FedEx 2 Day";
		public static final String FEDEX_EXPRESS_SAVER = "FedEx Express Saver";
		public static final String FEDEX_1_DAY_FREIGHT = "FedEx 1 Day Freight";
		public static final String FEDEX_2_DAY_FREIGHT = "FedEx 2 Day Freight";
		public static final String FEDEX_3_DAY_FREIGHT = "FedEx 3 Day Freight";
		public static final String INTERNATIONAL_FIRST = "International First";
		public static final String INTERNATIONAL_PRIORITY = "International Priority";
		public static final String INTERNATIONAL_ECONOMY = "International Economy";
		public static final String INTERNATIONAL_PRIORITY_FREIGHT = "International Priority Freight";
		public static final String INTERNATIONAL_ECONOMY_FREIGHT = "International Economy Freight";
		public DBLong idSeries = DBLong.of(500L);
		public DBString getShipViaProvider() { return DBString.of("FedEx"); }
	}
	protected class UPSShipType extends ShipType {

		public static final String NEXT_DAY_AIR_EARLY_AM = "UPS Next Day Air Early A.M.";
		public static final String NEXT_DAY_AIR = "UPS Next Day Air";
		public static final String NEXT_DAY_AIR_SAVER = "UPS Next Day Air Saver";
		public static final String SECOND_DAY_AIR_AM = "UPS 2nd  Day Air A.M.";
		public static final String SECOND_DAY_AIR = "UPS 2nd Day Air";
		public static final String WORLDWIDE_3DAY_SELECT = "UPS 3 Day Select";
		public static final String GROUND = "UPS Ground";
		public static final String WORLDWIDE_EXPRESS = "UPS Worldwide Express";
		public static final String WORLDWIDE_EXPRESS_PLUS = "UPS Worldwide Express Plus";
		public static final String WORLDWIDE_EXPEDITED = "UPS Worldwide Expedited";
		public static final String WORLDWIDE_SAVER = "UPS Worldwide Saver";
		public static final String STANDARD = "UPS Standard";
		public DBLong idSeries = DBLong.of(700L);
		public DBString getShipViaProvider() { return DBString.of("UPS OnLine"); }
	}
	protected class StampsDotComShipType extends ShipType {
		public static final String FIRST_CLASS = "First Class Mail" ;
		public static final String MEDIA_MAIL = "Media Mail" ;
		public static final String PARCEL_POST = "Parcel Post" ;
		public static final String EXPRESS = "Express Mail" ;
		public static final String PRIORITY = "Priority Mail" ;
		public USPSShipType uspsShipType = new USPSShipType();
		public DBLong idSeries = uspsShipType.idSeries;
		public DBString getShipViaProvider() { return uspsShipType.getShipViaProvider(); }
	}
	
		/**
		 * Entries with the same name string, such as the USPS and Stamps "Media Mail", hit the
		 * same key and just store the same id again. Static constants read through `stamps` or
		 * `express1` are the class constants, so the instances add nothing.
		 */
		public void createShipmentIdMap() {
		shipmentMethodIdMap.put(CustomShipType.SELECT, "0");
		shipmentMethodIdMap.put(CustomShipType.FREE_SHIPPING_7_DAY_GROUND, "101");
		shipmentMethodIdMap.put(CustomShipType.RATES_UNAVAILABLE, "102");
		shipmentMethodIdMap.put(CustomShipType.IN_STORE_PICKUP, "103");
		shipmentMethodIdMap.put(CustomShipType.ONLINE_DELIVERY_OR_NO_SHIPPING, "104");
		shipmentMethodIdMap.put(CustomShipType.SHIP_N_HANDLE, "105");
		shipmentMethodIdMap.put(FedExShipType.FEDEX_GROUND, "501");
		shipmentMethodIdMap.put(FedExShipType.GROUND_HOME_DELIVERY, "502");
		shipmentMethodIdMap.put(FedExShipType.FEDEX_EXPRESS_SAVER, "503");
		shipmentMethodIdMap.put(FedExShipType.FEDEX_2_DAY, "504");
		shipmentMethodIdMap.put(FedExShipType.STANDARD_OVERNIGHT, "505");
		shipmentMethodIdMap.put(FedExShipType.PRIORITY_OVERNIGHT, "506");
		shipmentMethodIdMap.put(FedExShipType.FIRST_OVERNIGHT, "507");
		shipmentMethodIdMap.put(FedExShipType.INTERNATIONAL_ECONOMY, "509");
		shipmentMethodIdMap.put(FedExShipType.INTERNATIONAL_PRIORITY, "510");
		shipmentMethodIdMap.put(FedExShipType.INTERNATIONAL_FIRST, "511");
		shipmentMethodIdMap.put(FedExShipType.FEDEX_1_DAY_FREIGHT, "512");
		shipmentMethodIdMap.put(FedExShipType.FEDEX_2_DAY_FREIGHT, "513");
		shipmentMethodIdMap.put(FedExShipType.FEDEX_3_DAY_FREIGHT, "514");
		shipmentMethodIdMap.put(FedExShipType.INTERNATIONAL_PRIORITY_FREIGHT, "515");
		shipmentMethodIdMap.put(UPSShipType.GROUND, "701");
		shipmentMethodIdMap.put(UPSShipType.STANDARD, "702");
		shipmentMethodIdMap.put(UPSShipType.SECOND_DAY_AIR, "704");
		shipmentMethodIdMap.put(UPSShipType.SECOND_DAY_AIR_AM, "705");
		shipmentMethodIdMap.put(UPSShipType.NEXT_DAY_AIR_SAVER, "706");
		shipmentMethodIdMap.put(UPSShipType.NEXT_DAY_AIR, "707");
		shipmentMethodIdMap.put(UPSShipType.NEXT_DAY_AIR_EARLY_AM, "708");
		shipmentMethodIdMap.put(UPSShipType.WORLDWIDE_EXPEDITED, "709");
		shipmentMethodIdMap.put(UPSShipType.WORLDWIDE_SAVER, "710");
		shipmentMethodIdMap.put(UPSShipType.WORLDWIDE_EXPRESS, "711");
		shipmentMethodIdMap.put(UPSShipType.WORLDWIDE_EXPRESS_PLUS, "712");
		shipmentMethodIdMap.put(USPSShipType.LIBRARY_MAIL, "801"); 
		shipmentMethodIdMap.put(USPSShipType.MEDIA_MAIL, "802"); 
		shipmentMethodIdMap.put(StampsDotComShipType.MEDIA_MAIL, "802");
		shipmentMethodIdMap.put(USPSShipType.BOUND_PRINTED_MATTER, "803");
		shipmentMethodIdMap.put(USPSShipType.PARCEL_POST, "804");
		shipmentMethodIdMap.put(StampsDotComShipType.PARCEL_POST, "804");
		shipmentMethodIdMap.put(USPSShipType.FIRST_CLASS, "805");
		shipmentMethodIdMap.put(stamps.FIRST_CLASS, "805");
		shipmentMethodIdMap.put(USPSShipType.PRIORITY, "808");
		shipmentMethodIdMap.put(express1.PRIORITY, "808");
		shipmentMethodIdMap.put(stamps.PRIORITY, "808");
		shipmentMethodIdMap.put(USPSShipType.EXPRESS, "813");
		shipmentMethodIdMap.put(express1.EXPRESS, "813");
		shipmentMethodIdMap.put(stamps.EXPRESS, "813");
	}
	/**
	 * Expects an outer JSON object whose "Volusion Ship Mapping IDs" value is itself a JSON string
	 * of the map, the shape `serialize` writes. A loaded map replaces the defaults entirely, so
	 * any name it lacks becomes unmapped.
	 */
	protected void loadShipmentMappingIfExists() {
		trace.debug("shipMapJson:"+shipMapJson);
		if (shipMapJson != null && shipMapJson.length() > 0) {
			Gson gson = new Gson();
			HashMap<String, String> m = gson.fromJson(shipMapJson, HashMap.class);
			if(m != null) {
				String value = m.get("Volusion Ship Mapping IDs");
				shipmentMethodIdMap = gson.fromJson(value, HashMap.class);
			}
		}
	}
	/**
	 * An exact, case-sensitive match on the name; unmapped names give null.
	 */
	public String getShippingMethodId(String shipInfo) {
		return shipmentMethodIdMap.get(shipInfo);
	}
	public HashMap<String, String> getShippingMethodIdMap() {
		return shipmentMethodIdMap;
	}
	/**
	 * Example: "502" parses to 502, series 500 gives "FedEx" as ship via, and the scan finds
	 * "FedEx Home Delivery" as ship type. A non-numeric id such as "abc" throws in `parseInt`
	 * before any setter runs, so the order is left unchanged and only an error is logged.
	 */
	public void setToOrder(DBString id, Order order) {
		try {
			trace.debug("Ship Method ID:"+id.getString());
			final int shipMethodId = Integer.parseInt(id.getString());
			order.setShipVia(getVolusionShipVia(shipMethodId));
			boolean matchFound = false;
			// A linear scan where the first key mapped to this id wins. For ids shared by several
			// names, such as "808", the name chosen depends on `HashMap` iteration order.
			Iterator<String> keys = shipmentMethodIdMap.keySet().iterator();
			while(keys.hasNext()) {
				String key =keys.next();
				if(id.getString().equals(shipmentMethodIdMap.get(key))) {
					order.setShipType(DBString.of(key));
					trace.debug("Setting Ship Type:"+OrderService.getEffectiveShipType(order)+" and ship Via "+OrderService.getEffectiveShipVia(order)+"  for Volusion Shipping method ID:"+id.getString());
					matchFound = true;
					break;
				}
			}
			// An id with no mapped name, say "999", still gets an empty ship via from the series
			// check.
			if(!matchFound)
				order.setShipType(id); // no mapped name: use the ID itself as the ship type
		} catch (NumberFormatException nfe) {
			log.error(nfe, nfe);
			trace.error("ShipMethod ID:"+id.toString());
		}
	}
	/**
	 * Example: 813 has series 800, so the result is "USPS"; 101 has series 100, matches none of
	 * the three carriers, and gives an empty `DBString`.
	 */
	private DBString getVolusionShipVia(final int shipMethodId) {
		DBLong shipSeries = getVolusionIdSeries(String.valueOf(shipMethodId));
		if (usps.idSeries.equals(shipSeries))
			return usps.getShipViaProvider();
		else if (ups.idSeries.equals(shipSeries))
			return ups.getShipViaProvider();
		else if (fedEx.idSeries.equals(shipSeries))
			return fedEx.getShipViaProvider();
		else
			return DBString.of();
	}
	public DBLong getVolusionIdSeries(String id) {
		// Integer division drops the last two digits before multiplying back, so 705 becomes 7 and
		// then 700, and 99 becomes 0.
		final long viaSeries = Long.parseLong(id) / 100 * 100;
		return DBLong.of(viaSeries);
	}
	
	/**
	 * Produces an object like {"Volusion Ship Mapping IDs":"{\"UPS Ground\":\"701\",...}"}, with
	 * the map nested as a string value. This is the two-step form that
	 * `loadShipmentMappingIfExists` parses back.
	 */
	public String serialize() {
        StringWriter stringWriter = new StringWriter();
        final JSONWriter writer = new JSONWriter(stringWriter);

        try {
        	Gson gson = new Gson();
            writer.object();
            writer.key("Volusion Ship Mapping IDs");
            writer.value(gson.toJson(getShippingMethodIdMap()));
            writer.endObject();
        } catch (JSONException e) {
            // A `JSONException` from this fixed single-key write is treated as impossible and
            // rethrown as an `AssertionError` carrying the cause.
            AssertionError ie = new AssertionError("Unable to serialize Volusion Shipping Map.");
            ie.initCause(e);
            throw ie;
        }
        return stringWriter.toString();
    }
}
