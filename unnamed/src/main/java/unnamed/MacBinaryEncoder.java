package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The filter StreamedResource writes application/x-macbinary
 * uploads through: passes on the data fork only, dropping the 128-byte
 * MacBinary header and whatever follows the data fork.
 */
public class MacBinaryEncoder extends FilterOutputStream {
    private byte[] header = new byte[128];
    private long count;     // bytes written to us so far
    private long end = 128; // where the data fork ends, once the header is in

    public MacBinaryEncoder(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0 && count < 128) {
            header[(int) count++] = b[off++];
            len--;
            if (count == 128) {
                end = 128 + ((header[83] & 0xffL) << 24 | (header[84] & 0xff) << 16
                        | (header[85] & 0xff) << 8 | (header[86] & 0xff));
            }
        }
        long n = Math.min(len, end - count);
        if (n > 0) {
            out.write(b, off, (int) n);
        }
        count += len;
    }
}
