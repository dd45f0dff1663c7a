/* Stand-in for the hosting platform: the URLs under which the platform is reached (setting nocode.domainContextUrl). */
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    /** The platform's address with its context path. */
    public static String getDomainContextUrl() {
        return System.getProperty("nocode.domainContextUrl", "http://127.0.0.1:8080");
    }

    /** The URL that serves an image of the file service to a signed-in user. */
    public static String getCheckAuthImageUrl(String path) {
        return getDomainContextUrl() + "/attachment/image.do?path=" + path;
    }

    /** The download URL of an attachment stored under the path. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + java.net.URLEncoder.encode(path, java.nio.charset.StandardCharsets.UTF_8);
    }
}
