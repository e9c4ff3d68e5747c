/*
 * Implements the XmlStoreBase operations on a Xindice database through the XML:DB API. Each
 * operation resolves a collection from baseUri plus the given dirPath and throws if it is missing.
 * It then makes one read, write, query or management call and closes the collection. The driver is
 * created and registered once, in a static field. The current collection and update service are
 * instance fields that every call overwrites, so an instance serves one thread at a time. The
 * query methods turn XPath results into strings, a vector of group ids or an AclStore of deny
 * rules.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;
import org.xmldb.api.modules.XUpdateQueryService;

class XindiceStore extends XmlStoreBase {
	/**
	 * Loaded reflectively by the constructor.
	 */
	static String driverClass = "org.apache.xindice.client.xmldb.DatabaseImpl";
	static String baseUri="xmldb:xindice:///db";
	/**
	 * Reassigned by every operation and closed before it returns, except where a query throws
	 * first.
	 */
	Collection collection=null;
	XUpdateQueryService updateService; 
	/**
	 * Shared by all instances.
	 */
	private static Database database=null;

	/**
	 * Only the first construction loads and registers the driver; later ones see the static set
	 * and skip it. Only XMLDBException is wrapped; reflection failures propagate as thrown.
	 */
	public XindiceStore () throws Exception {
		try {
			if(database == null) {
				database = (Database) Class.forName(driverClass).newInstance();
			  DatabaseManager.registerDatabase(database);
			}
		} catch (XMLDBException e) {
			throw new Exception("Xindice:DB Exception occured- " + e.getMessage());
		}
	}

	/**
	 * Creates an XMLResource with id filename in the dirPath collection, sets its string content
	 * and stores it.
	 */
	void storeDocument(String dirPath,String filename, String contents) throws Exception {
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		XMLResource outres = (XMLResource)collection.createResource(filename,"XMLResource");
		outres.setContent(contents);
		collection.storeResource(outres);				
		collection.close();
	}

	void createCollection(String dirPath,String collectionName) throws Exception {
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		CollectionManager manager=(CollectionManager)collection.getService("CollectionManager", "1.0");
		// Collection configuration: a compressed collection on a B-tree filer with gzip.
		// collectionName goes into the name attribute and is also the name given to
		// createCollection.
		Document dt = org.apache.xindice.xml.dom.DOMParser.toDocument(
		    "<collection compressed=\"true\" name=\""+collectionName+"\">"+
  			"   <filer class=\"org.apache.xindice.core.filer.BTreeFiler\" "+
	  		" gzip=\"true\"/>"+
				" </collection>");

		manager.createCollection(collectionName,dt);
		collection.close();
 	}
	/**
	 * A filename with no matching resource is ignored, not treated as an error.
	 */
	void deleteDocument(String dirPath,String filename) throws Exception {
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		Resource res=collection.getResource(filename);
		if(res != null)
			collection.removeResource(res);
			
		collection.close();
	}
	/**
	 * filename names a child collection, which is dropped from the dirPath collection.
	 */
	void deleteCollection(String dirPath,String filename) throws Exception {
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		CollectionManager manager=(CollectionManager)collection.getService("CollectionManager", "1.0");
		
		manager.dropCollection(filename);
			collection.close();
	}
	String readDocument(String dirPath, String filename) throws Exception {
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		Resource res = collection.getResource(filename);
		collection.close();
		// A missing resource yields null, not an exception, so callers must check for it.
		if(res != null) {
			return (String)res.getContent();
		} else 
			return null;
	}

	/**
	 * Counts resources directly in the collection; child collections are not included.
	 */
	long countDocuments(String dirPath) throws Exception { 
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		long cnt = collection.listResources().length;
		collection.close();
		return cnt;
	}

	String[] listDocuments(String dirPath) throws Exception {
		collection = DatabaseManager.getCollection(baseUri + dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		String[] files = collection.listResources();
		collection.close();			
		return files;
	}
	
	String[] listSubCollections(String dirPath) throws Exception {
		collection = DatabaseManager.getCollection(baseUri + dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		String[] files = collection.listChildCollections();
		collection.close();			
		return files;
	}

	void readXPathValues(String dirPath ,String filename, Hashtable table) throws Exception {
		
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		XMLResource res = (XMLResource)collection.getResource(filename);
		Node nd;
		if(res == null) {
			// The collection is closed before the throw so a bad filename doesn't leave it open.
			collection.close();
			throw new Exception("Invalid filename");
		} 
		collection.close();
		nd = res.getContentAsDOM();
		Enumeration labels = table.keys();
		while(labels.hasMoreElements()) {
			String label = (String) labels.nextElement();
			table.put(label, (XPathAPI.eval(nd,label).toString()));
		}
		res = null;
		nd = null;
	}

	/**
	 * Runs queryStr against the resource collectName. Each hit contributes the string value of its
	 * "/groupid", and no hits give an empty Vector.
	 */
	Vector queryGroupIds(String dirPath,String collectName,String queryStr) throws Exception {
		Vector results = new Vector(0);
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		XPathQueryService service =
            (XPathQueryService) collection.getService("XPathQueryService", "1.0");

		ResourceSet set = service.queryResource(collectName,queryStr);
		ResourceIterator iter = set.getIterator();
		Node node;
		while (iter.hasMoreResources()) {
			XMLResource resource = (XMLResource) iter.nextResource();
			node = resource.getContentAsDOM();
			results.add(XPathAPI.eval(node,"/groupid").toString());
		}
		collection.close();
		node = null;
		iter = null;
		set = null;
		return results;
	}

	/**
	 * Returns the content of each matching resource, or null rather than an empty array when
	 * nothing matches.
	 */
	String[] queryDocuments (String dirPath,String collectName,String queryStr) throws Exception {
		Vector results = new Vector(0);
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		XPathQueryService service = (XPathQueryService) collection.getService("XPathQueryService", "1.0");
		ResourceSet set;
		// A null or empty collectName queries the whole collection instead of one resource.
		if(collectName !=null && !collectName.equals("")) {
			set = service.queryResource(collectName, queryStr);
		} else {
			set = service.query(queryStr);
		}
		ResourceIterator iter = set.getIterator();
		while (iter.hasMoreResources()) {
			XMLResource resource = (XMLResource) iter.nextResource();
			results.add((String) resource.getContent());
		}
		collection.close();
		iter = null;
		set = null;
		return (results.size() > 0)? (String[])results.toArray(new String[0]) : (String[]) null ;

	}

	/**
	 * Builds an AclStore from matching access-deny documents. Returns null when nothing matches,
	 * because the store is created only on the first hit.
	 */
	AclStore queryAccessRules(String dirPath,String collectionName,String queryStr) throws Exception {
		String dirPath0,filename0,filetype0,read0,modify0,create0,delete0;
		AclStore store = null;
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		XPathQueryService service = (XPathQueryService) collection.getService("XPathQueryService", "1.0");
		ResourceSet set = service.queryResource(collectionName,queryStr);
		ResourceIterator iter = set.getIterator();
		Node nd;
		while (iter.hasMoreResources()) {
			if(store==null) 
				store = new AclStore();
			XMLResource resource = (XMLResource) iter.nextResource();
			Vector v = new Vector(0);
			int ftype= 0;
			nd = resource.getContentAsDOM();
			dirPath0 = (XPathAPI.eval(nd,"/access-deny/@dirPath")).toString();
			filename0 = (XPathAPI.eval(nd,"/access-deny/@filename")).toString();
			filetype0 = (XPathAPI.eval(nd,"/access-deny/@filetype")).toString();
			read0 = (XPathAPI.eval(nd,"/access-deny/@read")).toString();
			modify0 = (XPathAPI.eval(nd,"/access-deny/@modify")).toString();
			create0 = (XPathAPI.eval(nd,"/access-deny/@create")).toString();
			delete0 = (XPathAPI.eval(nd,"/access-deny/@delete")).toString();
			// A missing attribute evaluates to "", which leaves that right out; any non-empty
			// value counts. Example: read="yes" with delete="x" gives the labels
			// {"read","delete"}.
			if(!read0.equals(""))
				v.add("read");
			if(!modify0.equals(""))
				v.add("modify");
			if(!create0.equals(""))
				v.add("create");
			if(!delete0.equals(""))
				v.add("delete");
			String[] labels = (String[]) v.toArray(new String[0]);
			try {
				// Numeric types pass through: "12" gives 12.
				ftype = java.lang.Integer.parseInt(filetype0);
			} catch (Exception e) {
				// non-numeric file types: 1 = folder, 2 = file, 0 otherwise
				if(filetype0.equals("folder"))
					ftype = 1; 
				else if(filetype0.equals("file"))
					ftype = 2;
			}
			// One put per matching document, keyed by its dirPath and filename attributes.
			store.put(dirPath0,filename0,ftype,labels);
		}
		collection.close();
		iter = null;
		nd = null;
		set = null;
		return store;

	}
	/**
	 * Applies the XUpdate command text in xupdate to the resource filename.
	 */
	void updateDocument(String dirPath,String filename,String xupdate) throws Exception {
		collection = DatabaseManager.getCollection(baseUri+dirPath);
		if(collection == null) {
			throw new Exception("Xindice Error: Invalid directory name..");
		}
		updateService = (XUpdateQueryService) collection.getService("XUpdateQueryService", "1.0");
		updateService.updateResource(filename, xupdate);
		collection.close();
	}
}
