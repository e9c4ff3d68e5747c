// Stand-in for Apache Xindice's org.apache.xindice.xml.dom.DOMParser: parses XML text into a DOM document.
package org.apache.xindice.xml.dom;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class DOMParser {

	public static Document toDocument(String xml) throws XMLDBException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// keep external entities and DTDs out of the stored document
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Not well-formed XML: " + e.getMessage(), e);
		}
	}
}
