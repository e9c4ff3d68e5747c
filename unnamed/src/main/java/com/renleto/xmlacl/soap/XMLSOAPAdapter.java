/*
 * Serves XML requests against a per-user file store. sendRequest parses the request document and
 * treats the root tag as the operation name. Its dir, name, type, username and password attributes
 * are the arguments. It authenticates the user, derives a folder, checks paths with isWithin and
 * then routes to createFolder, deleteFile, getContent, getFiles or saveFile. The user "resumes"
 * skips authentication and goes to handleResumes, which works in one fixed folder. The fields
 * username and currentDir are set by sendRequest and read by the helpers, so helpers act on the
 * last request's user and folder, and overlapping calls on one instance would share them.
 */
package com.renleto.xmlacl.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.AclRequestHandler;
import unnamed.AdminSession;
import unnamed.DataAccess;

public class XMLSOAPAdapter 
{
	
	public XMLSOAPAdapter()
	{
	}
	/**
	 * Acts on currentDir set by sendRequest, not on dir, which is only logged. Only type 1 creates
	 * anything; any other type does nothing yet still returns <success/>.
	 */
	public String createFolder(String dir,String f,int t) 
	{
	
			System.out.println("Create dir:"+dir+" F:"+f+" T:"+t); 
	        
		    DataAccess db = null;
		    try 
		    {
				db = new DataAccess(username); 
				// type 1 is a folder
				if (t==1)
					db.createFolder(currentDir, f);
		    } 
		    catch(Exception e) 
		    { 
		    	System.out.println("Error creating folder .......: "+e.getMessage()); 
		    	// Wrapping in a plain Exception keeps only the message, so the original exception
		    	// type and stack trace do not reach the caller.
		    	throw rethrow(new Exception(e.getMessage())); 
		    }
		    finally 
		    {
		    	db = null; 
		    }
			return "<success/>";
	}

        
	/**
	 * Type 1 removes a folder; any other type removes a single file through deleteFileRaw. Both
	 * act inside currentDir.
	 */
	public String deleteFile(String dir,String f,int t) 
	{
			System.out.println("Deleting File:"+dir+" F:"+f+" T:"+t);    

			DataAccess db = null; 
		    try 
		    {
				db = new DataAccess(username); 
				// type 1 is a folder
				if (t==1)
					db.deleteFolder(currentDir, f);
				else
					db.deleteFileRaw(currentDir, f);
		    } 
		    catch(Exception e) 
		    { 
		    	System.out.println("Error deleting file.........: "+e.getMessage());
		    	throw rethrow(new Exception(e.getMessage())); 
		    }
		    finally { db = null; }
			return "<success/>";
	}
        
	/**
	 * Only type 2 reads a file; any other type, such as 1 for a folder, returns the empty string.
	 */
	public String getContent(String dir, String f,int t) 
	{
	        
			DataAccess db = null; 
		    String status="";
		    try 
		    {
				db = new DataAccess(username); 
				// type 2 is a file
				if (t==2)
					status = db.readFile(currentDir, f);
		    } 
		    catch(Exception e) 
		    { 
		    	System.out.println("getContent: Error in getting the Content .......: "+e.getMessage());
		    	throw rethrow(new Exception(e.getMessage())); 
		    }
		    finally { db = null; }
			return status;
	}

	private String getErrorMessage(String str)
	{
		  return "<XMLAdminError>"+str+"</XMLAdminError>" ; 
	}

	/**
	 * Lists currentDir rather than d. Folders come first as type 1, then documents as type 2, each
	 * with a fixed access value of 777 and its name passed through AclRequestHandler.escapeHtml
	 * before going into the attribute.
	 */
	public String getFiles(String d) 
	{
		String reply = "<files>";
		DataAccess db = null; 
	    try 
	    {
			db = new DataAccess(username); 
			String folders[] = db.listSubFolders(currentDir);
			String files[] = db.listDocuments(currentDir);
			// Both listings are already held in arrays, so the store handle can be dropped before
			// the loops.
			db = null; 
		    for(int x=0; x<folders.length; ++x)
		    	reply += "<file name=\"" + AclRequestHandler.escapeHtml(folders[x]) + "\" " +	"type=\"" + 1 + "\" access=\"" + 777 + "\"/>";
		    for(int x=0; x<files.length; ++x)
		    	reply += "<file name=\"" + AclRequestHandler.escapeHtml(files[x]) + "\" " +	"type=\"" + 2 + "\" access=\"" + 777 + "\"/>";
	    } 
	    catch(Exception e) 
	    { 
	    	System.out.println("Error Saving the file.........: "+e.getMessage());
	    	throw rethrow(new Exception(e.getMessage())); 
	    }
	    reply += "</files>";
		return reply;
	}
	    private String getResponseMessage(String s)
	    {
			   return "<RequestAcceptedResponse xml:lang=\"en\" interfaceId=\"\" requestMessage=\"\" actionId=\"\" " + "objectId=\"" + s + "\" />" ; 
    	}



	/**
	 * Pins currentDir to /data/eWordResumes whatever dir says. A function name matching no branch
	 * returns the empty string.
	 */
	public String handleResumes(String f,String dir,String inFile,String typ,String fcontent)
	{
			String xmlOut="";
			System.out.println("Resumes User Loggining in........");
    		currentDir = "/data/eWordResumes";
            if(f.equals("getFiles"))
            {
               	// The listing is a fixed set of three names, not read from the folder.
               	xmlOut = "<files>";

		        xmlOut += "<file name=\"HelpDoc\" " + "type=\"" + 2 + "\" access=\"" + 777 + "\"/>";
		        xmlOut += "<file name=\"UserManual\" " + "type=\"" + 2 + "\" access=\"" + 777 + "\"/>";
		        xmlOut += "<file name=\"SampleDoc\" " + "type=\"" + 2 + "\" access=\"" + 777 + "\"/>";

                xmlOut += "</files>";
            }
            else if(f.equals("delete"))
            {

               // The caller sees only the thrown exception, not this string.
               xmlOut = "<ERROR Number=\"301\" Text=\"DELETE operation is NOT permitted for resumes user.\"/>";

			   throw rethrow(new Exception("DELETE operation is NOT permitted for \"resumes\" user."));
            }
            else if(f.equals("createFolder"))
            {

               xmlOut = "<ERROR Number=\"302\" Text=\"CREATE-FOLDER operation is NOT permitted for resumes user.\"/>";

			   throw rethrow(new Exception("CREATE-FOLDER operation is NOT permitted for \"resumes\" user."));
            }
            else if(f.equals("rename"))
            {

               xmlOut = "<ERROR Number=\"303\" Text=\"RENAME operation is NOT permitted for resumes user.\"/>";

			   throw rethrow(new Exception("RENAME operation is NOT permitted for \"resumes\" user."));
            }
            else if(f.equals("getContent"))
            {
            // Only these three names may be read. getContent reads them with the parsed typ, so a
            // type other than 2 yields "".
            if ((inFile.equals("HelpDoc")) || (inFile.equals("UserManual")) || (inFile.equals("SampleDoc")))
			   {		   	
			       xmlOut = this.getContent(dir, inFile, Integer.parseInt(typ));
				}
				else
						throw rethrow(new Exception("Invalid filename"));
            }
            else if(f.equals("saveFile"))
            {
			   String now = "";
	           now = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa").format(new Date());           
	   	       System.out.println("eWord:saveFile - "+" resumes"+" - "+dir+" - "+inFile+" - "+now);
	   	       // A name like "../x" normalizes to /data/x, which is outside /data/eWordResumes, so
	   	       // the save is rejected.
	   	       if (!isWithin(currentDir, currentDir+"/"+inFile))
	   	    	   throw rethrow(new Exception("Invalid filename"));

			   String status ="";  
			   DataAccess db = new DataAccess(username); 
			   String [] names = db.listDocuments(currentDir);
			   db = null;

			       //Avoid Duplicate filenames in ACL root dir********************
							boolean flag = false;
							// Exact, case-sensitive match against the folder's documents, so
							// "Resume" does not clash with "resume".
							for(int x=0; x<names.length; ++x ) 
							{ if(inFile.equals(names[x])) 
								 {flag = true; 
								  break;}
							}
						   if(flag) 
						   {
						   	   xmlOut = "<ERROR Number=\"304\" Test=\"Duplicate filename\"/>";
							   
							   throw rethrow(new Exception("Duplicate filename. Give a filename with your \"LastnameFirstname\""));
						   }			   	
					//End of avoid duplicate filenames **********************************

			   status = this.saveFile(dir,inFile,Integer.parseInt(typ),fcontent);
 			   status = new String("<success>Document successfully saved on "+ "server.</success>");
				   			   
				// Even after a successful save the method ends by throwing, so a resumes save
				// never returns normally; the exception message carries the outcome.
				throw rethrow(new Exception("Your RESUME has been Successfully saved on XMLAcl server."));
            }
            return xmlOut;
    }


        
	/**
	 * Writes fcontent as file f in currentDir. Null content skips the write but still returns
	 * <success/>.
	 */
	public String saveFile(String dir,String f,int t, String fcontent) 
	{
			DataAccess db = null; 
		    try 
		    {
				db = new DataAccess(username); 
				if (fcontent != null)
					db.writeFile(currentDir, f, fcontent);
		    } 
		    catch(Exception e) 
		    { 
		    	System.out.println("Error saving file content .......: "+e.getMessage());
		    	throw rethrow(new Exception(e.getMessage()));
		    }
		    finally { db = null; }
			return "<success/>";
	}

	      	/**
	      	 * Set by sendRequest(String,String) and read by the helpers; on a fresh instance they
	      	 * stay null until then.
	      	 */
	      	AdminSession alogin;
			String currentDir;
			String username;
        
	public String sendRequest() {
		System.out.println("... NO Arguments: ");
		return "NoArgFunction"; 
	}
	public String sendRequest(String p1) {
		// Passes no file content, so a saveFile request made through this overload writes nothing.
		return sendRequest(p1,null);
	}
	public String sendRequest(String xmlIn,String fcontent) {
		String status="";
		        String xmlOut = "";
		
		        // getBytes uses the platform default charset to turn the request text into bytes.
		        InputStream is = new ByteArrayInputStream(xmlIn.getBytes());
		        
		        DocumentBuilderFactory  factory = null;
		        DocumentBuilder builder = null;
		        Document doc = null;
       

		        factory = DocumentBuilderFactory.newInstance();
		        factory.setValidating(false);
		
		        try 
		        {
			        // keep external entities and DTDs out of the request document
			        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			        builder = factory.newDocumentBuilder();
			        doc = builder.parse(is);
		        } catch (Exception e) { throw rethrow(e); }


				Element root = doc.getDocumentElement();
		        
		        // The root tag selects the operation; for example, <getFiles dir="/" .../> lists
		        // the user's home folder.
		        String f=root.getTagName(); //Function name

		        // getAttribute returns "" for an absent attribute, so a missing type reaches
		        // Integer.parseInt as "" and throws NumberFormatException.
		        String dirName    = root.getAttribute("dir");
		        String inFileName = root.getAttribute("name");
		        String typ        = root.getAttribute("type");
		        username = root.getAttribute("username");
		        String lpass = root.getAttribute("password");
	        			String now="";
               			now = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa").format(new Date());
		        
		        //Resumes User check*********************************************
				if(username.equalsIgnoreCase("resumes"))
				{
				    // Returns before AdminSession is consulted, so the password is never checked
				    // for this user.
				    return handleResumes(f,dirName,inFileName,typ,fcontent) ;
				}
        
		        alogin = new AdminSession();
		        boolean authFlag = alogin.authenticate(username,lpass);
		        
      			if(!authFlag)
      			{
			      // A failed login stops the request before any folder is derived.
			      throw rethrow(new Exception("Invalid username/password."));
			    }			
				
				// "/" maps to the home folder itself. For example, homePath "/u1" and dir "/docs"
				// give "/u1/docs" here and "/data/u1/docs" after the next line.
				currentDir = alogin.homePath+(dirName.equals("/")?"":dirName);
				currentDir = "/data"+currentDir; //get the home scope directory on work server
				// The first check keeps dir inside the user's home and the second keeps name
				// inside dir. An empty name passes, since currentDir + "/" normalizes to
				// currentDir.
				if (!isWithin("/data"+alogin.homePath, currentDir) || !isWithin(currentDir, currentDir+"/"+inFileName))
					throw rethrow(new Exception("Invalid path"));
				
       		 		{
	            	        	// Each operation is a separate if, not an else-if. A tag matching
	            	        	// none of them, or rename, leaves xmlOut as "".
	            	        	if(f.equals("getFiles")) {
		  			System.out.println("eWord:getFiles - "+username+" - "+dirName+" - "+inFileName+" - "+now);
						xmlOut = this.getFiles(dirName);
                		   }
            		   if(f.equals("delete")) {
	            		   	System.out.println("eWord:deleteFile - "+username+" - "+dirName+" - "+inFileName+" - "+now);

					   	   xmlOut = deleteFile(dirName,inFileName,Integer.parseInt(typ));
            			  }
	            	        	if(f.equals("createFolder")) {
		  			System.out.println("eWord:createFolder - "+username+" - "+dirName+" - "+inFileName+" - "+now);

					   	   xmlOut = createFolder(dirName,inFileName,Integer.parseInt(typ));
            			  }					  
	            	        	if(f.equals("rename")) {
            				// rename is not supported
            			  }
	            	        if(f.equals("getContent")) {
		            	   	System.out.println("eWord:getContent - "+username+" - "+dirName+" - "+inFileName+" - "+now);
	            	       	   xmlOut = this.getContent(dirName,inFileName,Integer.parseInt(typ));
            			  }
            		  if(f.equals("saveFile")) {
            		    	System.out.println("eWord:saveFile - "+username+" - "+dirName+" - "+inFileName+" - "+now);
			       		    xmlOut = this.saveFile(dirName,inFileName,Integer.parseInt(typ),fcontent);
            			  }
				      }
					status=xmlOut;

					// Reached only when dispatch returns normally; a thrown exception skips it.
					try { is.close(); } catch (IOException e) { throw rethrow(e); }
					alogin = null;

            return status;
		    
		    }
	
	/**
	 * Writes p3 as file p2 under /data/MSWord and returns p1 unchanged. It uses the username left
	 * by the last two-argument sendRequest.
	 */
	public String sendRequest(String p1, String p2, String p3) 
		{ 
		 	System.out.println("...Request: "+p1+" .... Args1: "+p2+"... Arg2: "+p3); 	
	    	try 
	    	{
	   		   DataAccess db = new DataAccess(username); 
			   if (!isWithin("/data/MSWord", "/data/MSWord/"+p2))
				   throw new Exception("Invalid filename");
			   db.writeFile("/data/MSWord", p2, p3);
			   db = null; 
	    	} 
	    	catch(Exception e) 
	    	{ 
	    		System.out.println("Error Saving the file.........: "+e.getMessage()); 
	    		throw rethrow(new Exception(e.getMessage())); 
	    	}
			return p1; 
		} 
	public String sendRequest_XX(String fileName) 
	{
		AclRequestHandler reqHandler = new AclRequestHandler();
		
		String dir  ="";
		String name ="";
		
		// Splits at the last slash. "/a/b.txt" gives pos 2, dir "/a", name "b.txt" and path
		// "/data/a". A name with no slash gives pos -1, dir "" and path "/data".
		int pos = fileName.lastIndexOf("/");
		if(pos==-1) dir ="";
		else
			dir  = fileName.substring(0,pos);
		name = fileName.substring(pos+1,fileName.length());
	    
	        String path = "/data"+dir;
	        if (!isWithin("/data", path+"/"+name))
	        	throw rethrow(new Exception("Invalid filename"));

	        try { return reqHandler.readFile(path, name); } catch (Exception e) { throw rethrow(e); }

	}

	// true when path, once normalized, lies inside the folder base
	private static boolean isWithin(String base, String path)
	{
		// Path.startsWith compares whole name elements, so /data/ab is not within /data/a.
		// normalize resolves ".." first, so /data/a/../b becomes /data/b and fails for base
		// /data/a.
		return Paths.get(path).normalize().startsWith(Paths.get(base).normalize());
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// At call sites T is inferred as RuntimeException, so the unchecked cast lets checked
		// exceptions escape undeclared. The RuntimeException return type lets callers write throw
		// rethrow(...), so the compiler treats that branch as ending.
		throw (T) thrown;
	}

}
