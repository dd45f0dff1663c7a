/*
 * Runs a template import as a producer and a consumer that share one NoCodeImportContext. A daemon
 * thread parses the workbook into the context's queue for the url, and execute drains that queue
 * in batches and saves each batch. Both sides write to the same ImportLogger. The loop can end
 * without a cancel only after the reader sets the resolved flag in its finally block. Once params
 * are found, progress is written after every batch with 0, so the percent is derived, and once
 * more with 100 when the loop ends.
 */
package kd.bos.nocode.restapi.service.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.restapi.service.customimport.CustomImportHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The background task of a template import (ImportDataServiceImpl dispatches it by name). Its params are cached
 * under Import_TaskParam_ByTaskId:{taskId}: url (the file in the temp-file cache), appId, billFormId. One thread
 * reads the file's first sheet through NoCodeSheetHandler into the bill queue; this one takes the bills in batches,
 * drops those NoCodeImportHelper refuses, saves the others (creator and modifier default to the user) and writes
 * the progress after each batch. It stops between batches once the task is stopped or
 * Cancel_Import_ByTaskId:{taskId} is set; the progress then ends at 100 with what was done.
 */
public class NoCodeImportService extends AbstractTask {
    private static final Log log = LogFactory.getLog(NoCodeImportService.class);
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));
    /**
     * One polled bill plus up to 49 drained ones, so each save gets at most 50 bills.
     */
    private static final int BATCH = 50;
    /** How long the task waits for its params, which are cached just after it is dispatched. */
    private static final long PARAM_WAIT_MILLIS = 30_000L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // If no params come within the wait, the task returns without ever writing a progress
        // record.
        Map<String, String> task = taskParam();
        if (task == null) {
            log.warn("no params of import task " + getTaskId());
            return;
        }
        String url = task.get("url");
        String formId = task.get("billFormId");
        NoCodeImportContext ctx = new NoCodeImportContext(getTaskId());
        ImportLogger logger = ctx.getLogger(url);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Thread reader = new Thread(() -> read(ctx, type, url), "import-read-" + getTaskId());
        // A daemon thread does not keep the JVM alive, so a stuck reader cannot hold the process
        // open.
        reader.setDaemon(true);
        reader.start();
        LinkedBlockingQueue<ImportBillData> queue = ctx.getDataQueue(url);
        List<ImportBillData> batch = new ArrayList<>(BATCH);
        try {
            // Cancellation is checked only here, between batches; a batch already in save runs to
            // its end.
            while (!cancelled()) {
                // The timed poll lets the loop recheck the cancel flag and the end of reading at
                // least every 100 ms, instead of blocking on an empty queue.
                ImportBillData bill = queue.poll(100, TimeUnit.MILLISECONDS);
                if (bill == null) {
                    // The reader sets the flag only after it has queued its last bill. The second
                    // isEmpty check catches bills queued between the timed-out poll and the flag
                    // check.
                    if (ctx.isResolveComplete(url) && queue.isEmpty()) {
                        break;
                    }
                    continue;
                }
                batch.add(bill);
                // drainTo takes only what is already queued and never waits, so a batch can be
                // smaller than 50.
                queue.drainTo(batch, BATCH - 1);
                save(batch, type, task.get("appId"), logger);
                batch.clear();
                // Passing 0 makes feedbackProgress derive the percent from ticks against the
                // sheet's data rows, capped at 99.
                ctx.feedbackProgress(0, logger, null);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Read once, so that the reader interrupt and the final message agree.
        boolean cancelled = cancelled();
        if (cancelled) {
            reader.interrupt();
        }
        // Row 0 holds the template-level messages, such as the read failure logged by read. They
        // are joined with a full-width semicolon; with none the join is "", which is passed on as
        // null so the record carries no message.
        String message = cancelled ? "导入已取消" : String.join("；", logger.getLogs().getOrDefault(0, new ArrayList<>()));
        ctx.feedbackProgress(100, logger, message.isEmpty() ? null : message);
    }

    /** The params ImportDataServiceImpl caches for the task, or null when they do not come. */
    private Map<String, String> taskParam() {
        // Polls every 20 ms until 30 000 ms have passed, which is about 1 500 cache reads at most.
        long until = System.currentTimeMillis() + PARAM_WAIT_MILLIS;
        while (System.currentTimeMillis() < until) {
            String text = (String) CACHE.get(ImportDataServiceImpl.NOCODE_IMPORT_TASKID + getTaskId());
            if (text != null) {
                return SerializationUtils.fromJsonString(text, Map.class);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, which execute treats as missing
                // params.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private boolean cancelled() {
        // Only the presence of the cancel key matters, not its value.
        return isStop() || CACHE.get("Cancel_Import_ByTaskId:" + getTaskId()) != null;
    }

    /** Reads the file's first sheet; a refused template is logged at row 0. */
    private static void read(NoCodeImportContext ctx, MainEntityType type, String url) {
        // The finally block marks reading complete even when opening or parsing throws, so
        // execute's loop can still end.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            new ExcelReader().read(in, new NoCodeSheetHandler(ctx, type, url), true);
        } catch (Exception e) {
            log.warn("import of " + url + " stopped: " + e.getMessage());
            // Logged at row 0 so that execute joins it into the final message.
            ctx.getLogger(url).log(0, e.getMessage());
        } finally {
            ctx.setResolveComplete(url);
        }
    }

    private static void save(List<ImportBillData> batch, MainEntityType type, String appId, ImportLogger logger) {
        // Empty bills are dropped before counting, so they are neither ticked nor failed.
        List<ImportBillData> bills = batch.stream().filter(b -> !b.isEmpty()).collect(Collectors.toList());
        int read = bills.size();
        NoCodeImportHelper.invalidBill(bills, logger);
        // Each bill that invalidBill removes from the list is ticked once. For example, if 10
        // bills are read and 7 remain, i runs from 7 to 9, giving three ticks.
        for (int i = bills.size(); i < read; i++) {
            logger.tick();
        }
        if (bills.isEmpty()) {
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(bills.size());
        for (ImportBillData bill : bills) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(type.getName());
            bill.getData().forEach(obj::set);
            for (IDataEntityProperty prop : type.getProperties()) {
                // Creator and modifier are filled only where the bill's data left them null.
                if ((prop instanceof NoCodeCreatorProp || prop instanceof NoCodeModifierProp) && obj.get(prop.getName()) == null) {
                    obj.set(prop.getName(), RequestContext.get().getCurrUserId());
                }
            }
            objects.add(obj);
        }
        OperationResult result = CustomImportHelper.saveData(objects, type.getName(), appId);
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            // Errors that carry no entity index are logged at the first bill's row. The index is
            // clamped to the last bill so an out-of-range index cannot throw.
            int index = error instanceof OperateErrorInfo ? ((OperateErrorInfo) error).getDataEntityIndex() : 0;
            logger.log(bills.get(Math.min(index, bills.size() - 1)).getStartIndex(), error.getMessage());
        }
        // Failures are the bills minus the returned success ids. For example, 7 bills with 5 ids
        // calls fail twice.
        for (int i = result.getSuccessPkIds().size(); i < bills.size(); i++) {
            logger.fail();
        }
        // Each bill that reached the save ticks once, so ticks count every non-empty bill handled,
        // which feedbackProgress reports as total.
        bills.forEach(b -> logger.tick());
    }
}
