package unnamed;

import java.util.Hashtable;

/**
 * A folder (rank 1) or file (rank 2) with the rights that the deny rules
 * take from it.
 */
public class AclEntry {

  private String name;
  private int rank;
  private Hashtable rights = new Hashtable(4);

  public AclEntry(String name, int rank) {
    this.name = name;
    this.rank = rank;
  }

  public String getName() {
    return name;
  }

  public int getRank() {
    return rank;
  }

  /**
   * Takes the denied rights (right name -> Integer) that AclPage.computeAcl found.
   */
  public void addRights(Hashtable denied) {
    if (denied != null) {
      rights.putAll(denied);
    }
  }

  public boolean isReadDenied() {
    return rights.containsKey("read");
  }

  public boolean isModifyDenied() {
    return rights.containsKey("modify");
  }

  public boolean isCreateDenied() {
    return rights.containsKey("create");
  }

  public boolean isDeleteDenied() {
    return rights.containsKey("delete");
  }
}
