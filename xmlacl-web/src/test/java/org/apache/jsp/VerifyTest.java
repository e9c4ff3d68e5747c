/*
 * Tests the compiled verify.jsp page by calling _jspService directly. A mocked JspFactory hands
 * out a PageContext whose JspWriter records the printed strings. setUp writes a user carol, copied
 * from admin's record, with the status key K42 and the password pw. The test checks that a wrong
 * key is rejected and carol still cannot log in. It then checks that the right key activates the
 * account and creates her home folder with SampleDoc copied into it, and that a second visit
 * redirects.
 */
package org.apache.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.junit.Before;
import org.junit.Test;

import com.renleto.xmlacl.Web;

import unnamed.DataAccess;

/** verify.jsp activates a self-registered user. */
public class VerifyTest {
    /**
     * The latest open's response, kept so the test can verify a redirect on it.
     */
    HttpServletResponse response;

    @Before
    public void setUp() throws Exception {
        Web.freshDatabase();
        // Builds carol by text replacement on admin's record, so a password of "admin" becomes
        // "pw"; if either searched text is absent, replace leaves the record unchanged.
        String user = new DataAccess().readFile("/Access/Users", "admin")
                .replace("<status></status>", "<status>K42</status>").replace("<password>admin", "<password>pw");
        new DataAccess().writeFile("/Access/Users", "carol", user);
    }

    String open(String user, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        // This default answer serves every JspWriter call and records only calls with a single
        // String argument, so print(String) and write(String) are captured while println() or
        // print(char) are not.
        JspWriter out = mock(JspWriter.class, i -> {
            if (i.getArguments().length == 1 && i.getArgument(0) instanceof String) {
                text.append((String) i.getArgument(0));
            }
            return null;
        });
        PageContext context = mock(PageContext.class);
        when(context.getOut()).thenReturn(out);
        JspFactory factory = mock(JspFactory.class);
        // Any getPageContext call returns this one context; setDefaultFactory changes a global and
        // is set again on each open.
        when(factory.getPageContext(any(), any(), any(), any(), anyBoolean(), anyInt(), anyBoolean())).thenReturn(context);
        JspFactory.setDefaultFactory(factory);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("user")).thenReturn(user);
        when(request.getParameter("key")).thenReturn(key);
        response = mock(HttpServletResponse.class);
        new verify_jsp()._jspService(request, response);
        return text.toString();
    }

    @Test
    public void activation() throws Exception {
        assertTrue(open("carol", "wrong").contains("Invalid userid"));
        // Before activation, logging in leaves the session empty.
        assertTrue(Web.login("carol", "pw").attributes.isEmpty());
        assertTrue(open("carol", "K42").contains("Registration Successful"));
        // After activation, the Browse page shows a logged-in user.
        assertTrue(Web.login("carol", "pw").get("page=Browse").contains("Logged in as"));
        assertTrue(Arrays.asList(new DataAccess().listSubFolders("/data/home")).contains("carol"));
        // The SampleDoc in the new home folder matches the template kept under /Access/Documents.
        assertEquals(new DataAccess().readFile("/Access/Documents", "SampleDoc"),
                new DataAccess().readFile("/data/home/carol", "SampleDoc"));
        // Repeating the activation with the same key makes the page redirect, which is checked on
        // this latest response mock.
        open("carol", "K42");
        verify(response).sendRedirect(anyString());
    }
}
