/*
 * Produces the administration web page for one request. service fills admin from the HTTP session
 * and calls render. render runs checkLogin, then either hands a Transform request to
 * AclRequestHandler or writes scripts, a user header, a tab bar and the chosen page's content.
 * Users whose group ids contain "0" get five tabs; everyone else gets only Browse and Search.
 * Calling render without service leaves admin null, so the visitor is treated as logged out.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminPage {

  HttpServletRequest request;
  HttpServletResponse response;
  PrintWriter out = null;

  HttpSession session;
  /**
   * Null means nobody is logged in; service sets it from the session, and checkLogin replaces it
   * on login or logout.
   */
  AdminSession admin = null;

 /**
   * Constructor for AdminPage.
   */
  public AdminPage(HttpServletRequest req, HttpServletResponse resp) {
    request = req;
    response = resp;

    // A writer is taken only when no format parameter is sent; otherwise out stays null.
    if (req.getParameter("format") == null) {
      try {
        out = response.getWriter();      
      } catch (IOException e) {
        throw rethrow(e);
      }
    }
  }

  /* 
   * Generates the html and delegates processing
   */
  public void render() {
    String page = request.getParameter("page");
    
    if (page == null || page.equals("")) { 
      page = "Browse"; 
    }
    
    // checkLogin runs before any page output, because a failed check has already written the login
    // form to the response.
    if (!checkLogin()) {
      return;
    }
    
    // Transform requests skip the HTML page entirely, and AclRequestHandler writes the whole
    // response.
    if (page.equals("Transform")) {
      AclRequestHandler handler = new AclRequestHandler(request, response);
      try {
        handler.dispatch();
      } catch (Exception e) {
        throw rethrow(e);
      }
      return;
    }
    
    renderPageHeader();
    renderHeader();   
        
    if (admin.getGroupIds().contains("0")) {
                renderAdminTabs(page);
            } else {
                renderUserTabs(page);
            }
    // Cache-control meta tags, plus a refresh that sends the browser to index.jsp after 1860
    // seconds, which is 31 minutes.
    out.println("</body><head>\n<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\n<META HTTP-EQUIV=\"author\" CONTENT=\"EXAMPLEVENDOR\">\n<META HTTP-EQUIV=Refresh CONTENT=\"1860; URL=index.jsp\">\n</head>");
  }
  /**
   * renderTabs
   *
   * @param    tabs                String[]
   */
  private void renderTabs(String tabs[], String header) {
    String fntcolr =""; 
    String bgcolr =""; 

    out.println("<body bgcolor=#ffffff text=#000000 link=#0000cc " +

    "vlink=#551a8b alink=#ff0000 >");
    out.println("<center>" +
      "<table border=0 cellspacing=0 " +
       "cellpadding=0><tr>");

    // A spacer cell precedes each tab. The tab equal to header is drawn blue with white text and
    // no link; the others are grey cells linking to xmlacl.jsp with their own name as page.
    for (int i=0; i< tabs.length; i++) {
      
      out.println(
        "<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");

      if (header.equals(tabs[i])) {
        bgcolr = "#3366cc" ; 
        fntcolr = "&nbsp;&nbsp;<font color=#ffffff size=+1>"+ 
          tabs[i] + "</font>&nbsp;&nbsp;"; 
       }
       else {
         bgcolr = "#efefef" ;
         // An unselected ACL tab is written as plain text with no link.
         if (tabs[i].equals("ACL")) {
              fntcolr = "&nbsp;&nbsp;" + tabs[i]+ 
              "&nbsp;&nbsp;";
      	 } else {
         	fntcolr = "&nbsp;&nbsp;<a class=q href=\"xmlacl.jsp?page="  + tabs[i] + "\">"+ 
           	tabs[i] + "</a>&nbsp;&nbsp;";
        }
      }
      // DO Menu Here
          out.println("<td bgcolor="  + bgcolr + " align=center width=120 nowrap>"+ fntcolr + "</td>");

    }

    out.println("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    // colspan 11 covers the cells of the five-tab bar: five spacers, five tabs and the trailing
    // spacer.
    out.print("</tr><tr><td colspan=11 bgcolor=#3366cc>");
    out.println("<img width=1 height=1 /></td></tr>");       
    out.println("</table></center>");
    
  }
    
  /**
   * service
   */
  public void service() {
    

    // getSession(true) creates a session when none exists, so a new visitor has no stored
    // AdminSession and admin becomes null.
    session = request.getSession(true);
    admin  = (AdminSession)session.getAttribute(AdminSession.SESSION_KEY);
    render();

    return;
  }

  /**
   * renderHeader
   */
  private void renderHeader() {
    
      out.println(
        "<table width=\"100%\"><tr><td><a href=\"http://www.portal.example/\"><img src=\"images/begin_xmlacl.gif\" border=0></a></td>"
         + "<td align=right>Logged in as: <b>" + admin.getFirstName() +
         " " + admin.getLastName() + "</b>"
         + "<br><a href=\"" + "xmlacl.jsp" + "?auth=logout\">" +
        "logout</a> " +              
        admin.getUserId() + "</td></tr></table>");
      
  }
  /**
   * renderPageHeader
   */
  private void renderPageHeader() {
    ScriptWriter scriptWriter = new ScriptWriter(out);

    scriptWriter.writeStyleScript();
    scriptWriter.writeMoveFileNameScript();
    scriptWriter.writeCreateDirScript();
    scriptWriter.writeConfirmDeleteScript();
    scriptWriter.writeWhitespaceScript();
    scriptWriter.writeValidNameScript();
  }

  /**
   * renderAdminTabs
   */
  private void renderAdminTabs(String page) {
    String tabs[] =  new String[] {"Users", "Groups","Browse", "Search", "ACL"};
    renderTabs(tabs, page);
    // A page name that matches no tab renders the tab bar with nothing highlighted and no page
    // body.
    if (page.equals("Users")) {
      new UserAdminPage(request, response).processRequest();
    } 
    else 
      if (page.equals("Groups")) {
        new GroupAdminPage(request, response).processRequest();
      } 
      else 
        if (page.equals("Browse")) {
          new FileBrowser(request, response).handleRequest();
        }
        else 
          if (page.equals("Search")) {
            new SearchPage(request, response).process();
          }
          else
            if (page.equals("ACL")) {
              new AclPage(request, response).process();
            }
    
    return;
  }
  /**
   * renderUserTabs
   */
  private void renderUserTabs(String page) {
        String tabs[] =  new String[] {"Browse", "Search"};
        
        renderTabs(tabs, page);

        // A non-admin who asks for Users, Groups or ACL gets the two-tab bar and no body.
        if (page.equals("Browse")) {
          new FileBrowser(request, response).handleRequest();
        }

        else if (page.equals("Search")) {
          new SearchPage(request, response).process();
        }    
    return;
  }
  /**
   * checkLogin
   */
  private boolean checkLogin() {
    String action = request.getParameter("auth");
    
    // A submitted login form builds a new AdminSession. On success its login stores it in the
    // session; on failure it writes the login form.
    if (action != null && action.equals("verifylogin")) { 
      admin = new AdminSession(request, response);
      return admin.login();
    }
    
    // A request with a session user counts as logged in unless it carries auth=logout.
    if (admin != null && (action == null || !action.equals("logout"))) {
      //we are definitely logged in
      return true;
    }
    
    //if *now* is the time to log out then do it:
    admin = new AdminSession(request, response);
    // Reached on logout or when there is no session user: the session is invalidated, the login
    // form is written and render stops.
    admin.logout();
    admin = null;
    
    return false;
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Callers write throw rethrow(e) so the compiler sees a throw at the call site; this method
    // itself never returns normally.
    throw (T) thrown;
  }

}
