package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.servlet.ServletInputStream;

/**
 * The stream a part's body is read from: reads the request up
 * to the CRLF before the next boundary line and decodes the body per its
 * Content-Transfer-Encoding (plain, base64 or quoted-printable).
 */
public class EncodingStream extends InputStream {
    private UploadRequest.PartInput in;
    private InputStream base64;
    private boolean quotedPrintable;
    private byte[] buf = new byte[8192 + 2];
    private int pos, limit;
    private int held;               // a CR or CRLF kept at buf[limit..] until we know it is not the boundary's
    private boolean lineStart = true;

    public EncodingStream(ServletInputStream in, String transferEncoding) {
        this.in = (UploadRequest.PartInput) in;
        if ("base64".equalsIgnoreCase(transferEncoding)) {
            base64 = Base64.getMimeDecoder().wrap(new InputStream() {
                public int read() throws IOException {
                    return rawRead();
                }
            });
        }
        quotedPrintable = "quoted-printable".equalsIgnoreCase(transferEncoding);
    }

    // reads the next line (or piece of one) of the body into buf[pos..limit); false at the boundary
    private boolean fill() throws IOException {
        if (in.partEnd) {
            return false;
        }
        System.arraycopy(buf, limit, buf, 0, held);
        int n = in.readLine(buf, held, buf.length - held);
        if (n <= 0) {
            throw new IOException("Unexpected end of multipart body");
        }
        if (lineStart && in.atBoundary(buf, held, n)) {
            return false;
        }
        lineStart = buf[held + n - 1] == '\n';
        pos = 0;
        limit = held + n;
        if (limit >= 2 && buf[limit - 2] == '\r' && buf[limit - 1] == '\n') {
            held = 2;
        } else {
            held = buf[limit - 1] == '\r' ? 1 : 0;
        }
        limit -= held;
        return true;
    }

    private int rawRead() throws IOException {
        while (pos >= limit) {
            if (!fill()) {
                return -1;
            }
        }
        return buf[pos++] & 0xff;
    }

    public int read() throws IOException {
        if (base64 != null) {
            return base64.read();
        }
        int c = rawRead();
        if (quotedPrintable && c == '=') {
            int hi = rawRead();
            if (hi == '\r') {
                hi = rawRead();
            }
            if (hi == '\n') {
                return read(); // soft line break
            }
            int lo = rawRead();
            if (lo < 0) {
                return -1;
            }
            return Character.digit(hi, 16) << 4 | Character.digit(lo, 16);
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (base64 != null) {
            return base64.read(b, off, len);
        }
        if (quotedPrintable || len == 0) {
            return super.read(b, off, len);
        }
        while (pos >= limit) {
            if (!fill()) {
                return -1;
            }
        }
        int n = Math.min(len, limit - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }
}
