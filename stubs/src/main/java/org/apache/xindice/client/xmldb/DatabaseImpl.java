// Stand-in for the Apache Xindice XML:DB client (org.apache.xindice.client.xmldb.DatabaseImpl):
// an in-process database "xindice" kept on disk under the folder named by the system property
// xindice.db, which is the collection /db. A child collection N is the sub-folder enc(N), a document
// N is the file enc(N) + ".xml" holding its text (UTF-8), where enc is URL encoding with "." as %2E.
package org.apache.xindice.client.xmldb;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.xml.dom.DOMParser;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;
import org.xmldb.api.modules.XUpdateQueryService;
import org.xmldb.common.xml.queries.XPathQuery;
import org.xmldb.common.xml.queries.XPathQueryFactory;
import org.xmldb.xupdate.lexus.XUpdateQueryImpl;

public class DatabaseImpl implements Database {

	// The XUpdate engine finds its XPath through this property: see LexusXPath.
	static {
		System.setProperty(XPathQueryFactory.FACTORY_KEY, LexusXPath.class.getName());
	}

	public String getName() {
		return "xindice";
	}

	// uri is "xindice://[host]/db[/child...]"; null where that collection does not exist.
	public Collection getCollection(String uri, String user, String password) throws XMLDBException {
		String root = System.getProperty("xindice.db");
		if (root == null)
			throw new XMLDBException(ErrorCodes.INVALID_DATABASE, "System property xindice.db is not set");
		if (!uri.startsWith("xindice://"))
			throw new XMLDBException(ErrorCodes.INVALID_URI, uri);
		String path = uri.substring(10);
		StringTokenizer st = new StringTokenizer(path.substring(path.indexOf('/') + 1), "/");
		if (!st.hasMoreTokens() || !st.nextToken().equals("db"))
			throw new XMLDBException(ErrorCodes.INVALID_URI, uri);
		File dir = new File(root);
		while (st.hasMoreTokens())
			dir = new File(dir, enc(st.nextToken()));
		return dir.isDirectory() ? new Coll(dir) : null;
	}

	/**
	 * Xindice's DatabaseImpl answers acceptsURI, getConformanceLevel and its properties, but this
	 * stub throws NOT_IMPLEMENTED from all four.
	 */
	public boolean acceptsURI(String uri) throws XMLDBException { throw notImplemented(); }
	public String getConformanceLevel() throws XMLDBException { throw notImplemented(); }
	public String getProperty(String name) throws XMLDBException { throw notImplemented(); }
	public void setProperty(String name, String value) throws XMLDBException { throw notImplemented(); }

	public static XMLDBException notImplemented() {
		return new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	// The file or folder name of a document or collection name.
	public static String enc(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8").replace(".", "%2E");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(String fileName) {
		try {
			return URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static File file(File dir, String id) {
		return new File(dir, enc(id) + ".xml");
	}

	static XMLDBException ioError(Exception e) {
		return new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
	}

	// A node as XML text without declaration; a text or attribute node as its text.
	static String text(Node n) throws XMLDBException {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE
				|| n.getNodeType() == Node.ATTRIBUTE_NODE)
			return n.getNodeValue();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw ioError(e);
		}
	}

	static class Coll implements Collection {
		final File dir;

		Coll(File dir) {
			this.dir = dir;
		}

		String[] list(boolean docs) {
			File[] fs = dir.listFiles();
			Vector<String> v = new Vector<String>();
			for (int i = 0; fs != null && i < fs.length; i++) {
				String n = fs[i].getName();
				if (docs ? fs[i].isFile() && n.endsWith(".xml") : fs[i].isDirectory())
					v.add(dec(docs ? n.substring(0, n.length() - 4) : n));
			}
			String[] a = v.toArray(new String[0]);
			Arrays.sort(a);
			return a;
		}

		public String[] listResources() {
			return list(true);
		}

		public String[] listChildCollections() {
			return list(false);
		}

		public Resource getResource(String id) throws XMLDBException {
			File f = file(dir, id);
			if (!f.isFile())
				return null;
			try {
				return new Res(id, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			} catch (IOException e) {
				throw ioError(e);
			}
		}

		public Resource createResource(String id, String type) throws XMLDBException {
			if (!XMLResource.RESOURCE_TYPE.equals(type))
				throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE, type);
			// Xindice makes up an id when none is given, but this stub keeps the id exactly as
			// passed.
			return new Res(id, null);
		}

		public void storeResource(Resource r) throws XMLDBException {
			Res x = (Res) r;
			try {
				Files.write(file(dir, x.id).toPath(), ((String) x.content).getBytes("UTF-8"));
			} catch (IOException e) {
				throw ioError(e);
			}
		}

		public void removeResource(Resource r) throws XMLDBException {
			if (!file(dir, ((Res) r).id).delete())
				throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, ((Res) r).id);
		}

		public Service getService(String name, String version) {
			if (name.equals("XPathQueryService") || name.equals("XUpdateQueryService"))
				return new Query(dir);
			if (name.equals("CollectionManager"))
				return new CollectionManager(dir);
			return null;
		}

		// Nothing is held open.
		public void close() {
		}

		/**
		 * A Xindice collection answers each of these calls, but this stub throws NOT_IMPLEMENTED
		 * from every one of them.
		 */
		public String getName() throws XMLDBException { throw notImplemented(); }
		public Service[] getServices() throws XMLDBException { throw notImplemented(); }
		public Collection getParentCollection() throws XMLDBException { throw notImplemented(); }
		public int getChildCollectionCount() throws XMLDBException { throw notImplemented(); }
		public Collection getChildCollection(String name) throws XMLDBException { throw notImplemented(); }
		public int getResourceCount() throws XMLDBException { throw notImplemented(); }
		public String createId() throws XMLDBException { throw notImplemented(); }
		public boolean isOpen() throws XMLDBException { throw notImplemented(); }
		public String getProperty(String name) throws XMLDBException { throw notImplemented(); }
		public void setProperty(String name, String value) throws XMLDBException { throw notImplemented(); }
	}

	static class Res implements XMLResource {
		final String id;
		Object content;

		Res(String id, Object content) {
			this.id = id;
			this.content = content;
		}

		public Object getContent() {
			return content;
		}

		public void setContent(Object content) {
			this.content = content;
		}

		public Node getContentAsDOM() throws XMLDBException {
			return DOMParser.toDocument((String) content);
		}

		/**
		 * A Xindice resource reports its id, type, parent and document id and accepts DOM or SAX
		 * content. Here all of these throw, so content changes only through setContent, and
		 * storeResource casts that content to String.
		 */
		public Collection getParentCollection() throws XMLDBException { throw notImplemented(); }
		public String getId() throws XMLDBException { throw notImplemented(); }
		public String getResourceType() throws XMLDBException { throw notImplemented(); }
		public String getDocumentId() throws XMLDBException { throw notImplemented(); }
		public void setContentAsDOM(Node n) throws XMLDBException { throw notImplemented(); }
		public void getContentAsSAX(ContentHandler h) throws XMLDBException { throw notImplemented(); }
		public ContentHandler setContentAsSAX() throws XMLDBException { throw notImplemented(); }
		public void setSAXFeature(String f, boolean v) throws SAXNotSupportedException { throw new SAXNotSupportedException(f); }
		public boolean getSAXFeature(String f) throws SAXNotSupportedException { throw new SAXNotSupportedException(f); }
	}

	static class Set extends Vector<Resource> implements ResourceSet {
		public ResourceIterator getIterator() {
			return new ResourceIterator() {
				int i = 0;

				public boolean hasMoreResources() {
					return i < size();
				}

				public Resource nextResource() {
					return get(i++);
				}
			};
		}

		/**
		 * A Xindice resource set supports indexed access, adding, removing, its size and a
		 * combined resource. This stub throws NOT_IMPLEMENTED for all of those, and only the
		 * iterator works.
		 */
		public Resource getResource(long index) throws XMLDBException { throw notImplemented(); }
		public void addResource(Resource r) throws XMLDBException { throw notImplemented(); }
		public void removeResource(long index) throws XMLDBException { throw notImplemented(); }
		public Resource getMembersAsResource() throws XMLDBException { throw notImplemented(); }
		public long getSize() throws XMLDBException { throw notImplemented(); }
	}

	// The XPath and XUpdate services of a collection (sharing CollectionManager's Service members).
	static class Query extends CollectionManager implements XPathQueryService, XUpdateQueryService {
		Query(File dir) {
			super(dir);
		}

		public ResourceSet queryResource(String id, String xpath) throws XMLDBException {
			Set set = new Set();
			select(id, xpath, set);
			return set;
		}

		public ResourceSet query(String xpath) throws XMLDBException {
			Set set = new Set();
			String[] ids = new Coll(dir).listResources();
			for (int i = 0; i < ids.length; i++)
				select(ids[i], xpath, set);
			return set;
		}

		// Adds one resource for each node the XPath selects in document id.
		void select(String id, String xpath, Set set) throws XMLDBException {
			Resource r = new Coll(dir).getResource(id);
			if (r == null)
				return; // a document the collection does not hold selects nothing
			Node doc;
			try {
				doc = ((Res) r).getContentAsDOM();
			} catch (XMLDBException e) {
				return; // a document that is not XML holds no nodes
			}
			try {
				NodeIterator it = XPathAPI.selectNodeIterator(doc, xpath);
				for (Node n = it.nextNode(); n != null; n = it.nextNode())
					set.add(new Res(id, text(n)));
			} catch (javax.xml.transform.TransformerException e) {
				throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "XPath " + xpath + ": " + e.getMessage(), e);
			}
		}

		// Applies the XUpdate to document id and stores the result; returns 1, the document updated.
		// One at a time: the engine keeps its XPath query in a static field.
		public long updateResource(String id, String xupdate) throws XMLDBException {
			synchronized (DatabaseImpl.class) {
				Coll c = new Coll(dir);
				Res r = (Res) c.getResource(id);
				if (r == null)
					throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, id);
				Node doc = r.getContentAsDOM();
				try {
					XUpdateQueryImpl q = new XUpdateQueryImpl();
					q.setQString(xupdate);
					q.execute(doc);
				} catch (Exception e) {
					throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "XUpdate: " + e.getMessage(), e);
				}
				r.setContent(text(doc));
				c.storeResource(r);
				return 1;
			}
		}

		/**
		 * Xindice's services can run XUpdate over every document of the collection and keep
		 * namespace mappings for queries, but here these calls throw NOT_IMPLEMENTED.
		 */
		public long update(String xupdate) throws XMLDBException { throw notImplemented(); }
		public void setNamespace(String prefix, String uri) throws XMLDBException { throw notImplemented(); }
		public String getNamespace(String prefix) throws XMLDBException { throw notImplemented(); }
		public void removeNamespace(String prefix) throws XMLDBException { throw notImplemented(); }
		public void clearNamespaces() throws XMLDBException { throw notImplemented(); }
	}

	// The XUpdate engine's XPath (its factory, query and result): the Xalan one that xmldb-common
	// ships casts Xalan's node iterator to NodeList, which Xalan 2.7 no longer allows.
	public static class LexusXPath extends XPathQueryFactory implements XPathQuery, org.xmldb.common.xml.queries.XObject {
		String xpath;
		XObject result;

		public XPathQuery newXPathQuery() {
			return new LexusXPath();
		}

		public void setQString(String xpath) {
			this.xpath = xpath;
		}

		public org.xmldb.common.xml.queries.XObject execute(Node context) throws Exception {
			LexusXPath r = new LexusXPath();
			r.result = XPathAPI.eval(context, xpath);
			return r;
		}

		public int getType() {
			return result.getType();
		}

		public NodeList nodeset() throws Exception {
			return result.nodelist();
		}

		public void setNamespace(Node n) throws XMLDBException { throw notImplemented(); }
		public void setNodeFilter(NodeFilter f) throws XMLDBException { throw notImplemented(); }
		public boolean bool() throws XMLDBException { throw notImplemented(); }
		public double num() throws XMLDBException { throw notImplemented(); }
		public String str() throws XMLDBException { throw notImplemented(); }
		public DocumentFragment rtree() throws XMLDBException { throw notImplemented(); }
	}
}
