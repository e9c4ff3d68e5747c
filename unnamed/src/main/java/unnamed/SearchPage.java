package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides pages for searching both for particular keywords across all
 * the XML documents in a hierarchy of folders and for running actual XPath
 * queries within the document. Depending on the submitted values, the search
 * is run against one document or against all the documents in the folder.
 *
 */
public class SearchPage {
   HttpServletRequest request;
   HttpServletResponse response;
   PrintWriter writer;
   AdminSession session;
   String folder;
   String fileName;
   String searchString;
   String queryType;
   String action;
   String dbPath;
   DataAccess xmlQuery;

/**
 * SearchPage constructor. Gets the writer from the response
 * and fetches the admin session from the HTTP session.
 * @param req HttpRequest pointer
 * @param resp HttpResponse pointer
*/
  public SearchPage ( HttpServletRequest req, HttpServletResponse resp)
  {
    request = req;
    response = resp;
    try {
      writer=resp.getWriter();
    } catch (IOException e) {
      throw rethrowUnchecked(e);
    }
    session=(AdminSession) request.getSession(true).getAttribute(AdminSession.SESSION_KEY);
  }

/**
 * Re-displays the XPath Query page and obtains the parameters for the get
 * or post operation
 */
public void process() {
    // Look for the required parameters.  If these don't exist,
    // then the user hasn't submitted the search form.
    
    folder = request.getParameter("folder");
    fileName = request.getParameter("filename");
    searchString = request.getParameter("srchstr");
    queryType = request.getParameter("qtype");
    

     if(folder == null) {
        folder="/";
      }
    else {
        folder = folder.trim();
    }
    if(fileName== null) {
        fileName="";
      }
    else {
        fileName = fileName.trim();
    }
    if (searchString== null || searchString.equals("")) {
        searchString = "/";
    }
    else {
        searchString=searchString.trim();
    }
    action = request.getParameter("action");
    
    // If the required parameters don't exist then we print out the
    // search form.
    if (action == null) {
      printSearchForm();
      return;
    }
    // Display the form, perform the search and display the results
    dbPath =new StringBuffer("/data").append((session.homePath == null || session.homePath.equals("/")) ? "" : session.homePath).append(folder).toString();
    System.out.println(new StringBuffer("DBPATH=").append(dbPath).toString());
    xmlQuery=new DataAccess (session.getAccess(), session.getGroupMap(), session.getUserId());
    printSearchForm();
      if(action.equals("xpsearch"))  {
    if(queryType.equals("bykeywords"))  {
     showKeywordResults();
    } else {
     showXPathResults();
    }
 }
    xmlQuery=null;
  }

/**
 * Performs a simple keyword search against the contents of an xml file or
 * each of the documents contained in the folder.
 */
public void showKeywordResults() {
      XmlTextSearcher xmlSearcher = new XmlTextSearcher();
      Vector vecResults=null;
      writer.println(new StringBuffer("<p><b>Folder: </b>").append(AclRequestHandler.escapeHtml(folder)).toString());
      writer.println(new StringBuffer("<br><b>Search String: </b>").append(AclRequestHandler.escapeHtml(searchString)).toString());
      writer.println("<UL>");
    // If the fileName is blank then we search through all the documents in the folder.
    if (fileName.equals("")) {
       String[] fileList=xmlQuery.listDocuments(dbPath);
          for (int i=0; i<fileList.length; i++) {
            vecResults = xmlSearcher.findMatchingText(xmlQuery.readFile(dbPath,fileList[i]), searchString);
            // if the results are not null then print out the search results for this document
            if(vecResults!=null) {
              writer.println(new StringBuffer("<LI><b>").append(fileList[i]).append("</b>").toString());
              writer.println("&nbsp;&nbsp;&nbsp;&nbsp;");
              writer.println(new StringBuffer("<a href=\"xmlacl.jsp?page=Transform&name=").append(fileList[i]).append("&action=showFileTEXT&dirPath=").append(AclRequestHandler.escapeHtml(folder)).append("\" target=ViewTextFile>").toString());
              writer.println("<img border=0 alt=\"View as Plain Text\" title=\"View as Plain Text\" src=\"images/notepad.gif\" width=24 height=24></a>&nbsp;&nbsp;&nbsp;");
              writer.println(new StringBuffer("<a href=\"xmlacl.jsp?page=Transform&name=").append(fileList[i]).append("&action=showFile&dirPath=").append(AclRequestHandler.escapeHtml(folder)).append("\" target=ViewXmlFile>").toString());
              writer.println("<img border=0 alt=\"View as XML Document\" title=\"View as XML Document\" src=\"images/xml.gif\" width=24 height=24></a>&nbsp;&nbsp;&nbsp;");
              writer.println(new StringBuffer("<a href=\"xmlacl.jsp?page=Transform&name=").append(fileList[i]).append("&action=showFileRTF&dirPath=").append(AclRequestHandler.escapeHtml(folder)).append("\" target=ViewRTFFile>").toString());
               writer.println("<img border=0 alt=\"View as Word Document\" title=\"View as Word Document\" src=\"images/word.gif\" width=24 height=24></a>&nbsp;&nbsp;&nbsp;");
              writer.println("<img border=0 alt=\"View as PDF File\" title=\"View as PDF File\" src=\"images/adobe.gif\" width=24 height=24>");
              writer.println("<UL>");
              for(int j = 0; j < vecResults.size( ); j++) {
                writer.println(new StringBuffer("<LI>").append(vecResults.elementAt(j)).toString());
                writer.flush();
              }
              writer.println("</UL><p>");
         }
      }
   }
   else
   {
      vecResults = xmlSearcher.findMatchingText(xmlQuery.readFile(dbPath,fileName), searchString);
      if(vecResults != null)
      {
       writer.println(new StringBuffer("<LI><b>").append(AclRequestHandler.escapeHtml(fileName)).append("</b>").toString());
       writer.println("&nbsp;&nbsp;&nbsp;&nbsp;");
       writer.println("<img border=0 alt=\"View as Plain Text\" src=\"images/notepad.gif\" width=24 height=24>&nbsp;&nbsp;&nbsp;");
       writer.println(new StringBuffer("<a href=\"xmlacl.jsp?page=Transform&name=").append(AclRequestHandler.escapeHtml(fileName)).append("&action=showFile&dirPath=").append(AclRequestHandler.escapeHtml(folder)).append("\" target=ViewXmlFile>").toString());
       writer.println("<img border=0 alt=\"View as XML Document\" src=\"images/xml.gif\" width=24 height=24></a>&nbsp;&nbsp;&nbsp;");
       writer.println(new StringBuffer("<a href=\"xmlacl.jsp?page=Transform&name=").append(AclRequestHandler.escapeHtml(fileName)).append("&action=showFileRTF&dirPath=").append(AclRequestHandler.escapeHtml(folder)).append("\" target=ViewXmlFile2>").toString());
       writer.println("<img border=0 alt=\"View as Word Document\" src=\"images/word.gif\" width=24 height=24></a>&nbsp;&nbsp;&nbsp;");
       writer.println("<img border=0 alt=\"View as PDF File\" src=\"images/adobe.gif\" width=24 height=24>");
       writer.println("<UL>");
       for(int i = 0; i < vecResults.size( ); i++) {
         writer.println(new StringBuffer("<LI>").append(vecResults.elementAt(i)).toString());
       }
       writer.println("</UL>");
    }
   }
   writer.println("</UL><hr>");
   xmlSearcher=null;
   vecResults=null;
}
/**
 * Prints a form for searching through all the database either for particular
 * words or for running a more selective XPath Query
 */
public void printSearchForm() {
      writer.println(new StringBuffer("<p><center>\n<form name=xpathquery action=\"xmlacl.jsp?page=Search\" method=post>\n<input type=hidden name=action value=xpsearch>\n<table cellspacing=0 cellpadding=2 border=0><tr bgcolor=#dccccc><td><table cellpadding=3 cellspacing=0 border=0 width=100%><tr bgcolor=#ffffcc><th colspan=2></th></tr><tr bgcolor=#ffffff><td align=right><font color=#3333dd><b>Folder Name:</b></font></td><td><input name=folder value=\"").append(AclRequestHandler.escapeHtml(folder)).append("\" ").append("type=text value=/ size=60/></td></tr>").append("<tr bgcolor=#ffffff><td align=right>").append("<font color=#3333dd><b>Filename:</b></font></td>").append("<td><input name=filename value=\"").append(AclRequestHandler.escapeHtml(fileName)).append("\"").append(" type=text size=60/>").append("<font size=-2 color=#ff1111>Blank will search in").append(" all the documents.</font></td></tr>").append("<tr bgcolor=#ffffff><td align=right></td>").append("<td><b>Search Using:</b>&nbsp;&nbsp; <input name=\"qtype\" value=\"bykeywords\" ").append("type=\"radio\" checked>").append("Keywords &nbsp;&nbsp;&nbsp;&nbsp;").append("<input name=\"qtype\" value=\"byxpath\" type=radio>").append("XPath Query</td></tr>").append("<tr bgcolor=#ffffff><td align=right>").append("<font color=#3333dd><b>Search String:</b></font></td>").append("<td><input name=\"srchstr\" type=text size=60/></td></tr>").append("<tr bgcolor=#ffffff><td colspan=2>").append("&nbsp;&nbsp;</td></tr><tr bgcolor=#ffffff>").append("<td align=center colspan=2><input name=query ").append("value=\"Search Document/s\" type=submit width=30/>").append("</td></tr></table></td></tr></table></form></center>").toString());
 }

 /**
 * Runs an XPath Query against an xml document or all the documents contained in a
 * directory and prints out the results.
 */
 public void showXPathResults() {
   AclEntry[] fileList;

    if (fileName.equals("")) {
      fileList=xmlQuery.listChildren(dbPath);
    } else {
      fileList = new AclEntry[1];
      fileList[0] = new AclEntry(fileName, 2);
    }

    int fileListLen=fileList.length;
    String startingPoint = new StringBuffer("/Search/").append(session.getUserId()).toString();
    DataAccess resultStore=new DataAccess(session.getUserId());


    writer.println(new StringBuffer("<p><b>Folder: </b><font size=+1>").append(AclRequestHandler.escapeHtml(folder)).append("</font>&nbsp;&nbsp;&nbsp;&nbsp").append("<b>XPath: </b>").append(AclRequestHandler.escapeHtml(searchString)).toString());
    for (int i=0; i<fileListLen; i++) {
        if (fileList[i].getRank()!=1) {
            String docName=fileList[i].getName();
            String[] matches=xmlQuery.queryDocuments(dbPath, docName, searchString);
            if(matches!=null)
            {
               writer.println(new StringBuffer("<p><dl><dt><b>File: </b><font size=+1>").append(docName).append("</font>").toString());
                int matchCount=matches.length;
                for(int x=0; x<matchCount; x++) {
                   String resultName=new StringBuffer(String.valueOf(docName)).append("-").append(String.valueOf(x+1)).toString();
                   resultStore.writeFile(startingPoint, resultName, matches[x]);
                   writer.println(new StringBuffer("<dd><a href=\"xmlacl.jsp?page=Transform&name=").append(resultName).append("&action=showSearchFile\">").append(resultName).append("</a></dd>").toString());
                }
                writer.println("</dl>");
          }
       }
    }
    resultStore=null;
 }

 // Throws a checked exception without declaring it.
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
 }
}
