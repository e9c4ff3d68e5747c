/*
 * Simulates a browser session against XMLAcl. Each call builds fresh Mockito request and response
 * mocks and runs new XMLAcl(request, response).init(), just as the page does. One mocked
 * HttpSession per Web object, backed by the attributes map, lasts across calls, so a login carries
 * over to later requests. Parameters come from the query string followed by the form pairs. Text
 * output is returned, while binary output and the content type the page sets are kept in fields.
 * freshDatabase must run before any request so that xindice.db names a copy of the seed.
 */
package com.renleto.xmlacl;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.renleto.xmlacl.main.XMLAcl;

/** A browser session against xmlacl.jsp, as the page runs it: new XMLAcl(request, response).init(). */
public class Web {
    /**
     * The session's contents; tests read this map directly, for example to see that it is empty
     * after a refused login.
     */
    public final Map<String, Object> attributes = new HashMap<>();
    final HttpSession session = mock(HttpSession.class);
    /**
     * Overwritten only when a page calls setContentType, so it keeps an earlier request's value if
     * the latest one sets none.
     */
    String contentType;
    /**
     * Replaced on every run with whatever that request wrote to the output stream.
     */
    byte[] bytes;
    /**
     * The latest response mock, kept so tests can verify calls made on it.
     */
    HttpServletResponse response;

    /** Points the database at a new folder holding the starting content. */
    public static void freshDatabase() throws Exception {
        // The seed folder comes from the xindice.seed system property.
        Path seed = Paths.get(System.getProperty("xindice.seed"));
        Path db = Files.createTempDirectory("xmlacl-db");
        try (Stream<Path> files = Files.walk(seed)) {
            // Files.walk lists each folder before its contents, and copying a folder creates only
            // an empty one, so every parent exists before its files are copied. The seed root
            // itself is skipped because db already exists.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.equals(seed)) {
                    // Resolving the relative path as a string avoids mixing Path objects from
                    // different file systems.
                    Files.copy(p, db.resolve(seed.relativize(p).toString()));
                }
            }
        }
        // Set only after the copy finishes; the previous database folder is left where it was.
        System.setProperty("xindice.db", db.toString());
    }

    public Web() {
        // These three stubs make the mock behave like a real session over attributes; invalidate
        // empties the map but keeps the same session object.
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        doAnswer(i -> { attributes.clear(); return null; }).when(session).invalidate();
    }

    /**
     * Posts the login form and discards the page it returns; a refused login simply leaves
     * attributes empty.
     */
    public static Web login(String user, String password) {
        Web web = new Web();
        web.post("auth=verifylogin", "userid", user, "password", password);
        return web;
    }

    public String get(String query) {
        return run(query, "GET", new String[0], null, null);
    }

    /** A form post: the query, then the form's name and value pairs. */
    public String post(String query, String... form) {
        return run(query, "POST", form, null, null);
    }

    /** A multipart/form-data post of a body made by the caller. */
    public String upload(String query, String boundary, String body) {
        // getBytes uses the platform's default charset.
        return run(query, "POST", new String[0], "multipart/form-data; boundary=" + boundary, body.getBytes());
    }

    String run(String query, String method, String[] form, String type, byte[] body) {
        // A LinkedHashMap keeps parameters in order, with query values added before form values,
        // so for a name given in both, getParameter returns the query's value while
        // getParameterValues returns both.
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Requiring eq > 0 drops pairs with no "=" or an empty name, such as "x" or "=1", as
            // well as the single empty piece an empty query splits into.
            if (eq > 0) {
                add(params, decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        // Form pairs are added raw, without decoding; an odd number of form strings would throw at
        // form[i + 1].
        for (int i = 0; i < form.length; i += 2) {
            add(params, form[i], form[i + 1]);
        }
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter(anyString())).thenAnswer(i -> {
            List<String> v = params.get(i.getArgument(0));
            // Only the first value, matching a servlet request's getParameter.
            return v == null ? null : v.get(0);
        });
        when(request.getParameterValues(anyString())).thenAnswer(i -> {
            List<String> v = params.get(i.getArgument(0));
            return v == null ? null : v.toArray(new String[0]);
        });
        when(request.getParameterNames()).thenAnswer(i -> Collections.enumeration(params.keySet()));
        when(request.getQueryString()).thenReturn(query);
        when(request.getMethod()).thenReturn(method);
        when(request.getSession()).thenReturn(session);
        when(request.getSession(anyBoolean())).thenReturn(session);
        // Plain get and post requests report no content type and a length of -1; only upload
        // supplies a multipart type and a body.
        when(request.getContentType()).thenReturn(type);
        when(request.getHeader("Content-Type")).thenReturn(type);
        when(request.getContentLength()).thenReturn(body == null ? -1 : body.length);
        try {
            // The stubbing is wrapped because getInputStream declares IOException.
            when(request.getInputStream()).thenReturn(input(body == null ? new byte[0] : body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        StringWriter text = new StringWriter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response = mock(HttpServletResponse.class);
        try {
            // The auto-flushing writer fills text, which run returns once init has finished.
            when(response.getWriter()).thenReturn(new PrintWriter(text, true));
            when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
                public void write(int b) { out.write(b); }
                public boolean isReady() { return true; }
                public void setWriteListener(WriteListener l) { }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        doAnswer(i -> contentType = i.getArgument(0)).when(response).setContentType(anyString());
        // The page runs synchronously, so both buffers are complete when it returns.
        new XMLAcl(request, response).init();
        bytes = out.toByteArray();
        return text.toString();
    }

    static ServletInputStream input(byte[] body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            public int read() { return in.read(); }
            // Reports finished once every byte has been read.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
    }

    static void add(Map<String, List<String>> params, String name, String value) {
        // Appends to the name's list, so repeated names keep every value in order.
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    static String decode(String s) {
        try {
            // Turns "+" into a space and reads each %xx escape as UTF-8.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
