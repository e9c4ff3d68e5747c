/*
 * Renders a paged folder listing as HTML for one servlet request, and first carries out any
 * create, upload, save or delete action the request asks for. handleRequest reads the request
 * parameters and resolves the folder path under /data from the session's home path plus dirPath
 * and name. It then builds a DataAccess from the session's access data, runs the chosen action,
 * and writes the breadcrumb, the listing table with its toolbar, and the upload and create forms.
 * The request, the writer, the resolved paths and the store live in fields that these steps share,
 * so handleRequest is the entry point that fills them before any rendering.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileBrowser {

  HttpServletRequest request;

  HttpServletResponse response;

  /**
   * Stays null when the request carries a "format" parameter, because the constructor only fetches
   * it otherwise, and every render method writes through it.
   */
  PrintWriter writer;

  /**
   * Read from the session attribute AdminSession.SESSION_KEY; handleRequest dereferences it for
   * homePath and the DataAccess arguments.
   */
  AdminSession userSession;

  String action;

  String name;

  /**
   * Folder path shown to the user, rooted at "/"; handleRequest extends it with name when name is
   * present.
   */
  String dirPath;

  /**
   * Store path of the folder being listed: "/data", then the home path, then dirPath when name is
   * set.
   */
  String basePath;

  /**
   * Built fresh in each handleRequest call and set back to null once rendering ends, so helper
   * methods only work inside that call.
   */
  DataAccess fileStore;

  /**
   * Static and non-final, so a change affects every instance; it is the number of rows per listing
   * page.
   */
  public static int pageSize = 20;

  public FileBrowser(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
    try {
      // The writer is only obtained when no "format" parameter is sent, and any exception from
      // getWriter is swallowed, leaving writer null.
      if (this.request.getParameter("format") == null)
        writer = response.getWriter();
    }
    catch (Exception e) {}
    // get the user session
    userSession = (AdminSession) this.request.getSession( true ).getAttribute( AdminSession.SESSION_KEY );
  }
  private void renderBrowse() {

    String dname = request.getParameter("name"); // folder name
    String dp = request.getParameter("dirPath"); // folder path name
    // bp is the 1-based index of the first row to show; i2 is computed from bp, pageSize and the
    // entry count.
    String bp = request.getParameter("bp"), ep = request.getParameter("ep");
    // Lists the folder resolved in handleRequest, so basePath must already include dirPath before
    // this runs.
    AclEntry[] entries = fileStore.listChildren(basePath);
    int tot = entries.length;
    String suffix = "", nav = "", inav = "", folderQuery = "";
    int i1, i2;
    long filesize = 0;
    if (dp == null)
      dp = "/";

    i1 = (bp == null ? 1 : Integer.parseInt(bp)); // begin page
    // Example with tot=45 and no bp: i1=1 and 1+20>45 is false, so i2=20; with bp=41, 61>45 gives
    // i2=45.
    i2 = (i1 + pageSize > tot ? tot : i1 + pageSize - 1); // end page
    suffix = (this.name != null) ? (("&name=") + escapeHtml(dname)) : "";
    folderQuery = "page=Browse&dirPath=" + escapeHtml(dp) + suffix;
    writer.println(ScriptWriter.getToggleScript());
    writer.println(ScriptWriter.getToolbarScript());
    writer.println("<form name=\"toolbar\" method=\"post\" action=\"" + 
            "xmlacl.jsp?page=Browse&dirPath=" +
            escapeHtml(dp) + suffix + "\">\n");
    writer.println("<input type=\"hidden\" name=\"action\" value=\"\">\n");
    writer.println("<input type=\"hidden\" name=\"filetype\" value=\"\">\n");
    writer.println("<input type=\"hidden\" name=\"dpath\" value=\"" + escapeHtml(this.dirPath) + "\">\n");
    if (i1 > 1) {
      // Example with i1=21 and i2=40: the previous link gets bp=1, and since 40-20=20 is not above
      // 20, ep=20.
      bp = ((i1 - pageSize) > 0) ? (i1 - (pageSize)) + "" : "1";
      ep = ((i2 - pageSize) > (pageSize)) ? (i2 - (pageSize)) + "" : (pageSize) + "";
      nav = "<a href=\"" + "xmlacl.jsp?" + folderQuery + "&bp=" + bp + "&ep=" + ep + "&action=showFolder \">"
              + "<img src=images/previous.gif alt=\"Previous Page\" title=\"Previous Page\" border=0></a> ";
    }
    if (i2 < tot) {
      bp = (i2 + 1) + "";
      // Example with i2=20 and tot=45: the next link gets bp=21, and since 25>20, ep=40.
      ep = ((tot - i2) > (pageSize)) ? (i2 + (pageSize)) + "" : tot + "";
      inav = ("<a href=\"") + ("xmlacl.jsp?") + (folderQuery) + ("&bp=") + (bp) + ("&ep=") + (ep) + ("&action=showFolder \">")
              + ("<img src=images/next.gif alt=\"Next Page\" title=\"Next Page\" border=0></a> ");
    }
    writer.println("<table width=90%><tr><td align=right>" + nav
            + "<font size=+1>" + i1 + " - " + i2 + " of <b><font color=#991111>"
            + tot + "</font></b></font> " + inav + "</td></tr></table>");
    writer.println("<table cellspacing=0 cellpadding=0 border=0 width=90%>" +
            "<tr bgcolor=#dcdcdc><td>" +
            "<table cellpadding=3 cellspacing=1 border=0 width=100%>" +
            "<tr bgcolor=#ffffcc><th width=24>&nbsp;&nbsp;</th><th width=24>&nbsp;</th><th>Name</th><th>Owner</th>" +
            "<th>Size</th><th>Modified Date</th><th width=24></th></tr>");
    int idx = i1;
    String bhref = "";
    String iname = "";
    filesize = 0;
    String ownerName="";
	// The loop walks 0-based indexes i1-1 up to i2-1 while idx carries the matching 1-based row
	// number printed in the first column.
	for (int i = idx - 1; i < (entries.length) && i < i2; i++, idx++) {
      ownerName ="";
      filesize = 0;
      String ftime = "";
      iname = entries[i].getName();
      int itype = entries[i].getRank(); // 1=folder; 2=file
      // When no inode comes back, the owner, size and date cells stay empty, or 0 for the size.
      Inode inode = fileStore.getINodeContent(basePath, iname, itype);
      if (inode != null) {
      ownerName = inode.getOwner();
        filesize = inode.getSize();
        ftime = inode.getTimeLastModified();
      }
      // Folder links return to Browse with the child name, which the next handleRequest appends to
      // dirPath; file links go to the Transform page.
      String href = itype == 1 ? "?page=Browse&name=" + escapeHtml(iname) + "&action=showFolder&dirPath=" + escapeHtml(dirPath) : "?page=Transform&name=" + escapeHtml(iname) + "&action=showFile&dirPath=" + escapeHtml(dirPath);
      String target = itype == 1 ? "" : "target=ViewXmlFile";
      bhref = "<a " + "href=\"" + "xmlacl.jsp" + href + "\" " + target + ">";

      writer.println("<tr bgcolor=\"" + (i % 2 == 0 ? "#ffffff" : "#eeffff") + "\"><td>" + idx + "</td>"
              + "<td align=middle>" + (itype == 1 ? bhref : "") + "<img alt=" + "\"view " + (itype == 1 ? "folder" : "file") + "\" src=\""
              + "images/" + (itype == 1 ? "folder" : "file") + ".gif\" border=0>" + (itype == 1 ? "</a>" : "") + "</td>"
              + "<td>" + (itype == 1 ? bhref + escapeHtml(iname) + "</a>" : escapeHtml(iname)) + "</td>"
              + "<td><font size=-1>" + escapeHtml(ownerName) + "</font></td>"
              + "<td><font size=-1>" + filesize + "</font></td>"
              + "<td><font size=-1>" + ftime + "</font></td>"
              + "<td><input type=\"radio\" name=\"fname\" value=\"" + escapeHtml(iname) + "\" onClick=\"toggle" + (itype == 1 ? "folder" : "file") + "()\"></td>"
              + "</tr>");
    }
    writer.println("</table></td></tr></table>");
    writer.println("<table width=\"90%\"><tr><td width=\"50%\" align=\"right\">");
    writer.println("<table width=\"100%\"><tr><td width=\"30%\"></td><td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('search','xmlacl.jsp');\"><img border=0 name=\"search\" title=\"Search in\" alt=\"Search in\" src=\"images/search.gif\" width=24 height=24></a></div></td>");
    writer.println("<td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('save','xmlacl.jsp');\"><img border=0 name=\"save\" title=\"Save \" alt=\"Save \" src=\"images/save.gif\" width=24 height=24></a></div></td>");
    writer.println("<td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('edit','xmlacl.jsp');\"><img border=0 name=\"edit\" title=\"Edit \" alt=\"Edit \" src=\"images/edit.gif\" width=24 height=24></a></div></td>");
    writer.println("<td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('delete','xmlacl.jsp');\"><img border=0 name=\"delete\"  title=\"Delete \" alt=\"Delete \" src=\"images/delete.gif\" width=24 height=24></a></div></td></tr></table>");
    writer.println("</td><td align=\"right\"> <table><tr>");
    writer.println("<td width=\"30%\"></td><td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('textdoc','xmlacl.jsp');\"><img border=0 name=\"notepad\" title=\"View as Plain Text\" alt=\"View as Plain Text\" src=\"images/notepad.gif\" width=24 height=24></a></div></td>");
    writer.println("<td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('xmldoc','xmlacl.jsp');\"><img border=0 name=\"xml\" title=\"View as XML Document\" alt=\"View as XML Document\" src=\"images/xml.gif\" width=24 height=24></a></div></td>");
    writer.println("<td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('worddoc','xmlacl.jsp');\"><img border=0 name=\"word\" title=\"View as Word Document\" alt=\"View as Word Document\" src=\"images/word.gif\" width=24 height=24></a></div></td>");
    writer.println("<td width=\"5%\"><div style='display:block'><a href=\"javascript:actionSubmit('pdfdoc','xmlacl.jsp');\"><img border=0 name=\"pdf\" title=\"View as PDF File\" alt=\"View as PDF File\" src=\"images/adobe.gif\" width=24 height=24></a></div></td></tr></table>");
    writer.println("</td></table>\n</form>\n");
    // The upload forms rely on the fields name, dirPath and fileStore set during this request.
    renderUploadForms();
  }
  
  public void handleRequest() {
    action = request.getParameter("action");
    name = request.getParameter("name");
    dirPath = request.getParameter("dirPath");
    String fname = request.getParameter("fname");
    String filetype = request.getParameter("filetype");
    String fileName = request.getParameter("filename");
    // the user's home folder below /data
    basePath = "/data" + ( ( ( userSession.homePath != null ) && ! ( userSession.homePath.equals("/") ) ) ? userSession.homePath : "" );
    System.out.println("Selfname=" + fname + " ----- action:" + action + " ----- dirPath=" + dirPath);

    if (fname != null && action != null) {
      // filetype mirrors the rank used in the listing, where 1 means folder and 2 means file; a
      // missing value gives 0.
      int itype = (filetype == null ? 0 : Integer.parseInt(filetype));
      // These toolbar actions pass through unchanged; none of them matches the dispatch below, so
      // the page is only rendered again.
      if (action.equals("search") || action.equals("save") || action.equals("edit") || action.equals("xmldoc")
              || action.equals("worddoc") || action.equals("textdoc") || action.equals("pdfdoc")) {
      
      } else if (action.equals("delete")) {
        // A delete with any filetype other than 1 or 2 keeps the action "delete", which nothing
        // below dispatches.
        if (itype == 1) {
          action = "deleteFolder";
        } else if (itype == 2) {
          action = "deleteFile";
        }
        fileName = fname;
      }
    }
    // Defaulting dirPath here comes before the name join below, so that the "/" check there never
    // sees null.
    if (dirPath == null || dirPath.equals(""))
      dirPath = "/";
    if (action == null)
      action = "";
    if (name != null) {
      if (action != null)
        dirPath = dirPath.equals("/") ? dirPath + name : dirPath + "/" + name;
      basePath = (basePath + dirPath);
    }
    // The store is created after path resolution and before the actions, and each action runs
    // before rendering, so the listing shows the change.
    fileStore = new DataAccess( userSession.getAccess(), userSession.getGroupMap(), userSession.getUserId() );
    if (action.equals("createFolder")) {
      createFolder();
    } else if (action.equals("uploadFile")) {
      uploadFile();
    } else if(action.equals("saveFile")) {
      saveFile(fileName); 
    }
    else if(action.equals("deleteFolder")) {
      deleteFolder(fileName); 
    }
    else if(action.equals("deleteFile")) {
        deleteFile(fileName); 
     }
    renderPathBar();
    renderBrowse();
    fileStore = null;
  }
  private void createFolder() {

    String cdname = request.getParameter("cdname");
    // The new folder is created directly inside the folder currently listed, under the name typed
    // into the cdname field.
    fileStore.createFolder(basePath, cdname);

  }
  private void deleteFile(String fname) {
    
    fileStore.deleteFileChecked( basePath, dirPath, fname );
  }

  private void deleteFolder(String dname) {
      
   fileStore.deleteFolder(basePath,dname);
  }

  private void renderUploadForms() {
    String onClickcmd = "";
    String pageHref = "";
    // Reads the raw dirPath parameter rather than the resolved field, so the form targets point at
    // the parent path plus name, just as the incoming request did.
    String dirPath = request.getParameter("dirPath");
    String uri = request.getQueryString();
    if (uri == null)
      uri = "";
    if (dirPath == null)
      dirPath = "";
    AclEntry e = null;
    boolean createDenied = false;
    if (dirPath != null && name != null) {
      // The access check only runs when a child name is present; at the home root, e stays null
      // and creation is allowed.
      e = fileStore.getAccess(basePath, name, 1);
    }
    createDenied = e == null ? false : e.isCreateDenied();
    // A blank dirPath is written as "/" in the create form's target.
    pageHref = ("page=Browse&dirPath=") + (dirPath.equals("") ? "/" : escapeHtml(dirPath)) + (name == null ? "" : "&name=" + escapeHtml(name));
    // button to create a new file
    onClickcmd = "javascript:location='" + "xmlacl.jsp"
            + "?page=Transform&action=" + ("newFile") + "&dirPath=" + URLEncoder.encode(this.dirPath) + "&uri="
            + URLEncoder.encode(uri) + "';";
    // forms to upload a file and to create a folder or file, left out when creating is denied
    writer.println(
            ("<p><hr>")
            + (createDenied ? ""
            : ("<form "
            + "name=theForm"
            + " action=\"")
            + ("xmlacl.jsp")
            + ("?")
            + ("page=Browse")
            + (name != null ? "&name=" + escapeHtml(name) : "")
            + ("&action=uploadFile&dirPath=")
            + escapeHtml(dirPath)
            + ("\" method=post ")
            + ("encType=multipart/form-data>"
            + "<table height=30 cellSpacing=0 cellPadding=0 width=750 border=0>" + "<tbody><tr>" + "<td align=right>Upload a file&nbsp;</td>" + "<td><input onblur=moveFileName(this) type=file " + "onchange=moveFileName(this) name=uploadFile width=100></td>" + "<td align=right>Filename&nbsp;</td>" + "<td><input maxLength=90 " + "onchange=stripLeadingTrailingWhitespace(this) name=fileName " + "width=100></td><td align=middle>" + "<input type=submit value=\"Upload New\">" + "</td></tr></tbody></table></form>\n<hr><br>")
            + ("<table width=100% border=0><tr><td>")
            + ("<form "
            + "name=theForm2" // file create page
            + " action=\"")
            + ("xmlacl.jsp")
            + ("?")
            + (pageHref)
            + ("&action=createFolder\" method=post>\n")
            + ("<table height=30 cellSpacing=0 cellPadding=0 width=750 border=0>"
            + "<tbody><tr><td>&nbsp;</td><td>Create a new directory&nbsp;" + "<input maxLength=190 onchange=stripLeadingTrailing" + "Whitespace(this) name=cdname width=100>&nbsp;" + "<input onclick=executeCreateDir() type=button value=Create>" + "</td><td align=center>" + "<input type=button value=\"Create New File\" onClick=\"")
            + (onClickcmd)
            + ("\">")
            + ("</td></tr></table>")
            + ("</td></tr></table>"))
            + ("</td><td>&nbsp;</td></tr></tbody></table></form>"));
  }
  
  /**
   * Both the contents parameter and the file name must be present; otherwise an exception is
   * thrown and passed on unwrapped by rethrow.
   */
  private void saveFile(String fname) {
    try {
      String contents = request.getParameter("contents");
      if(contents!=null && fname!=null) {
    	  fileStore.writeFileChecked( basePath, dirPath, fname, contents );
    	  
      }
      else throw new Exception("Invalid content to save");
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
 
  private void renderPathBar() {

    // The breadcrumb uses the resolved dirPath, which already includes name.
    writer.println("<p>" + FileUtil.buildBreadcrumb(dirPath, "Browse"));
    writer.println("<br>");
    return;
  }

  private void uploadFile() {
    try {
      // Requests that are not POST return without writing anything, so a GET with
      // action=uploadFile only renders the page.
      if (!request.getMethod().equalsIgnoreCase("POST")) {
        return;
      }

      try {
        // Parts are read one at a time from the request body, with a 10 MB limit passed to
        // UploadRequest.
        UploadRequest upload = new UploadRequest(request, 10 * 1024 * 1024); //10MB
        MultipartItem part = null;
        String value = "";
        String fileName = "";
        String mediaType = null;

        while ((part = upload.readNextPart()) != null) {
          String fieldName = part.getFieldName();
          if (part.isFormField()) {
            // Every form field's text overwrites fileName, so the last form field in the body
            // names the stored file.
            fileName = ((InMemoryPart)part).getText();
          } else if (part.isFile()) {
            StreamedResource filePart = (StreamedResource) part;
            mediaType = filePart.getEncoding(); // Content-type
            if (mediaType != null) {
              ByteArrayOutputStream outStream = new ByteArrayOutputStream();
              filePart.writeTo(outStream);
              // The upload is turned into a String with the platform default charset before it is
              // stored.
              value = outStream.toString();
            } else
              throw new Exception("file; name=" + fieldName + "; EMPTY");
          }
        } // end while
        // The file is written only if a file part with a content type was seen; a form with fields
        // only saves nothing.
        if (mediaType != null){
          fileStore.writeFileChecked( basePath, dirPath, fileName, value );
        }
      } catch (IOException e) {
        // Parse failures become a plain Exception with a fixed message, which the outer catch
        // passes on through rethrow.
        throw new Exception("Exception with FileUpload");
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // encodes text for output inside HTML content and attribute values
  private static String escapeHtml(String s) {
    // A null input returns null, which string concatenation then prints as "null".
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        // Example: a<b"c comes out as a&lt;b&quot;c; each character that is not escaped is copied
        // unchanged.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // At call sites T is inferred as RuntimeException, so checked throwables pass through without
    // being wrapped; the declared return type lets callers write "throw rethrow(t)".
    throw (T) thrown;
  }
}
