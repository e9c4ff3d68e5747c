/*
 * Declares the storage operations for XML documents and collections addressed by a dirPath and a
 * name. They cover reads, writes and deletes, resource counts and listings, XPath value lookups,
 * queries that return strings, group ids or an AclStore of access rules, and XUpdate edits.
 * XindiceStore implements each of them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

abstract class XmlStoreBase {

	abstract void storeDocument(String dirPath,String filename, String contents) throws Exception;

	abstract void createCollection(String dirPath,String filename) throws Exception;

	abstract void deleteDocument(String dirPath,String filename) throws Exception;

	abstract void deleteCollection(String dirPath,String filename) throws Exception;

	abstract String readDocument(String dirPath, String filename) throws Exception;

	abstract long countDocuments(String dirPath) throws Exception;

	abstract String[] listDocuments (String dirPath) throws Exception;
	
	abstract String[] listSubCollections(String dirPath) throws Exception;

	/**
	 * table is filled in place: each key is an XPath expression whose value is replaced by the
	 * lookup result.
	 */
	abstract void readXPathValues(String dirPath,String filename,Hashtable table) throws Exception;

	abstract Vector queryGroupIds(String dirPath,String collectName,String queryStr) throws Exception;

	abstract String[] queryDocuments(String dirPath,String collectName,String queryStr) throws Exception;

	abstract AclStore queryAccessRules(String dirPath,String collectionName,String queryStr) throws Exception;

	abstract void updateDocument(String dirPath, String filename,String xupdate) throws Exception;

}
