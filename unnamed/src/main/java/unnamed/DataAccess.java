package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DataAccess {

  XmlStoreBase store = null;
  static DataAccess instance = null;
  AclPage accessControl = null;
  Hashtable accessRecords;
  AclEntry currentAccess;

  int dbType = 1;
  NodeStore nodeStore = null;
  public String userId = "";
  
  public DataAccess() {
    try {
          if (dbType == 1) 
            store = new XindiceStore();
          else
            if (dbType != 2) 
              throw new Exception("DB: Unsupported database type");
          nodeStore = new NodeStore(this);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  /**
   * Constructor for DataAccess.
   */
  public DataAccess(AclStore aclStore, Hashtable accRecs, String uid) {
    try {
          if (dbType == 1) 
            store = new XindiceStore();
          else
            if (dbType != 2) 
              throw new Exception("DB: Unsupported database type");
          accessControl = new AclPage(aclStore, accRecs);
          userId = uid;
          nodeStore = new NodeStore(this);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
    public DataAccess(String uid) {
    try {
          userId = uid;
          if (dbType == 1) 
            store = new XindiceStore();
          else
            if (dbType != 2) 
              throw new Exception("DB: Unsupported database type");
          nodeStore = new NodeStore(this);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * writeFile
   *
   * @param    dir                 String
   * @param    name                String
   * @param    content             String
   */
  public void writeFile(String dir, String name, String content) {
    try {
      nodeStore.updateFileNode(dir, name, content.length());
      store.storeDocument(dir, name, content);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  
  /**
   * writeFileChecked
   *
   * @param    dir                 String
   * @param    cdir                String
   * @param    name                String
   * @param    content             String
   */
  public void writeFileChecked(String dir, String cdir, String name, String content) {
		try {
			if (accessControl != null) {
				currentAccess = new AclEntry(name, 2);
				accessRecords = accessControl.computeAcl(dir, currentAccess);
				currentAccess.addRights(accessRecords);
				if (currentAccess.isCreateDenied()) {
  					throw new Exception("DB: Create access denied");        	
				} else {
	          if (currentAccess.isModifyDenied()) {
    	      	    throw new Exception("DB: Modify access denied");        	
	          }
				}
			}
      
      nodeStore.updateFileNode(dir, name, content.length());
      store.storeDocument(dir, name, content);

		} catch (Throwable e) {
			throw rethrow(e);
		}    
  }
  

  public void createFolder(String dir, String name) {
		try {
			if (accessControl != null) {
				currentAccess = new AclEntry(name, 1);
				
				accessRecords = accessControl.computeAcl(dir, currentAccess);
				currentAccess.addRights(accessRecords);

				if (currentAccess.isCreateDenied()) {
  					throw new Exception("DB: Create access denied");        	
				}
			}
			nodeStore.createFolderNode(dir, name);
      store.createCollection(dir, name);
		} catch (Throwable e) {
			throw rethrow(e);
		}
  }

  /**
   * writeFileRaw
   *
   * @param    dir                 String
   * @param    name                String
   * @param    content             String
   */
  public void writeFileRaw(String dir, String name, String content) {
    try {
      store.storeDocument(dir, name, content);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
   public void createFolderRaw(String dir, String name) {
    try {
      store.createCollection(dir, name);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

 
   public void deleteFileRaw(String dir, String fileName) {
    try {
      nodeStore.deleteFileNode(dir, fileName);
      store.deleteDocument(dir, fileName);  
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * This deletes a document from the store - passed in args are parent 
   * collection and file name. This deletes the file data and 
   * metadata from the store.
   *
   * @param    dir                 String
   * @param    cdir                String
   * @param    fileName            String
   */
   
   public void deleteFileChecked(String dir, String cdir,  String fileName) {
		try {
			if (accessControl != null) {
				currentAccess  = new AclEntry(fileName, 2);
				accessRecords = accessControl.computeAcl(dir, currentAccess);    
				currentAccess.addRights(accessRecords);        
                if (currentAccess.isDeleteDenied()) {
  					throw new Exception("DB: Delete access denied");        	
				}
			}
      		nodeStore.deleteFileNode(dir, fileName);
      		store.deleteDocument(dir, fileName);
		} catch (Throwable e) {
			throw rethrow(e);
		}

  }
  

  /**
   * This deletes a node in the store - args are parent 
   * collection and myName. It deletes the content and the 
   * metadata
   *
   * @param    dir                 String
   * @param    name                String
   */

public void deleteFolder(String dir, String name) {
    try {
			if (accessControl != null) {
				currentAccess = new AclEntry(name, 1);
				accessRecords = accessControl.computeAcl(dir, currentAccess);	
				currentAccess.addRights(accessRecords);
                if (currentAccess.isDeleteDenied()) {
  					throw new Exception("DB: Delete access denied");        	
				}
			}
      
      nodeStore.deleteFolderNode(dir, name);      
      store.deleteCollection(dir, name);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * deleteFileQuietly
   *
   * @param    dir                 String
   * @param    name                String
   */
  public void deleteFileQuietly(String dir, String name) {
    try {
          store.deleteDocument(dir, name); 
    } catch (Exception e) {
      System.out.println( "ERROR Deleting INodeFile: Dir=" + dir + "  -- File=" + name);
    } 
  }
  /** 
   * delete Quietly
   *
   * @param    dir                 String
   * @param    name                String
   */
  public void deleteFolderQuietly(String dir, String name) {
    
    try {
      store.deleteCollection(dir, name);     
    } catch (Exception e) {
      System.out.println("Error deleting INodeFolder . Dir= " + dir + 
                              "  FName: " + name);
    } 
  }
  
  /**
   * This reads a file from the store and returns it as a String. Args
   * are parent collection and fileName.
   *
   * @param    dir                 String
   * @param    fileName            String
   */
   
  public String readFile(String dir, String fileName) {
    try {
     return store.readDocument(dir, fileName);  
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  /**
   * This reads a file from the store and returns it as a String. Includes 
   * and checks for read access
   *
   * @param    dir                   String
   * @param    parent                String
   * @param    fileName              String
   */
  public String readFileChecked(String dir, String parent, String fileName) {

		try {
			if (accessControl != null) {
				currentAccess = new AclEntry(fileName, 2);
				accessRecords = accessControl.computeAcl(dir, currentAccess);
				currentAccess.addRights(accessRecords);
				if (currentAccess.isReadDenied()) {
					throw new Exception("DB: Read access denied");
				}
			}

			return store.readDocument(dir, fileName);

		} catch (Throwable e) {
			throw rethrow(e);
		}    
  }
    
  /**
   * Returns the number of documents in the given folder.
   *
   * @param    path  String - the full path
   */
  public long countDocuments(String path) {
    try {
  	return store.countDocuments(path);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

	public AclEntry getAccess(String dir, String name, int ftype){
		currentAccess = new AclEntry(name, ftype);
		if (accessControl != null) {
			accessRecords = accessControl.computeAcl(dir, currentAccess);    
			currentAccess.addRights(accessRecords);
		}        
		return currentAccess;
	}
  


  /**
   * This lists document names in a folder or collection.
   *
   * @param    path                The name of the collection
   */
   
  public String[] listDocuments(String path) {
    try {
    return store.listDocuments(path);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public AclEntry[] listChildren(String path) {
    String[] colls;
    String[] docs;
    try {
    colls = store.listSubCollections(path);
    docs = store.listDocuments(path);
    } catch (Throwable e) {
      throw rethrow(e);
    }
    Vector fileList = new Vector(10);

    for (int j = 0; j< colls.length; j++) {
      currentAccess = new AclEntry(colls[j], 1);
      if (accessControl != null) {   
		accessRecords = accessControl.computeAcl(path, currentAccess);              
		currentAccess.addRights(accessRecords);		
		if (currentAccess.isReadDenied() == false) {
			fileList.add(currentAccess);			
		}
      } else {
			fileList.add(currentAccess);
      }
    } 
    
    for (int i = 0; i< docs.length; i++) {
      currentAccess = new AclEntry(docs[i], 2);
      if (accessControl != null) {        
			accessRecords = accessControl.computeAcl(path, currentAccess);        
			currentAccess.addRights(accessRecords);		
			if (currentAccess.isReadDenied() == false) {
				fileList.add(currentAccess);			
			}
      } else {
			fileList.add(currentAccess);
      }
    }
    return (AclEntry[])fileList.toArray(new AclEntry[0]);
  }
  
  
  /**
   * This lists node names in a folder or collection.
   *
   * @param    path                The name of the collection
   */
   
  public String[] listSubFolders(String path) {
    try {
    return store.listSubCollections(path);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }


 /**
  * Returns INode content if it exists
  * @param    dir                 The name of the collection
  */
  public Inode getINodeContent(String dir, String name, int type) {
    System.out.println("getINodeContent: dir=" + dir +"   File=" + name);
    return nodeStore.getINode(dir, name, type);
  }

  /**
   * loadProperties
   *
   * @param    path                String
   * @param    query               String
   * @param    atts                Hashtable
   *  
   */
  public void loadProperties(String path, String query, Hashtable atts) {
    try {
    store.readXPathValues(path, query, atts);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public Vector readUserGroups(String group, String query, String xpath) {
	try {
	return store.queryGroupIds(group, query, xpath);
	} catch (Throwable e) {
	  throw rethrow(e);
	}
  }
  public String[] queryDocuments(String rdir, String fileName, String query) {
	try {
	return store.queryDocuments(rdir, fileName, query);
	} catch (Throwable e) {
	  throw rethrow(e);
	}
  }
  public AclStore getAccessObject(String rdir, String fileName, String query) {
	try {
	return store.queryAccessRules(rdir, fileName, query);
	} catch (Throwable e) {
	  throw rethrow(e);
	}
  }
  public void writeProperties(String rdir, String name, String query) {
	try {
	store.updateDocument(rdir, name, query);
	} catch (Throwable e) {
	  throw rethrow(e);
	}
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
