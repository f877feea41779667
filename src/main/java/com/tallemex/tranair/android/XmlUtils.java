package com.tallemex.tranair.android;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers for the XML replies of the config server and the card gateways.
 */
public class XmlUtils {

	public static Document parseXmlString(String xml) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/** The text of the first element with the tag under root, or null when there is none. */
	public static String getValue(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent();
	}
}
