/*
 * Tests the Search page through one logged-in admin session. setUp gives each test a new database
 * and a /reports folder holding three XML files and one plain text file. The tests then post
 * search forms against that folder, either across every file (empty filename) or limited to one
 * file. They check the result page's HTML for list items and for links to numbered XPath results,
 * which they fetch back through the Transform page.
 */
package com.renleto.xmlacl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The Search tab, by keywords and by XPath, in one document or a folder. */
public class SearchTest {
    /**
     * Replaced in every setUp, so each test logs in against its own new copy of the database.
     */
    Web admin;

    @Before
    public void setUp() throws Exception {
        Web.freshDatabase();
        admin = Web.login("admin", "admin");
        // Creates the folder that every search below names as "/reports".
        admin.post("page=Browse&action=createFolder&dirPath=/", "cdname", "reports");
        String in = "page=Browse&name=reports&action=saveFile&dirPath=/";
        // The keyword test relies on these differences: a.xml has a capitalised "Budget", b.xml a
        // lowercase "budget", c.xml has no such word, and n.txt is not XML.
        admin.post(in, "filename", "a.xml", "contents", "<doc><title>Alpha plan</title><body>Budget</body></doc>");
        admin.post(in, "filename", "b.xml", "contents", "<doc><title>Beta</title><body>budget cut</body></doc>");
        admin.post(in, "filename", "c.xml", "contents", "<doc><title>Gamma</title></doc>");
        admin.post(in, "filename", "n.txt", "contents", "plain budget notes");
    }

    /**
     * Posts the search form with the folder fixed; an empty file name searches the whole folder,
     * and a name limits the search to that one file.
     */
    String search(String type, String file, String text) {
        return admin.post("page=Search", "action", "xpsearch", "folder", "/reports", "filename", file,
                "qtype", type, "srchstr", text);
    }

    @Test
    public void keywords() {
        // The hits show a match regardless of case (a.xml has "Budget") and reach the text file's
        // body too, while c.xml, which lacks the word, is left out.
        String page = search("bykeywords", "", "budget");
        assertTrue(page.contains("<LI><b>a.xml</b>"));
        assertTrue(page.contains("<LI>budget cut"));
        assertFalse(page.contains("<LI><b>c.xml</b>"));
        assertTrue(page.contains("<LI>plain budget notes"));
        page = search("bykeywords", "b.xml", "budget");
        assertTrue(page.contains("<LI><b>b.xml</b>"));
        assertFalse(page.contains("<LI><b>a.xml</b>"));
        // A word found in no file yields no list items at all.
        assertFalse(search("bykeywords", "", "nowhere").contains("<LI>"));
        // The search string is echoed HTML-escaped, so "x<y" comes back as "x&lt;y".
        assertTrue(search("bykeywords", "", "x<y").contains("<b>Search String: </b>x&lt;y"));
    }

    @Test
    public void xpathInFolderAndFile() {
        // m.xml names a DTD in its DOCTYPE, and the XPath search below must still list it.
        admin.post("page=Browse&name=reports&action=saveFile&dirPath=/", "filename", "m.xml", "contents",
                "<!DOCTYPE doc SYSTEM \"doc.dtd\"><doc><title>Memo</title></doc>");
        String page = search("byxpath", "", "//title");
        assertTrue(page.contains("<font size=+1>m.xml</font>"));
        assertTrue(page.contains("<font size=+1>c.xml</font>"));
        // Each match is numbered after its file, so the first title in a.xml is linked as
        // "a.xml-1"; opening it shows the matched element escaped inside a textarea.
        assertTrue(page.contains("name=a.xml-1&action=showSearchFile\">a.xml-1</a>"));
        assertTrue(admin.get("page=Transform&action=showSearchFile&name=a.xml-1")
                .contains("&lt;title&gt;Alpha plan&lt;/title&gt;</textarea>"));
        // Limited to b.xml, the //body result is b.xml-1, and a.xml does not appear even though it
        // also has a body.
        page = search("byxpath", "b.xml", "//body");
        assertTrue(page.contains("name=b.xml-1&action=showSearchFile"));
        assertFalse(page.contains("a.xml"));
        assertTrue(admin.get("page=Transform&action=showSearchFile&name=b.xml-1").contains("budget cut"));
    }
}
