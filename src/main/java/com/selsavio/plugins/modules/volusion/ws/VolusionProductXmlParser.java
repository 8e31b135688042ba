/*
 * Collects the ProductID of each /xmldata/Products element in a Volusion products XML string as
 * DBLong values. The list's type matches the shipsByItselfProductIds argument of
 * VolusionOrderXmlParser. getFilteredProductIds returns the live list, which grows with each
 * parseFile call.
 */
package com.selsavio.plugins.modules.volusion.ws;

import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.util.SaxParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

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

public class VolusionProductXmlParser implements ElementHandler {
    private final SaxParser saxParser = new SaxParser();
    private final ArrayList<DBLong> filteredProductIds  = new ArrayList<>();

    public void parseFile(@SuppressWarnings("NullableProblems") @Nullable String xml)
            throws JAXBException, IOException, SAXException,
            ParserConfigurationException, DocumentException {

        // Null or empty input adds nothing.
        if (xml == null || "".equals(xml)) {
            return;
        }

        saxParser.addHandler("/xmldata/Products", this); // brittle
        saxParser.read(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    @Override
    public void onEnd(ElementPath elementPath) {
        Element node = elementPath.getCurrent();
        parseProducts(node);
    }

    @Override
    public void onStart(ElementPath elementPath) {

    }

    private void parseProducts(Node node){
        // Adds one entry per product element, keeping duplicates.
        filteredProductIds.add(DBLong.of(node.selectSingleNode("ProductID")));
    }

    public ArrayList<DBLong> getFilteredProductIds(){
        return filteredProductIds;
    }

}
