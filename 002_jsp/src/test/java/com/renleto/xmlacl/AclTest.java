package com.renleto.xmlacl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** Job 7: deny rules for a user and for a group, set on the ACL page, held in Browse and the views. */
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

    static void assertDenied(Web web, String query) {
        try {
            web.get(query);
            fail("no rule held for " + query);
        } catch (Exception e) {
            assertEquals("DB: Read access denied", e.getMessage());
        }
    }

    @Test
    public void userRulesHoldAndAreMarked() {
        String acl = "page=ACL&userid=bob";
        String page = admin.post(acl + "&action=createACL", "file.secret.xml", "", "file.secret.xml", "read",
                "folder.reports", "", "folder.reports", "create");
        assertTrue(page.contains("name=\"file.secret.xml\" value=read checked>"));
        assertTrue(page.contains("name=\"folder.reports\" value=create checked>"));
        page = admin.get("page=ACL&name=reports&dirPath=/&userid=bob");
        assertTrue(page.contains("<img src=images/parent.gif alt=\"from parent\">"));
        page = admin.get("page=ACL&name=2024&dirPath=/reports&userid=bob");
        assertTrue(page.contains("Access Control List for User"));

        Web bob = Web.login("bob", "pw");
        assertFalse(bob.get("page=Browse").contains("secret.xml"));
        assertDenied(bob, "page=Transform&action=showFile&name=secret.xml&dirPath=/");
        assertFalse(bob.get("page=Browse&name=reports&action=showFolder&dirPath=/").contains("name=theForm "));
        assertFalse(bob.get("page=Browse&name=2024&action=showFolder&dirPath=/reports").contains("name=theForm "));
        assertTrue(bob.get("page=Browse&action=showFolder&dirPath=/").contains("name=theForm "));

        page = admin.post(acl + "&action=createACL", "file.secret.xml", "", "folder.reports", "");
        assertFalse(page.contains("checked>"));
        bob = Web.login("bob", "pw");
        assertTrue(bob.get("page=Browse").contains("secret.xml"));
        assertTrue(bob.get("page=Browse&name=reports&action=showFolder&dirPath=/").contains("name=theForm "));
    }

    @Test
    public void groupRulesHoldForMembers() {
        admin.post("page=ACL&groupid=10&gname=Staff&action=createACL", "file.secret.xml", "", "file.secret.xml", "read");
        assertTrue(admin.get("page=ACL&userid=bob").contains("<img src=images/group.gif alt=\"Group 10\">"));
        Web bob = Web.login("bob", "pw");
        assertFalse(bob.get("page=Browse").contains("secret.xml"));
        assertDenied(bob, "page=Transform&action=showFileTEXT&name=secret.xml&dirPath=/");
        assertTrue(admin.get("page=Browse").contains("secret.xml"));
    }
}
