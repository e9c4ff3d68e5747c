/*
 * Serves one admin request per instance for XML document pages. The constructor binds the request,
 * the response and the AdminSession from the session, and dispatch picks a handler from the
 * "action" parameter. The show handlers read the requested document through DataAccess, using the
 * session's access map, group map and user id. Some then run the document through an XSLT
 * stylesheet loaded from "/Access/Stylesheets" and write the result; the PDF path also converts
 * the RTF output to XSL-FO and renders it with FOP. Handlers share the request-derived fields
 * fileName, dirPath and basePath, and basePath must already hold the session root the constructor
 * computed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.novosoft.dc.core.CommonLogger;
import ru.novosoft.dc.core.PicturePool;
import ru.novosoft.dc.rtf2fo.RTF2FO;
import ru.novosoft.dc.rtf2fo.RTF2FOContext;

public class AclRequestHandler {
	
	
	HttpServletRequest request;
	HttpServletResponse response;
	PrintWriter writer;
	/**
	 * Null when the session holds no AdminSession; basePath is then left unset.
	 */
	AdminSession state = null;
	String fileName;
	String dirPath;
	DataAccess service;
	/**
	 * Per-user storage root: "/data" plus the home path, extended by each handler with the
	 * request's dirPath.
	 */
	String basePath;
    /**
     * Shared by all instances, so each PDF render gets its own numbered temp name even under
     * concurrent requests.
     */
    static AtomicInteger imageCount=new AtomicInteger(0);
	public AclRequestHandler() {

	}
	/**
	 * getSession(true) creates a session if none exists, so a first visit yields a new session
	 * whose state lookup returns null.
	 */
	public AclRequestHandler(HttpServletRequest request, HttpServletResponse response) {
			
		this.request = request;
		this.response = response;
		try {
			// The servlet API lets a response hand out only one of getWriter and getOutputStream.
			// When a "format" parameter is present the writer stays null, which leaves the binary
			// stream free for showPdf; handlers that println need it absent.
			if(request.getParameter("format")==null)
				writer = response.getWriter();
		} catch (Exception e) {}
		HttpSession session = this.request.getSession(true);
		state = (AdminSession) session.getAttribute(AdminSession.SESSION_KEY);
		if (state != null) {
			// Example: homePath "/alice" gives "/data/alice"; a null or "/" home gives "/data",
			// not "/data/".
			basePath = "/data" +
				((state.homePath == null || state.homePath.equals("/"))?"":state.homePath);
		}
	}

	/**
	 * Applies the XSLT text in xslt to the XML text in src and returns the output as a string,
	 * collected in memory in a CharArrayWriter.
	 */
	public static String transform(String src, String xslt) throws Exception {
			CharArrayWriter parHtml = new CharArrayWriter();
			StreamResult parRes = new StreamResult(parHtml);
			TransformerFactory factory = TransformerFactory.newInstance();
			StringReader xsltReader = new StringReader(xslt);
			Transformer transformer = factory.newTransformer(new StreamSource(xsltReader));
			StringReader srcReader = new StringReader(src);
			// The parser is built explicitly so its features can be set, and namespace awareness
			// keeps element namespaces visible to stylesheet matching.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// keep external entities and DTDs out of the stored document
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXSource srcSource = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(srcReader));
			transformer.transform(srcSource, parRes);
			return  parHtml.toString();
	}
	/**
	 * Joins dirPath and name into the folder path and edits the file editname inside it. Example:
	 * dirPath "/a", name "b" gives "/a/b"; a missing or "/" dirPath with name "b" gives "/b". The
	 * page is an HTML form that posts the textarea back with action=saveFile.
	 */
	public void showEditForm() {
		String uri = request.getParameter("uri");
		fileName = request.getParameter("name");
		dirPath = request.getParameter("dirPath");
		String editFileName = request.getParameter("editname");
		if(uri == null)	uri = "";
		if(dirPath == null || (dirPath.equals("/")))
			dirPath = "";
		dirPath = dirPath + ((fileName == null)? "" : ("/" +fileName));
		basePath = basePath + dirPath;
		service = new DataAccess(state.getAccess(), state.getGroupMap(), state.getUserId());
		response.setContentType("text/html");
		// The root folder is passed here as "", whereas the show handlers pass "/".
		String contents = service.readFileChecked(basePath,dirPath,editFileName);
		StringBuffer sb = new StringBuffer();
		sb.append("<a href=http://docs-portal.example/><img src=images/begin_xmlacl.gif border=0></a><p>\n");
		sb.append("<form action=\"xmlacl.jsp?");
		sb.append(escapeHtml(uri)+"&action=saveFile\" method=post>\n");
		sb.append("<b>Filename: </b>");
		sb.append("<font face=\"arial, sans-serif\" size=+1>&nbsp;&nbsp;"); 
		sb.append(escapeHtml(dirPath)+"/"+escapeHtml(editFileName)+"</font><br/>\n");
		sb.append("<input type=hidden name=filename ");
		sb.append("value=\"" + escapeHtml(editFileName) + "\">");
		sb.append("<textarea style=\"width:100%\" name=\"contents\" ");
		sb.append("wrap=\"logical\" rows=\"25\" cols=\"80\">" +escapeHtml(contents)+"</textarea>");
		sb.append("<p><center><input type=submit name=saveFile ");
		sb.append("value=\"Save changes to " + escapeHtml(editFileName) + "\">");
		sb.append("&nbsp;&nbsp;&nbsp;");
		sb.append("<input type=button value=\"Cancel Edit\" onClick=");
		// uri sits inside a single-quoted script string within a double-quoted onClick attribute,
		// so it needs the script escape and not just the HTML escape.
		sb.append("\"javascript:location = '" +"xmlacl.jsp" + "?" + escapeScript(uri)+"&action=showFolder"+"';\">");
		sb.append("&nbsp;&nbsp;&nbsp;");
		sb.append("<input type=reset value=Reset>");
		sb.append("</center></form>");
		writer.println(sb.toString());
		service = null;
	}
	/**
	 * Reads without session access data. Any failure is rethrown as a plain Exception carrying
	 * only the message, and a null result becomes an error string instead of null.
	 */
	public String readFile(String dirPath,String fileName) throws Exception {
			String contents = "";
			try {
				service = new DataAccess();
				contents = service.readFile(dirPath,fileName);
			} catch (Exception e)  {
				throw new Exception(e.getMessage());
			}
			service = null;
			return (contents == null)? "Error: Invalid filename" : contents ;
		
	}

	/**
	 * Normalises uri so Cancel returns to the folder view and the form posts a save. Example:
	 * "id=7&action=saveFile" gives the Cancel target "id=7&action=showFolder" and saveUri
	 * "id=7&action=saveFile". "id=7", which has no action, first becomes "id=7&action=showFolder".
	 */
	public void showNewFileForm() {
		String uri = request.getParameter("uri");
		dirPath = request.getParameter("dirPath");
		uri = FileUtil.replaceAll(uri,"action=saveFile","action=showFolder");
		if(uri.indexOf("action=") < 0)
			uri = uri + "&action=showFolder" ;
		if(dirPath == null || (dirPath.equals("/")))
			dirPath = "";
		response.setContentType("text/html");
		String saveUri = FileUtil.replaceAll(uri,"action=showFolder","action=saveFile");
		StringBuffer sb = new StringBuffer();
		sb.append("<a href=http://docs-portal.example/><img src=images/begin_xmlacl.gif border=0></a><p>\n");
		sb.append("<form action=\"xmlacl.jsp?");
		sb.append(escapeHtml(saveUri)+"\" method=post>\n");
		sb.append("<b>New Filename: </b>");
		sb.append("<font face=\"arial, sans-serif\" size=+1>&nbsp;&nbsp;"); 
		sb.append(escapeHtml(dirPath)+"/");
		sb.append("<input type=text name=filename size=30>");
		sb.append("</font><br/>\n");
		sb.append("<textarea style=\"width:100%\" name=\"contents\" ");
		sb.append("wrap=\"logical\" rows=\"25\" cols=\"80\">" +"</textarea>");
		sb.append("<p><center><input type=submit name=newFile ");
		sb.append("value=\"Create New File\">");
		sb.append("&nbsp;&nbsp;&nbsp;");
		sb.append("<input type=button value=\"Cancel Edit\" onClick=");
		sb.append("\"javascript:location = '" +"xmlacl.jsp" + "?" + escapeScript(uri)+"';\">");
		sb.append("</center></form>");
		writer.println(sb.toString());
	}
    /**
     * Converts RTF text to PDF: the RTF2FO converter turns it into an XSL-FO DOM, and the FOP
     * Driver renders that DOM to pdfOut.
     */
    public void renderPdf(String docstring,OutputStream pdfOut) throws Exception {
	String outPath = "result";
	String tempPath = "images"+imageCount.getAndIncrement();
	RTF2FOContext context = RTF2FOContext.prepareContext(System.out);
	CommonLogger logger = context.newLogger(outPath, 3);
	PicturePool pool = context.newPicturePool(tempPath, true);
	DOMImplementationImpl dom = new DOMImplementationImpl();
	try {
	  byte bytes[] = docstring.getBytes("utf-8");
	  InputStream in = new ByteArrayInputStream(bytes);
	  // Several documents may come back; only the first is serialised.
	  Document[] docs = RTF2FO.convert(in, context, logger, pool, dom);
	  logger.close();
	  // The DOM is serialised to a string and back to bytes because the Driver is built from an
	  // InputSource.
	  byte btarray[] = org.apache.axis.utils.XMLUtils.DocumentToString(docs[0]).getBytes("utf-8");
	  InputStream fis = new ByteArrayInputStream(btarray);
	  Driver driver = new Driver(new InputSource(fis), pdfOut);
	  driver.setRenderer(Driver.RENDER_PDF);
	  driver.run();
	  // Closes the caller's stream, so nothing can be written to it afterwards; showPdf passes the
	  // response stream.
	  pdfOut.close();
	  fis = null;
	  driver = null;
	  context = null;
	  logger = null;
	  } catch (Exception e) {
 		// The message is printed to standard output and the same exception is rethrown unchanged.
 		System.out.println(e.getMessage());
		throw e;
	} finally {
	dom = null;
	logger = null;
	context = null;
	// Runs in finally, so the temp folder is removed after both success and failure.
	FileUtil.deleteFolder(tempPath + ".images");
	}
   }
	/**
	 * Writes the access-checked contents of name in dirPath with content type
	 * "application/xmlsave", passing "/" for the root folder.
	 */
	public void saveFile() {
		fileName = request.getParameter("name");
		dirPath = request.getParameter("dirPath");
		if((dirPath == null) || (dirPath.equals("/")))
			dirPath = "";
		basePath = basePath + dirPath;
		service = new DataAccess(state.getAccess(), state.getGroupMap(), state.getUserId());
		response.setContentType("application/xmlsave");
		writer.println(service.readFileChecked(basePath,((dirPath.equals(""))?"/":dirPath),fileName));
	}
	/**
	 * A missing action throws; an unrecognised one matches no branch and writes nothing.
	 */
	public void dispatch() throws Exception {
		String action = request.getParameter("action");
		if(action == null) {
			throw new Exception("Invalid action in Transform!");
		}
		if(action.equals("showFile")) {
			showXml();
		} else if (action.equals("showFileRTF")) {
			showWord();
		} else if (action.equals("showFileTEXT")) {
			showText();
		} else if (action.equals("showFilePDF")) {
			showPdf();
		} else if (action.equals("saveFile")) {
			saveFile();
		} else if (action.equals("editFile")) {
			showEditForm();
		} else if (action.equals("newFile")) {
			showNewFileForm();
		} else if (action.equals("showSearchFile")) {
			showSearchResult();
		}
	}

	/**
	 * Example: dirPath "/reports" with basePath "/data/alice" gives basePath "/data/alice/reports"
	 * and user path "/reports"; dirPath "/" leaves basePath as is and passes "/". Because basePath
	 * is a field that is appended to, this runs once per handler instance.
	 */
	public void showXml() { 
		fileName = request.getParameter("name");
		dirPath = request.getParameter("dirPath");
		if((dirPath == null) || (dirPath.equals("/")))
			dirPath = "";

		basePath = basePath + dirPath;
		service = new DataAccess(state.getAccess(), state.getGroupMap(), state.getUserId());
		response.setContentType("text/xml");
		writer.println(service.readFileChecked (
		    basePath,((dirPath.equals(""))?"/":dirPath),fileName));	
		writer.flush();
		service = null;
	}

	/**
	 * Renders XML to RTF through XML2RTF.xsl, then to PDF through renderPdf. getOutputStream
	 * succeeds only if the constructor skipped getWriter, that is, if the request carried a
	 * "format" parameter.
	 */
	public void showPdf() throws Exception {
		fileName = request.getParameter("name");
		dirPath = request.getParameter("dirPath");
		if((dirPath == null) || (dirPath.equals("/")))
			dirPath = "";
		basePath = basePath + dirPath;
		service = new DataAccess(state.getAccess(), state.getGroupMap(), state.getUserId());
		response.setContentType("application/pdf");
		String filecontent = service.readFileChecked(basePath,((dirPath.equals(""))?"/":dirPath),fileName); 
		String stylesheet = service.readFile("/Access/Stylesheets","XML2RTF.xsl");
		String src = transform(filecontent,stylesheet);
		renderPdf(src,response.getOutputStream());		
		service = null;
		src = null;
	}
	/**
	 * Uses the same XML2RTF transform as showPdf but sends the RTF text through the writer as a
	 * Word document, without the PDF step.
	 */
	public void showWord() throws Exception {
		fileName = request.getParameter("name");
		dirPath = request.getParameter("dirPath");
		if((dirPath == null) || (dirPath.equals("/")))
			dirPath = "";
		basePath = basePath + dirPath;
		service = new DataAccess(state.getAccess(), state.getGroupMap(), state.getUserId());
		response.setContentType("application/msword");
		String filecontent = service.readFileChecked(basePath,((dirPath.equals(""))?"/":dirPath),fileName); 
		String stylesheet = service.readFile("/Access/Stylesheets","XML2RTF.xsl");
		String src = transform(filecontent,stylesheet);
		writer.println(src);
		writer.flush();
		service = null;
	}
	/**
	 * Reads name from the per-user folder "/Search/<userId>". It builds DataAccess from the user
	 * id alone, calls readFile instead of readFileChecked, and ignores dirPath.
	 */
	public void showSearchResult() {
		fileName = request.getParameter("name");
		String user = "/Search/"+state.getUserId();
		service = new DataAccess(state.getUserId());
		response.setContentType("text/html");
		StringBuffer sb = new StringBuffer(); 

		sb.append("<a href=http://docs-portal.example/><img src=images/begin_xmlacl.gif border=0></a><p>\n");
		sb.append("<form action=\"xmlacl.jsp\" method=post>\n");
		sb.append("<b>Filename: </b>");
		sb.append("<font face=\"arial, sans-serif\" size=+1>&nbsp;&nbsp;"); 
			sb.append(escapeHtml(fileName)+"</font><br/>\n");
			sb.append("<textarea style=\"width:100%\" name=\"contents\" ");
			sb.append("wrap=\"logical\" rows=\"25\" cols=\"80\">" +
				escapeHtml(service.readFile(user,fileName))+"</textarea>");
			sb.append("</form>");
			writer.println(sb.toString());
			service = null;
	}
	/**
	 * Renders the document to plain text through XML2TEXT.xsl.
	 */
	public void showText() throws Exception {
		fileName = request.getParameter("name");
		dirPath = request.getParameter("dirPath");
		if((dirPath == null) || (dirPath.equals("/")))
			dirPath = "";
		basePath = basePath + dirPath;
		service = new DataAccess(state.getAccess(), state.getGroupMap(), state.getUserId());
		response.setContentType("text/plain");
		String filecontent = service.readFileChecked(basePath,((dirPath.equals(""))?"/":dirPath),fileName); 
		String stylesheet = service.readFile("/Access/Stylesheets","XML2TEXT.xsl");
		String src = transform(filecontent,stylesheet);
		writer.println(src);
		writer.flush();
		service = null;
	}

	// Escapes text for HTML content and quoted attribute values
	public static String escapeHtml(String text) {
		// "&" is replaced first so the ampersands in entities added later are not escaped again:
		// "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null argument becomes the text "null".
		String value = String.valueOf(text);
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	// Escapes text for a single-quoted JavaScript string inside an HTML attribute
	static String escapeScript(String text) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled in turn. Example: it's becomes it\'s and then it\&#39;s, which the browser
		// decodes back to it\'s before the script runs.
		return escapeHtml(String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'"));
	}

}
