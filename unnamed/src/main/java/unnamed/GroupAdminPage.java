package unnamed;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupAdminPage
{

	HttpServletRequest   request;
	HttpServletResponse  response;
	PrintWriter          writer;
	DataAccess     db;
	
	String  groupId = "", action = "", groupName = "",
			createdDate= "", lastModified = "", beginPath = "", comments = "",
			title = "Add New Group";
	
	ScriptWriter renderer = null;
	
	public GroupAdminPage()
	{
	}
	/**
	 * Constructor - set up instances and write the group page script
	 *
	 * @param req the HttpServletRequest we are using
	 * @param res the HttpServletResponse we are using
	 */
	public GroupAdminPage(HttpServletRequest req, HttpServletResponse res)
	{
		this.request  = req;
		this.response = res;
      
		try
		{ 
			writer = res.getWriter(); 
		}
		catch(Exception e){}
		
		renderer = new ScriptWriter(writer);
		renderer.writeGroupScript();
	}

	/**
	 * Add a new Group
	 */
	private void addGroup() 
	{
			try 
			{			  
			  	  this.groupId = request.getParameter("GID");
   				  String xml = new AclXmlBuilder().buildGroupXml(request);
				  db.writeFile("/Access/Groups",this.groupId,xml);
				  xml= null;
				  
			} catch (Exception e) 
			{
  		    		throw rethrow(new Exception("Exception during addGroup creation"));
  		    }
	}

	private void prepareAddGroup() {
		title = "Add New Group";
		if (groupId == null) groupId = "";
	}
	

	/**
	 * process the request - 
	 * This is the main 'run' loop of Group admin
	 *
	 * Basically, we are either doing an add, edit, or delete of some group
	 * and this method is called as a result of the submittal of some form
	 */
	public void processRequest()
	{
					
			groupId = request.getParameter("groupid");
			action = request.getParameter("action");

			if (action == null) 	action = "";
			if (groupId == null) 	groupId = "";

			db = new DataAccess(); 

			if(action.equals("addGroup")) 
				addGroup();
			else if(action.equals("deleteGroup"))
			    deleteGroup();
			else if(action.equals("addGroupWindow"))
			    {
			       prepareAddGroup();
			       renderGroupForm();
			       return;
			    }
			else if(action.equals("modifyGroupWindow"))
			    {
			       loadGroup();
			       renderGroupForm();
			       return;
			    }
			    
			renderGroupList();

			db = null;

	}
	
	 private void deleteGroup()
	 {
			db.deleteFileRaw("/Access/Groups", groupId);
	 }
	
	/**
	 * render the form for creating/modifying a group
	 * this is used both for creating a new group and modifying an existing one
	 */
	private void renderGroupForm() 
	{

	 writer.println("<p><table border=0 cellspacing=2 cellpadding=0 "+
	 " align=center bgcolor=#ffffff>\n<tr><td colspan=2>\n<table border=0 "+
	 "cellpadding=0 cellspacing=0 bgcolor=#5555ff width=100%"+
	 ">\n<tr><td><table border=0 cellspacing=1 cellpadding=2 width=100% "+
	 "bgcolor=#5555ff><tr><td bgcolor=#a0b8c8 align=center><font size=+2>"+
	  this.title+"</font>"+
	 "</td></tr></table></td></tr></table></td></tr><tr>"+
	 "<td width=80% valign=top>\n"+
	 "<table border=0 cellpadding=0 cellspacing=0 align=center bgcolor=#a0b8c8 "+
	 "width=100%>\n"+
	 "<tr><td>\n<table width=100% border=0 cellspacing=1 cellpadding=2><tr>\n"+
	 "<td bgcolor=#eeeeee width=80% valign=top>\n"+
	 "<form name=addgroup action=\""+
	 		"xmlacl.jsp"+
	 		"?page=Groups&action=addGroup\" method=POST>\n"+
	 "<table>\n"+
	 "<tr><td>&nbsp;</td></tr>"+
	 "<tr>\n"+
	 "<td>Group ID"+
	"</td>");
	    
	if( this.action.equals("modifyGroupWindow") )
	      writer.println("<td><b>"+escapeHtml(this.groupId)+"</b>\n<input type=hidden name=GID value=\""+
	      escapeHtml(this.groupId)+"\"></td>" );
	else
	      writer.println("<td><input type=text name=GID size=18 value=\""+
	      escapeHtml(this.groupId)+"\"></td>" );

	 writer.println("</tr><tr><td>Group Name</td><td>"+
	 " <input type=text name=GROUPNAME value=\"" + escapeHtml(this.groupName) + 
	 "\" size=18> </td>"+
	 "</tr><tr>\n" +
	 "<td>Comments</td><td>" +
	 "<input type=text name=OWNER size=40 value="+
	 "\""+escapeHtml(this.comments)+"\"></td></tr>" +
	 "<tr><td>&nbsp;</td></tr><tr>");

	if( this.action.equals("modifyGroupWindow") )
	      writer.println("<td><input type=submit name=ACTION value=MODIFY></td>");
	else
	      writer.println("<td><input type=submit name=ACTION value=ADD></td>" );

	 writer.println("<td>&nbsp;&nbsp;"+
	 "<input type=button value=CANCEL onClick=\"javascript:location = '" +
	 		"xmlacl.jsp" + "?page=Groups" + "';\"></td>");

	 writer.println("</tr>\n</table></td></tr>"+
	 "</table></td></tr></table></td></tr></table></FORM>\n");
	}

	// escape text taken from the request or the store before writing it into the page
	private static String escapeHtml(String s)
	{
		StringBuffer out = new StringBuffer();
		for (int k = 0; k < s.length(); ++k)
		{
			char ch = s.charAt(k);
			if (ch == '<') out.append("&lt;");
			else if (ch == '>') out.append("&gt;");
			else if (ch == '&') out.append("&amp;");
			else if (ch == '"') out.append("&quot;");
			else if (ch == '\'') out.append("&#39;");
			else out.append(ch);
		}
		return out.toString();
	}
	
	/**
	 * create a list of groups
	 * The group listing Web form contains edit and delete
	 * links appropriate to each group listed.
	 */
	private void renderGroupList()
	{
            // Create a list of the group names
            writer.println("<p><center><table cellspacing=0 cellpadding=2 border=0>"+
            "<tr bgcolor=#a0b8c8>"+
            		"<td><table cellpadding=3 cellspacing=1 border=0 width=100%>\n"+
            			"<tr bgcolor=#eeeeee>"+
         				"         <th>Group ID</th>"+
         				"         <th>Group Name</th>"+
         				"         <th>Creation Date</th>"+
         				"         <th>Last Modified</th>"+
         				"         <th>ACL</th>"+
         				"         <th width=1>&nbsp;</th></tr>");

            
     		String names[]= db.listDocuments("/Access/Groups"); 
			Hashtable props=new Hashtable();
			props.put("/group/groupname", "");
			props.put("/group/created", "");
			props.put("/group/lastmodified", "");
            
			// Render each group and choices that can be taken on the group
            for(int x=0; x<names.length; ++x)
            	 {
					
					db.loadProperties("/Access/Groups", names[x], props);    // read group properties from the database

	            	this.groupName = (String)props.get("/group/groupname");
	            	createdDate    = (String)props.get("/group/created");
	            	lastModified   = (String)props.get("/group/lastmodified");

	            	// Write out group info
	            	writer.println("<tr bgcolor=#ffffff><td align=center><font color=blue size=+1>"+
	            	"<a href=\"" + "xmlacl.jsp" +
	            	"?page=Groups&action=modifyGroupWindow&groupid=" + URLEncoder.encode(names[x]) + "\">" + 
	            			escapeHtml(names[x]) + "</a></font></td><td>"+
	            			escapeHtml(this.groupName) + "</td>" +
	            	"<td>"+ createdDate    +"</td>" +
	            	"<td>"+ lastModified   +"</td>" +
	            	"<td align=middle>" +
	            		"<a href=\"" + "xmlacl.jsp" + "?page=ACL" + "&groupid=" +
	            		URLEncoder.encode(names[x]) + "&gname=" + URLEncoder.encode(this.groupName) + "\">" +
		            	 "<img src=\"images/acledit.gif\" "+
		            	 "alt=\"ACLs for " + escapeHtml(names[x]) + "\" border=0></a>" +
		            "</td><td align=middle>");

	            	// Don't allow delete of the reserved group
	            	if( !(names[x].equals("0")) )
	            	{  // Write delete link
	            		writer.println("<a href=\"javascript:deleteGroup('"+AclRequestHandler.escapeScript(names[x])+
	            		"')\"><img src=\"images"+
	            		"/delete.gif\" border=0 alt=\"delete "+
	            				escapeHtml(names[x])+"\"></a>");
	            	 }

	            	writer.println("</td></tr>");
            	}

            // Release used resources
            names = null;

            // Write button for adding a group and end the table
            writer.println( "</table></td></tr></table><br>\n" +
                			"<input onclick=\"javascript:addGroup('" + "xmlacl.jsp" + 
						    "?page=Groups&action=addGroupWindow');\" type=button value=\"Add Group\"></center>");
	}

	public Hashtable getGroupNames()
	{
		db = new DataAccess();
		String names[]= db.listDocuments("/Access/Groups");
		Hashtable groupNames = new Hashtable();
		Hashtable props=new Hashtable();
		props.put("/group/groupname", "");
		
		for(int i=0; i<names.length; ++i) 
		{
			db.loadProperties("/Access/Groups", names[i], props);    // read group properties from the database
			this.groupName = (String)props.get("/group/groupname");
			groupNames.put(names[i], this.groupName);
		}
		db = null;
		names=null;
		return groupNames;
	}
	/**
	 * load the current info about a group
	 * This is called in preparation for rendering the pages to allow
	 * modification of group info  
	 */      
	private void loadGroup()
	{
		Hashtable props=new Hashtable();
		title = "Modify Group";

		props.put("/group/groupname", "");
		props.put("/group/created", "");
		props.put("/group/lastmodified", "");
		props.put("/group/beginpath", "");
		props.put("/group/owner", "");
		
		db.loadProperties("/Access/Groups", groupId, props);    // read group properties from the database

		this.groupName    = (String)props.get("/group/groupname");
		this.createdDate  = (String)props.get("/group/created");
		this.lastModified = (String)props.get("/group/lastmodified");
		this.beginPath    = (String)props.get("/group/beginpath");
		this.comments     = (String)props.get("/group/owner");						
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
      
}
