package net.jaltenia.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host's stream helpers: hands on to commons-io.
 */
public class IOUtils {

    public static void writeStream(InputStream in, OutputStream out) throws IOException {
        org.apache.commons.io.IOUtils.copy(in, out);
    }

    public static void safeClose(Closeable closeable) {
        org.apache.commons.io.IOUtils.closeQuietly(closeable);
    }
}
