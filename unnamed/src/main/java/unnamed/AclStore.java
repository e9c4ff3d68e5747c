package unnamed;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The deny rules (access-deny) of one user or one group. A rule names a
 * folder (filetype 1) or file (filetype 2) by the folder it lies in, relative
 * to /data, and its name; a rule on a folder holds for all below it.
 */
public class AclStore {

  static final Integer OWN = new Integer(-1);
  static final Integer PARENT = new Integer(-2);

  private Hashtable rules = new Hashtable();

  public void put(String dirPath, String filename, int filetype, String[] rights) {
    rules.put(key(dirPath, filename, filetype), rights);
  }

  public String[] remove(String dirPath, String filename, int filetype) {
    return (String[]) rules.remove(key(dirPath, filename, filetype));
  }

  /**
   * The rights denied to an entry: -1 for a rule on the entry itself, -2 for
   * one on a folder above it; null when none.
   */
  public Hashtable getInheritedPermissions(String dirPath, String name, int rank) {
    Hashtable denied = new Hashtable(4);
    String dir = normalize(dirPath);
    while (!dir.equals("/")) {
      int pos = dir.lastIndexOf('/');
      String parent = (pos == 0) ? "/" : dir.substring(0, pos);
      deny(denied, (String[]) rules.get(key(parent, dir.substring(pos + 1), 1)), PARENT);
      dir = parent;
    }
    deny(denied, (String[]) rules.get(key(dirPath, name, rank)), OWN);
    return denied.size() > 0 ? denied : null;
  }

  private static void deny(Hashtable denied, String[] rights, Integer mark) {
    for (int i = 0; rights != null && i < rights.length; i++) {
      denied.put(rights[i], mark);
    }
  }

  private static String key(String dirPath, String filename, int filetype) {
    return normalize(dirPath) + "\n" + filename + "\n" + filetype;
  }

  // paths below /data and paths relative to it name the same folder
  static String normalize(String path) {
    StringBuffer sb = new StringBuffer();
    StringTokenizer parts = new StringTokenizer(path == null ? "" : path, "/");
    while (parts.hasMoreTokens()) {
      sb.append('/').append(parts.nextToken());
    }
    String p = sb.toString();
    if (p.equals("/data") || p.startsWith("/data/")) {
      p = p.substring(5);
    }
    return p.equals("") ? "/" : p;
  }
}
