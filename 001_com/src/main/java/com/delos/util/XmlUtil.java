package com.delos.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers for reading small XML files such as versionInfo.xml.
 */
public class XmlUtil {

    public static Document parseXml(File file) throws IOException, SAXException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * Text of the last element with the given name anywhere below parent (in versionInfo.xml, the
     * latest record), or null when there is none.
     */
    public static String getChildElementText(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(nodes.getLength() - 1).getTextContent();
    }
}
