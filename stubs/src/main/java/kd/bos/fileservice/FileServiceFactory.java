/* Stand-in for the hosting platform: the file services. */
package kd.bos.fileservice;

public final class FileServiceFactory {
    private static final FileService IMAGE = new FileService("image");

    private FileServiceFactory() {
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
