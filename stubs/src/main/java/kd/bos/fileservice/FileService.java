/* Stand-in for the hosting platform: a file service keeping its files under a temp folder, by path. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    FileService(String name) {
        try {
            this.root = Files.createTempDirectory("nocode-" + name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item's content under its path and returns that path. */
    public String upload(FileItem item) {
        Path file = root.resolve(item.getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("bad path: " + item.getPath());
        }
        try {
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }
}
