package kd.bos.nocode.constant;

/**
 * Constants of the no-code workflow.
 */
public class WfConsts {
    private WfConsts() {
    }

    /** The lock a running process puts on its record, kept in the record's lock status field. */
    public enum WfLockStatusEnum {
        UNLOCKED("0"), LOCKED("1");

        /** The name of the lock status field of a no-code form (its column: "f" + the name). */
        public static final String LOCK_STATUS_KEY = "nocodelockstatus";

        private final String code;

        WfLockStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
