package kd.bos.nocode.constant;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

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


    /** A model variable of a workflow expression: ${model.field}; group 1 is the field path. */
    public static final Pattern varModelPattern = Pattern.compile("\\$\\{model\\.(.+?)\\}");
    /** A variable in either form: ${...}, or {model.x} of message texts. */
    public static final Pattern varPattern = Pattern.compile("\\$?\\{[^}]+\\}");
    /** A process variable, a model field's or another: ${...}. */
    public static final Pattern varProcPattern = Pattern.compile("\\$\\{[^}]+\\}");
    /** A disp(...) call inside a text. */
    public static final Pattern VAR_DISP_PATTERN = Pattern.compile("disp\\([^()]*\\)");
    /** A text that is one disp(...) call of a field. */
    public static final Pattern VAR_DISP_PATTERN_OF_FIELD = Pattern.compile("\\s*disp\\([^()]*\\)\\s*");
    /** The icon index of the designer's element types. */
    public static final Map<String, Object> MAPPING_STENCIL_ICON = Map.of("StartSignalEvent", 1, "NoCodeNotifyTask", 7);
    /** The background index of the designer's element types. */
    public static final Map<String, Object> MAPPING_STENCIL_BG = Map.of("StartSignalEvent", 1, "NoCodeNotifyTask", 2);

    private static String caption(String text, String key) {
        return ResManager.loadKDString(text, "WfConsts_" + key, "bos-nocode-service");
    }

    /** How many records a query node takes. */
    public enum QueryNumberEnum {
        one("one", "单条"), multi("multi", "多条");

        private final String code;
        private final String name;

        QueryNumberEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return caption(name, code);
        }

        /** The enum of the code; one when the code is unknown or missing. */
        public static QueryNumberEnum getByCode(String code) {
            return multi.code.equalsIgnoreCase(code) ? multi : one;
        }
    }

    /** Whether a query node found records. */
    public enum QueryResultEnum {
        HasData("HasData", "有数据"), NonData("NonData", "无数据");

        private final String code;
        private final String name;

        QueryResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return caption(name, code);
        }
    }

    /** The outcome of an audit node. */
    public enum AuditResultEnum {
        Consent("Consent", "同意"), Terminate("Terminate", "终止");

        private final String code;
        private final String name;

        AuditResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return caption(name, code);
        }
    }

    /** What an expression is evaluated for: a value, a message text or a branch condition. */
    public enum ExpressionCtxType {
        DEFAULT("default"), NOTIFY("notify"), CONDITION("condition");

        private final String code;

        ExpressionCtxType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The enum of the code; DEFAULT when the code is unknown. */
        public static ExpressionCtxType getByCode(String code) {
            for (ExpressionCtxType t : values()) {
                if (t.code.equalsIgnoreCase(code)) {
                    return t;
                }
            }
            return DEFAULT;
        }
    }

    /** The types of a node's out variables. */
    public enum CustomVarTypeEnum {
        TEXT("text"), NUMBER("number");

        private final String code;

        CustomVarTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** How a new-bill node creates records: one, or one per key of a loop. */
    public enum NewModeEnum {
        one("one"), loop("loop");

        private final String code;

        NewModeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The enum of the code; one when the code is unknown or missing. */
        public static NewModeEnum getByCode(String code) {
            return loop.code.equalsIgnoreCase(code) ? loop : one;
        }
    }

    /** Whether an API node's request succeeded. */
    public enum RequestStatus {
        SUCCESS("成功"), FAIL("失败");

        private final String name;

        RequestStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return caption(name, name());
        }
    }

    /** Whether an API node's answer is one record or many. */
    public enum ApiQueryNumberEnum {
        single, multi
    }

    public static String getNodeStartType() {
        return caption("开始", "start");
    }

    public static String getNameCaption() {
        return caption("名称", "name");
    }

    public static String getNodeStartTriggermodeName() {
        return caption("触发方式", "triggerMode");
    }

    public static String getFireFormName() {
        return caption("触发表单", "fireForm");
    }

    public static String getFireKindName() {
        return caption("触发动作", "fireKind");
    }

    public static String getFindKindBillSubmitName() {
        return caption("提交表单", "billSubmit");
    }

    public static String getFireKindBizoperateName() {
        return caption("业务操作", "bizOperate");
    }

    public static String getNodeStartFiretypeName() {
        return caption("触发类型", "fireType");
    }

    public static String getNodeStartStartTimeName() {
        return caption("开始时间", "startTime");
    }

    public static String getNodeStartStartTimeSubTitle() {
        return caption("从该时间起按周期触发", "startTimeSub");
    }

    public static String getNodeStartEndTimeName() {
        return caption("结束时间", "endTime");
    }

    public static String getNodeStartEndTimeSubTitle() {
        return caption("该时间后不再触发", "endTimeSub");
    }

    public static String getNodeStartLoopTypeName() {
        return caption("重复周期", "loopType");
    }

    public static String getNodeStartTriggerTimeName() {
        return caption("触发时间", "triggerTime");
    }

    public static String getNodeStartTriggerTimeSubTitle() {
        return caption("每个周期内触发的时刻", "triggerTimeSub");
    }

    public static String getNodeStartQueryFormName() {
        return caption("查询表单", "queryForm");
    }

    public static String getNodeStartQueryFormSubTitle() {
        return caption("为查到的每条记录发起流程", "queryFormSub");
    }

    public static String getNodeStartFilterName() {
        return caption("筛选条件", "filter");
    }

    public static String getNodeStartOrderByName() {
        return caption("排序", "orderBy");
    }

    public static String getNodeStartQueryNumberName() {
        return caption("查询数量", "queryNumber");
    }

    public static String getNodeStartTopNumberName() {
        return caption("最多条数", "topNumber");
    }
}
