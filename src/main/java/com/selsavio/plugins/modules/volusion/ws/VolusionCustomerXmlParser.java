/*
 * Collects customer ID to email address pairs from Volusion customer XML. parseFile registers this
 * handler for /xmldata/Customers elements and streams the UTF-8 bytes through the SAX reader.
 * onEnd then reads the CustomerID and EmailAddress children of each finished element into one map.
 * The map accumulates across parseFile calls, and a repeated customer ID keeps the last email
 * seen.
 */
package com.selsavio.plugins.modules.volusion.ws;

import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.SaxParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VolusionCustomerXmlParser implements ElementHandler {
	private static Logger log = Logger.getLogger(VolusionCustomerXmlParser.class);
	
	private final Logger trace = Logger.getLogger("trace");
	
	private final SaxParser saxParser = new SaxParser();
	
	private final HashMap<DBString, DBString > customerInfo = new HashMap<>();

	public void parseFile(@Nullable String xml) throws JAXBException, IOException, SAXException, ParserConfigurationException, DocumentException {
		// Null or empty replies are skipped, leaving the map unchanged.
		if( xml == null || "".equals(xml) )
		    return;
		
		saxParser.addHandler("/xmldata/Customers", this);
		saxParser.read(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}
	
	public void onEnd(ElementPath elementPath)  {
        Element node = elementPath.getCurrent();
        DBString[] cust = parseCustomer(node);
        if( cust != null ){
            // The ID is the key and the email the value.
            customerInfo.put(cust[0], cust[1]);
        }
	}

    public void onStart(ElementPath elementPath)  {  }

	private DBString[] parseCustomer(Node node) {
	    
	    DBString[] info = new DBString[2];
	    info[0] = DBString.of(node.selectSingleNode("CustomerID"));
	    info[1] = DBString.of(node.selectSingleNode("EmailAddress"));
	    
	    return info;
	}

	/**
	 * Returns the map itself, so later parseFile calls on this parser change what the caller
	 * holds.
	 */
	public HashMap<DBString, DBString> getCustomerInfo() {
		return customerInfo;
	}

  
}
