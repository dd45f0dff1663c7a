package kd.bos.nocode.restapi.service.customimport.mapping;

/**
 * A picture found in an imported sheet and uploaded to the image file service. curRow/curCol
 * (0-based) place it on its cell while the sheet is read, and are cleared before the picture is
 * stored in an image field as part of a JSON array. Equality is identity: pictures are map keys.
 */
public class PictureInformation {
    private String uid;
    private String name;
    private String url;
    private String status;
    private String uploadTime;
    private int size;
    private Integer curRow;
    private Integer curCol;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Integer getCurRow() {
        return curRow;
    }

    public void setCurRow(Integer curRow) {
        this.curRow = curRow;
    }

    public Integer getCurCol() {
        return curCol;
    }

    public void setCurCol(Integer curCol) {
        this.curCol = curCol;
    }
}
