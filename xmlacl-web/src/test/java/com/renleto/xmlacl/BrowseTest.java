/*
 * Covers the Browse tab and the Transform views: creating folders, multipart upload, creating and
 * editing files through the forms the pages return, deleting, paging a long root listing, and
 * rendering one document as XML, RTF, text and PDF with the matching content types. Forms are
 * followed as a browser would: the post target is cut from the HTML between xmlacl.jsp? and the
 * closing quote, and &amp; is turned back into & before posting.
 */
package com.renleto.xmlacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The Browse tab and the document views. */
public class BrowseTest {
    /**
     * The braces in the title check RTF escaping; they must come out as backslash-brace.
     */
    static final String DOC = "<?xml version=\"1.0\"?><report><title>Quarterly {Report}</title>"
            + "<para>Sales went up.</para><para>Costs went down.</para></report>";

    Web admin;

    @Before
    public void setUp() throws Exception {
        Web.freshDatabase();
        admin = Web.login("admin", "admin");
    }

    /**
     * Builds one part with CRLF line ends; a file part adds filename and Content-Type. The final
     * CRLF separates the part from the next delimiter and is not content. Callers close the body
     * with --boundary--.
     */
    static String part(String boundary, String name, String file, String type, String content) {
        return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: " + type)
                + "\r\n\r\n" + content + "\r\n";
    }

    @Test
    public void folderUploadNewFileEditAndDelete() {
        String page = admin.post("page=Browse&action=createFolder&dirPath=/", "cdname", "reports");
        assertTrue(page.contains("showFolder&dirPath=/\" >reports</a></td><td><font size=-1>admin</font>"));
        String in = "page=Browse&name=reports&action=showFolder&dirPath=/";
        assertTrue(admin.get(in).contains("name=theForm "));

        String b = "----xmlacl7";
        page = admin.upload("page=Browse&name=reports&action=uploadFile&dirPath=/", b,
                part(b, "uploadFile", "q1.xml", "text/xml", DOC) + part(b, "fileName", null, null, "q1.xml")
                + "--" + b + "--\r\n");
        // The listed size must equal DOC.length(), so exactly the part body was stored, without
        // the trailing CRLF.
        assertTrue(page.contains("<td>q1.xml</td><td><font size=-1>admin</font></td><td><font size=-1>"
                + DOC.length() + "</font>"));
        assertTrue(admin.get("page=Transform&action=showFile&name=q1.xml&dirPath=/reports").contains("Sales went up."));

        String form = admin.get("page=Transform&action=newFile&dirPath=/reports&uri=page%3DBrowse%26dirPath%3D%2F%26name%3Dreports");
        // 11 is the length of xmlacl.jsp?, so the target starts right after the question mark.
        String target = form.substring(form.indexOf("xmlacl.jsp?") + 11, form.indexOf("\" method=post"));
        admin.post(target.replace("&amp;", "&"), "filename", "notes.xml", "contents", "<notes>one</notes>");
        form = admin.get("page=Transform&action=editFile&editname=notes.xml&dirPath=/reports"
                + "&uri=page%3DBrowse%26dirPath%3D%2F%26name%3Dreports");
        assertTrue(form.contains("&lt;notes&gt;one&lt;/notes&gt;</textarea>"));
        target = form.substring(form.indexOf("xmlacl.jsp?") + 11, form.indexOf("\" method=post"));
        // 21 is the length of name=filename value=" including the quote, so the hidden filename
        // the edit form carries is sent back unchanged.
        String hidden = form.substring(form.indexOf("name=filename value=\"") + 21, form.indexOf("\"><textarea"));
        page = admin.post(target.replace("&amp;", "&"), "filename", hidden, "contents", "<notes>two</notes>");
        // Takes the newFile link on the page after saving: the query runs from the ? before it to
        // the '; that ends the JavaScript string.
        int at = page.indexOf("action=newFile");
        String link = page.substring(page.lastIndexOf("?", at) + 1, page.indexOf("';", at));
        form = admin.get(link);
        target = form.substring(form.indexOf("xmlacl.jsp?") + 11, form.indexOf("\" method=post"));
        admin.post(target.replace("&amp;", "&"), "filename", "b.xml", "contents", "<b/>");
        page = admin.post(target.replace("&amp;", "&"), "filename", "R&D.xml", "contents", "<r/>");
        // The ampersand in the name is escaped in the listing, and size 4 is the length of <r/>.
        assertTrue(page.contains("<td>R&amp;D.xml</td><td><font size=-1>admin</font></td><td><font size=-1>4</font>"));
        assertEquals("<notes>two</notes>\n",
                admin.get("page=Transform&action=showFile&name=notes.xml&dirPath=/reports"));
        assertEquals("<b/>\n", admin.get("page=Transform&action=showFile&name=b.xml&dirPath=/reports"));

        // Posts the fields the toolbar form sends: filetype 2 deletes a file, 1 a folder.
        page = admin.post("page=Browse&dirPath=/&name=reports", "action", "delete", "filetype", "2", "fname", "notes.xml", "dpath", "/reports");
        assertFalse(page.contains("notes.xml"));
        assertTrue(page.contains("q1.xml"));
        page = admin.post("page=Browse&dirPath=/", "action", "delete", "filetype", "1", "fname", "reports", "dpath", "/");
        assertFalse(page.contains("reports"));
    }

    @Test
    public void emptyUploadIsRefusedAndLongFoldersArePaged() {
        String b = "xyz";
        // A file part with an empty filename and empty body must be refused with a message
        // containing EMPTY; reaching the throw means it was taken.
        try {
            admin.upload("page=Browse&action=uploadFile&dirPath=/", b,
                    part(b, "uploadFile", "", "application/octet-stream", "") + part(b, "fileName", null, null, "x")
                    + "--" + b + "--\r\n");
            throw new AssertionError("an empty file field was taken");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("EMPTY"));
        }
        // The 18 saved files bring the root to 21 entries, and the first page shows 1 - 20.
        for (int i = 0; i < 18; i++) {
            admin.post("page=Browse&action=saveFile&dirPath=/", "filename", "f" + (100 + i), "contents", "<a/>");
        }
        String page = admin.get("page=Browse");
        assertTrue(page.contains("1 - 20 of <b><font color=#991111>21</font>"));
        // The quotes make the match exact; f117 only appears on the page that starts at bp=21.
        assertFalse(page.contains("\"f117\""));
        page = admin.get("page=Browse&dirPath=/&bp=21&ep=21&action=showFolder");
        assertTrue(page.contains("21 - 21 of"));
        assertTrue(page.contains("\"f117\""));
    }

    @Test
    public void documentViews() throws Exception {
        admin.post("page=Browse&action=saveFile&dirPath=/", "filename", "q1.xml", "contents", DOC);
        String q = "&name=q1.xml&dirPath=/";
        assertTrue(admin.get("page=Transform&action=showFile" + q).startsWith(DOC));
        assertEquals("text/xml", admin.contentType);
        String rtf = admin.get("page=Transform&action=showFileRTF" + q);
        assertEquals("application/msword", admin.contentType);
        assertTrue(rtf.startsWith("{\\rtf1"));
        assertTrue(rtf.contains("Quarterly \\{Report\\}\\par"));
        String text = admin.get("page=Transform&action=showFileTEXT" + q);
        assertTrue(text.contains("Sales went up.\nCosts went down."));
        admin.get("page=Transform&action=showFilePDF&format=pdf" + q);
        assertEquals("application/pdf", admin.contentType);
        // Decoding as ISO-8859-1 maps each byte to one char, so the PDF's start and end markers
        // can be compared as text.
        String pdf = new String(admin.bytes, "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        assertTrue(admin.get("page=Transform&action=saveFile" + q).startsWith(DOC));
        assertEquals("application/xmlsave", admin.contentType);
        // The DOCTYPE names an external DTD; the text view must still show the element content.
        admin.post("page=Browse&action=saveFile&dirPath=/", "filename", "memo.xml", "contents",
                "<!DOCTYPE memo SYSTEM \"memo.dtd\"><memo>hello memo</memo>");
        assertTrue(admin.get("page=Transform&action=showFileTEXT&name=memo.xml&dirPath=/").contains("hello memo"));
    }
}
