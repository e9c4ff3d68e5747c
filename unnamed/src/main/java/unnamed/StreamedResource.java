package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

/**
 * MultipartItem that does not token-ize packets
 *
 **/ 
 
public class StreamedResource extends MultipartItem 
{
    private EncodingStream   partStream;
    
    private String encoding;// content coding type
    
    private String description;// part description
    
    // file content type
    private String contentType; 

    /**
    * Constructor.
    */    
    StreamedResource (String name, ServletInputStream in, 
		String transferEncoding, String contentType, String contentId,
		String contentDescription) 
		{
		super ( name );
    	this.encoding = contentId;
    	this.description = contentDescription;
    	this.contentType = contentType;
    	
    	// create an encoding stream to maybe support base64, plain, quoted printable, etc
    	partStream = new EncodingStream(in,transferEncoding);
    }

    /**
    * Returns the content coding type.
    */
    public String getEncoding () 
    {	return encoding; }

    /**
    * Returns an InputStream that can be used to retrieve
    * the file contents.
    *
    * @return InputStream
    */
    public InputStream getInputStream () 
    {
        return partStream;
    }

    /**
    * Returns true, since this is a file part.
    */
    public boolean isFile () 
    {	return true; }

    long copyContent (OutputStream out)
        throws IOException
    {
        if (contentType.equals("application/x-macbinary"))
        {
            out = new MacBinaryEncoder( out );
        }

	long count = 0;
	byte[] buf = new byte[8192];
	int num;
        while ( (num = partStream.read(buf)) != -1 ) 
        {
          out.write(buf, 0, num);
          count += num;
        }

	return count;
    }

    /**
    * Write the contents of this file part to the specified output stream.
    *
    * @param out   The output stream to write to
    * @return long   The number of bytes written, or 0 if the file
    *    was not sent
    */
    public long writeTo (OutputStream out)
        throws IOException
    {
        long count = 0;
	if (encoding != null) 
	{
     		count = copyContent(out);
	}
      	return count;
    }
}
