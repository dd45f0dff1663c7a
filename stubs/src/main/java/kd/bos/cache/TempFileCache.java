/* Stand-in for the hosting platform: temporary files in a temp folder, each reached by the id in the URL it was saved under. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class TempFileCache {
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private Path dir;

    /** Stores the stream's bytes for {@code timeout} seconds and returns the file's URL. */
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString();
        try {
            Path file = folder().resolve(id);
            Files.copy(in, file);
            files.put(id, new Object[]{file, System.currentTimeMillis() + timeout * 1000L});
            return UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + id + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content of the file whose id the URL names, or null for an unknown or expired one. */
    public InputStream getInputStream(String url) {
        String id = url == null ? null : url.replaceFirst("^.*[?&]id=([^&]*).*$", "$1");
        Object[] entry = id == null ? null : files.get(id);
        try {
            if (entry != null && System.currentTimeMillis() > (Long) entry[1]) {
                files.remove(id);
                Files.deleteIfExists((Path) entry[0]);
                return null;
            }
            return entry == null ? null : Files.newInputStream((Path) entry[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized Path folder() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("nocode-tempfile");
            dir.toFile().deleteOnExit();
        }
        return dir;
    }
}
