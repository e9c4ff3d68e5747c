/*
 * Each form field is trimmed, XML-escaped and written as one indented element line, and a field
 * the form did not send gives an empty element. Every chosen group becomes a groupid entry inside
 * groups. Both documents close with an empty acls element.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the user and group documents of /Access/Users and /Access/Groups
 * from the submitted user and group forms.
 */
public class AclXmlBuilder {

  /**
   * Set once when the builder is constructed, so every document this builder makes carries that
   * same date in both created and lastmodified.
   */
  String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

  public String buildUserXml(HttpServletRequest request) {
    StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<user>\n");
    // A new user always starts with an empty status, the default image, and created equal to
    // lastmodified.
    xml.append(element("password", request.getParameter("PASSWORD")))
       .append(element("fname", request.getParameter("FNAME")))
       .append(element("lname", request.getParameter("LNAME")))
       .append(typed("phone", "home", request.getParameter("HOMEPHONE")))
       .append(typed("phone", "work", request.getParameter("WORKPHONE")))
       .append(typed("phone", "cell", request.getParameter("CELLPHONE")))
       .append(typed("email", "home", request.getParameter("HOMEEMAIL")))
       .append(typed("email", "work", request.getParameter("WORKEMAIL")))
       .append(typed("address", "home", request.getParameter("HOMEADDRESS")))
       .append(typed("address", "work", request.getParameter("WORKADDRESS")))
       .append(element("homepath", request.getParameter("HOMEPATH")))
       .append(element("status", ""))
       .append(element("created", today))
       .append(element("lastmodified", today))
       .append(element("userimage", "images/default.gif"))
       .append("  <groups>\n");
    // Null when the form sent no GROUPS, which leaves the groups element empty. Each value,
    // duplicates included, becomes one groupid line indented two more spaces.
    String[] groups = request.getParameterValues("GROUPS");
    for (int i = 0; groups != null && i < groups.length; i++) {
      xml.append("  ").append(element("groupid", groups[i]));
    }
    return xml.append("  </groups>\n  <acls></acls>\n</user>\n").toString();
  }

  public String buildGroupXml(HttpServletRequest request) {
    // The owner comes from the form, while beginpath is always the root.
    return new StringBuffer("<?xml version=\"1.0\"?>\n<group>\n")
       .append(element("groupname", request.getParameter("GROUPNAME")))
       .append(element("created", today))
       .append(element("lastmodified", today))
       .append(element("beginpath", "/"))
       .append(element("owner", request.getParameter("OWNER")))
       .append("  <acls></acls>\n</group>\n").toString();
  }

  private static String element(String name, String value) {
    // A null value yields an empty element; for example, element("fname", null) gives "
    // <fname></fname>" followed by a newline.
    return "  <" + name + ">" + text(value) + "</" + name + ">\n";
  }

  private static String typed(String name, String type, String value) {
    // Only the value is escaped, while the type attribute is written as given; every caller here
    // passes a fixed word such as home, work or cell.
    return "  <" + name + " type=\"" + type + "\">" + text(value) + "</" + name + ">\n";
  }

  // the value escaped as XML text
  private static String text(String value) {
    if (value == null) {
      return "";
    }
    // Surrounding whitespace is dropped before escaping, so a field of only spaces is escaped as
    // the empty string.
    return AclRequestHandler.escapeHtml(value.trim());
  }
}
