package unnamed;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class LineBufferedServletInputStream extends ServletInputStream 
{
    private byte[] buffer = new byte[1024 * 64];
    private int    bufferLimit;
    private int    bufferPos;
    private ServletInputStream source;
    
    /**
     * Constructor
     * 
     * @param       in      servlet input stream to filter
     */
    public LineBufferedServletInputStream (ServletInputStream in) 
    { this.source = in; }

    /**
     * Fill in the internal buffer from the source stream
     */
    private void fillBuffer () 
    {
        try 
        {
            int max = source.read(buffer, 0, buffer.length);
            if (max > 0) 
            {	bufferPos = 0; bufferLimit = max; 	}
            else 
            {
                    // Nothing more was read: just behave as if there is simply
                    // nothing more for now.
                }
        } 
        catch (IOException e) { throw rethrow(e); }
    }
    
    /**
     * Locate the first newline character in a buffer
     * 
     * @return      number of bytes up to and including the newline, or -1
     */
    private static int indexOfNewline (byte[] buf, int offset, int max) 
    {
        int last = offset + max;
        for (int i = offset; i < last; ++i)
                if (buf[i] == '\n') return i - offset + 1;
        return -1;
    }
    
    /**
     * Implement abstract read() method by pulling one character from our
     * internal buffer, reading more as necessary.
     */
    public int read () 
    {
        // If the internal buffer is empty, get more
        if (bufferLimit <= bufferPos) 
        {
            fillBuffer();

            // if it is still empty, we are finished
            if (bufferLimit <= bufferPos) return -1;
        }

        // extract and return one character
        return buffer[bufferPos++] & 0xff;
    }
    
    /**
     * Read a buffer of bytes
     * 
     * Perform fully blocking read, if necessary
     */
    public int read (byte[] buf, int offset, int max) 
    {
        int bytesRead = 0;

        while (bytesRead < max) 
        {
                // If the buffer is empty, get another one
                int total = bufferLimit - bufferPos;
                if (total <= 0) 
                {
                    // If there is none, and we have already read some, we are finished
                    fillBuffer();
                    total = bufferLimit - bufferPos;
                    if (total <= 0) 
                    {
                            if (bytesRead > 0) return bytesRead; else return -1;
                    }
                }

                // still more bytes to go?
               int numBytes = Math.min(max - bytesRead, total);

                // extract all the bytes we can and return them
                System.arraycopy(buffer, bufferPos, buf, offset + bytesRead, numBytes);
                bufferPos += numBytes;
                bytesRead += numBytes;
        }

        return bytesRead;
    }
    
    /**
     * Line-read until newline or the specified buffer is filled.
     * 
     * @param       buf     buffer to fill
     * @param       offset  index into buffer to start filling
     * @param       max     number of bytes to read
     * @return      number of bytes read
     */
    public int readLine (byte[] buf, int offset, int max) {
    int bytesRead = 0;

    // If there's nothing to do, don't do it
    if (max == 0)  return 0; //  nothing more to read
 
 	// If the buffer is empty, get another one
    int total = bufferLimit - bufferPos;
    if (total <= 0) 
    {
            // If there is none, we are finished
            fillBuffer();
            total = bufferLimit - bufferPos;
            if (total <= 0) {
                    return -1;
            }
    }
    // still more bytes to go?
    int numBytes = Math.min(max - bytesRead, total);
    // See if there is a newline anywhere in this line
    int numLine = indexOfNewline(buffer, bufferPos, numBytes);
    if (numLine != -1) numBytes = numLine;

    // extract all the bytes we can and return them
    System.arraycopy(buffer, bufferPos, buf, offset + bytesRead, numBytes);
    bufferPos += numBytes;
    bytesRead += numBytes;

    // Keep going if necessary
    while (bytesRead < max && numLine == -1) 
    {
            fillBuffer();
            total = bufferLimit - bufferPos;
            if (total <= 0) return bytesRead;// finished
			numBytes = Math.min(max - bytesRead, total);
			numLine = indexOfNewline(buffer, bufferPos, numBytes);
			if (numLine != -1) numBytes = numLine;
			System.arraycopy(buffer, bufferPos, buf, offset + bytesRead, numBytes);
			bufferPos += numBytes;
			bytesRead += numBytes;
        }

        return bytesRead;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
