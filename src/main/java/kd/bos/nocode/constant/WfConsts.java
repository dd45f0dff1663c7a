package kd.bos.nocode.constant;

/**
 * Constants of the no-code workflow.
 */
public class WfConsts {
    private WfConsts() {
    }

    /** The lock a running process puts on a record: the record's lock-status field holds the code. */
    public enum WfLockStatusEnum {
        LOCKED("1");

        /** The field of a form's records that holds their lock status. */
        public static final String LOCK_STATUS_KEY = "wflockstatus";

        private final String code;

        WfLockStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
