/*
 * Drives the administration pages from an empty database: login and logout, and adding, changing
 * and deleting users and groups. Every check is a substring match on the rendered page, so the
 * asserted fragments fix exact markup, spacing and escaping. Names with ampersands, quotes and
 * apostrophes check how values come back in HTML text, attribute values, JavaScript calls and
 * URLs.
 */
package com.renleto.xmlacl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.DataAccess;

/** Login and logout, the Users tab, the Groups tab. */
public class AdminSiteTest {

    @Before
    public void setUp() throws Exception {
        Web.freshDatabase();
    }

    @Test
    public void loginWrongPasswordAndLogout() {
        Web web = new Web();
        assertTrue(web.get("").contains("Login to XMLAcl"));
        // A wrong password returns the login page and leaves attributes empty. Later, that empty
        // state serves as the sign of a failed login.
        assertTrue(web.post("auth=verifylogin", "userid", "admin", "password", "nope").contains("Login to XMLAcl"));
        assertTrue(web.attributes.isEmpty());
        String page = web.post("auth=verifylogin", "userid", "admin", "password", "admin");
        assertTrue(page.contains("Logged in as: <b>Site Administrator</b>"));
        // The administrator's page must link all three tabs with the exact page=Tab">Tab</a>
        // markup.
        for (String tab : new String[] {"Users", "Groups", "Search"}) {
            assertTrue(page.contains("page=" + tab + "\">" + tab + "</a>"));
        }
        assertTrue(web.get("page=Users").contains("modifyUserWindow&userid=admin"));
        assertTrue(web.get("auth=logout").contains("Login to XMLAcl"));
        // After logout, a protected page falls back to the login page.
        assertTrue(web.get("page=Users").contains("Login to XMLAcl"));
    }

    @Test
    public void addModifyLoginAndDeleteUser() {
        Web admin = Web.login("admin", "admin");
        admin.post("page=Groups&action=addGroup", "GID", "10", "GROUPNAME", "Staff", "OWNER", "");
        admin.post("page=Groups&action=addGroup", "GID", "20", "GROUPNAME", "Sales", "OWNER", "");
        String list = admin.post("page=Users&action=addUser", "LOGINID", "bob", "PASSWORD", "pw", "FNAME", "Bob",
                "LNAME", "Smith & Sons", "WORKPHONE", "", "HOMEPHONE", "", "CELLPHONE", "", "HOMEEMAIL", "",
                "WORKEMAIL", "", "HOMEADDRESS", "", "WORKADDRESS", "", "HOMEPATH", "/", "GROUPS", "10", "GROUPS", "20");
        // The ampersand in the last name must come back as &amp; in the table cell.
        assertTrue(list.contains("userid=bob\">bob</a></font></td><td>Bob</td><td>Smith &amp; Sons</td><td>"));
        String form = admin.get("page=Users&action=modifyUserWindow&userid=bob");
        // A group the user belongs to is rendered with selected.
        assertTrue(form.contains("<option value=10 selected>Staff (10)</option>"));
        assertTrue(form.contains("<option value=20 selected>Sales (20)</option>"));

        list = admin.post("page=Users&action=modifyUser", "LOGINID", "bob", "PASSWORD", "pw2", "FNAME", "Robert",
                "LNAME", "Smith", "WORKPHONE", "1", "HOMEPHONE", "2", "CELLPHONE", "3", "HOMEEMAIL", "b@home",
                "WORKEMAIL", "b@work", "HOMEADDRESS", "", "WORKADDRESS", "", "HOMEPATH", "/", "GROUPS", "20");
        assertTrue(list.contains("<td>Robert</td><td>Smith</td>"));
        form = admin.get("page=Users&action=modifyUserWindow&userid=bob");
        // Group 10, dropped by the modify, now renders with a space before the closing bracket
        // where selected used to be.
        assertTrue(form.contains("<option value=10 >Staff (10)</option>"));
        assertTrue(form.contains("name=HOMEEMAIL size=25 value=\"b@home\""));
        // Reads the stored user record straight from the database; with no image given, the record
        // holds the default image path.
        assertTrue(new DataAccess().readFile("/Access/Users", "bob").contains("<userimage>images/default.gif</userimage>"));

        // The field list is reused for add and modify. Index 5 is the LNAME value, so changing
        // fields[5] below alters only the last name.
        String[] fields = {"PASSWORD", "pw", "FNAME", "Pat", "LNAME", "O'Neil", "WORKPHONE", "", "HOMEPHONE", "",
            "CELLPHONE", "", "HOMEEMAIL", "", "WORKEMAIL", "", "HOMEADDRESS", "12 \"Old Mill\" Rd", "WORKADDRESS", "",
            "HOMEPATH", "/", "LOGINID", "o'neil"};
        // The apostrophe reaches the JavaScript call as a backslash followed by &#39;; the next
        // request writes it as %27 in the URL.
        assertTrue(admin.post("page=Users&action=addUser", fields).contains("deleteUser('o\\&#39;neil')"));
        // Quotes inside the address come back as &quot; in the input's value attribute.
        assertTrue(admin.get("page=Users&action=modifyUserWindow&userid=o%27neil")
                .contains("name=HOMEADDRESS size=50 value=\"12 &quot;Old Mill&quot; Rd\""));
        fields[5] = "Neil";
        assertTrue(admin.post("page=Users&action=modifyUser", fields).contains("<td>Pat</td><td>Neil</td>"));

        // After the modify set pw2, the old password must fail.
        assertTrue(Web.login("bob", "pw").attributes.isEmpty());
        String page = Web.login("bob", "pw2").get("page=Browse");
        assertTrue(page.contains("Logged in as: <b>Robert Smith</b>"));
        // A plain user gets the Search tab but no Users tab.
        assertTrue(page.contains("page=Search\">Search</a>"));
        assertFalse(page.contains("page=Users"));

        assertFalse(admin.get("page=Users&action=deleteUser&userid=bob").contains("userid=bob"));
    }

    @Test
    public void addModifyAndDeleteGroup() {
        Web admin = Web.login("admin", "admin");
        // The quoted group name is form-encoded in the link, with a space as + and a quote as %22.
        // In the edit field it is HTML-escaped.
        String list = admin.post("page=Groups&action=addGroup", "GID", "20", "GROUPNAME", "Sales \"East\"", "OWNER", "");
        assertTrue(list.contains("groupid=20&gname=Sales+%22East%22\">"));
        assertTrue(admin.get("page=Groups&action=modifyGroupWindow&groupid=20").contains("value=\"Sales &quot;East&quot;\""));
        list = admin.post("page=Groups&action=addGroup", "GID", "10", "GROUPNAME", "Staff", "OWNER", "all staff");
        assertTrue(list.contains("groupid=10\">10</a></font></td><td>Staff</td>"));
        // Group 10 gets a delete link, but none is rendered for id 0.
        assertTrue(list.contains("deleteGroup('10')"));
        assertFalse(list.contains("deleteGroup('0')"));
        assertTrue(admin.get("page=Groups&action=modifyGroupWindow&groupid=10").contains("value=\"all staff\""));
        // Adding with an existing GID replaces the name instead of failing.
        list = admin.post("page=Groups&action=addGroup", "GID", "10", "GROUPNAME", "Team", "OWNER", "");
        assertTrue(list.contains("<td>Team</td>"));
        list = admin.get("page=Groups&action=deleteGroup&groupid=10");
        assertFalse(list.contains("groupid=10"));
        // Deleting group 10 leaves the Administrators group listed.
        assertTrue(list.contains("<td>Administrators</td>"));
    }
}
