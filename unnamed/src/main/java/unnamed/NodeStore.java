package unnamed;

import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Keeps an Inode record (owner, size, times) for each file and folder that
 * DataAccess writes. The records live in the database too, under /INodes
 * followed by the path of the folder that holds the entry.
 */
class NodeStore {

  static String nodePath = "/INodes";
  DataAccess db;

  NodeStore(DataAccess db) {
    this.db = db;
  }

  void updateFileNode(String dir, String name, long size) {
    Inode node = getINode(dir, name, 2);
    if (node == null) {
      node = newNode(dir, name, 2);
    }
    node.setOwner(db.userId);
    node.setSize(size);
    node.timeLastModified = node.df.format(new Date());
    writeNode(dir, name, node);
  }

  void createFolderNode(String dir, String name) {
    writeNode(dir, name, newNode(dir, name, 1));
    ensureFolder(nodePath + dir + "/" + name);
  }

  void deleteFileNode(String dir, String name) {
    db.deleteFileQuietly(nodePath + dir, name);
  }

  void deleteFolderNode(String dir, String name) {
    db.deleteFolderQuietly(nodePath + dir, name);
    db.deleteFileQuietly(nodePath + dir, name);
  }

  /**
   * Returns the record of a folder (type 1) or file (type 2), or null.
   */
  Inode getINode(String dir, String name, int type) {
    try {
      String xml = db.readFile(nodePath + dir, name);
      if (xml != null) {
        Inode node = new Inode();
        node.loadXml(xml);
        if (node.type == type) {
          return node;
        }
      }
    } catch (Exception e) {
      // no record for the entry
    }
    return null;
  }

  private Inode newNode(String dir, String name, int type) {
    Inode node = new Inode();
    node.setOwner(db.userId);
    node.setDir(dir);
    node.setName(name);
    node.type = type;
    return node;
  }

  private void writeNode(String dir, String name, Inode node) {
    ensureFolder(nodePath + dir);
    db.writeFileRaw(nodePath + dir, name, node.toXml());
  }

  // creates each missing collection of the path
  private void ensureFolder(String path) {
    String parent = "";
    StringTokenizer toker = new StringTokenizer(path, "/");
    while (toker.hasMoreTokens()) {
      String name = toker.nextToken();
      if (!Arrays.asList(db.listSubFolders(parent)).contains(name)) {
        db.createFolderRaw(parent, name);
      }
      parent = parent + "/" + name;
    }
  }
}
