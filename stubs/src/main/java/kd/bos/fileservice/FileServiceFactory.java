/* Stand-in for the hosting platform: the attachment and image files, in folders below the temp folder (-Dnocode.files to move them). */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    private static FileService service(String folder) {
        Path root = Paths.get(System.getProperty("nocode.files", System.getProperty("java.io.tmpdir") + "/nocode-files"), folder);
        return new FileService(root.toAbsolutePath().normalize());
    }

    public static FileService getAttachmentFileService() {
        return service("");
    }

    public static FileService getImageFileService() {
        return service("images");
    }
}
