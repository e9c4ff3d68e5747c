package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The multipart/form-data reader that FileBrowser.uploadFile uses:
 * hands out the parts of the posted body one by one.
 */
public class UploadRequest {
    private PartInput in;
    private byte[] line = new byte[8192];

    public UploadRequest(HttpServletRequest request, int maxBytes) throws IOException {
        String type = request.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            throw new IOException("Posted content type isn't multipart/form-data");
        }
        if (request.getContentLength() > maxBytes) {
            throw new IOException("Posted content length of " + request.getContentLength()
                    + " exceeds limit of " + maxBytes);
        }
        String boundary = param(type, "boundary");
        if (boundary == null) {
            throw new IOException("Separation boundary was not specified");
        }
        in = new PartInput(request.getInputStream(), "--" + boundary);
    }

    /**
     * Returns the next part (InMemoryPart for a field, StreamedResource for a
     * file), or null after the last one.
     */
    public MultipartItem readNextPart() throws IOException {
        // skip what is left of the previous part (the preamble the first time)
        EncodingStream rest = new EncodingStream(in, null);
        while (rest.read(line) != -1) {
        }
        if (in.last) {
            return null;
        }
        Hashtable headers = new Hashtable();
        int n;
        while ((n = in.readLine(line, 0, line.length)) > 0) {
            String header = new String(line, 0, n, "ISO-8859-1").trim();
            if (header.length() == 0) {
                break;
            }
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
        }
        if (n <= 0) {
            throw new IOException("Unexpected end of multipart headers");
        }
        in.partEnd = false;
        String disposition = (String) headers.get("content-disposition");
        String encoding = (String) headers.get("content-transfer-encoding");
        String name = disposition == null ? null : param(disposition, "name");
        String filename = disposition == null ? null : param(disposition, "filename");
        if (filename == null) {
            return new InMemoryPart(name, in, encoding);
        }
        String contentType = (String) headers.get("content-type");
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        return new StreamedResource(name, in, encoding, contentType,
                filename.length() > 0 ? contentType : null, (String) headers.get("content-description"));
    }

    // value of a "; key=value" or "; key="value"" parameter of a header
    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;,])\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;,\\s]*))").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /**
     * The request body; it carries the boundary EncodingStream stops at.
     */
    static class PartInput extends LineBufferedServletInputStream {
        private byte[] boundary;
        boolean partEnd; // the boundary line after the current part was read
        boolean last;    // and it was the closing one

        PartInput(ServletInputStream in, String boundary) throws IOException {
            super(in);
            this.boundary = boundary.getBytes("ISO-8859-1");
        }

        // true, noting the end of the part, when buf[off..off+len) is a boundary line
        boolean atBoundary(byte[] buf, int off, int len) {
            if (len < boundary.length) {
                return false;
            }
            for (int i = 0; i < boundary.length; i++) {
                if (buf[off + i] != boundary[i]) {
                    return false;
                }
            }
            partEnd = true;
            int i = off + boundary.length;
            last = len >= boundary.length + 2 && buf[i] == '-' && buf[i + 1] == '-';
            return true;
        }
    }
}
