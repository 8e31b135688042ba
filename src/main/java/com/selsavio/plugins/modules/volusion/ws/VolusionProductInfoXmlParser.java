/*
 * Builds a map from product ID to VolusionProductInfo out of a Volusion products XML string.
 * parseFile registers this object for /xmldata/Products elements, and onEnd hands each finished
 * element to parseElementNode, which reads the optional fields and stores the entry. getProducts
 * returns the live map, whose type matches what the VolusionOrderXmlParser constructor expects.
 */
package com.selsavio.plugins.modules.volusion.ws;

import com.selsavio.util.SaxParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VolusionProductInfoXmlParser implements ElementHandler {
    private final SaxParser saxParser = new SaxParser();
    private final Map<String, VolusionProductInfo> productInfoMap = new HashMap<>();   // relates productId to productInfo

    public void parseFile(@SuppressWarnings("NullableProblems") @Nullable String xml)
            throws JAXBException, IOException, SAXException,
            ParserConfigurationException, DocumentException {

        // Null or empty input leaves the map unchanged.
        if (xml == null || "".equals(xml)) {
            return;
        }

        saxParser.addHandler("/xmldata/Products", this); // brittle
        saxParser.read(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    @Override
    public void onStart(ElementPath elementPath) {

    }

    @Override
    public void onEnd(ElementPath elementPath) {
        Element node = elementPath.getCurrent();
        parseElementNode(node);
    }

    private void parseElementNode(Element node){
        Node location = node.selectSingleNode("WarehouseLocation");
        Node width = node.selectSingleNode("Width");
        Node height = node.selectSingleNode("Height");
        Node length = node.selectSingleNode("Length");
        // ProductID is read without a null check, while the other four fields become null when
        // their element is missing.
        String productId = node.selectSingleNode("ProductID").getStringValue();
        String loc = location ==null? null : location.getStringValue();
        String w = width ==null? null : width.getStringValue();
        String h = height ==null? null : height.getStringValue();
        String l = length ==null? null : length.getStringValue();

        VolusionProductInfo info = new VolusionProductInfo(productId, w, h, l, loc );
        // A later product with the same ID replaces the earlier entry.
        productInfoMap.put(productId, info);
    }

    public Map<String, VolusionProductInfo> getProducts(){
        return productInfoMap;
    }

}
