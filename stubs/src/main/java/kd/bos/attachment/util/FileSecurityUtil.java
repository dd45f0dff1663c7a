/* Stand-in for the hosting platform: quiet clean-up of files and streams. */
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.IOException;

public final class FileSecurityUtil {
    private FileSecurityUtil() {
    }

    /** Closes the stream if there is one, ignoring a failure. */
    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing left to do with a stream that will not close
        }
    }

    /** Deletes the file if there is one, ignoring a failure. */
    public static void safeDeleteFile(java.io.File file) {
        if (file != null && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
