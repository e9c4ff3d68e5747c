/*
 * Base for multipart request parts, holding the field name; subclasses override the two type
 * checks.
 */
package unnamed;

public abstract class MultipartItem {

  private String name;

  MultipartItem( String name ) {
    this.name = name;
  }

  public String getFieldName() {
    return( name );
  }

  public boolean isFormField() {
    return( false );
  }

  public boolean isFile() {
    return( false );
  }

}
