package unnamed;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Finds the pieces of text in an XML document that hold a search string.
 */
public class XmlTextSearcher {

  /**
   * Returns the texts that hold the keywords (case ignored), or null when
   * none does.
   */
  public Vector findMatchingText(String xmlText, String keywords) {
    Vector found = new Vector();
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Node doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));
      collect(doc, keywords.toLowerCase(), found);
    } catch (Exception e) {
      // not XML: its whole text is the one piece
      if (xmlText.toLowerCase().indexOf(keywords.toLowerCase()) >= 0) {
        found.add(xmlText.trim());
      }
    }
    return found.size() > 0 ? found : null;
  }

  private void collect(Node node, String keywords, Vector found) {
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      String text = node.getNodeValue().trim();
      if (text.toLowerCase().indexOf(keywords) >= 0) {
        found.add(text);
      }
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      collect(child, keywords, found);
    }
  }
}
