/*
 * Activates a pending user account from the "user" and "key" request parameters. The page looks
 * the user up among the document names in the /Access/Users collection through DataAccess and
 * loads that user's /user/status property. When the status equals the key, it clears the status,
 * stamps the last-modified time, creates the user's home folder, copies a sample document into it
 * and renders a success page. A wrong key gives an invalid-userid page. An empty status redirects
 * to the portal index. An unknown user gets a page of blank lines only.
 */
package org.apache.jsp;

import unnamed.DataAccess;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

public class verify_jsp extends org.apache.jasper.runtime.HttpJspBase {


  /**
   * Returns the shared static Vector itself, not a copy, so callers see and can change the one
   * list holding /confirm.html.
   */
  public List getIncludes() {

    return _jspx_includes;

  }


  /**
   * Filled once in the static initializer with a single entry, which is why it is created with
   * capacity 1.
   */
  private static java.util.Vector _jspx_includes;

  static {
    _jspx_includes = new java.util.Vector(1);
    _jspx_includes.add("/confirm.html");
  }

  /**
   * Gets a page context for each request, writes through its buffered JspWriter, and releases the
   * context in the finally block on every path.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments ask for no error page, a session, an 8192-character buffer and autoflush.
      // Output stays buffered, so the redirect further down can still set headers after the
      // leading newlines are written.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\n");
      out.write("\n");
      out.write("\n");


	String validuser = request.getParameter("user");
	String validkey = request.getParameter("key");
	// Becomes 1 only when a stored document name exactly equals the user parameter. Any other
	// value leaves the account untouched.
	int flag =0;
	try
	{
		DataAccess db = new DataAccess();
        String existfiles[] = db.listDocuments("/Access/Users");
		for(int i=0;i<existfiles.length;i++)
		{
			String exfile = existfiles[i];
			// compareTo returning 0 is an exact, case-sensitive match, and the loop stops at the
			// first one.
			if(exfile.compareTo(validuser)==0) {flag=1;break;}
		}
		if(flag!=1){
                    db = null ;
                    }
		else
		{
		Hashtable userinfo = new Hashtable();
                // Seeds the table with the one property path to read, and the same key is read
                // back after loadProperties.
                userinfo.put("/user/status","");
                db.loadProperties("/Access/Users",validuser,userinfo);
		// a non-empty status holds the pending activation key
		String status = (String) userinfo.get("/user/status");
		
		// With an empty status, the else branch sends the visitor to the portal index instead of
		// running activation again.
		if(status.length()!=0)
		{
			if(status.compareTo(validkey)==0)
			{
				// Uses a 12-hour clock with an AM/PM marker, in the default locale and time zone.
				SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
                String modified = dateformat.format(new java.util.Date());
                // A single XUpdate write sets /user/lastmodified and empties /user/status. Because
                // the status is now empty, a later visit with the same key takes the redirect
                // branch.
                String upstr=new  StringBuffer()
                  .append("<xu:modifications version=\"1.0\" xmlns:xu=\"http://www.xmldb.org/xupdate\">")
                  .append("<xu:update select=\"/user/lastmodified\">")
                  .append(modified)
                  .append("</xu:update>")
                  .append("<xu:update select=\"/user/status\"></xu:update>")
                  .append("</xu:modifications>")
                  .toString();
      			db.writeProperties("/Access/Users",validuser,upstr);
			
				// The home folder is /data/home/ followed by the user name. The sample read from
				// /Access/Documents is written there under the same name, SampleDoc.
				db.createFolder("/data/home",validuser);
				String content = db.readFile("/Access/Documents","SampleDoc");
				db.writeFile(new StringBuffer().append("/data/home/").append(validuser).toString(),"SampleDoc",content);
				
				
      out.write("\n");
      out.write("                  ");
      out.write("<html>");
      out.write("\n");
      out.write("<head>");
      out.write("\n");
      out.write("<script language=\"javascript\">");
      out.write("\n");
      out.write("function doRedirect()");
      out.write("\n");
      out.write("{");
      out.write("\n");
      out.write("      ");
      out.write("\n");
      out.write("    window.location.replace(\"/index.jsp\");");
      out.write("\n");
      out.write("    ");
      out.write("\n");
      out.write("}");
      out.write("\n");
      out.write("function ask()");
      out.write("\n");
      out.write("{");
      out.write("\n");
      out.write("     alert(\" Now you can start using XMLAcl and eWord.\"+'\\n'+\" Login to XMLAcl with your username and password.\");");
      out.write("\n");
      out.write("      ");
      out.write("\n");
      out.write("      doRedirect();");
      out.write("\n\n");
      out.write("}");
      out.write("\n");
      // The visible body is built as a JavaScript string and written with document.write. Its
      // onLoad calls ask(), which shows an alert and then uses location.replace so the verify URL
      // is not kept in the browser history.
      out.write("var str=\"");
      out.write("<html>");
      out.write("<body onLoad=\\\"ask()\\\">");
      out.write("<center>");
      out.write("<br>");
      out.write("<img src=\\\"images/begin_xmlacl.gif\\\" border=0>\";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<br>");
      out.write("<br>");
      out.write("<font size=5 color=red>Registration Successful");
      out.write("</font>");
      out.write("<br>");
      out.write("<br>\";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>");
      out.write("<font color=#330099>\";");
      out.write("\n    str+=\"To know more about XMLAcl visit  \"; ");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<a href=\\\"http://www.portal.example\\\">www.portal.example");
      out.write("</a>\";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<br>");
      out.write("<br>To know about our other products visit  \";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<a href=\\\"http://www.vendor.example\\\">www.vendor.example");
      out.write("</a>\";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<br>");
      out.write("<br>Send your queries to  \";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<a href=\\\"mailto: support@vendor.example\\\">Support@vendor.example");
      out.write("</a>");
      out.write("</font>\";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<br>");
      out.write("<br>");
      out.write("<br>\";");
      out.write("\n");
      out.write("    str+=\"");
      out.write("<img src=\\\"images/end_xmlacl.gif\\\" border=0>");
      out.write("</center>\";");
      out.write("\n");
      out.write("    document.write(str);");
      out.write("\n");
      out.write("</script>");
      out.write("\n");
      out.write("</head>");
      out.write("\n");
      out.write("</html>");
      out.write("\n");
      out.write("\n               ");


			}
			else
			{
				// Reached when a status is pending but differs from the key. The three prints give
				// a header image, a message with a register link, and a footer image.
				out.print("<center><a href=\"http://app.vendor.example/\"><img src=\"images/begin_xmlacl.gif\" border=0></a></center>");
 				out.print("<center><br><br><font size=4 color=red>Invalid userid</font><br><br><font color=#330099>To get a new user id for using XMLAcl, click on the link below and register.<br><br><a href=\"http://www.portal.example/selfregister.jsp\"> Register now</a></font></center>");
				out.print("<br><br><br><center><a href=\"http://app.vendor.example/\"><img src=\"images/end_xmlacl.gif\" border=0></a></center>");

			}
		}
		else
		{
			// The return skips the remaining page output once the redirect is issued.
			response.sendRedirect("http://www.portal.example/index.jsp");
			return;

		}
		db = null;
		}

	}
	catch(Exception ex)
	{
		// Any exception from the lookup, the property calls or the file copy is written into the
		// page as its message text, and processing then goes on to the trailing newline.
		out.println(ex.getMessage());
	}

      out.write("\n");
    } catch (Throwable t) {
      // For throwables that escape, any buffered partial output is cleared before
      // handlePageException takes over.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Pairs with getPageContext and runs whether the page completed, redirected or failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
