/* Stand-in for the hosting platform: one error of a metadata save. */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /** The level of the error: the stand-in's metadata errors all stop the save (level 2). */
    public int getLevel() {
        return 2;
    }
}
