package kd.bos.nocode.constant;

/**
 * Constants of the no-code workflow.
 */
public final class WfConsts {

    private WfConsts() {
    }

    /** The workflow lock of a record: while a process holds it, the record cannot be changed or deleted. */
    public enum WfLockStatusEnum {
        LOCKED("1");

        /** The field of a form that holds the lock status of its records. */
        public static final String LOCK_STATUS_KEY = "wflockstatus";

        private final String code;

        WfLockStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** What starts a process on a form's record: its submit as a new record, or its edit. */
    public enum FireTypeEnum {
        NEWSUBMIT("newSubmit"), EDITSUBMIT("editSubmit");

        private final String code;

        FireTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
