// Stand-in for the Apache Xindice client's CollectionManager service: creates and drops
// the child collections (sub-folders) of the collection it was got from.
package org.apache.xindice.client.xmldb.services;

import java.io.File;

import org.apache.xindice.client.xmldb.DatabaseImpl;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

public class CollectionManager implements Service {
	protected final File dir;

	public CollectionManager(File dir) {
		this.dir = dir;
	}

	// The configuration document is ignored: a collection is a plain folder.
	public void createCollection(String name, Document config) throws XMLDBException {
		if (!new File(dir, DatabaseImpl.enc(name)).mkdir())
			throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "Cannot create collection " + name);
	}

	public void dropCollection(String name) throws XMLDBException {
		File d = new File(dir, DatabaseImpl.enc(name));
		if (!d.isDirectory())
			throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No collection " + name);
		remove(d);
		if (d.exists())
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot drop collection " + name);
	}

	private static void remove(File f) {
		File[] fs = f.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
			remove(fs[i]);
		f.delete();
	}

	/**
	 * Xindice's CollectionManager answers its name, version and collection. This stub throws
	 * NOT_IMPLEMENTED for them instead and is bound to its folder only by the constructor.
	 */
	public String getName() throws XMLDBException { throw DatabaseImpl.notImplemented(); }
	public String getVersion() throws XMLDBException { throw DatabaseImpl.notImplemented(); }
	public void setCollection(Collection c) throws XMLDBException { throw DatabaseImpl.notImplemented(); }
	public String getProperty(String name) throws XMLDBException { throw DatabaseImpl.notImplemented(); }
	public void setProperty(String name, String value) throws XMLDBException { throw DatabaseImpl.notImplemented(); }
}
