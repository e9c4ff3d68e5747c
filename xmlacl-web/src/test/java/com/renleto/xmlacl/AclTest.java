/*
 * Checks deny rules end to end through the web pages. Each test starts from a fresh database, an
 * administrator session, group 10, a member user whose home is the root, a reports folder holding
 * 2024, and a root file secret.xml. A rule field is always posted once with an empty value and
 * then once per ticked permission, so a post carrying only the empty value clears the rule. The
 * tests then log in as the affected user and expect the entry hidden in Browse and each refused
 * request to throw a fixed message.
 */
package com.renleto.xmlacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** Deny rules for a user and for a group, set on the ACL page, held in Browse and the views. */
public class AclTest {
    Web admin;

    @Before
    public void setUp() throws Exception {
        Web.freshDatabase();
        admin = Web.login("admin", "admin");
        admin.post("page=Groups&action=addGroup", "GID", "10", "GROUPNAME", "Staff", "OWNER", "");
        admin.post("page=Users&action=addUser", "LOGINID", "bob", "PASSWORD", "pw", "FNAME", "Bob", "LNAME", "S",
                "HOMEPATH", "/", "GROUPS", "10");
        admin.post("page=Browse&action=createFolder&dirPath=/", "cdname", "reports");
        admin.post("page=Browse&name=reports&action=createFolder&dirPath=/", "cdname", "2024");
        admin.post("page=Browse&action=saveFile&dirPath=/", "filename", "secret.xml", "contents", "<s>x</s>");
    }

    /**
     * Passes only when the call throws exactly this message. A call that returns normally reaches
     * fail; its AssertionError is an Error, not an Exception, so it escapes the catch and fails
     * the test.
     */
    static void assertDenied(String message, Runnable call) {
        try {
            call.run();
            fail("no rule held: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void userRulesHoldAndAreMarked() {
        String acl = "page=ACL&userid=bob";
        String page = admin.post(acl + "&action=createACL", "file.secret.xml", "", "file.secret.xml", "read",
                "folder.reports", "", "folder.reports", "create");
        // The ticked permissions come back marked checked on the returned ACL page.
        assertTrue(page.contains("name=\"file.secret.xml\" value=read checked>"));
        assertTrue(page.contains("name=\"folder.reports\" value=create checked>"));
        page = admin.get("page=ACL&name=reports&dirPath=/&userid=bob");
        // Inside reports, the page must show the from-parent mark, so the rule set on reports is
        // reported as carrying down.
        assertTrue(page.contains("<img src=images/parent.gif alt=\"from parent\">"));
        page = admin.get("page=ACL&name=2024&dirPath=/reports&userid=bob");
        assertTrue(page.contains("Access Control List for User"));

        Web bob = Web.login("bob", "pw");
        // Read is denied on secret.xml, so the file is left out of the root listing, and opening
        // it directly throws.
        assertFalse(bob.get("page=Browse").contains("secret.xml"));
        assertDenied("DB: Read access denied", () -> bob.get("page=Transform&action=showFile&name=secret.xml&dirPath=/"));
        // The trailing space in name=theForm keeps it from matching theForm2. With create denied
        // on reports, the form must be gone in reports and in 2024 below it, but stay at the root.
        assertFalse(bob.get("page=Browse&name=reports&action=showFolder&dirPath=/").contains("name=theForm "));
        assertFalse(bob.get("page=Browse&name=2024&action=showFolder&dirPath=/reports").contains("name=theForm "));
        assertTrue(bob.get("page=Browse&action=showFolder&dirPath=/").contains("name=theForm "));

        // Sending only the empty values clears both rules, so nothing on the page is checked any
        // more.
        page = admin.post(acl + "&action=createACL", "file.secret.xml", "", "folder.reports", "");
        assertFalse(page.contains("checked>"));
        // A fresh login of the same user must see the file and the form again.
        Web again = Web.login("bob", "pw");
        assertTrue(again.get("page=Browse").contains("secret.xml"));
        assertTrue(again.get("page=Browse&name=reports&action=showFolder&dirPath=/").contains("name=theForm "));
    }

    @Test
    public void groupRulesHoldForMembers() {
        // The user joins both groups, and the second group is deleted before the check. The ACL
        // page must still show the rule as coming from group 10.
        admin.post("page=Groups&action=addGroup", "GID", "71", "GROUPNAME", "Temp", "OWNER", "");
        admin.post("page=Users&action=addUser", "LOGINID", "carl", "PASSWORD", "pw", "FNAME", "Carl", "LNAME", "C",
                "HOMEPATH", "/", "GROUPS", "10", "GROUPS", "71");
        admin.post("page=ACL&groupid=10&gname=Staff&action=createACL", "file.secret.xml", "", "file.secret.xml", "read");
        admin.get("page=Groups&action=deleteGroup&groupid=71");
        assertTrue(admin.get("page=ACL&userid=carl").contains("<img src=images/group.gif alt=\"Group 10\">"));
        Web carl = Web.login("carl", "pw");
        assertFalse(carl.get("page=Browse").contains("secret.xml"));
        assertDenied("DB: Read access denied", () -> carl.get("page=Transform&action=showFileTEXT&name=secret.xml&dirPath=/"));
        // The rule is scoped to the group, so the administrator still sees the file.
        assertTrue(admin.get("page=Browse").contains("secret.xml"));
    }

    @Test
    public void rulesHoldBelowAHomeFolder() {
        // Rules are set on /home/dana, the user's HOMEPATH, while the user's own requests use
        // dirPath=/.
        admin.post("page=Browse&name=home&action=createFolder&dirPath=/", "cdname", "dana");
        admin.post("page=Browse&name=dana&action=saveFile&dirPath=/home", "filename", "secret.xml", "contents", "<s>x</s>");
        admin.post("page=Users&action=addUser", "LOGINID", "dana", "PASSWORD", "pw", "FNAME", "Dana", "LNAME", "D",
                "HOMEPATH", "/home/dana", "GROUPS", "10");
        admin.post("page=ACL&name=dana&dirPath=/home&userid=dana&action=createACL", "file.secret.xml", "",
                "file.secret.xml", "read", "file.secret.xml", "modify", "file.secret.xml", "delete");
        Web dana = Web.login("dana", "pw");
        // Read, modify through saveFile, and delete each fail with their own message.
        assertDenied("DB: Read access denied", () -> dana.get("page=Transform&action=showFileTEXT&name=secret.xml&dirPath=/"));
        assertDenied("DB: Modify access denied",
                () -> dana.post("page=Browse&action=saveFile&dirPath=/", "filename", "secret.xml", "contents", "<s>y</s>"));
        assertDenied("DB: Delete access denied", () -> dana.post("page=Browse&dirPath=/", "action", "delete",
                "filetype", "2", "fname", "secret.xml", "dpath", "/"));
        // The unchanged content proves the refused save and delete left the home copy alone;
        // showFile output ends with a newline.
        assertEquals("<s>x</s>\n", admin.get("page=Transform&action=showFile&name=secret.xml&dirPath=/home/dana"));
    }
}
