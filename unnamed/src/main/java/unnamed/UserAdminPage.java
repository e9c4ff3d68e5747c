/*
 * Renders the HTML pages that manage user documents in the /Access/Users collection: a table of
 * all users, an add or modify form, and the handling of the add, modify and delete submissions.
 * processRequest reads the userid and action parameters and stores a fresh DataAccess in userDb,
 * which every private helper uses. It then dispatches: the three changing actions fall through to
 * print the refreshed user list, while the two window actions print the form and return. The
 * form's values live in instance fields, which keep their blank add-form defaults unless
 * loadUserForEdit first fills them from the stored document. updateUser turns the posted
 * parameters into one XUpdate modifications document, escaping each value with xmlText.
 */
package unnamed;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides forms for adding, editing or deleting users from
 * the <code>/Access/Users</code> collection.
 */
public class UserAdminPage {
    HttpServletRequest request;
    HttpServletResponse response;
    PrintWriter writer;

    /**
     * These defaults are what the add form shows; loadUserForEdit overwrites them for the modify
     * form, and updateUser overwrites them from the posted parameters.
     */
    String loginId = "";
    String action = "";
    String firstName = "";
    String lastName = "";
    String workPhone = "";
    String homePhone = "";
    String cellPhone = "";
    String homeEmail = "";
    String workEmail = "";
    String homeAddress = "";
    String workAddress = "";
    String homePath = "/";
    String userImage = "images/default.gif";
    /**
     * Group ids the user belongs to, filled only by loadUserForEdit; while it is null,
     * printUserForm marks no group option as selected.
     */
    Vector groups = null;

    /**
     * Shown as the form heading; loadUserForEdit switches it to "Modify User" and resetTitle
     * switches it back.
     */
    String pageTitle = "Add New User";

    // to include all the scripts.
    ScriptWriter helper = null;
    /**
     * Set anew by every processRequest call; the private helpers expect it to be non-null, so they
     * work only when reached through processRequest.
     */
    DataAccess userDb;

    /**
       * UserAdminPage constructor. Obtains the HTTP Session and Response and
       * pointers and creates an instance of the PrintWriter and ScriptWriter class
       *
       * @param req Http Request Pointer
       * @param resp Http Response Pointer
       */
    public UserAdminPage(HttpServletRequest req, HttpServletResponse resp) {
        request = req;
        response = resp;

        // When a format parameter is present, or getWriter throws, writer stays null and that null
        // is what ScriptWriter and every print method receive.
        try {
            // if the format parameter does not exist, use the default
            // print writer to display the form.
            if (request.getParameter("format") == null) {
                writer = response.getWriter();
            }
        } catch(Exception ignored) {
        }

        //helper writes the scripts used by the forms
        helper = new ScriptWriter(writer);
        // Written in the constructor, so the scripts come before any form or list markup in the
        // response, ahead of the verify, addUser and deleteUser calls that the markup makes.
        helper.writeVerifyScript();
        helper.writeUserScript();
        // Creates an HTTP session for the request if it has none.
        request.getSession(true);
    }

/**
Adds a new user document to the <code>/Access/Users</code>
collection. The document is built from the submitted request parameters.
*/        
private void addUser() {
try {
// The LOGINID value is the document name under which the new user's XML is stored; AclXmlBuilder
// builds that XML from the rest of the request.
loginId=request.getParameter("LOGINID");
String userXml=new AclXmlBuilder().buildUserXml(request);
userDb.countDocuments("/Access/Users");
userDb.writeFile("/Access/Users", loginId, userXml);
} catch (Exception e) {
// The rethrown exception carries only the message text, so callers see a plain Exception, not the
// original type or stack trace.
throw rethrowUnchecked(new Exception(e.getMessage()));
}
}

/**
 * Restores the add-mode title; the LOGINID box is then prefilled with the userid parameter, or
 * left blank when it is absent.
 */
private void resetTitle() {
pageTitle="Add New User";
if (loginId==null) { loginId=""; }
}

/**
 * Displays the user form based on the desired page. It provides forms for adding or
 * modifying users, or displays an entire listing of all the registered
 * users
 */
public void processRequest() {
loginId = request.getParameter("userid");
action = request.getParameter("action");
// Empty defaults let the equals tests below run without null checks; an empty or unknown action
// just prints the user list.
if (action==null) { action = ""; }
if (loginId==null) { loginId = ""; }

   userDb=new DataAccess();
    // After an add, modify or delete, control falls through to printUserList, so the response
    // shows the list with the change applied.
    if (action.equals("addUser")) {
        addUser();
    } else if (action.equals("modifyUser")) {
        updateUser();
    } else if (action.equals("deleteUser")) {
        deleteUser();
    }
    else if (action.equals("addUserWindow")) {
        resetTitle();
        printUserForm("addUser");
        // The window actions show only the form and skip the list.
        return;
    } else if (action.equals("modifyUserWindow")) {
        loadUserForEdit();
        printUserForm("modifyUser");
        return;
    }
    printUserList();
    userDb=null;
}

private void deleteUser() {
// The document to delete is named by the userid parameter that processRequest stored in loginId,
// not by the LOGINID form field.
userDb.deleteFileRaw("/Access/Users", loginId);
}
        

  
/**
 * The parameter shadows the field: it becomes the form's submit action (addUser or modifyUser),
 * while this.action, the request's own action, picks the read-only or the editable user ID below.
 */
private void printUserForm(String action) {
    writer.println(new StringBuffer("<p><table border=0 cellspacing=2 cellpadding=0 width=95% align=center bgcolor=#ffffff>\n<tr><td colspan=2>\n<table border=0 cellpadding=0 cellspacing=0 bgcolor=#5555ff width=100%>\n<tr><td><table border=0 cellspacing=1 cellpadding=2 width=100% bgcolor=#5555ff><tr><td bgcolor=#ffe566 align=center><font size=+2>").append(pageTitle).append("</font>").append("</td></tr></table></td></tr></table></td></tr><tr>").append("<td width=80% valign=top>\n").append("<table border=0 cellpadding=0 cellspacing=0 ").append("align=center bgcolor=#ffe566 width=100%>\n").append("<tr><td>\n<table width=100% border=0 ").append("cellspacing=1 cellpadding=2><tr>\n").append("<td bgcolor=#ffffcc width=80% valign=top>\n").append("<form name=adduserForm action=\"").append("xmlacl.jsp").append("?page=Users&action=").append( action).append("\" method=POST>\n").append("<table>\n<tr><td>&nbsp;</td></tr><tr>\n").append("<td>User ID</td>").toString());
    if(this.action.equals("modifyUserWindow")) {
        // In modify mode the ID appears as bold text plus a hidden LOGINID input, so it cannot be
        // changed but is still posted for updateUser to read.
        writer.println(new StringBuffer("<td><b>").append(AclRequestHandler.escapeHtml(loginId)).append("</b>\n").append("<input type=hidden name=LOGINID value=\"").append(AclRequestHandler.escapeHtml(loginId)).append("\"></td>").toString());
    } else {
        writer.println(new StringBuffer("<td><input type=text name=LOGINID size=18 value=\"").append(AclRequestHandler.escapeHtml(loginId)).append("\"></td>").toString());
    }
    // The password box is always empty; updateUser leaves the stored password alone when it is
    // submitted blank.
    writer.println(new StringBuffer("</tr><tr><td>Password</td><td> <input type=password name=PASSWORD size=18> </td></tr><tr><td>First Name</td><td>\n<input type=text name=FNAME size=40 value=\"").append(AclRequestHandler.escapeHtml(firstName)).append("\"></td></tr><tr>\n").append("<td>Last Name</td><td>").append("<input type=text name=LNAME size=40 value=").append("\"").append(AclRequestHandler.escapeHtml(lastName)).append("\"></td></tr><tr><td>Work Phone</td>").append("<td><input type=text name=WORKPHONE size=18 ").append("value=\"").append(AclRequestHandler.escapeHtml(workPhone)).append("\"></td></tr><tr>").append("<td>Home Phone</td><td><input type=text ").append("name=HOMEPHONE size=18 value=\"").append(AclRequestHandler.escapeHtml(homePhone)).append("\"></td>").append("</tr><tr><td>Cell Phone</td><td>\n").append("<input type=text name=CELLPHONE size=18 ").append("value=\"").append(AclRequestHandler.escapeHtml(cellPhone)).append("\"></td></tr><tr>").append("<td>Home Email</td><td><input type=text ").append("name=HOMEEMAIL size=25 value=\"").append(AclRequestHandler.escapeHtml(homeEmail)).append("\"></td>").append("</tr><tr><td>Work Email</td><td>\n").append("<input type=text name=WORKEMAIL size=25 ").append("value=\"").append(AclRequestHandler.escapeHtml(workEmail)).append("\"></td></tr>\n<tr>").append("<td>Home Address</td><td><input type=text ").append("name=HOMEADDRESS size=50 value=\"").append(AclRequestHandler.escapeHtml(homeAddress)).append("\"></td>").append("</tr><tr><td>Work Address</td><td><input type=text ").append("name=WORKADDRESS size=50 value=\"").append(AclRequestHandler.escapeHtml(workAddress)).append("\"></td>").append("</tr><tr><td>Home Path</td><td><input type=text ").append("name=HOMEPATH size=50 value=\"").append(AclRequestHandler.escapeHtml(homePath)).append("\"></td>").append("</tr><tr><td>&nbsp;</td></tr>").toString());
    writer.println("\n</table></td><td align=top valign=top bgcolor=#ffffcc>\n<table width=100% border=0 cellspacing=1 cellpadding=2><tr><td width=200 bgcolor=#ffe566 align=center><font size=+1>Groups</font></td> </tr><tr><td><select name=GROUPS size=15 multiple>");
    GroupAdminPage groupadminpage = new GroupAdminPage();
    // Maps group id to display name; Hashtable enumeration has no fixed order, so the option order
    // can change between requests.
    Hashtable groupNames = groupadminpage.getGroupNames();
    // This will write out each group, marked as selected if the
    // user is a member of that group.
    for (Enumeration keys = groupNames.keys(); keys.hasMoreElements();) {
        String id = (String) keys.nextElement();
        String groupName = (String) groupNames.get(id);
        // For example, if groups holds "g1", only the g1 option carries the selected attribute.
        String which = (groups != null && groups.contains(id)) ?
                "selected" : "";
        writer.println(new StringBuffer("<option value=").append(AclRequestHandler.escapeHtml(id)).append(" ").append(which).append(">").append(AclRequestHandler.escapeHtml(groupName)).append(" (").append(AclRequestHandler.escapeHtml(id)).append(")</option>").toString());
    }
    writer.println("</select></td></tr></table></td></tr></table></td></tr>");
    if (this.action.equals("modifyUserWindow")) {
        // Both buttons call the verify script instead of submitting directly.
        writer.println("<tr><td colspan=3>&nbsp;&nbsp;&nbsp;<input type=button name=ACTION value=MODIFY onClick=\"javascript:verify()\">");
    } else {
        writer.println("<tr><td colspan=3>&nbsp;&nbsp;&nbsp;<input type=button name=ACTION value=\" ADD \" onClick=\"javascript:verify()\">");
    }
    writer.println("&nbsp;&nbsp;&nbsp;<input type=button value=CANCEL onClick=\"javascript:location = 'xmlacl.jsp?page=Users';\"></td></tr></table></td></tr></table></FORM>\n");
}



private void printUserList()
{
        String[] userList;
        writer.println("<p><center><table cellspacing=0 cellpadding=2 border=0><tr bgcolor=#ffe566><td><table cellpadding=3 cellspacing=1 border=0 width=100%>\n<tr bgcolor=#ffffcc>         <th>User ID</th>         <th>First Name</th>         <th>Last Name</th>         <th>Creation Date</th>         <th>Last Modified</th>         <th>ACL</th>         <th width=1>&nbsp;</th></tr>");
        userList=userDb.listDocuments("/Access/Users");
        int userListLen = userList.length;
        // One table, seeded with the four XPath keys, is passed to loadProperties for every user
        // in the loop.
        Hashtable data = new Hashtable();
        String fname="";
        String lname="";
        String created="";
        String lastModified="";
        String fields[] = {"/user/fname", "/user/lname", "/user/created", "/user/lastmodified" };
        for(int i=0; i<fields.length; i++) {
            data.put(fields[i],"");
        }
        for (int i = 0; i < userList.length; i++) {
                userDb.loadProperties("/Access/Users", userList[i], data);
                fname=(String) data.get("/user/fname");
                lname=(String) data.get("/user/lname");
                created=(String) data.get("/user/created");
                lastModified=(String) data.get("/user/lastmodified");
                // The user id is URL-encoded inside the link and HTML-escaped in the visible text.
                writer.println(new StringBuffer("<tr bgcolor=#ffffff><td><font color=blue size=+1><a href=\"xmlacl.jsp?page=Users&action=modifyUserWindow&userid=").append(URLEncoder.encode(userList[i])).append("\">").append(AclRequestHandler.escapeHtml(userList[i])).append("</a></font></td><td>").append(AclRequestHandler.escapeHtml(fname)).append("</td>").append("<td>").append(AclRequestHandler.escapeHtml(lname)).append("</td>").append("<td>").append(created).append("</td><td>").append(lastModified).append("</td>").toString());
                // The admin row gets empty cells instead of ACL and delete links, so the list
                // offers no way to delete admin.
                if (!userList[i].equals("admin")) {
                        // escapeScript is used because the id sits inside a quoted JavaScript
                        // string in the deleteUser call.
                        writer.println(new StringBuffer("<td align=middle><a href=\"xmlacl.jsp?page=ACL&userid=").append(URLEncoder.encode(userList[i])).append("\">").append("<img src=\"images/acledit.gif\" ").append("alt=\"ACLs for ").append(AclRequestHandler.escapeHtml(userList[i])).append("\" border=0></a>").append("</td>").append("<td align=middle><a href=\"javascript:").append("deleteUser('").append(AclRequestHandler.escapeScript(userList[i])).append("')\"><img src=\"images").append("/delete.gif\" border=0 alt=\"delete ").append(AclRequestHandler.escapeHtml(userList[i])).append("\"></a></td>").toString());
                } else {
                        writer.println("<td align=middle>&nbsp;</td>");
                        writer.println("<td align=middle>&nbsp;</td>");
                }
                writer.println("</tr>");
        }
        data=null;
        writer.println("</table></td></tr></table><br>\n<input onclick=\"javascript:addUser('xmlacl.jsp?page=Users&action=addUserWindow');\" type=button value=\"Add User\"></center>");
}

private void updateUser()
{
        String password;
        String groupMods="";
        // Produces month/day/four-digit-year text of digits and slashes, which is why it goes into
        // the XUpdate without xmlText.
        SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy");
        Date currentTime = new Date();
        String dateString = formatter.format(currentTime);
        // Included in the modifications only when the trimmed password is non-empty.
        String passwordMod="<xu:update select=\"/user/password\">";
        password = request.getParameter("PASSWORD");
        loginId = request.getParameter("LOGINID");
        firstName = request.getParameter("FNAME");
        lastName = request.getParameter("LNAME");
        workPhone = request.getParameter("WORKPHONE");
        homePhone = request.getParameter("HOMEPHONE");
        cellPhone = request.getParameter("CELLPHONE");
        homeEmail = request.getParameter("HOMEEMAIL");
        workEmail = request.getParameter("WORKEMAIL");
        homeAddress = request.getParameter("HOMEADDRESS");
        workAddress = request.getParameter("WORKADDRESS");
        homePath = request.getParameter("HOMEPATH");
        userImage = request.getParameter("USERIMAGE");
        String groupList[] = request.getParameterValues("GROUPS");
        password = password.trim();
        firstName = firstName.trim();
        lastName = lastName.trim();
        workPhone = workPhone.trim();
        homePhone = homePhone.trim();
        cellPhone = cellPhone.trim();
        homeEmail = homeEmail.trim();
        workEmail = workEmail.trim();
        homeAddress = homeAddress.trim();
        workAddress = workAddress.trim();
        homePath = homePath.trim();
        passwordMod+=xmlText(password)+"</xu:update>";
        // One groupid element per selected group; posting GROUPS=g1 and g2 yields an append
        // holding two groupid elements.
        groupMods="<xu:append select=\"/user/groups\">";
        // no GROUPS parameter is sent when no group is selected
        if (groupList != null) {
            for (int i=0; i<groupList.length; i++) {
                groupMods+="<xu:element name=\"groupid\">"+xmlText(groupList[i])+"</xu:element>";
            }
        }
        groupMods+="</xu:append>";
        // a remove that selects no node, or an empty append, fails the whole update
        Vector oldGroups = userDb.readUserGroups("/Access/Users", loginId, "/user/groups/groupid");
        // The remove comes before the append, so XUpdate, applying the steps in order, clears the
        // old groupids before adding the new ones. A user in g1 who submits g2 ends up with only
        // g2; one who submits no groups ends up with none, since the append is left out.
        String modifications= "<xu:modifications version=\"1.0\"  xmlns:xu=\"http://www.xmldb.org/xupdate\">" +
           (password.equals("")?"":passwordMod) +
           "<xu:update select=\"/user/fname\">"+xmlText(firstName)+"</xu:update>" +
           "<xu:update select=\"/user/lname\">"+xmlText(lastName)+"</xu:update>" +
           "<xu:update select=\"/user/lastmodified\">"+dateString+"</xu:update>" +
           "<xu:update select=\"/user/phone[@type='home']\">"+xmlText(homePhone)+"</xu:update>" +
           "<xu:update select=\"/user/phone[@type='work']\">"+xmlText(workPhone)+"</xu:update>" +
           "<xu:update select=\"/user/phone[@type='cell']\">"+xmlText(cellPhone)+"</xu:update>" +
           "<xu:update select=\"/user/email[@type='home']\">"+xmlText(homeEmail)+"</xu:update>" +
           "<xu:update select=\"/user/email[@type='work']\">"+xmlText(workEmail)+"</xu:update>" +
           "<xu:update select=\"/user/address[@type='home']\">"+xmlText(homeAddress)+"</xu:update>" +
           "<xu:update select=\"/user/address[@type='work']\">"+xmlText(workAddress)+"</xu:update>" +
           "<xu:update select=\"/user/homepath\">"+xmlText(homePath)+"</xu:update>" +
           (userImage == null?"":"<xu:update select=\"/user/userimage\">"+xmlText(userImage)+"</xu:update>") +
           (oldGroups.isEmpty()?"":"<xu:remove select=\"/user/groups/groupid\" />") +
           (groupList == null?"":groupMods)+
           "</xu:modifications>";
        try {
        // Applies the whole modifications document to the user document named by LOGINID.
        userDb.writeProperties("/Access/Users", loginId, modifications);
        } catch (Exception e) {
          System.out.println(new StringBuffer("Exception: ").append( e.getMessage( )).toString());
          e.printStackTrace( );
          // The original exception is rethrown unchanged after it has been logged.
          throw rethrowUnchecked(e);
        }
}



private void loadUserForEdit()
{
// Switches the heading so printUserForm renders the modify layout title.
pageTitle="Modify User";
Hashtable data = new Hashtable();
String fields[] = {"/user/fname", "/user/lname", "/user/phone[@type='home']", "/user/phone[@type='work']", "/user/phone[@type='cell']", "/user/email[@type='home']", "/user/email[@type='work']", "/user/address[@type='home']", "/user/address[@type='work']", "/user/homepath" };
// Seeds the table with every XPath to read, each with an empty default; homepath is then given "/"
// to match the field default.
for(int i=0; i<fields.length; i++) {
   data.put(fields[i],"");
}
data.put("/user/homepath","/");
userDb.loadProperties("/Access/Users", loginId, data);
firstName=(String) data.get("/user/fname");
lastName=(String) data.get("/user/lname");
homePhone=(String) data.get("/user/phone[@type='home']");
workPhone=(String) data.get("/user/phone[@type='work']");
cellPhone=(String) data.get("/user/phone[@type='cell']");
homeEmail=(String) data.get("/user/email[@type='home']");
workEmail=(String) data.get("/user/email[@type='work']");
homeAddress=(String) data.get("/user/address[@type='home']");
workAddress=(String) data.get("/user/address[@type='work']");
homePath=(String) data.get("/user/homepath");
// The ids read here are what printUserForm checks to preselect group options.
groups=userDb.readUserGroups("/Access/Users", loginId, "/user/groups/groupid");
data=null;
}

// Escapes a value for use as XML character data.
private static String xmlText(String value) {
    // A null value comes back as null, and string concatenation would then put the text "null"
    // into the XUpdate; the callers pass trimmed, non-null values.
    if (value == null) {
        return null;
    }
    StringBuffer out = new StringBuffer(value.length());
    // For example, A&B <x> becomes A&amp;B &lt;x&gt;; quotes are escaped as well, so the result
    // also fits inside a quoted attribute.
    for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
        }
    }
    return out.toString();
}

// Throws a checked exception without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // At each call site T is inferred as RuntimeException, so the compiler asks for no throws
    // clause, while the erased cast lets the original checked exception travel up unchanged. The
    // RuntimeException return type lets callers write throw rethrowUnchecked(...), so the compiler
    // sees that branch end.
    throw (T) thrown;
}
}
