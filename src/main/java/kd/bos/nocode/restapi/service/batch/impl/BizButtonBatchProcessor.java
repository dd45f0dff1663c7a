/*
 * Runs a configured business button on a list of records by triggering its workflow process. init
 * loads the button's design metadata into bizButton, and validate and doProcess read it, so init
 * has to run first. validate fails the whole batch unless the button has a trigger process and
 * operation type "1", and it records a per-record error for each record the button's enable filter
 * hides. doProcess loads the process and triggers it once for a timed process, or once per record
 * on a shared thread pool otherwise.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.util.BizButtonUtil;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.model.ProcessModel;

public class BizButtonBatchProcessor extends AbstractListDataBatchProcessor{
    private static final Log log = LogFactory.getLog(BizButtonBatchProcessor.class);

    /**
     * A static pool shared by all instances; per-record triggers run on it rather than on the
     * calling thread.
     */
    private static final ExecutorService es = ThreadPools.newCachedExecutorService("BizButtonBatchProcessor", 0, 10);
    private final String operation;
    /**
     * Set by init; stays null until init has run.
     */
    private NoCodeBizButtonAp bizButton;
    
    public BizButtonBatchProcessor(String operation) {
        this.operation = operation;
    }

    @Override
    protected void init(String appId, String entityNumber, List<Object> idList) {
        bizButton = BizButtonUtil.getBizButtonDesignMeta(entityNumber, operation);
        if (Objects.isNull(bizButton)) {
            throw new RestApiException(ResManager.loadKDString("该业务操作已不存在，可能已被删除", "BizButtonBatchProcessor_0", "bos-nocode-service"));
        }
    }

    @Override
    protected List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList) {
        List<ErrorInfo> errorInfos = new ArrayList<>();
        if (StringUtils.isEmpty(bizButton.getTriggerProcess())) {
            throw new RestApiException(ResManager.loadKDString("未配置触发流程", "BizButtonBatchProcessor_1", "bos-nocode-service"));
        }
        // The operation type is compared as the text "1", and the error message names that type as
        // the only one supported.
        if (!bizButton.getOperationType().equalsIgnoreCase("1")) {
            throw new RestApiException(ResManager.loadKDString("暂时只支持操作类型为[触发流程]的业务操作", "BizButtonBatchProcessor_2", "bos-nocode-service"));
        }
        // Each record the enable filter setting hides gets its own error carrying the button's
        // name, and processing goes on for the rest.
        for (Object id : idList) {
            if (!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(bizButton, entityNumber, id.toString())) {
                errorInfos.add(new ErrorInfo(id, ResManager.loadKDString("不支持", "BizButtonBatchProcessor_3", "bos-nocode-service") + bizButton.getName()));
            }
        }
        return errorInfos;
    }

    @Override
    protected List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList) {
        List<ErrorInfo> errorInfos = new ArrayList<>();
        // The trigger process holds a numeric model id; text that does not parse throws
        // NumberFormatException here.
        long modelId = Long.parseLong(bizButton.getTriggerProcess());
        boolean isProcessExist = true, isTimeProc = false;
        try {
            ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(modelId);
            // A process counts as timed when its data text contains a time trigger mode entry.
            isTimeProc = (process.getData().indexOf("\"triggerMode\":\"time\"") != -1);
            isProcessExist = process != null;
        } catch (Exception ex) {
            log.warn(ex);
            // Any failure while loading the process is treated as a missing process, and the
            // exception is only logged.
            isProcessExist = false;
        }
        if (!isProcessExist) {
            // One error stands for the whole batch, and nothing is triggered.
            errorInfos.add(new ErrorInfo(0, ResManager.loadKDString("操作失败，流程已失效", "BizButtonBatchProcessor_4", "bos-nocode-service")));
            return errorInfos;
        }
        if (isTimeProc){
            // A timed process is triggered once with no record id, whatever the number of ids.
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, null, "timer");
        }else {
            for (Object id : idList) {
                try {
                    // Each record is submitted to the pool; this catch sees only failures to
                    // submit, since an exception thrown later inside the task does not come back
                    // here.
                    es.execute(() -> NoCodeWorkflowServiceHelper.tryTriggerProcess(
                            modelId, id.toString(), "bizOperate"));
                } catch (Exception e) {
                    errorInfos.add(new ErrorInfo(id, ResManager.loadKDString("操作失败：", "BizButtonBatchProcessor_5", "bos-nocode-service") + e.getMessage()));
                    log.debug(e.getMessage(), e);
                }
            }
        }
        return errorInfos;
    }
}
