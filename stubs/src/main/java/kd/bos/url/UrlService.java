/* Stand-in for the hosting platform: the URLs by which clients fetch stored files. */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlService {
    private UrlService() {
    }

    /** The download URL of an attachment stored under the path. */
    public static String getAttachmentFullUrl(String path) {
        return "http://127.0.0.1/attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
