package kd.bos.nocode.ext.metadata.entity.filter;

/**
 * A comparison the filter designers offer: its id, its operator (a REST filter code: EQ NQ BT LT BQ
 * LQ IN NI CS BG NC) and, for comparisons the generic builders cannot write, the processor class
 * (in package ...filter.processor; each builder swaps in its own package).
 */
public class CompareType {
    private final String id;
    private final String operate;
    private final String className;
    private String wfFieldType;

    public CompareType(String id, String operate, String className) {
        this.id = id;
        this.operate = operate;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getOperate() {
        return operate;
    }

    public String getClassName() {
        return className;
    }

    /** The workflow field type of the row being built (text, number, date...). */
    public String getWfFieldType() {
        return wfFieldType;
    }

    public void setWfFieldType(String wfFieldType) {
        this.wfFieldType = wfFieldType;
    }
}
