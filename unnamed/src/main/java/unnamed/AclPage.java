/*
 * Renders and saves per-entry deny rules for one user or one group, as an HTML form listing the
 * children of a directory. process reads the request parameters, commits posted checkboxes through
 * saveChanges when the action is createACL, then reloads the rules and renders a paged table. Each
 * row's state comes from mergeAcl, which combines the edited subject's own deny store with
 * per-group results, and group results win. loadRules must run before saveChanges and renderList,
 * because both read userRules and groupDenyMap.
 */
package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AclPage {
    HttpServletRequest request;

    HttpServletResponse response;

    java.io.PrintWriter writer;

    AdminSession session;

    String action;

    String name;

    /**
     * userId and groupId choose the subject being edited; where both arrive, userId is checked
     * first everywhere.
     */
    String userId = null;

    String groupId = null;

    String groupName = null;

    String dirPath;

    String fullPath;

    /**
     * Deny store of the edited user or group, filled by loadRules; saveChanges removes matched
     * entries from it while building the remove document.
     */
    AclStore userRules = null;

    /**
     * Maps a group id to that group's deny store; it is set to null when a group itself is edited.
     */
    java.util.Hashtable groupDenyMap = null;

    String basePath;

    /**
     * Rules and group map taken from the session, or passed to the two-argument constructor; they
     * feed the listing store and computeAcl.
     */
    AclStore baseRules = null;

    java.util.Hashtable baseRuleMap = null;

    DataAccess store;

    public AclPage() {
    }

    public AclPage(AclStore aclStore, java.util.Hashtable groupMap) {
        baseRules = aclStore;
        baseRuleMap = groupMap;
    }

    /**
     * The writer is obtained only when no "format" parameter is present, and any exception from
     * getWriter is swallowed, leaving writer null in both cases.
     */
    public AclPage(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        try {
            if (this.request.getParameter("format") == null) {
                writer = response.getWriter();
            }
        } catch (Exception e) {
        }

        // getSession(true) creates a session if needed, but the attribute is cast and dereferenced
        // at once, so an AdminSession must already be stored under SESSION_KEY.
        session = (AdminSession) this.request.getSession(true).getAttribute(AdminSession.SESSION_KEY);
        baseRules = session.getAccess();
        baseRuleMap = session.getGroupMap();
    }

    public void process() {
        action = request.getParameter("action");
        name = request.getParameter("name");
        dirPath = request.getParameter("dirPath");
        userId = request.getParameter("userid");
        groupId = request.getParameter("groupid");
        groupName = request.getParameter("gname");
        // Example: dirPath "/docs" and name "a" give fullPath "/docs/a" and basePath
        // "/data/docs/a"; dirPath "/" with no name gives fullPath "/" and basePath "/data/".
        basePath = "/data";

        if (dirPath == null || dirPath.equals("/")) {
            dirPath = "";
        }
        if (action == null) {
            action = "";
        }
        if (name == null) {
            name = "";
        }
        fullPath = dirPath + "/" + name;
        basePath = basePath + fullPath;

        // Built from the session's rules and the logged-in admin's id; renderList uses it only to
        // list the children of basePath.
        store = new DataAccess(baseRules, baseRuleMap, session.getUserId());
        // act -- commit changes
        if (action.equals("createACL")) {
            loadRules();
            saveChanges();
        }
        // render
        loadRules();
        renderList();

        store = null;
    }

    /**
     * Pages are 1-based and inclusive, 20 rows by default; with 45 entries and no bp or ep the
     * page is 1-20, and the next link asks for 21-40.
     */
    private void renderList() {
        String bp = request.getParameter("bp");
        String ep = request.getParameter("ep");
        AclEntry[] paths = this.store.listChildren(basePath);
        int n = paths.length;
        String previous = "";
        String next = "";
        String qs = "";
        // A non-numeric bp or ep makes Integer.parseInt throw NumberFormatException.
        int beg = (bp == null ? 1 : Integer.parseInt(bp));
        int end = (ep == null ? (n > 20 ? 20 : n) : Integer.parseInt(ep));
        String qnm = "&name=" + encodeParam(name);
        String retTag = "";
        String aclT = "";
        // qs carries the subject into every link and the form action, so paging and descending
        // keep editing the same user or group.
        if (userId != null) {
            aclT = "User: </font> <font color=#dd1111>" + escapeMarkup(userId) + "</font>";
            retTag = userId;
            qs = "&userid=" + encodeParam(userId);
        } else if (groupId != null) {
            aclT = "Group:</font> <font color=#dd1111>" + escapeMarkup(groupName) + "</font>";
            retTag = groupName;
            qs = "&groupid=" + encodeParam(groupId) + "&gname=" + encodeParam(groupName);
        }
        writer.println("<p><h3><font color=#111111>Access Control List for " + aclT + "</h3>");
        if (beg != 1) {
            // Steps back 20 rows but not below 1, and the end never drops under 20; beg 41 and end
            // 60 give 21-40.
            int bp1 = ((beg - 20) > 0 ? (beg - 20) : 1);
            int ep1 = ((end - 20) > 20 ? (end - 20) : 20);
            previous = "<a href=\"xmlacl.jsp?page=ACL&dirPath=" + encodeParam(dirPath) + qnm + "&bp=" + bp1
                    + "&ep=" + ep1 + qs + " \">" + "<img src=images/previous.gif border=0></a> ";
        }
        if (end < n) {
            int bp1 = end + 1;
            // The next page runs from end+1 to end+20, capped at n; end 40 with n 45 gives 41-45.
            int ep1 = ((n > (end + 20)) ? (end + 20) : n);
            next = "<a href=\"xmlacl.jsp?page=ACL&dirPath=" + encodeParam(dirPath) + qnm + "&bp=" + bp1
                    + "&ep=" + ep1 + qs + " \">"
                    + "<img src=images/next.gif border=0></a> ";
        }
        // The form posts to the same query string plus action=createACL, so submitting re-enters
        // process through the save branch.
        writer.println("<center>\n<form name=ACLs action=\"xmlacl.jsp?" + escapeMarkup(request.getQueryString()) + "&action=createACL\" "
                + "method=POST>" + "<table cellspacing=0 cellpadding=0 border=0 width=80%>"
                + "<tr bgcolor=#dcffdc><td>"
                + "<table cellpadding=3 cellspacing=1 border=0 width=100%>" + "<tr bgcolor=#dcffdc><td colspan=7>"
                + FileUtil.buildBreadcrumb(fullPath, "ACL", qs)
                + "</td></tr><tr bgcolor=#dcffdc><td colspan=7 align=right>"
                + previous
                + "<font size=+1>"
                + String.valueOf(beg)
                + " - "
                + String.valueOf(end)
                + " of <b><font color=#991111>"
                + n
                + "</font></b></font> "
                + next
                + "</td></tr>"
                + "<tr bgcolor=#ffffcc><td>&nbsp;&nbsp;"
                + "</td><td>&nbsp;&nbsp;</td><td><b>Folders/Files</b>"
                + "</td><td align=center><b>Read</b></td>"
                + "<td align=center><b>Modify</b></td>"
                + "<td align=center><b>Create</b></td>"
                + "<td align=center><b>Delete</b></td></tr>");

        String rd;
        String md;
        String dl;

        String cr = "";
        int i = beg;
        // j is the 0-based index into paths and i the 1-based row number shown; stopping at
        // paths.length clamps an ep larger than n.
        for (int j = (i - 1); (j < paths.length && j < end); j++, i++) {
            String path = paths[j].getName();
            int rank = paths[j].getRank();
            // Rank 1 is a folder and any other rank a file; folders get a link to descend and a
            // Create column, files a blank cell there.
            String fileType = (rank == 1 ? "folder" : "file");
            md = "";
            cr = "";
            dl = "";
            String rb = "";
            String mb = "";
            String cb = "";
            String db = "";
            // Each right starts as an unchecked deny box and is replaced below when the merged
            // rules hold an entry for it.
            rd = denyCheckbox(path, "read", fileType, "");
            md = denyCheckbox(path, "modify", fileType, "");
            cr = denyCheckbox(path, "create", fileType, "");
            dl = denyCheckbox(path, "delete", fileType, "");
            // The subject's own store and its groups' deny maps are used here, not the session's
            // base rules.
            java.util.Hashtable rules = computeAclFor(fullPath, path, rank, this.userRules, this.groupDenyMap);
            if (rules != null) {
                Integer mark;
                // AclStore.PARENT marks a rule inherited from the parent, a positive value the id of the granting group
                if ((mark = (Integer) rules.get("read")) != null) {
                    // Any value that is neither PARENT nor positive is a deny set directly on this
                    // entry, shown as a pre-checked box that can be cleared on submit; the three
                    // blocks below follow the same rule.
                    rb = "bgcolor=#ffff88";
                    if (mark.equals(AclStore.PARENT)) {
                        rd = "<img src=images/parent.gif alt=\"from parent\">";
                    } else if (mark.intValue() > 0) {
                        rd = "<img src=images/group.gif alt=\"Group " + mark.toString() + "\">";
                    } else {
                        rd = denyCheckbox(path, "read", fileType, "checked");
                    }
                }
                if ((mark = (Integer) rules.get("modify")) != null) {
                    mb = "bgcolor=#ffff88";
                    if (mark.equals(AclStore.PARENT)) {
                        md = "<img src=images/parent.gif alt=\"from parent\">";
                    } else if (mark.intValue() > 0) {
                        md = "<img src=images/group.gif alt=\"Group " + mark.toString() + "\">";
                    } else {
                        md = denyCheckbox(path, "modify", fileType, "checked");
                    }
                }
                if ((mark = (Integer) rules.get("create")) != null) {
                    cb = "bgcolor=#ffff88";
                    if (mark.equals(AclStore.PARENT)) {
                        cr = "<img src=images/parent.gif alt=\"from parent\">";
                    } else if (mark.intValue() > 0) {
                        cr = "<img src=images/group.gif alt=\"Group " + mark.toString() + "\">";
                    } else {
                        cr = denyCheckbox(path, "create", fileType, "checked");
                    }
                }
                if ((mark = (Integer) rules.get("delete")) != null) {
                    db = "bgcolor=#ffff88";
                    if (mark.equals(AclStore.PARENT)) {
                        dl = "<img src=images/parent.gif alt=\"from parent\">";
                    } else if (mark.intValue() > 0) {
                        dl = "<img src=images/group.gif alt=\"Group " + mark.toString() + "\">";
                    } else {
                        dl = denyCheckbox(path, "delete", fileType, "checked");
                    }
                }
            }
            // The hidden input shares the checkboxes' name and posts an empty value, so every
            // listed entry reaches saveChanges, where an unchecked row still removes its old rule
            // and more than one value means at least one deny.
            writer.println("<tr bgcolor=#ffffff><td width=24>" + i
                    + "</td><td width=24"
                    + "><img src=images/" + fileType + ".gif></td>"
                    + "<td>"
                    + (rank == 1 ? "<a href=\"xmlacl.jsp?page=ACL&name=" + encodeParam(path)
                    + "&dirPath=" + encodeParam(fullPath) + qs + "\">"
                    + escapeMarkup(path) + "</a>" : escapeMarkup(path))
                    + "</td><td width=1 " + rb + ">" + rd + "</td><td width=1 " + mb + ">"
                    + md + (rank == 1 ? "</td><td width=1 " + cb + ">" + cr : "</td><td>&nbsp")
                    + "</td><td width=1 " + db + ">"
                    + dl
                    + "<input type=hidden name=\"" + fileType + "." + escapeMarkup(path) + "\" value=\"\"></td></tr>");
        }
        // The submit button is labelled with the user id or group name chosen above.
        writer.println("<tr bgcolor=#ffffff><td colspan=7>&nbsp;&nbsp;</td></tr><tr bgcolor=#ffffff>"
                + "<td colspan=7 align=center><input type=submit value=\"Modify ACLs for "
                + escapeMarkup(retTag)
                + "\"></td></tr></table></td></tr>"
                + "</table></form></center>");
    }

    /**
     * Builds two XUpdate documents: one with an xu:remove for each posted entry that had a stored
     * rule, and one appending a new access-deny element for each entry with at least one box
     * checked.
     */
    public void saveChanges() {
        java.util.Enumeration pn = request.getParameterNames();
        StringBuffer append = new StringBuffer();
        StringBuffer remove = new StringBuffer();
        String start = "<xu:modifications version=\"1.0\"  xmlns:xu=\"http://www.xmldb.org/xupdate\">";
        String end = "</xu:modifications>";
        boolean appFlag = false;
        boolean rmFlag = false;
        String orgPath = null;
        String userid = null;
        String org = "";
        // Users and groups are stored under different roots and acls paths; with neither set,
        // userid stays null and nothing is written.
        if (userId != null) {
            append.append(start + "<xu:append select=\"/user/acls\">");
            orgPath = "/Access/Users";
            userid = userId;
            org = "user";
        } else if (groupId != null) {
            append.append(start + "<xu:append select=\"/group/acls\">");
            orgPath = "/Access/Groups";
            userid = groupId;
            org = "group";
        }
        remove.append(start);
        while (pn.hasMoreElements()) {
            String n = (String) pn.nextElement();
            String[] v = request.getParameterValues(n);
            String f;
            // "folder." is 7 characters and "file." is 5, so substring drops the prefix and dot:
            // "folder.docs" gives "docs". Parameters with neither prefix are skipped.
            if (n.startsWith("folder")) {
                f = n.substring(7);
                // first, remove the entry
                if (userRules != null && (userRules.remove(fullPath, f, 1) != null)) {
                    remove.append(removeElement(f, 1, org));
                    rmFlag = true;
                }
                if (v.length > 1) { // more than the hidden field's empty value
                    append.append(buildElement(f, 1, v));
                    appFlag = true;
                }
            } else if (n.startsWith("file")) {
                f = n.substring(5);
                if (userRules != null && (userRules.remove(fullPath, f, 2) != null)) {
                    remove.append(removeElement(f, 2, org));
                    rmFlag = true;
                }
                if (v.length > 1) { // more than the hidden field's empty value
                    append.append(buildElement(f, 2, v));
                    appFlag = true;
                }
            }
        }
        // Closing tags are added in every case, and the flags decide whether each document is
        // sent.
        append.append("</xu:append>" + end);
        remove.append(end);
        if (userid != null) {
            DataAccess ac = new DataAccess(session.getUserId());
            // The remove runs before the append, so a resubmitted entry's old element is replaced
            // instead of duplicated.
            if (rmFlag) {
                ac.writeProperties(orgPath, userid, remove.toString());
            }
            if (appFlag) {
                ac.writeProperties(orgPath, userid, append.toString());
            }
            ac = null;
        }
    }

    /**
     * Uses the session-derived rules, or those given to the two-argument constructor.
     */
    public java.util.Hashtable computeAcl(String docPath, AclEntry entry) {
        return mergeAcl(docPath, entry, baseRules, baseRuleMap);
    }

    /**
     * Group results are gathered first, and the subject's own rules are consulted only when groups
     * cover fewer than all four rights. Example: groups give read and modify and the user denies
     * delete, so the result holds read and modify tagged with the group id and delete with the
     * user's own value; null means nothing applies.
     */
    public java.util.Hashtable mergeAcl(String docPath, AclEntry entry, AclStore aclStore, java.util.Hashtable groupMap) {
        java.util.Hashtable rl = new java.util.Hashtable(4);
        java.util.Hashtable ur = null;
        java.util.Hashtable gr = collectGroupAcls(docPath, entry, groupMap);
        if ((gr == null) || (gr.size() < 4)) {
            ur = evaluateAcl(docPath, entry, aclStore);
        }
        // gr is put last and overrides ur
        if (ur != null) {
            rl.putAll(ur);
            ur = null;
        }
        if (gr != null) {
            rl.putAll(gr);
            gr = null;
        }
        if (rl.size() <= 0) {
            rl = null;
        }
        return rl;
    }

    public java.util.Hashtable computeAclFor(String docPath, String fileName, int fileType, AclStore aclStore, java.util.Hashtable groupMap) {

        return mergeAcl(docPath, new AclEntry(fileName, fileType), aclStore, groupMap);
    }

    /**
     * The checkbox value is the right's name, so the browser posts one value per checked right
     * under the entry's name; checked is either "" or "checked".
     */
    private String denyCheckbox(String path, String access, String fileType, String checked) {
        return "<input type=checkbox name=\"" + fileType + "." + escapeMarkup(path) + "\" value="
                + access + " " + checked + ">"
                + "<font color=#ff4444>Deny</font>";
    }

    /**
     * String.valueOf turns null into the text "null"; the five escaped characters make the value
     * usable in HTML text and quoted attributes, so "a<b" becomes "a&lt;b".
     */
    private static String escapeMarkup(String s) {
        String v = String.valueOf(s);
        StringBuffer sb = new StringBuffer(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * UTF-8 is always supported by the Java platform, so the catch is not expected to run; spaces
     * are encoded as '+'.
     */
    private static String encodeParam(String s) {
        try {
            return java.net.URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * XPath 1.0 string literals have no escape character, so a value containing an apostrophe is
     * split into a concat: O'Brien becomes concat('O', "'", 'Brien').
     */
    private static String xpathLiteral(String s) {
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        StringBuffer sb = new StringBuffer("concat('");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                sb.append("', \"'\", '");
            } else {
                sb.append(c);
            }
        }
        sb.append("')");
        return sb.toString();
    }

    /**
     * Reads the group's access-deny entries with the logged-in admin's id.
     */
    public AclStore loadGroupDeny(String group) {
        String orgPath = "/Access/Groups"; // $HARDCODE
        DataAccess ac = new DataAccess(session.getUserId());
        AclStore rl = null;
        rl = ac.getAccessObject(orgPath, group, "/group/acls/access-deny");
        ac = null;
        return rl;
    }

    /**
     * Asks each group's store for the rights inherited at this path and tags each right with the
     * group key as an Integer, so keys must be numeric strings. A later group overwrites an
     * earlier one for the same right, and Hashtable key order is unspecified.
     */
    public java.util.Hashtable collectGroupAcls(String path, AclEntry ap, java.util.Hashtable groupMap) {
        if (groupMap == null)
            return null;
        java.util.Hashtable al = new java.util.Hashtable(4);
        java.util.Enumeration gm = groupMap.keys();
        for (; gm.hasMoreElements();) {
            String groupKey = (String) gm.nextElement();
            AclStore groupAcl = null;
            groupAcl = (AclStore) groupMap.get(groupKey);
            java.util.Hashtable pn;
            if (groupAcl == null) {
                continue; // groupList references something that isn't there!
            } else {
                pn = groupAcl.getInheritedPermissions(path, ap.getName(), ap.getRank());
                // Once all four rights are filled, the loop stops and the group just fetched is
                // not merged.
                if (al.size() >= 4)
                    break; // optimization - no point in continuing!
                if (pn != null) {
                    java.util.Enumeration vl = pn.keys();
                    for (; vl.hasMoreElements();) {
                        al.put(vl.nextElement(), new Integer(groupKey));
                    } // end of for
                } // end of if
            }
        }
        // Returns null, not an empty table, when no group has any rule here.
        if (al.size() <= 0) {
            al = null;
        }
        return al;
    }

    /**
     * One lookup per group id; groups with no deny entries are left out, and an empty list gives
     * an empty table, not null.
     */
    public java.util.Hashtable loadDenyMap(java.util.Vector groupList) {
        DataAccess ac = null;
        java.util.Hashtable dm = new java.util.Hashtable(0);
        String orgPath = "/Access/Groups";
        ac = new DataAccess();
        AclStore gd = null;
        String fileName = "/group/acls/access-deny";
        int ll = groupList.size();
        for (int j = 0; j < ll; j++) {
            String groupId = (String) groupList.elementAt(j);
            gd = ac.getAccessObject(orgPath, groupId, fileName);
            if (gd != null) {
                dm.put(groupId, gd);
            }
        }
        gd = null;
        ac = null;
        return dm;
    }

    public AclStore loadUserDeny(String user) {
        String orgPath = "/Access/Users"; // $HARDCODE
        DataAccess ac = null;
        ac = new DataAccess();
        AclStore rl = null;
        rl = ac.getAccessObject(orgPath, user, "/user/acls/access-deny");
        ac = null;
        return rl;
    }

    /**
     * Returns null when the subject has no deny store.
     */
    public java.util.Hashtable evaluateAcl(String documentPath, AclEntry entry, AclStore aclStore) {
        if (aclStore != null) {
            return aclStore.getInheritedPermissions(documentPath, entry.getName(), entry.getRank());
        }
        return null;
    }

    /**
     * For a user, reads the user's group ids, then the user's own deny store and each group's
     * store; for a group, only its own store. With neither id, both fields keep their previous
     * values.
     */
    public void loadRules() {
        if (userId != null) {
            String orgPath = "/Access/Users";
            DataAccess grp = new DataAccess(session.getUserId());
            java.util.Vector groups = grp.readUserGroups(orgPath, userId, "/user/groups/groupid");
            grp = null;
            userRules = loadUserDeny(userId);
            groupDenyMap = loadDenyMap(groups);
        } else if (groupId != null) {
            userRules = loadGroupDeny(groupId);
            groupDenyMap = null;
        }
    }

    public String removeElement(String path, int fileType, String org) {
        return "  <xu:remove select=\"/" + org + "/acls/access-deny"
                + "[@dirPath=" + escapeMarkup(xpathLiteral(fullPath)) + " and" + " @filename="
                + escapeMarkup(xpathLiteral(path)) + " and " + " @filetype='" + fileType + "']\"/>";
    }

    /**
     * Each recognised right adds a true attribute, and other values, including the hidden field's
     * empty string, add nothing.
     */
    public String buildElement(String path, int fileType, String[] acl) {
        String z = "<xu:element name=\"access-deny\">"
                + "<xu:attribute name=\"dirPath\">" + escapeMarkup(fullPath)
                + "</xu:attribute>"
                + "<xu:attribute name=\"filename\">" + escapeMarkup(path)
                + "</xu:attribute>" + "<xu:attribute name=\"filetype\">"
                + String.valueOf(fileType)
                + "</xu:attribute>";
        for (int i = 0; i < acl.length; i++) {
            if (acl[i].equals("read")) {
                z += " <xu:attribute name=\"read\">true</xu:attribute>";
            } else if (acl[i].equals("modify")) {
                z += " <xu:attribute name=\"modify\">true</xu:attribute>";
            } else if (acl[i].equals("create")) {
                z += " <xu:attribute name=\"create\">true</xu:attribute>";
            } else if (acl[i].equals("delete")) {
                z += " <xu:attribute name=\"delete\">true</xu:attribute>";
            }
        }
        z += "</xu:element>";

        return z;
    }
}
