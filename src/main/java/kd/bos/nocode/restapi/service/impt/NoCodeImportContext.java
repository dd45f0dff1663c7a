package kd.bos.nocode.restapi.service.impt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * What one template import task shares between the reading of its file and the saving of its bills: per file
 * url the queue of bills read and the logger, whether the reading has ended, and the task's progress record
 * (region NOCODE_IMPORT, key Cached_Import_Logger_ByTaskId:{taskId}) that the poll action reports.
 */
public class NoCodeImportContext {
    static final String PROGRESS_KEY = "Cached_Import_Logger_ByTaskId:";
    /** The heading rows of a template: entity, tips, captions, keys. */
    private static final int HEAD_ROWS = 4;
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));

    private final String taskId;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new ConcurrentHashMap<>();
    private final Map<String, ImportLogger> loggers = new ConcurrentHashMap<>();
    private final Set<String> resolved = ConcurrentHashMap.newKeySet();

    public NoCodeImportContext(String taskId) {
        this.taskId = taskId;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, u -> new LinkedBlockingQueue<>());
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, u -> new ImportLogger());
    }

    /** Marks the reading of the file as ended: no more bills come. */
    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    /**
     * Writes the task's progress record {total, failed, progress[, message]}: total the bills handled (while the
     * import runs, at least the data rows of the sheet), failed those that failed; progress the given percent,
     * or for 0 the share of bills handled, which stays below 100 until the import ends.
     */
    public void feedbackProgress(int progress, ImportLogger logger, String message) {
        int handled = logger.getTicks();
        int total = progress >= 100 ? handled : Math.max(handled, logger.getLastRowIndex() - HEAD_ROWS);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("total", total);
        record.put("failed", logger.getFailed());
        record.put("progress", progress > 0 ? Math.min(progress, 100) : Math.min(99, total == 0 ? 0 : handled * 100 / total));
        if (message != null) {
            record.put("message", message);
        }
        CACHE.put(PROGRESS_KEY + taskId, SerializationUtils.toJsonString(record));
    }
}
