/* Stand-in for the hosting platform: the attachment files, in a folder below the temp folder (-Dnocode.files to move it). */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        Path root = Paths.get(System.getProperty("nocode.files", System.getProperty("java.io.tmpdir") + "/nocode-files"));
        return new FileService(root.toAbsolutePath().normalize());
    }
}
