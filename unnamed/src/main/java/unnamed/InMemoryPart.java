/*
 * Holds one multipart form part entirely in memory: the constructor drains the servlet stream
 * through an EncodingStream into a byte array, and the text methods decode those bytes on request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

public class InMemoryPart extends MultipartItem {
    private byte[] bytes;

    InMemoryPart(String filename, ServletInputStream sis, String encoding) throws IOException {
        super(filename);
        EncodingStream is = new EncodingStream(sis, encoding);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        byte[] buf = new byte[128];
        int read;
        // Reads in 128-byte chunks until the stream signals end with -1.
        while ((read = is.read(buf)) != -1) {
            baos.write(buf, 0, read);
        }
        is.close();
        baos.close();
        bytes = baos.toByteArray();
    }

    /**
     * ISO-8859-1 maps each byte to one character, so no byte is lost in decoding.
     */
    public String getText() throws UnsupportedEncodingException {
        return decodeText("ISO-8859-1");
    }

    public String decodeText(String encoding) throws UnsupportedEncodingException {
        return new String(bytes, encoding);
    }

    public boolean isFormField() {
        return true;
    }
}
