/*
 * Builds Volusion request URLs from the stored order URL and turns the XML replies into orders.
 * getAllOrdersByDate first gathers lookup data: customers by access key, IDs of products that ship
 * by themselves, and product details for both drop-ship values. It then downloads one temp XML
 * file per configured order status and parses each with VolusionOrderXmlParser, which receives
 * that lookup data and this instance. The other URLs are derived from orderUrl by swapping
 * "Orders" for another table name and replacing "*" with a column list. Lookup failures are logged
 * and yield whatever the parsers collected, while order download and parse errors propagate.
 */
package com.selsavio.plugins.modules.volusion.ws;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.volusion.VolusionShipServices;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class Volusion {
	private static Logger log = Logger.getLogger(Volusion.class);

	private static Logger trace= Logger.getLogger("trace");
	
	/**
	 * Base request URL; every method here builds on it, so it must be set before any of them is
	 * called.
	 */
	@Nullable
	public String					orderUrl;
	
	public boolean					importBoxDimension;
	public boolean					autoShipDrop;
	public String					msgPref;
	public String					orderStatus;
	public VolusionShipServices	shipService;	
	
    @NotNull
	public List<Order> getAllOrdersByDate(long sinceDate) throws Exception, RemoteException {
		List<File> orderFiles = new ArrayList<>();
    	
		HttpRequest request = new HttpRequest();
		HashMap<DBString,DBString> customerInfo = fetchCustomerInfo(true);
		
		ArrayList<DBLong> shipsByItselfProductInfo = fetchProductsInfo("pe.Ships_By_Itself", "Y");		
		Map<String,VolusionProductInfo> productInfoMap = fetchProducts( "Y" );
		// Products from both AutoDropShip values are merged; an entry from the "N" query replaces
		// a "Y" entry with the same key.
		productInfoMap.putAll(fetchProducts( "N" ));
		
		// For example, "Processing, Shipped" splits into "Processing" and " Shipped"; each is
		// trimmed when the URL is built.
		String[] orderStatuses = orderStatus.split(",");		
    	trace.info("Order Statuses length:"+orderStatuses.length);

		// An empty setting still splits into one empty element, so that slot is replaced and
		// "Processing" is fetched by default; whitespace-only settings land here too because of
		// trim.
		if("".equals(orderStatus.trim()))
			orderStatuses[0] = "Processing";

		List<Order> orders = new ArrayList<>();
		try {            
			// All statuses are downloaded before any parsing starts, so a failed download throws
			// before any file is parsed.
			for(String validStatus : orderStatuses) {
				File tf = File.createTempFile("volusion_download_orders", ".xml");
				// The status is trimmed and URL-encoded, so "Partially Shipped" is sent as
				// "Partially+Shipped".
				String fullOrderUrl = orderUrl + ",o.OrderStatus&WHERE_Column=o.OrderStatus&WHERE_Value="+URLEncoder.encode(validStatus.trim(), "UTF-8");
				trace.info("Full Order URL:"+fullOrderUrl);
				request.getWebBytesToFile(fullOrderUrl, null, tf);
				orderFiles.add(tf);
			}		
			for(File f : orderFiles) {
				// A new parser per file, each given the same lookup data and cutoff date; orders
				// from all files are concatenated in status order.
				VolusionOrderXmlParser volusionoXmlParser = new VolusionOrderXmlParser(customerInfo, shipsByItselfProductInfo, productInfoMap, this);
				volusionoXmlParser.setSinceDate(sinceDate);
				volusionoXmlParser.parseFile(f);
				ArrayList<Order> newOrders = volusionoXmlParser.getOrdersList();
				if(newOrders!=null){
					orders.addAll(newOrders);
				}
				f.delete();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Removes the temp files even when a download or parse throws; files already deleted
			// above are simply tried again.
			for(File f : orderFiles)
				f.delete(); 
		}

		return orders;
	}
	
	private Map<String, VolusionProductInfo> fetchProducts(String condition) {
		HttpRequest request = new HttpRequest();
        // replaceFirst takes a regex, which here is the plain word; replace swaps every "*".
        String productsUrl = orderUrl.replaceFirst("Orders", "Products");
        productsUrl = productsUrl.replace("*","p.WarehouseLocation,pe.Height,pe.Length,pe.Width&WHERE_Column=p.AutoDropShip&WHERE_Value="+condition);
        
        trace.info("URL for products "+productsUrl);
        
        VolusionProductInfoXmlParser parser = new VolusionProductInfoXmlParser();
        
        try {
			String productsXML = request.getWebString(productsUrl);
			trace.info("XML is "+productsXML);
			parser.parseFile(productsXML);
		} catch (Exception e) {
			log.error(e,e);
		}        
		return parser.getProducts(); 
	}
	
	/**
	 * Asks for the single column and filters on that same column, as in pe.Ships_By_Itself equal
	 * to "Y"; the listed IO and parse errors are logged, leaving the IDs found so far.
	 */
	private ArrayList<DBLong> fetchProductsInfo(String columnFieldName,String columnFieldValue) {
	    HttpRequest request = new HttpRequest();
	    String productsUrl = orderUrl.replaceFirst("Orders", "Products");
        productsUrl = productsUrl.replace("*",columnFieldName);
	    String fullProductsUrl = productsUrl+"&WHERE_Column="+columnFieldName+"&WHERE_Value="+columnFieldValue;
	    
	    VolusionProductXmlParser volusionPXmlParser = new VolusionProductXmlParser();
	    
	    trace.info("Full Products URL:"+fullProductsUrl);
	    
	    try {
	        String productsXml = request.getWebString(fullProductsUrl);
	        trace.debug("Products ResponseXml:"+productsXml);
	        volusionPXmlParser.parseFile(productsXml);
	    } catch (IOException e){
	        log.error(e,e);
		} catch (JAXBException e) {
	        log.error(e,e);
		} catch (SAXException e) {
	        log.error(e,e);
		} catch (ParserConfigurationException e) {
	        log.error(e,e);
		} catch (DocumentException e) {
	        log.error(e,e);
		}
	    
	    return volusionPXmlParser.getFilteredProductIds();
	}
	
	/**
	 * Passes no access keys, so only the customer ID query runs and its errors propagate.
	 */
	public HashMap<DBString, DBString> fetchCustomerInfo(DBString customerId) throws IOException, DocumentException, JAXBException, SAXException, ParserConfigurationException {
		return fetchCustomerInfo(customerId, null);
    }
    
    
    public HashMap<DBString, DBString> fetchCustomerInfo(boolean accessKeyBased) throws IOException, DocumentException, JAXBException, SAXException, ParserConfigurationException {
    	// each character is queried as a separate access key
    	DBString accessKeySet = DBString.of("CPANX");
		return fetchCustomerInfo(null,accessKeySet.splitFixedLength(1));
    }
    
    public HashMap<DBString, DBString> fetchCustomerInfo(DBString customerId, DBString[] accessKeySet) throws IOException, DocumentException, JAXBException, SAXException, ParserConfigurationException {
        HttpRequest request = new HttpRequest();
		String customersUrl = orderUrl.replaceFirst("Orders", "Customers");
		customersUrl = customersUrl.replace("*","CustomerID,EmailAddress");

		VolusionCustomerXmlParser volusionoCXmlParser = new VolusionCustomerXmlParser();
		
		// A customer ID takes precedence over the access keys; with both null no request is made
		// and the result is an empty map.
		if(customerId != null ) {
			String fullCustomerUrl = customersUrl + "&WHERE_Column=CustomerID&WHERE_Value="+customerId.toString();

			trace.info("Full Customer URL:"+fullCustomerUrl);
			String customerXml = request.getWebString(fullCustomerUrl);
			trace.debug("Customer ResponseXml:"+customerXml);
			volusionoCXmlParser.parseFile(customerXml);
	    } else if( accessKeySet != null ){
	    	for(DBString accessKey : accessKeySet) {
				// Each key is fetched and parsed separately into the same parser, so one failing
				// key is logged and the others still fill the map.
				try {
					String fullCustomerUrl = customersUrl + "&WHERE_Column=AccessKey&WHERE_Value="+accessKey;
					trace.info("Full Customer URL:"+fullCustomerUrl);
					String customerXml = request.getWebString(fullCustomerUrl);
					trace.debug("Customer ResponseXml:"+customerXml);
					volusionoCXmlParser.parseFile(customerXml);
				} catch ( Exception ex ) {
			        log.error(ex,ex);
				}
	    	}
	    }
		
		return volusionoCXmlParser.getCustomerInfo();
    }

	@NotNull
	public List<Order> getAllOrdersFromDate(long fromDateInMillis) throws Exception, RemoteException {
		return getAllOrdersByDate( fromDateInMillis );
	}
	
	public boolean isValidOrderUrl() {
		// Reuses the order query shape with a placeholder status; success means only that the
		// reply contains "xmldata", whether or not any order matched.
		String fullOrderUrl = orderUrl + ",o.OrderStatus&WHERE_Column=o.OrderStatus&WHERE_Value=dummy";
		
		trace.info("isValidOrder URL:"+fullOrderUrl);

		HttpRequest request = new HttpRequest();
		boolean success = false;
		
		try {
			String response = request.getWebString( fullOrderUrl );
			success = response.indexOf( "xmldata" ) != -1;
		} catch( IOException ex ) {
			success = false;
			log.error(ex,ex);
		}
		
		return success;
	}
	
}
