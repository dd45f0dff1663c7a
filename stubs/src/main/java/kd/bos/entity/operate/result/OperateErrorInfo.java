/* Stand-in for the hosting platform: an error (or failed check) of an operation on one data entity. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String entityKey;
    private final Object pkValue;
    private final String message;

    /**
     * @param entityKey the entity (bill or entry) the error is about
     * @param pkValue   the key of the data entity
     */
    public OperateErrorInfo(String entityKey, Object pkValue, String message) {
        this.entityKey = entityKey;
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getEntityKey() {
        return entityKey;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    private int dataEntityIndex;

    /** The position of the data entity among those the operation was given. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }
}
