/*
 * Holds the metadata of one stored file or folder: owner, name, directory, type, user, group and
 * application id lists, size, three timestamps, mode and an overWrite flag. It converts this data
 * to and from a single inode element whose attributes carry those values. parseXml reads every
 * attribute in a document and routes each one through setAttribute by name, while toXml writes all
 * fields back. List fields travel as comma-separated strings via parseList and joinList.
 */
package unnamed;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class Inode {

  /**
   * Field initializers run in order: df exists before tmNow is formatted, and tmNow exists before
   * the three time fields copy it. A new Inode therefore has identical created, modified and
   * accessed times in the form MM/dd/yyyy hh:mm:ss plus an AM/PM marker.
   */
  SimpleDateFormat df = 
    new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");
  
  String tmNow = df.format(new Date());
  
  public String owner = "";
  public String name = "";
  public String dir = "/";
  public int type = 2;
  public Vector userIds;
  public Vector groupIds;
  public long size = 0;
  public String timeCreated = tmNow;
  public String timeLastModified = tmNow;
  public String timeLastAccessed = tmNow;
  public int mode = 0;
  public Vector appAccess;

  public String overWrite = "true";
  
  public Inode() {
    // Setting empty lists here means toXml on a fresh Inode writes empty list attributes instead
    // of failing in joinList.
    mode = 30464;
    userIds = new Vector(0);
    groupIds = new Vector(0);
    appAccess = new Vector(0);
  }
  
  public void setAttribute(String name, String value) {
    // Attribute names match field names, and any unrecognized name ends up in overWrite. type,
    // size and mode are parsed as numbers, so a non-numeric value throws NumberFormatException.
    if (name.equals("owner")) owner = value;
    else if (name.equals("name")) this.name = value;
    else if (name.equals("dir")) dir = value;
    else if (name.equals("type")) type = Integer.parseInt(value);
    else if (name.equals("userIds")) userIds = parseList(value);
    else if (name.equals("groupIds")) groupIds = parseList(value);
    else if (name.equals("size")) size = Long.parseLong(value);
    else if (name.equals("timeCreated")) timeCreated = value;
    else if (name.equals("timeLastModified")) timeLastModified = value;    
    else if (name.equals("timeLastAccessed")) timeLastAccessed = value;    
    else if (name.equals("mode")) mode = Integer.parseInt(value);
    else if (name.equals("appAccess")) appAccess = parseList(value);
    else overWrite = value;    
  }

  public void parseXml(String xml) {
    String xpath = "//@*";
    
    try {
      
      // Null or empty input leaves all fields unchanged.
      if ((xml != null) && (xml.length() > 0)) {
        
        InputSource xmlSource = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // With this feature set, any document containing a DOCTYPE declaration fails to parse, and
        // the exception is rethrown.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document xmlDoc = dbf.newDocumentBuilder().parse(xmlSource);
        
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer outputter = tf.newTransformer();  
        outputter.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        
        // create a node-set from the supplied xpath
        NodeIterator nodeIterator = XPathAPI.selectNodeIterator(xmlDoc, xpath);
        
        // iterate over the node-set copying each attribute
        // into the matching field
        Node node = null;
        String ndName = null;
        Node av;
      
        // The //@* expression selects every attribute on every element, so attributes of nested
        // elements also reach setAttribute, and a later attribute with the same name overwrites an
        // earlier value.
        while ((node = nodeIterator.nextNode()) != null) {
          ndName = node.getNodeName();
          StringBuffer val = new StringBuffer(node.getNodeValue());
          // The values of any attribute nodes returned as following siblings are appended to this
          // one's value before it is stored.
          av = node.getNextSibling();
          
          // Need to cycle through all sibling attributes
          // and build composite attribute value string...
          while (isAttributeNode(av)) {
            val.append(av.getNodeValue());
            av = av.getNextSibling();
          }
          setAttribute(ndName, val.toString());
        }

      }
    } catch (Throwable e) {
      throw rethrow(e);
    }    
  }
    
  public String getTimeLastModified() {
    return timeLastModified;
  }

  public String getOwner() {
    return owner;
  }

  public long getSize() {
    return size;
  }
    
  public String toXml() {
    String usrs = joinList(userIds);
    String grps = joinList(groupIds);
    String apps = joinList(appAccess);
    // Only owner, name and dir pass through AclRequestHandler.escapeHtml; numbers, times and
    // joined lists are written as they are.
    StringBuffer xml = new StringBuffer()
    .append("<?xml version=\"1.0\"?><inode owner=\"")
    .append(AclRequestHandler.escapeHtml(owner)).append("\" ")
    .append("name=\"").append(AclRequestHandler.escapeHtml(name)).append("\" ")
    .append("dir=\"").append(AclRequestHandler.escapeHtml(dir)).append("\" ")
    .append("type=\"").append(type).append("\" ")
    .append("userIds=\"").append(usrs).append("\" ")
    .append("groupIds=\"").append(grps).append("\" ")
    .append("size=\"").append(size).append("\" ")
    .append("timeCreated=\"").append(timeCreated).append("\" ")
    .append("timeLastModified=\"").append(timeLastModified).append("\" ")
    .append("timeLastAccessed=\"").append(timeLastAccessed).append("\" ")
    .append("mode=\"").append(mode).append("\" ")
    .append("appAccess=\"").append(apps).append("\" ")
    .append("overWrite=\"").append(overWrite).append("\" ")
    .append("/>");

    return new String(xml);
  }

  static boolean isAttributeNode(Node node) {
    // Null counts as not an attribute, which ends the sibling loop in parseXml.
    return (node == null) ? false : 
    (node.getNodeType() == Node.ATTRIBUTE_NODE) ? true : false;
  }

  public void setDir(String string) {
    dir = string;
  }

  public void setName(String string) {
    name = string;
  }

  public void setOwner(String string) {
    owner = string;
  }

  public void setSize(long l) {
    size = l;
  }

  public void loadXml(String xml) {
    parseXml(xml);
  }
  
   /**
     * Splits a comma-separated list.
     *
     * @param    text String
     *  
     * @return   Vector
     */
    public Vector parseList(String text) {
        // StringTokenizer skips empty tokens: "a,,b," gives [a, b], and "" gives an empty Vector.
        StringTokenizer toker = new StringTokenizer(text, ",");
        Vector list = new Vector();
        while (toker.hasMoreTokens()) {
            list.addElement(toker.nextToken());
        }
        return list;
    }
    
    public String joinList(Vector list) {
      StringBuffer buff = new StringBuffer();
      // Commas go only between elements: [a, b, c] gives "a,b,c", and an empty list gives "".
      int cnt = list.size();
      for (int i = 0; i < cnt; i++) {
        buff.append(list.elementAt(i));
        if (i < (cnt - 1)) buff.append(",");
      }
      return buff.toString();
    }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // parseXml calls this as throw rethrow(e) so the compiler sees a throw at the call site; the
    // method itself never returns normally.
    throw (T) thrown;
  }

}
