/*
 * Drives XMLSOAPAdapter directly, with no HTTP involved. Each request is a single XML element
 * whose attributes carry the function, folder, name, type and credentials, and the content travels
 * as a separate argument. setUp seeds a new database before every test. storedUserRequests walks
 * the admin through creating, saving, reading, listing and deleting, then checks refusals.
 * resumesUser checks a user restricted to a few documents, and otherForms covers the adapter's
 * other request forms. Refusals arrive as exceptions, and fault collects their messages.
 */
package com.renleto.xmlacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.renleto.xmlacl.soap.XMLSOAPAdapter;

import unnamed.DataAccess;

/** The SOAP service's requests. */
public class SoapTest {

    @Before
    public void setUp() throws Exception {
        Web.freshDatabase();
    }

    /**
     * The request element is built by plain concatenation, so callers must pass attribute values
     * already XML-escaped, as "R&amp;D.xml" is below. The tests use type "1" for folders and "2"
     * for files.
     */
    static String call(String function, String dir, String name, String type, String user, String password,
            String content) {
        return new XMLSOAPAdapter().sendRequest("<" + function + " dir=\"" + dir + "\" name=\"" + name + "\" type=\""
                + type + "\" username=\"" + user + "\" password=\"" + password + "\"/>", content);
    }

    static String admin(String function, String dir, String name, String type, String content) {
        return call(function, dir, name, type, "admin", "admin", content);
    }

    /**
     * Sends a file request with a dummy "<r/>" body and returns the thrown exception's message; if
     * nothing is thrown, fail ends the test, so the trailing return is never reached.
     */
    static String fault(String function, String dir, String name, String user, String password) {
        try {
            call(function, dir, name, "2", user, password, "<r/>");
        } catch (Exception e) {
            return e.getMessage();
        }
        fail(function + " was not refused");
        return null;
    }

    @Test
    public void storedUserRequests() throws Exception {
        assertEquals("<success/>", admin("createFolder", "/", "letters", "1", null));
        assertEquals("<success/>", admin("saveFile", "/letters", "a.xml", "2", "<letter>Dear</letter>"));
        assertEquals("<letter>Dear</letter>", admin("getContent", "/letters", "a.xml", "2", null));
        // Folders appear in the listing with type="1".
        assertTrue(admin("getFiles", "/", "", "1", null).contains("<file name=\"letters\" type=\"1\""));
        // The name is escaped only for the request attribute; the stored file is named "R&D.xml".
        assertEquals("<success/>", admin("saveFile", "/letters", "R&amp;D.xml", "2", "<r/>"));
        // Parsing the listing decodes "&amp;", so the names compare as plain text, and the
        // assertion also pins which of the two files comes first.
        Element files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(admin("getFiles", "/letters", "", "1", null)))).getDocumentElement();
        assertEquals("R&D.xml a.xml", ((Element) files.getFirstChild()).getAttribute("name") + " "
                + ((Element) files.getLastChild()).getAttribute("name"));
        // The file saved over SOAP shows up on the web Browse page, so both paths read the same
        // store.
        assertTrue(Web.login("admin", "admin").get("page=Browse&name=letters&action=showFolder&dirPath=/")
                .contains("<td>a.xml</td>"));
        // A rename without a new name returns an empty string rather than success, and the file is
        // still there for the delete that follows.
        assertEquals("", admin("rename", "/letters", "a.xml", "2", null));
        assertEquals("<success/>", admin("delete", "/letters", "a.xml", "2", null));
        assertEquals("<success/>", admin("delete", "/letters", "R&amp;D.xml", "2", null));
        // After both deletes, the folder lists as an empty files element.
        assertEquals("<files></files>", admin("getFiles", "/letters", "", "1", null));
        assertEquals("<success/>", admin("delete", "/", "letters", "1", null));
        assertTrue(!admin("getFiles", "/", "", "1", null).contains("letters"));

        assertEquals("Invalid username/password.", fault("getFiles", "/", "", "admin", "wrong"));
        // A ".." is refused as "Invalid path" whether it appears in the folder or in the name, so
        // the Access area stays out of reach.
        assertEquals("Invalid path", fault("getContent", "/../Access", "x", "admin", "admin"));
        assertEquals("Invalid path", fault("getContent", "/", "../../Access/Users/admin", "admin", "admin"));
    }

    @Test
    public void resumesUser() {
        // The resumes user signs in with an empty password and sees exactly these three documents,
        // each with access 777, in this order.
        assertEquals("<files><file name=\"HelpDoc\" type=\"2\" access=\"777\"/>"
                + "<file name=\"UserManual\" type=\"2\" access=\"777\"/>"
                + "<file name=\"SampleDoc\" type=\"2\" access=\"777\"/></files>",
                call("getFiles", "/", "", "1", "resumes", "", null));
        assertTrue(call("getContent", "/", "UserManual", "2", "resumes", "", null).contains("<title>User Manual</title>"));
        assertEquals("Invalid filename", fault("getContent", "/", "Other", "resumes", ""));
        // For this user even a successful save is reported through an exception whose message says
        // so, which is why fault is used here; the next line reads the stored "<r/>" back from
        // /data/eWordResumes.
        assertTrue(fault("saveFile", "/", "SmithJohn", "resumes", "").contains("Successfully saved"));
        assertEquals("<r/>", new DataAccess().readFile("/data/eWordResumes", "SmithJohn"));
        assertTrue(fault("saveFile", "/", "SmithJohn", "resumes", "").startsWith("Duplicate filename"));
        // Delete, create-folder and rename are each refused with a message that names the
        // operation.
        assertTrue(fault("delete", "/", "HelpDoc", "resumes", "").startsWith("DELETE operation is NOT permitted"));
        assertTrue(fault("createFolder", "/", "x", "resumes", "").startsWith("CREATE-FOLDER operation"));
        assertTrue(fault("rename", "/", "HelpDoc", "resumes", "").startsWith("RENAME operation"));
    }

    @Test
    public void otherForms() {
        XMLSOAPAdapter soap = new XMLSOAPAdapter();
        // With no arguments the adapter answers "NoArgFunction".
        assertEquals("NoArgFunction", soap.sendRequest());
        // The three-argument form returns its first argument and stores the content under the
        // given name, which sendRequest_XX then reads back by the path "/MSWord/memo.xml".
        assertEquals("done", soap.sendRequest("done", "memo.xml", "<memo>hi</memo>"));
        assertEquals("<memo>hi</memo>", soap.sendRequest_XX("/MSWord/memo.xml"));
        // A missing file comes back as an "Error: ..." string rather than as an exception.
        assertEquals("Error: Invalid filename", soap.sendRequest_XX("/MSWord/none.xml"));
        // A name containing ".." is refused, and the next line checks that nothing was written
        // under /data.
        AclTest.assertDenied("Invalid filename", () -> soap.sendRequest("done", "../evil.xml", "<x/>"));
        assertNull(new DataAccess().readFile("/data", "evil.xml"));
    }
}
