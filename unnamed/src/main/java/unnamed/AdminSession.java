/*
 * Represents one logged-in user. login reads userid and password from the request and loads the
 * user's record under /Access/Users through DataAccess. After the check passes, it loads deny
 * rules through AclPage and resets the user's /Search folder. It then stores itself in the HTTP
 * session under SESSION_KEY and in a static table that maps userId to session. authenticate runs
 * the same check for a given id and password without touching the session or writing a form.
 * logout clears and invalidates the session and writes the login form, which posts
 * auth=verifylogin back to xmlacl.jsp.
 */
package unnamed;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminSession {

  HttpServletRequest request;
  HttpServletResponse response;
  PrintWriter out;
  HttpSession session;
    
  /**
   * Attribute name under which AdminPage looks up the logged-in AdminSession.
   */
  public static String SESSION_KEY = "XMLLOGIN";
  
  /**
   * Shared by every instance, it maps userId to that user's HttpSession; a second login with the
   * same id replaces the earlier entry.
   */
  private static java.util.Hashtable sessions = new java.util.Hashtable(0);

  private static String usersPath = "/Access/Users";

  private String password = "";
  String userId = "";
  String emailAddress = "";
  String firstName = "";
  String lastName = "";
  String phoneWork = "";
  String phoneHome = "";
  String phoneCell = "";
  String emailHome = "";
  String emailWork = "";
  String addressHome = "";
  String addressWork = "";
  public String homePath = "";
  public String status = "";
  Vector groupIds = null;
  String message = "";

  ScriptWriter header = null;
  
  public AclStore access = null;
  
  Hashtable groupMap = null;
  DataAccess db = null;
  
  public AdminSession() {
    
  }
  
  public AdminSession(HttpServletRequest req, HttpServletResponse resp) {
    request = req;
    response = resp;
    // A failure to get the writer is ignored, as is a request with a format parameter; out then
    // stays null and header wraps a null writer.
    try {
      if (req.getParameter("format") == null) {
        out = response.getWriter();
      }
    } catch (Exception e) {}
    
    session = request.getSession(true); 
    header = new ScriptWriter(out);
  }

  public boolean login() {

    userId = request.getParameter("userid");
    password = request.getParameter("password");
    // Missing parameters become empty strings, so the record lookup and the password comparison
    // get non-null values.
    if (userId == null) userId = "";
    if (password == null) password = "";
      
    db = new DataAccess(userId);
    
    if (!loadUser()) {
      showLoginForm();
      return false;
    }
    
    // Only a successful loadUser reaches here, so the session never holds a user whose check
    // failed.
    session.setAttribute(SESSION_KEY, this);
    sessions.put(userId, session);

    db = null;
    return true;  
  }

    public boolean authenticate(String id, String pwd) {

      userId = id;
      password = pwd;
      
      if (userId == null) userId = "";
      if (password == null) password = "";
      
      db = new DataAccess(userId);
      
      if (!loadUser()) {
        db = null;
        return false;
      }
  
      db = null;
      return true;
    }
  
  private boolean loadUser() {

    // Each key is an XPath into the user document. After loadProperties, the values read back from
    // the same keys fill the profile fields.
    Hashtable atts = new Hashtable();
    atts.put("/user/password", "");
    atts.put("/user/fname", "");
    atts.put("/user/lname", "");
    atts.put("/user/phone[@type='home']", "");
    atts.put("/user/phone[@type='work']", "");
    atts.put("/user/phone[@type='cell']", "");
    atts.put("/user/email[@type='home']", "");
    atts.put("/user/email[@type='work']", "");
    atts.put("/user/address[@type='home']", "");
    atts.put("/user/address[@type='work']", "");
    atts.put("/user/homepath", "");
    atts.put("/user/status", "");
    
    String pwd;
    try {
      db.loadProperties(usersPath, userId, atts);
      pwd = (String)atts.get("/user/password");
      firstName = (String)atts.get("/user/fname");
      lastName = (String)atts.get("/user/lname");
      phoneHome = (String)atts.get("/user/phone[@type='home']");
      phoneWork = (String)atts.get("/user/phone[@type='work']");
      phoneCell = (String)atts.get("/user/phone[@type='cell']");
      emailHome = (String)atts.get("/user/email[@type='home']");
      emailWork = (String)atts.get("/user/email[@type='work']");
      addressHome = (String)atts.get("/user/address[@type='home']");
      addressWork = (String)atts.get("/user/address[@type='work']");
      homePath = (String)atts.get("/user/homepath");
      status = (String)atts.get("/user/status");
      groupIds = db.readUserGroups(usersPath, userId, "/user/groups/groupid");

    } catch (Exception e) {
      // Any failure while reading the record or the group ids rejects the login without setting
      // message.
      return false;
    }
    
    // The stored password must equal the submitted one and status must be empty. Any non-empty
    // status rejects even a correct password, with the same message.
    if (!pwd.equals(this.password) || !status.equals("")) {
      message= "Invalid password!";
      System.out.println(message);
      return false;
    }
    
    //-- Load ACL map...

    AclPage aclpage = new AclPage();
    // Deny rules for the user and for each of the user's groups are loaded once at login and kept
    // for later checks through getAccess and getGroupMap.
    access = aclpage.loadUserDeny(userId);
    groupMap = aclpage.loadDenyMap(groupIds);
    aclpage = null;

    resetSearchFolder();
    
    return true;
  }

  public String getFirstName() {
    return firstName;
  }

  public Vector getGroupIds() {
    return groupIds;
  }
  public Hashtable getGroupMap() {
    return groupMap;
  }

  public String getLastName() {
    return lastName;
  }
  public AclStore getAccess() {
    return access;
  }
  public String getUserId() {
    return userId;
  }
  
                                         
  /**
   * Deleting first gives the user an empty /Search folder on each login. A failed delete, such as
   * when the folder doesn't exist, is ignored, while a failed create is only printed.
   */
  private void resetSearchFolder() {
    String searchPath = "/Search";
    
    try {
      DataAccess da = new DataAccess(userId);
      try {
        da.deleteFolder(searchPath, userId);
      } catch (Exception e) {}
      da.createFolder(searchPath, userId);
    } catch (Exception e) {System.out.println(e.getMessage());}
  }

  public void showLoginForm() {
  	out.println("<html><title>XMLAdmin</title>\n<body bgcolor=#ffffff text=#000000 link=#0000cc vlink=#551a8b alink=#ff0000 onLoad=ff()>\n<center><a href=http://www.portal.example/><img src=images/begin_xmlacl.gif border=0></a><p>\n<script>\n<!--\nfunction ff(){document.l.userid.focus();}\n// -->\n</script>\n<form method=POST action=\"xmlacl.jsp\" name=l>\n<input type=hidden name=auth value=verifylogin>\n<table cellspacing=0 cellpadding=4 border=0><tr bgcolor=#006600><td><table cellpadding=3 cellspacing=0 border=0 width=100%><tr bgcolor=#e6f2ea><th colspan=4><font color=#006600><b>Login to XMLAcl</b></font></th></tr><tr bgcolor=#e6f2ea><td>&nbsp;&nbsp;</td><td align=right>Login ID:</td><td><input type=text name=userid size=20></td><td>&nbsp;&nbsp;</td></tr><tr bgcolor=#e6f2ea><td>&nbsp;&nbsp;</td><td align=right>Password:</td><td><input type=password name=password size=20></td><td>&nbsp;&nbsp;</td></tr><tr bgcolor=#e6f2ea><td align=center colspan=4><input type=submit name=login value=LOGIN></td></tr></table></td></tr></table></form>\n<p><br><a href=http://www.portal.example/><img src=images/end_xmlacl.gif border=0></a></center></body>");

  }
  
  public void logout() {
     // The attribute is overwritten before the session is invalidated. sessions.values().remove
     // takes out one entry whose value is this session.
     session.setAttribute(SESSION_KEY, "");
     sessions.values().remove(session);
     session.invalidate();
     showLoginForm();
  }
  
}
